/*
 * Keeps the last configuration values read back from the module and turns raw reply bytes into
 * those fields and into status lines. The baud-rate and TX-power label arrays are loaded once in
 * the constructor, and baudIndex and txPower then index into them. handleResponse is the single
 * entry point for replies and picks the decoding by ConfigParam. buildBaudCommand works the other
 * way and encodes a baud-rate write. Every decoded value except the password is also written to
 * the activity's log file.
 */
package app.cc2640.ui;

import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;

import java.util.Locale;

import app.util.HexUtil;
import app.ble.util.LogUtils;
import app.update.DataUtils;
import ble2.ConfigParam;

class Cc2640Params {
    private final String TAG = "CC2640R2Parameters";
    private ControlActivity activity;
    private final String[] baudRates;
    private final String[] txPowers;

    int baudIndex;
    int txPower;
    int rxGain;
    int transSpeed;
    String bleName = "";
    String password;
    String advMfrData="";
    int advInterval;
    int connInterval;
    int slaveLatency;
    int connTimeout;
    int paraUpdateTimeout;

    Cc2640Params(ControlActivity activity) {
        this.activity = activity;
        // Each entry is parsed by removing the "bps" suffix, so it must be digits followed by that
        // suffix; indexOfBaud and buildBaudCommand both rely on this.
        baudRates = activity.getResources().getStringArray(R.array.cc2640_r2_baudrate);
        txPowers = activity.getResources().getStringArray(R.array.cc2640_r2_tx_power);
    }

    /**
     * Returns the position of the entry whose number equals value. An unknown rate falls back to
     * index 0, so the status then names the first entry and not the rate actually read.
     */
    private int indexOfBaud(int value) {
        for (int i = 0; i < baudRates.length; i++) {
            int baudRate = Integer.valueOf(baudRates[i].replace("bps", ""));
            if (baudRate == value)
                return i;
        }
        return 0;
    }


    private void showStatus(String msg) {
        activity.logToFile(msg);
    }

    /**
     * Packs the rate at index into bytes 0 to 3, low byte first: 115200 (0x0001C200) gives 00 C2
     * 01 00. Byte 4 is 3, bytes 5 and 6 stay 0, and byte 7 is the ASCII character '0'.
     */
    byte[] buildBaudCommand(int index) {
        int value = Integer.valueOf(baudRates[index].replace("bps", ""));
        byte[] bytes = new byte[8];
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) ((value >> 8 * i) & 0xFF);
        }
        bytes[4] = 3;
        bytes[7] = '0';
        return bytes;
    }

    /**
     * Replies for params not listed here are ignored, and each case expects bytes to be long
     * enough for the fields it reads.
     */
    void handleResponse(ConfigParam param, byte[] bytes, String tag) {


        switch (param) {
            case cc2640_r2_baud_rate:
                int baudRate = DataUtils.readInt(bytes, 0, 4);
                baudIndex = indexOfBaud(baudRate);
                LogUtils.logInfo(TAG, "波特率：" + baudRate);
                showStatus(tag + ": " + baudRates[baudIndex]);
                break;
            case tx_power:
                txPower = bytes[0] ;
                LogUtils.logDebug(TAG, "TX功率：" + bytes[0]);
                showStatus(tag + ": " + txPowers[bytes[0]]);
                break;
            case rx_gain:
                rxGain = bytes[0] ;
                LogUtils.logDebug(TAG, "RX增益：" + bytes[0]);
                showStatus(tag + ": " + activity.getResources().getStringArray(R.array.cc2640_level)[bytes[0]]);
                break;
            case trans_speed:
                transSpeed = bytes[0] ;
                LogUtils.logDebug(TAG, "高速：" + bytes[0]);
                showStatus(tag + ": " + activity.getResources().getStringArray(R.array.cc2640_trans_speed)[bytes[0]]);
                break;
            case ble_name:
                bleName = new String(bytes);
                LogUtils.logDebug(TAG, "模组名称：" + bleName);
                showStatus(tag + ": " + bleName);
                break;
            case password:
                // Formatting bytes 2, 1, 0 as hex joins them into one 24-bit number with bytes[0]
                // lowest, e.g. 01 E2 40 becomes "01e240" = 123456. That number is then zero-padded
                // to six decimal digits.
                int p = Integer.valueOf(String.format("%02x%02x%02x", bytes[2], bytes[1], bytes[0]), 16);
                password = String.format(Locale.getDefault(), "%06d", p);
                LogUtils.logInfo(TAG, "模组密码：******");
                break;

            case adv_interval:
                // bytes[1] and bytes[0] are combined into a 16-bit value and masked to unsigned.
                // The status converts it at 0.625 ms per unit, so 160 shows as 100ms.
                advInterval = HexUtil.bytesToShort(bytes[1], bytes[0]) & 0xFFFF;
                LogUtils.logDebug(TAG, "广播间隔：" + advInterval);
                showStatus(tag + ": " + DataUtils.formatNumber(advInterval * 0.625, 3) + "ms");
                break;
            case conn_interval:
                // Same unsigned decoding at 1.25 ms per unit, so 24 shows as 30ms.
                connInterval = HexUtil.bytesToShort(bytes[1], bytes[0]) & 0xFFFF;
                LogUtils.logDebug(TAG, "连接间隔：" + connInterval);
                showStatus(tag + ": " + DataUtils.formatNumber(connInterval * 1.25, 2) + "ms");
                break;
            case slave_latency:
                slaveLatency = HexUtil.bytesToShort(bytes[1], bytes[0]) & 0xFFFF;
                LogUtils.logDebug(TAG, "从机延迟：" + slaveLatency);
                showStatus(tag + ": " + slaveLatency);
                break;
            case conn_timeout:
                // Counted in units of 10 ms, so 400 shows as 4000ms.
                connTimeout = HexUtil.bytesToShort(bytes[1], bytes[0]) & 0xFFFF;
                LogUtils.logDebug(TAG, "连接超时：" + connTimeout);
                showStatus(tag + ": " + connTimeout*10 + "ms");
                break;
            case para_update_timeout:
                // A single byte masked to 0..255, so a raw 0xC8 reads as 200 seconds and not as a
                // negative number.
                paraUpdateTimeout = bytes[0] & 0xFF;
                LogUtils.logDebug(TAG, "更新延时：" + paraUpdateTimeout);
                showStatus(tag + ": " + paraUpdateTimeout + "s");
                break;
            case adv_mfr_spc:
                String hexText = HexUtil.toHexString(bytes);
                // The log and status keep the spaced hex text, while the stored copy has every
                // space removed.
                advMfrData = hexText.replaceAll(" ","");
                LogUtils.logDebug(TAG, "广播数据：" + hexText);
                showStatus(tag + ": " + hexText);
                break;
        }
    }
}
