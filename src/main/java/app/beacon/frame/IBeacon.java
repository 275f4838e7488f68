/*
 * Parses the 25-byte manufacturer payload that BeaconFrame.parse accepted. Bytes 4..19 are the
 * UUID, 20..21 are the major, 22..23 are the minor and byte 24 is the signed reference RSSI.
 * describe() builds HTML with localized labels from the Context, and equality compares the address
 * and all four parsed values.
 */
package app.beacon.frame;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.Html;

import app.res.StringRes;

import app.util.HexUtil;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

class IBeacon extends BeaconFrame {
	private UUID uuid;
	private int referenceRssi;

	IBeacon(BluetoothDevice device, int rssi, byte[] scanRecord) {
		super(device, rssi, scanRecord);
		uuid = UUID.fromString(formatUuid(
				Arrays.copyOfRange(payload, 4, 20)));
		// Masking the short keeps major and minor in 0..65535.
		major = HexUtil.bytesToShort(payload[20], payload[21]) & 0xFFFF;
		minor = HexUtil.bytesToShort(payload[22], payload[23]) & 0xFFFF;
		// The byte is kept signed, so 0xC5 becomes -59.
		referenceRssi = payload[24];
	}

	/**
	 * Writes each byte as two lowercase hex digits and inserts a hyphen after bytes 3, 5, 7 and 9.
	 * This gives the 8-4-4-4-12 layout that UUID.fromString parses.
	 */
	private static String formatUuid(byte[] uuid)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < uuid.length; i++)
		{
			sb.append(String.format("%02x", uuid[i]));
			if ((i == 3) || (i == 5) || (i == 7) || (i == 9))
				sb.append('-');
		}
		return sb.toString();
	}

	@Override
	public CharSequence describe(Context context) {
		String text = String.format(Locale.getDefault(),
				"<b>iBeacon</b><br>Name: %s<br>Address: %s<br>"
						+ "UUID: %s<br>Major: %d<br>Minor: %d<br>"
						+ "%s: %d<font color=\"#AAAAAA\">%s</font>"
						+ "<br>Timestamp: %s",
				deviceName, address, uuid.toString().toUpperCase(),
				major, minor,
				context.getString(StringRes.referenceRssiLabel), referenceRssi,
				context.getString(StringRes.referenceRssiNote), formatTimestamp());

		return Html.fromHtml(text);
	}

	public boolean equals(Object other) {
		if (other instanceof IBeacon) {
			// Every parsed field must match, so a change in major, minor or reference RSSI from
			// the same address makes the frames unequal.
			return address.equals(((IBeacon) other).address)
					&& uuid.toString().equals(
							((IBeacon) other).uuid.toString())
					&& major == ((IBeacon) other).major
					&& minor == ((IBeacon) other).minor
					&& referenceRssi == ((IBeacon) other).referenceRssi;
		} else
			return false;
	}

	public String toString() {
		return "iBeacon [uuid=" + uuid + ", major=" + major
				+ ", minor=" + minor + ", referenceRssi="
				+ referenceRssi + "]";
	}
}
