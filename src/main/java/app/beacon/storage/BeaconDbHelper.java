/*
 * Opens the SQLite database beacon_db at version 1 and creates the single table table_tx_history.
 * onUpgrade only logs the version change and leaves the schema as it is.
 */
package app.beacon.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class BeaconDbHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "beacon_db";
	private static final int DATABASE_VERSION = 1;

	BeaconDbHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// IF NOT EXISTS makes a repeated create a no-op instead of an SQL error.
		db.execSQL("CREATE TABLE IF NOT EXISTS [table_tx_history] "
					+ "([id] INTEGER primary key autoincrement,"
					+ "[time] INTEGER,"
					+ "[data] TEXT,"
					+ "[isAscii] INTEGER, "
					+ "[ui_type] INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.e("DBHelper",
				"onUpgrade() - " + DATABASE_NAME + ", " + oldVersion + "->" + newVersion);
	}
}
