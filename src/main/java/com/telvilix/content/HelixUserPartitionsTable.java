/*
 * Defines the column names, content URI and SQLite schema for the link between a device's users
 * and its partitions, one row per device, partition and user number. The user-configuration table
 * points its composite foreign key at this triple, so its rows depend on the links stored here.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixUserPartitionsTable
{
	String TABLE_NAME = "helix_user_partitions";

	Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

	String DEVICE_ID_FKEY = "device_id_fkey";
	String PARTITION_INDEX_FKEY = "partition_index_fkey";
	String USER_NUMBER_FKEY = "user_number_fkey";
	String ROW_ID = "_id";

	/**
	 * A row missing a device id or user number is silently skipped, and a repeated triple is
	 * dropped. Partition index defaults to 0. Deleting the device, the partition or the user
	 * cascades to these rows.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
								  + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
								  + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
								  + PARTITION_INDEX_FKEY + " INTEGER DEFAULT 0, "
								  + USER_NUMBER_FKEY + " INTEGER NOT NULL ON CONFLICT IGNORE, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ", " + PARTITION_INDEX_FKEY + ") REFERENCES " + HelixPartitionsTable.TABLE_NAME + " (" + DEVICE_ID_FKEY + ", " + HelixPartitionsTable.PARTITION_INDEX + ") ON DELETE CASCADE, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ", " + USER_NUMBER_FKEY + ") REFERENCES helix_users (device_id_fkey, user_number) ON DELETE CASCADE, "
								  + "UNIQUE (" + DEVICE_ID_FKEY + ", " + PARTITION_INDEX_FKEY + ", " + USER_NUMBER_FKEY + ") ON CONFLICT IGNORE"
								  + ")";
}
