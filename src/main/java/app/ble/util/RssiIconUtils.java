/*
 * Picks one of six signal-strength icons for an RSSI value in dBm and sets it on the given
 * ImageView.
 */
package app.ble.util;

import android.widget.ImageView;

import com.telvitor.ble_datatrans.R;

public abstract class RssiIconUtils {

    public static void setRssiIcon(ImageView image, int rssi) {
        int resId;
        // Thresholds are strict: -60 gives level 4, -100 gives level 1, and -127 or lower gives
        // level 0.
        if (rssi > -60)
            resId = R.mipmap.ic_rssi_5;
        else if (rssi > -70)
            resId = R.mipmap.ic_rssi_4;
        else if (rssi > -80)
            resId = R.mipmap.ic_rssi_3;
        else if (rssi > -90)
            resId = R.mipmap.ic_rssi_2;
        else if (rssi > -127)
            resId = R.mipmap.ic_rssi_1;
        else
            resId = R.mipmap.ic_rssi_0;
        image.setImageResource(resId);
    }

}
