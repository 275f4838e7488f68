/*
 * Shows a list of user-defined keys loaded from KeysDatabase and turns touches on them into writes
 * through LeProxy. In edit mode, pressing a key opens KeySetActivity for that key. Otherwise,
 * pressing a key writes its name parsed as hex, and releasing it writes its description. Keys
 * whose isEditable flag is set act as held keys: a press also highlights the key, clears the
 * others and passes the bytes to the host's startDataSending, and release stops the host's timer.
 * A long press renames a key both in the database and in the list.
 */
package adc.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.ble.fragment.TransferFragment;
import app.ble.model.KeyInfo;
import app.ble.util.DialogUtils;
import app.ble.util.LogUtils;
import app.bluetooth2.LeProxy;
import app.util.HexUtil;
import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.KeySetActivity;
import db.KeysDatabase;
import dialog.InputDialog;
import java.util.ArrayList;
import java.util.List;

public class KeyAdapter extends BaseAdapter
{
	private final String tag;
	
	private Context context;
	private LayoutInflater inflater;
	private TransferFragment host;
	/**
	 * KeyInfo entries from the database. This is never null after the constructor, because a null
	 * load is replaced by an empty list.
	 */
	private List keys;
	private LeProxy connection;
    private boolean editMode;  // editMode为true时,点击一个按键直接可以进入到按键设置便之, 否则直接检查连接,无连接时提示,否则点击即发送Down事件,抬起时发送Up事件

    /**
     * Clears the removable flag on every key that is not equal to info, then redraws. The
     * removable flag is what getView shows as the selected highlight.
     */
    private void deselectOthers(KeyInfo info)
    {
    	for (int i = 0; i < keys.size(); i++)
        {
            KeyInfo ki = (KeyInfo)keys.get(i);
            
            if (!ki.equals(info))
            {
            	ki.setRemovable(false);
            }
        }
        
    	notifyDataSetChanged();
    }
    
    /**
     * Clears the highlight on all keys. The ACTION_UP paths call this after stopping the host's
     * timer.
     */
    private void deselectAll()
    {
    	for (int i = 0; i < keys.size(); i++)
        {
            KeyInfo ki = (KeyInfo)keys.get(i);          
            ki.setRemovable(false);
        }
        
    	notifyDataSetChanged();
    }
    
    public KeyAdapter(TransferFragment host)
    {
    	this.tag = "KeyAdapter";
    	this.host = host;
        this.context = host.getContext();
        this.connection = LeProxy.getInstance(context);
        // The host's context must be an Activity, or this cast throws.
        this.inflater = ((Activity)context).getLayoutInflater();
        
        // Keys are read only once, here, and the database is closed straight after. Later renames
        // go through the static renameKey.
        KeysDatabase db = new KeysDatabase(context);
        keys = db.loadAll();
        db.close();
        
        if (keys == null)
        {
        	keys = new ArrayList();
        }
    }

    @Override
    public int getCount()
    {
        return keys.size();
    }

