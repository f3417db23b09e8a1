/*
 * Shows one mixed RecyclerView list of cameras, zones, devices, scenes and groups from a single
 * cursor whose item_type column holds a string resource id naming each row's kind. Creating and
 * binding rows is handed to five per-kind adapters, and swapCursor gives each of them the same
 * cursor, so a position means the same row in all of them. The same item_type value serves as the
 * view type, as the section header text and as part of each row's stable id. A change of item_type
 * between neighbouring rows starts a new section. Cursor swaps are diffed row by row with DiffUtil
 * when the new cursor has an _id column.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.adapters.viewholders.CustomGroupViewHolder;
import com.telvilix.adapters.viewholders.SceneViewHolder;
import com.telvilix.adapters.viewholders.ZoneViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.users.HelixUser;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Also serves as the SectionCallback for RecyclerSectionItemDecoration, answering which positions
 * begin a section and what each header says.
 */
@SuppressWarnings("WeakerAccess")
public class GroupItemsCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> implements RecyclerSectionItemDecoration.SectionCallback {
    public static final String TAG = "GroupItemsCursorAdapter";

    /**
     * Used only to turn item_type into header text in getSectionHeader.
     */
    final Context mContext;
    
    /**
     * Per-kind delegates that swapCursor hands the same cursor this adapter holds, so delegated
     * binds and view types read the rows this adapter positions.
     */
    private final DevicesCursorAdapter mDevicesAdapter;
    private final CamerasCursorAdapter mCamerasCursorAdapter;
    private final GroupsCursorAdapter mGroupsCursorAdapter;
    private final ScenesCursorAdapter mScenesCursorAdapter;
    private final ZonesCursorAdapter mZonesCursorAdapter;

    /**
     * Camera rows get only the long-click listener, along with the executor and fragment; the
     * other four kinds get both listeners.
     */
    public GroupItemsCursorAdapter(final Context context, final OnItemClickListener onItemClickListener, final OnItemLongClickListener onItemLongClickListener, final ThreadPoolExecutor threadPoolExecutor, final Fragment fragment) {
        mContext = context;
        mCamerasCursorAdapter = new CamerasCursorAdapter(context, onItemLongClickListener, threadPoolExecutor, fragment);
        mDevicesAdapter = new DevicesCursorAdapter(context, onItemClickListener, onItemLongClickListener);
        mGroupsCursorAdapter = new GroupsCursorAdapter(context, onItemClickListener, onItemLongClickListener);
        mScenesCursorAdapter = new ScenesCursorAdapter(context, onItemClickListener, onItemLongClickListener);
        mZonesCursorAdapter = new ZonesCursorAdapter(context, onItemClickListener, onItemLongClickListener);
    }

    /**
     * Only the device and camera delegates are refreshed here; the other kinds are left as they
     * are.
     */
    public void forceRefresh() {
        mDevicesAdapter.forceRefresh();
        mCamerasCursorAdapter.forceRefresh();
    }

    public DevicesCursorAdapter getDevicesAdapter() {
        return mDevicesAdapter;
    }

    public GroupsCursorAdapter getGroupsCursorAdapter() {
        return mGroupsCursorAdapter;
    }

    /**
     * Builds a stable id from a fixed per-kind prefix joined to the row's key, then takes the
     * String hashCode, so the id is a 32-bit value widened to long. Cameras key on device_id,
     * zones on zone_index, and devices, scenes and groups on _id. An unknown item_type gives -1.
     * For example, a device row with _id 7 hashes its prefix followed by "-7". Distinct rows can
     * still collide, because different strings may share a hash.
     */
    @Override
    public long getItemId(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        int itemType = cursor.getInt(cursor.getColumnIndex("item_type"));

        int id;
        if (itemType == R.string.cameras) {
            id = ("2131886357-" + cursor.getString(cursor.getColumnIndex("device_id"))).hashCode();
        } else if (itemType == R.string.zones) {
            id = ("2131890927-" + cursor.getInt(cursor.getColumnIndex("zone_index"))).hashCode();
        } else if (itemType == R.string.devices) {
            id = ("2131886776-" + cursor.getInt(cursor.getColumnIndex("_id"))).hashCode();
        } else if (itemType == R.string.scenes) {
            id = ("2131890401-" + cursor.getInt(cursor.getColumnIndex("_id"))).hashCode();
        } else if (itemType == R.string.groups) {
            id = ("2131887157-" + cursor.getString(cursor.getColumnIndex("_id"))).hashCode();
        } else {
            id = -1;
        }
        return id;
    }

