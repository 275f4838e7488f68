package app.ble.model;

import ble3.BeaconInfo;
import app.util.HexUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The class for BLE device information.
 */
public class BleDevice implements Comparable {

	/**
	 * Device address.
	 */
	private String address;

	/**
	 * Device name.
	 */
	private String name;

	/**
	 * Device rssi information.
	 */
	private int rssi;

	/**
	 * No response time elapsed period.
	 */
	private long elapsed;

	/**
	 * Message payload in hex string.
	 */
	private String payload;

	/**
	 * Indicate if current item can be updated and redrawn.
	 */
	private boolean enabled = true;

	/**
	 * Indicate if current item is selected.
	 */
	private boolean selected;

	/**
	 * Information parsed from the payload.
	 */
	private BeaconInfo keyInfo = null;

	public BleDevice(String address, String name, byte[] payload, int rssi) {
		this.address = address;
		this.rssi = rssi;
		this.payload = HexUtil.toHexString(payload);
		// The raw payload is passed to parsing; the stored copy is its hex string.
		keyInfo = BeaconInfo.parse(payload);

		// A non-null name argument takes precedence over the name parsed from the payload.
		if (name == null) {
			if (keyInfo != null) {
				this.name = keyInfo.getName();
			}
		} else {
			this.name = name;
		}
	}

	private static final Timer ENABLE_TIMER = new Timer(true);

	private void scheduleEnable() {
		final BleDevice device = this;
		// All devices share one timer; enabled returns to true 1000 ms later on its thread.
		ENABLE_TIMER.schedule(new TimerTask() {
			@Override
			public void run() {
				setEnabled(device, true);
			}
		}, 1000);
	}

	public int rssiDiff(BleDevice that) {
		return that.rssi - this.rssi;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Sorts by descending rssi: this at -40 against another at -70 gives -30, so the stronger
	 * device comes first.
	 */
	@Override
	public int compareTo(Object another) {
		return rssiDiff((BleDevice) another);
	}

	public String getPayload() {
		return payload;
	}

	public BeaconInfo getKeyInfo() {
		return keyInfo;
	}

	@Override
	public boolean equals(Object o) {
		// Devices are equal by address alone.
		return (o instanceof BleDevice) && address.equals(((BleDevice) o).getAddress());
	}

	public String getName() {
		return name;
	}

	public int getRssi() {
		return rssi;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isEnabled() {
		return enabled;
	}

	static void setEnabled(BleDevice device, boolean enabled) {
		device.enabled = enabled;
	}

	/**
	 * Adds to the period without a response; after more than
	 * 10 seconds the rssi is set to -127.
	 *
	 * @param elapsedTime elapsed period in milliseconds
	 */
	public void addElapsed(long elapsedTime) {
		elapsed += elapsedTime;
		// The total only resets in updateRssi(), so -127 holds until the next reading.
		if (elapsed > 10000L) {
			rssi = -127;
		}
	}

	/**
	 * Updates rssi value and set current device item to be
	 * unavailable immediately in order to redraw once.
	 *
	 * @param rssi new rssi to be updated
	 */
	public void updateRssi(int rssi) {
		this.rssi = rssi;
		enabled = false;
		elapsed = 0L;
		scheduleEnable();
	}

	public void toggleSelected() {
		selected = !selected;
	}

}
