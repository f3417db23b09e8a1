/*
 * Defines the content URI and SQLite schema for a table that records device ids alone, one row per
 * device, removed when the device is deleted.
 */
package com.telvilix.content;

import android.net.Uri;

public interface NotificationReceiptsTable
{
	String TABLE_NAME = "notification_receipts";

	Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

	String DEVICE_ID_FKEY = "device_id_fkey";
	String ROW_ID = "_id";

	/**
	 * The UNIQUE clause drops a repeated device id, so the table never holds more than one row per
	 * device.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
								  + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
								  + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE"
								  + ")";
}
