/*
 * Creates and migrates the SQLite database that the key, seekbar and history classes open.
 * onCreate builds the full version-5 schema in one pass and seeds fixed rows for keys and
 * seekbars. onUpgrade replays each version step from the old version up to the new one. A schema
 * change therefore has to be made in both places and paired with a raise of VERSION.
 */
package db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DatabaseHelper extends SQLiteOpenHelper {
    // 定义数据库版本
    private final static int VERSION = 5;

    DatabaseHelper(Context context) {
        super(context, "data_trans", null, VERSION);
    }

    // 数据库第一次创建时onCreate会被调用
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS [table_keys] (" +
                "[id] INTEGER primary key autoincrement," +
                "[button_index] INTEGER," +
                "[down_data] TEXT," +
                "[up_data] TEXT," +
                "[isSet] INTEGER," +
                "[isRocker] INTEGER," +
                "[name] TEXT);");
        // Seeds 16 unset key rows with button_index 0 to 15. Updates in KeysDatabase match on
        // button_index, so an index with no seeded row is never stored.
        for (int i = 0; i < 16; i++) {
            db.execSQL("insert into table_keys (button_index,down_data,up_data,isSet,isRocker) values(?,?,?,?,?)", new Object[]{i, null, null, 0, 0});
        }

        db.execSQL("CREATE TABLE IF NOT EXISTS [table_seekbars] (" +
                "[id] INTEGER primary key autoincrement," +
                "[seekbar_index] INTEGER," +
                "[min] TEXT," +
                "[max] TEXT," +
                "[isSet] INTEGER);");
        // Seeds five unset seekbar rows, indexes 0 to 4, with the default range text "0" to "64".
        for (int i = 0; i < 5; i++) {
            db.execSQL("insert into table_seekbars (seekbar_index,min,max,isSet) values(?,?,?,?)", new Object[]{i, "0", "64", 0});
        }

        // 创建数据库后,对数据库的操作
        db.execSQL("CREATE TABLE IF NOT EXISTS [table_tx_history] (" +
                "[id] INTEGER primary key autoincrement," +
                "[time] INTEGER," +
                "[data] TEXT," +
                "[isAscii] INTEGER, " +
                "[ui_type] INTEGER);");

        // Uses the same definition as upgrade step 4, so fresh and upgraded databases end up
        // alike.
        db.execSQL("CREATE TABLE IF NOT EXISTS [tc_firmware_revision_info] (" +
                "[id] INTEGER primary key autoincrement," +
                "[model_number_string] TEXT," +
                "[oad_type] INTEGER," +
                "[oad_reboot] INTEGER," +
                "[oad_filepath] TEXT, " +
                "[json_info] TEXT);");
    }

    // 数据库版本升高时调用onUpgrade,逐个版本升级
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("DBHelper", "onUpgrade() - " + oldVersion + "->" + newVersion);

        // The pre-increment starts at oldVersion+1 and stops at newVersion inclusive. For example,
        // going from 2 to 5 runs cases 3, 4 and 5 in that order, so each step builds on the ones
        // before it.
        for (int i = oldVersion; (++i) <= newVersion;) {
            switch (i) {
            case 2:
                // Version 2 created the history table without ui_type; case 3 adds that column, so
                // an upgraded table matches the one onCreate builds.
                db.execSQL("CREATE TABLE IF NOT EXISTS [table_tx_history] (" +
                        "[id] INTEGER primary key autoincrement," +
                        "[time] INTEGER," +
                        "[data] TEXT," +
                        "[isAscii] INTEGER);");
                break;

            case 3:
                // ALTER has no IF NOT EXISTS guard here; it relies on step 2 having made the table
                // without this column.
                db.execSQL("alter table [table_tx_history] add column [ui_type] integer");
                break;

            case 4:
                db.execSQL("CREATE TABLE IF NOT EXISTS [tc_firmware_revision_info] (" +
                        "[id] INTEGER primary key autoincrement," +
                        "[model_number_string] TEXT," +
                        "[oad_type] INTEGER," +
                        "[oad_reboot] INTEGER," +
                        "[oad_filepath] TEXT, " +
                        "[json_info] TEXT);");
                break;

            case 5:
                // Adds the label column that KeysDatabase.loadAll reads and updateName writes.
                db.execSQL("alter table [table_keys] add column [name] text");
                break;

            default:
                break;
            }
        }
    }
}
