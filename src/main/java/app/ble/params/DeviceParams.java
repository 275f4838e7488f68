/*
 * Holds the last known configuration of a BLE module and turns raw parameter payloads into typed
 * fields and readable messages. The constructor loads the baud and TX power option labels from
 * resources. encodeBaudRate builds an outgoing baud payload from a chosen label. applyParameter
 * decodes an incoming value by its ConfigParam, stores it in the matching package-visible field,
 * logs it, and except for the password passes a text line to the activity through showMessage.
 * findBaudIndex maps a decoded rate back to a position in the same label list.
 */
package app.ble.params;

import app.ble.util.LogUtils;
import app.update.DataUtils;
import app.util.HexUtil;
import ble2.ConfigParam;
import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;

import java.util.Locale;

/**
 * 设备状态信息
 */

class DeviceParams {
    /**
     * Each label must still parse as an integer once "bps" is removed, because both encodeBaudRate
     * and findBaudIndex parse it that way.
     */
    private final String[] baudRates;
    private final String[] txPowerOptions;
    private ControlActivity activity;
    private final String logTag = "CC2340R5Parameters";
    String bleName = "";
    String password;
    String advMfrData = "";
    int advInterval;
    int connInterval;
    int slaveLatency;
    int connTimeout;
    int paraUpdateTimeout;
    int baudIndex;
    int transSpeed;
    int txPower;
    int rxGain;

    DeviceParams(ControlActivity activity) {
        this.activity = activity;
        baudRates = activity.getResources().getStringArray(R.array.common_baud_options);
        txPowerOptions = activity.getResources().getStringArray(R.array.tx_power_options);
    }

    String[] getBaudRates() {
        return baudRates;
    }

    /**
     * The rate goes into bytes 0 to 3 least significant byte first, bytes 4 and 7 get fixed
     * values, and bytes 5 and 6 stay zero; for example, "115200bps" gives 115200 = 0x0001C200, so
     * bytes 0 to 3 are 00 C2 01 00.
     */
    byte[] encodeBaudRate(int selectedIndex) {
        int baudRate = Integer.valueOf(baudRates[selectedIndex].replace("bps", ""));
        byte[] param = new byte[8];
        for (int j = 0; j < 4; j++) {
            param[j] = (byte) ((baudRate >> (j * 8)) & 0xff);
        }
        param[4] = 0x03;
        param[7] = 0x30;
        return param;
    }

    /**
     * Cases not listed here leave every field unchanged and show nothing; action is used as the
     * prefix of each displayed message.
     */
    void applyParameter(ConfigParam type, byte[] value, String action) {
        switch (type) {
            case cc2640_r2_baud_rate:
                // The four bytes are read back through DataUtils.readInt, and the shown text is
                // the matching label rather than the raw number.
                int baudRate = DataUtils.readInt(value, 0, 4);
                baudIndex = findBaudIndex(baudRate);
                LogUtils.logInfo(logTag, "波特率：" + baudRate);
                showMessage(action+": " + baudRates[baudIndex]);
                break;
            case tx_power:
                // The first byte is both the stored value and the index into the option labels.
                txPower = value[0];
                LogUtils.logDebug(logTag, "TX功率：" + value[0]);
                showMessage(action+": " + txPowerOptions[value[0]]);
                break;
            case rx_gain:
                rxGain = value[0];
                LogUtils.logDebug(logTag, "RX增益：" + value[0]);
                showMessage(action+": " + activity.getResources().getStringArray(R.array.rx_gain_options)[value[0]]);
                break;
            case trans_speed:
                transSpeed = value[0];
                LogUtils.logDebug(logTag, "高速：" + value[0]);
                showMessage(action+": " + activity.getResources().getStringArray(R.array.trans_speed_options)[value[0]]);
                break;
            case ble_name:
                bleName = new String(value);
                LogUtils.logDebug(logTag, "模组名称：" + bleName);
                showMessage(action+": " + bleName);
                break;
            case password:
                // Three bytes are taken least significant first and printed as hex, then read back
                // as one number and zero-padded to six decimal digits; for example, bytes 40 E2 01
                // give "01e240", which is 123456 and becomes "123456". The value is only logged
                // masked and is not shown.
                String hex = String.format("%02x%02x%02x", value[2], value[1], value[0]);
                int w = Integer.valueOf(hex, 16);
                password = String.format(Locale.getDefault(), "%06d", w);
                LogUtils.logInfo(logTag, "模组密码：******");
                break;
            case adv_interval:
                // The first two bytes are combined with byte 1 passed before byte 0, and the mask
                // keeps the range 0 to 65535; for display the count is multiplied by 0.625 ms, so
                // 160 shows as 100ms.
                advInterval = HexUtil.toUnsignedShort(value[1], value[0]) & 0xffff;
                LogUtils.logDebug(logTag, "广播间隔：" + advInterval);
                showMessage(action+": " + DataUtils.formatNumber(advInterval * 0.625, 3) + "ms");
                break;
            case conn_interval:
                connInterval = HexUtil.toUnsignedShort(value[1], value[0]) & 0xffff;
                LogUtils.logDebug(logTag, "连接间隔：" + connInterval);
                // Each unit is 1.25 ms, so 24 shows as 30ms.
                showMessage(action+": " + DataUtils.formatNumber(connInterval * 1.25, 2) + "ms");
                break;
            case slave_latency:
                slaveLatency = HexUtil.toUnsignedShort(value[1], value[0]) & 0xffff;
                LogUtils.logDebug(logTag, "从机延迟：" + slaveLatency);
                showMessage(action+": " + slaveLatency);
                break;
            case conn_timeout:
                connTimeout = HexUtil.toUnsignedShort(value[1], value[0]) & 0xffff;
                LogUtils.logDebug(logTag, "连接超时：" + connTimeout);
                // Each unit is 10 ms, so 400 shows as 4000ms.
                showMessage(action+": " + connTimeout * 10 + "ms");
                break;
            case para_update_timeout:
                // The mask reads the byte as unsigned, giving 0 to 255 seconds.
                paraUpdateTimeout = value[0] & 0xff;
                LogUtils.logDebug(logTag, "更新延时：" + paraUpdateTimeout);
                showMessage(action+": " + paraUpdateTimeout + "s");
                break;
            case adv_mfr_spc:
                // The stored copy has its spaces stripped, while the log and the message use the
                // hex string as produced.
                String data = HexUtil.toHexString(value);
                advMfrData = data.replaceAll(" ", "");
                LogUtils.logDebug(logTag, "广播数据：" + data);
                showMessage(action+": " + data);
                break;
        }
    }

    /**
     * Falls back to index 0 when no label matches, so an unknown rate shows as the first option.
     */
    private int findBaudIndex(int baudRate) {
        for (int i = 0; i < baudRates.length; i++) {
            int val = Integer.valueOf(baudRates[i].replace("bps", ""));
            if (val == baudRate) {
                return i;
            }
        }
        return 0;
    }

    /**
     * All user-visible results go to the activity's logToFile rather than to a view.
     */
    private void showMessage(String msg) {
        activity.logToFile(msg);
    }
}
