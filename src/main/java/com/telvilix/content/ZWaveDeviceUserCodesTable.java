/*
 * Declares the table of user codes for Z-Wave devices: its name, its content URI and its columns.
 * Each row belongs to one node of one device, named through the pair NODE_ID and DEVICE_ID_FKEY of
 * ZWaveDevicesTable, and holds one user slot number, its code and a status text.
 */
package com.telvilix.content;

import android.net.Uri;

/**
 * zwave_device_user_codes
 */
public interface ZWaveDeviceUserCodesTable {

    String TABLE_NAME = "zwave_device_user_codes";

    Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

    String ROW_ID = "_id"; //INTEGER PRIMARY KEY AUTOINCREMENT
    String DEVICE_ID_FKEY = "device_id_fkey";
    String ZWAVE_NODE_ID_FKEY = "zwave_node_id_fkey";
    /**
     * Declared INTEGER. Together with the node and the device it forms the unique key, so each
     * slot appears at most once per node.
     */
    String USER_ID = "user_id";
    String USER_CODE = "user_code";

    /*
     * User Code Status
     */
    String USER_STATUS = "user_status";


    /**
     * USER_CODE is the only data column that may be null. A row missing its device, node, user id
     * or status is skipped rather than rejected. The two foreign keys mean that, with SQLite
     * foreign keys turned on, deleting either the device or its Z-Wave node row removes that
     * node's codes.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
            + ZWAVE_NODE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
            + USER_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
            + USER_CODE + " TEXT, "
            + USER_STATUS + " TEXT NOT NULL ON CONFLICT IGNORE, "
            + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE, "
            + "FOREIGN KEY (" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ") REFERENCES " + ZWaveDevicesTable.TABLE_NAME + " (" + ZWaveDevicesTable.NODE_ID + ", " + ZWaveDevicesTable.DEVICE_ID_FKEY + ") ON DELETE CASCADE, "
            + "UNIQUE (" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ", " + USER_ID + ") ON CONFLICT IGNORE"
            + ")";

}
