/*
 * Declares the schema of the helix_users table: a content URI under the shared provider authority,
 * one constant per column name, and the CREATE TABLE string that gives each column its type and
 * default. Each row points at a devices row and a users row through foreign keys that cascade on
 * delete. A device may hold a given user_number only once, and most columns are integer flags that
 * default to 0.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixUsersTable {

	public static final String TABLE_NAME = "helix_users";
	
	/**
	 * The URI's only path segment is TABLE_NAME, so renaming the table changes this URI as well.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/"+TABLE_NAME);

	/**
	 * Spelled out as "_id" rather than taken from BaseColumns._ID, which holds the same value.
	 * Unlike the integer _id columns of the other tables, it is declared TEXT, so it is not an
	 * alias of SQLite's rowid.
	 */
	public static final String HELIX_USER_ID = "_id";
	public static final String API_USER_ID = "api_user_id";
	public static final String USERNAME = "username";
	public static final String API_FIRST_NAME = "first_name";
	public static final String API_LAST_NAME = "last_name";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String USER_NUMBER = "user_number";
	public static final String FOB_ID_FKEY = "fob_id_fkey";
	public static final String CAN_ARM_LEVEL_1 = "can_arm_level_1";
	public static final String CAN_ARM_LEVEL_2 = "can_arm_level_2";
	public static final String CAN_ARM_LEVEL_3 = "can_arm_level_3";
	public static final String CAN_ARM_LEVEL_4 = "can_arm_level_4";
	public static final String CAN_ARM_LEVEL_5 = "can_arm_level_5";
	public static final String CAN_ARM_LEVEL_6 = "can_arm_level_6";
	public static final String CAN_ARM_LEVEL_7 = "can_arm_level_7";
	public static final String CAN_ARM_LEVEL_8 = "can_arm_level_8";
	public static final String CAN_BYPASS_ZONES = "can_bypass_zones";
	public static final String CAN_EDIT_USER_CREDS = "can_edit_user_creds";
	public static final String IS_DEALER = "is_dealer";
	public static final String IS_INSTALLER = "is_installer";
	public static final String IS_MASTER = "is_master";
	public static final String IS_SYSTEM = "is_system";
	public static final String PASSWORD = "password";
	public static final String PIN = "pin";
	
	/**
	 * ON CONFLICT IGNORE on _id belongs to NOT NULL only; PRIMARY KEY has no conflict clause, so a
	 * duplicate _id follows the statement's own conflict mode. user_number defaults to -1, which
	 * is not NULL, so two rows for one device inserted without a user_number both become (-1,
	 * device) and the second is dropped silently. The cascades act only when the connection
	 * enables SQLite foreign key enforcement.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + 
			HELIX_USER_ID 		+ " TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, " +
			API_USER_ID 	 	+ " TEXT NOT NULL ON CONFLICT IGNORE, " +
			USERNAME			+ " TEXT COLLATE NOCASE, " +
			API_FIRST_NAME		+ " TEXT COLLATE NOCASE, " +
			API_LAST_NAME		+ " TEXT COLLATE NOCASE, " +
			DEVICE_ID_FKEY		+ " TEXT NOT NULL ON CONFLICT IGNORE, " +
			USER_NUMBER			+ " INTEGER DEFAULT -1, " +
			FOB_ID_FKEY			+ " INTEGER DEFAULT -1, " +
			CAN_ARM_LEVEL_1		+ " INTEGER DEFAULT 0, " +
			CAN_ARM_LEVEL_2		+ " INTEGER DEFAULT 0, " +
			CAN_ARM_LEVEL_3		+ " INTEGER DEFAULT 0, " +
			CAN_ARM_LEVEL_4		+ " INTEGER DEFAULT 0, " +
			CAN_ARM_LEVEL_5		+ " INTEGER DEFAULT 0, " +
			CAN_ARM_LEVEL_6		+ " INTEGER DEFAULT 0, " +
			CAN_ARM_LEVEL_7		+ " INTEGER DEFAULT 0, " +
			CAN_ARM_LEVEL_8		+ " INTEGER DEFAULT 0, " +
			CAN_BYPASS_ZONES	+ " INTEGER DEFAULT 0, " +
			CAN_EDIT_USER_CREDS	+ " INTEGER DEFAULT 0, " +
			IS_DEALER 			+ " INTEGER DEFAULT 0, " +
			IS_INSTALLER 		+ " INTEGER DEFAULT 0, " +
			IS_MASTER			+ " INTEGER DEFAULT 0, " +
			IS_SYSTEM 			+ " INTEGER DEFAULT 0, " +
			PASSWORD			+ " TEXT, " +
			PIN					+ " TEXT, " +
								  "FOREIGN KEY (" + DEVICE_ID_FKEY + ")" +
								  " REFERENCES devices (device_id)" +
								  " ON DELETE CASCADE, " +
								  "FOREIGN KEY (" + API_USER_ID + ")" +
								  " REFERENCES users (api_id)" +
								  " ON DELETE CASCADE, " +
								  "UNIQUE (" + USER_NUMBER + ", " + DEVICE_ID_FKEY + ")" +
								  " ON CONFLICT IGNORE)";
}
