/*
 * Declares the table of scene actions per device, giving its content URI, column names and a
 * CREATE_TABLE whose rows are deleted along with their devices row.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixSceneActionsTable {

	public final static Uri CONTENT_URI = Uri
			.parse("content://net.alula.android.SYSTEM_CONTENT/helix_scene_actions");
	public final static String TABLE_NAME = "helix_scene_actions";

	public final static String DEVICE_ID_FKEY = "device_id_fkey";
	public final static String ACTION_ID = "_id";
	public final static String ACTION_TYPE = "action_type";
	public final static String ACTION_DATA = "action_data";

	/**
	 * (_id, device_id_fkey) is unique with IGNORE. The same action id may exist under two devices,
	 * but a repeat under one device is dropped and the first row's action_data is kept.
	 * action_data defaults to the text '{}'.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + ACTION_ID
			+ " INTEGER NOT NULL ON CONFLICT IGNORE" + ", " + DEVICE_ID_FKEY
			+ " TEXT NOT NULL ON CONFLICT IGNORE" + ", " + ACTION_TYPE
			+ " TEXT NOT NULL ON CONFLICT IGNORE" + ", " + ACTION_DATA
			+ " TEXT DEFAULT '{}'" + ", FOREIGN KEY (" + DEVICE_ID_FKEY
			+ ") REFERENCES " + DevicesTable.TABLE_NAME + " ("
			+ DevicesTable.DEVICE_ID + ") " + "ON DELETE CASCADE" + ", UNIQUE ("
			+ ACTION_ID + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
			+ ")";
}
