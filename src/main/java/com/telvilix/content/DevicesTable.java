/*
 * Declares the devices table that other device-scoped tables hang from, giving its content URIs,
 * column names and CREATE_TABLE. Cameras, device_users and each helix_ table declare a foreign key
 * on its device_id with ON DELETE CASCADE. So when SQLite foreign-key enforcement is on, removing
 * one devices row also removes their rows for that device. The tags column name comes from
 * Taggable, which this interface extends.
 */
package com.telvilix.content;

import android.net.Uri;

/**
 * API Device Data Table
 */
public interface DevicesTable extends Taggable {

	public final static Uri CONTENT_URI = Uri
			.parse("content://net.alula.android.SYSTEM_CONTENT/devices");
	/**
	 * Uri.withAppendedPath encodes no_notice and appends it as one more path segment, so this URI
	 * differs from CONTENT_URI only by that trailing segment.
	 */
	public final static Uri CONTENT_URI_NO_NOTICE = Uri.withAppendedPath(
			CONTENT_URI, "no_notice");
	public final static String TABLE_NAME = "devices";

	// columns
	public static final String ROW_ID = "_id";

	/**
	 * This is the key the child tables reference. It is NOT NULL and UNIQUE, both with IGNORE, so
	 * an insert that lacks it or repeats a stored value is dropped without error. Being unique
	 * also lets SQLite accept it as a foreign-key parent.
	 */
	public static final String DEVICE_ID = "device_id";
	public static final String AUTO_CFG = "auto_cfg";
	public static final String PROGRAM_ID = "program_id";
	public static final String VERSION_ID = "versionId";
	public static final String ONLINE = "online";
	public static final String SUSPENDED = "suspended";
	public static final String TIMEZONE = "timezone";
	public static final String MAC = "mac";
	public static final String BT_ADDRESS = "bt_address";
	public static final String HOME_AUTOMATION = "home_automation";
	public static final String INTERACTIVE = "interactive";
	public static final String NOTIFICATIONS = "notifications";
	public static final String IP_ADDRESS = "ip_address";
	public static final String NAME = "name";
	public static final String LCD_TOP = "lcd_top";
	public static final String LCD_BOTTOM = "lcd_bottom";
	public static final String LED_ARMED = "led_armed";
	public static final String LED_BYPASS = "led_bypass";
	public static final String LED_CHIME = "led_chime";
	public static final String LED_CANCEL = "led_cancel";
	public static final String LED_EXIT = "led_exit";
	public static final String LED_FIRE = "led_fire";
	public static final String LED_POWER = "led_power";
	public static final String LED_READY = "led_ready";
	public static final String LED_STAY = "led_stay";
	public static final String LED_TROUBLE = "led_trouble";
	public static final String ACCESSED = "accessed";

	/**
	 * home_automation, interactive and notifications default to 1 when omitted, the other integer
	 * columns default to 0, and tags defaults to the text '[]'. The _id rowid uses AUTOINCREMENT,
	 * so the ids of deleted devices are not handed out again.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ " ("
			+ ROW_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT"
			+ ", "
			+ DEVICE_ID
			+ " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE"
			+ ", "
			+ AUTO_CFG
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ PROGRAM_ID
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ VERSION_ID
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ ONLINE
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ SUSPENDED
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ TIMEZONE
			+ " TEXT"
			+ ", "
			+ MAC
			+ " TEXT"
			+ ", "
			+ BT_ADDRESS
			+ " TEXT"
			+ ", "
			+ HOME_AUTOMATION
			+ " INTEGER DEFAULT 1"
			+ ", "
			+ INTERACTIVE
			+ " INTEGER DEFAULT 1"
			+ ", "
			+ NOTIFICATIONS
			+ " INTEGER DEFAULT 1"
			+ ", "
			+ IP_ADDRESS
			+ " TEXT"
			+ ", "
			+ NAME
			+ " TEXT COLLATE NOCASE"
			+ ", "
			+ LCD_TOP
			+ " TEXT"
			+ ", "
			+ LCD_BOTTOM
			+ " TEXT"
			+ ", "
			+ LED_ARMED
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ LED_BYPASS
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ LED_CHIME
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ LED_CANCEL
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ LED_EXIT
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ LED_FIRE
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ LED_POWER
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ LED_READY
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ LED_STAY
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ LED_TROUBLE
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ ACCESSED
			+ " INTEGER DEFAULT 0"
			+ ", "
			+ TAGS
			+ " TEXT DEFAULT '[]'"
			+ ")";
}
