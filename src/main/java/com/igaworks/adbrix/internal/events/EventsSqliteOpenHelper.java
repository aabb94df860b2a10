/*
 * Opens the events database file at schema version 1 and creates the Events table from the SQL
 * that EventsTable builds. An upgrade and a downgrade both drop the table and recreate it, so
 * stored events are lost on any version change.
 */
package com.igaworks.adbrix.internal.events;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.util.StringUtils;

public final class EventsSqliteOpenHelper extends SQLiteOpenHelper {
	public final EventsTable table;
	public final Logger logger = Adbrix.getInstance().getLogger();
	
	public EventsSqliteOpenHelper(Context context) {
		// SQLiteOpenHelper compares this version with the one stored in the file to choose between
		// onCreate, onUpgrade and onDowngrade.
		super(context, "com_igaworks_adbrix_events.db", null, 1);
		table = new EventsTable();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(table.createTableSql());
		logger.v("EventsSqliteOpenHelper", "Events Database onCreate", true);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		logger.v("EventsSqliteOpenHelper", "Events Database onDowngrade", true);

		try {
			String query = StringUtils.join("DROP TABLE IF EXISTS ", "Events");
			db.execSQL(query);
			
			onCreate(db);
			
			// Errors in the drop or recreate are caught and logged, not rethrown, so opening the
			// database goes on after a failure.
			db.setVersion(1);
		} catch(Exception e) {
			logger.e("EventsSqliteOpenHelper", "Events Database onDowngrade failed!", e, true);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {		
			String query = StringUtils.join("DROP TABLE IF EXISTS ", "Events");
			db.execSQL(query);
			
			// Recreates the table directly instead of calling onCreate, so the onCreate log line
			// does not appear on upgrade.
			db.execSQL(table.createTableSql());
			logger.v("EventsSqliteOpenHelper", "Events Database onUpgrade", true);
		} catch(Exception e) {
			logger.e("EventsSqliteOpenHelper", "Events Database onUpgrade failed!", true);
		}
	}
}
