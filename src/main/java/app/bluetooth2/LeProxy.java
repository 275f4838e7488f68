/*
 * Process-wide singleton between the app and a bound BleService. It owns one GATT callback that
 * turns connection, read, write and notify events into local broadcasts and file log entries. Its
 * other methods forward reads, writes, MTU, PHY and connection requests to the service for the
 * current address. bindService has to run first; until then most calls return false or do nothing.
 * onConnected stores the address and starts discovery, and onServicesDiscovered stores the gatt.
 * After that, resolveCharacteristics fills the six slots that the index-based write and read
 * helpers use.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.ixreno.api.EncodeUtil;
import com.ixreno.ble.BleService;

import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Pattern;

import app.ble.GattHelper;
import app.ble.util.LogUtils;
import app.ble.util.PrefsUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.deviceinfo.DeviceInfoType;
import app.gatt.GattUuids;
import app.util.HexUtil;
import app.phy.PhyParameter;
import app.update.FileLogger;
import app.update.UpdateChecker;
import ble.oad.OadCallback;
import ble.oad.OadFactory;
import ble.oad.OadHandler;
import ble.oad.OadType;
import ble2.BleUuids;
import ble2.ConfigParam;
import ble3.BleGattCallback;
import bluetooth.gatt.GattReadThread;

public class LeProxy {

	/**
	 * Created lazily under the class lock by getInstance and never cleared in this class.
	 */
	private static LeProxy instance;
	private Context context;
	private BluetoothGatt gatt;
	/**
	 * Slots follow BleUuids.primaryCharUuids by index and stay null until resolveCharacteristics
	 * fills them. Slot 1 carries notify data, 2 takes payloads from writeTo1006, 3 is read back as
	 * register data, 4 takes one-byte commands and 5 takes register strings.
	 */
	private BluetoothGattCharacteristic[] characteristics = new BluetoothGattCharacteristic[6];
	private EncodeUtil encoder;
	/**
	 * Set by requestConnInterval and consumed by the next successful read of slot 3, which then
	 * parses the connection interval.
	 */
	private boolean regReadPending;
	
	public static boolean encodingEnabled = true;
	public static boolean decodingEnabled = true;

	/**
	 * Starts as an empty string rather than null, so the null checks below pass before the first
	 * connection; only onConnected replaces it.
	 */
	private String address = "";

	private BleService bleService;
	/**
	 * Becomes true after the client-config descriptor of primary characteristic 1 is written with
	 * the enable-notification value; reset in onDisconnected.
	 */
	private boolean notifyEnabled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Only the context of the first call is kept; later arguments are ignored.
	 */
	public static synchronized LeProxy getInstance(Context context) {
		if (instance == null) {
			instance = new LeProxy(context);
		}
		return instance;
	}

	private LeProxy(Context context) {
		this.context = context;
		encoder = new EncodeUtil();
		broadcaster = LocalBroadcastManager.getInstance(context);
	}

	public String getAddress() {
		return address;
	}

	public BleService getBleService() {
		return bleService;
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	/**
	 * Handed to the service in bindService; each event becomes a local broadcast, a FileLogger
	 * entry, or both.
	 */
	private BleGattCallback gattCallback = new BleGattCallback() {

		@Override
		public void onDescriptorWrite(String address, BluetoothGattDescriptor descriptor, int status) {
			String charUuid = descriptor.getCharacteristic().getUuid().toString();
			String descUuid = descriptor.getUuid().toString();
			// substring(4, 8) takes the 16-bit part of a 36-character UUID string, e.g. abcd from
			// 0000abcd-0000-1000-8000-00805f9b34fb.
			FileLogger.logInfo("LeProxy", "onDescriptorWrite() - " + address + ", status=" + status+ ", " + charUuid.substring(4, 8) + "/" + descUuid.substring(4, 8) + " -> " + HexUtil.toHex(descriptor.getValue()));
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Enabling notifications on characteristic 1 then turns them on for slot 5. That
				// second descriptor write lands in the branch below and requests an MTU of 251, so
				// the chain runs notify on 1, notify on 5, then the MTU request.
				if (BleUuids.primaryCharUuids[1].toString().equals(charUuid) &&
						GattUuids.clientConfigDescriptor.toString().equals(descUuid) &&
						Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue())) {
					notifyEnabled = true;
					sendAction("LeProxy.ACTION_NOTIFICATION_ENABLED");

					if (characteristics[5] != null) {
						bleService.setCharacteristicNotification(gatt, characteristics[5], true);
					}
				}else if (BleUuids.primaryCharUuids[5].toString().equals(charUuid)){
					setMtu(251);
				}

				FileLogger.writeLog(new GattOperationLog(GattOperationLog.OperationType.Write, descriptor).toString());
			}else {
				FileLogger.writeLog("Descriptor(" + shortUuid(descUuid) + ") write error " + status);
			}
		}

		@Override
		public void onDescriptorRead(String address, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				FileLogger.writeLog(new GattOperationLog(GattOperationLog.OperationType.Read, descriptor).toString());
			}else {
				FileLogger.writeLog("Descriptor(" + shortUuid(descriptor.getUuid().toString()) + ") read error " + status);
			}
		}

		@Override
		public void onPhyUpdated(String address, int txPhy, int rxPhy, int status) {
			FileLogger.writeLog("onPhyUpdate(txPhy=" + txPhy + ", rxPhy=" + rxPhy + ", status=" + status + ")");
		}

		@Override
		public void onServicesDiscovered(String address) {
            LogUtils.logInfo("LeProxy", "onServicesDiscovered() - " + address);
			// gatt stays null until here, so writeCharacteristic and readGattCharacteristic return
			// false before discovery finishes and the service-based calls receive a null gatt.
			gatt = bleService.getGatt(address);

			sendAction("LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
			FileLogger.writeLog("Services Discovered " + address);
		}

		@Override
		public void onDisconnected(String address) {
		    LogUtils.logError("LeProxy", "onDisconnected() - " + address);
			// The address is kept, so later disconnect, setMtu and service calls still target it;
			// gatt is cleared until the next discovery.
			notifyEnabled = false;
			bleService.refresh(address);
			bleService.close(address);
			gatt = null;
			sendAction("LeProxy.ACTION_GATT_DISCONNECTED");
			FileLogger.writeLog("Disconnected " + address);
		}

		@Override
		public void onConnectTimeout(String address) {
			LogUtils.logWarn("LeProxy", "onConnectTimeout() - " + address);
			sendAction("LeProxy.ACTION_CONNECT_TIMEOUT");
			FileLogger.writeLog("Connect timeout " + address);
		}

		@Override
		public void onConnected(String address) {
			LogUtils.logInfo("LeProxy", "onConnected() - " + address);
			// Discovery is requested before ACTION_GATT_CONNECTED goes out; the gatt is only
			// stored once discovery reports back.
			LeProxy.this.address = address;
			bleService.discoverServices(address, 1000);
			sendAction("LeProxy.ACTION_GATT_CONNECTED");
			FileLogger.writeLog("Connected " + address);
		}

		@Override
		public void onCharacteristicRead(String address, BluetoothGattCharacteristic chr, int status) {
			String uuid = chr.getUuid().toString();
			if (status == BluetoothGatt.GATT_SUCCESS) {
			    LogUtils.logInfo("LeProxy", "onCharacteristicRead() - uuid:0x" + uuid.substring(4, 8) + " [" + HexUtil.toHex(chr.getValue()) + "]");
				// Every successful read of characteristic 3 is broadcast as REG_DATA; the interval
				// is parsed only when requestConnInterval asked for it.
				if (uuid.equals(BleUuids.primaryCharUuids[3].toString())) {
				    sendData("LeProxy.ACTION_REG_DATA", chr.getValue());

					if (regReadPending) {
						byte[] value = chr.getValue();
						Log.e("LeProxy", "value=" + value);
						// Needs at least two bytes. The 0xffff mask keeps the combined value
						// unsigned: a count of 24 gives 24 * 1.25 = 30 ms, and 0xffff gives 81918
						// after the int cast drops the .75.
						if (value != null && value.length > 1) {
							// 连接间隔以 1.25ms 为单位
							int interval = (int)((HexUtil.combineBytes(value[1], value[0]) & 0xffff) * 1.25f);
							LogUtils.logInfo("LeProxy", "Reg connection interval: " + interval + "ms");
							// send_interval only rises. With nothing stored, the default equals
							// interval, so it is stored; stored 20 and read 30 stores 30, while
							// stored 50 and read 30 keeps 50.
							if (PrefsUtils.getPrefLong(context, "send_interval", interval) <= interval) {
								PrefsUtils.putPrefLong(context, "send_interval", interval);
                            }
						}
						// Cleared even when the value is too short, so one read consumes one
						// request.
						regReadPending = false;
					}
				}else {
					// Conversion errors are swallowed, so the firmware text is still broadcast as
					// REG_DATA here and as DATA_AVAILABLE below.
					if (uuid.equals(GattUuids.firmwareRevision.toString())) {
                        try {
                            String version = new String(chr.getValue()).trim();
                            LogUtils.logInfo("LeProxy", "Firmware Revision: === " + version + " ===");
                            PrefsUtils.putPrefInt(context, "firmware_revision_int", UpdateChecker.versionNameToInt(version));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
						sendData("LeProxy.ACTION_REG_DATA", chr.getValue());
                    }
					sendCharacteristic("LeProxy.ACTION_DATA_AVAILABLE", chr);
				}
				FileLogger.writeLog(new GattOperationLog(GattOperationLog.OperationType.Read, chr).toString());
			}else {
                LogUtils.logError("LeProxy", "onCharacteristicRead() - uuid:0x" + uuid.substring(4, 8) + " status = " + status);
				FileLogger.writeLog("Characteristic(" + shortUuid(uuid) + ") read error " + status);
			}
		}
		
	    @Override
	    public void onRssiRead(String address, int rssi, int status) {
	    	// The RSSI is broadcast only on success; failures are just logged.
	    	if (status == BluetoothGatt.GATT_SUCCESS) {
	            sendRssi("LeProxy.ACTION_RSSI", rssi);
	    	}else {
	    		LogUtils.logWarn("LeProxy", "onReadRemoteRssi() - status = " + status);
	    	}
	    }
	    
	    @Override
	    public void onMtuChanged(String address, int mtu, int status) {
	    	// The MTU and status are broadcast even when the request failed.
	    	Intent in = new Intent("LeProxy.ACTION_MTU_CHANGED");
			in.putExtra("LeProxy.EXTRA_MTU_STATUS", status);
			in.putExtra("LeProxy.EXTRA_MTU", mtu);
	    	broadcaster.sendBroadcast(in);
	    	
	    	Log.i("LeProxy", "onMtuChanged() - mtu=" + mtu);
	    	FileLogger.writeLog("Mtu changed(mtu=" + mtu + ", status=" + status + ")");
	    }
	    
	    @Override
	    public void onConnectionError(String address, int status, int newState) {
	    	// Unlike onDisconnected, this neither calls refresh nor clears gatt and notifyEnabled,
	    	// and it logs through writeLogForced. Receivers get the same DISCONNECTED action.
	    	bleService.close(address);
		    	sendAction("LeProxy.ACTION_GATT_DISCONNECTED");
		    	FileLogger.writeLogForced("Connection error " + status + ", " + address);
	    }

		@Override
		public void onCharacteristicWrite(String address, BluetoothGattCharacteristic chr, int status) {
			String uuid = chr.getUuid().toString();
			String hex = HexUtil.toHex(chr.getValue());
			if (status == BluetoothGatt.GATT_SUCCESS) {
			    LogUtils.logInfo("LeProxy", "onCharacteristicWrite() - uuid:" + uuid + " [" + hex + "]");
                // Writes on characteristic 0 are decoded in place when encodingEnabled is set, so
                // the log shows the plain payload; the return skips the generic logging below.
                if (BleUuids.primaryCharUuids[0].toString().equals(uuid)) {
                    if (encodingEnabled) {
                        chr.setValue(encoder.decodeMessage(chr.getValue()));
                    }
                    FileLogger.writeLog(new GattOperationLog(GattOperationLog.OperationType.Write, chr).toString());
                    return;
                }

                // Register writes on characteristic 5 are echoed as REG_DATA_WRITE and left out of
                // the file log.
                if (BleUuids.primaryCharUuids[5].toString().equals(uuid)) {
                    sendData("LeProxy.ACTION_REG_DATA_WRITE", chr.getValue());
                    return;
                }

				// Writes to the reserved UUID are left out of the file log.
				if (!GattUuids.reservedUuid.toString().equals(uuid)) {
					FileLogger.writeLog(new GattOperationLog(GattOperationLog.OperationType.Write, chr).toString());
				}
			}else {
                LogUtils.logError("LeProxy", "onCharacteristicWrite() - uuid:0x" + uuid + " status = " + status + " [" + hex + "]");
				FileLogger.writeLog("Characteristic(" + shortUuid(uuid) + ") write error " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(String address, BluetoothGattCharacteristic chr) {
            String uuid = chr.getUuid().toString();
            if (uuid.equals(BleUuids.primaryCharUuids[1].toString())) {
                byte[] data = chr.getValue();
				// The decoded bytes are stored back into chr, so the Notify log entry below shows
				// them decoded.
				if (encodingEnabled) {
					data = encoder
							.decodeMessage(data);
					chr.setValue(data);
				}
				sendData("LeProxy.ACTION_NOTIFY_DATA", data);
            }else if (uuid.equals(BleUuids.primaryCharUuids[5].toString())) {
				// Characteristic 5 notifications are printed as text and broadcast as REG_DATA.
				LogUtils.logInfo("LeProxy", "RX <<< " + new String(chr.getValue()));
				sendData("LeProxy.ACTION_REG_DATA", chr.getValue());
            }else {
				sendCharacteristic("LeProxy.ACTION_DATA_AVAILABLE", chr);
            }
			// Every notification is logged, whichever branch handled it.
			FileLogger.writeLog(new GattOperationLog(GattOperationLog.OperationType.Notify, chr).toString());
		}
	};

	public OadHandler createTask(OadCallback callback, OadType type) {
		return OadFactory.create(bleService, callback, type);
	}

	/**
	 * Same as createTask.
	 */
	public OadHandler createTask2(OadCallback callback, OadType type) {
		return createTask(callback, type);
	}

	public void bindService(IBinder service) {
		// Throws ClassCastException for a binder that is not a BleService.LocalBinder. Until this runs,
		// bleService is null and most methods return false or do nothing.
		this.bleService = ((BleService.LocalBinder) service).getService(gattCallback);
		// The service is configured right after initialize with no automatic reconnect, a retry
		// count of 2 and a connect timeout of 5000.
		bleService.initialize();

		bleService.setAutoReconnect(false);
		bleService.setRetryCount(2);
		bleService.setConnectTimeout(5000);
	}
	
	public boolean isServiceReady() {
		return (bleService != null && bleService.isInitialized());
	}

	public boolean isConnected() {
		if (bleService == null || address == null) {
			LogUtils.logError("LeProxy", "isConnected() - mBleService=" + bleService + ", mAddress=" + address);
			return false;
		}
		return bleService.getConnectionState(address) == BluetoothProfile.STATE_CONNECTED;
	}

	public boolean isNotifyEnabled() {
		return notifyEnabled;
	}

	public void removeCallback(BleGattCallback callback) {
		// removeCallback and setCallback both unregister; addCallback is the only method here that
		// registers.
		setCallback(callback);
	}

	public void setCallback(BleGattCallback callback) {
		if (bleService != null) {
			bleService.removeGattCallback(callback);
		}
	}

	public void addCallback(BleGattCallback callback) {
		if (bleService != null) {
			bleService.addGattCallback(callback);
		}
	}

	public boolean readDeviceInfo(DeviceInfoType type) {
		return sendRequest(type);
	}

	public boolean sendRequest(DeviceInfoType type) {
		return bleService != null && bleService.readDeviceInfo(address, type);
	}
	
	public boolean writeCharacteristic(BluetoothGattCharacteristic chr) {
		// Goes to BluetoothGatt directly rather than through the service's write path.
		return gatt != null && gatt.writeCharacteristic(chr);
	}

	public boolean readGattCharacteristic(BluetoothGattCharacteristic chr) {
		return gatt != null && chr != null && gatt.readCharacteristic(chr);
	}

	public boolean writeWithDefaultFlag(byte[] b) {
		try {
			// encodingEnabled supplies the flag; with no bound service the NullPointerException is
			// caught and false is returned.
			return bleService.send(address, b, encodingEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean writeData(byte[] b, boolean encoded) {
		try {
			return bleService.send(address, b, encoded);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean setCharacteristicNotification(BluetoothGattCharacteristic chr, boolean enable) {
		if (bleService != null) {
			return bleService.setCharacteristicNotification(gatt, chr, enable);
		}
		return false;
	}
	
	public void updatePhy(int txPhy, int rxPhy, int option) {
		// Does nothing below API 26, Android O, the level the PHY request needs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (bleService != null) {
				bleService.setPreferredPhy(address, txPhy, rxPhy, option);
			}
		}
	}

	/** The result comes to the callbacks' onPhyUpdated; the argument is not used. */
	public void readPhy(int unused) {
		if (bleService != null) {
			bleService.readPhy(address);
		}
	}

	public void requestUpdatePhy(PhyParameter option) {
		Log.i("LeProxy", "requestUpdatePhy() - " + option);
		updatePhy(option.getTxPhy(), option.getRxPhy(), option.getPhyOptions());
	}

	public void enableDefaultNotify() {
		if (bleService != null) {
			// Slot 1 is null until resolveCharacteristics has run; the result is only logged.
			boolean result = bleService.setCharacteristicNotification(gatt, characteristics[1], true);
			FileLogger.logError("LeProxy", "notify=" + result);
		}
	}

	public void setAutoConnect(boolean autoConnect) {
		if (bleService != null && address != null) {
			LogUtils.logError("LeProxy", "mAddress=" + address + ", auto=" + autoConnect);
			bleService.setAutoConnect(address, autoConnect);
		}
	}
	
	public void clearLogs() {
		FileLogger.closeWriter();
	}
	
	public boolean setMtu(int mtu) {
		if (bleService != null && address != null) {
			return bleService.requestMtu(address, mtu);
		}
		return false;
	}
	
	public boolean requestConnectionPriority(int p) {
		return bleService != null && address != null && bleService.requestConnectionPriority(address, p);
	}

	public void disconnect() {
		disconnect3();
	}

	public void disconnect3() {
		// The stored address is not cleared here, so later calls still target it.
		if (bleService != null && address != null) {
		    LogUtils.logError("LeProxy", "disconnect() - " + address);
			bleService.disconnect(address);
		}
	}

	public boolean connect(String address) {
		// Does not record the address, which becomes current only when onConnected fires; it
		// differs from connectDirect only in the boolean passed to connect.
		return bleService != null && bleService.connect(address, true);
	}

	public void requestConnInterval() {
		// sendInitCommand returns true unconditionally, so the flag is always set and the next
		// read of slot 3 parses the interval.
		regReadPending = sendInitCommand(ConfigParam.conn_interval);
	}

	public void addHandler(Handler handler) {
		startWorker(handler);
	}

	public void startWorker(Handler handler) {
		// Each call starts another GattReadThread bound to this proxy.
		new GattReadThread(this, handler).start();
	}

	/** 标准 16 位 UUID 只取短号, 其余原样返回 */
	static String shortUuid(String s) {
		// Matches the Bluetooth base UUID, where only the four short digits may be upper case;
		// 0000abcd-0000-1000-8000-00805f9b34fb becomes abcd.
		boolean b = Pattern.matches("0000[0-9a-fA-F]{4}-0000-1000-8000-00805f9b34fb", s);
		return b ? s.substring(4, 8) : s;
	}
	
	public void resolveCharacteristics() {
		if (gatt == null) {
			return;
		}
		BluetoothGattService service = gatt.getService(BleUuids.primaryServiceUuid);
		if (service == null) {
			return;
		}
		for (int i=0; i<characteristics.length; i++) {
			// A characteristic missing from the service leaves its slot null;
			// BleUuids.primaryCharUuids needs at least six entries.
			characteristics[i] = service.getCharacteristic(BleUuids.primaryCharUuids[i]);
		}
		if (characteristics[0] != null) {
			// Slots 0 and 5 use write-without-response.
			characteristics[0].setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}
		if (characteristics[5] != null) {
			characteristics[5].setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		}
	}
	
	private boolean writeTo1006(byte[] b) {
		return bleService != null && bleService.write(gatt, characteristics[2], b, false);
	}

	public void writeByUuid(UUID serviceUuid, UUID charUuid, byte[] data) {
		if (bleService == null) {
			return;
		}
		// The lookup result is passed to write even if null, and gatt may be null before
		// discovery.
		BluetoothGattCharacteristic chr = GattHelper.findCharacteristic(gatt, serviceUuid, charUuid);
		bleService.write(gatt, chr, data, false);
	}

	private boolean sendCommand(ConfigParam param) {
		// The command is the single byte param.code, written to slot 4.
		return bleService != null && bleService.write(gatt, characteristics[4], new byte[] {param.code}, false);
	}

	private void sendRssi(String action, int rssi) {
		Intent in = new Intent(action);
		in.putExtra(BluetoothDevice.EXTRA_RSSI, rssi);
		broadcaster.sendBroadcast(in);
	}
	
	private void sendAction(String action) {
		broadcaster.sendBroadcast(new Intent(action));
	}

	private void sendCharacteristic(String action, BluetoothGattCharacteristic ch) {
		Intent in = new Intent(action);
		// The UUID lets receivers tell characteristics apart on the shared DATA_AVAILABLE action.
		in.putExtra("LeProxy.EXTRA_UUID", ch.getUuid().toString());
		in.putExtra("LeProxy.EXTRA_DATA", ch.getValue());
		broadcaster.sendBroadcast(in);
	}
	
	private void sendData(String action, byte[] data) {
		Intent in = new Intent(action);
		in.putExtra("LeProxy.EXTRA_DATA", data);
		broadcaster.sendBroadcast(in);
	}
	
	public boolean writeCharacteristicTo(BluetoothGattCharacteristic chr, String obj, boolean addPrefixLen) {
		if (bleService != null) {
			return bleService.write(gatt, chr, obj, addPrefixLen);
		}
		return false;
	}
	
	public boolean writeCommandWithInit(BluetoothGattCharacteristic chr, byte[] obj, boolean encoded) {
		// The boolean is forwarded as writeCharacteristicBytes' addPrefixLen.
		return writeCharacteristicBytes(chr, obj, encoded);
	}

	public boolean writeCharacteristicBytes(BluetoothGattCharacteristic chr, byte[] obj, boolean addPrefixLen) {
		if (bleService != null) {
			return bleService.write(gatt, chr, obj, addPrefixLen);
		}
		return false;
	}
	
	public boolean writeRegisterString(String obj) {
		Log.e("LeProxy", "writeTo1006() - " + obj);
		// getBytes uses the platform default charset; the bytes go to slot 5.
		return bleService != null && bleService.write(gatt, characteristics[5], obj.getBytes(), false);
	}

	public boolean readCharacteristicValue(BluetoothGattCharacteristic chr) {
		if (bleService != null) {
		    return bleService.read(gatt, chr);
		}
		return false;
	}
	
	public boolean writeCommandPlain(ConfigParam p, byte[] b) {
		return writeCommand(p, b, false);
	}

	public boolean writeCommandWithInit(ConfigParam p, byte[] b) {
		return writeCommand(p, b, true);
	}


	private boolean writeCommand(ConfigParam p, byte[] b, boolean reinit) {
		// Writes the command byte to slot 4, then the payload to slot 2. With reinit it sends the
		// command again and reads slot 3. Each result is ignored and true is returned.
		sendCommand(p);
		writeTo1006(b);
		if (reinit) {
			sendInitCommand(p);
		}
		return true;
	}
	
	public boolean sendInitCommand(ConfigParam p) {
		// The read of slot 3 answers in onCharacteristicRead as REG_DATA; true is returned
		// whatever the two calls report.
		sendCommand(p);
		enableNotify();
		return true;
	}
	
	/**
	 * Returns false without a service; slot 3 is null until resolveCharacteristics runs.
	 */
	public boolean enableNotify() {
		// Reads characteristics[3], whose value comes back as REG_DATA.
		return bleService != null ? bleService.read(gatt, characteristics[3]) : false;
	}

    public boolean connectDirect(String address) {
		// Same as connect but passes false to BleService.connect.
		return bleService != null && bleService.connect(address, false);
    }
}
