/*
 * Drives the LE proxy through a whole session against Robolectric's shadowed GATT. It binds the
 * proxy to a real BleService, connects, and lets the shadow report connection and service
 * discovery. It then turns notifications on, writes data and injects one notification. Broadcasts
 * from the proxy are gathered through LocalBroadcastManager in arrival order and checked for their
 * sequence and payload. With the static encoding flag on, outgoing bytes must equal EncodeUtil's
 * encoding of the input, and an encoded notification must arrive decoded.
 */
package app.bluetooth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixreno.api.EncodeUtil;
import com.ixreno.ble.BleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.gatt.GattUuids;
import ble2.BleUuids;

@RunWith(RobolectricTestRunner.class)
public class LeProxyTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** The module's data service: 0x1001 takes data, 0x1002 notifies it. */
    static BluetoothGattService dataService() {
        BluetoothGattService service = new BluetoothGattService(BleUuids.primaryServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.primaryCharUuids[0],
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleUuids.primaryCharUuids[1],
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(GattUuids.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    @Test
    public void connectsDiscoversWritesAndDeliversDecodedNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The four actions share the "LeProxy.ACTION_" prefix; the receiver below keeps every
        // matching intent in the order delivered, which the final assertion depends on.
        for (String a : new String[]{"GATT_CONNECTED", "GATT_SERVICES_DISCOVERED", "NOTIFICATION_ENABLED", "NOTIFY_DATA"}) {
            filter.addAction("LeProxy.ACTION_" + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // Set before the proxy writes or receives anything, so both directions go through
        // EncodeUtil.
        LeProxy.encodingEnabled = true; // the "encode" setting on
        BleService service = Robolectric.setupService(BleService.class);
        LeProxy proxy = LeProxy.getInstance(app);
        // The proxy binds to this very service's binder, so service.getGatt(ADDRESS) below returns
        // the connection the proxy opened.
        proxy.bindService(service.onBind(new Intent(app, BleService.class)));
        assertTrue(proxy.connectDirect(ADDRESS));

        BluetoothGatt gatt = service.getGatt(ADDRESS);
        ShadowBluetoothGatt module = shadowOf(gatt);
        BluetoothGattService dataService = dataService();
        // The service and its notification permission go in before notifyConnection, since the
        // discovery broadcast is expected to follow the connection.
        module.addDiscoverableService(dataService);
        module.allowCharacteristicNotification(dataService.getCharacteristic(BleUuids.primaryCharUuids[1]));
        module.notifyConnection(ADDRESS);
        // Runs main-looper work due within one second, delivering the connection and discovery
        // callbacks and their broadcasts.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(proxy.isConnected());
        assertEquals(proxy.getGatt(), gatt);

        proxy.resolveCharacteristics();
        proxy.enableDefaultNotify();
        assertTrue(proxy.isNotifyEnabled());
        assertTrue(proxy.writeData(new byte[]{1, 2, 3}, true));
        assertArrayEquals(new EncodeUtil().encodeMessage(new byte[]{1, 2, 3}), module.getLatestWrittenBytes());

        BluetoothGattCharacteristic notify = gatt.getService(BleUuids.primaryServiceUuid).getCharacteristic(BleUuids.primaryCharUuids[1]);
        // This plays the module's side: the value is set already encoded, and the change callback
        // is invoked directly as a real notification would arrive. The proxy must hand "hi" back
        // decoded.
        notify.setValue(new EncodeUtil().encodeMessage("hi".getBytes()));
        module.getGattCallback().onCharacteristicChanged(gatt, notify);
        ShadowLooper.idleMainLooper();

        List<String> actions = new ArrayList<>();
        for (Intent i : received) actions.add(i.getAction());
        // Exactly these four, in this order; an extra broadcast of any listed action would fail
        // it.
        assertEquals(List.of("LeProxy.ACTION_GATT_CONNECTED", "LeProxy.ACTION_GATT_SERVICES_DISCOVERED",
                "LeProxy.ACTION_NOTIFICATION_ENABLED", "LeProxy.ACTION_NOTIFY_DATA"), actions);
        assertArrayEquals("hi".getBytes(), received.get(3).getByteArrayExtra("LeProxy.EXTRA_DATA"));
    }
}
