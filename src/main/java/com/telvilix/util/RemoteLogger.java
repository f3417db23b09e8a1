/*
 * Reads and clears the log table directly through the content provider's raw database, not through
 * a content URI. getLog formats every row, createLogFile writes that text to a cache file, and
 * deleteLog empties the table. All three do nothing while getRawDatabase returns null.
 */
package com.telvilix.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvilix.App;
import com.telvilix.content.AppContentProvider;
import com.telvilix.content.LogTable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's debug log, kept in the log table: shown, sent as a file or deleted from the settings.
 */
public class RemoteLogger {
    private static final RemoteLogger sInstance = new RemoteLogger();

    public static RemoteLogger getInstance() {
        return sInstance;
    }

    /**
     * One line per row, oldest first; empty while the database is not open yet.
     */
    public String getLog() {
        final StringBuilder builder = new StringBuilder();
        final SQLiteDatabase db = AppContentProvider.getRawDatabase();
        if (db != null) {
            // Timestamps are epoch milliseconds, formatted in the device's default time zone.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Sorted by _id, so rows come out in insertion order.
            try (Cursor cursor = db.query(LogTable.TABLE_NAME, new String[]{"timestamp", "tag", "message"},
                    null, null, null, null, "_id")) {
                while (cursor.moveToNext()) {
                    builder.append(format.format(new Date(cursor.getLong(0)))).append(' ')
                            .append(cursor.getString(1)).append(": ").append(cursor.getString(2)).append('\n');
                }
            }
        }
        return builder.toString();
    }

    /**
     * Writes the log to a file in the cache folder; null when the log is empty or the write fails.
     */
    public File createLogFile() {
        final String log = getLog();
        if (log.isEmpty()) {
            return null;
        }
        // The file name never changes, so each call overwrites the previous export.
        final File file = new File(App.getInstance().getCacheDir(), "debug_log.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(log);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void deleteLog() {
        final SQLiteDatabase db = AppContentProvider.getRawDatabase();
        if (db != null) {
            // A null selection deletes every row.
            db.delete(LogTable.TABLE_NAME, null, null);
        }
    }
}
