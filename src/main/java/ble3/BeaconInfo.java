package ble3;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.util.HexUtil;

/**
 * The fields of a BLE advertising record (the advertising data followed by the scan response):
 * a sequence of structures, each a length byte, a type byte and length - 1 bytes of data.
 * Unlike the platform's ScanRecord, the manufacturer data keeps its two-byte company id in front.
 */
public class BeaconInfo {
    private final byte[] bytes;
    private String name;
    private byte[] manufacturerData;
    private final ArrayList<ParcelUuid> serviceUuids = new ArrayList<>();
    private final Map<ParcelUuid, byte[]> serviceData = new HashMap<>();

    private BeaconInfo(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * The parsed record, or null when there are no bytes. A structure that runs past their end
     * ends the record: the structures before it are kept.
     */
    public static BeaconInfo parse(byte[] record) {
        if (record == null) {
            return null;
        }
        BeaconInfo info = new BeaconInfo(record);
        int i = 0;
        while (i < record.length) {
            int length = record[i] & 0xFF;
            if (length == 0) {
                break; // the zero padding after the last structure
            }
            if (i + 1 + length > record.length) {
                break;
            }
            int type = record[i + 1] & 0xFF;
            int start = i + 2;
            int dataLength = length - 1;
            switch (type) {
                case 0x02: case 0x03: info.addUuids(record, start, dataLength, 2); break;
                case 0x04: case 0x05: info.addUuids(record, start, dataLength, 4); break;
                case 0x06: case 0x07: info.addUuids(record, start, dataLength, 16); break;
                case 0x08: case 0x09: info.name = new String(record, start, dataLength); break;
                case 0x16: info.putServiceData(record, start, dataLength, 2); break;
                case 0x20: info.putServiceData(record, start, dataLength, 4); break;
                case 0x21: info.putServiceData(record, start, dataLength, 16); break;
                case 0xFF: info.manufacturerData = copy(record, start, dataLength); break;
                default: break;
            }
            i += 1 + length;
        }
        return info;
    }

    private static byte[] copy(byte[] b, int start, int length) {
        byte[] out = new byte[length];
        System.arraycopy(b, start, out, 0, length);
        return out;
    }

    /** A UUID of 2, 4 or 16 bytes, least significant byte first, on the Bluetooth base UUID. */
    private static ParcelUuid uuidAt(byte[] b, int start, int size) {
        if (size == 16) {
            long lsb = 0, msb = 0;
            for (int k = 7; k >= 0; k--) lsb = (lsb << 8) | (b[start + k] & 0xFF);
            for (int k = 15; k >= 8; k--) msb = (msb << 8) | (b[start + k] & 0xFF);
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long value = 0;
        for (int k = size - 1; k >= 0; k--) value = (value << 8) | (b[start + k] & 0xFF);
        return new ParcelUuid(new UUID(0x0000000000001000L | (value << 32), 0x800000805F9B34FBL));
    }

    private void addUuids(byte[] b, int start, int length, int size) {
        for (int k = 0; k + size <= length; k += size) {
            serviceUuids.add(uuidAt(b, start + k, size));
        }
    }

    private void putServiceData(byte[] b, int start, int length, int size) {
        if (length >= size) {
            serviceData.put(uuidAt(b, start, size), copy(b, start + size, length - size));
        }
    }

    public String getName() {
        return name;
    }

    /** The manufacturer specific data with its company id (little endian) in front, or null. */
    public byte[] getManufacturerData() {
        return manufacturerData;
    }

    public byte[] getServiceData(ParcelUuid uuid) {
        return serviceData.get(uuid);
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public List<ParcelUuid> getUuids() {
        return getServiceUuids();
    }

    /** The raw record. */
    public byte[] getBytes() {
        return bytes;
    }

    public byte[] getData() {
        return getBytes();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Name: ").append(name).append('\n');
        sb.append("Service UUIDs: ").append(serviceUuids).append('\n');
        for (Map.Entry<ParcelUuid, byte[]> e : serviceData.entrySet()) {
            sb.append("Service Data ").append(e.getKey()).append(": ").append(HexUtil.toHex(e.getValue())).append('\n');
        }
        sb.append("Manufacturer Data: ").append(HexUtil.toHex(manufacturerData));
        return sb.toString();
    }
}
