/*
 * Declares the cameras table, with one row per device holding that camera's settings, capabilities
 * and status. It gives the content URI, the column names and a CREATE_TABLE statement built from
 * those constants. Each row is tied to a devices row through device_id_fkey. Callers should read
 * and write through these constants, because several column strings differ in style from their
 * field names, for example ACCOUNT_ID is the camelCase accountId.
 */
package com.telvilix.content;

import android.net.Uri;

public interface CamerasTable {

	public final static Uri CONTENT_URI = Uri
			.parse("content://net.alula.android.SYSTEM_CONTENT/cameras");
	public final static String TABLE_NAME = "cameras";

	// columns
	public final static String ROW_ID = "_id";

	/**
	 * Holds a devices.device_id. CREATE_TABLE makes it UNIQUE with IGNORE, so a device has at most
	 * one camera row, and a second insert for the same device is dropped rather than merged. Its
	 * foreign key uses ON DELETE CASCADE, so when SQLite foreign-key enforcement is on, deleting
	 * the device also deletes its camera row.
	 */
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String ACCOUNT_ID = "accountId";
	public static final String BRAND = "brand";
	public static final String CHANNEL_NUMBER = "channel_number";
	public static final String ALARM_SOUND_MODE = "alarm_sound_mode";
	/**
	 * Stored as text defaulting to '[]' when omitted, the same default as video_capability.
	 */
	public static final String DETECT_AREA = "detect_area";
	public static final String DETECT_ENABLED = "detect_enabled";
	public static final String DETECT_SENSITIVITY = "detect_sensitivity";
	public static final String ENCRYPTED = "encrypted";
	public static final String FIRMWARE_VERSION = "firmware_version";
	public static final String HARDWARE_ID = "hardware_id";
	public static final String IP_ADDRESS = "ip_address";
	public static final String PERSON_DETECT = "person_detect";
	/**
	 * Defaults to 3, not 0, when an insert leaves it out.
	 */
	public static final String PIR_RANGE = "pir_range";
	public static final String KEY_CODE = "key_code";
	public static final String MANUF = "manuf";
	public static final String MICROPHONE = "microphone";
	public static final String MODEL = "model";
	public static final String NAME = "name";
	public static final String ONLINE = "online";
	public static final String AUTO_UPDATE = "auto_update";
	public static final String RECORD_MODE = "record_mode";
	public static final String SERIAL_NUMBER = "serial_number";
	public static final String IR_LIGHT = "ir_light";
	public static final String SLEEP_MODE = "sleep_mode";
	public static final String SDCARD_STATUS = "sdcard_status";
	public static final String STATUS_LIGHT = "status_light";
	public static final String SUPPORTS_LISTEN = "supports_listen";
	public static final String SUPPORTS_MIRROR = "supports_mirror";
	public static final String SUPPORTS_PTZ = "supports_ptz";
	public static final String SUPPORTS_UPGRADE = "supports_upgrade";
	public static final String SUPPORTS_ZOOM = "supports_zoom";
	public static final String TALK_CAPABILITY = "talk_capability";
	public static final String TIMEZONE_DST = "timezone_dst";
	public static final String TIMEZONE_OFFSET = "timezone_offset";
	public static final String TIMEZONE_ID = "timezone_id";
	public static final String TIME_FORMAT = "time_format";
	public static final String UPDATE_AVAILABLE = "update_available";
	public static final String VIDEO_CAPABILITY = "video_capability";
	public static final String VIDEO_LEVEL = "video_level";
	/**
	 * Defaults to 5 when omitted, while chime_mode defaults to 0.
	 */
	public static final String CHIME_DURATION = "chime_duration";
	public static final String CHIME_MODE = "chime_mode";

	/**
	 * Columns are created in the order written here, not the order the constants are declared, and
	 * that order sets each column's index in a SELECT * cursor. Omitted values take their
	 * defaults: encrypted and video_level 1, pir_range 3, chime_duration 5, the flag columns 0,
	 * and text columns without a default null. NOCASE on name, model, brand, manuf, account and
	 * serial makes equality and ORDER BY ignore ASCII case, so 'Front' equals 'front'.
	 * devices.device_id is declared UNIQUE, which SQLite requires of a foreign key's parent
	 * column.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ " ("
			+ ROW_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT"
			+ ", "
			+ DEVICE_ID_FKEY
			+ " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE"
			+ ", "
			+ ACCOUNT_ID
			+ " TEXT COLLATE NOCASE"
			+ ", "
			+ BRAND
			+ " TEXT COLLATE NOCASE"
			+ ", "
			+ CHANNEL_NUMBER
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ ENCRYPTED
			+ " INTEGER DEFAULT 1"
			+ ", "
			+ FIRMWARE_VERSION
			+ " TEXT"
			+ ", "
			+ HARDWARE_ID
			+ " TEXT"
			+ ", "
			+ KEY_CODE
			+ " TEXT"
			+ ", "
			+ MANUF
			+ " TEXT COLLATE NOCASE"
			+ ", "
			+ MICROPHONE
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ MODEL
			+ " TEXT COLLATE NOCASE"
			+ ", "
			+ NAME
			+ " TEXT COLLATE NOCASE"
			+ ", "
			+ ONLINE
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ AUTO_UPDATE
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ ALARM_SOUND_MODE
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ CHIME_DURATION
			+ " INTEGER DEFAULT 5"
			+ ", "
			+ CHIME_MODE
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ DETECT_ENABLED
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ DETECT_SENSITIVITY
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ DETECT_AREA
			+ " TEXT DEFAULT '[]'"
			+ ", "
			+ SERIAL_NUMBER
			+ " TEXT COLLATE NOCASE"
			+ ", "
			+ IR_LIGHT
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ IP_ADDRESS
			+ " TEXT"
			+ ", "
			+ PERSON_DETECT
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ PIR_RANGE
			+ " INTEGER DEFAULT 3"
			+ ", "
			+ RECORD_MODE
			+ " TEXT"
			+ ", "
			+ SLEEP_MODE
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ SDCARD_STATUS
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ STATUS_LIGHT
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ SUPPORTS_LISTEN
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ SUPPORTS_MIRROR
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ SUPPORTS_PTZ
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ SUPPORTS_UPGRADE
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ SUPPORTS_ZOOM
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ TALK_CAPABILITY
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ TIMEZONE_DST
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ TIMEZONE_OFFSET
			+ " TEXT"
			+ ", "
			+ TIMEZONE_ID
			+ " TEXT"
			+ ", "
			+ TIME_FORMAT
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ UPDATE_AVAILABLE
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ VIDEO_CAPABILITY
			+ " TEXT DEFAULT '[]'"
			+ ", "
			+ VIDEO_LEVEL
			+ " INTEGER DEFAULT 1"
			+ ", FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES " + "" + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ") "
			+ "ON DELETE CASCADE" + ")";
}
