/*
 * Shows the seek bar's current value, read as seconds, as its summary in place of a fixed summary
 * text.
 */
package com.telvilix.widgets;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import androidx.preference.SeekBarPreference;

/**
 * A seek bar over seconds whose summary shows the value as a duration, e.g. 90 as "01:30".
 */
public class FormattedSeekBarPreference extends SeekBarPreference {

    public FormattedSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        // formatElapsedTime writes MM:SS below an hour and H:MM:SS above, e.g. 3725 becomes
        // 1:02:05.
        return DateUtils.formatElapsedTime(getValue());
    }
}
