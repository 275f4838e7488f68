/*
 * Runs a BLE GATT server and an advertiser, answers centrals' requests, and broadcasts their
 * events locally. onCreate opens the server and queues the services from BleUtils, adding them one
 * at a time as each onServiceAdded arrives. Server callbacks track the connected devices and
 * buffer prepared writes per central address until the execute. Plain and executed writes are
 * stored in the characteristic and broadcast with ACTION_WRITE_REQUEST. The UI drives the rest
 * through the binder or getInstance: startAdvertising and stopAdvertising, and send(byte[]) to
 * notify subscribed centrals. release and onDestroy close everything.
 */
package com.telvitor.slaver;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.gatt.GattUuids;

/**
 * Peripheral mode: a GATT server with the layout that BleUtils builds, and an advertiser. Centrals'
 * connections, writes and MTU changes are broadcast locally as "PeripheralService.ACTION_*".
 */
public class PeripheralService extends Service {
    public static final String ACTION_WRITE_REQUEST = "PeripheralService.ACTION_WRITE_REQUEST";
    public static final String ACTION_CONNECTED = "PeripheralService.ACTION_CONNECTED";
    public static final String ACTION_DISCONNECTED = "PeripheralService.ACTION_DISCONNECTED";
    public static final String ACTION_MTU_CHANGED = "PeripheralService.ACTION_MTU_CHANGED";
    public static final String EXTRA_DATA = "PeripheralService.EXTRA_DATA";
    public static final String EXTRA_CONNECTED_COUNT = "PeripheralService.EXTRA_CONNECTED_COUNT";
    public static final String EXTRA_ADDRESS = "PeripheralService.EXTRA_ADDRESS";
    public static final String EXTRA_MTU = "PeripheralService.EXTRA_MTU";

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
     * is not running.
     */
    private static PeripheralService instance;

    private final IBinder binder = new PeripheralBinder();
    /**
     * Copy-on-write, so the loop in send(byte[]) runs over a snapshot while connection callbacks
     * add or remove devices.
     */
    private final List<BluetoothDevice> devices = new CopyOnWriteArrayList<>();
    /** The platform adds one service at a time: the next goes in on onServiceAdded. */
    private final List<BluetoothGattService> pendingServices = new ArrayList<>();
    /** Prepared write chunks per central address, applied on execute. */
    private final Map<String, byte[]> preparedValues = new HashMap<>();
    /**
     * Paired with preparedValues by address; the execute step needs both entries to apply a
     * prepared write.
     */
    private final Map<String, BluetoothGattCharacteristic> preparedCharacteristics = new HashMap<>();
    private BluetoothAdapter adapter;
    private BluetoothGattServer server;

    public class PeripheralBinder extends Binder {
        public PeripheralService getService() {
            return PeripheralService.this;
        }
    }

    public static PeripheralService getInstance() {
        return instance;
    }

