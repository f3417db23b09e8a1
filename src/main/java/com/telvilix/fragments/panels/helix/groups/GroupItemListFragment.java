/*
 * Shows a group's items in one list, one section per kind. A single UNION ALL query over the five
 * kinds runs straight on the database inside a custom CursorLoader and reloads on any provider
 * change. onViewCreated sets up a GroupClickHandler for this group, creating the group first if it
 * has no id, and the menu actions go to that handler. A click branches on item_type. The empty
 * hooks and the add-button setters are for subclasses; mDeviceId, mPartition and mAdapter are
 * inherited.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.activities.GroupItemListActivity;
import com.telvilix.activities.SceneActivity;
import com.telvilix.adapters.GroupItemsCursorAdapter;
import com.telvilix.content.AppContentProvider;
import com.telvilix.content.DatabaseHelper;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.TaggedItemType;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.panels.helix.devices.DeviceUserListFragment;
import com.telvilix.network.common.ZWaveResponseUtil;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

import java.util.ArrayList;

/**
 * The items of one group (tag mTagId) of a panel: its tagged_items rows joined with the items,
 * one section per kind of item, each in the stored order. The cursor's _id is the tagged_items
 * row; item_id is the item as TagHandler knows it. Loader 0 reads the panel's online flag, loader 2
 * the items.
 */
public class GroupItemListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        MenuProvider {

    /**
     * TYPES, TITLES and ITEMS are read at the same index, and that index is the section number in
     * the query.
     */
    private static final TaggedItemType[] TYPES = {TaggedItemType.CAMERA, TaggedItemType.ZONE, TaggedItemType.DEVICE,
            TaggedItemType.SCENE, TaggedItemType.GROUP};
    /**
     * These string ids are written into the item_type column, which is why onItemClick compares
     * item_type with R.string values.
     */
    private static final int[] TITLES = {R.string.cameras, R.string.zones, R.string.devices, R.string.scenes, R.string.groups};
    /**
     * Per kind, in the order of TYPES: the item table joined as I, and the item's columns.
     */
    private static final String[][] ITEMS = {
            {"devices I ON I._id = T.item_id AND I.is_camera = 1",
                    "I.device_id AS device_id, -1 AS zone_index, I.name AS name, I.online AS state, NULL AS extra"},
            {"helix_zones I ON I.device_id_fkey = T.device_id_fkey AND I.zone_index = T.item_id"
                    + " AND I.partition_index_fkey = T.partition_index_fkey",
                    "NULL AS device_id, I.zone_index AS zone_index, I.name AS name, I.open AS state, I.ui_type AS extra"},
            {"zwave_devices I ON I.device_id_fkey = T.device_id_fkey AND I._id = T.item_id",
                    "NULL AS device_id, -1 AS zone_index, I.friendly_name AS name, I.state_data AS state,"
                            + " I.generic_type || ' ' || I.specific_type AS extra"},
            {"helix_scenes I ON I.device_id_fkey = T.device_id_fkey AND I.alt_id = T.item_id",
                    "NULL AS device_id, -1 AS zone_index, I.scene_name AS name, I.active AS state, I._id AS extra"},
            {"tags I ON I._id = T.item_id",
                    "NULL AS device_id, -1 AS zone_index, I.tag_name AS name, NULL AS state, I._id AS extra"}};

    /**
     * The panel's online flag from loader 0, passed on to the adapter.
     */
    protected boolean mOnline;
    protected boolean mHasBeenShowcased;
    /**
     * May arrive empty; onViewCreated replaces it with a newly made group id, or with null if that
     * insert fails.
     */
    protected String mTagId;
    protected String mGroupName;
    protected GroupClickHandler mGroupClickHandler;
    private Button mAddButton;