    @Override
    public Object getItem(int position)
    {
        return keys.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView tv;
        
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.view_key, null);
            tv = (TextView)convertView.findViewById(R.id.text);
            tv.setSelected(true);
            convertView.setTag(tv);            
        }
        else
        {
            tv = (TextView)convertView.getTag();
        }
        
        // Per-key flags captured for the listeners below: isActive gates sending, and isEditable
        // marks a held key.
        final KeyInfo ki = (KeyInfo)keys.get(position);
        final boolean enabled = ki.isActive();
        final boolean rocker = ki.isEditable();
        
        // Inactive keys get the disabled background. Active keys show the selected background
        // while their removable flag is set.
        if (enabled)
        {
        	if (ki.isRemovable())
        	{
        		tv.setBackgroundResource(R.drawable.key_view_bg_selected);
        	}
        	else
        	{
        		tv.setBackgroundResource(R.drawable.key_view_bg_normal);
        	}
        }
        else
        {
        	tv.setBackgroundResource(R.drawable.key_view_bg_disabled);
        }
        
        tv.setText(ki.getLabel());

        if (editMode)
        {
        	// In edit mode, the text colour comes from the key's icon resource, which setAllValue
        	// sets on every key. Outside edit mode, held keys are black and the rest are gray.
        	tv.setTextColor(context.getResources().getColor(ki.getIconRes()));   	
        }
        else
        {
        	if (rocker)
        	{
        		tv.setTextColor(context.getResources().getColor(R.color.black));
        	}
        	else
        	{
        		tv.setTextColor(context.getResources().getColor(R.color.gray));
        	}
        }
        
        tv.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {	
            	LogUtils.logError(tag, "onLongClick() - ####");
            	
            	new InputDialog(context)
            	.setTitleRes(R.string.hint_change_key)
            	.setInputText(ki.getLabel())
            	.setInputListener(new InputDialog.InputListener()
            	{
					@Override
					public void onInput(InputDialog dialog, String input)
					{
						// Blank or whitespace-only input leaves the label unchanged, but the
						// dialog is still dismissed.
						input = input.trim();
						
						if (!TextUtils.isEmpty(input))
						{
							KeysDatabase.renameKey(context, ki.getIndex(), input);
							ki.setLabel(input);
							
							notifyDataSetChanged();
						}

						dialog.dismiss();
					}
            	})
            	.show();
            	
                return true;
            }
        });
        
        tv.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {                
                int action = event.getAction();
                int x = (int)event.getX();
                int y = (int)event.getY();

                int top = v.getTop();
                int left = v.getLeft();

                int bottom = v.getBottom();
                int right = v.getRight();
                
                // For keys that are not held, a touch point outside the view's bounds restores the
                // background and consumes the event, so no press or release is sent.
                if (!rocker)
                {
                	// The first key gets a 30 px margin: the point is pushed away from the middle.
                	// For example, with right at 200, an x of 90 becomes 60 and an x of 150
                	// becomes 180.
                	if (position == 0)
                    {
                    	if (x < (right / 2)) 
                        {
                            x -= 30;
                        } 
                        else
                        {
                            x += 30;
                        }
                        
                        if (y < (bottom / 2))
                        {
                            y -= 30;
                        }
                        else
                        {
                            y += 30;
                        }
                    }
                	
                	if ((x < left || x > right) || (y < top || y > bottom))
                    {
                        if (enabled)
                        {
                            v.setBackgroundResource(R.drawable.key_view_bg_normal);
                        }
                        else
                        {
                            v.setBackgroundResource(R.drawable.key_view_bg_disabled);
                        }
                        
                        return true;
                    }
                }

                switch (action)
                {
                case MotionEvent.ACTION_DOWN:   			/* 触屏按下 */                	                
                    if (editMode)
                    {	
                    	// Uses request code 0. The extras carry the key's index, its press data
                    	// (the name), its release data (the description) and its held flag.
                    	Intent intent = new Intent(context, KeySetActivity.class);

                    	intent.putExtra("com.telvitor.ble_datatrans.entity.Key.EXTRA_INDEX", ki.getIndex());
                    	intent.putExtra("com.telvitor.ble_datatrans.entity.Key.EXTRA_DOWN_DATA", ki.getName());
                    	intent.putExtra("com.telvitor.ble_datatrans.entity.Key.EXTRA_UP_DATA", ki.getDescription());
                    	intent.putExtra("com.telvitor.ble_datatrans.entity.Key.EXTRA_ROCKER", ki.isEditable());
                    	
                    	host.startActivityForResult(intent, 0);
                    }
                    else
                    {
                    	if (enabled)
                        {
                        	if (ki.getName() != null && ki.getName().length() > 0)
        					{
                        		v.setBackgroundResource(R.drawable.key_view_bg_pressed);
                        		
                        		String key = ki.getName();
                            	byte[] bytes = null;
                            	
                            	// With LeProxy.decodingEnabled set, 01 is put in front of the hex
                            	// string. For example, the name A0 is sent as the bytes 0x01 0xA0.
                            	if (LeProxy.decodingEnabled)
                            	{
                            		bytes = HexUtil.fromHex("01" + key);
                            	}
                            	else
                            	{
                            		bytes = HexUtil.fromHex(key);
                            	}
                            	
        						connection.writeWithDefaultFlag(bytes);
        					}
                        	
                        	// A held key is written once directly above. It is then highlighted,
                        	// the other keys are cleared, and the same bytes are passed to
                        	// startDataSending. A key that is already highlighted skips this step.
                        	if (rocker)
                        	{
                        		v.setBackgroundResource(R.drawable.key_view_bg_selected);
                        		
                        		if (!ki.isRemovable())
                        		{
                        			ki.setRemovable(true);
                        			
                        			deselectOthers(ki);
                        			
                        			if (ki.getName() != null && ki.getName().length() > 0)
                        			{
                        				String key = ki.getName();
                        				byte[] bytes = null;
                        				
                        				if (LeProxy.decodingEnabled)
                        				{
                        					bytes = HexUtil.fromHex("01" + key);
                        				}
                        				else
                        				{
                        					bytes = HexUtil.fromHex(key);
                        				}
                        				
                        				host.startDataSending(bytes);
                        			}
                        		}
                        	}
                        	else
                        	{
                        		v.setBackgroundResource(R.drawable.key_view_bg_pressed);
                        	}
                        }
                    	else
                    	{
                    		// An inactive key sends nothing and shows the disconnected message.
                    		DialogUtils.showMessage(context, R.string.hint, R.string.toast_disconnected);
                    	}
                    }
                    
                   break;
                    
                case MotionEvent.ACTION_UP:    					/* 触屏抬起 */
                    if (!editMode)
                    {
                    	// A highlighted held key is released: its highlight is cleared, the host
                    	// timer is stopped and its description is written. A held key that was not
                    	// highlighted becomes highlighted instead.
                    	if (rocker && enabled)
                        {
                        	if (ki.isRemovable())
                            {
                            	v.setBackgroundResource(R.drawable.key_view_bg_normal);
                            	ki.setRemovable(false);
                            	
                            	host.stopDataTimer();
                            	
                            	deselectAll();
                            	                   
    							if (ki.getDescription() != null && ki.getDescription().length() > 0)
    							{
    								String key = ki.getDescription();        	
    								byte[] bytes = null;
    		    	            	
    		    	            	if (LeProxy.decodingEnabled)
    		    	            	{
    		    	            		bytes = HexUtil.fromHex("01" + key);
    		    	            	}
    		    	            	else
    		    	            	{
    		    	            		bytes = HexUtil.fromHex(key);
    		    	            	}
    		    	            	
    								connection.writeWithDefaultFlag(bytes);
    							}
                            }
                        	else
                            {
                        		v.setBackgroundResource(R.drawable.key_view_bg_selected);
                            	ki.setRemovable(true);
                            }
                        }
                    	else
                    	{
                    		// All other keys lose the highlight here. Active ones stop the host
                    		// timer and write their description, while inactive ones only get the
                    		// disabled background back.
                    		ki.setRemovable(false);
                        	if (enabled)
                        	{
                        		v.setBackgroundResource(R.drawable.key_view_bg_normal);
                        	
                        		host.stopDataTimer();
                        		
                        		deselectAll();
                            	                  		                            	
                            	if (ki.getDescription() != null && ki.getDescription().length() > 0)
                            	{
                            		String key = ki.getDescription();        	
                            		byte[] bytes = null;
                    	            	
                            		if (LeProxy.decodingEnabled)
                            		{
                            			bytes = HexUtil.fromHex("01" + key);
                            		}
                            		else
                            		{
                            			bytes = HexUtil.fromHex(key);
                            		}
                    	            	
                            		connection.writeWithDefaultFlag(bytes);
                            	}
                        	}
                        	else
                        	{
                        		v.setBackgroundResource(R.drawable.key_view_bg_disabled);
                        	}
                    	}
                    }

                    break;
                
                default:
                    break;
                }

                // Returning false lets the view go on handling the touch itself, and the
                // long-click listener above depends on that.
                return false;
            }
        });

        return convertView;
    }

	/**
	 * Returns the live list, not a copy, so a caller's changes act on this adapter directly.
	 */
	public List getKeys()
	{
		return keys;
	}

	public boolean isEditMode()
	{
		return editMode;
	}

	/**
	 * Takes effect only on the next getView, because this method does not call
	 * notifyDataSetChanged.
	 */
	public void setEditMode(boolean editMode)
	{
		this.editMode = editMode;
	}
    
    /**
     * Sets iconRes on every key and redraws. getView uses that value as a colour resource while in
     * edit mode.
     */
    public void setAllValue(int value)
    {
    	for (int i = 0; i < keys.size(); i++)
        {
        	KeyInfo ki = (KeyInfo)keys.get(i);
            ki.setIconRes(value);
        }
    	
    	notifyDataSetChanged();
    }
}
