/*
 * Declares the scenes table per device, giving its content URI, column names and CREATE_TABLE.
 * action_ids and trigger_ids are text columns defaulting to '[]', and the tags column name comes
 * from Taggable.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixScenesTable extends Taggable {

	public final static Uri CONTENT_URI = Uri
			.parse("content://net.alula.android.SYSTEM_CONTENT/helix_scenes");
	public final static String TABLE_NAME = "helix_scenes";

	public final static String DEVICE_ID_FKEY = "device_id_fkey";
	public final static String SCENE_ID = "_id";
	public final static String SCENE_ALT_ID = "alt_id";
	public final static String SCENE_NAME = "scene_name";
	public final static String ACTIVE = "active";
	/**
	 * Defaults to -1, so a row inserted without it can be told apart from one explicitly set to 0,
	 * while active defaults to 0.
	 */
	public final static String DESIRED_ACTIVE = "desired_active";
	public final static String ACTION_IDS = "action_ids";
	public final static String TRIGGER_IDS = "trigger_ids";
	public final static String UPDATED = "updated";

	/**
	 * Two unique keys apply, each with IGNORE, so a scene is dropped if its device already has the
	 * same _id or the same alt_id. For example, if device D holds a scene with _id 3 and alt_id 7,
	 * inserting _id 4 with alt_id 7 for D is skipped, but the same insert for another device is
	 * stored. scene_name is required and compares ignoring ASCII case.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + SCENE_ID
			+ " INTEGER NOT NULL ON CONFLICT IGNORE" + ", " + SCENE_ALT_ID
			+ " INTEGER NOT NULL ON CONFLICT IGNORE" + ", " + DEVICE_ID_FKEY
			+ " TEXT NOT NULL ON CONFLICT IGNORE" + ", " + SCENE_NAME
			+ " TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE" + ", "
			+ ACTIVE + " INTEGER DEFAULT 0" + ", " + DESIRED_ACTIVE
			+ " INTEGER DEFAULT -1" + ", " + ACTION_IDS + " TEXT DEFAULT '[]'"
			+ ", " + TRIGGER_IDS + " TEXT DEFAULT '[]'" + ", " + TAGS
			+ " TEXT DEFAULT '[]'" + ", " + UPDATED
			+ " INTEGER DEFAULT 0" + ", FOREIGN KEY (" + DEVICE_ID_FKEY
			+ ") REFERENCES " + DevicesTable.TABLE_NAME + " ("
			+ DevicesTable.DEVICE_ID + ") " + "ON DELETE CASCADE" + ", UNIQUE ("
			+ DEVICE_ID_FKEY + ", " + SCENE_ID
			+ ") ON CONFLICT IGNORE" + " UNIQUE (" + DEVICE_ID_FKEY
			+ ", " + SCENE_ALT_ID + ") ON CONFLICT IGNORE" + ")";
}
