/*
 * Describes each configurable beacon setting as an enum constant carrying a string-resource id, a
 * one-byte type id and a fixed byte length, plus a mutable value slot that starts as null. Type
 * ids are unique, but declaration order does not match them: 17 is declared after 30, and ids 31
 * to 44 are skipped. Any code that maps a type id back to a constant therefore has to compare
 * typeId and cannot rely on ordinal().
 */
package app.device;

import app.res.StringRes;

public enum BeaconField {

    /**
     * Indexes 0, 1 and 2 repeat the same five fields with consecutive type ids, so slot n's prefix
     * is 5n and its tx_power is 5n + 4 (slot 2 gives 10 through 14).
     */
    prefix_0(StringRes.prefix_0, (byte) 0, 4),
    uuid_0(StringRes.uuid_0, (byte) 1, 16),
    major_0(StringRes.major_0, (byte) 2, 2),
    minor_0(StringRes.minor_0, (byte) 3, 2),
    tx_power_0(StringRes.tx_power_0, (byte) 4, 1),
    prefix_1(StringRes.prefix_1, (byte) 5, 4),
    uuid_1(StringRes.uuid_1, (byte) 6, 16),
    major_1(StringRes.major_1, (byte) 7, 2),
    minor_1(StringRes.minor_1, (byte) 8, 2),
    tx_power_1(StringRes.tx_power_1, (byte) 9, 1),
    prefix_2(StringRes.prefix_2, (byte) 10, 4),
    uuid_2(StringRes.uuid_2, (byte) 11, 16),
    major_2(StringRes.major_2, (byte) 12, 2),
    minor_2(StringRes.minor_2, (byte) 13, 2),
    tx_power_2(StringRes.tx_power_2, (byte) 14, 1),

    password(StringRes.password, (byte) 15, 6),

    adv_interval(StringRes.adv_interval, (byte) 16, 2),

    battery_level(StringRes.battery_level, (byte) 18, 1),

    login_timeout(StringRes.login_timeout, (byte) 19, 2),
    battery_sample_period(StringRes.battery_sample_period, (byte) 20, 2),

    tx_power(StringRes.tx_power, (byte) 21, 1),

    ble_name(StringRes.ble_name, (byte) 22, 18),
    adv_mode(StringRes.adv_mode, (byte) 23, 2),
    user_id(StringRes.user_id, (byte) 24, 2),
    role(StringRes.role, (byte) 25, 1),
    major(StringRes.major, (byte) 26, 2),
    minor(StringRes.minor, (byte) 27, 2),

    eddystone_url(StringRes.eddystone_url, (byte) 28, 19),
    eddystone_uid(StringRes.eddystone_uid, (byte) 29, 17),

    connectable_adv_dur(StringRes.connectable_adv_dur, (byte) 30, 1),

    /**
     * Declared here with type id 17, between the ids 16 and 18 above, so its ordinal (30) differs
     * from its typeId.
     */
    reset(StringRes.reset, (byte) 17, 1),

    adv_type_0(StringRes.adv_type_0, (byte) 45, 1),
    adv_type_1(StringRes.adv_type_1, (byte) 46, 1),
    adv_type_2(StringRes.adv_type_2, (byte) 47, 1),
    battery_voltage_max(StringRes.battery_voltage_max, (byte) 48, 2),
    battery_voltage_min(StringRes.battery_voltage_min, (byte) 49, 2);

    public final int code;
    public final byte typeId;
    public final int length;
    /**
     * Enum constants are single instances, so this array is one slot per field shared by every
     * caller in the process, and it stays null until some code assigns it.
     */
    public byte[] value;

    BeaconField(int code, byte typeId, int length) {
        this.code = code;
        this.typeId = typeId;
        this.length = length;
        this.value = null;
    }
}
