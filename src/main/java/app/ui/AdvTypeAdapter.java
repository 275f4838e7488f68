/*
 * Shows seven fixed beacon frame types as a RecyclerView list of check boxes, backed by one int
 * bit mask where bit n means typeNames[n] is selected. Binding reads the bit for each position to
 * set its box. A click toggles that bit and logs the low byte in hex. getSelectionMask returns the
 * mask truncated to a byte, which holds bits 0 to 6.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import app.util.HexUtil;
import app.update.FileLogger;
import app.util.DisplayUtils;

public final class AdvTypeAdapter extends RecyclerView.Adapter {
    public static final class CheckViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;
        public CheckViewHolder(CheckBox v) {
            super(v);
            this.checkBox = v;
        }
        public final CheckBox getCheckBox() {
            return this.checkBox;
        }
    }

    private final String[] typeNames;
    /**
     * Bit i set means typeNames[i] is checked. Only bits 0 to 6 are shown in the list.
     */
    private int selectionMask;

    public AdvTypeAdapter(int selectionMask) {
        this.selectionMask = selectionMask;
        this.typeNames = new String[7];
        this.typeNames[0] = "iBeacon0";
        this.typeNames[1] = "iBeacon1";
        this.typeNames[2] = "iBeacon2";
        this.typeNames[3] = "Eddystone-URL";
        this.typeNames[4] = "Eddystone-UID";
        this.typeNames[5] = "Eddystone-TLM";
        this.typeNames[6] = "uBeacon";
    }

    /**
     * XOR with 1 << position flips a single bit, so mask 0x05 clicked at position 1 becomes 0x07.
     */
    private static final void onTypeClicked(AdvTypeAdapter adapter, int position, View view) {
        // Toggle the bit of the clicked type
        adapter.selectionMask ^= (1 << position);
        FileLogger.logInfo("AdvTypeAdapter", "### " + HexUtil.byteToHex((byte) adapter.selectionMask));
    }

    public void bind(CheckViewHolder holder, int position) {
        // Shifts the mask right by position and tests the low bit, so mask 0x05 at position 2
        // yields 1 and the box is checked.
        boolean checked = (this.selectionMask >> position & 1) == 1;
        holder.getCheckBox().setChecked(checked);
        holder.getCheckBox().setText(this.typeNames[position]);
        // Each bind sets a new listener, so a recycled check box toggles the bit of the position
        // it now shows.
        holder.getCheckBox().setOnClickListener(
            view -> onTypeClicked(this, position, view));
    }

    @Override
    public int getItemCount() {
        // Matches the seven entries of typeNames.
        return 7;
    }

    @Override
    public CheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The width is the screen width minus 12dp on each side, and the height is 40dp.
        CheckBox checkBox = new CheckBox(parent.getContext());
        int padding = DisplayUtils.dipToPx(parent.getContext(), 12.0F);
        checkBox.setWidth(DisplayUtils.getScreenWidth(parent.getContext()) - padding * 2);
        checkBox.setHeight(DisplayUtils.dipToPx(parent.getContext(), 40.0F));
        return new CheckViewHolder(checkBox);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((CheckViewHolder) holder, position);
    }

    public final byte getSelectionMask() {
        // The cast keeps only the low eight bits.
        return (byte) this.selectionMask;
    }
}
