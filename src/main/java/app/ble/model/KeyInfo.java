/*
 * Describes one key entry: its index, name, description, icon resource and three flags. The shown
 * label falls back to a name built from the index when no custom label is set, and equality
 * depends on the index alone.
 */
package app.ble.model;

import android.text.TextUtils;

/**
 * Key entry with index, label, icon and flags.
 */
public class KeyInfo {

	private int index;
	private int iconRes;

	private String name;
	private String customLabel;
	private String description;

	private boolean active;
	private boolean editable;
	private boolean removable;

	/**
	 * Starts with a default icon resource id, which setIconRes replaces.
	 */
	public KeyInfo() {
		// Default icon resource
		this.iconRes = 2131100445;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isRemovable() {
		return removable;
	}

	public int getIconRes() {
		return iconRes;
	}

	/**
	 * TextUtils.isEmpty treats both null and "" as empty, so either gives the generated label; the
	 * index is shown one-based and zero-padded to two digits, e.g. index 0 gives "KEY-01" and
	 * index 99 gives "KEY-100".
	 */
	public String getLabel() {
		if (TextUtils.isEmpty(customLabel)) {
			// Generates a default key label
			return String.format("KEY-%02d", index + 1);
		} else {
			return customLabel;
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String label) {
		// Setting null or "" here brings back the generated label.
		this.customLabel = label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public boolean equals(Object o) {
		// Two entries with the same index are equal whatever their names, labels or flags.
		return (o instanceof KeyInfo) && (((KeyInfo) o).getIndex() == index);
	}
}
