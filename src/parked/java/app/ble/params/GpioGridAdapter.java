/*
 * Shows two rows of GPIO settings, direction and state, each with a 32-bit mask in hex and a
 * nested grid of 27 checkboxes. To read, selectItem records the row and requests its ConfigParam
 * through the inherited controller. onDataReceived then stores the 4-byte reply in that row and
 * either moves to the next row when autoAdvance is set or clears the selection. To write, a
 * checkbox click changes the row's mask and sends the whole mask through writeCommand. The state
 * row depends on the direction row: its boxes are enabled only for pins whose direction bit is
 * set.
 */
package app.ble.params;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import adc.control.BaseParamAdapter;
import app.update.DataUtils;
import ble2.ConfigParam;
import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;

/**
 * GPIO配置适配器
 */

public class GpioGridAdapter extends BaseParamAdapter {
    /**
     * Index 0 holds direction and index 1 holds state; getView and PinAdapter read pins[0] as the
     * direction mask, so this order must stay.
     */
    private final PinAdapter[] pins;

    public GpioGridAdapter(ControlActivity aty) {
        super(aty, 3);
        ConfigParam[] types = new ConfigParam[]{
                ConfigParam.cc2640_r2_gpio_dir,
                ConfigParam.cc2640_r2_gpio_io};
        pins = new PinAdapter[types.length];
        for (int i = 0; i < pins.length; i++) {
            pins[i] = new PinAdapter(types[i]);
        }
    }

    @Override
    protected void onDataReceived(byte[] data) {
        // A reply that arrives while no row is selected is dropped.
        if (selectedIndex == -1) {
            return;
        }
        int value = DataUtils.readInt(data, 0, 4);
        pins[selectedIndex].setValue(value);
        notifyDataSetChanged();
        // With autoAdvance on, each reply selects the next row, and that selection sends the next
        // request, so the two rows are read in turn until onSequenceEnd.
        if (autoAdvance) {
            if (selectedIndex < pins.length - 1) {
                selectedIndex += 1;
                selectItem(selectedIndex);
            } else {
                onSequenceEnd();
            }
        } else {
            // Clearing the selection makes any further reply be ignored until a row is selected
            // again.
            selectedIndex = -1;
        }
    }

    @Override
    protected void selectItem(int position) {
        selectedIndex = position;
        controller.requestParam(pins[position].type);
    }

    @Override
    public int getCount() {
        return pins.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ItemViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_gpio_grid, null);
            holder = new ItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        PinAdapter pinAdapter = getItem(i);
        // Position 0 gets the direction title and every other position gets the state title.
        int resId = i == 0 ? R.string.field_gpio_direction : R.string.field_gpio_state;
        holder.titleView.setText(resId);
        // For example, with every bit set the row shows 0xFFFFFFFF.
        holder.valueView.setText(String.format("0x%08X",
                pinAdapter.bits));
        holder.pinGrid.setAdapter(pins[i]);
        return convertView;
    }

    @Override
    public PinAdapter getItem(int i) {
        return pins[i];
    }

    private void writeCommand(ConfigParam param, int value) {
        byte[] bytes = DataUtils.intToBytes(value);
        controller.sendParam(param, bytes);
    }

    private static class ItemViewHolder {
        TextView titleView;
        TextView valueView;
        GridView pinGrid;

        ItemViewHolder(View itemView) {
            titleView = (TextView) itemView.findViewById(R.id.field_value);
            valueView = (TextView) itemView.findViewById(R.id.result);
            pinGrid = (GridView) itemView.findViewById(R.id.grid);
        }
    }

    /**
     * 一组GPIO管脚的适配器
     */
    private class PinAdapter extends android.widget.BaseAdapter {
        /**
         * highLimit is 0x7FFFFFFF, meaning all 31 low bits are set; the bit-31 "all" flag is
         * raised only when the low bits equal it.
         */
        final int highLimit = Integer.MAX_VALUE;
        final int lowLimit = 0;
        final int highInit = Integer.MAX_VALUE;
        final int lowInit = Integer.MIN_VALUE;
        final ConfigParam type;
        private int bits; //每bit表示一个GPIO扩展管脚的状态，最高位表示全选

        PinAdapter(ConfigParam type) {
            this.type = type;
        }

        @Override
        public int getCount() {
            // Boxes 0 to 25 are single pins, and box 26 is the "all" box.
            return 27;
        }

        @Override
        public Integer getItem(int pos) {
            // Returns the pin's bit as 0 or 1; with bits 0b101, position 2 gives 1 and position 1
            // gives 0.
            return bits >> pos & 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            CheckBox checkBox;
            if (convertView == null) {
                checkBox = new CheckBox(viewGroup.getContext());
                convertView = checkBox;
            } else {
                checkBox = (CheckBox) convertView;
            }
            // In the state row, a pin box is enabled only when the same direction bit is set. The
            // "all" box is enabled when any of the 31 low direction bits is set.
            if (type == ConfigParam.cc2640_r2_gpio_io) {
                if (i == 26) {
                    checkBox.setEnabled((pins[0].bits & 0x7fffffff) != 0);
                } else {
                    checkBox.setEnabled(pins[0].getItem(i) != 0);
                }
            } else {
                checkBox.setEnabled(true);
            }
            if (i == 26) {
                checkBox.setText(R.string.field_gpio_all);
            } else {
                checkBox.setText(String.format("DIO-%02d", i));
            }
            // The "all" box mirrors bit 31, and a pin box mirrors its own bit.
            checkBox.setChecked(i == 26 ? (bits & 0x80000000) != 0 : getItem(i) != 0);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (i == 26) {
                        toggleAll();
                    } else {
                        // Flips one pin bit and then recomputes bit 31. For example, bits 0x1 with
                        // pin 0 clicked becomes 0, so bit 31 is cleared.
                        bits ^= 1 << i;
                        if ((bits & 0x7fffffff) == highLimit) {
                            bits |= 0x80000000;
                        } else {
                            bits &= 0x7fffffff;
                        }
                    }
                    // The inner grid redraws the boxes and the outer list redraws the hex text,
                    // and then the full mask is sent.
                    notifyDataSetChanged();
                    GpioGridAdapter.this.notifyDataSetChanged();
                    writeCommand(type, bits);
                }
            });
            return convertView;
        }

        /**
         * For the state row, if every direction-enabled pin is already set, those pins and bit 31
         * are cleared; otherwise they are all set along with bit 31. For example, with dirMask 0x5
         * and bits 0x1, the result is 0x80000005. For the direction row, a full low mask goes to 0
         * and anything else goes to -1, which sets all 32 bits.
         */
        void toggleAll() {
            if (type == ConfigParam.cc2640_r2_gpio_io) {
                int dirMask = pins[0].bits & 0x7fffffff;
                if ((bits & dirMask) == dirMask) {
                    bits &= ~dirMask;
                    bits &= 0x7fffffff;
                } else {
                    bits |= dirMask;
                    bits |= 0x80000000;
                }
            } else {
                if ((bits & 0x7fffffff) == highLimit) {
                    bits = lowLimit;
                } else {
                    bits = -1;
                }
            }
        }

        /**
         * Bit 31 is set only if the low 31 bits are all ones and is cleared otherwise; for
         * example, 0x80000003 is stored as 0x3.
         */
        void setValue(int value) {
            int h = value & 0x7fffffff;
            if (h == highLimit) {
                bits = value | 0x80000000;
            } else {
                bits = h;
            }
            notifyDataSetChanged();
        }
    }

}
