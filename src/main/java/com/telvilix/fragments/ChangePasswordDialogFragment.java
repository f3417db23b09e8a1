/*
 * Shows a three-field dialog and checks the input locally. Only when every field passes does it
 * send the new and current passwords in the background, then report the outcome with a toast.
 * onCreateDialog wires the views into the fields that validate and text read. changePassword runs
 * after the dialog is dismissed, so it holds only the application context.
 */
package com.telvilix.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.StyledToast;

import org.json.JSONObject;

/**
 * Changes the signed-in user's password: the current one, and the new one twice.
 */
public class ChangePasswordDialogFragment extends DialogFragment {

    /**
     * These are set in onCreateDialog and read by validate, so they are valid only after the
     * dialog has been created.
     */
    private TextInputLayout mCurrent;
    private TextInputLayout mNew;
    private TextInputLayout mConfirm;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        mCurrent = view.findViewById(R.id.current_password_wrapper);
        mNew = view.findViewById(R.id.new_password_wrapper);
        mConfirm = view.findViewById(R.id.confirm_password_wrapper);
        final AlertDialog alert = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.change_password)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.save, null)
                .create();
        // Set on show, so that a failed check keeps the dialog open.
        alert.setOnShowListener(dialog -> {
            Branding.getInstance().applyBranding(alert);
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (validate()) {
                    changePassword(requireContext().getApplicationContext(), text(mCurrent), text(mNew));
                    dismiss();
                }
            });
        });
        return alert;
    }

    private static String text(TextInputLayout wrapper) {
        return wrapper.getEditText().getText().toString();
    }

    private boolean validate() {
        String password = text(mNew);
        // Every field's error is set or cleared on each press, so errors from an earlier attempt
        // disappear once they are fixed.
        mCurrent.setError(text(mCurrent).isEmpty() ? getString(R.string.error_field_required) : null);
        // The new password must have at least six characters and none of ", <, > or ^; "abc" is
        // too short, and "secret<1" has an illegal character.
        mNew.setError(password.length() < 6 ? getString(R.string.error_too_short)
                : password.matches(".*[\"<>^].*") ? getString(R.string.error_illegal_characters) : null);
        // The confirmation is compared even when the new password itself failed, so both messages
        // can show at once.
        mConfirm.setError(password.equals(text(mConfirm)) ? null : getString(R.string.error_passwords_differ));
        return mCurrent.getError() == null && mNew.getError() == null && mConfirm.getError() == null;
    }

    /**
     * Static and given the application context because the dialog is dismissed at once; after that
     * requireContext would throw, while the application context can still show the toast.
     */
    private static void changePassword(final Context context, final String current, final String password) {
        new AsyncTask<Void, Void, Boolean>(App.sMainExecutor) {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return AlulaRequest.updateUserInfo(AccountUser.getSelf().getApiUserId(),
                            new JSONObject().put("password", password).put("currentPassword", current));
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean changed) {
                StyledToast.makeText(context, changed ? R.string.password_changed : R.string.password_not_changed,
                        Toast.LENGTH_LONG).show();
            }
        }.execute(true);
    }
}
