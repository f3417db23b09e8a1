/*
 * Declares the tags table, where each row names a tag for one device and carries a sort position.
 * It also inherits the members of Taggable.
 */
package com.telvilix.content;

import android.net.Uri;

public interface TagsTable extends Taggable {

    String TABLE_NAME = "tags";

    Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

    String ROW_ID = "_id";// (TEXT PK)
    String TAG_NAME = "tag_name";// (TEXT)
    String DEVICE_ID_FKEY = "device_id_fkey";// TEXT
    String SORT_ORDER = "sort";


    /**
     * TAG_NAME compares without case, so "Home" and "home" on the same device count as a duplicate
     * and the second insert is ignored. SORT_ORDER defaults to 1, and the literal tags column
     * defaults to '[]'.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + ROW_ID + " TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
            + TAG_NAME + " TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, "
            + DEVICE_ID_FKEY + " TEXT, "
            + "tags TEXT DEFAULT '[]', "
            + SORT_ORDER + " INTEGER DEFAULT 1, "
            + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE, "
            + "UNIQUE (" + ROW_ID + ") ON CONFLICT IGNORE, "
            + "UNIQUE (" + DEVICE_ID_FKEY + ", " + TAG_NAME + ") ON CONFLICT IGNORE" + ")";

}
