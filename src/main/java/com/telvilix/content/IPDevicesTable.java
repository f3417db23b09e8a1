/*
 * Declares the ip_devices table, with one row per IP address, optionally tied to a mac_devices row
 * whose deletion cascades to it.
 */
package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface IPDevicesTable {

	public static final String TABLE_NAME = "ip_devices";
	
	public static final Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/"+TABLE_NAME);
	 
	public static final String ROW_ID = BaseColumns._ID;
	public static final String IP_ADDRESS = "ipAddress";
	public static final String MAC_ADDRESS_FKEY = "macAddress_fkey";
	public static final String REACHABLE = "reachable";

	/**
	 * An insert with a duplicate or NULL ipAddress is dropped silently. _id has no AUTOINCREMENT,
	 * so a freed highest id can be reused.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			ROW_ID + " INTEGER PRIMARY KEY, " +
			IP_ADDRESS + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
			MAC_ADDRESS_FKEY + " TEXT COLLATE NOCASE, " +
			REACHABLE + " INTEGER DEFAULT 0, " +
			"FOREIGN KEY (" + MAC_ADDRESS_FKEY + ")" +
			" REFERENCES mac_devices (macAddress)" +
			" ON DELETE CASCADE)";
}
