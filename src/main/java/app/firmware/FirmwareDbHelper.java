/*
 * Opens the "base_db" SQLite database at schema version 5 and creates the firmware revision table
 * when the database is first created. onUpgrade only logs the two versions, so an existing
 * database keeps its current schema when the version number rises.
 */
package app.firmware;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 固件版本信息数据库帮助类
 * */
class FirmwareDbHelper extends SQLiteOpenHelper {

    FirmwareDbHelper(Context context) {
        super(context, "base_db", null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // model_number_string has no unique constraint; FirmwareVersionDb.save keeps one row per
        // key by updating before it inserts.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS [tc_firmware_revision_info] " +
                "([id] INTEGER primary key autoincrement," +
                "[model_number_string] TEXT," +
                "[oad_type] INTEGER," +
                "[oad_reboot] INTEGER," +
                "[oad_filepath] TEXT, " +
                "[json_info] TEXT);" );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("DBHelper", "onUpgrade() - " + oldVersion + "->" + newVersion);
    }
}
