package db;

import app.firmware2.ImageHeader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a history table of ImageHeader records keyed by their name. upsert updates the row whose
 * data column equals the name, or inserts a new row if there is none. loadRecent returns up to ten
 * rows for one ui_type and text flag, newest time first. The fields map as type to ui_type, size
 * to time, name to data and valid to isAscii.
 */
public class TxHistoryDatabase {

    private DatabaseHelper dbHelper;

    private SQLiteDatabase database;


    public TxHistoryDatabase(Context context) {
        dbHelper = new DatabaseHelper(context);

        database = dbHelper.getWritableDatabase();
    }

    public static void saveRecord(Context context, ImageHeader info) {
        TxHistoryDatabase db = new TxHistoryDatabase(context);
        db.upsert(info);
        db.close();
    }

    public void close() {
        database.close();
        // Closes both the connection and the helper.
        dbHelper.close();
    }


    public void upsert(ImageHeader info) {
        ContentValues contents = new ContentValues();
        contents.put("ui_type", info.type);
        contents.put("time", info.size);
        contents.put("data", info.name);
        contents.put("isAscii", info.valid ? 1 : 0);

        // Looking up by name makes the name act as a unique key; when several rows match, only the
        // first is updated.
        Cursor cursor = database.rawQuery("select * from table_tx_history where data = ?", new String[]{info.name});
        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            database.update("table_tx_history", contents, "id=?", new String[]{String.valueOf(id)});
        } else {
            database.insert("table_tx_history", null, contents);
        }
        cursor.close();
    }

    public List loadRecent(int uiType, boolean isTxt) {
        List results = new ArrayList<>();

        String sql = "select * from table_tx_history where isAscii = ? and ui_type = ? order by time desc";
        Cursor cursor = database.rawQuery(sql, new String[]{isTxt ? "1" : "0", String.valueOf(uiType)});
        // The size check caps the list at ten; for example, with 14 matching rows only the first
        // ten in time order are returned.
        while (cursor.moveToNext() && results.size() < 10) {
            ImageHeader info = new ImageHeader();
            // type and valid are taken from the arguments, since the query has already filtered on
            // those columns.
            info.type = uiType;
            info.size = cursor.getLong(cursor.getColumnIndex("time"));
            info.name = cursor.getString(cursor.getColumnIndex("data"));
            info.valid = isTxt;
            results.add(info);
        }
        cursor.close();
        return results;
    }
}
