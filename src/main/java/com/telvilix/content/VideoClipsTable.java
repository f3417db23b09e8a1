/*
 * Declares the video clips table: its name, its content URIs and its columns. Each row describes
 * one clip recorded for a device in the devices table, with start and end times, length, size,
 * resolution, and links to the clip, a medium version, an animated preview and a thumbnail.
 */
package com.telvilix.content;

import android.net.Uri;

public interface VideoClipsTable {

    String TABLE_NAME = "video_clips";

    Uri CONTENT_URI = Uri.parse("content://net.alula.android.SYSTEM_CONTENT/" + TABLE_NAME);
    /**
     * Built from the base URI plus the literal path segment "deviceId". It names that segment
     * itself, not any particular device's id.
     */
    public static final Uri CONTENT_URI_CAMERA_CLIPS =
            Uri.withAppendedPath(CONTENT_URI, "deviceId");

    String CLIP_ID = "_id";// (TEXT)
    String DEVICE_ID_FKEY = "device_id_fkey";// TEXT
    String START_TIME = "start_time";
    String END_TIME = "end_time";
    String EVENT_TYPE = "event_type";
    String LENGTH = "length";
    String MEDIUM_URL = "mediumUrl";
    String RESOLUTION = "resolution";
    String SIZE = "size";
    String URL = "url";
    String GIF = "gif";
    String THUMB = "thumb";

    /**
     * The table has no primary key, and CLIP_ID is not unique, so deduplication rests only on the
     * device and start-time pair. A second clip for the same device and start time is ignored even
     * if its id differs. Since START_TIME defaults to 0, two clips inserted without a start time
     * for one device also collide. Rows with a null id, device or url are skipped.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + CLIP_ID + " TEXT NOT NULL ON CONFLICT IGNORE, "
            + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
            + START_TIME + " INTEGER DEFAULT 0, "
            + END_TIME + " INTEGER DEFAULT 0, "
            + EVENT_TYPE + " TEXT, "
            + LENGTH + " INTEGER DEFAULT 0, "
            + MEDIUM_URL + " TEXT, "
            + RESOLUTION + " TEXT, "
            + SIZE + " INTEGER DEFAULT 0, "
            + URL + " TEXT NOT NULL ON CONFLICT IGNORE, "
            + GIF + " TEXT, "
            + THUMB + " TEXT, "
            + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE, "
            + "UNIQUE (" + DEVICE_ID_FKEY + ", " + START_TIME + ") ON CONFLICT IGNORE" + ")";

}
