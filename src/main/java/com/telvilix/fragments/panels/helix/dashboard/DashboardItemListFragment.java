/*
 * Shows the Favorites group of one device as a reorderable list, built on the group list it
 * extends. onViewCreated finds the current user's Favorites tag for the device. Each finished load
 * with a loader id above 1 records the row ids in display order and schedules a delayed check that
 * may suggest adding favorites. A drag swaps two ids in that record and writes every position to
 * the database. It then reloads, and the reload rebuilds the record and allows the next drag.
 * onStop cancels the pending check and closes the dialog.
 */
package com.telvilix.fragments.panels.helix.dashboard;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.MaterialShowcaseDrawer;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.DatabaseHelper;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.TagsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.panels.helix.groups.GroupItemListFragment;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.users.AccountUser;
import com.telvilix.util.Features;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.Persistence;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This fragment shows the items on the Helix Dashboard page.
 */
public class DashboardItemListFragment extends GroupItemListFragment
{
    private static final String TAG = "DashboardItemListFragment";

    /**
     * Row ids of the loaded items in adapter order. The index of each id becomes its sort_order
     * value in updateSortOrder, so onMove positions index straight into this list.
     */
    private final ArrayList<Long> mSortOrder = new ArrayList<>();
    /**
     * Set after a swap is written and cleared by the next load, so only one swap is applied per
     * reload.
     */
    private boolean mMovePending;
    /**
     * Run after a delay from onLoadFinished. A non-empty list first counts as favorites added and
     * is saved. The dialog is shown only if the fragment is visible, nothing was added, the device
     * has something to add and Persistence says it is time.
     */
    private final HandledRunnable mSuggestionRunner = new HandledRunnable()
    {
        @Override
        public void run()
        {
            // this will check to see if they've been added previously or not
            if (!mFavoritesAdded)
            {
                mFavoritesAdded = mAdapter.getItemCount() > 0;
                if (mFavoritesAdded)
                {
                    Persistence.saveFavoritesAdded(mDeviceId, true);
                }
            }

            // isVisible is checked before areThingsPresent, so the content queries are skipped
            // when the fragment is hidden.
            if (isVisible() && !mFavoritesAdded && areThingsPresent() && Persistence.isTimeToSuggestFavorites(mDeviceId))
            {
                showSuggestionDialog();
            }
        }
    };
    /**
     * Kept so a second dialog is not stacked and onStop can dismiss an open one.
     */
    private AlertDialog mAlert;
    private PointTarget mTarget;
    /**
     * Set as soon as the suggestion dialog appears, whichever button is pressed later.
     */
    private boolean mDeclinedFavorites;
    private boolean mFavoritesAdded;

    /**
     * Uses partition 0.
     */
    public static DashboardItemListFragment newInstance(String deviceId)
    {
        return newInstance(deviceId, 0);
    }

    /**
     * Device id and partition go into the argument bundle, which Android restores when the
     * fragment is recreated.
     */
    public static DashboardItemListFragment newInstance(String deviceId, int partition)
    {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_DEVICE_ID", deviceId);
        bundle.putInt("EXTRA_PARTITION", partition);

        DashboardItemListFragment fragment = new DashboardItemListFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Returns true when the device has anything that could be added. Each enabled feature is
     * queried in turn, and the method returns at the first non-empty result. An empty device id
     * gives false, and a null cursor counts as no rows.
     */
    private boolean areThingsPresent()
    {
        if (TextUtils.isEmpty(mDeviceId))
        {
            return false;
        }

        ContentResolver cr = requireContext().getContentResolver();
        boolean isPresent = false;
        Cursor cur;
        if (Features.getInstance().showCameras())
        {
            // This query is not limited to mDeviceId: any non-suspended camera counts.
            cur = cr.query(DevicesTable.CONTENT_URI, new String[]{ BaseColumns._ID },
                    "is_camera = 1 AND suspended = 0", null, null);
            if (cur != null)
            {
                isPresent = cur.getCount() > 0;
                cur.close();
            }
            if (isPresent)
            {
                return true;
            }
        }
        else
        {
            isPresent = false;
        }

        if (Features.getInstance().showSecurity(mDeviceId))
        {
            cur = cr.query(HelixZonesTable.CONTENT_URI, new String[]{ BaseColumns._ID },
                    "device_id_fkey = ?", new String[]{ mDeviceId }, null);
            if (cur != null)
            {
                isPresent = cur.getCount() > 0;
                cur.close();
            }
            if (isPresent)
            {
                return true;
            }
        }

        if (Features.getInstance().showHomeAutomation(mDeviceId))
        {
            cur = cr.query(ZWaveDevicesTable.CONTENT_URI, new String[]{ BaseColumns._ID },
                    "device_id_fkey = ?", new String[]{ mDeviceId }, null);
            if (cur != null)
            {
                isPresent = cur.getCount() > 0;
                cur.close();
            }
            if (isPresent)
            {
                return true;
            }
        }

        if (Features.getInstance().showScenes(mDeviceId))
        {
            cur = cr.query(HelixScenesTable.CONTENT_URI, new String[]{ BaseColumns._ID },
                    "device_id_fkey = ?", new String[]{ mDeviceId }, null);
            if (cur != null)
            {
                isPresent = cur.getCount() > 0;
                cur.close();
            }
            if (isPresent)
            {
                return true;
            }
        }

        // Counts the current user's other tags on this device. The Favorites tag itself is left
        // out by its id.
        cur = cr.query(TagsTable.CONTENT_URI, new String[]{ BaseColumns._ID },
                "device_id_fkey = ? AND user_id = ? AND tag_id != ?", new String[]{
                        mDeviceId, AccountUser.getSelf().getApiUserId(), mTagId }, null);
        if (cur != null)
        {
            isPresent = cur.getCount() > 0;
            cur.close();
        }
        // Only this last query decides the result here, since every earlier hit has already
        // returned true.
        return isPresent;
    }

    @Override
    protected void calculateTarget()
    {
        // Places the showcase point near the right edge of the action bar, centred on its height.
        // Example: width 1080, margin 48 and density 3 give padding 36 and x = 1080 − (48 + 18) =
        // 1014. A status bar of 72 and an action bar of 168 give y = 72 + 84 = 156.
        int statusBarHeight = getStatusBarHeight();

        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        TypedValue typedValue = new TypedValue();
        int actionBarHeight = 0;
        // If the theme has no actionBarSize, the height stays 0 and y falls at the bottom of the
        // status bar.
        if (requireContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, dm);
        }

        int margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int padding = (int) (12 * dm.density);
        int rightOffset = (dm.widthPixels - (margin + (padding / 2)));

        mTarget = new PointTarget(rightOffset, statusBarHeight + (actionBarHeight / 2));
    }

