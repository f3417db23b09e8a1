/*
 * Declares the table of scene triggers per device, giving its content URI, column names and
 * CREATE_TABLE. Its rows are removed along with their devices row by the cascading foreign key.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixSceneTriggersTable {

	public final static Uri CONTENT_URI = Uri
			.parse("content://net.alula.android.SYSTEM_CONTENT/helix_scene_triggers");
	public final static String TABLE_NAME = "helix_scene_triggers";

	public final static String DEVICE_ID_FKEY = "device_id_fkey";
	public final static String TRIGGER_ID = "_id";
	public final static String TRIGGER_TYPE = "trigger_type";
	/**
	 * not_trigger, conditional and ignore_conditions are integers that default to 0 when an insert
	 * omits them.
	 */
	public final static String NOT_TRIGGER = "not_trigger";
	public final static String CONDITIONAL = "conditional";
	public final static String IGNORE_CONDITIONS = "ignore_conditions";
	public final static String TRIGGER_DATA = "trigger_data";

	/**
	 * Because (_id, device_id_fkey) is UNIQUE with IGNORE, re-inserting a trigger to change it
	 * leaves the old row untouched, so changes need an UPDATE. A null _id, device_id_fkey or
	 * trigger_type also drops the insert silently.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + TRIGGER_ID
			+ " INTEGER NOT NULL ON CONFLICT IGNORE" + ", " + DEVICE_ID_FKEY
			+ " TEXT NOT NULL ON CONFLICT IGNORE" + ", " + TRIGGER_TYPE
			+ " TEXT NOT NULL ON CONFLICT IGNORE" + ", " + NOT_TRIGGER
			+ " INTEGER DEFAULT 0" + ", " + CONDITIONAL + " INTEGER DEFAULT 0"
			+ ", " + IGNORE_CONDITIONS + " INTEGER DEFAULT 0" + ", "
			+ TRIGGER_DATA + " TEXT DEFAULT '{}'" + ", FOREIGN KEY ("
			+ DEVICE_ID_FKEY + ") REFERENCES " + DevicesTable.TABLE_NAME
			+ " (" + DevicesTable.DEVICE_ID + ") " + "ON DELETE CASCADE"
			+ ", UNIQUE (" + TRIGGER_ID + ", " + DEVICE_ID_FKEY
			+ ") ON CONFLICT IGNORE" + ")";
}
