/*
 * Holds a value setting identified by an id, with a step and lower and upper bounds that are all
 * set separately.
 */
package app.ble.model;

/**
 * Value with step and range.
 */
public class ValueRange {

	private int id;

	private int step;

	private int minValue;

	private int maxValue;

	public ValueRange(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public int getStep() {
		return step;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	@Override
	public boolean equals(Object o) {
		// Equal when the ids match, whatever the step and bounds.
		return (o instanceof ValueRange) && (((ValueRange) o).getId() == id);
	}
}
