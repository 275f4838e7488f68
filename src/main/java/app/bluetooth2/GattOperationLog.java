/*
 * Records one GATT characteristic or descriptor operation as its kind, operation type, UUID string
 * and the value array taken from the object at construction, and renders it as multi-line log
 * text. toString uses a name known to GattUuids for the header when there is one. Otherwise it
 * falls back to the kind, a shortened UUID and the value length. It then adds hex and ASCII lines
 * in every case.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import app.gatt.GattUuids;
import app.util.HexUtil;

class GattOperationLog {
    private final long createdAt = System.currentTimeMillis();
    private final OperationType operationType;
    private final byte[] value;
    private final String uuid;
    private final String kind;

    GattOperationLog(OperationType operationType, BluetoothGattCharacteristic chr) {
        this.operationType = operationType;
        this.value = chr.getValue();
        this.uuid = chr.getUuid().toString();
        this.kind = "Characteristic";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(operationType.name() + " ");
        // A null result marks the UUID as unnamed; a null value prints as length 0 and as empty
        // text.
        String name = GattUuids.nameOf(uuid, null);
        if (name == null) {
            sb.append(kind + "(" + LeProxy.shortUuid(uuid) + ") ");
            sb.append("len=" + (value == null? 0 : value.length) + ":\n");
        }else {
            sb.append(name + ": " + (value == null ? "" : new String(value)) + "\n");
        }
        sb.append("\thex: " + HexUtil.toHex(value) + "\n");
        sb.append("\tascii: " + (value == null? "" : new String(value)));
        return sb.toString();
    }

    GattOperationLog(OperationType operationType, BluetoothGattDescriptor descriptor) {
        this.operationType = operationType;
        this.value = descriptor.getValue();
        this.uuid = descriptor.getUuid().toString();
        this.kind = "Descriptor";
    }

    enum OperationType {
        Write, Read, Notify
    }

}
