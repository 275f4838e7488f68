package app.gatt;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import ble2.BleUuids;

/**
 * The GATT UUIDs the program uses, under every name its callers use: Bluetooth SIG descriptors
 * and Device Information, the TI OAD service, the reset service, and the vendor 0x1000 family of
 * {@link BleUuids}. The lookups give readable names of services, characteristics and descriptors.
 */
public abstract class GattUuids {

    private static UUID sig(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static UUID ti(String shortUuid) {
        return UUID.fromString("f000" + shortUuid + "-0451-4000-b000-000000000000");
    }

    // Client Characteristic Configuration descriptor
    public static final UUID CLIENT_CONFIG = sig("2902");
    public static final UUID CCCD_UUID = CLIENT_CONFIG;
    public static final UUID CLIENT_CONFIG_UUID = CLIENT_CONFIG;
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = CLIENT_CONFIG;
    public static final UUID clientConfigDescriptor = CLIENT_CONFIG;
    public static final UUID clientConfigUuid = CLIENT_CONFIG;
    public static final UUID notifyDescriptorUuid = CLIENT_CONFIG;

    // Characteristic User Description descriptor
    public static final UUID CHARACTERISTIC_USER_DESCRIPTION = sig("2901");
    public static final UUID USER_DESCRIPTION_UUID = CHARACTERISTIC_USER_DESCRIPTION;
    public static final UUID DESCRIPTOR_UUID = CHARACTERISTIC_USER_DESCRIPTION;
    public static final UUID configDescriptorUuid = CHARACTERISTIC_USER_DESCRIPTION;

    // Characteristic Presentation Format descriptor
    public static final UUID PRESENTATION_FORMAT = sig("2904");

    // Generic Access: Device Name
    public static final UUID deviceNameCharUuid = sig("2a00");
    /** The characteristic GattReadThread reads, as text. */
    public static final String READ_CHARACTERISTIC_UUID = deviceNameCharUuid.toString();

    // Device Information
    public static final UUID infoServiceUuid = sig("180a");
    public static final UUID MODEL_NUMBER = sig("2a24");
    public static final UUID modelCharUuid = MODEL_NUMBER;
    public static final UUID FIRMWARE_REVISION = sig("2a26");
    public static final UUID firmwareRevision = FIRMWARE_REVISION;
    public static final UUID versionCharUuid = FIRMWARE_REVISION;

    // TI OAD service
    public static final UUID OAD_SERVICE = ti("ffc0");
    public static final UUID oadServiceUuid = OAD_SERVICE;
    public static final UUID imgInfoService = OAD_SERVICE;
    public static final UUID IMAGE_IDENTIFY = ti("ffc1");
    public static final UUID OAD_IMAGE_IDENTIFY = IMAGE_IDENTIFY;
    public static final UUID IDENTIFY_UUID = IMAGE_IDENTIFY;
    public static final UUID imgInfoCharacteristic = IMAGE_IDENTIFY;
    public static final UUID IMAGE_BLOCK = ti("ffc2");
    public static final UUID OAD_IMAGE_BLOCK = IMAGE_BLOCK;
    public static final UUID BLOCK_UUID = IMAGE_BLOCK;
    public static final UUID blockRequestCharacteristic = IMAGE_BLOCK;
    public static final UUID IMAGE_STATUS = ti("ffc4");
    public static final UUID CONTROL_POINT = ti("ffc5");
    public static final UUID CONTROL_UUID = CONTROL_POINT;

    // Reset service: the reboot-to-loader command is written to its characteristic
    public static final UUID REBOOT_SERVICE_UUID = ti("ffd0");
    public static final UUID REBOOT_CHARACTERISTIC_UUID = ti("ffd1");
    public static final UUID oadService = REBOOT_SERVICE_UUID;
    public static final UUID controlCharacteristic = REBOOT_CHARACTERISTIC_UUID;
    public static final UUID COMMAND_UUID = REBOOT_CHARACTERISTIC_UUID;

    // Vendor service 0x1000 and its characteristics 0x1001 to 0x1006
    public static final UUID SERVICE = BleUuids.primaryServiceUuid;
    public static final UUID SERVICE_UUID = SERVICE;
    public static final UUID bleServiceUuid = SERVICE;
    public static final UUID[] CHARACTERISTICS = BleUuids.primaryCharUuids;
    public static final UUID[] CHARACTERISTIC_UUIDS = CHARACTERISTICS;
    public static final UUID[] characteristicUuids = CHARACTERISTICS;
    public static final UUID[] uuids = CHARACTERISTICS;
    /** Writes to this characteristic (the data channel) are not file-logged. */
    public static final UUID reservedUuid = CHARACTERISTICS[0];

    /** Characteristics whose value is text. */
    private static final Map<String, String> TEXT_NAMES = new HashMap<>();
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        TEXT_NAMES.put("2a00", "Device Name");
        TEXT_NAMES.put("2a24", "Model Number String");
        TEXT_NAMES.put("2a25", "Serial Number String");
        TEXT_NAMES.put("2a26", "Firmware Revision String");
        TEXT_NAMES.put("2a27", "Hardware Revision String");
        TEXT_NAMES.put("2a28", "Software Revision String");
        TEXT_NAMES.put("2a29", "Manufacturer Name String");
        NAMES.putAll(TEXT_NAMES);
        NAMES.put("1800", "Generic Access");
        NAMES.put("1801", "Generic Attribute");
        NAMES.put("180a", "Device Information");
        NAMES.put("180f", "Battery Service");
        NAMES.put("2a01", "Appearance");
        NAMES.put("2a04", "Peripheral Preferred Connection Parameters");
        NAMES.put("2a05", "Service Changed");
        NAMES.put("2a19", "Battery Level");
        NAMES.put("2a23", "System ID");
        NAMES.put("2a2a", "IEEE 11073-20601 Regulatory Certification Data List");
        NAMES.put("2a50", "PnP ID");
        NAMES.put("2900", "Characteristic Extended Properties");
        NAMES.put("2901", "Characteristic User Description");
        NAMES.put("2902", "Client Characteristic Configuration");
        NAMES.put("2903", "Server Characteristic Configuration");
        NAMES.put("2904", "Characteristic Presentation Format");
        NAMES.put(OAD_SERVICE.toString(), "OAD Service");
        NAMES.put(IMAGE_IDENTIFY.toString(), "OAD Image Identify");
        NAMES.put(IMAGE_BLOCK.toString(), "OAD Image Block");
        NAMES.put(IMAGE_STATUS.toString(), "OAD Image Status");
        NAMES.put(CONTROL_POINT.toString(), "OAD Control Point");
        NAMES.put(REBOOT_SERVICE_UUID.toString(), "Reset Service");
        NAMES.put(REBOOT_CHARACTERISTIC_UUID.toString(), "Reset");
        NAMES.put("1000", "Data Service");
        for (int i = 0; i < CHARACTERISTICS.length; i++) {
            NAMES.put("100" + (i + 1), "Data Characteristic " + (i + 1));
        }
    }

    /** The short form of a UUID on the Bluetooth base, else the UUID in lower case. */
    private static String key(String uuid) {
        String s = uuid.toLowerCase(Locale.US);
        if (s.startsWith("0000") && s.endsWith("-0000-1000-8000-00805f9b34fb")) {
            return s.substring(4, 8);
        }
        return s;
    }

    /** The name of a service, characteristic or descriptor, or defaultName if unknown. */
    public static String lookup(String uuid, String defaultName) {
        if (uuid == null) return defaultName;
        String name = NAMES.get(key(uuid));
        return name == null ? defaultName : name;
    }

    public static String lookupName(String uuid, String defaultName) {
        return lookup(uuid, defaultName);
    }

    /** The name of a characteristic whose value is text, or defaultName. */
    public static String nameOf(String uuid, String defaultName) {
        if (uuid == null) return defaultName;
        String name = TEXT_NAMES.get(key(uuid));
        return name == null ? defaultName : name;
    }
}
