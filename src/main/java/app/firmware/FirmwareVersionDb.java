/*
 * Stores firmware revision records in tc_firmware_revision_info, one row per key in
 * model_number_string. save updates the row when the key exists and inserts one otherwise. query
 * parses the stored JSON with FwRevisionInfo.parse and then overlays the file path, OAD type and
 * reboot flag from their own columns. An instance opens a writable database in its constructor and
 * holds it until close. load wraps open, query and close for a single lookup.
 */
package app.firmware;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.firmware2.FwRevisionInfo;

import app.update.FileLogger;

import ble.oad.OadType;

/**
 * @DESC    : 固件版本信息数据库
 **/
public class FirmwareVersionDb {

    private FirmwareDbHelper dbHelper;
    private SQLiteDatabase database;

    public FirmwareVersionDb(Context context) {
        dbHelper = new FirmwareDbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * 根据型号编号数据库里面获取固件版本信息
     * */
    public static FwRevisionInfo load(Context context, String modelNumberString) {
        FirmwareVersionDb db = new FirmwareVersionDb(context);
        FwRevisionInfo ri = db.query(modelNumberString);
        db.close();
        return ri;
    }

    public void close() {
        database.close();
        dbHelper.close();
    }

    public void save(FwRevisionInfo fwRevision) {
        ContentValues values = new ContentValues();
        values.put("oad_filepath", fwRevision.savedPath);
        values.put("json_info", fwRevision.rawJson);
        // Stored as the enum ordinal and mapped back by position in query, so reordering the
        // OadType constants changes what stored rows mean.
        values.put("oad_type", fwRevision.oadType.ordinal());
        values.put("oad_reboot", fwRevision.needRebootToOad ? 1 : 0);

        // The row key is the checksum field; query later copies the key back into checksum.
        Cursor cursor = database.rawQuery("select * from tc_firmware_revision_info where model_number_string = ?", new String[]{fwRevision.checksum});
        if (cursor.moveToFirst()) {
            // update returns the number of rows changed, which is logged.
            int ret_id = database.update("tc_firmware_revision_info", values, "model_number_string = ?", new String[]{fwRevision.checksum});
            FileLogger.logInfo("FwVersionDB", "update() - " + ret_id + " 更新固件版本信息：" + fwRevision);
        } else {
            values.put("model_number_string", fwRevision.checksum);
            long ret_id = database.insert("tc_firmware_revision_info", null, values);
            FileLogger.logInfo("FwVersionDB", "insert() - " + ret_id + " 新增固件版本信息：" + fwRevision);
        }
        cursor.close();
    }

    public FwRevisionInfo query(String model_number_string) {
        FwRevisionInfo fw = null;
        Cursor cursor = database.rawQuery("select * from tc_firmware_revision_info where model_number_string = ?", new String[]{model_number_string});
        if (cursor.moveToFirst()) {
            String json_info = cursor.getString(cursor.getColumnIndex("json_info"));
            fw = FwRevisionInfo.parse(json_info);
            // A null parse result leaves fw null, so the column values are skipped and null is
            // returned.
            if (fw != null) {
                fw.checksum = model_number_string;
                fw.savedPath = cursor.getString(cursor.getColumnIndex("oad_filepath"));
                fw.oadType = OadType.values()[cursor.getInt(cursor.getColumnIndex("oad_type"))];
                fw.needRebootToOad = cursor.getInt(cursor.getColumnIndex("oad_reboot")) != 0;
            }
        } else {
            // No row for this key; the method returns null.
            Log.e("FwVersionDB", "######### " + model_number_string);
        }
        cursor.close();
        return fw;
    }
}
