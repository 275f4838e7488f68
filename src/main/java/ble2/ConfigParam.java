/*
 * Names each device setting and pairs it with a one-byte numeric code. The number lives in the
 * code field, not in the ordinal, because the codes are sparse and not in declaration order.
 */
package ble2;

public enum ConfigParam {
    baud_rate((byte) 13),
    ble_name((byte) 14),
    password((byte) 15),
    ble_address((byte) 17),
    func_state_0((byte) 29),
    func_state_1((byte) 30),
    adc_cfg((byte) 31),
    adc_data((byte) 32),
    tx_power((byte) 36),
    rx_gain((byte) 37),
    adv_interval((byte) 38),
    conn_interval((byte) 39),
    trans_speed((byte) 40),
    utc_time((byte) 43),
    gpio_0((byte) 44),
    gpio_1((byte) 45),
    gpio_2((byte) 46),
    gpio_3((byte) 47),
    gpio_dir_0((byte) 48),
    gpio_dir_1((byte) 49),
    gpio_dir_2((byte) 50),
    gpio_dir_3((byte) 51),
    pwm_chn_0((byte) 52),
    pwm_chn_1((byte) 53),
    pwm_chn_2((byte) 54),
    pwm_chn_3((byte) 55),
    pwm_chn_4((byte) 56),
    pwm_chn_5((byte) 57),
    firmware_version((byte) 61),
    setup((byte) 64),
    battery_level((byte) 65),
    slave_latency((byte) 66),
    conn_timeout((byte) 67),
    para_update_timeout((byte) 69),
    pwm_freq_div((byte) 70),
    adv_mfr_spc((byte) 71),
    pwm_duty_ratio_0((byte) 74),
    pwm_duty_ratio_1((byte) 75),
    pwm_duty_ratio_2((byte) 76),
    pwm_duty_ratio_3((byte) 77),
    pwm_duty_ratio_4((byte) 78),
    pwm_duty_ratio_5((byte) 79),
    cc2640_r2_baud_rate((byte) 115),
    cc2640_r2_gpio_io((byte) 120),
    cc2640_r2_gpio_dir((byte) 121),
    /**
     * These three constants share the code -1 (0xFF read unsigned), so the code alone cannot tell
     * them apart.
     */
    cc2340_r5_ms_gpio_io((byte) -1),
    cc2340_r5_ms_gpio_dir((byte) -1),
    cc2340_r5_ms_gpio_resistance((byte) -1),
    cc2640_r2_pwm((byte) 122);

    ConfigParam(byte code) {
        this.code = code;
    }

    /**
     * Set once by the constructor. Every declared value fits the signed byte range, so none of the
     * casts wrap.
     */
    public final byte code;
}
