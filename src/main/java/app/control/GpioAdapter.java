/*
 * Shows three 32-bit GPIO masks (direction, level and pull resistance), and each row holds a grid
 * of per-pin check boxes. selectPosition records the row and sends its "=?" query. onDataReceived
 * parses the hex reply into that row's mask and, with auto-advance on, queries the next row until
 * the last one finishes the sequence. Tapping a pin or the all cell edits the mask locally and
 * writes it back at once with the matching set command. The level and pull grids read the
 * direction row's mask to decide which boxes are enabled.
 */
package app.control;

import android.util.Log;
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
import app.util.HexUtil;
import ble2.ConfigParam;

public class GpioAdapter extends BaseParamAdapter {
    // 最后一格为“全部”选项
    private static final int GPIO_ALL_INDEX = 26;

    private final GpioPinAdapter[] pins;
    /**
     * Row whose query reply is awaited; -1 means none, and replies that arrive then are ignored.
     */
    private int position = -1;

    public GpioAdapter(ControlActivity activity) {
        super(activity, 3);
        // This order fixes the row indexes: 0 is direction, 1 is level and 2 is pull. It matches
        // the labels in getView and the pins[0] lookups in GpioPinAdapter.
        ConfigParam[] modes = {ConfigParam.cc2340_r5_ms_gpio_dir, ConfigParam.cc2340_r5_ms_gpio_io, ConfigParam.cc2340_r5_ms_gpio_resistance};

        pins = new GpioPinAdapter[modes.length];
        for (int i = 0; i < pins.length; i++) {
            pins[i] = new GpioPinAdapter(modes[i]);
        }
    }

    /**
     * Writes the whole mask as eight uppercase hex digits, so 0x80000005 on the direction row
     * becomes "AT+IO_MODE=80000005\r\n".
     */
    private void sendGpioCommand(ConfigParam mode, int value) {
        switch (mode) {
            case cc2340_r5_ms_gpio_dir:
                commandSender.sendCommand(String.format("AT+IO_MODE=%08X\r\n", value));
                break;
            case cc2340_r5_ms_gpio_io:
                commandSender.sendCommand(String.format("AT+IO_STATE=%08X\r\n", value));
                break;
            case cc2340_r5_ms_gpio_resistance:
                commandSender.sendCommand(String.format("AT+IO_PULL=%08X\r\n", value));
                break;
        }
    }

    @Override
    protected void onDataReceived(byte[] value) {
        if (position == -1) {
            return;
        }

        Log.i("CC2340R5MSGPIOAdapter", "handleData() - RX <<< " + HexUtil.toHex(value));

        String result = ATCmdUtil.extractResponse(value);
        if (result == null) {
            return;
        }

        // The reply is parsed as a long and then narrowed, so values with bit 31 set still fit:
        // "FFFFFFFF" gives 4294967295, which casts to -1, i.e. 0xFFFFFFFF.
        int intValue = (int) Long.parseLong(result, 16);
        GpioPinAdapter adapter = pins[position];
        adapter.setState(intValue);

        // 刷新GPIO
        notifyDataSetChanged();

        // 自动跳转
        if (autoAdvance) {
            // Row 0 is queried before rows 1 and 2, so the direction mask is already loaded when
            // the level and pull grids decide which pins to enable.
            if (position < pins.length - 1) {
                position++;
                selectPosition(position);
            } else {
                // 完成
                position = -1;
                finishSequence();
            }
        } else {
            position = -1;
        }
    }

    @Override
    protected void selectPosition(int position) {
        // Position is set before the query goes out so that the reply, the row's mask in hex, is
        // stored into this row.
        this.position = position;
        GpioPinAdapter adapter = pins[this.position];
        switch (adapter.mode) {
            case cc2340_r5_ms_gpio_dir:
                commandSender.sendCommand("AT+IO_MODE=?\r\n");
                break;
            case cc2340_r5_ms_gpio_io:
                commandSender.sendCommand("AT+IO_STATE=?\r\n");
                break;
            case cc2340_r5_ms_gpio_resistance:
                commandSender.sendCommand("AT+IO_PULL=?\r\n");
                break;
        }
    }

    @Override
    public int getCount() {
        return pins.length;
    }

