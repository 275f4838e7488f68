/*
 * Shows a scan record passed in the fragment arguments as selectable text in a scroll view. The
 * raw bytes are shown first in hex, followed by the fields that BeaconInfo parses from them. The
 * views are built in code, so no layout file is involved.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.HexUtil;
import ble3.BeaconInfo;

/**
 * Advertising tab of DeviceControlActivity: the scan record given under "ScanRecord", raw in
 * hex and parsed.
 */
public class BroadcastFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments or without the key, the scroll view is shown with empty text.
        byte[] scanRecord = getArguments() == null ? null : getArguments().getByteArray("ScanRecord");
        StringBuilder sb = new StringBuilder();
        if (scanRecord != null) {
            sb.append("[ ").append(HexUtil.toHexString(scanRecord)).append(" ]\n\n");
            BeaconInfo info = BeaconInfo.parse(scanRecord);
            // When the record does not parse, only the hex line is shown.
            if (info != null) {
                sb.append(info.toString());
            }
        }
        TextView textView = new TextView(getActivity());
        // 16 dp converted to pixels: at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        // Selectable, so the user can copy the hex or the parsed text.
        textView.setTextIsSelectable(true);
        textView.setText(sb.toString());
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(textView);
        return scrollView;
    }
}
