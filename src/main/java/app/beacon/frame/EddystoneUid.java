/*
 * Reads an Eddystone-UID frame from the extracted service data. Byte 1 is the signed Tx power,
 * bytes 2..11 are the 10-byte namespace and bytes 12..17 are the 6-byte instance. describe()
 * renders these as HTML with hex strings, and equality depends only on the device address.
 */
package app.beacon.frame;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.Html;

import app.util.HexUtil;

import java.util.Arrays;
import java.util.Objects;

public final class EddystoneUid extends EddystoneFrame
{
	private final byte[] namespaceId;
	private final byte[] instanceId;
	private final byte txPower;

	public EddystoneUid(
				BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		super(device, rssi, scanRecord);
		setFrameType(getServiceData()[0]);
		txPower = getServiceData()[1];
		namespaceId = Arrays.copyOfRange(getServiceData(), 2, 12);
		// Factory only checks for two bytes, and copyOfRange zero-pads anything past the end, so
		// short frames give trailing zero bytes in the namespace or instance.
		instanceId = Arrays.copyOfRange(getServiceData(), 12, 18);
	}

	public CharSequence describe(Context context)
	{
		String name = this.deviceName;
		String addr = this.address;
		byte txPow = this.txPower;
		String namespace = HexUtil.toHexString(this.namespaceId);
		String instance = HexUtil.toHexString(this.instanceId);
		return Html.fromHtml("<b>Eddystone-UID</b><br>Name: " + name + "<br>Address: " + addr + "<br>Tx Power at 0m: " + txPow + "dBm<br>Namespace: " + namespace + "<br>Instance: " + instance + "<br>Timestamp: " + this.formatTimestamp());
	}

	/**
	 * Only the address counts, so two UID frames from one device are equal even when their
	 * namespace or instance differ.
	 */
	public boolean equals(Object other)
	{
		if (other instanceof EddystoneUid)
			return Objects.equals(this.address, ((EddystoneUid)other).address);
		else
			return false;
	}

	public String toString()
	{
		String addr = this.address;
		return 
				"EddystoneUID [address: " + addr + ", txPower=" + this.txPower + 
				", namesapce=" + HexUtil.toHexString(this.namespaceId) + ", instance=" + HexUtil.toHexString(this.instanceId) + 
				"]\n" + HexUtil.toHexString(this.getServiceData());
	}
}
