/*
 * Defines the column names, content URI and SQLite schema for prepaid service records, holding one
 * row per device and service type. Each row records prepaid months, an expiration value, a notice
 * period and status flags, and is removed along with its device through a cascading foreign key.
 */
package com.telvilix.content;

import android.net.Uri;

public interface HelixPrepaidServicesTable
{
	String TABLE_NAME = "helix_prepaid_services";

	Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

	String DEVICE_ID_FKEY = "device_id_fkey";
	String SERVICE_TYPE = "service_type";
	String PREPAID_MONTHS = "prepaid_months";
	String EXPIRATION_DATE = "expiration_date";
	String NOTIFY_DAYS = "notify_days";
	String IS_SUPPORTED = "is_supported";
	String STATUS = "status";
	String UPDATED = "updated";
	String IS_PREPAID = "is_prepaid";
	String ROW_ID = "_id";

	/**
	 * A repeated device and service type pair is dropped rather than overwriting, and a row with a
	 * null device id is skipped. New rows default to status -1, 30 notify days, is_prepaid 1 and
	 * updated 1.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
								  + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
								  + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
								  + SERVICE_TYPE + " INTEGER DEFAULT 0, "
								  + PREPAID_MONTHS + " INTEGER DEFAULT 0, "
								  + EXPIRATION_DATE + " INTEGER DEFAULT 0, "
								  + NOTIFY_DAYS + " INTEGER DEFAULT 30, "
								  + IS_SUPPORTED + " INTEGER DEFAULT 0, "
								  + STATUS + " INTEGER DEFAULT -1, "
								  + IS_PREPAID + " INTEGER DEFAULT 1, "
								  + UPDATED + " INTEGER DEFAULT 1, "
								  + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE, "
								  + "UNIQUE (" + DEVICE_ID_FKEY + ", " + SERVICE_TYPE + ") ON CONFLICT IGNORE"
								  + ")";
}
