/*
 * Plays a module for UI tests through Robolectric's Bluetooth shadows. connect resets LeProxy's
 * singleton, enables the adapter, binds a fresh proxy to a started BleService and connects. attach
 * takes the newest BluetoothGatt opened to an address, wraps its callback in Radio, adds the
 * services, reports the link up and resolves characteristics. notify, disconnect and
 * serviceChanged call the wrapped callback and then idle the main looper, while written reads the
 * shadow's last written bytes. Each attach replaces gatt, so later calls act on the newest link.
 */
package com.telvitor.ble_datatrans.ui;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ixreno.ble.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import app.bluetooth2.LeProxy;

/** A module behind Robolectric's Bluetooth shadows, connected through LeProxy and BleService. */
final class ModuleStandIn {
    final String address;
    BluetoothGatt gatt;

    ModuleStandIn(String address) {
        this.address = address;
    }

    static BluetoothGattService service(UUID uuid, UUID... chars) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : chars) {
            // Each characteristic carries the standard client characteristic configuration
            // descriptor, 0x2902, so notifications can be switched on.
            BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(c, 0x3E, 0x11);
            chr.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0x11));
            service.addCharacteristic(chr);
        }
        return service;
    }

    /** A fresh LeProxy bound to a started BleService, connected to this module. */
    ModuleStandIn connect(BluetoothGattService... services) throws Exception {
        // Reflection clears the static instance, so LeProxy.getInstance below builds a new proxy
        // instead of reusing one from an earlier test.
        Field instance = LeProxy.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LeProxy proxy = LeProxy.getInstance(RuntimeEnvironment.getApplication());
        proxy.bindService(Robolectric.setupService(BleService.class).onBind(new Intent()));
        proxy.connect(address);
        return attach(address, services);
    }

    /** Takes the latest connection the code opened to this address and reports it connected. */
    ModuleStandIn attach(String to, BluetoothGattService... services) {
        // The shadowed device keeps every BluetoothGatt opened to it. The last one is the newest,
        // and an empty list makes get(-1) throw.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(to)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        // The wrapper goes in before the connection is reported, so every later answer reaches the
        // code through Radio.
        shadowOf(gatt).setGattCallback(new Radio(shadowOf(gatt).getGattCallback()));
        for (BluetoothGattService s : services) {
            shadowOf(gatt).addDiscoverableService(s);
        }
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // 1.5 s of main-looper time lets the connection handling and anything it posts run.
        idle(1500);
        // What the start screen does once the services are discovered.
        LeProxy.getInstance(null).resolveCharacteristics();
        return this;
    }

    void notify(UUID service, UUID chr, byte[] value) {
        // The service must be among those attached. The value is set first because
        // onCharacteristicChanged here takes the characteristic, not the bytes.
        BluetoothGattCharacteristic c = gatt.getService(service).getCharacteristic(chr);
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        idle(20);
    }

    void disconnect() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle(20);
    }

    void serviceChanged() {
        shadowOf(gatt).getGattCallback().onServiceChanged(gatt);
        idle(20);
    }

    byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /**
     * The shadow answers a read or write inside the call that starts it; a radio answers after the
     * call has returned, which is what the engine's operation queue expects.
     */
    private static final class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback code;
        private final Handler later = new Handler(Looper.getMainLooper());

        Radio(BluetoothGattCallback code) {
            this.code = code;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            code.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            code.onServicesDiscovered(g, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt g) {
            code.onServiceChanged(g);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            code.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later.post(() -> code.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later.post(() -> code.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            later.post(() -> code.onReadRemoteRssi(g, rssi, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later.post(() -> code.onDescriptorWrite(g, d, status));
        }
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
