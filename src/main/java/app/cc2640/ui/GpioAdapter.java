/*
 * Shows the module's two 32-bit GPIO words, dir and io, as two rows that each hold a grid of 32
 * checkboxes. selectPosition starts a read, and onDataReceived stores the 4-byte reply in
 * whichever row selectedPosition names. With autoAdvance set, a reply triggers the read of the
 * next row, and after the last row finishSequence is called. Ticking a box flips that bit, keeps
 * bit 31 as an "all writable pins set" flag, and writes the whole word back. The io row's boxes
 * depend on the dir word, so both grids are refreshed after every click.
 */
package app.cc2640.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;

import adc.control.BaseParamAdapter;
import app.update.DataUtils;
import ble2.ConfigParam;

public class GpioAdapter extends BaseParamAdapter {

    /**
     * Index 0 is the dir word and index 1 the io word. getView, sendCommand and the io grid's
     * enable rules all depend on this order.
     */
    private final PinGridAdapter[] pins;
    private int selectedPosition = -1;

    public GpioAdapter(ControlActivity activity) {
        super(activity, 3);
        ConfigParam[] params = {ConfigParam.cc2640_r2_gpio_dir, ConfigParam.cc2640_r2_gpio_io};
        pins = new PinGridAdapter[2];
        for (int i = 0; i < pins.length; i++) {
            pins[i] = new PinGridAdapter(params[i]);
        }

    }

    /**
     * flag is the full 32-bit word, bit 31 included, as built by a click or by syncState.
     */
    private void sendCommand(ConfigParam cmdType,int flag) {
        // The register is read back after the write, so the reply belongs to the row written.
        selectedPosition = cmdType == pins[0].type ? 0 : 1;
        commandSender.writeParam(cmdType, DataUtils.intToBytes(flag));
    }

    @Override
    protected void onDataReceived(byte[] bytes) {
        // -1 means this adapter has no pending read or write, so a reply that arrives then is
        // dropped.
        if (selectedPosition == -1)
            return;
        int bits = DataUtils.readInt(bytes, 0, 4);
        PinGridAdapter adapter = pins[selectedPosition];
        adapter.setState(bits);
        notifyDataSetChanged();

        // Without autoAdvance the row is reset to -1, so a later unrelated reply is not applied to
        // it.
        if (autoAdvance) {
            if (selectedPosition < pins.length - 1) {
                selectedPosition++;
                selectPosition(selectedPosition);
            } else {
                selectedPosition = -1;
                finishSequence();
            }
        } else {
            selectedPosition = -1;
        }
    }

    /**
     * 选择列表选项
     */
    @Override
    protected void selectPosition(int position) {
        // Recorded before the read so that onDataReceived knows which row the reply belongs to.
        selectedPosition = position;
        commandSender.readParam(pins[position].type);
    }

    @Override
    public int getCount() {
        return pins.length;
    }

    @Override
    public PinGridAdapter getItem(int position) {
        return pins[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GpioViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_gpio_list_cc2640, null);
            holder = new GpioViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GpioViewHolder) convertView.getTag();
        }

        final PinGridAdapter adapter = getItem(position);
        holder.title.setText(position == 0 ? R.string.lable_cc2640_gpio_dir : R.string.lable_cc2640_gpio_io);
        // The word is shown as eight hex digits, e.g. 0xFFFFFF43 when every writable pin is set
        // and the bit-31 flag is on.
        holder.value.setText(String.format("0x%08X", adapter.bits));
        // The grid adapter is set on each bind because the row view may be recycled from the other
        // row.
        holder.grid.setAdapter(pins[position]);
        return convertView;
    }

    private static class GpioViewHolder {
        TextView title;
        TextView value;
        GridView grid;

        GpioViewHolder(View rootView) {
            title = (TextView) rootView.findViewById(R.id.title);
            value = (TextView) rootView.findViewById(R.id.value);
            grid = (GridView) rootView.findViewById(R.id.grid);
        }


    }

    private class PinGridAdapter extends BaseAdapter {
        final ConfigParam type;
        /**
         * Covers bits 0, 1, 6 and 8 to 30. Pins 2 to 5 and 7 lie outside the mask, and their boxes
         * are always disabled. Bit 31 is not a pin but the "all set" flag.
         */
        final int writableBits = 0x7FFFFF43;
        final int validBits = 0x000000BC;
        final int maxValue = 0x7FFFFFFF;
        final int minValue = 0x80000000;
        private int bits;

        PinGridAdapter(ConfigParam type) {
            this.type = type;
        }

        @Override
        public int getCount() {
            // One box per bit; box 31 is the select-all toggle and not a pin.
            return 32;
        }

        @Override
        public Integer getItem(int position) {
            // Reads one bit of the word. With bits 0x41, positions 0 and 6 give 1 and every other
            // position gives 0.
            return (bits >> position) & 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CheckBox item;
            if (convertView == null) {
                item = new CheckBox(parent.getContext());
                convertView = item;
            } else
                item = (CheckBox) convertView;

            if (position == 2 || position == 3 || position == 4 || position == 5 || position == 7)
                item.setEnabled(false);
            else if (type == ConfigParam.cc2640_r2_gpio_io) {
                if (position == 31) {
                    item.setEnabled((pins[0].bits & writableBits )!= 0);
                } else {
                    item.setEnabled(pins[0].getItem(position) != 0);
                }
            } else
                item.setEnabled(true);


            if (position == 31)
                item.setText(R.string.label_cc2640_pin_enable);
            else
                item.setText(String.format("DIO-%02d", position));

            item.setChecked(getItem(position) != 0);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == 31) {
                        syncState();
                    } else {
                        // Flips one pin, then recomputes the flag. For example, dir 0x7FFFFF42
                        // plus pin 0 gives 0x7FFFFF43, which has all writable bits set, so bit 31
                        // is added for 0xFFFFFF43. Clearing any writable pin clears bit 31 again.
                        bits ^= (1 << position);
                        if ((bits & writableBits) == writableBits) {
                            bits |= minValue;
                        } else {
                            bits &= maxValue;
                        }
                    }
                    // Both adapters refresh so the io boxes follow a dir change at once. The new
                    // word is then written and read back into this row.
                    notifyDataSetChanged();
                    GpioAdapter.this.notifyDataSetChanged();
                    sendCommand(type, bits);
                }
            });
            return convertView;
        }

        void syncState() {

            // For io, only pins that are set in the dir word are switched. Those pins decide the
            // direction: when all are set, they and bit 31 are cleared; otherwise they are all set.
            if (type == ConfigParam.cc2640_r2_gpio_io) {
                int bit = pins[0].bits & writableBits;
                if((bits & bit) == bit)
                    bits = (bits & ~bit) & maxValue;
                else
                    bits = bits | bit | minValue;
            } else {
                // For dir, when every writable bit is set, masking with 0xBC keeps only pins 2 to
                // 5 and 7 and clears bit 31. Otherwise all writable pins and bit 31 are set.
                if((bits & writableBits) == writableBits)
                    bits &= 0xBC;
                else
                    bits |= 0xFFFFFF43;
            }
        }

        /**
         * Applies a word read from the module using the same bit-31 rule as a click, so the flag
         * comes from the pin bits and not from bit 31 as received.
         */
        void setState(int bits) {
            // 可写引脚全部置位时同时置位第31位
            if((bits & writableBits) == writableBits)
                this.bits = bits | minValue;
            else
                this.bits = bits & maxValue;
            notifyDataSetChanged();
        }
    }
}
