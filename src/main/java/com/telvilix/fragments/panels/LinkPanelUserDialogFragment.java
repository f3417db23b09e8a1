/*
 * Lists the panel's user slots (helix_users rows of the device) that no device_users row has
 * claimed through panel_user_index, and links the given account user to the slot picked.
 * newInstance puts the ids in the arguments and keeps the listener in a field. onCreateDialog
 * queries the free slots and builds the list. A tap calls link, which makes the remote call off
 * the main thread, writes the slot locally only if that call succeeds, and then reports the
 * outcome to the listener.
 */
package com.telvilix.fragments.panels;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.listeners.OnLinkUserCompleteListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.DeviceUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.StyledToast;

import java.util.ArrayList;

/**
 * Lets the user pick one of the panel's users that no account user is linked to yet, and links the
 * account user's access to the system (its device user) to that panel user.
 */
public class LinkPanelUserDialogFragment extends DialogFragment {

    /**
     * Told once per link attempt whether it succeeded; may be null, in which case only the failure
     * toast shows.
     */
    private OnLinkUserCompleteListener mListener;

    public static LinkPanelUserDialogFragment newInstance(String deviceId, String userId, OnLinkUserCompleteListener listener) {
        Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        args.putString("EXTRA_USER_ID", userId);
        LinkPanelUserDialogFragment fragment = new LinkPanelUserDialogFragment();
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String deviceId = requireArguments().getString("EXTRA_DEVICE_ID");
        final String userId = requireArguments().getString("EXTRA_USER_ID");
        final ArrayList<Integer> numbers = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        // The IS NOT NULL guard matters because in SQL a NULL in a NOT IN list makes the test
        // unknown for every row, which would hide every slot. Rows come sorted by user_number.
        Cursor c = requireContext().getContentResolver().query(HelixUsersTable.CONTENT_URI,
                new String[]{"user_number", "display_name"},
                "device_id_fkey = ? AND user_number NOT IN (SELECT panel_user_index FROM device_users"
                        + " WHERE device_id_fkey = ? AND panel_user_index IS NOT NULL)",
                new String[]{deviceId, deviceId}, "user_number");
        if (c != null) {
            while (c.moveToNext()) {
                numbers.add(c.getInt(0));
                // Slots are shown one-based: user_number 0 is shown as user 1, and a non-empty
                // display_name is added in parentheses after it.
                String name = getString(R.string.unknown_user, c.getInt(0) + 1);
                names.add(TextUtils.isEmpty(c.getString(1)) ? name : name + " (" + c.getString(1) + ")");
            }
            c.close();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.link_user)
                .setNegativeButton(android.R.string.cancel, null);
        // With no free slot the dialog shows only a message and the Cancel button.
        if (numbers.isEmpty()) {
            builder.setMessage(R.string.no_panel_users);
        } else {
            // Both lists are filled in the same cursor order, so the tapped index `which` picks
            // the matching slot number.
            builder.setItems(names.toArray(new String[0]), (dialog, which) ->
                    link(requireContext().getApplicationContext(), deviceId, userId, numbers.get(which)));
        }
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(alert));
        return alert;
    }

    private void link(final Context context, final String deviceId, final String userId, final int userNumber) {
        final OnLinkUserCompleteListener listener = mListener;
        new AsyncTask<Void, Void, Boolean>(App.sMainExecutor) {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The account user is found by device and user id; with no API id there is nothing
                // to link, so the attempt fails.
                String apiId = DeviceUser.getDeviceUser(deviceId, userId).getApiId();
                // The remote link comes first. The local row is written only after it succeeds, so
                // a failure leaves the slot unclaimed and still offered next time.
                if (apiId == null || !AlulaRequest.linkUser(apiId, userNumber)) {
                    return false;
                }
                ContentValues values = new ContentValues();
                values.put("panel_user_index", userNumber);
                // Marks the device_users row whose _id is the API id as holding this slot, which
                // removes the slot from the free list.
                context.getContentResolver().update(DeviceUsersTable.CONTENT_URI, values, "_id = ?", new String[]{apiId});
                return true;
            }

            @Override
            protected void onPostExecute(Boolean linked) {
                // A failure gets a toast here. The listener is told in both cases.
                if (!linked) {
                    StyledToast.makeText(context, R.string.linking_user_failed, Toast.LENGTH_LONG).show();
                }
                if (listener != null) {
                    listener.onLinkUserComplete(linked);
                }
            }
        }.execute(true);
    }
}
