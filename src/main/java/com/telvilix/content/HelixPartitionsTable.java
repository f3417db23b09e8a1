/*
 * Defines the column names, content URI and SQLite schema for per-partition panel state, with one
 * row per device and partition index. Every member is a compile-time constant, so callers build
 * queries, ContentValues keys and the table itself from these strings rather than from literals.
 * The pair of device_id_fkey and partition_index is the key that the user-partition,
 * user-configuration, tagged-item and Z-Wave partition tables in this package point their
 * composite foreign keys at, so renaming either column here changes their schemas too.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixPartitionsTable
{
	String TABLE_NAME = "helix_partitions";

	/**
	 * The URI is the shared content authority plus the table name, so its last path segment always
	 * equals TABLE_NAME; every table in this package builds its URI the same way.
	 */
	Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

	String TYPE = "type";
	String ACCESSED = "accessed";
	String ALARM_TYPE = "alarm_type";
	String NAME = "name";
	String SIREN_TROUBLE = "siren_trouble";
	String LONG_ENTRY_DELAY = "long_entry_delay";
	String TAMPER_ZONES = "tamper_zones";
	String OPEN_ZONES = "open_zones";
	String PANEL_OPTIONS = "panel_options";
	String EXIT_DELAY = "exit_delay";
	String TEMPERATURE_THRESHOLDS = "temperature_thresholds";
	String TROUBLE_BEEPS = "trouble_beeps";
	String ARMING_LEVEL = "arming_level";
	String REPORT_DELAY = "report_delay";
	/**
	 * Links each partition row to devices(device_id); the schema cascades deletes from there,
	 * which SQLite only carries out on connections where foreign key enforcement is switched on.
	 */
	String DEVICE_ID_FKEY = "device_id_fkey";
	String ALARM_ZONES = "alarm_zones";
	String PINPAD_TROUBLE = "pinpad_trouble";
	String FORCE_ARMING = "force_arming";
	String ALARM_TYPE_MEMORY = "alarm_type_memory";
	String CHIME_MODE = "chime_mode";
	String QUICK_ARM = "quick_arm";
	String SIREN_TIMEOUT = "siren_timeout";
	/**
	 * Unlike the other column names this value starts with a capital letter; SQLite resolves
	 * column names without regard to case, so SQL written with either spelling reaches this
	 * column, while Java-side lookups keyed by exact string must use this constant.
	 */
	String LONG_EXIT_DELAY = "Long_exit_delay";
	String ZONE_RESET_IN_PROG = "zone_reset_in_prog";
	/**
	 * Together with DEVICE_ID_FKEY this forms the table's unique key and the target of the other
	 * tables' partition foreign keys.
	 */
	String PARTITION_INDEX = "partition_index";
	String ARMED_BY_INSTALLER = "armed_by_installer";
	String ARMING_LEVEL_VALUE = "arming_level_value";
	String KEYFOB_TROUBLE = "keyfob_trouble";
	String IN_COMM_DELAY = "in_comm_delay";
	String TROUBLE_BEEPS_END = "trouble_beeps_end";
	String ARMING_SILENT = "arming_silent";
	String DURESS_PIN = "duress_pin";
	String STATUS_VERSION = "status_version";
	String KEYSTROKE_TAMPER = "keystroke_tamper";
	String REPORT_EVENTS = "report_events";
	String ARMING_LEVEL_ENABLE = "arming_level_enable";
	String TROUBLE_ZONES = "trouble_zones";
	String IN_ENTRY_DELAY = "in_entry_delay";
	String SWINGER_THRESHOLD = "swinger_threshold";
	String LOW_BATT_ZONES = "low_batt_zones";
	String SMOKE_POLARITY_REV = "smoke_polarity_rev";
	String COMM_TEST_INTERVAL = "comm_test_interval";
	String ALARM_REPORT_CANCELED = "alarm_report_canceled";
	String SUPERVISORY_ZONES = "supervisory_zones";
	String ACCOUNT_NUMBER = "account_number";
	String BYPASSED_ZONES = "bypassed_zones";
	String ALARM_REPORT_ABORTED = "alarm_report_aborted";
	String FIRE_TROUBLE = "fire_trouble";
	String SIREN_CADENCE = "siren_cadence";
	String CONFIRM_ALARM = "confirm_alarm";
	String TROUBLE_BEEPS_START = "trouble_beeps_start";
	String ENTRY_EXIT_DELAY_TIMER = "entry_exit_delay_timer";
	String ARMING_PROTEST = "arming_protest";
	String ARMING_NO_DELAY = "arming_no_delay";
	String HARDWIRE_TROUBLE = "hardwire_trouble";
	String ENTRY_DELAY = "entry_delay";
	String ARMING_PROTEST_GENERIC = "arming_protest_generic";
	String KEYPAD_LOCKOUT = "keypad_lockout";
	String READY_TO_ARM = "ready_to_arm";
	String IN_EXIT_DELAY = "in_exit_delay";

	/**
	 * A null device id makes the insert silently skip the row, and a second insert for the same
	 * device and partition index is dropped, keeping the first row's values, so changes to an
	 * existing partition need an UPDATE. For example, inserting device "A" with no partition_index
	 * twice stores one row at index 0. A new row starts disarmed at arming level 1 with type
	 * 'primary', entry delays of 30, exit delays of 45 and '{}' in the text settings columns. With
	 * no _id column, rows carry only SQLite's implicit rowid.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
								  + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
								  + ACCESSED + " INTEGER DEFAULT 0, "
								  + ACCOUNT_NUMBER + " TEXT, "
								  + ALARM_REPORT_ABORTED + " INTEGER DEFAULT 0, "
								  + ALARM_REPORT_CANCELED + " INTEGER DEFAULT 0, "
								  + ALARM_TYPE + " TEXT, "
								  + ALARM_TYPE_MEMORY + " TEXT, "
								  + ALARM_ZONES + " INTEGER DEFAULT 0, "
								  + ARMED_BY_INSTALLER + " INTEGER DEFAULT 0, "
								  + ARMING_LEVEL + " INTEGER DEFAULT 1, "
								  + ARMING_LEVEL_ENABLE + " TEXT DEFAULT '{}', "
								  + ARMING_LEVEL_VALUE + " TEXT DEFAULT 'disarm', "
								  + ARMING_PROTEST + " INTEGER DEFAULT 0, "
								  + ARMING_PROTEST_GENERIC + " INTEGER DEFAULT 0, "
								  + ARMING_SILENT + " INTEGER DEFAULT 0, "
								  + ARMING_NO_DELAY + " INTEGER DEFAULT 0, "
								  + BYPASSED_ZONES + " INTEGER DEFAULT 0, "
								  + CHIME_MODE + " INTEGER DEFAULT 0, "
								  + COMM_TEST_INTERVAL + " INTEGER DEFAULT 0, "
								  + CONFIRM_ALARM + " INTEGER DEFAULT 0, "
								  + DURESS_PIN + " TEXT, "
								  + ENTRY_DELAY + " INTEGER DEFAULT 30, "
								  + ENTRY_EXIT_DELAY_TIMER + " INTEGER DEFAULT 0, "
								  + EXIT_DELAY + " INTEGER DEFAULT 45, "
								  + FIRE_TROUBLE + " INTEGER DEFAULT 0, "
								  + FORCE_ARMING + " INTEGER DEFAULT 0, "
								  + HARDWIRE_TROUBLE + " INTEGER DEFAULT 0, "
								  + IN_COMM_DELAY + " INTEGER DEFAULT 0, "
								  + IN_ENTRY_DELAY + " INTEGER DEFAULT 0, "
								  + IN_EXIT_DELAY + " INTEGER DEFAULT 0, "
								  + KEYFOB_TROUBLE + " INTEGER DEFAULT 0, "
								  + KEYPAD_LOCKOUT + " INTEGER DEFAULT 0, "
								  + KEYSTROKE_TAMPER + " INTEGER DEFAULT 0, "
								  + LONG_ENTRY_DELAY + " INTEGER DEFAULT 30, "
								  + LONG_EXIT_DELAY + " INTEGER DEFAULT 45, "
								  + LOW_BATT_ZONES + " INTEGER DEFAULT 0, "
								  + NAME + " TEXT, "
								  + OPEN_ZONES + " INTEGER DEFAULT 0, "
								  + PANEL_OPTIONS + " TEXT DEFAULT '{}', "
								  + PARTITION_INDEX + " INTEGER DEFAULT 0, "
								  + PINPAD_TROUBLE + " INTEGER DEFAULT 0, "
								  + QUICK_ARM + " INTEGER DEFAULT 0, "
								  + READY_TO_ARM + " INTEGER DEFAULT 0, "
								  + REPORT_DELAY + " INTEGER DEFAULT 0, "
								  + REPORT_EVENTS + " TEXT DEFAULT '{}', "
								  + SIREN_CADENCE + " TEXT, "
								  + SIREN_TIMEOUT + " INTEGER DEFAULT 0, "
								  + SIREN_TROUBLE + " INTEGER DEFAULT 0, "
								  + SMOKE_POLARITY_REV + " INTEGER DEFAULT 0, "
								  + STATUS_VERSION + " INTEGER DEFAULT 0, "
								  + SUPERVISORY_ZONES + " INTEGER DEFAULT 0, "
								  + SWINGER_THRESHOLD + " INTEGER DEFAULT 0, "
								  + TAMPER_ZONES + " INTEGER DEFAULT 0, "
								  + TEMPERATURE_THRESHOLDS + " TEXT DEFAULT '{}', "
								  + TROUBLE_BEEPS + " INTEGER DEFAULT 0, "
								  + TROUBLE_BEEPS_END + " TEXT DEFAULT '{}', "
								  + TROUBLE_BEEPS_START + " TEXT DEFAULT '{}', "
								  + TROUBLE_ZONES + " INTEGER DEFAULT 0, "
								  + TYPE + " TEXT DEFAULT 'primary', "
								  + ZONE_RESET_IN_PROG + " INTEGER DEFAULT 0, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE, "
								  + "UNIQUE (" + DEVICE_ID_FKEY + ", " + PARTITION_INDEX + ") ON CONFLICT IGNORE"
								  + ")";
}
