/*
 * Lists the GATT services and characteristics of the current connection in an expandable list
 * built in code. onCreateView fills the list right away from the gatt held by LeProxy. The host
 * can replace the contents with setupServiceAdapters or empty them with clearServiceAdapters. A
 * child tap passes the service and characteristic UUIDs of the tapped row to the details screen.
 */
package fragments;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.android.jlightblue.ui.CharacteristicDetailsActivity;

import app.ble.ui.GattExpandableAdapter;
import app.bluetooth2.LeProxy;

/**
 * GATT tab of DeviceControlActivity: the connected device's services with their
 * characteristics. A tap on a characteristic opens CharacteristicDetailsActivity.
 */
public class DeviceGattFragment extends Fragment {

    private ExpandableListView listView;
    /**
     * Replaced on each setup; the click listener always reads the current adapter.
     */
    private GattExpandableAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ExpandableListView(getActivity());
        listView.setOnChildClickListener(childClickListener);
        // Services discovered before this tab was shown are listed at once.
        setupServiceAdapters(LeProxy.getInstance(getActivity()).getGatt());
        return listView;
    }

    /**
     * If called before onCreateView, listView is still null and the adapter is only kept;
     * onCreateView then builds a new one from LeProxy's gatt.
     */
    public void setupServiceAdapters(BluetoothGatt gatt) {
        adapter = new GattExpandableAdapter(getActivity(), gatt);
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public void clearServiceAdapters() {
        // Shows a list for a null gatt instead of the previous device's services.
        setupServiceAdapters(null);
    }

    private final ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            Intent intent = new Intent(getActivity(), CharacteristicDetailsActivity.class);
            // The extras use these literal keys, so the details screen must read the same strings.
            intent.putExtra("com.android.jlightblue.EXTRA_SERV_UUID", adapter.getGroup(groupPosition).getUuid());
            intent.putExtra("com.android.jlightblue.EXTRA_CHAR_UUID", adapter.getChild(groupPosition, childPosition).getUuid());
            startActivity(intent);
            // Returning true marks the click as handled.
            return true;
        }
    };
}
