/*
 * Decodes configuration values read back from a BLE module into the handler's fields, and builds
 * the 8-byte command that writes a serial baud rate. The caller invokes handleParam once per
 * parameter with its raw bytes; each case stores the decoded number or text, writes a debug log
 * line and, except for the password, passes a readable line to the activity's log file through
 * showStatus. Baud rate, TX power, RX gain and speed values become text by indexing string arrays
 * loaded from the activity's resources. The baud array also maps numeric rates to indexes and
 * back.
 */
package app.ble.config;

import com.telvitor.ble_datatrans.ui.ControlActivity;

import java.util.Locale;

import ble2.ConfigParam;
import app.util.HexUtil;
import app.update.DataUtils;
import app.ble.util.LogUtils;

/**
 * Encapsulates BLE config parameter decoding for ControlActivity.
 */
class BleParamsHandler {

    private final ControlActivity activity;
    /**
     * Each entry is digits followed by "bps"; indexOfBaudRate and buildBaudRateCommand strip that
     * suffix and parse the rest with Integer.parseInt.
     */
    private final String[] baudRates;
    private final String[] txPowerLevels;

    // 数据透传模式，串口波特率索引
    int baudRateIndex;
    /**
     * Holds the raw signed byte, which handleParam also uses directly as an index into
     * txPowerLevels.
     */
    int txPower;
    int rxGain;
    // 串口速率
    int transSpeed;
    // 蓝牙连接密码
    String password;
    // 广播周期(x0.625ms)
    int advInterval;
    // 连接间隔(x1.25ms)
    int connInterval;
    // 从机延时
    int slaveLatency;
    // 连接超时:(x10ms)
    int connTimeout;
    // 参数更新时间(s)
    int paraUpdateTimeout;
    // 蓝牙广播名称
    String bleName = "";
    // 厂商广播数据
    String advMfrData = "";

    BleParamsHandler(ControlActivity activity) {
        this.activity = activity;
        this.baudRates = activity.getResources().getStringArray(2130903054);
        this.txPowerLevels = activity.getResources().getStringArray(2130903074);
    }
    /**
     * Linear search over baudRates; when no entry matches it returns 0, so an unknown rate becomes
     * index 0 and shows as the first entry.
     */
    private int indexOfBaudRate(int baud) {
        for (int i = 0; i < baudRates.length; i++) {
            if (Integer.parseInt(baudRates[i].replace("bps", "")) == baud) return i;
        }
        return 0;
    }

    private void showStatus(String msg) {
        activity.logToFile(msg);
    }

    /** Build the baud rate write command for the given baud index. */
    byte[] buildBaudRateCommand(int baudIndex) {
        // Packs the rate little-endian into bytes 0 to 3, e.g. 115200 (0x0001C200) gives 00 C2 01
        // 00; bytes 5 and 6 stay zero.
        int baud = Integer.parseInt(baudRates[baudIndex].replace("bps", ""));
        byte[] data = new byte[8];
        for (int i = 0; i < 4; i++)
            data[i] = (byte) (baud >> (i * 8) & 0xFF);
        data[4] = 3;
        data[7] = '0';
        return data;
    }

