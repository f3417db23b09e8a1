/*
 * A confirmation dialog for removing an account user by id. Confirming runs deleteUser on an
 * AsyncTask: it shows a toast first and deletes on the service in the background. The local users
 * row is removed only if the service reports success. On completion it shows either a failure
 * toast or calls the listener. In demo mode the confirm button only shows a toast.
 */
package com.telvilix.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.UsersTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.StyledToast;

/**
 * Asks before deleting an account user; on confirm deletes it on the service, then locally, and
 * tells the listener that the user's access is gone.
 */
public class DeleteUserConfirmFragment extends DialogFragment {

    public interface OnAccessRemovedListener {
        void onAccessRemoved();
    }

    /**
     * Set only through newInstance and never stored in the arguments Bundle.
     */
    private OnAccessRemovedListener mListener;

    /**
     * Without a listener the user is still deleted, but no callback follows.
     */
    public static DeleteUserConfirmFragment newInstance(String userId) {
        return newInstance(userId, null);
    }

    public static DeleteUserConfirmFragment newInstance(String userId, OnAccessRemovedListener listener) {
        Bundle args = new Bundle();
        args.putString("EXTRA_USER_ID", userId);
        DeleteUserConfirmFragment fragment = new DeleteUserConfirmFragment();
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String userId = requireArguments().getString("EXTRA_USER_ID");
        final AlertDialog alert = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.dialog_delete_user_confirm_title)
                .setMessage(R.string.dialog_delete_user_confirm_msg)
                .setIcon(R.drawable.account_cancel_outline)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.dialog_delete_user_btn, (dialog, which) -> {
                    if (App.sDemoMode) {
                        StyledToast.makeText(requireContext(), R.string.toast_not_available_in_demo, Toast.LENGTH_LONG).show();
                    } else {
                        // The application context is passed because the task keeps running after
                        // the dialog has been dismissed by the button press.
                        deleteUser(requireContext().getApplicationContext(), userId);
                    }
                })
                .create();
        alert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(alert));
        return alert;
    }

    private void deleteUser(final Context context, final String userId) {
        // Copied into a local so the task uses the listener as it is when the deletion starts.
        final OnAccessRemovedListener listener = mListener;
        new AsyncTask<Void, Void, Boolean>(App.sMainExecutor) {
            @Override
            protected void onPreExecute() {
                StyledToast.makeText(context, R.string.dialog_deleting_user, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean deleted = AlulaRequest.deleteUser(userId);
                // The local row is deleted only after the service confirms, so a failed request
                // leaves the users table unchanged.
                if (deleted) {
                    context.getContentResolver().delete(UsersTable.CONTENT_URI, "api_id = ?", new String[]{userId});
                }
                return deleted;
            }

            @Override
            protected void onPostExecute(Boolean deleted) {
                // Failure shows a toast. Success with no listener does nothing further.
                if (!deleted) {
                    StyledToast.makeText(context, R.string.toast_user_not_deleted, Toast.LENGTH_LONG).show();
                } else if (listener != null) {
                    listener.onAccessRemoved();
                }
            }
        }.execute(true);
    }
}
