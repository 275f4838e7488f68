/*
 * Drives a four-row list of IO pins. Each row shows an 8-bit direction (DIR) byte, an input (IN)
 * byte and an output (OUT) byte as rows of checkboxes. A read starts from selectPosition or from a
 * row's DIR or read button, which records currentPin and mode and sends a command through sender.
 * onDataReceived then stores the first reply byte in that pin's ValueRange, the min value for DIR
 * and the max value for IN, and redraws. When autoAdvance is set, each reply sends the next read
 * in the order DIR then IN for each pin from the chosen one up to pin 3, and finishSequence runs
 * after the last. Ticking a DIR or OUT checkbox flips one bit of the stored byte and writes the
 * whole byte back at once.
 */
package adc.control;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.ble.model.ValueRange;
import app.ble.util.ChipCodeMapper;
import app.ble.util.LogUtils;
import ble2.ConfigParam;
import app.util.HexUtil;
import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.ControlActivity;
import java.util.ArrayList;
import java.util.List;

final class IoAdapter extends BaseParamAdapter
{
	private final String tag;
	private final int offset;
	private final int step;

	/**
	 * Cleared by an all-ones reply, and nothing here sets it back to true. While it is false,
	 * every control is disabled and selectPosition ignores calls.
	 */
	private boolean enabled;
	/**
	 * Pin whose reply is awaited, from 0 to 3. A value of -1 means no reply is awaited, and
	 * onDataReceived then drops the reply.
	 */
	private int currentPin;
	/**
	 * Which byte the pending reply holds: 0 is the DIR byte, stored as the pin's min value, and 1
	 * is the IN byte, stored as its max value.
	 */
	private int mode;
	
	/**
	 * One ValueRange per pin, built with ids 0 to 3. Its min, max and step values hold the pin's
	 * DIR, IN and OUT bytes.
	 */
	private List pins;
	/**
	 * Checkbox listeners act only while this is true. getView sets it false around each of its own
	 * setChecked calls, so redrawing does not send writes.
	 */
	private boolean suppressEvents;
	private final CommandSender sender = commandSender;
	
	IoAdapter(ControlActivity ctx)
	{
		super(ctx, 3);
		this.tag = "IoAdapter";
		this.offset = 0;
		this.step = 1;
		this.currentPin = -1;
		this.suppressEvents = true;
		this.enabled = true;
		
		pins = new ArrayList();
		
		for (int i = 0; i < 4; i++)
		{
			pins.add(new ValueRange(i));
		}
	}
	
	/**
	 * Maps a pin index from 0 to 3 to that pin's DIR command. Any other index gives null, and
	 * every caller then sends nothing.
	 */
	private ConfigParam dirCommand(int index)
	{
		ConfigParam cmd = null;
		
		switch (index)
		{
		case 0:
			cmd = ConfigParam.gpio_dir_0;
			break;
			
		case 1:
			cmd = ConfigParam.gpio_dir_1;
			break;
			
		case 2:
			cmd = ConfigParam.gpio_dir_2;
			break;
			
		case 3:
			cmd = ConfigParam.gpio_dir_3;
			break;
			
		default:
			break;
		}
		
		return cmd;
	}
	
	/**
	 * Same mapping as dirCommand, but keyed on currentPin, so it gives null while currentPin is
	 * -1.
	 */
	private ConfigParam currentDirCommand()
	{
		ConfigParam cmd = null;
		
		switch (currentPin)
		{
		case 0:
			cmd = ConfigParam.gpio_dir_0;
			break;
			
		case 1:
			cmd = ConfigParam.gpio_dir_1;
			break;
			
		case 2:
			cmd = ConfigParam.gpio_dir_2;
			break;
			
		case 3:
			cmd = ConfigParam.gpio_dir_3;
			break;
			
		default:
			break;
		}
		
		return cmd;
	}
	
	/**
	 * Maps a pin index from 0 to 3 to the command that reads or writes that pin's GPIO byte. Any
	 * other index gives null.
	 */
	private ConfigParam gpioCommand(int index)
	{
		ConfigParam cmd = null;
		
		switch (index)
		{
		case 0:
			cmd = ConfigParam.gpio_0;
			break;
			
		case 1:
			cmd = ConfigParam.gpio_1;
			break;
			
		case 2:
			cmd = ConfigParam.gpio_2;
			break;
			
		case 3:
			cmd = ConfigParam.gpio_3;
			break;
			
		default:
			break;
		}
		
		return cmd;
	}
	
	/**
	 * currentPin version of gpioCommand, used by the auto-advance step that follows a DIR read.
	 */
	private ConfigParam currentGpioCommand()
	{
		ConfigParam cmd = null;
		
		switch (currentPin)
		{
		case 0:
			cmd = ConfigParam.gpio_0;
			break;
			
		case 1:
			cmd = ConfigParam.gpio_1;
			break;
			
		case 2:
			cmd = ConfigParam.gpio_2;
			break;
			
		case 3:
			cmd = ConfigParam.gpio_3;
			break;
			
		default:
			break;
		}
		
		return cmd;
	}
	