    /**
     * Apply a single config parameter value to the relevant field and log it.
     * Except for the password, also shows {@code prefix + ": " + displayValue} via {@link #showStatus}.
     *
     * @param param  the parameter descriptor from {@link ConfigParam}
     * @param bytes  raw bytes received from the device
     * @param prefix text shown before the value
     */
    void handleParam(ConfigParam param, byte[] bytes, String prefix) {
        switch (param) {
            case cc2640_r2_baud_rate: {
                int rawBaud = DataUtils.readInt(bytes, 0, 4);
                baudRateIndex = indexOfBaudRate(rawBaud);
                LogUtils.logInfo("CC2642Parameters", "波特率：" + rawBaud);
                showStatus(prefix + ": " + baudRates[baudRateIndex]);
                break;
            }
            case tx_power: {
                // bytes[0] is signed, so a value must lie inside the resource array to be shown;
                // anything above 127 becomes negative.
                txPower = bytes[0];
                LogUtils.logDebug("CC2642Parameters", "TX功率：" + txPower);
                showStatus(prefix + ": " + txPowerLevels[txPower]);
                break;
            }
            case rx_gain: {
                rxGain = bytes[0];
                LogUtils.logDebug("CC2642Parameters", "RX增益：" + rxGain);
                String[] rxGains = activity.getResources().getStringArray(2130903069);
                showStatus(prefix + ": " + rxGains[rxGain]);
                break;
            }
            case trans_speed: {
                transSpeed = bytes[0];
                LogUtils.logDebug("CC2642Parameters", "高速：" + transSpeed);
                String[] transSpeeds = activity.getResources().getStringArray(2130903062);
                showStatus(prefix + ": " + transSpeeds[transSpeed]);
                break;
            }
            case ble_name: {
                bleName = new String(bytes);
                LogUtils.logDebug("CC2642Parameters", "模组名称：" + bleName);
                showStatus(prefix + ": " + bleName);
                break;
            }
            case password: {
                // 三字节小端序，按十六进制拼接后转为六位十进制密码
                var trans6 = String.format("%02x%02x%02x", bytes[2], bytes[1], bytes[0]);
                var mi6 = Integer.valueOf(trans6, 16);
                var v = String.format(Locale.getDefault(), "%06d", mi6);
                password = v;
                // The value is masked in the log and, unlike the other cases, never passed to
                // showStatus.
                LogUtils.logInfo("CC2642Parameters", "模组密码：******");
                break;
            }
            case adv_interval: {
                // Two bytes combined and masked to 0 to 65535; e.g. 160 units times 0.625 displays
                // as 100 ms.
                advInterval = HexUtil.combineBytes(bytes[1], bytes[0]) & 0xFFFF;
                LogUtils.logDebug("CC2642Parameters", "广播间隔：" + advInterval);
                showStatus(prefix + ": " + DataUtils.formatNumber((double) advInterval * 0.625, 3) + "ms");
                break;
            }
            case conn_interval: {
                // e.g. 24 units times 1.25 displays as 30 ms.
                connInterval = HexUtil.combineBytes(bytes[1], bytes[0]) & 0xFFFF;
                LogUtils.logDebug("CC2642Parameters", "连接间隔：" + connInterval);
                showStatus(prefix + ": " + DataUtils.formatNumber((double) connInterval * 1.25, 2) + "ms");
                break;
            }
            case slave_latency: {
                slaveLatency = HexUtil.combineBytes(bytes[1], bytes[0]) & 0xFFFF;
                LogUtils.logDebug("CC2642Parameters", "从机延迟：" + slaveLatency);
                showStatus(prefix + ": " + slaveLatency);
                break;
            }
            case conn_timeout: {
                // e.g. 500 units times 10 displays as 5000 ms.
                connTimeout = HexUtil.combineBytes(bytes[1], bytes[0]) & 0xFFFF;
                LogUtils.logDebug("CC2642Parameters", "连接超时：" + connTimeout);
                showStatus(prefix + ": " + connTimeout * 10 + "ms");
                break;
            }
            case para_update_timeout: {
                // Masked to 0 to 255, unlike the signed reads used for the indexed cases.
                paraUpdateTimeout = bytes[0] & 0xFF;
                LogUtils.logDebug("CC2642Parameters", "更新延时：" + paraUpdateTimeout);
                showStatus(prefix + ": " + paraUpdateTimeout + "s");
                break;
            }
            case adv_mfr_spc : {
                String hexString = HexUtil.bytesToHexString(bytes);
                // The stored copy has every space removed, while the log and status line show the
                // hex string as returned.
                advMfrData = hexString.replaceAll(" ", "");
                LogUtils.logDebug("CC2642Parameters", "广播数据：" + hexString);
                showStatus(prefix + ": " +  hexString);
                break;
            }

            // Other parameters are ignored, with no field change or log.
            default:
                break;
        }
    }

}
