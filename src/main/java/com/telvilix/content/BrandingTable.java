/*
 * Declares the schema of a SQLite table that holds branding data keyed by dealer. It gives the
 * content URI that reaches the table, its column names, and a CREATE_TABLE statement built from
 * those same constants. Callers should use the constants rather than spelled-out names, so that
 * queries and the schema always name the same columns.
 */
package com.telvilix.content;

import android.net.Uri;

/**
 * API Brand Data Table
 */
public interface BrandingTable {

	public final static Uri CONTENT_URI = Uri
			.parse("content://net.alula.android.SYSTEM_CONTENT/branding");
	public final static String TABLE_NAME = "branding";

	// columns
	public final static String ROW_ID = "_id";

	public final static String DEALER_ID = "dealer_id";
	public final static String SHORT_NAME = "short_name";
	public final static String LONG_NAME = "long_name";
	public final static String PHONE = "phone";
	public final static String CONTACT_NAME = "contact_name";
	public final static String CONTACT_EMAIL = "contact_email";
	public final static String SUPPORT_URL = "support_url";
	public final static String ENABLED = "enabled";
	public final static String SPLASH_ENABLED = "splash_enabled";
	public final static String SPLASH_BG = "splash_bg";
	public final static String IMAGE_SPLASH = "image_splash";
	public final static String IMAGE_URL = "image_url";
	public final static String LOGO_BORDER = "logo_border";
	public final static String LOGO_URL = "logo_url";
	public final static String KEYPAD_LOGO_ENABLED = "keypad_logo_enabled";

	/**
	 * IF NOT EXISTS makes a second run a no-op, so changing the column list here does not alter a
	 * table already on disk. The IGNORE clauses on dealer_id silently drop any row whose dealer_id
	 * is null or already stored, so refreshing a dealer needs an UPDATE, not a second insert.
	 * enabled, splash_enabled, image_splash and keypad_logo_enabled default to 0 when an insert
	 * omits them.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (" + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
			+ ", " + DEALER_ID
			+ " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE"
			+ ", " + SHORT_NAME + " TEXT COLLATE NOCASE" + ", " + LONG_NAME
			+ " TEXT COLLATE NOCASE" + ", " + PHONE + " TEXT" + ", "
			+ CONTACT_NAME + " TEXT COLLATE NOCASE" + ", " + CONTACT_EMAIL
			+ " TEXT" + ", " + SUPPORT_URL + " TEXT" + ", " + ENABLED
			+ " INTEGER DEFAULT 0" + ", " + SPLASH_ENABLED
			+ " INTEGER DEFAULT 0" + ", " + SPLASH_BG + " TEXT" + ", "
			+ IMAGE_SPLASH + " INTEGER DEFAULT 0" + ", " + IMAGE_URL + " TEXT"
			+ ", " + LOGO_BORDER + " TEXT" + ", " + LOGO_URL + " TEXT" + ", "
			+ KEYPAD_LOGO_ENABLED + " INTEGER DEFAULT 0" + ")";
}
