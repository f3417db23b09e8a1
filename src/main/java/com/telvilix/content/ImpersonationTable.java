/*
 * Defines the column names, content URI and SQLite schema for impersonation sessions between a
 * requester and a receiver. Each session has a text id as primary key and holds an access mode,
 * request status, token and expiry value.
 */
package com.telvilix.content;

import android.net.Uri;

public interface ImpersonationTable
{
	String TABLE_NAME = "impersonation";

	Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);

	/**
	 * The constant is SENDER_ID but the column it names is requester_id.
	 */
	String SENDER_ID = "requester_id";
	String RECEIVER_ID = "receiver_id";
	String ACCESS_MODE = "access_mode";
	String REQUEST_STATUS = "request_status";
	String TOKEN = "token";
	String EXPIRES_AT = "expires_at";
	String SESSION_ID = "_id";

	/**
	 * Each requester id can appear in only one row and each receiver id in only one row, so an
	 * insert that repeats either is dropped and the earlier session stays.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
								  + SESSION_ID + " TEXT NULL ON CONFLICT IGNORE PRIMARY KEY,"
								  + SENDER_ID + " TEXT NULL ON CONFLICT IGNORE, "
								  + RECEIVER_ID + " TEXT NULL ON CONFLICT IGNORE, "
								  + ACCESS_MODE + " INTEGER DEFAULT 0, "
								  + REQUEST_STATUS + " INTEGER DEFAULT 0, "
								  + TOKEN + " TEXT, "
								  + EXPIRES_AT + " INTEGER DEFAULT 0, "
								  + "UNIQUE (" + SENDER_ID + ") ON CONFLICT IGNORE, "
								  + "UNIQUE (" + RECEIVER_ID + ") ON CONFLICT IGNORE, "
								  + "UNIQUE (" + SENDER_ID + ", " + RECEIVER_ID + ") ON CONFLICT IGNORE"
								  + ")";
}
