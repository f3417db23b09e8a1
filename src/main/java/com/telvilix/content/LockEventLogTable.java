/*
 * Declares the lock_event_logs table, which holds log records per device and zwave_devices row and
 * is tied to both tables through cascading foreign keys.
 */
package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface LockEventLogTable {

	public static final String TABLE_NAME = "lock_event_logs";

	public static final Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/"+TABLE_NAME);

	public static final String ROW_ID = BaseColumns._ID;
	public static final String RECORD_NUMBER = "record_number";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String ZWAVE_NODE_ID_FKEY = "zwave_node_id_fkey";
	public static final String TIMESTAMP = "timestamp";
	public static final String EVENT_DESCRIPTION = "event_desc";
	/**
	 * An INTEGER ordering key kept beside the TEXT timestamp; rows inserted without it all share
	 * 0.
	 */
	public static final String TIMESTAMP_SORT = "timestamp_sort";
	public static final String USER_ID = "user_id";
	
	/**
	 * Leaving out any of the six NOT NULL columns drops the whole insert silently. A record
	 * matching an existing node, device, timestamp and record number is ignored, so re-importing
	 * the same log adds no rows. The composite reference requires (_id, device_id_fkey) to be the
	 * primary key of zwave_devices or covered by a unique index there.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			RECORD_NUMBER + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
			DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " +
			ZWAVE_NODE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " +
			TIMESTAMP + " TEXT NOT NULL ON CONFLICT IGNORE, " +
			EVENT_DESCRIPTION + " TEXT NOT NULL ON CONFLICT IGNORE, " +
			TIMESTAMP_SORT + " INTEGER DEFAULT 0, " +
			USER_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
			"FOREIGN KEY (" + DEVICE_ID_FKEY + ")" +
			" REFERENCES devices (device_id)" +
			" ON DELETE CASCADE, " +
			"FOREIGN KEY (" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY +  ")" +
			" REFERENCES zwave_devices (_id, device_id_fkey)" +
			" ON DELETE CASCADE, " +
			"UNIQUE (" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ", " + TIMESTAMP + ", " + RECORD_NUMBER + ")" +
			" ON CONFLICT IGNORE)";
}
