/*
 * Declares the helix_zones table: its content URIs, column-name constants and CREATE TABLE
 * statement. Each row belongs to a device through device_id_fkey, which cascades on delete from
 * devices, and most columns are INTEGER flags defaulting to 0, with a few defaulting to 1 or -1.
 * partition_index_fkey has no constant and defaults to 0, so rows inserted without a partition all
 * count as partition 0 in the uniqueness check. The tags column is written as a literal rather
 * than a constant. Columns appear in CREATE_TABLE in a different order from the constants, so
 * cursors must be read by column name, not by position.
 */
package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface HelixZonesTable extends Taggable {

	public static final String TABLE_NAME = "helix_zones";
	
	/**
	 * Base URI; the two URIs below are built from it by appending one path segment, so they follow
	 * any change to TABLE_NAME.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/"+TABLE_NAME);
	 
	/**
	 * Appends the literal segment "deviceId", not the value of any device id, so this constant
	 * alone never selects one device's zones.
	 */
	public static final Uri CONTENT_URI_DEVICE_ZONES = Uri.withAppendedPath(CONTENT_URI, "deviceId");

	/**
	 * Shares CONTENT_URI's whole path as its prefix, so code that compares URIs by prefix matches
	 * both; only exact comparison tells them apart.
	 */
	public static final Uri CONTENT_URI_NO_NOTICE = Uri.withAppendedPath(CONTENT_URI, "no_notice");
	
	/**
	 * Resolves to "_id" but is declared a plain INTEGER here, so SQLite's hidden rowid stays
	 * separate from it, and a query on _id alone can return rows from several devices.
	 */
	public static final String ROW_ID = BaseColumns._ID;
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	/**
	 * The column is "name", not "zone_name"; it is created COLLATE NOCASE, so equality tests and
	 * ORDER BY on it ignore ASCII letter case.
	 */
	public static final String ZONE_NAME = "name";
	public static final String ZONE_SOURCE = "zone_source";
	public static final String ZONE_INDEX = "zone_index";
	public static final String AC_FAIL = "ac_fail";
	/**
	 * The eight ACTIVE_LEVEL columns are numbered 0 to 7, while the CAN_ARM_LEVEL columns in
	 * helix_users run 1 to 8.
	 */
	public static final String ACTIVE_LEVEL_0 = "active_level_0";
	public static final String ACTIVE_LEVEL_1 = "active_level_1";
	public static final String ACTIVE_LEVEL_2 = "active_level_2";
	public static final String ACTIVE_LEVEL_3 = "active_level_3";
	public static final String ACTIVE_LEVEL_4 = "active_level_4";
	public static final String ACTIVE_LEVEL_5 = "active_level_5";
	public static final String ACTIVE_LEVEL_6 = "active_level_6";
	public static final String ACTIVE_LEVEL_7 = "active_level_7";
	public static final String ALARM = "alarm";
	public static final String ALARM_MEMORY = "alarm_memory";
	public static final String ALARM_REPORT_DELAY_ENABLED = "alarm_report_delay_enabled";
	/**
	 * ALARM_TYPE, DEVICE_TYPE, ENTRY_DELAY_TYPE, SIREN_TYPE, SUPERVISION_TYPE and name are TEXT
	 * with no default. They read NULL until written, so cursor code has to handle null for them,
	 * unlike the defaulted integer columns, which read 0.
	 */
	public static final String ALARM_TYPE = "alarm_type";
	public static final String AUTO_BYPASS_ENABLED = "auto_bypass_enabled";
	/**
	 * Defaults to 1, unlike most flags in this table, so a row inserted without this value reads
	 * 1.
	 */
	public static final String BYPASS_ALLOWED = "bypass_allowed";
	public static final String BYPASSED = "bypassed";
	public static final String CHIME_CLOSE = "chime_close";
	public static final String CHIME_OPEN = "chime_open";
	public static final String CROSS_ZONING_ENABLED = "cross_zoning_enabled";
	/**
	 * Defaults to -1 while BYPASSED defaults to 0, so a freshly inserted row holds a value outside
	 * 0 and 1 here until something writes it.
	 */
	public static final String DESIRED_BYPASSED = "desired_bypassed";
	/**
	 * TEXT defaulting to '{}', an empty JSON object, so an unwritten row yields that text instead
	 * of NULL. Defaults apply only to omitted columns, so an explicit null in the inserted values
	 * is still stored as NULL.
	 */
	public static final String DEVICE_DATA = "device_data";
	public static final String DEVICE_TYPE = "device_type";
	/**
	 * An INTEGER defaulting to 0, even though it shares its prefix with the TEXT column
	 * DEVICE_TYPE.
	 */
	public static final String DEVICE_TYPE_DATA = "device_type_data";
	public static final String ENTRY_DELAY = "entry_delay";
	public static final String ENTRY_DELAY_TYPE = "entry_delay_type";
	public static final String FIRE_ALARM_VERIFY = "fire_alarm_verify";
	public static final String FOLLOWER_ZONE = "follower_zone";
	public static final String GENERAL_TROUBLE = "general_trouble";
	public static final String HIGH_TEMP = "high_temp";
	public static final String INPUT_INDEX = "input_index";
	/**
	 * Defaults to 1, as does TAMPER_DETECTION_ENABLED, so rows inserted without these values read
	 * 1 rather than 0.
	 */
	public static final String LOW_BATTERY_DETECT_ENABLED = "low_battery_detect_enabled";
	public static final String LOW_BATTERY_TROUBLE = "low_battery_trouble";
	public static final String LOW_TEMP = "low_temp";
	public static final String MOMENTARY_OPEN = "momentary_open";
	public static final String NANO_LOW_TEMP = "nano_low_temp";
	public static final String NORMALLY_OPEN = "normally_open";
	public static final String OPEN = "open";
	public static final String PROTESTING = "protesting";
	public static final String REPORT_CODE = "report_code";
	public static final String RESTORAL_REPORT_NEEDED = "restoral_report_needed";
	public static final String SENSOR_EOL_TROUBLE = "sensor_eol_trouble";
	public static final String SENSOR_MALFUNCTION_TROUBLE = "sensor_malfunction_trouble";
	public static final String SUPERVISORY_TROUBLE = "supervisory_trouble";
	public static final String SEQ_NUM_OUT_OF_SYNC = "seq_num_out_of_sync";
	public static final String SIREN_TYPE = "siren_type";
	public static final String SUPERVISION_TYPE = "supervision_type";
	/**
	 * Defaults to 0, so a stored 0 cannot be told apart from a level that was never written.
	 */
	public static final String SIGNAL_LEVEL = "signal_level";
	public static final String SUPERVISORY_RECEIVED = "supervisory_received";
	public static final String SWINGER_BYPASS_THRESHOLD = "swinger_bypass_threshold";
	public static final String TAMPER = "tamper";
	public static final String TAMPER_ALARM = "tamper_alarm";
	public static final String TAMPER_DETECTION_ENABLED = "tamper_detection_enabled";
	public static final String TEST_BUTTON = "test_button";
	public static final String ZONE_INACTIVE = "zone_inactive";
	
	/**
	 * Zones have no primary key, so the same _id may appear under different devices. Identity is
	 * UNIQUE(zone_index, device_id_fkey, partition_index_fkey) with ON CONFLICT IGNORE, one row per
	 * partition of the zone: inserting an index a device already has there keeps the old row, so
	 * changes need an UPDATE. zone_index has no default, and SQLite treats NULLs as distinct, so
	 * rows without it never collide. A row lacking _id or device_id_fkey is skipped.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + 
			ROW_ID 							+ " INTEGER NOT NULL ON CONFLICT IGNORE, " +
			DEVICE_ID_FKEY 			 		+ " TEXT NOT NULL ON CONFLICT IGNORE, " +
			ACTIVE_LEVEL_0					+ " INTEGER DEFAULT 0, " +
			ACTIVE_LEVEL_1 					+ " INTEGER DEFAULT 0, " +
			ACTIVE_LEVEL_2					+ " INTEGER DEFAULT 0, " +
			ACTIVE_LEVEL_3 					+ " INTEGER DEFAULT 0, " +
			ACTIVE_LEVEL_4					+ " INTEGER DEFAULT 0, " +
			ACTIVE_LEVEL_5 					+ " INTEGER DEFAULT 0, " +
			ACTIVE_LEVEL_6					+ " INTEGER DEFAULT 0, " +
			ACTIVE_LEVEL_7 					+ " INTEGER DEFAULT 0, " +
			AC_FAIL							+ " INTEGER DEFAULT 0, " +
			ALARM							+ " INTEGER DEFAULT 0, " +
			ALARM_MEMORY					+ " INTEGER DEFAULT 0, " +
			ALARM_REPORT_DELAY_ENABLED		+ " INTEGER DEFAULT 0, " +
			ALARM_TYPE						+ " TEXT, " +
			AUTO_BYPASS_ENABLED				+ " INTEGER DEFAULT 0, " +
			BYPASS_ALLOWED					+ " INTEGER DEFAULT 1, " +
			BYPASSED						+ " INTEGER DEFAULT 0, " +
			CHIME_CLOSE						+ " INTEGER DEFAULT 0, " +
			CHIME_OPEN						+ " INTEGER DEFAULT 0, " +
			CROSS_ZONING_ENABLED			+ " INTEGER DEFAULT 0, " +
			DESIRED_BYPASSED				+ " INTEGER DEFAULT -1, " +
			DEVICE_TYPE						+ " TEXT, " +
			DEVICE_TYPE_DATA				+ " INTEGER DEFAULT 0, " +
			DEVICE_DATA						+ " TEXT DEFAULT '{}', " +
			ENTRY_DELAY						+ " INTEGER DEFAULT 0, " +
			ENTRY_DELAY_TYPE				+ " TEXT, " +
			FIRE_ALARM_VERIFY				+ " INTEGER DEFAULT 0, " +
			FOLLOWER_ZONE					+ " INTEGER DEFAULT 0, " +
			GENERAL_TROUBLE					+ " INTEGER DEFAULT 0, " +
			HIGH_TEMP						+ " INTEGER DEFAULT 0, " +
			INPUT_INDEX						+ " INTEGER DEFAULT 0, " +
			LOW_BATTERY_DETECT_ENABLED		+ " INTEGER DEFAULT 1, " +
			LOW_BATTERY_TROUBLE				+ " INTEGER DEFAULT 0, " +
			LOW_TEMP						+ " INTEGER DEFAULT 0, " +
			MOMENTARY_OPEN					+ " INTEGER DEFAULT 0, " +
			ZONE_NAME						+ " TEXT COLLATE NOCASE, " +
			NANO_LOW_TEMP					+ " INTEGER DEFAULT 0, " +
			NORMALLY_OPEN					+ " INTEGER DEFAULT 0, " +
			OPEN							+ " INTEGER DEFAULT 0, " +
			PROTESTING						+ " INTEGER DEFAULT 0, " +
			REPORT_CODE						+ " INTEGER DEFAULT 0, " +
			RESTORAL_REPORT_NEEDED			+ " INTEGER DEFAULT 0, " +
			SENSOR_EOL_TROUBLE				+ " INTEGER DEFAULT 0, " +
			SENSOR_MALFUNCTION_TROUBLE		+ " INTEGER DEFAULT 0, " +
			SUPERVISORY_TROUBLE				+ " INTEGER DEFAULT 0, " +
			SEQ_NUM_OUT_OF_SYNC				+ " INTEGER DEFAULT 0, " +
			SIREN_TYPE						+ " TEXT, " + 
			SUPERVISION_TYPE				+ " TEXT, " +
			SIGNAL_LEVEL					+ " INTEGER DEFAULT 0, " +
			SUPERVISORY_RECEIVED			+ " INTEGER DEFAULT 0, " +
			SWINGER_BYPASS_THRESHOLD		+ " INTEGER DEFAULT 0, " +
			"tags"							+ " TEXT DEFAULT '[]', " +
			TAMPER							+ " INTEGER DEFAULT 0, " +
			TAMPER_ALARM					+ " INTEGER DEFAULT 0, " +
			TAMPER_DETECTION_ENABLED		+ " INTEGER DEFAULT 1, " +
			TEST_BUTTON						+ " INTEGER DEFAULT 0, " +
			ZONE_INACTIVE					+ " INTEGER DEFAULT 0, " +
			ZONE_SOURCE						+ " INTEGER DEFAULT 0, " +
			ZONE_INDEX						+ " INTEGER, " +
			"partition_index_fkey INTEGER DEFAULT 0, " +
											  "FOREIGN KEY (" + DEVICE_ID_FKEY + ")" +
											  " REFERENCES devices (device_id)" +
											  " ON DELETE CASCADE, " +
											  "UNIQUE (" + ZONE_INDEX + ", " + DEVICE_ID_FKEY + ", partition_index_fkey)" +
											  " ON CONFLICT IGNORE)";
}
