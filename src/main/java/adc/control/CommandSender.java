package adc.control;

import android.content.Context;

import app.bluetooth2.LeProxy;
import app.deviceinfo.DeviceInfoType;
import ble2.ConfigParam;

/**
 * Sends the settings pages' register reads and writes through LeProxy: the command code goes to
 * 0x1005, a payload to 0x1003, and the module's reply comes back from 0x1004 as
 * LeProxy.ACTION_REG_DATA. AT commands go to 0x1006 as text. Busy from a send until the reply.
 */
public class CommandSender {
    private final LeProxy leProxy;
    private boolean busy;

    CommandSender(Context context) {
        leProxy = LeProxy.getInstance(context);
    }

    public boolean isBusy() {
        return busy;
    }

    void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isConnected() {
        return leProxy.isConnected();
    }

    /** Asks for a register's value: its code, then a read of the reply. */
    public boolean readParam(ConfigParam param) {
        return busy = isConnected() && leProxy.sendInitCommand(param);
    }

    /** Writes a register: its code, the payload, then its code again and a read of the reply. */
    public boolean writeParam(ConfigParam param, byte[] data) {
        return busy = isConnected() && leProxy.writeCommandWithInit(param, data);
    }

    public boolean sendCommand(ConfigParam param) {
        return readParam(param);
    }

    public boolean sendCommandWithData(ConfigParam param, byte[] data) {
        return writeParam(param, data);
    }

    /** An AT command line such as "AT+DEVID=?\r\n". */
    public boolean sendCommand(String atCmd) {
        return busy = isConnected() && leProxy.writeRegisterString(atCmd);
    }

    public boolean readDeviceInfo(DeviceInfoType type) {
        return busy = isConnected() && leProxy.sendRequest(type);
    }
}
