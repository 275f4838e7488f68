/*
 * Lists the OAD image types from OadTypeAdapter in a plain ListView. A tap opens OADActivity and
 * passes the chosen item's type and title as extras. The fragment keeps no state; the adapter is
 * captured by the click listener.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.jlightblue.oad.OADActivity;

import app.ble.ui.OadTypeAdapter;

/**
 * OAD tab of DeviceControlActivity: the image types; a choice opens OADActivity for it.
 */
public class OadFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final OadTypeAdapter adapter = new OadTypeAdapter(getActivity());
        ListView listView = new ListView(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is looked up by position in the same adapter the list shows, so the row
                // and its data match.
                OadTypeAdapter.OadTypeItem item = adapter.getItem(position);
                Intent intent = new Intent(getActivity(), OADActivity.class);
                // The type and title are passed under these literal keys, so the receiving screen
                // must read the same strings.
                intent.putExtra("extra_oad_type", item.getOadType());
                intent.putExtra("extra_oad_title", item.getTitle());
                startActivity(intent);
            }
        });
        return listView;
    }
}