	@Override
	protected void onDataReceived(byte[] data)
	{
		// A reply that arrives with no pending pin is ignored, so it cannot overwrite any stored
		// byte.
		if (currentPin == -1)
		{
			return;
		}
		
		// An all-ones reply turns the adapter off. After that, getView disables every button and
		// checkbox, and selectPosition does nothing.
		if (ChipCodeMapper.isAllOnes(data))
		{
			enabled = false;
		}
		else
		{
			// Only data[0] is read, so a reply that is not all ones must hold at least one byte.
			// mode decides whether that byte is currentPin's DIR or IN value.
			switch (mode)
			{
			case 0:
				((ValueRange)pins.get(currentPin)).setMinValue(data[0]);
				LogUtils.logInfo(tag, "读取DIR" + currentPin + ": " + HexUtil.toHex(data[0]));
				
				break;
				
			case 1:
				((ValueRange)pins.get(currentPin)).setMaxValue(data[0]);
				LogUtils.logInfo(tag, "读取IN" + currentPin + ": " + HexUtil.toHex(data[0]));
				
				break;
				
			default:
				break;
			}
		}
		
        // 通知更新列表
        notifyDataSetChanged();
        
        // 顺序读取时继续下一步
        if (autoAdvance)
        {
        	// Each reply sends at most one command, so the sequence runs one request per reply:
        	// DIR0, IN0, DIR1, IN1 and so on up to IN3. An all-ones reply still advances the
        	// sequence.
        	ConfigParam cmd = null;
        	
        	switch (mode)
        	{
        	
        	case 0:		// 读取DIR完成
        		mode = 1;
        		cmd = currentGpioCommand();
        		
        		break;
        		
        	case 1:		// 读取IN完成
        		// After pin 3's IN reply, currentPin becomes 4, which is past pins.size() - 1 = 3.
        		// The sequence then ends, and currentPin is reset to -1 before finishSequence
        		// runs.
        		currentPin++;
        		
        		if (currentPin > (pins.size() - 1))
        		{
        			currentPin = -1;
        			finishSequence();
        			
        			return;
        		}
        		
        		mode = 0;
        		cmd = currentDirCommand();
        		
        		break;
        		
        	default:
        		break;
        	}
        	
        	if (cmd != null)
        	{
        		sender.sendCommand(cmd);
        	}
        }
	}
	
	@Override
	protected void selectPosition(int index)
	{
		if (!enabled)
		{
			return;
		}
		
		// Starts with a DIR read of the chosen pin. With autoAdvance set, onDataReceived carries
		// on from this pin through to pin 3.
		currentPin = index;
		mode = 0;

		ConfigParam cmd = dirCommand(index);
		
		if (cmd != null)
		{
			sender.sendCommand(cmd);
		}
	}

	@Override
	public int getCount()
	{
		return pins.size();
	}

	@Override
	public Object getItem(int position)
	{
		return pins.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder h;
		
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_gpio, null);
            h = new ViewHolder();
            
            h.label = (TextView)convertView.findViewById(R.id.label);
            h.buttons[0] = (Button)convertView.findViewById(R.id.button_0);
            h.buttons[1] = (Button)convertView.findViewById(R.id.button_1);
            h.buttons[2] = (Button)convertView.findViewById(R.id.button_2);         
            
            // Rows 0, 1 and 2 of checkBoxIds hold the DIR, IN and OUT ids. Each row runs from bit
            // 7 down to bit 0, so column j stands for bit 7 - j.
            for (int i = 0; i < h.checkBoxIds.length; i++)
            {
            	for (int j = 0; j < h.checkBoxIds[i].length; j++)
                {
                	h.checkBoxes[i][j] = (CheckBox)convertView.findViewById(h.checkBoxIds[i][j]);
                }
            }
            