    public static GroupItemListFragment newInstance(String deviceId, String tagName, String tagId) {
        final Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        args.putString(GroupItemListActivity.EXTRA_TAG_NAME, tagName);
        args.putString(GroupItemListActivity.EXTRA_TAG_ID, tagId);
        final GroupItemListFragment fragment = new GroupItemListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    protected void calculateTarget() {
    }

    @Override
    protected void createAdapter() {
        // The adapter gets this fragment in several listener roles and its own cached thread pool.
        mAdapter = new GroupItemsCursorAdapter(requireContext(), this, this, AsyncTask.newCachedThreadPool(), this);
    }

    protected int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name and falls back to 0 when it
        // is absent.
        final int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    protected void maybeDisplayShowcase() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTagId = requireArguments().getString(GroupItemListActivity.EXTRA_TAG_ID);
        mGroupName = requireArguments().getString(GroupItemListActivity.EXTRA_TAG_NAME);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 reads only the online column of the panel's row.
        if (id == 0) {
            return new CursorLoader(requireContext(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[]{"online"}, null, null, null);
        }
        final StringBuilder sql = new StringBuilder();
        final ArrayList<String> sqlArgs = new ArrayList<>();
        for (int i = 0; i < ITEMS.length; i++) {
            // Every kind selects the same columns in the same order, so the UNION ALL lines up.
            // Each SELECT binds four arguments in order: the section's title id, the tag, the
            // panel and the type name. Five kinds therefore give 20 arguments. CAST turns the
            // bound string back into an integer for item_type.
            sql.append(i == 0 ? "" : " UNION ALL ").append("SELECT T._id AS _id, T.sort_order AS sort_order, ").append(i)
                    .append(" AS section, CAST(? AS INTEGER) AS item_type, T.item_id AS item_id, T.device_id_fkey AS device_id_fkey, ")
                    .append(ITEMS[i][1])
                    .append(" FROM tagged_items T JOIN ").append(ITEMS[i][0])
                    .append(" WHERE T.tag_id_fkey = ? AND T.device_id_fkey = ? AND T.item_type = ?");
            sqlArgs.add(String.valueOf(TITLES[i]));
            sqlArgs.add(mTagId);
            sqlArgs.add(mDeviceId);
            sqlArgs.add(TYPES[i].name());
        }
        // Sections come in TYPES order, items by their stored sort_order within a section, and _id
        // breaks ties.
        sql.append(" ORDER BY section, sort_order, _id");
        // The loader has no URI, so loadInBackground is overridden to run the raw query itself.
        return new CursorLoader(requireContext()) {
            private final ForceLoadContentObserver mItemObserver = new ForceLoadContentObserver();

            @Override
            public Cursor loadInBackground() {
                final Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql.toString(),
                        sqlArgs.toArray(new String[0]));
                // getCount makes the query run on the loader thread rather than on first use on
                // the main thread.
                cursor.getCount();
                // Any change in the provider reloads the items.
                cursor.registerContentObserver(mItemObserver);
                // The root URI of the authority is watched together with everything under it.
                cursor.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + AppContentProvider.AUTHORITY));
                return cursor;
            }
        };
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.group_menu, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_item_list, container, false);
    }

    /**
     * A group opens its own list, a scene its screen, a lock its user codes.
     */
    @Override
    public void onItemClick(View view, int position, long id) {
        final Cursor cursor = ((GroupItemsCursorAdapter) mAdapter).getCursor();
        // A stale or missing cursor position is ignored.
        if (cursor == null || !cursor.moveToPosition(position)) {
            return;
        }
        final int itemType = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
        final String extra = cursor.getString(cursor.getColumnIndexOrThrow("extra"));
        // For a group, extra is the tag _id; for a scene, it is the scene row's _id; for a device,
        // it is the generic and specific type joined by a space, which is used to spot a lock.
        if (itemType == R.string.groups) {
            startActivity(new Intent(requireContext(), GroupItemListActivity.class)
                    .putExtra(GroupItemListActivity.EXTRA_DEVICE_ID, mDeviceId)
                    .putExtra(GroupItemListActivity.EXTRA_TAG_NAME, cursor.getString(cursor.getColumnIndexOrThrow("name")))
                    .putExtra(GroupItemListActivity.EXTRA_TAG_ID, extra));
        } else if (itemType == R.string.scenes) {
            startActivity(new Intent(requireContext(), SceneActivity.class)
                    .putExtra(SceneActivity.EXTRA_DEVICE_ID, mDeviceId)
                    .putExtra(SceneActivity.EXTRA_SCENE_ID, Integer.parseInt(extra)));
        } else if (itemType == R.string.devices
                && ZWaveResponseUtil.getZwaveNodeUri(extra, null) == ZWaveDevicesTable.CONTENT_URI_LOCKS) {
            // For a Z-Wave device, item_id is its _id, passed on as the node id.
            final int nodeId = cursor.getInt(cursor.getColumnIndexOrThrow("item_id"));
            // The code list asks for as many slots as the lock reports it has.
            SharedWebSocket.getInstance().requestZwaveDoorLockUserMaxCount(mDeviceId, nodeId);
            // Uses main_frame when the activity has one, otherwise content_detail. The back stack
            // lets Back return to this list.
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .replace(requireActivity().findViewById(R.id.main_frame) != null ? R.id.main_frame : R.id.content_detail,
                            DeviceUserListFragment.newInstance(mDeviceId, nodeId))
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 0) {
            // Online only when a row exists and its value is exactly 1.
            mOnline = cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
            ((GroupItemsCursorAdapter) mAdapter).setOnline(mOnline);
        } else {
            ((GroupItemsCursorAdapter) mAdapter).swapCursor(cursor);
            setListShown(true);
            updateEmptyStatus();
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // A reset of loader 0 leaves mOnline and the adapter's flag as they were.
        if (loader.getId() != 0) {
            ((GroupItemsCursorAdapter) mAdapter).swapCursor(null);
        }
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        // Every group action goes to the handler, which acts on this list's group.
        if (id == R.id.edit_group) {
            mGroupClickHandler.modifyGroup();
        } else if (id == R.id.new_group) {
            mGroupClickHandler.newGroup();
        } else if (id == R.id.rename_group) {
            mGroupClickHandler.renameGroup();
        } else if (id == R.id.delete_group) {
            mGroupClickHandler.deleteGroup();
        } else {
            // False lets other menu providers handle the item.
            return false;
        }
        return true;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        ((GroupItemsCursorAdapter) mAdapter).forceRefresh();
    }

    /**
     * A group without an id (the first visit of a named group such as the dashboard's) is made
     * here.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGroupClickHandler = new GroupClickHandler(this, mDeviceId);
        // With no id, a group named mGroupName is inserted for this panel and its id is used from
        // here on.
        if (TextUtils.isEmpty(mTagId)) {
            mTagId = mGroupClickHandler.createGroup(mGroupName);
        }
        mGroupClickHandler.setSelectedGroupId(mTagId);
        mGroupClickHandler.setSelectedGroupName(mGroupName);
        mAddButton = view.findViewById(R.id.add_button);
        getListView().addItemDecoration(new RecyclerSectionItemDecoration(R.layout.list_item_section_header, true,
                (GroupItemsCursorAdapter) mAdapter));
        ((GroupItemsCursorAdapter) mAdapter).setHelixUser(HelixUser.getUser(mDeviceId, mPartition));
        setSwipeEnabled(true);
        // The list stays hidden until the first item load, which shows it.
        setListShown(false);
        // Tied to the view lifecycle, so the menu goes away when the view is destroyed.
        requireActivity().addMenuProvider(this, getViewLifecycleOwner());
        LoaderManager.getInstance(this).initLoader(0, null, this);
        // Items load through startItemLoader, which subclasses can call again to re-query.
        startItemLoader();
        maybeDisplayShowcase();
    }

    protected void setAddButtonClickListener(View.OnClickListener listener) {
        // The add-button setters need the view, because mAddButton is set only in onViewCreated.
        mAddButton.setOnClickListener(listener);
    }

    protected void setAddButtonText(String text) {
        mAddButton.setText(text);
    }

    protected void setSupportsAdding(boolean supportsAdding) {
        mAddButton.setVisibility(supportsAdding ? View.VISIBLE : View.GONE);
    }

    protected void startItemLoader() {
        // restartLoader makes each call run a new query built from the current mTagId.
        LoaderManager.getInstance(this).restartLoader(2, null, this);
    }
}
