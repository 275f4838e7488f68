/*
 * Fixed GATT identifiers for matching BLE services and characteristics: two numbered services,
 * each with its own characteristic list, plus two standalone service UUIDs. All but the last are
 * 16-bit short IDs placed into the standard Bluetooth base UUID.
 */
package ble2;

import java.util.UUID;

public abstract class BleUuids {
    public static final UUID primaryServiceUuid    = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb");
    /**
     * The characteristics of service 0x1000 are ordered so that array index i holds short ID
     * 0x1001 + i; for example, index 2 is 0x1003.
     */
    public static final UUID[] primaryCharUuids    = {UUID.fromString("00001001-0000-1000-8000-00805f9b34fb"),
                                               UUID.fromString("00001002-0000-1000-8000-00805f9b34fb"),
                                               UUID.fromString("00001003-0000-1000-8000-00805f9b34fb"),
                                               UUID.fromString("00001004-0000-1000-8000-00805f9b34fb"),
                                               UUID.fromString("00001005-0000-1000-8000-00805f9b34fb"),
                                               UUID.fromString("00001006-0000-1000-8000-00805f9b34fb")};

    public static final UUID secondaryServiceUuid  = UUID.fromString("00002000-0000-1000-8000-00805f9b34fb");
    /**
     * The second service follows the same scheme with eight entries, so index i maps to short ID
     * 0x2001 + i.
     */
    public static final UUID[] secondaryCharUuids  = {UUID.fromString("00002001-0000-1000-8000-00805f9b34fb"),
                                               UUID.fromString("00002002-0000-1000-8000-00805f9b34fb"),
                                               UUID.fromString("00002003-0000-1000-8000-00805f9b34fb"),
                                               UUID.fromString("00002004-0000-1000-8000-00805f9b34fb"),
                                               UUID.fromString("00002005-0000-1000-8000-00805f9b34fb"),
                                               UUID.fromString("00002006-0000-1000-8000-00805f9b34fb"),
                                               UUID.fromString("00002007-0000-1000-8000-00805f9b34fb"),
                                               UUID.fromString("00002008-0000-1000-8000-00805f9b34fb")};

    public static final UUID fee7ServiceUuid       = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    /**
     * This is a full 128-bit UUID outside the Bluetooth base range, so it has no short-ID form.
     */
    public static final UUID customServiceUuid     = UUID.fromString("5833ff01-9b8b-5191-6142-22a4536ef123");
}
