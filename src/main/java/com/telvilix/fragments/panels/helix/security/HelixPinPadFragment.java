/*
 * Builds a PIN dialog from the zone-input layout and caps its length at the panel's
 * max_code_length, read from the device row. On OK it passes the typed PIN and the stored arming
 * level to the listener. Device id, arming level and listener are plain fields set through the
 * setters, so setDeviceId must be called before the dialog is created.
 */
package com.telvilix.fragments.panels.helix.security;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.helix.ArmingLevel;

/**
 * Asks for a panel PIN, at most as long as the panel's access codes, and hands it to the listener
 * with the arming level it was asked for.
 */
public class HelixPinPadFragment extends DialogFragment {

    public interface OnPinEnteredListener {
        /**
         * Receives whatever was passed to setArmingLevel, which is null if that setter was never
         * called.
         */
        void onPinEntered(String pin, ArmingLevel level);
    }

    private OnPinEnteredListener mListener;
    private String mDeviceId;
    private ArmingLevel mArmingLevel;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = View.inflate(requireContext(), R.layout.dialog_zone_input, null);
        final TextInputLayout wrapper = view.findViewById(R.id.name_wrapper);
        final EditText pinInput = view.findViewById(R.id.text_input_box);
        wrapper.setHint(getString(R.string.pin_required));
        // Numeric keypad with the digits masked.
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        final Cursor cursor = requireContext().getContentResolver().query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                new String[]{"max_code_length"}, null, null, null);
        if (cursor != null) {
            // A length of 0 or below, or a missing row, leaves the field without a limit; a length
            // of 4, for example, caps input at four digits.
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(cursor.getInt(0))});
            }
            cursor.close();
        }

        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.enter_pin)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    final String pin = pinInput.getText().toString();
                    // An empty PIN or an unset listener does nothing, yet the dialog still closes
                    // because the OK button keeps the builder's default dismiss.
                    if (!TextUtils.isEmpty(pin) && mListener != null) {
                        mListener.onPinEntered(pin, mArmingLevel);
                    }
                })
                .create();
        // Branding is applied on show, once the dialog's buttons and views exist.
        dialog.setOnShowListener(d -> Branding.getInstance().applyBranding(dialog));
        return dialog;
    }

    public void setArmingLevel(ArmingLevel armingLevel) {
        mArmingLevel = armingLevel;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setListener(OnPinEnteredListener listener) {
        mListener = listener;
    }
}
