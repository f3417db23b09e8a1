/*
 * Creates a Toast whose message is a span-coloured copy of a string resource; the caller shows it.
 */
package com.telvilix.widgets;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.telvilix.R;

/**
 * Builds Toasts with the text in the app's snackbar text colour; callers still call show().
 */
public class StyledToast {

    public static Toast makeText(Context context, int resId, int duration) {
        SpannableString text = new SpannableString(context.getString(resId));
        // The colour span covers the whole message, from 0 to its length.
        text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.snackbar_text_color)),
                0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return Toast.makeText(context, text, duration);
    }
}
