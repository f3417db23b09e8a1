/*
 * Lists one day of a camera's clips from the provider in a two-line list that shows the start time
 * and the event type. The query takes a 24-hour window from the "date" extra, and the binder
 * formats start times in the camera's time zone. A tap hands the clip's URL to any app that plays
 * video.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.content.VideoClipsTable;

import java.text.DateFormat;
import java.util.TimeZone;

/**
 * The clips of one day (extra "date", midnight in the camera's "timezone") of a camera
 * ("EXTRA_DEVICE_ID"), newest first; a tap plays the clip.
 */
public class ClipListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        // Without the extra, the day starts at 0, the epoch.
        long date = getIntent().getLongExtra("date", 0);
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        // Clip times use the camera's zone, while the title's date uses the device's default zone.
        format.setTimeZone(TimeZone.getTimeZone(getIntent().getStringExtra("timezone")));
        setTitle(DateFormat.getDateInstance().format(date));
        // The window is half-open, one day of milliseconds long: for a date of 1000 it matches
        // start_time from 1000 up to but not including 86401000.
        Cursor clips = getContentResolver().query(
                Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, getIntent().getStringExtra("EXTRA_DEVICE_ID")),
                new String[]{"_id", "start_time", "event_type", "url"},
                "start_time >= ? AND start_time < ?",
                new String[]{String.valueOf(date), String.valueOf(date + 86400000)}, "start_time DESC");
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, clips,
                new String[]{"start_time", "event_type"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        adapter.setViewBinder((view, cursor, column) -> {
            // Returning false leaves every other column, here event_type, to the adapter's default
            // text binding.
            if (column != cursor.getColumnIndex("start_time")) {
                return false;
            }
            ((TextView) view).setText(format.format(cursor.getLong(column)));
            return true;
        });
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Cursor cursor = adapter.getCursor();
            if (cursor.moveToPosition(position)) {
                // The URL is read by column name from the row at the tapped position; the chosen
                // player decides how the stream is fetched.
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse(cursor.getString(cursor.getColumnIndex("url"))), "video/*"));
            }
        });
        setContentView(list);
    }
}
