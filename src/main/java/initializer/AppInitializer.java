package initializer;

import android.content.Context;

import app.bluetooth2.LeProxy;

import ble.BleScanner;

/**
 * Start-up work that App leaves to it: the shared BLE objects are made here, on the main thread,
 * because the scanner binds its timeout handler to the looper of the thread that first asks for it.
 */
public class AppInitializer {

    private static AppInitializer instance;

    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    public void init(Context context) {
        BleScanner.getInstance();
        LeProxy.getInstance(context);
    }
}
