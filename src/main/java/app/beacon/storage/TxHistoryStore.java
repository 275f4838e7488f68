/*
 * Keeps up to ten recent ImageHeader records per kind in table_tx_history, using a writable
 * database opened in the constructor and released by close(). It stores type as ui_type, size as
 * time, name as data and valid as isAscii.
 */
package app.beacon.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.firmware2.ImageHeader;

import java.util.ArrayList;
import java.util.List;

public class TxHistoryStore
{
	private BeaconDbHelper helper;
	private SQLiteDatabase db;

	public TxHistoryStore(Context context)
	{
		helper = new BeaconDbHelper(context);
		db = helper.getWritableDatabase();
	}

	public void close()
	{
		db.close();
		helper.close();
	}

	public void save(ImageHeader header)
	{
		ContentValues cv = new ContentValues();
		cv.put("ui_type", header.type);
		cv.put("time", header.size);
		cv.put("data", header.name);
		cv.put("isAscii", header.valid ? 1 : 0);

		// A row with the same data value is updated in place, so one name never gets a second row
		// through this method.
		Cursor c = db.rawQuery("select * from table_tx_history where data = ?", new String[] {header.name});
		if (c.moveToFirst())
		{
			long existingId = c.getLong(c.getColumnIndex("id"));
			db.update("table_tx_history", cv, "id=?", new String[] {String.valueOf(existingId)});
		}
		else
			db.insert("table_tx_history", null, cv);

		c.close();
	}

	public List loadHistory(int uiType, boolean ascii)
	{
		List list = new ArrayList<>();
		String sql = "select * from table_tx_history where isAscii = ? and ui_type = ? order by time desc";
		Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(ascii ? 1 : 0), String.valueOf(uiType)});
		// Rows come newest time first, and the loop stops after ten headers.
		while (cursor.moveToNext() && list.size() < 10)
		{
			ImageHeader header = new ImageHeader();
			header.type = uiType;
			header.size = cursor.getLong(cursor.getColumnIndex("time"));
			header.name = cursor.getString(cursor.getColumnIndex("data"));
			// The header takes the query flag rather than reading the column, which matches
			// because only rows with that flag are selected.
			header.valid = ascii;
			list.add(header);
		}

		cursor.close();
		return list;
	}
}
