/*
 * Models one PWM channel. Its number picks a pair of ConfigParam entries, one for channel select
 * and one for duty ratio, and a count out of a fixed total gives a percentage.
 */
package app.ble.model;

import ble2.ConfigParam;

/**
 * PWM channel object.
 * Containing channel, dutyRatio parameters and duty ratio information.
 */
public class PwmChannel {

	private final int id;
	private final int total;
	private final int index;

	private int count;
	private int peak;
	private boolean ready;

	private final ConfigParam channelSelect;
	private final ConfigParam dutyRatio;

	/**
	 * The first argument becomes the id used by equals and picks the ConfigParam pair; the second
	 * is stored in the index field.
	 */
	public PwmChannel(int index, int count, int total) {
		this.id = index;
		this.index = count;
		this.total = total;

		// Selects the channel and duty ratio parameters for this PWM index.
		switch (index) {
			case 0:
				this.channelSelect = ConfigParam.pwm_chn_0;
				this.dutyRatio = ConfigParam.pwm_duty_ratio_0;
				break;
			case 1:
				this.channelSelect = ConfigParam.pwm_chn_1;
				this.dutyRatio = ConfigParam.pwm_duty_ratio_1;
				break;
			case 2:
				this.channelSelect = ConfigParam.pwm_chn_2;
				this.dutyRatio = ConfigParam.pwm_duty_ratio_2;
				break;
			case 3:
				this.channelSelect = ConfigParam.pwm_chn_3;
				this.dutyRatio = ConfigParam.pwm_duty_ratio_3;
				break;
			case 4:
				this.channelSelect = ConfigParam.pwm_chn_4;
				this.dutyRatio = ConfigParam.pwm_duty_ratio_4;
				break;
			case 5:
				this.channelSelect = ConfigParam.pwm_chn_5;
				this.dutyRatio = ConfigParam.pwm_duty_ratio_5;
				break;
			default:
				// A number outside 0–5 leaves both params null, so getChannel and getDutyRatio
				// return null.
				this.channelSelect = null;
				this.dutyRatio = null;
				break;
		}
	}

	public ConfigParam getDutyRatio() {
		return dutyRatio;
	}

	public ConfigParam getChannel() {
		return channelSelect;
	}

	public int getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		// Only the id is compared.
		return (o instanceof PwmChannel) && (((PwmChannel) o).getId() == id);
	}

	public int getTotal() {
		return total;
	}

	public boolean isReady() {
		return ready;
	}

	public int getPercent() {
		// Math.rint rounds halves to the even neighbour: count 1 of total 3 gives 33.3, so 33, and
		// count 1 of total 8 gives 12.5, so 12. A total of 0 gives an infinite quotient that casts
		// to Integer.MAX_VALUE, or NaN, which casts to 0 when count is also 0.
		return (int) Math.rint((double) count / total * 100);
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Sets the peak value.
	 */
	public void setPeak(int peak) {
		this.peak = peak;
	}

	public int getCount() {
		return count;
	}

	public int getPeak() {
		return peak;
	}
}
