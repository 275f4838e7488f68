/*
 * Holds one PWM channel's settings and converts them to and from a 16-byte frame laid out as the
 * comment below describes, with the period and duty values written and read through DataUtils. The
 * period is kept in one of three units and the duty in one of three units. setPeriodUnit and
 * setDutyRatioUnit rewrite the stored numbers so they keep the same meaning after a unit change.
 * getRatio and updateDutyRatio convert the duty to and from a fraction, using getPeriodTicks as
 * the common base.
 */
package app.cc2640.ui;

import app.ble.util.LogUtils;
import app.update.DataUtils;

class PwmConfig {
// 数据格式：操作 通道 周期单位 空闲电平 占空比单位 保留(3 字节) 周期(4 字节) 占空比(4 字节)

    final byte channel;
    private byte periodUnit;
    byte idleLevel;
    private byte dutyUnit;
    int period;
    long dutyRatio;

    boolean pending;

    PwmConfig(int channel) {
        this.channel = (byte) channel;
    }

    /**
     * Unit 0 returns period as is, unit 1 returns 1E06/period (2500 gives 400), and unit 2 divides
     * by 48 (19200 gives 400). Unknown units return the raw value. In unit 1 a period of 0 gives
     * Integer.MAX_VALUE, because the double division yields infinity.
     */
    private int getPeriodTicks() {
        switch (periodUnit) {
            case 0:
                return period;
            case 1:
                return (int) (1E06 / period);
            case 2:
                return (int) (period / 48.0);
        }
        return period;
    }

    /**
     * Picks a pair from both units. Duty unit 1 always gives {0, 100}; for example period unit 1
     * with period 2500 and duty unit 2 gives {24, 48000000/2500 = 19200}. Unknown combinations
     * return null. In period unit 1 a zero period throws ArithmeticException from the long
     * division.
     */
    long[] getTimerParams() {
        if (periodUnit == 0) {
            if (dutyUnit == 0) return new long[]{1, period};
            if (dutyUnit == 1) return new long[]{0, 100};
            if (dutyUnit == 2) return new long[]{24, period * 48};
        }
        if (periodUnit == 1) {
            if (dutyUnit == 0) return new long[]{1, 1000 * 1000L / period};
            if (dutyUnit == 1) return new long[]{0, 100};
            if (dutyUnit == 2) return new long[]{24, 48 * 1000 * 1000L / period};
        }
        if (periodUnit == 2) {
            if (dutyUnit == 0) return new long[]{1, period / 48L};
            if (dutyUnit == 1) return new long[]{0, 100};
            if (dutyUnit == 2) return new long[]{24, period};
        }
        return null;
    }

    byte getDutyUnit() {
        return dutyUnit;
    }

    /**
     * Returns a fixed pair for each period unit, or null for an unknown unit.
     */
    int[] getClockParams() {
        switch (periodUnit) {
            case 0:
                return new int[]{1, 200 * 1000};
            case 1:
                return new int[]{5, 100 * 20 * 1000};
            case 2:
                return new int[]{24, 200 * 48 * 1000};
        }
        return null;
    }

    byte getPeriodUnit() {
        return periodUnit;
    }

    /**
     * Unit 1 treats dutyRatio as a fraction of 2^32, so 2^30 gives 0.25; this is checked before
     * the zero-ticks test. Units 0 and 2 divide by ticks, and unit 2 first divides the duty by 48.
     * Zero ticks returns 0.
     */
    float getRatio() {
        int ticks = getPeriodTicks();
        if (dutyUnit == 1) return dutyRatio / (float) (0x0001L << 32);

        if (ticks == 0) return 0;
        float d = 0;
        if (dutyUnit == 0) {
            LogUtils.logError("PWM", "getRatio() - dutyRatio=" + dutyRatio);
            d = dutyRatio;
        } else d = (float) (dutyRatio / 48.0);
        return d / ticks;
    }

    /**
     * Bytes 0–7 hold the header and bytes 8–15 hold period and duty. dutyRatio is cast to int, so
     * only its low 32 bits are written.
     */
    byte[] toBytes(byte action) {
        byte[] bytes = new byte[16];
        bytes[0] = action;
        bytes[1] = channel;
        bytes[2] = periodUnit;
        bytes[3] = idleLevel;
        bytes[4] = dutyUnit;
        bytes[5] = (byte) 0xff;
        bytes[6] = (byte) 0xff;
        bytes[7] = (byte) 0xff;

        byte[] periods = DataUtils.intToBytes(period);
        System.arraycopy(periods, 0, bytes, 8, periods.length);
        byte[] dutys = DataUtils.intToBytes((int) dutyRatio);
        System.arraycopy(dutys, 0, bytes, 12, dutys.length);
        return bytes;
    }

