package db;

import app.ble.model.Settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads and saves the five seeded seekbar rows of table_seekbars as Settings objects, matched by
 * seekbar_index. The constructor opens a writable database, which the caller closes after use.
 */
public class SeekbarDatabase {

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    public SeekbarDatabase(Context context) {
        dbHelper = new DatabaseHelper(context);

        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        database.close();
    }


    public List loadAll() {
        Cursor cursor = database.rawQuery("select * from table_seekbars", null);

        if (cursor != null) {
            List models = new ArrayList();

            while (cursor.moveToNext()) {
                Settings setting = new Settings();
                // The row index is kept in the Settings value field, and saveSeekbar reads it back
                // from there to find the row.
                setting.setValue(cursor.getInt(cursor.getColumnIndex("seekbar_index")));
                setting.setMinText(cursor.getString(cursor.getColumnIndex("min")));
                setting.setMaxText(cursor.getString(cursor.getColumnIndex("max")));
                setting.setEnabled(cursor.getInt(cursor.getColumnIndex("isSet")) != 0);
                models.add(setting);
            }

            cursor.close();
            return models;
        }

        return null;
    }


    public void saveSeekbar(Settings seekbar) {
        String sql = "update table_seekbars set min = ?, max = ?, isSet = ? where seekbar_index = ?";
        // The range bounds are stored as text, and the row to change is picked by the index
        // returned from getValue.
        database.execSQL(sql, new Object[]{String.valueOf(seekbar.getMinText()), String.valueOf(seekbar.getMaxText()),
                seekbar.isEnabled() ? 1 : 0, seekbar.getValue()});
    }
}