    @Override
    protected void maybeDisplayShowcase()
    {
        if (mHasBeenShowcased)
        {
            return;
        }

        // The field stops repeat checks within this instance. The persisted flag is saved before
        // the view is built, so a later call finds it set.
        mHasBeenShowcased = Persistence.hasBeenShowcased(2131363220L);
        if (!mHasBeenShowcased)
        {
            mHasBeenShowcased = Persistence.saveShowcaseId(2131363220L, true);

            calculateTarget();
            MaterialShowcaseDrawer showcaseDrawer = new MaterialShowcaseDrawer(getResources());
            ShowcaseView showcaseView =
                    new ShowcaseView.Builder(requireActivity()).
                            setTarget(mTarget).
                            setContentTitle(R.string.add_favorites_items).
                            setContentText(R.string.add_favorite_items_description).
                            hideOnTouchOutside().
                            blockAllTouches().
                            setShowcaseDrawer(showcaseDrawer).
                            build();
            // The colour is set on the drawer instance passed to the builder, after build.
            showcaseDrawer.setBackgroundColour(Branding.getInstance().getPrimaryColorLight());
            showcaseView.setButtonText(getString(R.string.got_it));
            showcaseView.show();
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor)
    {
        super.onLoadFinished(loader, cursor);

        int loaderId = loader.getId();
        // Loaders with an id of 1 or less are left to the parent. They neither reset ordering nor
        // schedule the suggestion.
        if (loaderId > 1)
        {
            if (!mDeclinedFavorites && !mFavoritesAdded)
            {
                // Scheduled 2000 ms out on each qualifying load while neither flag is set.
                mSuggestionRunner.executeSingular(2000);
            }

            // The reload shows the written order, so the move lock is released and the record is
            // rebuilt from the new cursor.
            mSortOrder.clear();
            mMovePending = false;

            // A null or empty cursor leaves the record empty. Otherwise it holds the rows in
            // cursor order.
            if ((cursor != null) && cursor.moveToFirst())
            {
                do
                {
                    long viewId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                    mSortOrder.add(viewId);
                } while (cursor.moveToNext());
                cursor.moveToFirst(); // reset
            }
        }
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu)
    {
        super.onPrepareMenu(menu);

        // Favorites is a fixed group, so the parent's rename and delete actions are hidden.
        MenuItem item = menu.findItem(R.id.rename_group);
        item.setVisible(false);

        item = menu.findItem(R.id.delete_group);
        item.setVisible(false);
    }

    @Override
    public void onRefresh()
    {
        super.onRefresh();

        // Asks the socket for current data on the main executor. The spinner is turned off after
        // 10 seconds, since nothing here waits for the reply. When offline or in demo mode it
        // stops at once.
        if (isConnectedAndOnline(mDeviceId, mOnline) && !App.sDemoMode)
        {
            setRefreshing(true);
            App.sMainExecutor.execute(() -> SharedWebSocket.getInstance().getCurrentHelixData(mDeviceId));

            getView().postDelayed(() -> setRefreshing(false), 10000);
        }
        else
        {
            setRefreshing(false);
        }
    }

    @Override
    public void onStop()
    {
        // Stops a delayed suggestion from firing after the fragment has stopped.
        mSuggestionRunner.cancel();
        if (mAlert != null)
        {
            mAlert.dismiss();
        }

        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState)
    {
        // The Favorites tag is found by its localized name for this device and user, before
        // super.onViewCreated runs. If no row matches, mTagId is not assigned here.
        mGroupName = getString(R.string.favorites);
        ContentResolver cr = App.getInstance().getContentResolver();
        Cursor cur = cr.query(TagsTable.CONTENT_URI, new String[]{ "tag_id" },
                "device_id_fkey = ? AND user_id = ? AND tag_name = ?",
                new String[]{ mDeviceId, AccountUser.getSelf().getApiUserId(), mGroupName }, null);
        if (cur != null)
        {
            if (cur.moveToFirst())
            {
                mTagId = cur.getString(cur.getColumnIndexOrThrow("tag_id"));
            }
            cur.close();
        }

        super.onViewCreated(view, savedInstanceState);

        // Records the suggestion time on each view creation, then loads both flags for this
        // device.
        Persistence.setFavoritesSuggestionTime(mDeviceId);
        mDeclinedFavorites = Persistence.declinedFavorites(mDeviceId);
        mFavoritesAdded = Persistence.wereFavoritesAdded(mDeviceId);

        setEmptyText(R.string.no_favorites);
        setSupportsAdding(true);
        setAddButtonText(getString(R.string.select_favorites));
        // Opens the group editor for the Favorites tag, as the dialog's OK button does.
        setAddButtonClickListener(v -> {
            mGroupClickHandler.setSelectedGroupId(mTagId);
            mGroupClickHandler.setSelectedGroupName(mGroupName);
            mGroupClickHandler.modifyGroup();
        });

        // order changing
        ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0)
        {
            // The list is not moved here. The swap goes to mSortOrder and is written to the
            // database. Returning false tells ItemTouchHelper no move took place, and the new
            // order appears only when the loader reloads. Until then no further swap is made, as
            // the helper asks again for the same pair.
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder fromViewHolder, @NonNull RecyclerView.ViewHolder toViewHolder)
            {
                if (mMovePending)
                {
                    return false;
                }
                // Example: with [A, B, C], dragging C onto B gives positions 2 and 1. The list
                // becomes [A, C, B], so A is written with 0, C with 1 and B with 2.
                int fromPosition = fromViewHolder.getAbsoluteAdapterPosition();
                int toPosition = toViewHolder.getAbsoluteAdapterPosition();

                Collections.swap(mSortOrder, fromPosition, toPosition);
                mMovePending = true;
                updateSortOrder();

                return false;
            }

            // The swipe directions passed to the callback are 0, so no swipe reaches this method.
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i)
            {
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(getListView());
    }

