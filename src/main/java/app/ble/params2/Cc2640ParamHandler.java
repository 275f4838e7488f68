/*
 * Decodes parameter values read back from the module and builds the bytes for a baud-rate write.
 * ParamListAdapter passes each reply to handleParam with the parameter's key. handleParam decodes
 * the bytes for that key, stores the result in a package-private field and sends a readable line
 * through showStatus. The adapter later reads those fields to prefill its rows, so each row shows
 * the last decoded value until the next reply replaces it.
 */
package app.ble.params2;

import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;

import java.util.Locale;

import ble2.ConfigParam;
import app.util.HexUtil;
import app.ble.util.LogUtils;
import app.update.DataUtils;

/**
 * Cc2640R2L 参数处理器
 */

class Cc2640ParamHandler {

    private final String logTag = "CC2640R2LParameters";

    private ControlActivity activity;
    /**
     * Labels loaded once in the constructor; indexOfBaudRate and buildBaudRateBytes parse them as
     * numbers, so each entry must be digits once "bps" is stripped, or Integer.valueOf throws.
     */
    private final String[] baudRates;
    private final String[] txPowers;

    /**
     * Last decoded values, read by ParamListAdapter.getView; baudRateIndex and txPower are indexes
     * into label arrays, while the interval and timeout fields hold raw device units.
     */
    int baudRateIndex;
    int txPower;
    int rxGain;
    int transSpeed;
    String bleName = "";
    String password;
    int advInterval;
    int connInterval;
    int slaveLatency;
    int connTimeout;
    int paraUpdateTimeout;
    String advMfrSpc = "";

    Cc2640ParamHandler(ControlActivity activity) {
        this.activity = activity;
        baudRates = activity.getResources().getStringArray(R.array.baud_rate_arr);
        txPowers = activity.getResources().getStringArray(R.array.r2_tx_power_2);
    }

    /**
     * Returns the position of the first label whose number equals value, or 0 when none matches,
     * so an unknown rate shows as the first entry.
     */
    private int indexOfBaudRate(int value) {
        for (int i = 0; i < baudRates.length; i++) {
            int baudRate = Integer.valueOf(baudRates[i].replace("bps", ""));
            if (baudRate == value) {
                return i;
            }
        }
        return 0;
    }

    void handleParam(ConfigParam paramKey, byte[] data, String paramName) {
        switch (paramKey) {
            case cc2640_r2_baud_rate:
                int baudRate = DataUtils.readInt(data, 0, 4);
                baudRateIndex = indexOfBaudRate(baudRate);
                LogUtils.logInfo(logTag, "波特率：" + baudRate);
                showStatus(paramName + ": " + baudRates[baudRateIndex]);
                break;
            case tx_power:
                txPower = data[0];
                LogUtils.logDebug(logTag, "TX功率：" + data[0]);
                showStatus(paramName + ": " + txPowers[data[0]]);
                break;
            case rx_gain:
                rxGain = data[0];
                LogUtils.logDebug(logTag, "RX增益：" + data[0]);
                String[] rxGains = activity.getResources().getStringArray(R.array.str_rx_gain_arr);
                showStatus(paramName + ": " + rxGains[data[0]]);
                break;
            case trans_speed:
                transSpeed = data[0];
                LogUtils.logDebug(logTag, "高速：" + data[0]);
                String[] transSpeeds = activity.getResources().getStringArray(R.array.str_trans_speed_arr);
                showStatus(paramName + ": " + transSpeeds[data[0]]);
                break;
            case ble_name:
                bleName = new String(data);
                LogUtils.logDebug(logTag, "模组名称：" + bleName);
                showStatus(paramName + ": " + bleName);
                break;
            case password:
                // The three bytes are taken in reverse order to form one hex number, shown as six
                // decimal digits; e.g. {0x40, 0xE2, 0x01} gives "01e240", which is 123456, stored
                // as "123456".
                String pwdHex = String.format("%02x%02x%02x", data[2], data[1], data[0]);
                int pwd = Integer.valueOf(pwdHex, 16);
                password = String.format(Locale.getDefault(), "%06d", pwd);
                LogUtils.logInfo(logTag, "模组密码：******");
                break;
            case adv_interval:
                // The two bytes form a 16-bit value, masked to stay unsigned; it counts 0.625 ms
                // steps, so 160 is shown as 100 ms.
                advInterval = HexUtil.combineBytes(data[1], data[0])&0xffff;
                LogUtils.logDebug(logTag, "广播间隔：" + advInterval);
                showStatus(paramName + ": " + DataUtils.formatNumber(advInterval * 0.625, 3) + "ms");
                break;
            case conn_interval:
                // Counted in 1.25 ms steps: 24 is shown as 30 ms.
                connInterval = HexUtil.combineBytes(data[1], data[0])&0xffff;
                LogUtils.logDebug(logTag, "连接间隔：" + connInterval);
                showStatus(paramName + ": " + DataUtils.formatNumber(connInterval * 1.25, 2) + "ms");
                break;
            case slave_latency:
                slaveLatency = HexUtil.combineBytes(data[1], data[0])&0xffff;
                LogUtils.logDebug(logTag, "从机延迟：" + slaveLatency);
                showStatus(paramName + ": " + slaveLatency);
                break;
            case conn_timeout:
                connTimeout = HexUtil.combineBytes(data[1], data[0])&0xffff;
                LogUtils.logDebug(logTag, "连接超时：" + connTimeout);
                // Counted in 10 ms steps: 100 is shown as 1000ms.
                showStatus(paramName + ": " + connTimeout * 10 + "ms");
                break;
            case para_update_timeout:
                paraUpdateTimeout = data[0]&0xff;
                LogUtils.logDebug(logTag, "更新延时：" + paraUpdateTimeout);
                showStatus(paramName + ": " + paraUpdateTimeout + "s");
                break;
            case adv_mfr_spc:
                String advHexStr = HexUtil.bytesToHexString(data);
                // Spaces are removed for the editable row value, while the status line keeps the
                // spaced form.
                advMfrSpc = advHexStr.replaceAll(" ", "");
                LogUtils.logDebug(logTag, "广播数据：" + advHexStr);
                showStatus(paramName + ": " + advHexStr);
                break;
        }
    }

    // Cc2640R2L参数：波特率
    byte[] buildBaudRateBytes(int index) {
        // The rate goes low byte first into bytes 0 to 3, byte 4 is 0x03, byte 7 is 0x30 and bytes
        // 5 and 6 stay 0; e.g. "115200bps" (0x1C200) gives 00 C2 01 00 03 00 00 30.
        int baudRate = Integer.valueOf(baudRates[index].replace("bps", ""));
        byte[] baudRateBytes = new byte[8];
        for (int i = 0; i < 4; i++) {
            baudRateBytes[i] = (byte) (baudRate >> (8 * i) & 0xff);
        }
        baudRateBytes[4] = 0x03;
        baudRateBytes[7] = 0x30;
        return baudRateBytes;
    }

    /**
     * Status lines go only to the activity's log file.
     */
    private void showStatus(final String msg) {
        activity.logToFile(msg);
    }
}
