/*
 * Declares the notifications table: its name, its content URI, its column names and the SQL that
 * builds it. Each row points at a row of the devices table and holds the current and desired push
 * settings, the current and desired event data, an event type, a device type id and an action
 * object, all stored as text.
 */
package com.telvilix.content;

import android.net.Uri;

public interface NotificationsTable {
    String TABLE_NAME = "notifications";
 
    Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);
 
    String NOTIF_ID = "_id"; // TEXT   PK
    String DEVICE_ID_FKEY = "device_id_fkey"; // TEXT   FK
    /**
     * SQLite has no boolean type, so CREATE_TABLE declares this column INTEGER DEFAULT 0, with 0
     * meaning off.
     */
    String PUSH_ENABLED = "push_enabled"; // BOOLEAN
    String DESIRED_PUSH = "desired_push"; // TEXT
    String EVENT = "event"; // TEXT
    String DESIRED_EVENT = "desired_event"; // TEXT
    String EVENT_TYPE = "event_type"; // TEXT   -- UNIQUE
    String DEVICE_TYPE_ID = "device_type_id"; // INTEGER   -- UNIQUE
    // action JSON object
    String ACTION = "action"; // TEXT
    
    // Flag
    String IS_NEW = "is_new";

    /**
     * The statement is built by string concatenation, so each column fragment must end with its
     * own separator. EVENT and ACTION default to the empty-object text '{}'.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + NOTIF_ID + " TEXT PRIMARY_KEY, "
            + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
            + PUSH_ENABLED + " INTEGER DEFAULT 0, "
            + DESIRED_PUSH + " TEXT, "
            + EVENT + " TEXT DEFAULT '{}', "
            + DESIRED_EVENT + " TEXT, "
            + EVENT_TYPE + " TEXT NOT NULL ON CONFLICT IGNORE, "
            + DEVICE_TYPE_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
            + ACTION + " TEXT DEFAULT '{}', "
            + IS_NEW + " INTEGER DEFAULT 0, "
            + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE "
            + "UNIQUE (" + DEVICE_ID_FKEY + ", " + EVENT_TYPE + ", " + EVENT + ", " + DEVICE_TYPE_ID + ") ON CONFLICT IGNORE"
            + ")";

}
