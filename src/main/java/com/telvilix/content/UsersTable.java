/*
 * Declares the users table: its name, its content URI and its column names. Each row holds one
 * account's user identifier, its remote id, name, contact and address fields, plus a current-user
 * flag and an updated flag.
 */
package com.telvilix.content;

import android.net.Uri;

public interface UsersTable {
    String TABLE_NAME = "users";
    
    Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

    /**
     * AUTOINCREMENT keeps SQLite from reusing the id of a deleted row for a later insert.
     */
    String ROW_ID = "_id";// (INTEGER PRIMARY KEY AUTO)
    // API userId
    String USER = "user";
    // API id
    String API_ID = "api_id";

    String API_FIRST_NAME = "first_name";
    String API_LAST_NAME = "last_name";
    String API_EMAIL = "email";
    String LAST_LOGIN = "last_login";
    /**
     * Stored as INTEGER DEFAULT 0, so a new row is not the current user unless the inserter marks
     * it.
     */
    String CURRENT_USER = "current";
    String USER_TYPE = "user_type";
    String USER_TYPE_ALT = "user_type_alt";

    String API_DEALER_ID = "dealer_id";
    String API_PARENT_ID = "parent_id";
    String CELL_PHONE = "cell_phone";
    String PRIME_PHONE = "prime_phone";
    String SECOND_PHONE = "second_phone";
    String STREET_NUMBER = "street_number";
    String ADDR_LINE_1 = "addr_line_1";
    String ADDR_LINE_2 = "addr_line_2";
    String CITY = "city";
    String STATE = "state";
    String ZIP_CODE = "zip_code";

    // Flag
    String UPDATED = "updated";

    /**
     * USER is required and unique without regard to case, so a row with a null user, or one that
     * differs from an existing user only in case, is dropped silently. API_ID is unique but may be
     * null, and SQLite allows any number of null values in a unique column.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + USER + " TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE ON CONFLICT IGNORE, "
            + API_ID + " TEXT UNIQUE ON CONFLICT IGNORE, "
            + API_FIRST_NAME + " TEXT COLLATE NOCASE, "
            + API_LAST_NAME + " TEXT COLLATE NOCASE, "
            + API_DEALER_ID + " TEXT, "
            + API_EMAIL + " TEXT, "
            + LAST_LOGIN + " TEXT, "
            + CURRENT_USER + " INTEGER DEFAULT 0, "
            + USER_TYPE + " INTEGER DEFAULT 0, "
            + USER_TYPE_ALT + " TEXT COLLATE NOCASE, "
            + API_PARENT_ID + " TEXT, "
            + CELL_PHONE + " TEXT, "
            + PRIME_PHONE + " TEXT, "
            + SECOND_PHONE + " TEXT, "
            + STREET_NUMBER + " TEXT COLLATE NOCASE, "
            + ADDR_LINE_1 + " TEXT COLLATE NOCASE, "
            + ADDR_LINE_2 + " TEXT COLLATE NOCASE, "
            + CITY + " TEXT COLLATE NOCASE, "
            + STATE + " TEXT COLLATE NOCASE, "
            + ZIP_CODE + " TEXT COLLATE NOCASE, "
            + UPDATED + " INTEGER DEFAULT 1"
            + ")";

}