    /**
     * Non-device rows use their item_type resource id directly as the view type, which
     * onCreateViewHolder matches against the same ids. Device rows take the device delegate's view
     * type for the same position, which works because that delegate holds the same cursor.
     */
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        int field = cursor.getInt(cursor.getColumnIndex("item_type"));

        if (field == R.string.devices) {
            field = mDevicesAdapter.getItemViewType(position);
        }

        return field;
    }

    /**
     * Turns the row's item_type into its label through Context.getString, so item_type must be a
     * valid string resource id. A null cursor or an unreachable position yields an empty header.
     */
    @Override
    public CharSequence getSectionHeader(int position) {
        Cursor cursor = getCursor();

        if (cursor != null && cursor.moveToPosition(position)) {
            return mContext.getString(cursor.getInt(cursor.getColumnIndex("item_type")));
        }

        return "";
    }

    /**
     * Position 0 always starts a section, and any later row starts one when its item_type differs
     * from the row above. For the types cameras, cameras, zones, positions 0 and 2 are sections
     * and position 1 is not. A null cursor or an unreachable position gives false.
     */
    @Override
    public boolean isSection(int position) {
        boolean isSection = false;

        if (position == 0) {
            isSection = true;
        } else {
            Cursor cursor = getCursor();
            if (cursor != null && cursor.moveToPosition(position)) {
                int field = cursor.getInt(cursor.getColumnIndex("item_type"));
                // Leaves the shared cursor one row back; the readers in this class call
                // moveToPosition before they read.
                cursor.moveToPosition(position - 1);
                if (field != cursor.getInt(cursor.getColumnIndex("item_type"))) {
                    isSection = true;
                }
            }
        }
        return isSection;
    }

    /**
     * Dispatches by holder class to the delegate that binds it. CameraViewHolder is checked before
     * BaseDeviceViewHolder, and any holder not matched earlier goes to the zone delegate as a
     * ZoneViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof CameraViewHolder) {
            mCamerasCursorAdapter.onBindViewHolder((CameraViewHolder) viewHolder, cursor);

        } else if (viewHolder instanceof BaseDeviceViewHolder) {
            mDevicesAdapter.onBindViewHolder((BaseDeviceViewHolder) viewHolder, cursor);

        } else if (viewHolder instanceof CustomGroupViewHolder) {
            mGroupsCursorAdapter.onBindViewHolder((CustomGroupViewHolder) viewHolder, cursor);

        } else if (viewHolder instanceof SceneViewHolder) {
            mScenesCursorAdapter.onBindViewHolder((SceneViewHolder) viewHolder, cursor);

        } else {
            mZonesCursorAdapter.onBindViewHolder((ZoneViewHolder) viewHolder, cursor);
        }
    }

    /**
     * Cameras pass their view type through, while groups, zones and scenes pass -1 to their
     * delegates. Every other value, including the device view types from getItemViewType, goes to
     * the device delegate.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.string.cameras) {
            return mCamerasCursorAdapter.onCreateViewHolder(parent, viewType);
        }

        if (viewType == R.string.groups) {
            return mGroupsCursorAdapter.onCreateViewHolder(parent, -1);
        }

        if (viewType == R.string.zones) {
            return mZonesCursorAdapter.onCreateViewHolder(parent, -1);
        }

        if (viewType == R.string.scenes) {
            return mScenesCursorAdapter.onCreateViewHolder(parent, -1);
        }

        return mDevicesAdapter.onCreateViewHolder(parent, viewType);
    }

    /**
     * Only the scenes delegate takes the user.
     */
    public void setHelixUser(HelixUser helixUser) {
        mScenesCursorAdapter.setHelixUser(helixUser);
    }

    /**
     * The delegates are updated first, and then every row is rebound so the new online state shows
     * at once.
     */
    public void setOnline(boolean online) {
        mDevicesAdapter.setOnline(online);
        mScenesCursorAdapter.setOnline(online);
        this.notifyDataSetChanged();
    }

    /**
     * The typed adapters get the new cursor before updates are dispatched, so delegated binds read
     * the same rows as this adapter. The old cursor is returned unclosed, and the caller owns it.
     * A full data set change is notified when the new cursor is null or has no _id column.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        mCamerasCursorAdapter.setCursor(cursor);
        mDevicesAdapter.setCursor(cursor);
        mGroupsCursorAdapter.setCursor(cursor);
        mScenesCursorAdapter.setCursor(cursor);
        mZonesCursorAdapter.setCursor(cursor);

        Cursor oldCursor = mCursor;
        mCursor = cursor;
        mDataValid = mCursor != null && mCursor.getColumnIndex("_id") >= 0;

        if (mDataValid) {
            // calculateDiff runs on the calling thread and reads both cursors through the
            // callback, so the old cursor must still be open here; it is returned afterwards.
            DiffUtil.calculateDiff(new CursorDiffCallback(oldCursor, cursor)).dispatchUpdatesTo(this);
        } else {
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    /**
     * Compares rows of the old and new cursor for DiffUtil, and counts a null cursor as an empty
     * list.
     */
    private static class CursorDiffCallback extends DiffUtil.Callback {
        private final Cursor mOldCursor;
        private final Cursor mNewCursor;

        CursorDiffCallback(Cursor oldCursor, Cursor newCursor) {
            this.mOldCursor = oldCursor;
            this.mNewCursor = newCursor;
        }

        @Override
        public int getOldListSize() {
            return mOldCursor == null ? 0 : mOldCursor.getCount();
        }

        @Override
        public int getNewListSize() {
            return mNewCursor == null ? 0 : mNewCursor.getCount();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Rows are the same item when their type-specific keys match, ignoring case. A
            // position that either cursor cannot reach counts as a different item.
            if (mOldCursor == null || mNewCursor == null || !mOldCursor.moveToPosition(oldItemPosition)
                    || !mNewCursor.moveToPosition(newItemPosition)) {
                return false;
            }
            return getItemId(mOldCursor).equalsIgnoreCase(getItemId(mNewCursor));
        }

        /**
         * Unlike the adapter's int getItemId, these keys add device_id_fkey for zones, devices,
         * scenes and groups, so equal indexes under different parent devices stay distinct. For
         * example, a zone with device_id_fkey A and zone_index 3 gives the zone prefix followed by
         * "-A-3". Any unknown item_type yields "NO_ID", so two such rows compare as the same item.
         */
        public String getItemId(Cursor cursor) {
            int itemType = cursor.getInt(cursor.getColumnIndex("item_type"));
            if (itemType == R.string.cameras) {
                return "2131886357-" + cursor.getString(cursor.getColumnIndex("device_id"));
            }
            if (itemType == R.string.zones) {
                return "2131890927-" + cursor.getString(cursor.getColumnIndex("device_id_fkey")) + "-"
                        + cursor.getInt(cursor.getColumnIndex("zone_index"));
            }
            if (itemType == R.string.devices) {
                return "2131886776-" + cursor.getString(cursor.getColumnIndex("device_id_fkey")) + "-"
                        + cursor.getInt(cursor.getColumnIndex("_id"));
            }
            if (itemType == R.string.scenes) {
                return "2131890401-" + cursor.getString(cursor.getColumnIndex("device_id_fkey")) + "-"
                        + cursor.getInt(cursor.getColumnIndex("_id"));
            }
            if (itemType == R.string.groups) {
                return "2131887157-" + cursor.getString(cursor.getColumnIndex("device_id_fkey")) + "-"
                        + cursor.getString(cursor.getColumnIndex("_id"));
            }

            return "NO_ID";
        }

        /**
         * Contents match only when the column counts agree and each column, read as a string, is
         * equal, with null and the empty string counted as equal.
         */
        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            if (mOldCursor == null || mNewCursor == null || !mOldCursor.moveToPosition(oldItemPosition)
                    || !mNewCursor.moveToPosition(newItemPosition)) {
                return false;
            }

            if (mOldCursor.getColumnCount() != mNewCursor.getColumnCount()) {
                return false;
            }

            for (int i = 0; i < mOldCursor.getColumnCount(); i++) {
                String left = mOldCursor.getString(i);
                String right = mNewCursor.getString(i);

                // XOR is true when exactly one side is empty, such as "5" against null. Two empty
                // values, such as null and "", fall through as equal.
                if (TextUtils.isEmpty(left) ^ TextUtils.isEmpty(right)) {
                    return false;
                }

                if (!TextUtils.isEmpty(left) && !TextUtils.isEmpty(right)) {
                    if (!left.equals(right)) {
                        return false;
                    }
                }
            }
            return true;
        }
    }
}
