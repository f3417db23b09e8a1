/*
 * Builds Material Snackbars whose text, action text and background take the app's snackbar colors.
 */
package com.telvilix.widgets;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.R;

public class StyledSnackbar
{
    public static Snackbar make(View view, int resId, int duration)
    {
        Context context = view.getContext();
        // Resolves the string resource from the view's context, then uses the text overload.
        return make(view, context.getString(resId), duration);
    }

    public static Snackbar make(View view, String text, int duration)
    {
        Context context = view.getContext();
        ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.snackbar_text_color));
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // The span covers the whole text, and because it is inclusive at both ends, text inserted
        // at either end later also takes the color.
        ssb.setSpan(fcs, 0, ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        Snackbar snackbar = Snackbar.make(view, ssb, duration);
        // Only the background of the snackbar's root view is recolored; the action text gets the
        // same color as the message.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.snackbar_background_color));
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.snackbar_text_color));

        return snackbar;
    }
}