    @Override
    public GpioPinAdapter getItem(int position) {
        return pins[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_cc2340_r5_ms_gpio, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GpioPinAdapter adapter = getItem(position);

        int labelRes = 0;
        switch (position) {
            case 0:
                labelRes = R.string.param_cc2340_r5_ms_gpio_dir;
                break;
            case 1:
                labelRes = R.string.param_cc2340_r5_ms_gpio_io;
                break;
            case 2:
                labelRes = R.string.param_cc2340_r5_ms_gpio_resistance;
                break;
        }

        holder.labelView.setText(labelRes);
        holder.valueView.setText(String.format("0x%08X", adapter.state));

        holder.gridView.setAdapter(pins[position]);

        return convertView;
    }

    private static class ViewHolder {
        TextView labelView;
        TextView valueView;
        GridView gridView;

        ViewHolder(View convertView) {
            labelView = convertView.findViewById(R.id.gpioModeLabel);
            valueView = convertView.findViewById(R.id.gpioModeValue);
            gridView = convertView.findViewById(R.id.gridView);
        }
    }

    /**
     * Grid adapter for one row: state is the row's mask, with bit i backing pin cell i and bit 31
     * backing the all cell.
     */
    private class GpioPinAdapter extends BaseAdapter {
        final ConfigParam mode;
        final int zeroValue = 0;
        final int limitMax = Integer.MAX_VALUE;
        final int maxSentinel = Integer.MAX_VALUE;
        final int minSentinel = Integer.MIN_VALUE;
        private int state;

        GpioPinAdapter(ConfigParam mode) {
            this.mode = mode;
        }

        private void onPinClicked(int index, View view) {
            if (index == GPIO_ALL_INDEX) {
                applyAllPins();
            } else {
                // Toggles one pin, then keeps bit 31 in step with bits 0 to 30. From 0xFFFFFFFF,
                // tapping pin 3 gives 0xFFFFFFF7; the low bits are no longer full, so bit 31 is
                // cleared, giving 0x7FFFFFF7.
                int mask = 1 << index;
                state ^= mask;

                if ((state & maxSentinel) == maxSentinel) {
                    state |= minSentinel;
                } else {
                    state &= maxSentinel;
                }
            }

            // 刷新GridVIewc
            notifyDataSetChanged();
            // 刷新Gpio数值
            GpioAdapter.this.notifyDataSetChanged();

            // 写入Gpio命令
            sendGpioCommand(mode, state);
        }

        @Override
        public Integer getItem(int i) {
            // Bit i of the mask as 0 or 1. For the all cell this reads bit 31.
            if (i == GPIO_ALL_INDEX) {
                return (state >>> 31) & 0x01;
            }
            return (state >> i) & 0x01;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // 27 cells: DIO-00 to DIO-25 at indexes 0 to 25, plus the all cell at GPIO_ALL_INDEX.
            return 0x1B;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckBox checkBox;

            if (convertView == null) {
                checkBox = new CheckBox(parent.getContext());
                convertView = checkBox;
            } else {
                checkBox = (CheckBox) convertView;
            }

            // Enabling reads pins[0], the direction row, so a pin's level or pull box follows the
            // direction mask as it was last loaded or edited.
            if (mode == ConfigParam.cc2340_r5_ms_gpio_io) {
                // 仅方向位为1的引脚可用
                if (position == GPIO_ALL_INDEX) {
                    // For the level row, the all cell is usable when any direction bit from 0 to
                    // 30 is set.
                    int all = pins[0].state & maxSentinel;
                    checkBox.setEnabled(all != 0);
                } else {
                    int value = pins[0].getItem(position);
                    checkBox.setEnabled(value != 0);
                }
            } else if (mode == ConfigParam.cc2340_r5_ms_gpio_resistance) {
                // 仅方向位为0的引脚可用
                if (position == GPIO_ALL_INDEX) {
                    // For the pull row, the all cell is usable only when no direction bit from 0
                    // to 30 is set.
                    int all = pins[0].state & maxSentinel;
                    checkBox.setEnabled(all == 0);
                } else {
                    int value = pins[0].getItem(position);
                    checkBox.setEnabled(value == 0);
                }
            } else {
                checkBox.setEnabled(true);
            }

            if (position == GPIO_ALL_INDEX) {
                checkBox.setText(R.string.gpio_all);
            } else {
                checkBox.setText(String.format("DIO-%02d", position));
            }

            checkBox.setChecked(getItem(position) != 0);
            checkBox.setOnClickListener(view -> onPinClicked(position, view));

            return convertView;
        }

        void applyAllPins() {
            if (mode == ConfigParam.cc2340_r5_ms_gpio_io) {
                // 电平：已全选则清除方向位为1的引脚，否则将其全部置位。
                GpioPinAdapter first = pins[0];

                // Only pins whose direction bit is 1 are toggled. With direction 0x5 and state
                // 0x1, not all are set, so state becomes 0x80000005. A second tap finds bits 0 and
                // 2 set and clears them, leaving 0.
                int firstValue = first.state & maxSentinel;
                int all = state;
                boolean isAllSet = (all & firstValue) == firstValue;
                if (isAllSet) {
                    all = ~firstValue & all & maxSentinel;
                } else {
                    all = all | firstValue | minSentinel;
                }
                state = all;
            } else {
                // 方向/上拉电阻：判断值是否全选，是则清空，否则全选。
                int all = state;
                // Direction and pull switch between full and empty: a mask with bits 0 to 30 all
                // set becomes 0, and anything else becomes 0xFFFFFFFF.
                boolean isClear = (all & maxSentinel) == maxSentinel;
                if (isClear) {
                    all = 0x00000000;
                } else {
                    all = 0xFFFFFFFF;
                }
                state = all;
            }
        }

        void setState(int state) {
            // Normalises a loaded mask the same way onPinClicked does: 0x7FFFFFFF becomes
            // 0xFFFFFFFF, while 0x80000001 loses bit 31 and becomes 0x00000001.
            int st = state & maxSentinel;
            if (st == maxSentinel) {
                // 全选
                this.state = state | minSentinel;
            } else {
                this.state = st;
            }

            notifyDataSetChanged();
        }
    }
}
