/*
 * Holds the module's serial and radio settings as package-visible fields, which parseResponse
 * fills from AT replies and other classes in the package read or change. Baud rate is kept as an
 * index into the baudRates resource array. Parsing maps a rate to its index, and buildParamString
 * maps an index back into the comma-separated form the reply used.
 */
package app.control;

import android.util.Log;

import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;

import app.ble.util.LogUtils;
import app.util.HexUtil;
import app.update.DataUtils;
import ble2.ConfigParam;

class ParameterManager {
    String[] getBaudRates() {
        return baudRates;
    }

    private final String[] baudRates;

    int baudIndex;
    int dataBits;
    int stopBits;
    int parityIndex;
    int txPowerIndex;
    int slaveLatency;
    int connInterval;
    int updateDelay;
    int supervisionTimeout;
    int advInterval;

    int spareFlag;
    int spareValue;
    String spareText;

    /**
     * bleName and advMfrData start empty, so they are never null before a reply arrives.
     */
    String bleName = "";
    private final String[] txPowerLabels;
    String advMfrData = "";
    private ControlActivity activity;

    private final String logTag = "CC2340R5MSParameters";

    ParameterManager(ControlActivity activity) {
        this.activity = activity;
        baudRates = activity.getResources().getStringArray(R.array.baudRates);
        txPowerLabels = activity.getResources().getStringArray(R.array.tx_powers);
    }

    /**
     * Strips any "bps" text before parsing each entry. A rate that is not in the list maps to
     * index 0, so the first entry is shown.
     */
    private int findBaudIndex(int baudValue) {
        for (int i = 0; i < baudRates.length; i++) {
            String baudRate = baudRates[i].replace("bps", "");
            int rate = Integer.parseInt(baudRate);
            if (rate == baudValue) {
                return i;
            }
        }

        return 0;
    }

    /**
     * 格式化串口配置项
     *
     * @param index 波特率索引（0开始）
     * @return 字符串
     */
    String buildParamString(int index) {
        // The field order matches the baud-rate reply parsed below: if the entry at index is
        // "115200bps" and the fields are 8, 1 and 0, the result is "115200,8,1,0".
        String baud = baudRates[index];
        String baudValue = baud.replace("bps", "");

        return String.format("%d,%d,%d,%d", Integer.parseInt(baudValue), dataBits, stopBits, parityIndex);
    }


    private void showMessage(String message) {
        activity.logToFile(message);
    }

    /**
     * 解析AT命令响应数据，并填充到参数管理器成员中
     *
     * @param type    参考项类型
     * @param data    AT命令响应数据
     * @param message 日志消息
     */
    void parseResponse(ConfigParam type, byte[] data, String message) {
        Log.i(logTag, "parseData() - " + HexUtil.toHex(data));
        Log.i(logTag, "parseData() - " + new String(data));
        // A reply that is not in the AT+OK payload form is ignored and leaves every field
        // unchanged.
        String responseValue = ATCmdUtil.extractResponse(data);
        if (responseValue == null) {
            return;
        }

        switch (type) {
            case cc2640_r2_baud_rate:
                // These fields are decimal: rate, data bits, stop bits and parity index.
                String[] values = responseValue.split(",");
                int intValue = Integer.parseInt(values[0]);

                baudIndex = findBaudIndex(intValue);
                dataBits = Integer.parseInt(values[1]);
                stopBits = Integer.parseInt(values[2]);
                parityIndex = Integer.parseInt(values[3]);

                LogUtils.logInfo(logTag, "波特率：" + intValue);
                showMessage(message + ": " + baudRates[baudIndex]);
                break;
            case tx_power:
                // Used directly as an index into the tx_powers labels.
                txPowerIndex = Integer.parseInt(responseValue);

                LogUtils.logInfo(logTag, "TX功率：" + txPowerIndex);
                showMessage(message + ": " + txPowerLabels[txPowerIndex]);
                break;
            case ble_name:
                bleName = responseValue;

                LogUtils.logInfo(logTag, "模组名称：" + bleName);
                showMessage(message + ": " + bleName);
                break;
            case adv_interval:
                int intInterval = Integer.parseInt(responseValue);
                advInterval = intInterval;

                LogUtils.logInfo(logTag, "广播间隔：" + intInterval);
                // The reply is in 0.625 ms units, so 160 is shown as 100ms.
                showMessage(message + ": " + DataUtils.formatNumber(intInterval * 0.625, 3) + "ms");
                break;
            case conn_interval: {
                // Unlike the baud reply, these fields are hex. "0A,18,0,1F4" gives a delay of 10
                // s, an interval of 0x18 = 24 × 1.25 = 30 ms, a latency of 0 and a timeout of
                // 0x1F4 = 500 × 10 = 5000 ms.
                values = responseValue.split(",");
                updateDelay = Integer.valueOf(responseValue.split(",")[0], 16);
                connInterval = Integer.valueOf(values[1], 16);
                slaveLatency = Integer.valueOf(values[2], 16);
                supervisionTimeout = Integer.valueOf(values[3], 16);

                LogUtils.logInfo(logTag, "更新延时：" + updateDelay);
                LogUtils.logInfo(logTag, "连接间隔：" + connInterval);
                LogUtils.logInfo(logTag, "从机延迟：" + slaveLatency);
                LogUtils.logInfo(logTag, "连接超时：" + supervisionTimeout);
                showMessage(message + ": " + updateDelay + "s");
                showMessage(message + ": " + DataUtils.formatNumber(connInterval * 1.25, 2) + "ms");
                showMessage(message + ": " + slaveLatency);
                showMessage(message + ": " + supervisionTimeout * 10 + "ms");
                break;
            }
            case adv_mfr_spc:
                // Stored as the raw reply text without decoding.
                advMfrData = responseValue;

                LogUtils.logDebug(logTag, "广播数据：" + advMfrData);
                showMessage(message + ": " + advMfrData);
                break;
        }
    }

}
