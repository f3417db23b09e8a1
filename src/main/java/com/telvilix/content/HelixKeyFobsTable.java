/*
 * Declares the table of key fobs reported for each device, giving its content URI, column names
 * and CREATE_TABLE. Rows are scoped by device_id_fkey and by a partition_index_fkey column that
 * has no constant here and defaults to 0. So an insert that omits the partition files the fob
 * under partition 0. Deleting the parent devices row cascades to its fobs.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixKeyFobsTable {

	public final static Uri CONTENT_URI = Uri
			.parse("content://net.alula.android.SYSTEM_CONTENT/helix_key_fobs");
	public final static String TABLE_NAME = "helix_key_fobs";
	
	public final static String DEVICE_ID_FKEY = "device_id_fkey";
	public final static String FOB_INDEX = "fob_index";
	/**
	 * A text column named _id, not a rowid alias, because only INTEGER PRIMARY KEY columns alias
	 * the rowid. The table therefore keeps a hidden rowid of its own.
	 */
	public final static String FOB_ID = "_id";
	public final static String FOB_TYPE = "fob_type";
	public final static String AC_FAIL = "ac_fail";
	public final static String LOW_BATT = "low_batt";
	public final static String PANEL_SEQ_SYNC = "panel_seq_sync";
	public final static String POWER_UP = "power_up";
	public final static String REC_SUP_FAIL = "receiver_sup_fail";
	/**
	 * The type NUMBER gives NUMERIC affinity in SQLite, so a value given as the text '42' is
	 * stored as the integer 42. The column has no default and stays null when omitted.
	 */
	public final static String SIGNAL_LEVEL = "signal_level";
	/**
	 * Stored under the column fob_seq_sync, which is separate from panel_seq_sync above.
	 */
	public final static String SEQ_SYNC = "fob_seq_sync";
	public final static String SUPERV_FAIL = "superv_fail";
	public final static String TAMPER = "tamper";
	
	/**
	 * A fob has a row per partition. It is skipped without error when its _id or its fob_index is
	 * already stored for the same device and partition, or when a required column is null. The
	 * same _id may repeat under other devices.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ FOB_INDEX          + " INTEGER NOT NULL ON CONFLICT IGNORE"
			+ ", "+DEVICE_ID_FKEY     + " TEXT NOT NULL ON CONFLICT IGNORE"
			+ ", "+FOB_ID             + " TEXT NOT NULL ON CONFLICT IGNORE"
			+ ", "+FOB_TYPE           + " TEXT NOT NULL ON CONFLICT IGNORE"
			+ ", "+AC_FAIL            + " INTEGER DEFAULT 0"
			+ ", "+LOW_BATT           + " INTEGER DEFAULT 0"
			+ ", "+PANEL_SEQ_SYNC     + " INTEGER DEFAULT 0"
			+ ", "+POWER_UP           + " INTEGER DEFAULT 0"
			+ ", "+REC_SUP_FAIL       + " INTEGER DEFAULT 0"
			+ ", "+SIGNAL_LEVEL       + " NUMBER"
			+ ", "+SEQ_SYNC           + " INTEGER DEFAULT 0"
			+ ", "+SUPERV_FAIL        + " INTEGER DEFAULT 0"
			+ ", "+TAMPER             + " INTEGER DEFAULT 0"
			+ ", partition_index_fkey INTEGER DEFAULT 0"
			+ ", FOREIGN KEY ("+DEVICE_ID_FKEY+") REFERENCES "+DevicesTable.TABLE_NAME+" ("+DevicesTable.DEVICE_ID+") "
			+ "ON DELETE CASCADE"
			+ ", UNIQUE ("+FOB_ID+", "+DEVICE_ID_FKEY+", partition_index_fkey) ON CONFLICT IGNORE"
			+ ", UNIQUE ("+FOB_INDEX+", "+DEVICE_ID_FKEY+", partition_index_fkey) ON CONFLICT IGNORE"			
	+ ")";
}
