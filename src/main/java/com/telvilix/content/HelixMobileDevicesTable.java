/*
 * Declares the table of mobile devices registered to each device, giving its content URI, column
 * names and CREATE_TABLE. Each row carries a numeric mob_device_id, a text hardware id in _id,
 * type, name and version fields, and status flags that default to 0. Rows are scoped by
 * device_id_fkey and by a partition_index_fkey column written only as a literal, which defaults to
 * 0. They are removed along with their devices row through the cascading foreign key.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixMobileDevicesTable {

	public final static Uri CONTENT_URI = Uri
			.parse("content://net.alula.android.SYSTEM_CONTENT/helix_mobile_devices");
	public final static String TABLE_NAME = "helix_mobile_devices";
	
	public final static String DEVICE_ID_FKEY = "device_id_fkey";
	public final static String MOB_DEV_INDEX = "mob_dev_index";
	/**
	 * INTEGER NOT NULL with IGNORE, so an insert with a null mob_device_id is dropped silently,
	 * even though this column belongs to no unique key.
	 */
	public final static String MOB_DEV_ID = "mob_device_id";
	/**
	 * Holds the hardware id as text under the name _id. It is not an INTEGER PRIMARY KEY, so it
	 * does not alias the rowid.
	 */
	public final static String MOB_DEV_HW_ID = "_id";
	public final static String MOB_DEV_TYPE = "mob_dev_type";
	/**
	 * NOCASE makes name comparisons and sorting ignore ASCII case, so 'Phone' and 'phone' match.
	 */
	public final static String MOB_DEV_NAME = "mob_dev_name";
	public final static String MOB_DEV_FW_VER = "mob_dev_fw_version";
	public final static String MOB_DEV_HW_VER = "mob_dev_hw_version";
	public final static String MOB_DEV_VAR = "mob_dev_variant";
	public final static String AC_FAIL = "ac_fail";
	public final static String KEY_TAMPER = "key_tamper";
	public final static String LOW_BATT = "low_batt";
	public final static String OFFSITE = "offsite_up";	
	public final static String POWER_UP = "power_up";
	/**
	 * The type NUMBER gives NUMERIC affinity, so numeric text is stored as a number. Like
	 * signal_level, it has no default and is null when omitted.
	 */
	public final static String RAW_DATA = "raw_data";
	/**
	 * The column string is read_sw_open, so raw SQL must use this constant rather than spelling
	 * out the field name.
	 */
	public final static String REED_SW_OPEN = "read_sw_open";
	public final static String SEQ_SYNC = "seq_sync";
	public final static String SIGNAL_LEVEL = "signal_level";
	public final static String SUPERV_FAIL = "superv_fail";
	public final static String TAMPER = "tamper";
	
	/**
	 * Only (mob_dev_index, device_id_fkey, partition_index_fkey) is unique, a row per partition. A
	 * repeated one is skipped, while the same _id or mob_device_id may appear on several rows.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ MOB_DEV_INDEX          + " INTEGER NOT NULL ON CONFLICT IGNORE"
			+ ", "+MOB_DEV_ID             + " INTEGER NOT NULL ON CONFLICT IGNORE"
			+ ", "+DEVICE_ID_FKEY     + " TEXT NOT NULL ON CONFLICT IGNORE"
			+ ", "+MOB_DEV_HW_ID      + " TEXT NOT NULL ON CONFLICT IGNORE"
			+ ", "+MOB_DEV_TYPE       + " TEXT NOT NULL ON CONFLICT IGNORE"
			+ ", "+MOB_DEV_NAME       + " TEXT COLLATE NOCASE"
			+ ", "+MOB_DEV_FW_VER     + " INTEGER DEFAULT 0"
			+ ", "+MOB_DEV_HW_VER     + " INTEGER DEFAULT 0"
			+ ", "+MOB_DEV_VAR        + " INTEGER DEFAULT 0"
			+ ", "+AC_FAIL            + " INTEGER DEFAULT 0"
			+ ", "+KEY_TAMPER         + " INTEGER DEFAULT 0"
			+ ", "+LOW_BATT           + " INTEGER DEFAULT 0"
			+ ", "+OFFSITE            + " INTEGER DEFAULT 0"			
			+ ", "+POWER_UP           + " INTEGER DEFAULT 0"
			+ ", "+RAW_DATA           + " NUMBER"
			+ ", "+REED_SW_OPEN       + " INTEGER DEFAULT 0"
			+ ", "+SEQ_SYNC           + " INTEGER DEFAULT 0"
			+ ", "+SIGNAL_LEVEL       + " NUMBER"
			+ ", "+SUPERV_FAIL        + " INTEGER DEFAULT 0"
			+ ", "+TAMPER             + " INTEGER DEFAULT 0"
			+ ", partition_index_fkey INTEGER DEFAULT 0"
			+ ", FOREIGN KEY ("+DEVICE_ID_FKEY+") REFERENCES "+DevicesTable.TABLE_NAME+" ("+DevicesTable.DEVICE_ID+") "
			+ "ON DELETE CASCADE"
			+ ", UNIQUE ("+MOB_DEV_INDEX+", "+DEVICE_ID_FKEY+", partition_index_fkey) ON CONFLICT IGNORE"			
	+ ")";
}
