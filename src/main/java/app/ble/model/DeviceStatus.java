/*
 * Holds a set of device status values as plain mutable fields, each written and read through its
 * own setter and getter, with no checks and no values derived from others.
 */
package app.ble.model;

/**
 * Device status values.
 */
public class DeviceStatus {

	private int index;

	private int limit;

	private int count;

	private int code;

	/**
	 * The label has no default, so getLabel returns null until setLabel is called.
	 */
	private String label;

	private int mode;

	private int size;

	private int status;

	private int offset;

	private int channel;

	/**
	 * The buffer starts as a 4-byte array and the header size as 4.
	 */
	private byte[] buffer = new byte[4];

	private int headerSize = 4;

	/**
	 * The text and description start as empty strings, so their getters return "" rather than null
	 * before anything is set.
	 */
	private String text = "";

	private String description = "";

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getStatus() {
		return status;
	}

	public int getSize() {
		return size;
	}

	public int getCode() {
		return code;
	}

	public int getCount() {
		return count;
	}

	public int getLimit() {
		return limit;
	}

	public String getLabel() {
		return label;
	}

	public int getMode() {
		return mode;
	}

	public int getOffset() {
		return offset;
	}

	public int getIndex() {
		return index;
	}

	public int getChannel() {
		return channel;
	}

	public String getText() {
		return text;
	}

	public String getDescription() {
		return description;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
