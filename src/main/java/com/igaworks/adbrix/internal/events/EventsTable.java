/*
 * Builds the CREATE TABLE statement for Events. The columns match the keys EventsDao writes, plus
 * an autoincrement ID and a ci column that insertEvents never fills. log_id is the only NOT NULL
 * column, and IF NOT EXISTS lets the statement run against an existing table.
 */
package com.igaworks.adbrix.internal.events;

import com.igaworks.adbrix.internal.util.StringUtils;

public final class EventsTable {
	public static String createTableSql() {
		return StringUtils.join(
				"CREATE TABLE IF NOT EXISTS ", "Events", " (",
				"ID", " INTEGER PRIMARY KEY AUTOINCREMENT, ",
				"last_firstopen_id", " TEXT, ",
				"last_deeplink_id", " TEXT, ",
				"last_open_id", " TEXT, ",
				"prev_id", " TEXT, ",
				"event_datetime", " TEXT, ",
				"event_group", " TEXT, ",
				"event_name", " TEXT, ",
				"param", " TEXT, ",
				"items", " TEXT, ",
				"session_interval", " TEXT, ",
				"session_length", " TEXT, ",
				"log_id", " TEXT NOT NULL, ",
				"session_id", " TEXT, ",
				"user_snapshot_id", " TEXT, ",
				"user_properties", " TEXT, ",
				"ci", " TEXT",
				")"
				);
	}
}
