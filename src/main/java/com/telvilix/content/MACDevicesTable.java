/*
 * Declares the SQLite table of MAC-address records: its name, its content URI and the column-name
 * constants callers use in queries. Running CREATE_TABLE more than once does no harm because of IF
 * NOT EXISTS.
 */
package com.telvilix.content;

import android.net.Uri;

public interface MACDevicesTable {
    String TABLE_NAME = "mac_devices";

    Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

    String ROW_ID = "_id";// (INTEGER PRIMARY KEY)
    String MAC_ADDRESS = "macAddress";// TEXT
    String NAME = "name";// TEXT
    String DESCRIPTION = "description";// TEXT
    String LAST_SEEN = "lastSeen";// INTEGER
    String LOCATION = "location";// TEXT
    String MANUFACTURER = "manufacturer";// TEXT
    String SERVICES = "services";// TEXT

    /**
     * MAC_ADDRESS is unique ignoring case, so inserting "AA:BB" after "aa:bb" is dropped silently
     * rather than raising an error, and so is a row with a null address. LAST_SEEN starts at 0 and
     * SERVICES starts as the empty-array text '[]'.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + ROW_ID + " INTEGER PRIMARY KEY, "
            + MAC_ADDRESS + " TEXT COLLATE NOCASE NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
            + NAME + " TEXT COLLATE NOCASE, "
            + DESCRIPTION + " TEXT COLLATE NOCASE, "
            + LAST_SEEN + " INTEGER DEFAULT 0, "
            + LOCATION + " TEXT COLLATE NOCASE, "
            + MANUFACTURER + " TEXT COLLATE NOCASE, "
            + SERVICES + " TEXT DEFAULT '[]'" + ")";

}
