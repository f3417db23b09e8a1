/*
 * Defines the column names, content URI and SQLite schema for a log of tagged, timestamped
 * messages keyed by an auto-incremented id.
 */
package com.telvilix.content;

import android.net.Uri;

public interface LogTable
{
	String TABLE_NAME = "log";

	Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

	String TAG = "tag";
	String MESSAGE = "message";
	String TIMESTAMP = "timestamp";
	String ROW_ID = "_id";

	/**
	 * A row missing the tag, message or timestamp is silently skipped. NOCASE makes comparisons
	 * and sorting on tag and message ignore ASCII letter case.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
								  + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
								  + TAG + " TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, "
								  + MESSAGE + " TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, "
								  + TIMESTAMP + " INTEGER NOT NULL ON CONFLICT IGNORE"
								  + ")";
}
