/*
 * Keeps the five most recent byte packets, newest first, and shows each as a hex title with its
 * capture time. In mode 1 rows show only the hex plus an edit icon. Tapping that icon stores the
 * row index in selectedPosition and opens HexInputActivity with the row's hex. A later
 * updateSelectedData call writes edited hex back into that same row and refreshes the list.
 */
package app.ble.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.base_lib.ui.HexInputActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.util.HexUtil;
import com.telvitor.ble_datatrans.R;

/**
 * 数据包记录适配器
 * */
public class DataRecordAdapter extends BaseAdapter {

    /**
     * Newest record sits at index 0; addRecord keeps the count at five or fewer.
     */
    private final List records = new ArrayList();
    private Activity activity;
    /**
     * 1 selects the editable, hex-only row; any other value appends the bytes as text and hides
     * the edit icon.
     */
    private int mode;
    /**
     * Row index whose edit icon was last tapped; -1 until a tap happens.
     */
    private int selectedPosition = -1;

    public DataRecordAdapter(Activity context, int mode) {
        this.activity = context;
        this.mode = mode;
    }

    public void addRecord(byte[] data) {
        // With five records the oldest (index 4) is dropped before inserting, so the size stays at
        // five: A,B,C,D,E plus F gives F,A,B,C,D.
        if (records.size() == 5) {
            records.remove(4);
        }
        records.add(0, new Record(data));
        notifyDataSetChanged();
    }

    @Override
    public Record getItem(int i) {
        return (Record)records.get(i);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {
        RecordViewHolder holder;
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.ble_data_record_item, null);
            holder = new RecordViewHolder();
            holder.titleView = convertView.findViewById(R.id.ble_titleTV);
            holder.hexView = convertView.findViewById(R.id.ble_hexTV);
            holder.iconView = convertView.findViewById(R.id.ble_editIV);
            convertView.setTag(holder);
        } else {
            holder = (RecordViewHolder)convertView.getTag();
        }

        final Record record = getItem(i);
        String text = "0x" + record.getHexData();
        if (mode != 1) {
            // 附加数据的文本形式
            text += "/" + new String(record.data);
        }
        holder.titleView.setText(text);
        holder.hexView.setText(record.getTimeText());
        holder.iconView.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        // 设置写入图标点击事件
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("DataRecordAdapter", "Edit write data");
                selectedPosition = i;
                Intent intent = new Intent(activity, HexInputActivity.class);
                intent.putExtra("extra_hex_string", record.getHexData());
                // The edit result returns to the activity under request code 66;
                // updateSelectedData applies it to the stored row.
                activity.startActivityForResult(intent, 66);
            }
        });
        return convertView;
    }

    public void updateSelectedData(String data) {
        if (selectedPosition != -1) {
            // Replaces the bytes with the parsed hex and restamps the time, so the row shows when
            // it was edited.
            getItem(selectedPosition).data = HexUtil.hexToBytes(data);
            getItem(selectedPosition).timestamp = System.currentTimeMillis();
            notifyDataSetChanged();
        }
    }

    /**
     * 数值记录
     * */
    public class Record {
        byte[] data;
        long timestamp;

        Record(byte[] data) {
            this.data = data;
            this.timestamp = System.currentTimeMillis();
        }

        public byte[] getData() {
            return this.data;
        }

        String getHexData() {
            String hex = HexUtil.toHexString(data);
            // Removes any spaces from HexUtil's output so the title reads as one run, e.g.
            // "0x0A1B".
            return hex.replaceAll(" ", "");
        }

        String getTimeText() {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
            // Formats in the device locale, e.g. 14:03:07.125.
            return format.format(new Date(timestamp));
        }

        public void refreshTimestamp() {
            timestamp = System.currentTimeMillis();
        }
    }

    private class RecordViewHolder {
        TextView hexView;
        ImageView iconView;
        TextView titleView;
    }
}