            convertView.setTag(h);
        }
        else
        {
            h = (ViewHolder)convertView.getTag();
        }
        
        // Recycled rows keep their old listeners and checked states, so all of them are reapplied
        // below on every call.
        ValueRange pin = (ValueRange)pins.get(position);
        
        // When enabled is false, every control is disabled. The write button and the OUT
        // checkboxes are narrowed further below.
        for (Button b: h.buttons)
        {
        	b.setEnabled(enabled);
        }
        
        for (CheckBox[] a: h.checkBoxes)
        {
        	for (CheckBox c: a)
        	{
        		c.setEnabled(enabled);
        	}
        }

        h.label.setText("IO" + position);

        h.buttons[0].setText("DIR" + position);
        // Reads the pin's DIR byte. currentPin and mode are set first, so onDataReceived stores
        // the reply as the min value.
        h.buttons[0].setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	ConfigParam cmd = dirCommand(pin.getId());
            	
            	if (cmd != null)
            	{
            		currentPin = pin.getId();
            		mode = 0;

            		sender.sendCommand(cmd);
            	}
            }
        });
        
        h.buttons[1].setText(R.string.action_read);
        // Reads the pin's IN byte with mode 1, so the reply is stored as the max value.
        h.buttons[1].setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	ConfigParam cmd = gpioCommand(pin.getId());
            	
            	if (cmd != null)
            	{
            		currentPin = pin.getId();
            		mode = 1;
            		
            		sender.sendCommand(cmd);
            	}
            }
        });
        
        h.buttons[2].setText(R.string.action_write);
        // Writing is allowed only when at least one DIR bit is set, that is, when the DIR byte is
        // nonzero.
        h.buttons[2].setEnabled(enabled && !(pin.getMinValue() == 0));
        h.buttons[2].setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Sends the stored OUT byte as it is, and leaves currentPin and mode unchanged.
            	ConfigParam cmd = gpioCommand(pin.getId());
            	
            	if (cmd != null)
            	{
            		sender.sendCommandWithData(cmd,  new byte[] {(byte)pin.getStep()});
            	}
            }
        });
        
        // DIR checkboxes: each toggle flips one bit of the min value and writes the new DIR byte
        // straight away.
        for (int i = 0; i < h.checkBoxes[0].length; i++)
        {
        	final ViewHolder holderRef = h;
        	final int index = i;
        	
        	h.checkBoxes[0][i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        	{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// This runs before the guard, and each OUT checkbox stays enabled only while the
					// adapter is enabled and the DIR checkbox for the same bit is checked.
					holderRef.checkBoxes[2][index].setEnabled(enabled && isChecked);
					
					// Returns early while getView is setting checkbox states itself, so only user
					// taps reach the write.
					if (!suppressEvents)
					{
						return;
					}
					
					int k = pin.getMinValue();
					
					if (isChecked)
					{
						// Column index maps to bit 7 - index: index 0 sets 0x80 and index 7 sets
						// 0x01. For example, a min value of 0x01 with index 4 ticked becomes 0x09.
						switch (holderRef.checkBoxes[0].length - 1 - index)
						{
						case 0:
							k |= 0x01;
							break;
							
						case 1:
							k |= 0x02;
							break;
							
						case 2:
							k |= 0x04;
							break;
							
						case 3:
							k |= 0x08;
							break;
							
						case 4:
							k |= 0x10;
							break;
							
						case 5:
							k |= 0x20;
							break;
							
						case 6:
							k |= 0x40;
							break;
							
						case 7:
							k |= 0x80;
							break;
		
						default:
							break;
						}
					}
					else
					{
						// Clearing uses the inverted mask for the same bit. For example, 0x09 with
						// index 7 unticked becomes 0x08 through & 0xFE.
						switch (holderRef.checkBoxes[0].length - 1 - index)
						{
						case 0:
							k &= 0xFE;
							break;
							
						case 1:
							k &= 0xFD;
							break;
							
						case 2:
							k &= 0xFB;
							break;
							
						case 3:
							k &= 0xF7;
							break;
							
						case 4:
							k &= 0xEF;
							break;
							
						case 5:
							k &= 0xDF;
							break;
							
						case 6:
							k &= 0xBF;
							break;
							
						case 7:
							k &= 0x7F;
							break;
		
						default:
							break;
						}
					}
					
					// Updates the write button to match the new DIR byte without waiting for a
					// redraw.
					holderRef.buttons[2].setEnabled(!(k == 0));
	
					pin.setMinValue(k);
					
					ConfigParam cmd = dirCommand(pin.getId());
					
					if (cmd != null)
	            	{
						sender.sendCommandWithData(cmd,  new byte[] {(byte)pin.getMinValue()});
	            	}
					
					LogUtils.logError(tag, "配置DIR" + pin.getId() + ": " + HexUtil.toHex((byte)k));
				}
        	});
        }
        
        // OUT checkboxes work the same way, but on the step value, and they write through the GPIO
        // command.
        for (int i = 0; i < h.checkBoxes[2].length; i++)
        {
        	final ViewHolder holderRef = h;
        	final int index = i;
        	h.checkBoxes[2][i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        	{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (!suppressEvents)
					{
						return;
					}
					
					int k = pin.getStep();
					
					if (isChecked)
					{
						switch (holderRef.checkBoxes[2].length - 1 - index)
						{
						case 0:
							k |= 0x01;
							break;
							
						case 1:
							k |= 0x02;
							break;
							
						case 2:
							k |= 0x04;
							break;
							
						case 3:
							k |= 0x08;
							break;
							
						case 4:
							k |= 0x10;
							break;
							
						case 5:
							k |= 0x20;
							break;
							
						case 6:
							k |= 0x40;
							break;
							
						case 7:
							k |= 0x80;
							break;
		
						default:
							break;
						}
					}
					else
					{
						switch (holderRef.checkBoxes[2].length - 1 - index)
						{
						case 0:
							k &= 0xFE;
							break;
							
						case 1:
							k &= 0xFD;
							break;
							
						case 2:
							k &= 0xFB;
							break;
							
						case 3:
							k &= 0xF7;
							break;
							
						case 4:
							k &= 0xEF;
							break;
							
						case 5:
							k &= 0xDF;
							break;
							
						case 6:
							k &= 0xBF;
							break;
							
						case 7:
							k &= 0x7F;
							break;
		
						default:
							break;
						}
					}
	
					pin.setStep(k);
					
					ConfigParam cmd = gpioCommand(pin.getId());
					
					sender.sendCommandWithData(cmd,  new byte[] {(byte)pin.getStep()});
					
					LogUtils.logWarn(tag, "配置OUT" + pin.getId() + ": " + HexUtil.toHex((byte)k));
				}
        	});
        }

        // Redraw of the DIR row, with listeners muted. Each OUT checkbox is enabled only when the
        // adapter is enabled and the DIR bit it sits under is set.
        int k = pin.getMinValue();

        for (int i = 0; i < h.checkBoxes[0].length; i++)
        {
        	suppressEvents = false;
        	// Here i is the bit number, so its checkbox is in column length - 1 - i. For example,
        	// a min value of 0x81 ticks columns 0 and 7.
        	if (((k >> i) & 0x01) == 0x01)
        	{
        		h.checkBoxes[0][h.checkBoxes[0].length - 1 - i].setChecked(true);
        	}
        	else
        	{
        		h.checkBoxes[0][h.checkBoxes[0].length - 1 - i].setChecked(false);
        	}
        	h.checkBoxes[2][h.checkBoxes[2].length - 1 - i].setEnabled(enabled && ((k >> i) & 0x01) == 0x01);
        	suppressEvents = true;
        }
        
        k = pin.getMaxValue();
        
        // IN checkboxes have no listener, so this loop does not mute events.
        for (int i = 0; i < h.checkBoxes[1].length; i++)
        {
        	if (((k >> i) & 0x01) == 0x01)
        	{
        		h.checkBoxes[1][h.checkBoxes[1].length - 1 - i].setChecked(true);
        	}
        	else
        	{
        		h.checkBoxes[1][h.checkBoxes[1].length - 1 - i].setChecked(false);
        	}
        }
        
        // OUT bits come from the step value, with listeners muted in the same way as the DIR row.
        k = pin.getStep();
        
        for (int i = 0; i < h.checkBoxes[2].length; i++)
        {
        	suppressEvents = false;
        	if (((k >> i) & 0x01) == 0x01)
        	{
        		h.checkBoxes[2][h.checkBoxes[2].length - 1 - i].setChecked(true);
        	}
        	else
        	{
        		h.checkBoxes[2][h.checkBoxes[2].length - 1 - i].setChecked(false);
        	}
        	suppressEvents = true;
        }
        
        return convertView;
	}
	
	/**
	 * Holds one row's views, looked up once per inflated row: a label, three buttons (DIR read, IN
	 * read, OUT write) and a 3 by 8 grid of checkboxes.
	 */
	private static class ViewHolder
    {
        TextView label;
        CheckBox[][] checkBoxes = new CheckBox[3][8];
        Button[] buttons = new Button[3];
        
        int[][] checkBoxIds = new int[][] 
        {
        	{
        		R.id.checkbox_dir_7, 
        		R.id.checkbox_dir_6, 
        		R.id.checkbox_dir_5, 
        		R.id.checkbox_dir_4,
        		R.id.checkbox_dir_3,
        		R.id.checkbox_dir_2,
        		R.id.checkbox_dir_1,
        		R.id.checkbox_dir_0
        	},		
            
        	{
        		R.id.checkbox_in_7, 
            	R.id.checkbox_in_6,
            	R.id.checkbox_in_5,
            	R.id.checkbox_in_4,
            	R.id.checkbox_in_3,
            	R.id.checkbox_in_2,
            	R.id.checkbox_in_1,
            	R.id.checkbox_in_0        		
        	},		
        	
            {
            	R.id.checkbox_out_7, 
            	R.id.checkbox_out_6,
            	R.id.checkbox_out_5,
            	R.id.checkbox_out_4,
            	R.id.checkbox_out_3,
            	R.id.checkbox_out_2,
            	R.id.checkbox_out_1,
            	R.id.checkbox_out_0
            }
        };

    }
}
