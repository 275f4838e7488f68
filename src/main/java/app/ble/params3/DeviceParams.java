/*
 * Holds the module's settings as read back from the device and decodes each raw reply. parseParam
 * decodes one ConfigParam's bytes into a package-visible field, which ParamsAdapter reads when
 * drawing rows, logs it, and sends a label-plus-value line to the activity's file log.
 * buildBaudRateBytes goes the other way, encoding a chosen baud entry for writing. The baud and TX
 * power name arrays are loaded once in the constructor.
 */
package app.ble.params3;

import com.telvitor.ble_datatrans.ui.ControlActivity;

import java.util.Locale;

import app.ble.util.LogUtils;
import app.util.HexUtil;
import app.update.DataUtils;
import ble2.ConfigParam;

/**
 * 核心板参数
 */
class DeviceParams {
    private final String logTag = "CC2651R3Parameters";
    /**
     * Index into baudRates, not the rate itself, so the adapter can select it in the spinner; it
     * is 0 when the reported rate has no entry.
     */
    int baudIndex;
    int txPower;
    int rxGain;
    int transSpeed;
    String bleName = "";
    String passwordText;
    /**
     * These keep raw 16-bit counts; parseParam displays advInterval in 0.625 ms steps,
     * connInterval in 1.25 ms steps and connTimeout in 10 ms steps.
     */
    int advInterval;
    int connInterval;
    int slaveLatency;
    int connTimeout;
    int paraUpdateTimeout;
    String advertisingData = "";

    private final String[] baudRates;
    private final String[] txPowerNames;
    private ControlActivity activity;

    DeviceParams(ControlActivity activity) {
        this.activity = activity;
        baudRates = activity.getResources().getStringArray(2130903053);
        txPowerNames = activity.getResources().getStringArray(2130903074);
    }

    /**
     * Matches entries after removing their bps suffix. An unlisted rate falls back to index 0, and
     * an entry that is not a number once the suffix is gone throws NumberFormatException.
     */
    private int findBaudRateIndex(int baudRate) {
        for (int i = 0; i < baudRates.length; i++) {
            if (Integer.valueOf(baudRates[i].replace("bps", "")) == baudRate) {
                return i;
            }
        }
        return 0;
    }

    private void showStatus(String status) {
        activity.logToFile(status);
    }

    /**
     * Bytes 0–3 hold the rate least-significant first, byte 4 is 0x03, byte 7 is 0x30 and bytes
     * 5–6 stay zero, so 115200 (0x0001C200) gives 00 C2 01 00 03 00 00 30.
     */
    byte[] buildBaudRateBytes(int index) {
        int baudRate = Integer.valueOf(baudRates[index].replace("bps", ""));
        byte[] data = new byte[8];
        for (int i = 0; i < 4; i++) {
            data[i] = (byte) ((baudRate >> (i * 8)) & 0xFF);
        }
        data[4] = 0x03;
        data[7] = 0x30;
        return data;
    }

    void parseParam(ConfigParam paramType, byte[] paramValue, String paramName) {
        switch (paramType) {
            case cc2640_r2_baud_rate: {
                int baudRate = DataUtils.readInt(paramValue, 0, 4);
                baudIndex = findBaudRateIndex(baudRate);
                LogUtils.logInfo(logTag, "波特率：" + baudRate);
                showStatus(paramName + ": " + baudRates[baudIndex]);
                break;
            }
            case tx_power: {
                // The signed byte also indexes txPowerNames, so it must fall within that array.
                txPower = paramValue[0];
                LogUtils.logDebug(logTag, "TX功率：" + txPower);
                showStatus(paramName + ": " + txPowerNames[paramValue[0]]);
                break;
            }
            case rx_gain: {
                rxGain = paramValue[0];
                LogUtils.logDebug(logTag, "RX增益：" + rxGain);
                String[] rxGainNames = activity.getResources().getStringArray(2130903069);
                showStatus(paramName + ": " + rxGainNames[paramValue[0]]);
                break;
            }
            case trans_speed: {
                transSpeed = paramValue[0];
                LogUtils.logDebug(logTag, "高速：" + transSpeed);
                String[] speedNames = activity.getResources().getStringArray(2130903062);
                showStatus(paramName + ": " + speedNames[paramValue[0]]);
                break;
            }
            case ble_name: {
                bleName = new String(paramValue);
                LogUtils.logDebug(logTag, "模组名称：" + bleName);
                showStatus(paramName + ": " + bleName);
                break;
            }
            case password: {
                // Three bytes, with byte 2 most significant, form a number padded to six decimal
                // digits: 40 E2 01 gives 0x01e240, which is 123456. Only a masked marker is
                // logged.
                int pwd = Integer.valueOf(String.format("%02x%02x%02x", paramValue[2], paramValue[1], paramValue[0]), 16);
                passwordText = String.format(Locale.getDefault(), "%06d", pwd);

                LogUtils.logInfo(logTag, "模组密码：******");
                break;
            }
            case adv_interval: {
                // Masking keeps the combined value within 0–65535; a count of 160 displays as 100
                // ms.
                advInterval = HexUtil.bytesToInt(paramValue[1], paramValue[0]) & 0xffff;
                LogUtils.logDebug(logTag, "广播间隔：" + advInterval);
                showStatus(paramName + ": " + DataUtils.formatNumber(advInterval * 0.625, 3) + "ms");
                break;
            }
            case conn_interval: {
                connInterval = HexUtil.bytesToInt(paramValue[1], paramValue[0]) & 0xffff;
                LogUtils.logDebug(logTag, "连接间隔：" + connInterval);
                showStatus(paramName + ": " + DataUtils.formatNumber(connInterval * 1.25, 2) + "ms");
                break;
            }
            case slave_latency: {
                slaveLatency = HexUtil.bytesToInt(paramValue[1], paramValue[0]) & 0xffff;
                LogUtils.logDebug(logTag, "从机延迟：" + slaveLatency);
                showStatus(paramName + ": " + slaveLatency);
                break;
            }
            case conn_timeout: {
                connTimeout = HexUtil.bytesToInt(paramValue[1], paramValue[0]) & 0xffff;
                LogUtils.logDebug(logTag, "连接超时：" + connTimeout);
                showStatus(paramName + ": " + (connTimeout * 10) + "ms");
                break;
            }
            case para_update_timeout: {
                // Masked so that bytes above 0x7F read as 128–255.
                paraUpdateTimeout = paramValue[0] & 0xFF;
                LogUtils.logDebug(logTag, "更新延时：" + paraUpdateTimeout);
                showStatus(paramName + ": " + paraUpdateTimeout + "s");
                break;
            }
            case adv_mfr_spc: {
                String data = HexUtil.bytesToHex(paramValue);
                // The log and status get the hex as produced, while the stored copy drops any
                // spaces for the edit row.
                advertisingData = data.replaceAll(" ", "");
                LogUtils.logDebug(logTag, "广播数据：" + data);
                showStatus(paramName + ": " + data);
                break;
            }
        }
    }
}
