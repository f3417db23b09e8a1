/*
 * Reads the tags stored on one zone row, then lists the signed-in user's groups for the same
 * device in a dialog. The adapter gets the groups cursor, that tag string and the zone URI. Device
 * id and item id go straight into the queries, so both setters must be called before the dialog is
 * created.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.adapters.GroupPickerCursorAdapter;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.TagsTable;
import com.telvilix.enums.TaggedItemType;
import com.telvilix.users.AccountUser;

/**
 * Checks and unchecks the signed-in user's groups of a panel for one item of that panel.
 */
public class GroupPickerDialogFragment extends DialogFragment {

    private String mDeviceId;
    private int mItemId;
    private TaggedItemType mItemType;
    private Cursor mCursor;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ZONE is the only kind of item picked for here: a zone row, tagged by its zone index
        final Uri itemUri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
        // Stays null when the query returns no cursor or no row, and null is then what the adapter
        // receives.
        String tags = null;
        // mItemId is matched against zone_index, so it must be the zone's index, not its row id.
        final Cursor item = requireContext().getContentResolver().query(itemUri, new String[]{"tags"}, "zone_index = ?",
                new String[]{String.valueOf(mItemId)}, null);
        if (item != null) {
            if (item.moveToFirst()) {
                tags = item.getString(0);
            }
            item.close();
        }

        // Kept in a field instead of being closed here, because the adapter reads it for as long
        // as the dialog lives; onDestroy closes it. Rows are limited to this device and the
        // signed-in user, ordered by the sort column.
        mCursor = requireContext().getContentResolver().query(TagsTable.CONTENT_URI, new String[]{"_id", "tag_name"},
                "device_id_fkey = ? AND user_id = ?", new String[]{mDeviceId, AccountUser.getSelf().getApiUserId()}, "sort");
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.groups)
                .setPositiveButton(android.R.string.ok, null);
        // A failed query and an empty result both show the no-groups message instead of a list.
        if (mCursor == null || mCursor.getCount() == 0) {
            builder.setMessage(R.string.no_groups);
        } else {
            final GroupPickerCursorAdapter adapter = new GroupPickerCursorAdapter(requireContext(), mDeviceId, tags, mItemId, itemUri);
            adapter.swapCursor(mCursor);
            final RecyclerView list = new RecyclerView(requireContext());
            list.setLayoutManager(new LinearLayoutManager(requireContext()));
            list.setAdapter(adapter);
            builder.setView(list);
        }
        return builder.create();
    }

    @Override
    public void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setItemId(int itemId) {
        mItemId = itemId;
    }

    public void setItemType(TaggedItemType itemType) {
        mItemType = itemType;
    }
}
