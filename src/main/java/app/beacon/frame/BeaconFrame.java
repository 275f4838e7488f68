/*
 * Turns one BLE scan result into a typed beacon frame. parse() tries EddystoneFrame.Factory first.
 * Only when that gives null does it check for 25 bytes of manufacturer data, building an IBeacon
 * when the first four bytes equal iBeaconPrefix and a TtcBeacon otherwise. The shared constructor
 * fills in the address, name, RSSI, raw record, payload and battery level, and it records the
 * creation time that formatTimestamp prints.
 */
package app.beacon.frame;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;

import ble3.BeaconInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public abstract class BeaconFrame implements Comparable
{
	private static final byte[] iBeaconPrefix =
						{(byte) 0x4c, (byte) 0x0, (byte) 0x2, (byte) 0x15};
	public String address;
	public String deviceName;
	public int rssi;
	public byte[] scanRecord;
	// -1: 없음, 그 외: 배터리 서비스(0x180F) 데이터의 첫 바이트
	public int batteryLevel = -1;
	/**
	 * Manufacturer data from the scan record, which IBeacon and TtcBeacon read at fixed offsets up
	 * to index 24.
	 */
	byte[] payload;
	int major;
	int minor;
	private final long createdAt;

	protected BeaconFrame(
			BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		BeaconInfo info = BeaconInfo
							.parse(scanRecord);
		this.createdAt = System.currentTimeMillis();
		this.deviceName = device.getName();
		this.address = device.getAddress();
		this.rssi = rssi;
		this.scanRecord = scanRecord;
		payload = info.getManufacturerData();
		
		byte[] batteryLevel = info.getServiceData
					(ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
		// Masking keeps the value in 0..255, so a first byte of 0xE4 gives 228 rather than -28.
		if (null != batteryLevel && batteryLevel.length > 0)
			this.batteryLevel = batteryLevel[0] & 0xFF;
	}

	public static BeaconFrame parse(
			BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		EddystoneFrame.Factory eddystoneFactory 
											   = new EddystoneFrame.Factory();		

		EddystoneFrame eddystoneFrame = eddystoneFactory.create(device, rssi, scanRecord);
		if (null != eddystoneFrame)
			return eddystoneFrame;
		else   // Eddystone beacon이 아닌 경우
		{
			byte[] data = BeaconInfo.parse(scanRecord)
										.getManufacturerData();
			// Any other length, or no manufacturer data at all, falls through to the null return.
			boolean hasBeaconLength = (null != data) && (data.length == 25);
			if (hasBeaconLength)
			{
				byte[] prefix = Arrays.copyOfRange(data, 0, 4);
				if (Arrays.equals(iBeaconPrefix, prefix))
					return new IBeacon(device, rssi, scanRecord);
				else
					return new TtcBeacon(device, rssi, scanRecord);
			}
		}

		return null;
	}

	public abstract CharSequence describe(Context context);
	public int compareRssi(BeaconFrame that)
	{
		// This is negative when this frame is stronger: this -50 and that -70 give -20, so sorting
		// puts the highest RSSI first.
		return that.rssi - this.rssi;
	}
	public int compareTo(Object o)
	{
		BeaconFrame beacon = (BeaconFrame)o;
		return compareRssi(beacon);
	}

	String formatTimestamp()
	{
		return new SimpleDateFormat(
				"yyyy/M/d HH:mm:ss.SSS", Locale.getDefault())
										.format(new Date(createdAt));
	}
}
