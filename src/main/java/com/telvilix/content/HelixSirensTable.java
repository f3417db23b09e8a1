/*
 * Declares the table of sirens reported for each device, giving its content URI, column names and
 * CREATE_TABLE. Rows are scoped by device and by a partition_index_fkey column written only as a
 * literal, which defaults to 0. They are deleted along with their devices row by the cascading
 * foreign key.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixSirensTable {

	public final static Uri CONTENT_URI = Uri
			.parse("content://net.alula.android.SYSTEM_CONTENT/helix_sirens");
	public final static String TABLE_NAME = "helix_sirens";

	public final static String DEVICE_ID_FKEY = "device_id_fkey";
	public final static String SIREN_INDEX = "siren_index";
	/**
	 * Text stored under the name _id. It is not an INTEGER PRIMARY KEY, so it is not the rowid and
	 * may repeat across siren indexes.
	 */
	public final static String SIREN_ID = "_id";
	public final static String SIREN_TYPE = "siren_type";
	public final static String AC_FAIL = "ac_fail";
	public final static String LOW_BATT = "low_batt";
	public final static String PANEL_SEQ_SYNC = "panel_seq_sync";
	public final static String POWER_UP = "power_up";
	/**
	 * Despite the constant's name, the column string is receiver_sup_fail, the same string that
	 * REC_SUP_FAIL names in the key fob and pin pad tables.
	 */
	public final static String PANEL_SUP_FAIL = "receiver_sup_fail";
	public final static String SIGNAL_LEVEL = "signal_level";
	/**
	 * Stored as siren_seq_sync, which is separate from panel_seq_sync above.
	 */
	public final static String SEQ_SYNC = "siren_seq_sync";
	public final static String SUPERV_FAIL = "superv_fail";
	public final static String TAMPER = "tamper";

	/**
	 * Only (siren_index, device_id_fkey, partition_index_fkey) is unique. A repeated one or a null
	 * required column makes the insert a silent no-op, and signal_level stays null unless given.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + SIREN_INDEX
			+ " INTEGER NOT NULL ON CONFLICT IGNORE" + ", " + DEVICE_ID_FKEY
			+ " TEXT NOT NULL ON CONFLICT IGNORE" + ", " + SIREN_ID
			+ " TEXT NOT NULL ON CONFLICT IGNORE" + ", " + SIREN_TYPE
			+ " TEXT NOT NULL ON CONFLICT IGNORE" + ", " + AC_FAIL
			+ " INTEGER DEFAULT 0" + ", " + LOW_BATT
			+ " INTEGER DEFAULT 0" + ", " + PANEL_SEQ_SYNC
			+ " INTEGER DEFAULT 0" + ", " + POWER_UP
			+ " INTEGER DEFAULT 0" + ", " + PANEL_SUP_FAIL
			+ " INTEGER DEFAULT 0" + ", " + SIGNAL_LEVEL
			+ " NUMBER" + ", " + SEQ_SYNC + " INTEGER DEFAULT 0" + ", "
			+ SUPERV_FAIL + " INTEGER DEFAULT 0" + ", " + TAMPER
			+ " INTEGER DEFAULT 0" + ", partition_index_fkey INTEGER DEFAULT 0" + ", FOREIGN KEY (" + DEVICE_ID_FKEY
			+ ") REFERENCES " + DevicesTable.TABLE_NAME + " ("
			+ DevicesTable.DEVICE_ID + ") " + "ON DELETE CASCADE"
			+ ", UNIQUE (" + SIREN_INDEX + ", " + DEVICE_ID_FKEY
			+ ", partition_index_fkey) ON CONFLICT IGNORE" + ")";
}
