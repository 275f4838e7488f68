/*
 * Holds the settings of a selector: a value, a level, an enabled flag, and the texts shown for the
 * two ends of its range.
 */
package app.ble.model;

/**
 * Selector settings with value, level and range texts.
 */
public class Settings {

	private int value;

	private int level;

	private boolean enabled;

	/**
	 * Until set, the range texts are "00" and "64", value and level are 0 and enabled is false.
	 */
	private String minText = "00";

	private String maxText = "64";

	public int getValue() {
		return value;
	}

	public String getMinText() {
		return minText;
	}

	public String getMaxText() {
		return maxText;
	}

	public int getLevel() {
		return level;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setMinText(String minText) {
		this.minText = minText;
	}

	public void setMaxText(String maxText) {
		this.maxText = maxText;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