    /**
     * The same callback object is passed to startAdvertising and stopAdvertising, because the
     * advertiser identifies the advertisement to stop by its callback.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i("PeripheralService", "advertising " + adapter.getName() + " " + settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.e("PeripheralService", "advertising failed: " + errorCode);
        }
    };

    private final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            String action;
            // A central that reports connected twice is listed once, so EXTRA_CONNECTED_COUNT
            // counts distinct devices.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!devices.contains(device)) {
                    devices.add(device);
                }
                action = ACTION_CONNECTED;
            } else {
                // Any state other than connected counts as a disconnect, and the central's
                // unfinished prepared write is dropped with it.
                devices.remove(device);
                preparedValues.remove(device.getAddress());
                preparedCharacteristics.remove(device.getAddress());
                action = ACTION_DISCONNECTED;
            }
            Intent intent = new Intent(action);
            // The count is taken after the list changed; with two centrals connected and one
            // leaving, the broadcast carries 1.
            intent.putExtra(EXTRA_CONNECTED_COUNT, devices.size());
            intent.putExtra(EXTRA_ADDRESS, device.getAddress());
            LocalBroadcastManager.getInstance(PeripheralService.this).sendBroadcast(intent);
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            // Adds the next queued service whatever the status was. The chain started in onCreate
            // continues until the queue is empty.
            addNextService();
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            // The reply to a long read starts at the requested offset; see from.
            send(device.getAddress(), requestId, offset, from(characteristic.getValue(), offset), true);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                                                 boolean responseNeeded, int offset, byte[] value) {
            // A prepared write only buffers the chunk. Nothing is stored in the characteristic or
            // broadcast until onExecuteWrite.
            if (preparedWrite) {
                String address = device.getAddress();
                // Each chunk is merged at its offset into the buffer for this central; see put.
                preparedValues.put(address, put(preparedValues.get(address), offset, value));
                // Only the characteristic of the latest chunk is kept, and the whole buffer is
                // written to it on execute.
                preparedCharacteristics.put(address, characteristic);
                if (responseNeeded) {
                    send(address, requestId, offset, value, true);
                }
                return;
            }
            // The value is stored so that a later read of this characteristic returns what the
            // central wrote.
            characteristic.setValue(value);
            if (responseNeeded) {
                send(device.getAddress(), requestId, offset, value, true);
            }
            Intent intent = new Intent(ACTION_WRITE_REQUEST);
            intent.putExtra(EXTRA_DATA, value);
            LocalBroadcastManager.getInstance(PeripheralService.this).sendBroadcast(intent);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            String address = device.getAddress();
            byte[] value = preparedValues.remove(address);
            BluetoothGattCharacteristic characteristic = preparedCharacteristics.remove(address);
            // The response goes out before the value is applied, and it is sent for an execute as
            // well as for a cancel.
            send(address, requestId, 0, null, true);
            // With execute false the removed buffer is simply discarded; nothing is stored or
            // broadcast.
            if (execute && value != null && characteristic != null) {
                characteristic.setValue(value);
                Intent intent = new Intent(ACTION_WRITE_REQUEST);
                intent.putExtra(EXTRA_DATA, value);
                LocalBroadcastManager.getInstance(PeripheralService.this).sendBroadcast(intent);
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattDescriptor descriptor) {
            send(device.getAddress(), requestId, offset, from(descriptor.getValue(), offset), true);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // A central turns notifications on by writing the client configuration descriptor.
            descriptor.setValue(value);
            // Without a response request the descriptor value is stored silently; send(byte[])
            // reads it back to decide whether to notify or indicate.
            if (responseNeeded) {
                send(device.getAddress(), requestId, offset, value, true);
            }
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            // The broadcast carries only the new MTU, not the central's address.
            Intent intent = new Intent(ACTION_MTU_CHANGED);
            intent.putExtra(EXTRA_MTU, mtu);
            LocalBroadcastManager.getInstance(PeripheralService.this).sendBroadcast(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        // When no server can be opened, nothing is queued and server stays null, so send,
        // addNextService and release return without acting.
        server = manager.openGattServer(this, serverCallback);
        if (server != null) {
            // All services are queued first, then only the first is added; onServiceAdded adds
            // each following one.
            pendingServices.addAll(BleUtils.createServices(this));
            addNextService();
        }
    }

    private void addNextService() {
        if (server != null && !pendingServices.isEmpty()) {
            server.addService(pendingServices.remove(0));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    /**
     * modeIdx and powerIdx are AdvertiseSettings' ADVERTISE_MODE_* and ADVERTISE_TX_POWER_*
     * values; the primary service UUID is advertised, with advData as its service data.
     */
    public void startAdvertising(String name, int modeIdx, int powerIdx, byte[] advData, boolean connectable) {
        // The advertiser is null when Bluetooth is off or the hardware does not support
        // advertising.
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            Log.e("PeripheralService", "advertising not supported or Bluetooth off");
            return;
        }
        // Any running advertisement is stopped first, so a second call replaces the first with the
        // new settings instead of failing as already started.
        advertiser.stopAdvertising(advertiseCallback);
        // The adapter name changes for the whole device; setIncludeDeviceName below puts this name
        // into the advertisement.
        adapter.setName(name);
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(modeIdx)
                .setTxPowerLevel(powerIdx)
                .setConnectable(connectable)
                .setTimeout(0)
                .build();
        ParcelUuid uuid = BleUtils.getPrimaryUuid(this);
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .addServiceUuid(uuid)
                .build();
        // The service data goes into the scan response, not the main advertisement, which already
        // holds the name and the UUID. The response is sent empty when advData is null.
        AdvertiseData.Builder response = new AdvertiseData.Builder();
        if (advData != null) {
            response.addServiceData(uuid, advData);
        }
        advertiser.startAdvertising(settings, data, response.build(), advertiseCallback);
    }

    public void stopAdvertising() {
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
        }
    }

    /**
     * Notifies data on every characteristic whose notifications or indications a central has
     * turned on, to each connected central. False when none received it.
     */
    public boolean send(byte[] data) {
        boolean sent = false;
        if (server == null) {
            return false;
        }
        for (BluetoothGattService service : server.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // A characteristic is skipped when it has no client configuration descriptor, no
                // value in it, or the disable value; a central turns it on through
                // onDescriptorWriteRequest.
                BluetoothGattDescriptor config = characteristic.getDescriptor(GattUuids.CLIENT_CONFIG_UUID);
                if (config == null || config.getValue() == null
                        || Arrays.equals(config.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    continue;
                }
                // The descriptor value selects the kind: the indication value sends confirmed
                // indications, any other enabled value plain notifications.
                boolean indicate = Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                // The value is set once per characteristic and then sent to each connected
                // central.
                characteristic.setValue(data);
                for (BluetoothDevice device : devices) {
                    // Any one accepted notification makes the result true; it says nothing about
                    // the other centrals.
                    sent |= server.notifyCharacteristicChanged(device, characteristic, indicate);
                }
            }
        }
        return sent;
    }

    /**
     * Same as send(byte[]): the packet goes out whole, with no splitting by MTU.
     */
    public boolean sendPacket(byte[] packet) {
        return send(packet);
    }

    /**
     * Answers a central's request: success sends GATT_SUCCESS with the value, otherwise
     * GATT_FAILURE.
     */
    public boolean send(String address, int requestId, int offset, byte[] value, boolean success) {
        if (server == null) {
            return false;
        }
        // The device is looked up again by its address, because the callbacks pass only the
        // address into this method.
        return server.sendResponse(adapter.getRemoteDevice(address), requestId,
                success ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, offset, value);
    }

    /** A long read asks for the value from an offset on. */
    private static byte[] from(byte[] value, int offset) {
        // Offset 0 or a null value returns the value itself. For a 5-byte value, offset 2 returns
        // bytes 2..4 (3 bytes), and offset 7 becomes min(7, 5) = 5 and returns an empty array.
        return value == null || offset == 0 ? value
                : Arrays.copyOfRange(value, Math.min(offset, value.length), value.length);
    }

    /** Places a prepared write chunk at its offset in the buffered value. */
    private static byte[] put(byte[] buffer, int offset, byte[] chunk) {
        byte[] base = buffer == null ? new byte[0] : buffer;
        byte[] part = chunk == null ? new byte[0] : chunk;
        // The result grows to cover the chunk and keeps earlier bytes past it. For a 3-byte
        // buffer, offset 2 and a 4-byte chunk give length max(3, 6) = 6 with bytes 2..5 replaced.
        // With no buffer, offset 4 and a 2-byte chunk give 6 bytes, the first four zero.
        byte[] result = Arrays.copyOf(base, Math.max(base.length, offset + part.length));
        System.arraycopy(part, 0, result, offset, part.length);
        return result;
    }

    /**
     * Also called from onDestroy. Afterwards server is null, so sends and responses return false
     * until the service is created again.
     */
    public void release() {
        stopAdvertising();
        if (server != null) {
            server.close();
            server = null;
        }
        devices.clear();
    }
}
