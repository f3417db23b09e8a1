/*
 * Defines the column names, content URI and SQLite schema assigning Z-Wave nodes to partitions of
 * a device, one row per device, partition and node. Each row is removed when its device, its
 * partition or its Z-Wave node is deleted.
 */
package com.telvilix.content;

import android.net.Uri;

public interface ZwavePartitionsTable
{
	String TABLE_NAME = "zwave_partitions";

	Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

	String DEVICE_ID_FKEY = "device_id_fkey";
	String PARTITION_INDEX_FKEY = "partition_index_fkey";
	/**
	 * The column holds a node id matching zwave_devices._id for the same device, through a
	 * composite foreign key.
	 */
	String NODE_ID = "node_id_fkey";
	String ROW_ID = "_id";

	/**
	 * A row missing a device id or node id is skipped, and a repeated device, partition and node
	 * triple is dropped. Partition index defaults to 0.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
								  + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
								  + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
								  + PARTITION_INDEX_FKEY + " INTEGER DEFAULT 0, "
								  + NODE_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ", " + PARTITION_INDEX_FKEY + ") REFERENCES " + HelixPartitionsTable.TABLE_NAME + " (" + DEVICE_ID_FKEY + ", " + HelixPartitionsTable.PARTITION_INDEX + ") ON DELETE CASCADE, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ", " + NODE_ID + ") REFERENCES zwave_devices (" + DEVICE_ID_FKEY + ", _id) ON DELETE CASCADE, "
								  + "UNIQUE (" + DEVICE_ID_FKEY + ", " + PARTITION_INDEX_FKEY + ", " + NODE_ID + ") ON CONFLICT IGNORE"
								  + ")";
}