    private void showSuggestionDialog()
    {
        // Keeps a dialog that is already open from being replaced.
        if ((mAlert != null) && mAlert.isShowing())
        {
            return;
        }

        mAlert = new AlertDialog.Builder(requireContext()).setCancelable(false)
                .setTitle(R.string.dialog_setup_dashboard_title)
                .setMessage(R.string.dialog_setup_dashboard_msg)
                .setNegativeButton(R.string.app_intro_skip_button, null)
                .setPositiveButton(android.R.string.ok, (alert, which) -> {
                    mGroupClickHandler.setSelectedGroupId(mTagId);
                    mGroupClickHandler.setSelectedGroupName(mGroupName);
                    mGroupClickHandler.modifyGroup();
                })
                .create();
        // Saving the declined flag on show means the dialog counts as declined once seen.
        // onLoadFinished then stops scheduling it for this device.
        mAlert.setOnShowListener(alert -> {
            Persistence.saveDeclinedFavorites(mDeviceId, true);
            mDeclinedFavorites = true;
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }

    private void updateSortOrder()
    {
        // Writes sort_order = index for every id in tagged_items within one transaction, then
        // restarts the item loader. If an update throws, the transaction is not marked successful,
        // so endTransaction rolls it back and the loader is not restarted.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try
        {
            for (int i = 0; i < mSortOrder.size(); i++)
            {
                long viewId = mSortOrder.get(i);
                ContentValues cv = new ContentValues();
                cv.put("sort_order", i);
                db.update("tagged_items", cv, BaseColumns._ID + " = ?",
                        new String[]{ String.valueOf(viewId) });
            }

            db.setTransactionSuccessful();
            startItemLoader();
        } finally
        {
            db.endTransaction();
        }
    }
}
