/*
 * Keeps one BluetoothGatt per device address and runs the GATT requests of its bound clients
 * through a single queue, so that only one operation is under way at a time across all
 * connections. Clients bind through LocalBinder, which registers their BleGattCallback, then call
 * connect and the read, write and notification methods. The platform reports to gattCallback,
 * which updates the per-address state maps, passes each event to every registered callback, and
 * calls nextOperation on each completion event so the next queued operation can start. Connect
 * timeouts, delayed service discovery and once-a-second RSSI polling are posted to one main-thread
 * handler.
 */
package com.ixreno.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.ixreno.api.EncodeUtil;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.deviceinfo.DeviceInfoType;
import app.gatt.GattUuids;
import ble2.BleUuids;
import ble3.BleGattCallback;

/**
 * The BLE engine that LeProxy and BeaconLeManager bind. It keeps one BluetoothGatt a device
 * address, runs the GATT operations its callers ask for one at a time (Android allows one
 * outstanding operation a connection), and calls every registered BleGattCallback for each GATT
 * event. The default data channel is the vendor service of BleUuids: data is written to its
 * first characteristic and notified on its second.
 */
public class BleService extends Service {
    private static final String TAG = "BleService";

    /** The binder that hands this service to its clients, registering their callback first. */
    public class LocalBinder extends Binder {
        /**
         * The callback is registered before the service is handed out, so the client receives
         * every event that follows; binding again with the same callback does not add it twice.
         */
        public BleService getService(BleGattCallback callback) {
            addGattCallback(callback);
            return BleService.this;
        }
    }

    /**
     * start returns whether the stack accepted the request. On false no completion callback will
     * come, so startNext goes straight on to the next operation instead of waiting.
     */
    private interface Operation {
        boolean start();
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Events arrive on a binder thread while clients may add or remove callbacks; a copy-on-write
     * list lets each event loop iterate a stable snapshot.
     */
    private final List<BleGattCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * The last state reported or set per address. A missing entry reads as STATE_DISCONNECTED in
     * getConnectionState. It is read by handler runnables and written from the GATT callback
     * thread.
     */
    private final Map<String, Integer> states = Collections.synchronizedMap(new HashMap<>());
    /**
     * The pending timeout of each direct connect, kept so that a later connect to the same address
     * can cancel it.
     */
    private final Map<String, Runnable> connectTimeouts = Collections.synchronizedMap(new HashMap<>());
    /**
     * Addresses that are connected again after a clean disconnect; disconnect() takes an address
     * out.
     */
    private final Set<String> autoConnect = new HashSet<>();
    private final Set<String> discovering = new HashSet<>();
    /**
     * Retries left per address, reset to retryCount by every connect and counted down in
     * onConnectionStateChange.
     */
    private final Map<String, Integer> retries = new HashMap<>();
    /**
     * Addresses with a polling loop running, so a reconnect does not start a second loop.
     */
    private final Set<String> rssiPolled = new HashSet<>();
    /**
     * FIFO of waiting operations. Its monitor also guards owners, busy and currentGatt.
     */
    private final LinkedList<Operation> operations = new LinkedList<>();
    /**
     * The connection each queued operation belongs to, so that one connection's operations can be
     * dropped when it drops.
     */
    private final Map<Operation, BluetoothGatt> owners = new HashMap<>();
    private final EncodeUtil encoder = new EncodeUtil();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    /**
     * True from the moment an operation starts until its completion callback, a disconnect of its
     * connection, or a refusal by the stack.
     */
    private boolean busy;
    /**
     * The connection whose operation is under way; on a disconnect busy is cleared only when it
     * matches.
     */
    private BluetoothGatt currentGatt;
    /**
     * Ten seconds by default.
     */
    private long connectTimeout = 10000;
    private boolean autoConnectDefault;
    private int retryCount;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Closes every connection. The handler is cleared as well, so no pending timeout,
        // discovery or poll runs after the service is gone.
        for (BluetoothGatt gatt : gatts.values()) {
            gatt.close();
        }
        gatts.clear();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Gets the Bluetooth adapter; true when the device has one. */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Falls back to the default adapter when the system service is unavailable.
        adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        return adapter != null;
    }

