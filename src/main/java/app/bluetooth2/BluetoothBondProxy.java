/*
 * Calls pairing operations that BluetoothDevice does not expose publicly, by looking them up
 * through reflection and invoking them on the given device. Every method catches any exception,
 * including a null result that fails to unbox, prints the stack trace and returns false, so
 * callers see failure only as a false return.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Method;

import app.ble.util.LogUtils;

/**
 * 蓝牙绑定工具类.
 */
public abstract class BluetoothBondProxy {

	public static boolean cancelBondProcess(BluetoothDevice device) {
		try {
			// getMethod finds only public methods, including inherited ones.
			Method method = BluetoothDevice.class.getMethod("cancelBondProcess");
			Boolean result = (Boolean) method.invoke(device);
			Log.i("BtBondProxy", "cancelBondProcess() - " + result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 通过反射调用隐藏方法 createBond(int), 以 LE 方式发起绑定.
	 */
	public static boolean createBondLe(BluetoothDevice btDevice) {
		boolean result = false;
		Class btClass = btDevice.getClass();
		try {
			// getDeclaredMethod searches only the device's runtime class, not its superclasses,
			// for the overload taking an int transport.
			Method createBondMethod = btClass.getDeclaredMethod("createBond", int.class);
			result = (Boolean) createBondMethod.invoke(btDevice, BluetoothDevice.TRANSPORT_LE);
			LogUtils.logInfo("BtBondProxy", "createBond() - LE Bond: " + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Like cancelBondProcess, any reflection failure returns false instead of throwing.
	 */
	public static boolean setPairingConfirmation(BluetoothDevice device, boolean confirm) {
		try {
			Method method = device.getClass().getMethod("setPairingConfirmation", boolean.class);
			Boolean result = (Boolean) method.invoke(device, confirm);
			Log.i("BtBondProxy", "setPairingConfirmation() - " + result);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
