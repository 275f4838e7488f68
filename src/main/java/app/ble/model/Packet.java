/*
 * Holds one packet: a fixed id, a flags value, a level and a ratio. Bit fields of the flags are
 * decoded into mode, range, code and a maximum value.
 */
package app.ble.model;

/**
 * Packet information.
 */
public class Packet {

	/**
	 * Packet identifier.
	 */
	private final int id;

	/**
	 * Packet value level.
	 */
	private int level;

	/**
	 * Packet flags.
	 */
	private int flags;

	/**
	 * Packet ratio of value.
	 */
	private float ratio;

	public Packet(int id, int flags) {
		this.id = id;
		this.flags = flags;
	}

	public float getRatio() {
		return ratio;
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
	}

	public int getId() {
		return id;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Packet) && (((Packet) o).getId() == id);
	}

	/**
	 * Bits 7–6 of the flags, giving 0 to 3.
	 */
	public int getMode() {
		return (flags >> 6) & 0x03;
	}

	/**
	 * Bits 5–4 of the flags, giving 0 to 3.
	 */
	public int getRange() {
		return (flags >> 4) & 0x03;
	}

	/**
	 * Uses the same bits as getRange: 0→127, 1→511, 2→2047, 3→8191. For example, flags 0x60 gives
	 * (0x60 >> 4) & 3 = 2, so 2047.
	 */
	public int getMaxValue() {
		double maxValue;
		switch ((flags >> 4) & 0x03) {
			case 0:
				maxValue = Math.pow(2, 7) - 1;
				break;
			case 1:
				maxValue = Math.pow(2, 9) - 1;
				break;
			case 2:
				maxValue = Math.pow(2, 11) - 1;
				break;
			case 3:
				maxValue = Math.pow(2, 13) - 1;
				break;
			default:
				maxValue = Math.pow(2, 7) - 1;
				break;
		}
		return (int) maxValue;
	}

	public int getCode() {
		// Bits 3–0 of the flags, giving 0 to 15.
		return flags & 0x0F;
	}

	/**
	 * Returns flags and level as a byte array.
	 */
	public byte[] toBytes() {
		// Each cast keeps only the low 8 bits, so a level of 300 is sent as 44.
		return new byte[] {(byte) flags, (byte) level};
	}
}
