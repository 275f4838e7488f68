/*
 * Turns Android GATT characteristic and descriptor metadata into readable text. A static
 * initializer fills lookup tables from bit or code to name. The describe methods walk a table and
 * join the name of every bit set in a mask with '/'. getFormat maps the first byte of a
 * characteristic's presentation format descriptor to one of the eight numeric format names. The
 * class is abstract and has only static members, so it is used without an instance.
 */
package gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.gatt.GattUuids;

public abstract class GattParser {
    /**
     * Each table is keyed by a single-bit constant, so the test (p & key) == key reduces to a test
     * of that bit. SparseArray keeps its keys sorted, so names are always joined in ascending bit
     * order.
     */
    private static SparseArray<String> properties, permissions, formats, descriptorPermissions;
    /** The FORMAT_ constant for each Bluetooth format code of a presentation format descriptor. */
    private static SparseIntArray presentationFormats = new SparseIntArray();

    static {
        properties = new SparseArray<>();
        permissions = new SparseArray<>();
        formats = new SparseArray<>();
        descriptorPermissions = new SparseArray<>();

        properties.put(BluetoothGattCharacteristic.PROPERTY_BROADCAST, "broadcast");
        properties.put(BluetoothGattCharacteristic.PROPERTY_READ, "read");
        properties.put(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, "write_no_response");
        properties.put(BluetoothGattCharacteristic.PROPERTY_WRITE, "write");
        properties.put(BluetoothGattCharacteristic.PROPERTY_NOTIFY, "notify");
        properties.put(BluetoothGattCharacteristic.PROPERTY_INDICATE, "indicate");
        properties.put(BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, "signed_write");
        properties.put(BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS, "extended_props");

        permissions.put(BluetoothGattCharacteristic.PERMISSION_READ, "read");
        permissions.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED, "read_encrypted");
        permissions.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM, "read_encrypted_mitm");
        permissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE, "write");
        permissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, "write_encrypted");
        permissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM, "write_encrypted_mitm");
        permissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED, "write_signed");
        permissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM, "write_signed_mitm");

        formats.put(BluetoothGattCharacteristic.FORMAT_FLOAT, "FLOAT");
        formats.put(BluetoothGattCharacteristic.FORMAT_SFLOAT, "SFLOAT");
        formats.put(BluetoothGattCharacteristic.FORMAT_SINT16, "sint16");
        formats.put(BluetoothGattCharacteristic.FORMAT_SINT32, "sint32");
        formats.put(BluetoothGattCharacteristic.FORMAT_SINT8, "sint8");
        formats.put(BluetoothGattCharacteristic.FORMAT_UINT16, "uint16");
        formats.put(BluetoothGattCharacteristic.FORMAT_UINT32, "uint32");
        formats.put(BluetoothGattCharacteristic.FORMAT_UINT8, "uint8");
        // Format code on the left, FORMAT_ constant on the right. getFormat looks up each constant
        // again in formats to get its name.
        presentationFormats.put(0x17, BluetoothGattCharacteristic.FORMAT_FLOAT);
        presentationFormats.put(0x16, BluetoothGattCharacteristic.FORMAT_SFLOAT);
        presentationFormats.put(0x0E, BluetoothGattCharacteristic.FORMAT_SINT16);
        presentationFormats.put(0x10, BluetoothGattCharacteristic.FORMAT_SINT32);
        presentationFormats.put(0x0C, BluetoothGattCharacteristic.FORMAT_SINT8);
        presentationFormats.put(0x06, BluetoothGattCharacteristic.FORMAT_UINT16);
        presentationFormats.put(0x08, BluetoothGattCharacteristic.FORMAT_UINT32);
        presentationFormats.put(0x04, BluetoothGattCharacteristic.FORMAT_UINT8);

        descriptorPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ, "read");
        descriptorPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED, "read_encrypted");
        descriptorPermissions.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM, "read_encrypted_mitm");
        descriptorPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE, "write");
        descriptorPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, "write_encrypted");
        descriptorPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM, "write_encrypted_mitm");
        descriptorPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED, "write_signed");
        descriptorPermissions.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM, "write_signed_mitm");
    }

    /**
     * For example, PERMISSION_READ (0x01) | PERMISSION_WRITE (0x10) gives "read/write". Bits with
     * no table entry are ignored, and a mask of 0 gives an empty string.
     */
    public static String describePermissions(int p) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < permissions.size(); i++) {
            int key = permissions.keyAt(i);
            if ((p & key) == key) {
                builder.append(permissions.get(key)).append('/');
            }
        }

        // Drops the separator left after the last name; the length check keeps an empty result
        // from throwing.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    /**
     * Same scheme as describePermissions: PROPERTY_READ (0x02) | PROPERTY_NOTIFY (0x10) gives
     * "read/notify".
     */
    public static String describeProperties(int p) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < properties.size(); i++) {
            int key = properties.keyAt(i);
            if ((p & key) == key) {
                builder.append(properties.get(key)).append('/');
            }
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    /**
     * The property bits carry no format: it is the first byte of the characteristic's
     * presentation format descriptor, once that holds a value. Returns "Unknown format" otherwise.
     */
    public static String getFormat(BluetoothGattCharacteristic characteristic) {
        final String f;
        final BluetoothGattDescriptor presentation = characteristic.getDescriptor(GattUuids.PRESENTATION_FORMAT);
        final byte[] value = presentation == null ? null : presentation.getValue();
        // & 0xFF turns the signed byte into 0..255, so a byte of -1 is looked up as 255. A missing
        // descriptor, a null value and an empty value all give 0. SparseIntArray.get also returns
        // 0 for unmapped codes, and 0 matches none of the FORMAT_ constants, so every such case
        // ends in "Unknown format".
        final int format = value == null || value.length == 0 ? 0 : presentationFormats.get(value[0] & 0xFF);
        // For each of the eight mapped constants, this chain returns the same name as
        // formats.get(format).
        if (format == BluetoothGattCharacteristic.FORMAT_FLOAT) {
            f = formats.get(BluetoothGattCharacteristic.FORMAT_FLOAT);
        } else if (format == BluetoothGattCharacteristic.FORMAT_SFLOAT) {
            f = formats.get(BluetoothGattCharacteristic.FORMAT_SFLOAT);
        } else if (format == BluetoothGattCharacteristic.FORMAT_SINT16) {
            f = formats.get(BluetoothGattCharacteristic.FORMAT_SINT16);
        } else if (format == BluetoothGattCharacteristic.FORMAT_SINT32) {
            f = formats.get(BluetoothGattCharacteristic.FORMAT_SINT32);
        } else if (format == BluetoothGattCharacteristic.FORMAT_SINT8) {
            f = formats.get(BluetoothGattCharacteristic.FORMAT_SINT8);
        } else if (format == BluetoothGattCharacteristic.FORMAT_UINT16) {
            f = formats.get(BluetoothGattCharacteristic.FORMAT_UINT16);
        } else if (format == BluetoothGattCharacteristic.FORMAT_UINT32) {
            f = formats.get(BluetoothGattCharacteristic.FORMAT_UINT32);
        } else if (format == BluetoothGattCharacteristic.FORMAT_UINT8) {
            f = formats.get(BluetoothGattCharacteristic.FORMAT_UINT8);
        } else {
            f = "Unknown format";
        }
        return f;
    }

    /**
     * Reads the permission mask from the descriptor itself and names its bits using the
     * characteristic's PERMISSION_ constants.
     */
    public static String describeDescriptorPermissions(BluetoothGattDescriptor descriptor) {
        int p = descriptor.getPermissions();
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < descriptorPermissions.size(); i++) {
            int key = descriptorPermissions.keyAt(i);
            if ((p & key) == key) {
                builder.append(descriptorPermissions.get(key)).append('/');
            }
        }

        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
            // Logs at error level whenever at least one bit matched; an empty result is not
            // logged.
            Log.e("GattParser", "parseDescriptorPermissions() - permissions = " + builder.toString());
        }

        return builder.toString();
    }
}
