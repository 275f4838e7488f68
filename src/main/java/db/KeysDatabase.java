package db;

import app.ble.model.KeyInfo;

import app.ble.util.LogUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the 16 seeded key rows of table_keys, each found by button_index. loadAll turns
 * the rows into KeyInfo objects, and saveKey writes back two data strings and two flags.
 * updateName, reached through renameKey, writes only the label column. Each instance opens a
 * writable database in its constructor, and the caller closes it.
 */
public class KeysDatabase {

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    public KeysDatabase(Context context) {
        dbHelper = new DatabaseHelper(context);

        // Opening the database here creates or upgrades it through DatabaseHelper on first use.
        database = dbHelper.getWritableDatabase();
    }

    private void updateName(int key, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);

        // count is the number of rows changed, which is 0 when no row has that index.
        int count = database.update("table_keys", values, "button_index = ?", new String[]{String.valueOf(key)});
        LogUtils.logError("KeysDB", "updateName() - idx=" + key + ", name=" + name + ", r=" + count);
    }

    public static void renameKey(Context context, int idx, String name) {
        // Opens, updates and closes its own connection, for one-off renames.
        KeysDatabase db = new KeysDatabase(context);
        db.updateName(idx, name);
        db.close();
    }

    public void close() {
        database.close();
    }


    public List loadAll() {
        Cursor cursor = database.rawQuery("select * from table_keys", null);

        if (cursor != null) {
            List models = new ArrayList();

            while (cursor.moveToNext()) {
                KeyInfo key = new KeyInfo();
                key.setIndex(cursor.getInt(cursor.getColumnIndex("button_index")));
                // down_data and up_data go into name and description, while the label comes from
                // the name column.
                key.setName(cursor.getString(cursor.getColumnIndex("down_data")));
                key.setDescription(cursor.getString(cursor.getColumnIndex("up_data")));
                key.setActive(cursor.getInt(cursor.getColumnIndex("isSet")) != 0);
                key.setEditable(cursor.getInt(cursor.getColumnIndex("isRocker")) != 0);
                key.setLabel(cursor.getString(cursor.getColumnIndex("name")));
                models.add(key);
            }

            cursor.close();
            return models;
        }

        return null;
    }


    public void saveKey(KeyInfo key) {
        // The name column is left untouched, so a label set through renameKey survives later
        // saves; an index without a seeded row updates nothing.
        String sql = "update table_keys set down_data = ?, up_data = ?, isSet = ?, isRocker = ? where button_index = ?";
        database.execSQL(sql, new Object[]{key.getName(), key.getDescription(),
                key.isActive() ? 1 : 0, key.isEditable() ? 1 : 0, key.getIndex()});
    }
}
