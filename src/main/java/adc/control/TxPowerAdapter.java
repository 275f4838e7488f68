/*
 * Chooses one string-array resource by device model in the constructor and serves its labels as
 * spinner rows. The order of each array therefore fixes which register value each label stands
 * for.
 */
package adc.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvitor.ble_datatrans.R;

import ble.DeviceModel;

/**
 * The spinner items of a model's TX power labels. The selected position is the register value.
 */
public class TxPowerAdapter extends BaseAdapter {
    private final Context context;
    private final String[] labels;

    public TxPowerAdapter(Context context, DeviceModel model) {
        this.context = context;
        int resId;
        switch (model) {
            case CC2340_R5:
                resId = R.array.tx_power_options;
                break;
            case CC2651_R3:
            case CC2642_R2:
                resId = R.array.ble_tx_powers;
                break;
            case CC2640_R2:
                resId = R.array.cc2640_r2_tx_power;
                break;
            case CC2340_R5_MS:
                resId = R.array.tx_powers;
                break;
            case CC2640:
                resId = R.array.InterfaceSettingTxPowerCc2640Items;
                break;
            // Any model not named above uses this array.
            default:
                resId = R.array.InterfaceSettingTxPowerCc2541Items;
                break;
        }
        labels = context.getResources().getStringArray(resId);
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, which is the register value.
        return position;
    }

    /**
     * BaseAdapter's drop-down rows also come from this method.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout's root must be a TextView, because the next line casts it.
            convertView = LayoutInflater.from(context).inflate(R.layout.app_domain_spinner_item, parent, false);
        }
        ((TextView) convertView).setText(labels[position]);
        return convertView;
    }
}