    public boolean isInitialized() {
        return adapter != null;
    }

    public void addGattCallback(BleGattCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeGattCallback(BleGattCallback callback) {
        callbacks.remove(callback);
    }

    /** Milliseconds a direct (not auto) connection attempt may take before onConnectTimeout. */
    public void setConnectTimeout(long millis) {
        connectTimeout = millis;
    }

    /** Whether a connection that is lost is connected again, for addresses not set one by one. */
    public void setAutoReconnect(boolean enable) {
        autoConnectDefault = enable;
    }

    /** How many times a connection attempt that fails is tried again. */
    public void setRetryCount(int count) {
        retryCount = count;
    }

    public void setAutoConnect(String address, boolean enable) {
        if (enable) {
            autoConnect.add(address);
        } else {
            autoConnect.remove(address);
        }
    }

    public BluetoothGatt getGatt(String address) {
        return gatts.get(address);
    }

    public int getConnectionState(String address) {
        Integer state = states.get(address);
        return state == null ? BluetoothProfile.STATE_DISCONNECTED : state;
    }

    /**
     * Connects to a device, reusing its BluetoothGatt when there is one. With autoConnect the
     * system connects whenever the device comes in range; otherwise it connects directly.
     */
    public boolean connect(final String address, boolean autoConnect) {
        // Initializes lazily, so connect works without an earlier initialize call.
        if (adapter == null && !initialize()) {
            return false;
        }
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (autoConnectDefault) {
            setAutoConnect(address, true);
        }
        // Every connect restores the full retry budget, including the reconnects started by
        // auto-reconnect.
        retries.put(address, retryCount);
        // Set first: a connection can be reported before the request returns.
        states.put(address, BluetoothProfile.STATE_CONNECTING);
        BluetoothGatt gatt = gatts.get(address);
        boolean started;
        // A kept BluetoothGatt is reconnected with connect(); the autoConnect argument is not
        // passed on in that case.
        if (gatt != null) {
            started = gatt.connect();
        } else {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // From Android 6 the LE transport is requested explicitly, so dual-mode devices are
            // not reached over classic Bluetooth; older versions lack that overload.
            gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? device.connectGatt(this, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
                    : device.connectGatt(this, autoConnect, gattCallback);
            started = gatt != null;
            if (started) {
                gatts.put(address, gatt);
            }
        }
        // Cancels the timeout of an earlier attempt so it cannot fire during this one.
        Runnable stale = connectTimeouts.remove(address);
        if (stale != null) {
            handler.removeCallbacks(stale);
        }
        if (!started) {
            // A refused request leaves no CONNECTING state behind, so the address reads as
            // disconnected again.
            states.remove(address);
        } else if (!autoConnect) {
            // Acts only if the address is still connecting when the timeout runs. For example,
            // with the default 10000 ms, a direct connect at t=0 that has reported nothing by t=10
            // s is disconnected, taken off auto-reconnect by disconnect(), and reported through
            // onConnectTimeout.
            Runnable timeout = () -> {
                if (getConnectionState(address) == BluetoothProfile.STATE_CONNECTING) {
                    disconnect(address);
                    for (BleGattCallback cb : callbacks) cb.onConnectTimeout(address);
                }
            };
            connectTimeouts.put(address, timeout);
            handler.postDelayed(timeout, connectTimeout);
        }
        return started;
    }

    public void disconnect(String address) {
        // Removed first so that the coming DISCONNECTED event does not trigger a reconnect. The
        // BluetoothGatt is kept for reuse; only close releases it.
        autoConnect.remove(address);
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Closes the device's BluetoothGatt; the next connect makes a new one. */
    public void close(String address) {
        BluetoothGatt gatt = gatts.remove(address);
        states.remove(address);
        if (gatt != null) {
            gatt.close();
        }
    }

    /** Clears the system's cache of the device's services (a hidden method; false if absent). */
    public boolean refresh(String address) {
        BluetoothGatt gatt = gatts.get(address);
        try {
            // refresh is not in the public SDK. If it is missing, getMethod throws and the catch
            // returns false; a null gatt also gives false.
            Method method = BluetoothGatt.class.getMethod("refresh");
            return gatt != null && (Boolean) method.invoke(gatt);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts service discovery after the given delay, which lets the link settle. Requests of
     * several clients while one is pending start one discovery.
     */
    public void discoverServices(String address, long delayMillis) {
        // add is false while a discovery is already pending. For example, requests with delays of
        // 600 and 1000 ms start a single discovery, 600 ms after the first request.
        if (!discovering.add(address)) {
            return;
        }
        handler.postDelayed(() -> {
            discovering.remove(address);
            BluetoothGatt gatt = gatts.get(address);
            // Skipped if the device disconnected or its gatt was closed during the delay.
            if (gatt != null && getConnectionState(address) == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }, delayMillis);
    }

    public boolean requestMtu(String address, int mtu) {
        final BluetoothGatt gatt = gatts.get(address);
        // Queued; it completes in onMtuChanged.
        return gatt != null && enqueue(gatt, () -> gatt.requestMtu(mtu));
    }

    public boolean requestConnectionPriority(String address, int priority) {
        BluetoothGatt gatt = gatts.get(address);
        // Not queued: the request has no completion callback that would release the queue.
        return gatt != null && gatt.requestConnectionPriority(priority);
    }

    public void setPreferredPhy(String address, int txPhy, int rxPhy, int phyOptions) {
        BluetoothGatt gatt = gatts.get(address);
        // PHY calls exist only from Android 8. Their results come in onPhyUpdate or onPhyRead,
        // neither of which advances the queue, so they bypass it.
        if (gatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gatt.setPreferredPhy(txPhy, rxPhy, phyOptions);
        }
    }

    public void readPhy(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gatt.readPhy();
        }
    }

    public boolean readRemoteRssi(String address) {
        final BluetoothGatt gatt = gatts.get(address);
        // Queued; it completes in onReadRemoteRssi.
        return gatt != null && enqueue(gatt, gatt::readRemoteRssi);
    }

    /** Reads the RSSI of a connected device every second until it is no longer connected. */
    private void pollRssi(final String address) {
        // Each tick schedules the next one 1000 ms later. The loop ends, and clears rssiPolled so
        // the next connection can start it again, once the state is anything but connected. Its
        // reads share the queue with the clients' operations.
        handler.postDelayed(() -> {
            if (getConnectionState(address) != BluetoothProfile.STATE_CONNECTED) {
                rssiPolled.remove(address);
                return;
            }
            readRemoteRssi(address);
            pollRssi(address);
        }, 1000);
    }

    public boolean read(final BluetoothGatt gatt, final BluetoothGattCharacteristic chr) {
        return gatt != null && chr != null && enqueue(gatt, () -> gatt.readCharacteristic(chr));
    }

    /** Writes bytes to a characteristic, framed by EncodeUtil when encoded is set. */
    public boolean write(final BluetoothGatt gatt, final BluetoothGattCharacteristic chr, byte[] data, boolean encoded) {
        if (gatt == null || chr == null || data == null) {
            return false;
        }
        // The frame is built once at enqueue time. For example, a 5-byte payload becomes 8 bytes:
        // 00 05, the payload, then the XOR of the five bytes.
        final byte[] value = encoded ? encoder.encodeMessage(data) : data;
        // The value is set on the characteristic only when the operation starts, just before the
        // write. An earlier queued write to the same characteristic therefore cannot be
        // overwritten while it waits.
        return enqueue(gatt, () -> chr.setValue(value) && gatt.writeCharacteristic(chr));
    }

    public boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic chr, String text, boolean encoded) {
        // Uses the platform default charset.
        return text != null && write(gatt, chr, text.getBytes(), encoded);
    }

    /** Writes bytes to the default data characteristic of a connected device. */
    public boolean send(String address, byte[] data, boolean encoded) {
        BluetoothGatt gatt = gatts.get(address);
        // Returns false when there is no gatt or the services have not been discovered, because
        // findCharacteristic then yields null.
        return write(gatt, findCharacteristic(gatt, BleUuids.primaryServiceUuid, BleUuids.primaryCharUuids[0]), data, encoded);
    }

    /** Turns notifications on the default notify characteristic of a connected device on. */
    public boolean enableNotification(String address) {
        BluetoothGatt gatt = gatts.get(address);
        return setCharacteristicNotification(gatt, findCharacteristic(gatt, BleUuids.primaryServiceUuid, BleUuids.primaryCharUuids[1]), true);
    }

    /**
     * Turns notifications (or indications, for a characteristic that only indicates) on or off,
     * locally and in the characteristic's client configuration descriptor.
     */
    public boolean setCharacteristicNotification(final BluetoothGatt gatt, final BluetoothGattCharacteristic chr, boolean enable) {
        // The local subscription comes first; if the stack refuses it, no descriptor is written.
        if (gatt == null || chr == null || !gatt.setCharacteristicNotification(chr, enable)) {
            return false;
        }
        final BluetoothGattDescriptor descriptor = chr.getDescriptor(GattUuids.CLIENT_CONFIG);
        // Without a client configuration descriptor only the local subscription is made, and true
        // is returned without queueing anything.
        if (descriptor == null) {
            return true;
        }
        // Indications are chosen only when NOTIFY is absent and INDICATE is present; a
        // characteristic with both gets notifications.
        boolean indicate = (chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (chr.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        final byte[] value = !enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        // Queued; it completes in onDescriptorWrite.
        return enqueue(gatt, () -> descriptor.setValue(value) && gatt.writeDescriptor(descriptor));
    }

    /** Reads one Device Information characteristic (the device name from Generic Access). */
    public boolean readDeviceInfo(String address, DeviceInfoType type) {
        String shortUuid;
        switch (type) {
            case Model_Number: shortUuid = "2a24"; break;
            case Serial_Number: shortUuid = "2a25"; break;
            case Firmware_Revision: shortUuid = "2a26"; break;
            case Hardware_Revision: shortUuid = "2a27"; break;
            case Software_Revision: shortUuid = "2a26"; break; // the firmware version row: LeProxy forwards the 2a26 reply
            case Manufacturer_Name: shortUuid = "2a29"; break;
            default: shortUuid = "2a00"; break;
        }
        BluetoothGatt gatt = gatts.get(address);
        // Device_Name is read from Generic Access (1800), every other type from Device Information
        // (180a). For example, Model_Number gives characteristic
        // 00002a24-0000-1000-8000-00805f9b34fb in service 0000180a-0000-1000-8000-00805f9b34fb.
        UUID service = UUID.fromString("0000" + (type == DeviceInfoType.Device_Name ? "1800" : "180a") + "-0000-1000-8000-00805f9b34fb");
        UUID chr = UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
        return read(gatt, findCharacteristic(gatt, service, chr));
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID charUuid) {
        // Null at each step, so callers can pass the result straight to read or write, which
        // return false on null.
        BluetoothGattService service = gatt == null ? null : gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(charUuid);
    }

    /**
     * Returns true once queued; whether the stack accepts the request is only seen in the
     * completion callbacks.
     */
    private boolean enqueue(BluetoothGatt gatt, Operation operation) {
        synchronized (operations) {
            owners.put(operation, gatt);
            operations.add(operation);
        }
        startNext();
        return true;
    }

    /** Drops the queued operations of one connection; call holding the operations lock. */
    private void removeOperations(BluetoothGatt gatt) {
        // Matches owners by identity of the BluetoothGatt.
        Iterator<Operation> it = operations.iterator();
        while (it.hasNext()) {
            Operation op = it.next();
            if (owners.get(op) == gatt) {
                owners.remove(op);
                it.remove();
            }
        }
    }

    /** Starts queued operations until one is under way (its callback may come at once). */
    private void startNext() {
        // The head is taken and busy set under the lock, but start runs outside it: its callback
        // may come at once on another thread and call nextOperation, which needs the lock. For
        // example, with queue [write A, read B], if A is refused then busy is cleared and B starts
        // in the same call.
        while (true) {
            Operation operation;
            synchronized (operations) {
                if (busy || operations.isEmpty()) {
                    return;
                }
                operation = operations.poll();
                currentGatt = owners.remove(operation);
                busy = true;
            }
            if (operation.start()) {
                return;
            }
            synchronized (operations) {
                busy = false;
            }
        }
    }

    /** The operation under way has completed. */
    private void nextOperation() {
        // Called after the clients have seen the completion event, so an operation a client queues
        // from its callback waits its turn.
        synchronized (operations) {
            busy = false;
        }
        startNext();
    }

    private static String addressOf(BluetoothGatt gatt) {
        return gatt.getDevice().getAddress();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            final String address = addressOf(gatt);
            // Read before the overwrite; the retry decision depends on whether the device was
            // connecting.
            int oldState = getConnectionState(address);
            states.put(address, newState);
            Log.i(TAG, "onConnectionStateChange() - " + address + ", status=" + status + ", newState=" + newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                for (BleGattCallback cb : callbacks) cb.onConnected(address);
                // Starts polling only if no loop is running for this address.
                if (rssiPolled.add(address)) {
                    pollRssi(address);
                }
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The connection's queued operations are dropped, and busy is released if its
                // operation was under way, because no completion callback will come. Then the
                // other connections' operations continue.
                synchronized (operations) {
                    removeOperations(gatt);
                    if (currentGatt == gatt) busy = false;
                }
                startNext();
                for (BleGattCallback cb : callbacks) cb.onDisconnected(address);
                if (autoConnect.contains(address)) {
                    // Reconnects with autoConnect on, so no timeout is posted and the system
                    // connects when the device is back in range.
                    connect(address, true);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // Any error status gets the same cleanup as a clean disconnect.
                synchronized (operations) {
                    removeOperations(gatt);
                    if (currentGatt == gatt) busy = false;
                }
                startNext();
                Integer left = retries.get(address);
                // Retries only failures that happen while connecting. For example, with retryCount
                // 2 the first two such failures call gatt.connect() again, and the third is
                // reported through onConnectionError. The state is put back to CONNECTING so that
                // the next failure qualifies as well.
                if (oldState == BluetoothProfile.STATE_CONNECTING && left != null && left > 0) {
                    retries.put(address, left - 1);
                    states.put(address, BluetoothProfile.STATE_CONNECTING);
                    gatt.connect();
                    return;
                }
                for (BleGattCallback cb : callbacks) cb.onConnectionError(address, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is not passed on; clients see nothing for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BleGattCallback cb : callbacks) cb.onServicesDiscovered(addressOf(gatt));
            }
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            for (BleGattCallback cb : callbacks) cb.onServiceChanged(addressOf(gatt));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic chr, int status) {
            // Each completion event tells the clients first and then frees the queue for the next
            // operation.
            for (BleGattCallback cb : callbacks) cb.onCharacteristicRead(addressOf(gatt), chr, status);
            nextOperation();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic chr, int status) {
            for (BleGattCallback cb : callbacks) cb.onCharacteristicWrite(addressOf(gatt), chr, status);
            nextOperation();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic chr) {
            // Notifications are not queued operations, so the queue is not advanced. Each value is
            // delivered twice: first as raw bytes, then with its characteristic.
            String address = addressOf(gatt);
            byte[] value = chr.getValue();
            for (BleGattCallback cb : callbacks) cb.onValueReceived(address, value);
            for (BleGattCallback cb : callbacks) cb.onCharacteristicChanged(address, chr);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            for (BleGattCallback cb : callbacks) cb.onDescriptorRead(addressOf(gatt), descriptor, status);
            nextOperation();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            for (BleGattCallback cb : callbacks) cb.onDescriptorWrite(addressOf(gatt), descriptor, status);
            nextOperation();
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            for (BleGattCallback cb : callbacks) cb.onRssiRead(addressOf(gatt), rssi, status);
            nextOperation();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            for (BleGattCallback cb : callbacks) cb.onMtuChanged(addressOf(gatt), mtu, status);
            nextOperation();
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            // Both PHY events are passed on through onPhyUpdated.
            for (BleGattCallback cb : callbacks) cb.onPhyUpdated(addressOf(gatt), txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            for (BleGattCallback cb : callbacks) cb.onPhyUpdated(addressOf(gatt), txPhy, rxPhy, status);
        }

        /** A hidden event of the platform's callback, called on Android 8 and later. */
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            // The supervision timeout is passed on; the status is not.
            for (BleGattCallback cb : callbacks) cb.onConnectionUpdated(addressOf(gatt), interval, latency, timeout);
        }
    };
}
