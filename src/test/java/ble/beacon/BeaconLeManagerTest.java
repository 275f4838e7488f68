/*
 * Tests BeaconLeManager bound to a real BleService whose connection is Robolectric's shadow GATT.
 * Each test binds the manager to the service's binder, connects to one address and drives the
 * shadow's callbacks. It then runs the main looper so queued local broadcasts, which use the
 * ".util.BeaconLeProxy." prefix, reach the receiver. The first checks the connect and disconnect
 * broadcasts and their address extra. The second feeds in a bare model-number read and checks the
 * text is both stored in BeaconPreferences and broadcast.
 */
package ble.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixreno.ble.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.gatt.GattUuids;

@RunWith(RobolectricTestRunner.class)
public class BeaconLeManagerTest {
    private static final String ADDRESS = "00:11:22:33:44:66";

    @Test
    public void connectAndDisconnectSendTheirOwnActions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<String> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the test thread during idleMainLooper, so a wrong address fails the test
                // there.
                assertEquals(ADDRESS, intent.getStringExtra(".util.BeaconLeProxy.EXTRA_ADDRESS"));
                actions.add(intent.getAction());
            }
        }, BeaconLeManager.createIntentFilter());

        BleService service = Robolectric.setupService(BleService.class);
        BeaconLeManager manager = BeaconLeManager.getInstance(app);
        // Binding to this service's binder is what makes service.getGatt(ADDRESS) return the
        // manager's connection.
        manager.onServiceConnected(service.onBind(new Intent(app, BleService.class)));
        assertTrue(manager.connect(ADDRESS, false));
        BluetoothGatt gatt = service.getGatt(ADDRESS);
        // Reports the link as connected through the shadow's callback; the broadcast waits on the
        // looper until the idle below.
        shadowOf(gatt).notifyConnection(ADDRESS);
        ShadowLooper.idleMainLooper();
        assertTrue(manager.isConnected());
        assertEquals(gatt, manager.getGatt());

        manager.disconnect();
        ShadowLooper.idleMainLooper();
        // Exactly two broadcasts, in this order, each having passed the address check in the
        // receiver.
        assertEquals(List.of(".util.BeaconLeProxy.ACTION_GATT_CONNECTED", ".util.BeaconLeProxy.ACTION_GATT_DISCONNECTED"), actions);
    }

    @Test
    public void aModelNumberWithoutVersionIsStillStoredAndBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<String> models = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                models.add(new String(intent.getByteArrayExtra(".util.BeaconLeProxy.EXTRA_DATA")));
            }
        }, new IntentFilter(".util.BeaconLeProxy.ACTION_MODEL_NUMBER"));

        BleService service = Robolectric.setupService(BleService.class);
        BeaconLeManager manager = BeaconLeManager.getInstance(app);
        manager.onServiceConnected(service.onBind(new Intent(app, BleService.class)));
        assertTrue(manager.connect(ADDRESS, false));
        BluetoothGatt gatt = service.getGatt(ADDRESS);
        // Built on its own, outside any service; the read callback below receives it directly with
        // this value.
        BluetoothGattCharacteristic model = new BluetoothGattCharacteristic(GattUuids.MODEL_NUMBER,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        model.setValue("CC2541_BEACON");
        // Calls the callback as a completed successful read would; no read is issued to the
        // shadow.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, model, BluetoothGatt.GATT_SUCCESS);
        ShadowLooper.idleMainLooper();
        assertEquals("CC2541_BEACON", BeaconPreferences.getModelNumberString(app));
        // One broadcast, whose data extra holds the model text as bytes.
        assertEquals(List.of("CC2541_BEACON"), models);
    }
}
