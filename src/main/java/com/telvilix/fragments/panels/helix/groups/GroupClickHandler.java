/*
 * Performs the group menu actions for one panel on behalf of a fragment, whose LoaderManager calls
 * back here. setSelectedGroupId and setSelectedGroupName must be called before any action, since
 * every action works on that group. modifyGroup stores a kind index that picks the adapter's URI
 * and loader 3's query through mItemKind. newGroup inserts a group through createGroup, files it
 * under the selected one with TagHandler, and opens a second handler to fill it. Every dialog goes
 * through show.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.adapters.TaggableCursorAdapter;
import com.telvilix.branding.Branding;
import com.telvilix.content.DatabaseHelper;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.TagsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.TaggedItemType;
import com.telvilix.users.AccountUser;
import com.telvilix.util.TagHandler;

import java.util.Arrays;
import java.util.UUID;

/**
 * Makes, fills, renames and deletes the signed-in user's groups (tags rows) of one panel. The
 * selected group is the one the actions work on.
 */
public class GroupClickHandler implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Index i of TITLES, ITEMS and mItemUris describes the same kind, and it is the `which` of the
     * kind chooser, so all three must keep the same order.
     */
    private static final int[] TITLES = {R.string.cameras, R.string.zones, R.string.devices, R.string.scenes, R.string.groups};
    /**
     * Per kind of item, in the order of TITLES: the column TagHandler knows the item by, its name
     * and the selection of the items that can be added. A zone has a row per partition, and
     * always one on partition 0.
     */
    private static final String[][] ITEMS = {
            {"_id", "name", "is_camera = 1 AND suspended = 0"},
            {"zone_index", "name", "partition_index_fkey = 0"},
            {"_id", "friendly_name", "device_id_fkey = ?"},
            {"alt_id", "scene_name", "device_id_fkey = ?"},
            {"_id", "tag_name", "device_id_fkey = ? AND user_id = ? AND _id != ?"}};

    private final Fragment mFragment;
    private final Context mContext;
    private final String mDeviceId;
    /**
     * Built in the order of TITLES. Only the zones URI is tied to this panel; the others are
     * narrowed by the ITEMS selections.
     */
    private final Uri[] mItemUris;
    /**
     * The group the adapter tags items into, the group left out of the groups list, and the target
     * of rename and delete.
     */
    private String mSelectedGroupId;
    private String mSelectedGroupName;
    private TaggableCursorAdapter mItemAdapter;
    /**
     * The kind last picked in modifyGroup; onCreateLoader reads it, so it is set before the loader
     * restarts.
     */
    private int mItemKind;

    public GroupClickHandler(Fragment fragment, String deviceId) {
        mFragment = fragment;
        mContext = fragment.requireContext();
        mDeviceId = deviceId;
        mItemUris = new Uri[]{DevicesTable.CONTENT_URI, Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId),
                ZWaveDevicesTable.CONTENT_URI, HelixScenesTable.CONTENT_URI, TagsTable.CONTENT_URI};
    }

    /**
     * The entered text is trimmed and handed on as it is, even when empty; Cancel calls nothing.
     */
    private void askName(int title, String name, Consumer<String> listener) {
        final EditText input = new EditText(mContext);
        input.setText(name);
        show(new AlertDialog.Builder(mContext).setTitle(title).setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.accept(input.getText().toString().trim())));
    }

    /**
     * Inserts a group of the panel for the signed-in user and returns its id (both _id and
     * tag_id), or null when the panel already has a group of that name.
     */
    public String createGroup(String name) {
        // One random UUID serves as both _id and tag_id.
        final String id = UUID.randomUUID().toString();
        final ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("tag_id", id);
        values.put("tag_name", name);
        values.put("device_id_fkey", mDeviceId);
        // The group belongs to the signed-in user, which the groups selection in ITEMS filters on.
        values.put("user_id", AccountUser.getSelf().getApiUserId());
        // The id is returned only when the provider hands back a row URI; a null insert result
        // gives null.
        return mContext.getContentResolver().insert(TagsTable.CONTENT_URI, values) != null ? id : null;
    }

    /**
     * Drops the selected group, its entries and its place in other groups, then closes the screen.
     */
    public void deleteGroup() {
        show(new AlertDialog.Builder(mContext).setTitle(R.string.delete_group).setMessage(R.string.delete_group_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.text_delete, (dialog, which) -> {
                    // Removes the tags row through the provider, addressed by appending the group
                    // id to the URI.
                    mContext.getContentResolver().delete(Uri.withAppendedPath(TagsTable.CONTENT_URI, mSelectedGroupId), null, null);
                    // In one statement, drops the group's own entries (tag_id_fkey) and the rows
                    // that list it as an item inside other groups (item_type GROUP with item_id
                    // equal to its id).
                    DatabaseHelper.getInstance().getWritableDatabase().delete("tagged_items",
                            "tag_id_fkey = ? OR (item_type = ? AND item_id = ?)",
                            new String[]{mSelectedGroupId, TaggedItemType.GROUP.name(), mSelectedGroupId});
                    // The activity is closed because it was showing the deleted group.
                    mFragment.requireActivity().finish();
                }));
    }

    /**
     * Lets the user pick a kind of item, then check the items of that kind that the selected group
     * holds.
     */
    public void modifyGroup() {
        final String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = mContext.getString(TITLES[i]);
        }
        // `which` is the kind index used for TITLES, ITEMS and mItemUris.
        show(new AlertDialog.Builder(mContext).setTitle(mSelectedGroupName).setItems(titles, (dialog, which) -> {
            mItemKind = which;
            // A new adapter is made for each pick before the loader restarts, so onLoadFinished
            // fills the list that is about to be shown.
            mItemAdapter = new TaggableCursorAdapter(mContext, mDeviceId, mSelectedGroupId, mItemUris[which]);
            final RecyclerView list = new RecyclerView(mContext);
            list.setLayoutManager(new LinearLayoutManager(mContext));
            list.setAdapter(mItemAdapter);
            // restartLoader forces a new query under the shared id 3. initLoader would hand back
            // the previous kind's cursor.
            LoaderManager.getInstance(mFragment).restartLoader(3, null, this);
            show(new AlertDialog.Builder(mContext).setTitle(TITLES[which]).setView(list)
                    .setPositiveButton(android.R.string.ok, null));
        }));
    }

    /**
     * Makes a group inside the selected one and lets the user fill it; the selection stays on the
     * list's own group, which the menus act on.
     */
    public void newGroup() {
        askName(R.string.new_group, null, name -> {
            // When the insert gives no id, nothing more happens and no message is shown.
            final String id = createGroup(name);
            if (id != null) {
                final TagHandler tagHandler = new TagHandler(mContext);
                tagHandler.setDeviceId(mDeviceId);
                tagHandler.setItemUri(TagsTable.CONTENT_URI);
                tagHandler.setItemId(id);
                // Tags the new group with the selected group, which lists it as an item of that
                // group.
                tagHandler.addTag(mSelectedGroupId);
                // A separate handler opens the new group's item picker, so this handler's
                // selection stays on the list's own group.
                final GroupClickHandler handler = new GroupClickHandler(mFragment, mDeviceId);
                handler.setSelectedGroupId(id);
                handler.setSelectedGroupName(name);
                handler.modifyGroup();
            }
        });
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every kind gets the same three leading arguments: panel, signed-in user and selected
        // group.
        final String[] item = ITEMS[mItemKind];
        final String[] selectionArgs = {mDeviceId, AccountUser.getSelf().getApiUserId(), mSelectedGroupId};
        // The key column is aliased as _id so the adapter sees the id TagHandler uses, and rows
        // are sorted by the name column. The arguments are cut to the number of ? marks: split
        // with limit -1 gives marks + 1 pieces. So device_id_fkey = ? gives 2 pieces and 1
        // argument, the groups selection gives 3 arguments, and the camera and zone selections
        // give none.
        return new CursorLoader(mContext, mItemUris[mItemKind], new String[]{item[0] + " AS _id", "tags", item[1] + " AS item_name"},
                item[2], item[2] == null ? null : Arrays.copyOf(selectionArgs, item[2].split("\\?", -1).length - 1), item[1]);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        mItemAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        mItemAdapter.swapCursor(null);
    }

    public void renameGroup() {
        askName(R.string.rename_group, mSelectedGroupName, name -> {
            final ContentValues values = new ContentValues();
            values.put("tag_name", name);
            // The stored name and the screen title change only when a row was actually updated.
            if (mContext.getContentResolver().update(Uri.withAppendedPath(TagsTable.CONTENT_URI, mSelectedGroupId), values, null, null) > 0) {
                mSelectedGroupName = name;
                mFragment.requireActivity().setTitle(name);
            }
        });
    }

    public void setSelectedGroupId(String groupId) {
        mSelectedGroupId = groupId;
    }

    public void setSelectedGroupName(String groupName) {
        mSelectedGroupName = groupName;
    }

    /**
     * Branding is applied in the show listener, once the dialog's views exist.
     */
    private void show(AlertDialog.Builder builder) {
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(alert));
        alert.show();
    }
}
