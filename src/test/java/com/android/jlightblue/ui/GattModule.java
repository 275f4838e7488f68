/*
 * Plays a remote GATT device under Robolectric, sitting between the shadow connection and the code
 * under test. After bindProxy and opening a screen that connects to ADDRESS, attach swaps this
 * object in as that connection's callback and reports the link up. From then on, shadow callbacks
 * pass through here, recording writes, the MTU and the transmit PHY, while confirmations for the
 * held UUID wait in a queue until answerWrite releases them. Device-side events go straight to the
 * code's callback, each followed by a short main-looper idle.
 */
package com.android.jlightblue.ui;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.ixreno.ble.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import app.bluetooth2.LeProxy;
import app.gatt.GattUuids;

/**
 * A device behind Robolectric's Bluetooth shadows, reached through LeProxy and BleService. Writes
 * to a held characteristic are answered only when the test says so, as a radio paces them.
 */
final class GattModule extends BluetoothGattCallback {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final int RWN = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    BluetoothGatt gatt;
    /**
     * The code under test's callback, saved by attach; everything is forwarded to it, so the
     * device-side helpers need attach to have run first.
     */
    private BluetoothGattCallback code;
    final List<byte[]> writes = new ArrayList<>();
    /**
     * Writes to this UUID wait for answerWrite; while it is null, equals never matches and nothing
     * waits.
     */
    UUID held;
    final Deque<java.util.function.IntConsumer> heldAnswers = new ArrayDeque<>();
    /**
     * Both stay 0 until the first report, which is what tests poll for with await.
     */
    int mtu;
    int txPhy;

    /** A fresh LeProxy bound to a started BleService, as the start screen leaves it. */
    static void bindProxy() {
        // Clearing the singleton makes getInstance build a new proxy rather than return one bound
        // in an earlier test.
        ReflectionHelpers.setStaticField(LeProxy.class, "instance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LeProxy.getInstance(RuntimeEnvironment.getApplication())
                .bindService(Robolectric.setupService(BleService.class).onBind(new Intent()));
    }

    /**
     * Each characteristic gets a client-config descriptor, so code that turns on notifications
     * finds one to write.
     */
    static BluetoothGattService service(UUID uuid, int properties, UUID... chars) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : chars) {
            BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(c, properties, 0x11);
            chr.addDescriptor(new BluetoothGattDescriptor(GattUuids.CLIENT_CONFIG, 0x11));
            service.addCharacteristic(chr);
        }
        return service;
    }

    /** Takes the connection the code opened to ADDRESS and reports it connected. */
    GattModule attach(BluetoothGattService... services) {
        // The newest connection to ADDRESS is taken, so after a reconnect a second module attaches
        // to the new link rather than the closed one.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        code = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(this);
        for (BluetoothGattService s : services) {
            shadowOf(gatt).addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
        }
        // The 1500 ms idle runs whatever the code posts on the main looper after it hears of the
        // connection.
        code.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(1500);
        return this;
    }

    BluetoothGattCharacteristic chr(UUID service, UUID chr) {
        return gatt.getService(service).getCharacteristic(chr);
    }

    void notify(BluetoothGattCharacteristic c, byte... value) {
        c.setValue(value);
        code.onCharacteristicChanged(gatt, c);
        idle(20);
    }

    void disconnect() {
        code.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle(20);
    }

    void serviceChanged() {
        code.onServiceChanged(gatt);
        idle(20);
    }

    /** Answers the oldest held write. */
    void answerWrite() {
        answerWrite(BluetoothGatt.GATT_SUCCESS);
    }

    /** Answers the oldest held write with this status. */
    void answerWrite(int status) {
        // Throws NullPointerException when no write is waiting, since poll returns null on an
        // empty queue.
        heldAnswers.poll().accept(status);
        idle(20);
    }

    /** Waits (up to 5 s) for what the code's own timer threads start. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms real sleep plus 10 ms of looper time, about 5 s real and 2.5 s
        // looper; it returns quietly if the condition never holds, leaving the failure to the
        // caller's assertion.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(10);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        writes.add(c.getValue());
        if (c.getUuid().equals(held)) {
            // The shadow's status is dropped; the queued closure reports whatever status
            // answerWrite passes.
            heldAnswers.add(s -> code.onCharacteristicWrite(g, c, s));
        } else {
            code.onCharacteristicWrite(g, c, status);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) { code.onConnectionStateChange(g, status, newState); }
    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) { code.onServicesDiscovered(g, status); }
    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { code.onCharacteristicRead(g, c, status); }
    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { code.onDescriptorWrite(g, d, status); }
    @Override
    public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) { code.onDescriptorRead(g, d, status); }
    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) { code.onReadRemoteRssi(g, rssi, status); }
    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) { this.mtu = mtu; code.onMtuChanged(g, mtu, status); }
    @Override
    public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) { txPhy = tx; code.onPhyUpdate(g, tx, rx, status); }
    @Override
    public void onPhyRead(BluetoothGatt g, int tx, int rx, int status) { code.onPhyRead(g, tx, rx, status); }
}
