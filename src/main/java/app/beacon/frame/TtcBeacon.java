/*
 * Reads any 25-byte manufacturer payload that lacks the iBeacon prefix. Bytes 0..1 are the user
 * ID, byte 2 is the signed role, bytes 3..4 are the major, bytes 5..6 are the minor and byte 7 is
 * the unsigned battery level. describe() uses localized labels from StringRes.
 */
package app.beacon.frame;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.Html;

import app.res.StringRes;

import app.util.HexUtil;

import java.util.Arrays;
import java.util.Locale;

class TtcBeacon extends BeaconFrame {
	private byte[] userId;
	private int role;
	/**
	 * Taken from the manufacturer payload and kept separate from the inherited batteryLevel, which
	 * comes from the battery service data.
	 */
	private int payloadBatteryLevel;

	TtcBeacon(BluetoothDevice device, int rssi, byte[] scanRecord) {
		super(device, rssi, scanRecord);
		userId = Arrays.copyOfRange(payload, 0, 2);
		role = payload[2];
		major = HexUtil.bytesToShort(payload[3], payload[4]) & 0xFFFF;
		minor = HexUtil.bytesToShort(payload[5], payload[6]) & 0xFFFF;
		// The mask gives 0..255, so 0xC8 becomes 200.
		payloadBatteryLevel = payload[7] & 0xFF;
	}

	@Override
	public CharSequence describe(Context context) {
		String text = String.format(Locale.getDefault(),
				"<b>%s</b><br>Name: %s<br>Address: %s<br>" + "%s: %s<br>%s: %d<br>"
						+ "Major: %d<br>Minor: %d<br>%s: %d" + "<br>Timestamp: %s",
				context.getString(StringRes.ttcBeaconTitle), deviceName, address,
				context.getString(StringRes.userIdLabel), HexUtil.toHexString(userId),
				context.getString(StringRes.roleLabel), role, major, minor,
				context.getString(StringRes.batteryLevelLabel), payloadBatteryLevel, formatTimestamp());

		return Html.fromHtml(text);
	}

	/**
	 * Battery level and RSSI are left out, so readings that differ only in these compare equal.
	 */
	public boolean equals(Object other) {
		if (other instanceof TtcBeacon) {
			return address.equals(
					((TtcBeacon) other).address)
					&& Arrays.equals(userId,
							((TtcBeacon) other).userId)
					&& role == ((TtcBeacon) other).role
					&& major == ((TtcBeacon) other).major
					&& minor == ((TtcBeacon) other).minor;
		} else
			return false;
	}

	public String toString() {
		return "ttcBeacon [userId=" + HexUtil.toHexString(userId)
				+ ", role=" + role + ", major=" + major + ", minor="
				+ minor + ", batteryLevel=" + payloadBatteryLevel + "]";
	}
}
