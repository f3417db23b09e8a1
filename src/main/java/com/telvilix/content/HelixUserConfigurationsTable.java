/*
 * Defines the column names, content URI and SQLite schema for per-user permission settings on one
 * partition of a device. Each row is keyed by device, partition index and user number and holds
 * eight arm-level columns plus one column per permission, all integers defaulting to 0. Its
 * foreign keys tie each row to the device, to the partition, to the matching user-partition row
 * and to the user, so removing any of those removes the settings row too.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixUserConfigurationsTable
{
	String TABLE_NAME = "helix_user_configs";

	Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

	String DEVICE_ID_FKEY = "device_id_fkey";
	/**
	 * Holds a partition index that must match helix_partitions.partition_index for the same
	 * device.
	 */
	String PARTITION_INDEX_FKEY = "partition_index_fkey";
	String USER_NUMBER_FKEY = "user_number_fkey";

	/**
	 * Eight separate columns, one per arming level, rather than one combined value; every one of
	 * them defaults to 0.
	 */
	String ARM_LEVEL_1 = "arm_level_1";
	String ARM_LEVEL_2 = "arm_level_2";
	String ARM_LEVEL_3 = "arm_level_3";
	String ARM_LEVEL_4 = "arm_level_4";
	String ARM_LEVEL_5 = "arm_level_5";
	String ARM_LEVEL_6 = "arm_level_6";
	String ARM_LEVEL_7 = "arm_level_7";
	String ARM_LEVEL_8 = "arm_level_8";

	String BYPASS_ZONES = "bypass_zones";
	String CONFIRM_ALARMS = "confirm_alarms";
	String CONTROL_CHIMES = "control_chimes";
	String CONTROL_OUTPUTS = "control_outputs";
	String EDIT_USER_CREDS = "edit_user_creds";
	String MASTER_USER = "master_user";
	String MANAGE_SCENES = "manage_scenes";
	String MANAGE_USERS = "manage_users";
	String MANAGE_ZWAVE = "manage_zwave";
	String SILENCE_TROUBLE_BEEPS = "silence_trouble_beeps";
	String SYSTEM_TEST = "system_test";
	String VIEW_HISTORY = "view_history";
	String ZONE_SENSOR_RESET = "zone_sensor_reset";

	/**
	 * When foreign keys are enforced, a row can only be inserted once helix_user_partitions
	 * already holds the same device, partition and user triple, and helix_users holds the device
	 * and user number. Partition index and user number both default to 0, so a row that omits them
	 * needs partition 0 and user 0 to exist. A duplicate triple is dropped, and the table has no
	 * _id column.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
								  + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
								  + ARM_LEVEL_1 + " INTEGER DEFAULT 0, "
								  + ARM_LEVEL_2 + " INTEGER DEFAULT 0, "
								  + ARM_LEVEL_3 + " INTEGER DEFAULT 0, "
								  + ARM_LEVEL_4 + " INTEGER DEFAULT 0, "
								  + ARM_LEVEL_5 + " INTEGER DEFAULT 0, "
								  + ARM_LEVEL_6 + " INTEGER DEFAULT 0, "
								  + ARM_LEVEL_7 + " INTEGER DEFAULT 0, "
								  + ARM_LEVEL_8 + " INTEGER DEFAULT 0, "
								  + BYPASS_ZONES + " INTEGER DEFAULT 0, "
								  + CONFIRM_ALARMS + " INTEGER DEFAULT 0, "
								  + CONTROL_CHIMES + " INTEGER DEFAULT 0, "
								  + CONTROL_OUTPUTS + " INTEGER DEFAULT 0, "
								  + EDIT_USER_CREDS + " INTEGER DEFAULT 0, "
								  + MASTER_USER + " INTEGER DEFAULT 0, "
								  + MANAGE_SCENES + " INTEGER DEFAULT 0, "
								  + MANAGE_USERS + " INTEGER DEFAULT 0, "
								  + MANAGE_ZWAVE + " INTEGER DEFAULT 0, "
								  + PARTITION_INDEX_FKEY + " INTEGER DEFAULT 0, "
								  + SILENCE_TROUBLE_BEEPS + " INTEGER DEFAULT 0, "
								  + SYSTEM_TEST + " INTEGER DEFAULT 0, "
								  + USER_NUMBER_FKEY + " INTEGER DEFAULT 0, "
								  + VIEW_HISTORY + " INTEGER DEFAULT 0, "
								  + ZONE_SENSOR_RESET + " INTEGER DEFAULT 0, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ", " + PARTITION_INDEX_FKEY + ") REFERENCES " + HelixPartitionsTable.TABLE_NAME + " (" + DEVICE_ID_FKEY + ", " + HelixPartitionsTable.PARTITION_INDEX + ") ON DELETE CASCADE, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ", " + PARTITION_INDEX_FKEY + ", " + USER_NUMBER_FKEY + ") REFERENCES " + HelixUserPartitionsTable.TABLE_NAME + " (" + HelixUserPartitionsTable.DEVICE_ID_FKEY + ", " + HelixUserPartitionsTable.PARTITION_INDEX_FKEY + ", " + HelixUserPartitionsTable.USER_NUMBER_FKEY + ") ON DELETE CASCADE, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ", " + USER_NUMBER_FKEY + ") REFERENCES helix_users (device_id_fkey, user_number) ON DELETE CASCADE, "
								  + "UNIQUE (" + DEVICE_ID_FKEY + ", " + PARTITION_INDEX_FKEY + ", " + USER_NUMBER_FKEY + ") ON CONFLICT IGNORE"
								  + ")";
}
