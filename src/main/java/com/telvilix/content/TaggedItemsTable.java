/*
 * Defines the column names, content URI and SQLite schema that attach tags to items of a device
 * for a given user, each with an enabled flag and a sort order. Rows are removed through cascading
 * foreign keys when their device, their tag or their partition is deleted.
 */
package com.telvilix.content;

import android.net.Uri;

public interface TaggedItemsTable
{
	String TABLE_NAME = "tagged_items";

	Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

	String DEVICE_ID_FKEY = "device_id_fkey";
	/**
	 * The constant ends in FKEY, but the column it names is user_id and the schema declares no
	 * foreign key on it.
	 */
	String USER_ID_FKEY = "user_id";
	String TAG_ID_FKEY = "tag_id_fkey";
	String ITEM_TYPE = "item_type";
	String ITEM_ID = "item_id";
	String PARTITION_INDEX_FKEY = "partition_index_fkey";
	String ENABLED = "enabled";
	String SORT_ORDER = "sort_order";
	String ROW_ID = "_id";

	/**
	 * Uniqueness covers device, user, tag, item type and item id but not the partition, so the
	 * same item tagged again under another partition is dropped. Partition index defaults to 0,
	 * which under foreign key enforcement needs partition 0 of that device to exist. Enabled and
	 * sort_order both start at 1.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
								  + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
								  + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
								  + USER_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
								  + TAG_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
								  + ITEM_TYPE + " TEXT NOT NULL ON CONFLICT IGNORE, "
								  + ITEM_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
								  + PARTITION_INDEX_FKEY + " INTEGER DEFAULT 0, "
								  + ENABLED + " INTEGER DEFAULT 1, "
								  + SORT_ORDER + " INTEGER DEFAULT 1, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE, "
								  + "FOREIGN KEY (" + TAG_ID_FKEY + ") REFERENCES tags (tag_id) ON DELETE CASCADE, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ", " + PARTITION_INDEX_FKEY + ") REFERENCES " + HelixPartitionsTable.TABLE_NAME + " (" + DEVICE_ID_FKEY + ", " + HelixPartitionsTable.PARTITION_INDEX + ") ON DELETE CASCADE, "
								  + "UNIQUE (" + DEVICE_ID_FKEY + ", " + USER_ID_FKEY + ", " + TAG_ID_FKEY + ", " + ITEM_TYPE + ", " + ITEM_ID + ") ON CONFLICT IGNORE"
								  + ")";
}
