/*
 * Text preference dialog whose buttons take the branded primary colour each time it starts.
 */
package com.telvilix.branding;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;

/**
 * The preference dialog with the branded buttons.
 */
public class BrandableEditTextPreferenceDialogFragment extends EditTextPreferenceDialogFragmentCompat {

    public static BrandableEditTextPreferenceDialogFragment newInstance(String key) {
        final BrandableEditTextPreferenceDialogFragment fragment = new BrandableEditTextPreferenceDialogFragment();
        final Bundle args = new Bundle(1);
        // The key goes under the superclass's ARG_KEY, where the superclass looks up the
        // preference to edit.
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // After super.onStart the dialog is showing, so its buttons exist to be coloured.
        Branding.getInstance().applyBranding((AlertDialog) requireDialog());
    }
}
