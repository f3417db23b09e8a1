/*
 * Declares the table of channels of multichannel Z-Wave nodes: its name, its content URI and its
 * columns. Each row belongs to one node of one device, named through ZWaveDevicesTable's node and
 * device pair, and mirrors that table's name, type and text data columns for a single channel.
 */
package com.telvilix.content;

import android.net.Uri;

public interface ZWaveMultiChannelInfoTable {

    String TABLE_NAME = "zwave_multichannel_info";

    Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

    // local device ID + node ID + channelNum
    /**
     * zwave FK table
     */
    String NODE_ID_FKEY = "node_id_fkey";// (INTEGER)
    String DEVICE_ID_FKEY = "device_id_fkey";// TEXT
    /**
     * The channel number is stored in the "_id" column, and CREATE_TABLE gives it a default of 1.
     */
    String CHANNEL_NUMBER = "_id";//(INTEGER DEFAULT 1)

    // VERY SIMILAR TO ZWAVE DEVICES TABLE
    String FRIENDLY_NAME = "friendly_name";// TEXT

    String GENERIC_TYPE = "generic_type";// TEXT
    String SPECIFIC_TYPE = "specific_type";// TEXT


    String STATE_DATA = "state_data";// TEXT
    String DESIRED_STATE_DATA = "desired_state_data";// TEXT
    String STATIC_STATE_DATA = "static_state_data";// TEXT
    String COMMAND_DATA = "command_data";// TEXT
    String ERROR_DATA = "error_data";// TEXT


    /**
     * Since the channel defaults to 1, inserting two channels of one node without channel numbers
     * leaves only the first, because the node, device and channel triple is unique and repeats are
     * ignored. An explicit null channel is not ignored: its NOT NULL has no ON CONFLICT IGNORE, so
     * SQLite aborts that insert with an error. With foreign keys on, deleting either the device or
     * the node row removes the node's channels.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + NODE_ID_FKEY + " INTEGER NOT NULL ON CONFLICT IGNORE, "
            + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
            + CHANNEL_NUMBER + " INTEGER NOT NULL DEFAULT 1, "
            + FRIENDLY_NAME + " TEXT COLLATE NOCASE, "
            + GENERIC_TYPE + " TEXT, "
            + SPECIFIC_TYPE + " TEXT, "
            + STATE_DATA + " TEXT, "
            + DESIRED_STATE_DATA + " TEXT, "
            + STATIC_STATE_DATA + " TEXT, "
            + COMMAND_DATA + " TEXT, "
            + ERROR_DATA + " TEXT, "
            + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE, "
            + "FOREIGN KEY (" + NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ") REFERENCES " + ZWaveDevicesTable.TABLE_NAME + " (" + ZWaveDevicesTable.NODE_ID + ", " + ZWaveDevicesTable.DEVICE_ID_FKEY + ") ON DELETE CASCADE, "
            + "UNIQUE (" + NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ", " + CHANNEL_NUMBER + ") ON CONFLICT IGNORE"
            + ")";

}
