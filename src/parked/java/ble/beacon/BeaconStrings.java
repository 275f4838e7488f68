/*
 * Maps numeric ids to labels from string-array resources. Type and model ids index their arrays
 * directly. The model array depends on whether the model is CC2541.
 */
package ble.beacon;

import android.content.Context;

import ble.DeviceModel;

import app.res.ArrayRes;

public abstract class BeaconStrings {
    public static String getTypeLabel(Context context, int id) {
        return context.getResources().getStringArray(ArrayRes.BEACON_TYPES)[id];
    }

    public static String getLevelLabel(Context context, int id) {
        String label;
        // Level 0 has no array entry. Other ids shift down by one, so id 3 reads LEVELS[2].
        if (id == 0) {
            label = "0";
        } else {
            label = context.getResources().getStringArray(ArrayRes.LEVELS)[id - 1];
        }

        return label;
    }

    public static String getModelLabel(Context context, DeviceModel model, int id) {
        String label;
        if (model == DeviceModel.CC2541) {
            label = context.getResources().getStringArray(ArrayRes.CC2541_MODELS)[id];
        } else {
            label = context.getResources().getStringArray(ArrayRes.OTHER_MODELS)[id];
        }

        return label;
    }
}
