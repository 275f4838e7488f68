package adc.control;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ble2.BleUuids;

/**
 * The module's register service for the shadowed GATT: a command code written to 0x1005 picks the
 * register, a payload written to 0x1003 sets it, and a read of 0x1004 answers with the register's
 * value, or with zeros for a register the test did not set.
 */
class Module {
    final Map<Integer, byte[]> registers = new HashMap<>();
    /** Every command code and payload written, in order: code, then payload bytes for writes. */
    final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /** The AT command lines written to 0x1006. */
    final StringBuilder at = new StringBuilder();
    private int code;

    BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(BleUuids.primaryServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int perm = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        for (int i = 0; i < 6; i++) {
            UUID uuid = BleUuids.primaryCharUuids[i];
            BluetoothGattCharacteristic chr;
            if (i == 4) {
                chr = new BluetoothGattCharacteristic(uuid, rw, perm) {
                    @Override
                    public boolean setValue(byte[] value) {
                        code = value[0] & 0xFF;
                        written.write(value, 0, 1);
                        return super.setValue(value);
                    }
                };
            } else if (i == 2) {
                chr = new BluetoothGattCharacteristic(uuid, rw, perm) {
                    @Override
                    public boolean setValue(byte[] value) {
                        registers.put(code, value);
                        written.write(value, 0, value.length);
                        return super.setValue(value);
                    }
                };
            } else if (i == 3) {
                chr = new BluetoothGattCharacteristic(uuid, rw, perm) {
                    @Override
                    public byte[] getValue() {
                        byte[] value = registers.get(code);
                        return value != null ? value : new byte[4];
                    }
                };
            } else if (i == 5) {
                chr = new BluetoothGattCharacteristic(uuid, rw, perm) {
                    @Override
                    public boolean setValue(byte[] value) {
                        at.append(new String(value));
                        return super.setValue(value);
                    }
                };
            } else {
                chr = new BluetoothGattCharacteristic(uuid, rw, perm);
            }
            service.addCharacteristic(chr);
        }
        return service;
    }
}