    /**
     * Frames that are null or shorter than 16 bytes are ignored. The action and channel bytes are
     * not read, so channel keeps its constructor value.
     */
    void fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length < 16) return;
        periodUnit = bytes[2];
        idleLevel = bytes[3];
        dutyUnit = bytes[4];
        period = DataUtils.readInt(bytes, 8, 12);
        dutyRatio = DataUtils.readLong(bytes, 12, 16);
        LogUtils.logInfo("PWM", "" + toString());
    }

    /**
     * Converts dutyRatio so the ratio stays the same. getRatio reads the current dutyUnit, so
     * dutyUnit must be assigned last.
     */
    void setDutyRatioUnit(int unit) {
        // For example, with 400 ticks and a duty of 100 in unit 0, switching to unit 2 gives 4800
        // and switching to unit 1 gives 0.25 × 2^32 = 2^30.
        if (dutyUnit == unit) return;
        if (dutyUnit == 0) {
            if (unit == 1) dutyRatio = (long) (getRatio() * (0x0001L << 32));
            else if (unit == 2) dutyRatio *= 48L;
        }
        if (dutyUnit == 1) {
            int ticks = getPeriodTicks();
            if (unit == 0) {
                LogUtils.logError("PWM", "### dutyRatio=" + getRatio() + "*" + ticks);
                dutyRatio = (long) (getRatio() * ticks);
            } else if (unit == 2) dutyRatio = (long) (getRatio() * ticks * 48f);
        }
        if (dutyUnit == 2) {
            if (unit == 0) dutyRatio = (long) (dutyRatio / 48.0);
            else if (unit == 1) dutyRatio = (long) (getRatio() * (0x0001L << 32));
        }
        LogUtils.logError("PWM", "setDutyRatioUnit() - dutyRatio=" + dutyRatio);
        dutyUnit = (byte) unit;
    }

    void setPeriodUnit(int unit) {
        // Converts the period so the tick count stays the same: 400 in unit 0 becomes 2500 in unit
        // 1 and 19200 in unit 2, and 4.8E07/2500 also gives 19200. The casts truncate, so repeated
        // conversions can drift. The duty value is not adjusted here.
        if (periodUnit == unit) return;
        LogUtils.logError("PWM", "### period=" + period);
        if (periodUnit == 0) {
            if (unit == 1) period = (int) (1E06 / period);
            else if (unit == 2) period *= 48;
        }
        if (periodUnit == 1) {
            if (unit == 0) period = (int) (1E06 / period);
            else if (unit == 2) period = (int) (4.8E07 / period);
        }
        if (periodUnit == 2) {
            if (unit == 0) period = (int) (period / 48.0);
            else if (unit == 1) period = (int) (4.8E07 / period);
        }
        LogUtils.logError("PWM", "### period=" + period);
        periodUnit = (byte) unit;
    }

    /**
     * The inverse of getRatio. A ratio of 0.25 at 400 ticks stores 100 in unit 0, 4800 in unit 2
     * and 2^30 in unit 1. Unknown units are handled like unit 0.
     */
    void updateDutyRatio(float ratio) {
        // Reads ticks from the current period unit, so a period-unit change must come before this
        // call if the two are applied together. Fractional results are truncated.
        int ticks = getPeriodTicks();
        switch (dutyUnit) {
            case 0:
                dutyRatio = (long) (ticks * ratio);
                break;
            case 1:
                dutyRatio = (long) (ratio * (0x0001L << 32));
                break;
            case 2:
                dutyRatio = (long) (ticks * ratio * 48f);
                break;
            default:
                dutyRatio = (long) (ticks * ratio);
                break;
        }
        LogUtils.logError("PWM", "updateDutyRatio() - " + dutyRatio);
    }

    /**
     * Used by fromBytes to log each decoded frame.
     */
    @Override
    public String toString() {
        return "CC2640 R2 PWM [通道：" + channel + ", 周期单位：" + periodUnit
                + ", 空闲电平：" + idleLevel + ", 占空比单位：" + dutyUnit
                + ", 周期：" + period + ", 占空比：" + dutyRatio + "]";
    }
}
