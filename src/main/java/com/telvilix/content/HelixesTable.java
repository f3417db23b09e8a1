/*
 * Declares the helixes table, which keeps at most one row of status and configuration columns per
 * device. device_id_fkey is NOT NULL and UNIQUE, both with ON CONFLICT IGNORE, so a second insert
 * for the same device, or one without a device, is dropped without error, and changes must go
 * through UPDATE. The row cascades away when its devices row is deleted, provided SQLite foreign
 * key enforcement is on. Nearly every column is an INTEGER flag or counter defaulting to 0; the
 * exceptions are noted where they are declared.
 */
package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface HelixesTable {

	public static final String TABLE_NAME = "helixes";
	
	public static final Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/"+TABLE_NAME);
	public static final Uri CONTENT_URI_NO_NOTICE = Uri.withAppendedPath(CONTENT_URI, "no_notice");

	/**
	 * Resolves to "_id" and is declared INTEGER PRIMARY KEY AUTOINCREMENT, so it aliases the
	 * rowid, and SQLite never hands out the same value twice, even after the highest row is
	 * deleted.
	 */
	public static final String ROW_ID = BaseColumns._ID;
	/**
	 * The per-device key: it ties this row to devices(device_id), and since it is unique here,
	 * looking it up returns zero or one row.
	 */
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String AC_FAILURE = "ac_failure";
	public static final String LOW_BATTERY = "low_battery";
	public static final String IN_COMM_DELAY = "in_comm_delay";
	public static final String SERVER_COMM_FAIL = "server_comm_fail";
	public static final String CS_COMM_FAIL = "cs_comm_fail";
	public static final String ONBOARD_ETHERNET_TROUBLE = "onboard_ethernet_trouble";
	public static final String EXPANSION_SLOT_1_TROUBLE = "expansion_slot_1_trouble";
	public static final String EXPANSION_SLOT_2_TROUBLE = "expansion_slot_2_trouble";
	public static final String EXPANSION_SLOT_3_TROUBLE = "expansion_slot_3_trouble";
	public static final String LOCAL_SECURITY_APP_DEVICE_TROUBLE = "local_security_app_device_trouble";
	public static final String IN_ENTRY_DELAY = "in_entry_delay";
	public static final String IN_EXIT_DELAY = "in_exit_delay";
	/**
	 * ALARM_TYPE and ALARM_TYPE_MEMORY are TEXT with no default, so they read NULL, not 0, until
	 * written. The same holds for FIRMWARE_VERSION, BUSS_TYPE, ARM_FAIL_REASON, SUB_PANEL_TYPE and
	 * DURESS_PIN.
	 */
	public static final String ALARM_TYPE = "alarm_type";
	public static final String ALARM_TYPE_MEMORY = "alarm_type_memory";
	public static final String FIRE_TROUBLE = "fire_trouble";
	public static final String FIRMWARE_VERSION = "firmware_version";
	public static final String FIRMWARE_UPDATING = "firmware_updating";
	public static final String ALARM_PANEL_COVER_TAMPER = "alarm_panel_cover_tamper";
	public static final String ALARM_PANEL_WALL_TAMPER = "alarm_panel_wall_tamper";
	/**
	 * OPEN_ZONES, BYPASSED_ZONES, LOW_BATT_ZONES, SUPERVISORY_ZONES, TAMPER_ZONES and
	 * TROUBLE_ZONES are each a single INTEGER column, so whatever they hold must fit in one SQLite
	 * 64-bit integer.
	 */
	public static final String OPEN_ZONES = "open_zones";
	public static final String BYPASSED_ZONES = "bypassed_zones";
	/**
	 * The constant is LOW_BATT_ZONES, but the stored column is "low_battery_zones"; raw SQL must
	 * use the string.
	 */
	public static final String LOW_BATT_ZONES = "low_battery_zones";
	public static final String SUPERVISORY_ZONES = "supervisory_zones";
	public static final String TAMPER_ZONES = "tamper_zones";
	public static final String ARMING_PROTEST = "arming_protest";
	public static final String ENROLL_MODE_ACTIVE = "enroll_mode_active";
	public static final String DELAY_TIMER = "delay_timer";
	/**
	 * Defaults to 1, the only INTEGER column in this table with a nonzero default, so a new row
	 * reads arming level 1, not 0.
	 */
	public static final String ARMING_LEVEL = "arming_level";
	/**
	 * ARMING_LEVEL_NAMES and ARMING_LEVEL_OPTIONS are TEXT defaulting to '[]', an empty JSON
	 * array, so an unwritten row still yields text rather than NULL.
	 */
	public static final String ARMING_LEVEL_NAMES = "arming_level_names";
	public static final String ARMING_LEVEL_OPTIONS = "arming_level_options";
	public static final String SIREN_TROUBLE = "siren_trouble";
	public static final String TROUBLE_BEEPS_ACTIVE = "trouble_beeps_active";
	public static final String CHIME_MODE_ENABLED = "chime_mode_enabled";
	public static final String ARMING_SILENT = "arming_silent";
	public static final String ARMING_NO_DELAY = "arming_no_delay";
	public static final String BLE_ENROLL_ENABLED = "ble_enroll_enabled";
	public static final String KEYFOB_TROUBLE = "keyfob_trouble";
	public static final String PINPAD_TROUBLE = "pinpad_trouble";
	/**
	 * The constant is KEYSTROKE_TAMPER, but the column is "keypad_tamper".
	 */
	public static final String KEYSTROKE_TAMPER = "keypad_tamper";
	public static final String KEYPAD_LOCKOUT = "keypad_lockout";
	public static final String HELIPAD_TROUBLE = "helipad_trouble";
	/**
	 * The extra space before INTEGER in CREATE_TABLE is ignored by SQLite's parser; this is an
	 * ordinary INTEGER column defaulting to 0.
	 */
	public static final String TROUBLE_ZONES = "trouble_zones";
	public static final String ALARM_REPORT_ABORTED = "alarm_report_aborted";
	public static final String ALARM_REPORT_CANCELED = "alarm_report_canceled";
	public static final String RECEIVER_JAM = "receiver_jam";
	public static final String BATTERY_MISSING = "battery_missing";
	public static final String BUSS_TYPE = "buss_type";
	public static final String CONFIG_DATA_VERSION = "config_data_version";
	public static final String STATUS_VERSION = "status_version";
	/**
	 * HIGHEST_INDEX_FOB through HIGHEST_INDEX_SIREN are eleven INTEGER columns, each defaulting to
	 * 0, so a row that was never written reads 0 for every one of them.
	 */
	public static final String HIGHEST_INDEX_FOB = "highest_index_fob";
	public static final String HIGHEST_INDEX_SCENE = "highest_index_scene";
	public static final String HIGHEST_INDEX_SCENE_ACTION = "highest_index_scene_action";
	public static final String HIGHEST_INDEX_SCENE_TRIGGER = "highest_index_scene_trigger";
	public static final String HIGHEST_INDEX_MOB_DEV= "highest_index_mob_dev";
	public static final String HIGHEST_INDEX_PINGER = "highest_index_pinger";
	public static final String HIGHEST_INDEX_PINPAD = "highest_index_pinpad";
	public static final String HIGHEST_INDEX_USER = "highest_index_user";
	public static final String HIGHEST_INDEX_ZONE = "highest_index_zone";
	public static final String HIGHEST_INDEX_ZWAVE_NAME = "highest_index_zwave_name";
	public static final String HIGHEST_INDEX_SIREN = "highest_index_siren";
	/**
	 * MAX_CODE_LENGTH, MAX_USERS and MAX_ZONES also default to 0, so code that uses them as limits
	 * sees 0 on a row not yet filled in.
	 */
	public static final String MAX_CODE_LENGTH = "max_code_length";
	public static final String MAX_USERS = "max_users";
	public static final String MAX_ZONES = "max_zones";
	public static final String ZONE_ALARM = "zone_alarm";
	public static final String ZWAVE_INSTALLED = "zwave_installed";
	/**
	 * LATITUDE and LONGITUDE are the only REAL columns. Both default to 0, which is also a valid
	 * coordinate, so a 0 alone does not show whether a position was stored.
	 */
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String TIMEZONE_OFFSET = "timezone_offset";
	public static final String DST_ENABLED = "dst_enabled";
	public static final String ZWAVE_NODE_ID = "zwave_node_id";
	public static final String ZWAVE_NO_NODES = "zwave_no_nodes";
	/**
	 * The constant ZWAVE_OTHER_NETWORK maps to the column "zwave_other_work"; the string, not the
	 * constant's name, is what exists in the database.
	 */
	public static final String ZWAVE_OTHER_NETWORK = "zwave_other_work";
	public static final String ZWAVE_PRIMARY = "zwave_primary";
	/**
	 * "s2_dsk" has no zwave_ prefix, and it is TEXT defaulting to '[]', the same empty-array
	 * default as the arming-level text columns.
	 */
	public static final String ZWAVE_S2_DSK = "s2_dsk";
	/**
	 * The column string is "zwave_seondary", which differs from the constant's name. CREATE TABLE
	 * IF NOT EXISTS leaves an existing table untouched, so editing this string would point queries
	 * at a column that older databases lack.
	 */
	public static final String ZWAVE_SECONDARY = "zwave_seondary";
	public static final String ZWAVE_SUC = "zwave_suc";
	public static final String ZWAVE_SUC_ID = "zwave_suc_id";
	public static final String ZWAVE_SUC_PRESENT = "zwave_suc_present";
	public static final String ALARM = "alarm";
	public static final String ARM_FAIL_REASON = "arm_fail_reason";
	public static final String MENU_MODE = "menu_mode";
	public static final String PROGRAM_MODE = "program_mode";
	/**
	 * Stored as "prov_alarm".
	 */
	public static final String PROVISIONAL_ALARM = "prov_alarm";
	public static final String READY_TO_ARM = "ready_to_arm";
	public static final String STATUS_PENDING = "status_pending";
	public static final String SUB_PANEL_TYPE = "sub_panel_type";
	public static final String DURESS_PIN = "duress_pin";
	/**
	 * Stored as "sys_master_code" and typed INTEGER with default 0, while DURESS_PIN is TEXT, so
	 * the two have different storage classes.
	 */
	public static final String SYSTEM_MASTER_CODE = "sys_master_code";
	
	/**
	 * The statement is built by concatenation, so every fragment needs its trailing ", " except
	 * the final foreign key clause, and a missing separator makes the whole statement fail to
	 * parse. Because of IF NOT EXISTS, changes here reach only databases that do not yet have the
	 * table.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + 
			ROW_ID 				 + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			DEVICE_ID_FKEY 		 + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
			AC_FAILURE			 + " INTEGER DEFAULT 0, " +
			LOW_BATTERY 		 + " INTEGER DEFAULT 0, " +
			IN_COMM_DELAY 		 + " INTEGER DEFAULT 0, " +
			SERVER_COMM_FAIL 	 + " INTEGER DEFAULT 0, " +
			CS_COMM_FAIL 		 + " INTEGER DEFAULT 0, " +
			ONBOARD_ETHERNET_TROUBLE	 + " INTEGER DEFAULT 0, " +
			EXPANSION_SLOT_1_TROUBLE	 + " INTEGER DEFAULT 0, " +
			EXPANSION_SLOT_2_TROUBLE	 + " INTEGER DEFAULT 0, " +
			EXPANSION_SLOT_3_TROUBLE	 + " INTEGER DEFAULT 0, " +
			LOCAL_SECURITY_APP_DEVICE_TROUBLE + " INTEGER DEFAULT 0, " +
			IN_ENTRY_DELAY 		 + " INTEGER DEFAULT 0, " +
			IN_EXIT_DELAY 		 + " INTEGER DEFAULT 0, " +
			ALARM_TYPE 		        + " TEXT, " +
			ALARM_TYPE_MEMORY       + " TEXT, " +
			FIRE_TROUBLE 		 + " INTEGER DEFAULT 0, " +
			FIRMWARE_VERSION 	 + " TEXT, " +
			FIRMWARE_UPDATING 	 + " INTEGER DEFAULT 0, " +
			ALARM_PANEL_COVER_TAMPER 	 + " INTEGER DEFAULT 0, " +
			ALARM_PANEL_WALL_TAMPER 	 + " INTEGER DEFAULT 0, " +
			OPEN_ZONES 			 + " INTEGER DEFAULT 0, " +
			BYPASSED_ZONES 		 + " INTEGER DEFAULT 0, " +
			LOW_BATT_ZONES 		 + " INTEGER DEFAULT 0, " +
			SUPERVISORY_ZONES 	 + " INTEGER DEFAULT 0, " +
			TAMPER_ZONES 		 + " INTEGER DEFAULT 0, " +
			ARMING_PROTEST		 + " INTEGER DEFAULT 0, " +
			ENROLL_MODE_ACTIVE	 + " INTEGER DEFAULT 0, " +
			DELAY_TIMER          + " INTEGER DEFAULT 0, " +
			ARMING_LEVEL         + " INTEGER DEFAULT 1, " +
			ARMING_LEVEL_NAMES   + " TEXT DEFAULT '[]', " +
			ARMING_LEVEL_OPTIONS + " TEXT DEFAULT '[]', " +
			SIREN_TROUBLE        + " INTEGER DEFAULT 0, " +
			TROUBLE_BEEPS_ACTIVE + " INTEGER DEFAULT 0, " +
			CHIME_MODE_ENABLED   + " INTEGER DEFAULT 0, " +
			ARMING_SILENT        + " INTEGER DEFAULT 0, " +
			ARMING_NO_DELAY      + " INTEGER DEFAULT 0, " +
	        BLE_ENROLL_ENABLED   + " INTEGER DEFAULT 0, " +
	        KEYFOB_TROUBLE       + " INTEGER DEFAULT 0, " +
	        PINPAD_TROUBLE       + " INTEGER DEFAULT 0, " +
	        KEYSTROKE_TAMPER     + " INTEGER DEFAULT 0, " +
	        KEYPAD_LOCKOUT       + " INTEGER DEFAULT 0, " +
	        HELIPAD_TROUBLE      + " INTEGER DEFAULT 0, " +
	        TROUBLE_ZONES        + "  INTEGER DEFAULT 0, " +
	        ALARM_REPORT_ABORTED  + " INTEGER DEFAULT 0, " +
	        ALARM_REPORT_CANCELED + " INTEGER DEFAULT 0, " +
	        RECEIVER_JAM         + " INTEGER DEFAULT 0, " +
	        BATTERY_MISSING      + " INTEGER DEFAULT 0, " +
			BUSS_TYPE            + " TEXT, " +
			CONFIG_DATA_VERSION  + " INTEGER DEFAULT 0, " +
			STATUS_VERSION       + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_FOB    + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_SCENE  + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_SCENE_ACTION  + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_SCENE_TRIGGER  + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_MOB_DEV + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_PINGER + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_PINPAD + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_USER   + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_ZONE   + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_ZWAVE_NAME   + " INTEGER DEFAULT 0, " +
			HIGHEST_INDEX_SIREN   + " INTEGER DEFAULT 0, " +
			MAX_CODE_LENGTH      + " INTEGER DEFAULT 0, " +
			MAX_USERS            + " INTEGER DEFAULT 0, " +
			MAX_ZONES            + " INTEGER DEFAULT 0, " +
			ZONE_ALARM           + " INTEGER DEFAULT 0, " +
			ZWAVE_INSTALLED      + " INTEGER DEFAULT 0, " +
			LATITUDE             + " REAL DEFAULT 0, " +
			LONGITUDE            + " REAL DEFAULT 0, " +
			TIMEZONE_OFFSET      + " INTEGER DEFAULT 0, " +
			DST_ENABLED          + " INTEGER DEFAULT 0, " +
			ZWAVE_NODE_ID        + " INTEGER DEFAULT 0, " +
			ZWAVE_NO_NODES       + " INTEGER DEFAULT 0, " +
			ZWAVE_OTHER_NETWORK  + " INTEGER DEFAULT 0, " +
			ZWAVE_PRIMARY        + " INTEGER DEFAULT 0, " +
			ZWAVE_S2_DSK         + " TEXT DEFAULT '[]', " +
			ZWAVE_SECONDARY      + " INTEGER DEFAULT 0, " +
			ZWAVE_SUC            + " INTEGER DEFAULT 0, " +
			ZWAVE_SUC_ID         + " INTEGER DEFAULT 0, " +
			ZWAVE_SUC_PRESENT    + " INTEGER DEFAULT 0, " +
			ALARM                + " INTEGER DEFAULT 0, " +
			ARM_FAIL_REASON      + " TEXT, " +
			MENU_MODE            + " INTEGER DEFAULT 0, " +
			PROGRAM_MODE         + " INTEGER DEFAULT 0, " +
			PROVISIONAL_ALARM    + " INTEGER DEFAULT 0, " +
			READY_TO_ARM         + " INTEGER DEFAULT 0, " +
			STATUS_PENDING       + " INTEGER DEFAULT 0, " +
			SUB_PANEL_TYPE       + " TEXT, " +
			DURESS_PIN           + " TEXT, " +
			SYSTEM_MASTER_CODE   + " INTEGER DEFAULT 0, " +
			"FOREIGN KEY (" + DEVICE_ID_FKEY + ")" +
			" REFERENCES devices (device_id)" +
			" ON DELETE CASCADE)";
}
