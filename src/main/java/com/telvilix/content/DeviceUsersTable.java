/*
 * Declares a link table that pairs a device_id with a user api_id, with each link keyed by its own
 * text _id. It gives the content URI and the CREATE_TABLE for that table.
 */
package com.telvilix.content;

import android.net.Uri;

/**
 * API Device User Data Table
 */
public interface DeviceUsersTable {

	public final static Uri CONTENT_URI = Uri
			.parse("content://net.alula.android.SYSTEM_CONTENT/device_users");
	public final static String TABLE_NAME = "device_users";

	// columns
	public static final String API_ID = "_id";

	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String USER_ID_FKEY = "user_id_fkey";

	/**
	 * The UNIQUE pair uses REPLACE, so inserting a stored device/user pair deletes the old row and
	 * keeps the new one with its new _id. Deleting either the devices row or the users row removes
	 * the link through the cascades.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ " ("
			+ API_ID
			+ " TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE"
			+ ", "
			+ DEVICE_ID_FKEY
			+ " TEXT NOT NULL ON CONFLICT IGNORE"
			+ ", "
			+ USER_ID_FKEY
			+ " TEXT NOT NULL ON CONFLICT IGNORE"
			+ ", "
			+ "FOREIGN KEY ("
			+ DEVICE_ID_FKEY
			+ ") REFERENCES "
			+ DevicesTable.TABLE_NAME
			+ " (" + DevicesTable.DEVICE_ID + ") " + "ON DELETE CASCADE" + ", "
			+ "FOREIGN KEY (" + USER_ID_FKEY + ") REFERENCES "
			+ "users" + " (" + "api_id" + ") "
			+ "ON DELETE CASCADE" + ", " + "UNIQUE (" + DEVICE_ID_FKEY + ", "
			+ USER_ID_FKEY + ") ON CONFLICT REPLACE" + ")";
}
