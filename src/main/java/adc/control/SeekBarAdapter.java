/*
 * Loads the slider settings once, when the adapter is built, and keeps them as an in-memory list
 * that getView reads by position. Each row's views are refilled on every getView call, and fresh
 * listeners are set each time. Releasing a slider stores the new level in that row's Settings
 * object and sends the bytes at once through LeProxy.writeWithDefaultFlag, so writing does not go
 * through CommandSender and sets no busy flag.
 */
package adc.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import app.ble.fragment.TransferFragment;
import app.ble.model.Settings;
import app.ble.util.LogUtils;
import app.bluetooth2.LeProxy;
import app.util.HexUtil;
import com.telvitor.ble_datatrans.R;
import com.telvitor.ble_datatrans.ui.SeekBarSetActivity;
import db.SeekbarDatabase;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the five sliders of the remote page. Each slider runs over its hex range (min to max, kept
 * in SeekbarDatabase); releasing it writes the slider's index byte followed by the value in as many
 * bytes as the max text has. A long press on the range opens SeekBarSetActivity (request code 1).
 */
public class SeekBarAdapter extends BaseAdapter
{
	private final String tag = "SeekBarAdapter";

	private Context context;
	private LayoutInflater inflater;
	private TransferFragment host;
	private List seekbars;
	private LeProxy connection;

	public SeekBarAdapter(TransferFragment host)
	{
		this.host = host;
		this.context = host.getContext();
		this.connection = LeProxy.getInstance(context);
		this.inflater = ((Activity)context).getLayoutInflater();

		// The database is closed right after loading, so later level changes only touch the
		// Settings objects in the list.
		SeekbarDatabase db = new SeekbarDatabase(context);
		seekbars = db.loadAll();
		db.close();

		// A null result becomes an empty list, so getCount returns 0 instead of throwing.
		if (seekbars == null)
		{
			seekbars = new ArrayList();
		}
	}

	@Override
	public int getCount()
	{
		return seekbars.size();
	}

	@Override
	public Object getItem(int position)
	{
		return seekbars.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.view_seekbar, null);
		}
		final Settings setting = (Settings)seekbars.get(position);
		// Min and max texts are read as hex: "10" and "64" give 16 and 100, so the bar runs from 0
		// to 84.
		final int min = Integer.parseInt(setting.getMinText(), 16);
		final int max = Integer.parseInt(setting.getMaxText(), 16);
		final TextView valueText = (TextView)convertView.findViewById(R.id.tv_value);
		SeekBar seekBar = (SeekBar)convertView.findViewById(R.id.seekbar);

		((TextView)convertView.findViewById(R.id.tv_label)).setText(context.getString(R.string.seekbar_label, position + 1));
		((TextView)convertView.findViewById(R.id.tv_min)).setText(setting.getMinText());
		((TextView)convertView.findViewById(R.id.tv_max)).setText(setting.getMaxText());
		// The old listener is removed first so that setMax and setProgress on a recycled view
		// don't trigger the listener left from the row this view showed before.
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax(max - min);
		// The stored level is an absolute value and progress is its offset from min: level 0x20
		// with min 0x10 gives progress 16. A level below min is clamped to 0, and SeekBar caps any
		// value above max.
		seekBar.setProgress(Math.max(0, setting.getLevel() - min));
		// The text comes from the clamped progress, not from the stored level.
		valueText.setText(Integer.toHexString(min + seekBar.getProgress()).toUpperCase());

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				valueText.setText(Integer.toHexString(min + progress).toUpperCase());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// The level is updated only on release, not while the thumb moves.
				setting.setLevel(min + seekBar.getProgress());
				// "64" as max gives one value byte, "0100" two: index 2 at 0x30 writes 02 30.
				int digits = setting.getMaxText().length() > 2 ? 4 : 2;
				// The index always takes two hex digits. Padding only widens, so a level with more
				// digits than chosen keeps all of them.
				String hex = String.format("%02X%0" + digits + "X", setting.getValue(), setting.getLevel());
				LogUtils.logInfo(tag, "slider " + setting.getValue() + " -> " + hex);
				connection.writeWithDefaultFlag(HexUtil.hexToBytes(hex));
			}
		});

		convertView.findViewById(R.id.range).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				Intent intent = new Intent(context, SeekBarSetActivity.class);
				// The result from SeekBarSetActivity reaches the host fragment's onActivityResult,
				// because the activity is started from the fragment.
				intent.putExtra("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_INDEX", position);
				intent.putExtra("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_MIN", setting.getMinText());
				intent.putExtra("com.telvitor.ble_datatrans.entity.Rgbwm.EXTRA_MAX", setting.getMaxText());
				host.startActivityForResult(intent, 1);
				// Returning true consumes the long press.
				return true;
			}
		});

		return convertView;
	}
}
