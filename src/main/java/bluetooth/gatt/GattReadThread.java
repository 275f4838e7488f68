/*
 * Reads device information over an open GATT connection on a background thread. It walks every
 * discovered service and characteristic, reads the characteristic whose UUID string matches the
 * configured read UUID, and reads the configured descriptor wherever one exists. It then sends
 * empty message 5 to the handler, which also happens at once when the gatt object is null.
 */
package bluetooth.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;

import java.util.List;

import app.bluetooth2.LeProxy;
import app.gatt.GattUuids;

/**
 * 读取设备信息线程
 */
public class GattReadThread extends Thread {
    private BluetoothGatt gatt;
    private Handler handler;
    private LeProxy connection;

    public GattReadThread(LeProxy connection, Handler handler) {
        this.connection = connection;
        gatt = connection.getGatt();
        this.handler = handler;
    }

    public void run() {
        if (gatt != null) {
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService service : services) {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    // Checked before each characteristic; returning here skips the final handler
                    // message, so a dropped connection sends nothing.
                    if (!connection.isConnected())
                        return;
                    if (GattUuids.READ_CHARACTERISTIC_UUID.equals(characteristic.getUuid().toString())) {
                        gatt.readCharacteristic(characteristic);
                    }
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuids.DESCRIPTOR_UUID);
                    if (descriptor != null) {
                        try {
                            // Waits 100 ms before each descriptor read; if interrupted, the trace
                            // is printed and the read still goes ahead.
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        gatt.readDescriptor(descriptor);
                    }

                }
            }

        }
        handler.sendEmptyMessage(5);

    }
}
