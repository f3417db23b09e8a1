/*
 * Declares the table of Z-Wave nodes attached to devices, along with its content URIs and columns.
 * Each row is keyed by the node number within one device and holds the node's name, its basic,
 * generic and specific types, and its state, desired state, static state, command and error data
 * as text. The user-codes and multichannel tables use the node and device pair as their parent
 * key.
 */
package com.telvilix.content;

import android.net.Uri;

public interface ZWaveDevicesTable extends Taggable {

    String TABLE_NAME = "zwave_devices";

    Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

    /**
     * Each category URI is the base URI plus one fixed segment; for example, the lights URI is the
     * base URI followed by "/lights".
     */
    Uri CONTENT_URI_OTHER = Uri.withAppendedPath(CONTENT_URI, "other");
    Uri CONTENT_URI_LIGHTS = Uri.withAppendedPath(CONTENT_URI, "lights");
    Uri CONTENT_URI_LOCKS = Uri.withAppendedPath(CONTENT_URI, "locks");
    Uri CONTENT_URI_THERMOSTATS = Uri.withAppendedPath(CONTENT_URI, "thermostats");

    // local device ID + node ID
    /**
     * zwave device node id
     */
    String NODE_ID = "_id";// (INTEGER)
    String DEVICE_ID_FKEY = "device_id_fkey";// TEXT
    String FRIENDLY_NAME = "friendly_name";// TEXT

    String BASIC_TYPE = "basic_type";// TEXT
    String GENERIC_TYPE = "generic_type";// TEXT
    String SPECIFIC_TYPE = "specific_type";// TEXT


    /**
     * These five columns are plain TEXT with no default, so any that the inserter does not set are
     * null.
     */
    String STATE_DATA = "state_data";// TEXT
    String DESIRED_STATE_DATA = "desired_state_data";// TEXT
    String STATIC_STATE_DATA = "static_state_data";// TEXT
    String COMMAND_DATA = "command_data";// TEXT
    String ERROR_DATA = "error_data";// TEXT


    /**
     * The unique (NODE_ID, DEVICE_ID_FKEY) pair is what lets other tables reference it as a
     * composite parent key; inserting the same pair again is ignored. Rows with a null node or
     * device are skipped. The tags column defaults to '[]'.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + NODE_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
            + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
            + FRIENDLY_NAME + " TEXT COLLATE NOCASE, "
            + BASIC_TYPE + " TEXT, "
            + GENERIC_TYPE + " TEXT, "
            + SPECIFIC_TYPE + " TEXT, "
            + STATE_DATA + " TEXT, "
            + DESIRED_STATE_DATA + " TEXT, "
            + STATIC_STATE_DATA + " TEXT, "
            + COMMAND_DATA + " TEXT, "
            + ERROR_DATA + " TEXT, "
            + "tags TEXT DEFAULT '[]', "
            + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE, "
            + "UNIQUE (" + NODE_ID + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE"
            + ")";

}
