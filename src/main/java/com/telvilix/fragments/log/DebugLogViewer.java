/*
 * Builds the dialog in code. The log, as it is when the dialog is created, is placed in a
 * selectable TextView inside a ScrollView, with a single OK button. Branding is applied once the
 * dialog is shown.
 */
package com.telvilix.fragments.log;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telvilix.branding.Branding;
import com.telvilix.util.RemoteLogger;

/**
 * Shows the debug log in a scrolling dialog.
 */
public class DebugLogViewer extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final TextView text = new TextView(requireContext());
        // Selectable so the log text can be copied.
        text.setTextIsSelectable(true);
        text.setText(RemoteLogger.getInstance().getLog());
        final ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(text);
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnShowListener(d -> Branding.getInstance().applyBranding(dialog));
        return dialog;
    }
}
