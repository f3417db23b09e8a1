/*
 * List preference dialog whose buttons take the branded primary colour on every start.
 */
package com.telvilix.branding;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreferenceDialogFragmentCompat;

/**
 * The preference dialog with the branded buttons.
 */
public class BrandableListPreferenceDialogFragment extends ListPreferenceDialogFragmentCompat {

    public static BrandableListPreferenceDialogFragment newInstance(String key) {
        final BrandableListPreferenceDialogFragment fragment = new BrandableListPreferenceDialogFragment();
        final Bundle args = new Bundle(1);
        // Stored under ARG_KEY so the superclass finds the preference it shows.
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, once the dialog is shown and getButton returns real buttons.
        Branding.getInstance().applyBranding((AlertDialog) requireDialog());
    }
}
