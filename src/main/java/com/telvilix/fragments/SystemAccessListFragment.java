/*
 * Shows the devices a given user may access, with a search box, and opens per-device user options
 * for Helix family devices. Two loaders cooperate: loader 1 reads the device-users table, and each
 * time it finishes it restarts loader 0, which queries the devices table and feeds
 * SystemsAccessCursorAdapter. onViewCreated must run before the first device query, because it
 * decides from the users table whether mUserId is a local user, and that limits loader 0 to
 * certain program ids. Pull-to-refresh asks Features for a server sync and shows a snackbar until
 * onSyncComplete restarts loader 1.
 */
package com.telvilix.fragments;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.UserOptionsActivity;
import com.telvilix.adapters.CursorRecyclerViewAdapter;
import com.telvilix.adapters.SystemsAccessCursorAdapter;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Features;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

public class SystemAccessListFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
                Features.OnSyncCompleteListener,
                DevicesTable {
    private static final String TAG = "SystemAccessListFragment";

    /**
     * Row counts from which the search box is always shown; mCount holds the one in force, and
     * onLoadFinished compares against it.
     */
    private static final int DEBUG_COUNT = 3;
    private static final int PROD_COUNT = 10;

    /**
     * One worker thread, handed to the adapter for its background work and shut down in onDestroy.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();

    /**
     * Set only in onViewCreated from the user's user_type; false until then and whenever no user
     * row is found.
     */
    private boolean mIsLocalUser;

    private int mCount = DEBUG_COUNT;

    /**
     * Read from EXTRA_USER_ID in onCreate; used for the user_type lookup, by the adapter and in
     * the UserOptionsActivity extras.
     */
    protected String mUserId;

    private Snackbar mSnackbar;

    /**
     * Current search box text, written by the TextWatcher; null or empty means no filter.
     */
    String mSearchTerms;
    private TextInputLayout mSearchWrapper;

    public static SystemAccessListFragment newInstance(String userId) {
        Bundle arguments = new Bundle();
        arguments.putString("EXTRA_USER_ID", userId);

        SystemAccessListFragment fragment = new SystemAccessListFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected void createAdapter() {
        // Passes mUserId as it stands at call time; it is null until onCreate reads the arguments.
        mAdapter = new SystemsAccessCursorAdapter(requireContext(), this, mUserId, mTaskExecutor, getChildFragmentManager());
    }

    private void maybeSearch() {
        // restartLoader discards the current loader 0 and queries again with the new mSearchTerms;
        // it is called on every text change, so each keystroke issues a fresh query.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // newInstance supplies the arguments; failing fast here keeps mUserId from silently being
        // null.
        if (arguments == null) {
            throw new RuntimeException("Missing bundle, use instance method.");
        }

        mUserId = arguments.getString("EXTRA_USER_ID");

        if ("prod".equals("prod")) {
            mCount = PROD_COUNT;
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 0 is the device list. Every other id, here only 1, gets an unfiltered device-users
        // query that serves only as a change trigger for loader 0.
        if (id == 0) {
            if (TextUtils.isEmpty(mSearchTerms)) {
                // A local user sees only devices whose program_id is in the fixed list, ordered by
                // name. Other users see every non-suspended device, with is_camera 0 rows first
                // and then by name.
                if (mIsLocalUser)  {
                    return new CursorLoader(requireContext(), CONTENT_URI, null,
                            "suspended = 0 AND program_id IN (32, 33, 34, 35, 36, 38)", null, "name");
                }
                else {
                    return new CursorLoader(requireContext(), CONTENT_URI, null, "suspended = 0", null, "is_camera, name");
                }
            }

            // Wrapping the text in % makes LIKE match it anywhere, so typing "ab" matches a name
            // "Lab Panel". The same pattern is bound four times, once per searched column, and any
            // % or _ the user types also acts as a wildcard.
            String searchTerm = "%" + mSearchTerms + "%";
            String[] selectionArgs = new String[]{searchTerm, searchTerm, searchTerm, searchTerm};

            if (mIsLocalUser) {
                return new CursorLoader(requireContext(), CONTENT_URI, null,
                        "suspended = 0 AND program_id IN (32, 33, 34, 35, 36, 38) AND (device_id LIKE ? OR "
                                + "mac LIKE ? OR ip_address LIKE ? OR name LIKE ?)",
                        selectionArgs, "name");
            }

            return new CursorLoader(requireContext(), CONTENT_URI, null,
                    "suspended = 0 AND (device_id LIKE ? OR "
                            + "mac LIKE ? OR ip_address LIKE ? OR name LIKE ?)",
                    selectionArgs, "is_camera, name");
        }

        return new CursorLoader(requireContext(), DeviceUsersTable.CONTENT_URI, null, null, null, null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The searchable list layout supplies the search_wrapper and search_terms views that
        // onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_searchable_list, container, false);
    }

    @Override
    public void onDestroy() {
        // Stops the adapter's worker from taking new tasks; tasks already queued may still run.
        mTaskExecutor.shutdown();

        // This may still be the indefinite snackbar from onRefresh if no sync has completed.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        Cursor cursor = ((SystemsAccessCursorAdapter) mAdapter).getCursor();
        // Moves the adapter's shared cursor to the tapped row, and the cursor stays at that row
        // afterwards.
        cursor.moveToPosition(position);

        String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
        // The type is worked out from the device id string alone, not from any table column.
        DeviceType deviceType = DeviceType.determineDeviceType(deviceId);
        if (!DeviceType.isHelixFamily(deviceType) || DeviceType.isBatMini(deviceType)) {
            // User options are only offered for Helix family devices other than the BAT Mini.
            return;
        }

        // Passes the device, the user being edited and the signed-in account's parent id.
        AccountUser session = AccountUser.getSelf();
        Intent intent = new Intent(getActivity(), UserOptionsActivity.class);
        intent.putExtra("EXTRA_DEVICE_ID", deviceId);
        intent.putExtra("EXTRA_USER_ID", mUserId);
        intent.putExtra("EXTRA_PARENT_ID", session.getParentId());
        startActivity(intent);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 0) {
            CursorRecyclerViewAdapter adapter = (CursorRecyclerViewAdapter) mAdapter;
            adapter.swapCursor(data);

            // With mCount 10: 9 rows and no search text hide the search box, the same 9 rows while
            // searching keep it visible so the search can still be cleared, and 10 or more rows
            // always show it.
            if (data == null || data.getCount() < mCount) {
                if (TextUtils.isEmpty(mSearchTerms)) {
                    mSearchWrapper.setVisibility(View.GONE);
                }
                else {
                    mSearchWrapper.setVisibility(View.VISIBLE);
                }
            }
            else if (data.getCount() >= mCount) {
                mSearchWrapper.setVisibility(View.VISIBLE);
            }

            // The list was hidden in onViewCreated until this first load.
            setListShown(true);
            updateEmptyStatus();
        }
        else {
            // Loader 1's rows are never shown; its finishing means the device-users data was read
            // again, so the device query is re-run.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Only loader 0's cursor is held by the adapter, so loader 1 has nothing to release.
        if (loader.getId() == 0) {
            CursorRecyclerViewAdapter adapter = (CursorRecyclerViewAdapter) mAdapter;
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner stops at once; the indefinite snackbar shows progress until onSyncComplete.
        setRefreshing(false);

        // Offline, no sync starts, and a timed notice is shown instead.
        if (App.isConnected()) {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
            }

            // The earlier snackbar is dismissed first so repeated pulls don't stack indefinite
            // snackbars; only the newest is kept in mSnackbar.
            mSnackbar = StyledSnackbar.make(mSwipe, R.string.getting_systems, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();

            Features.getInstance().updateAsync(this);
        }
        else {
            StyledSnackbar.make(mSwipe, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restarting loader 1 on each start makes its finish restart loader 0, so the device list
        // is queried again, using the mIsLocalUser value set in onViewCreated, every time the
        // fragment starts.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void onSyncComplete() {
        setRefreshing(false);

        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        // Goes through loader 1 rather than loader 0, the same chain as onStart.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSearchWrapper = view.findViewById(R.id.search_wrapper);

        CustomEditText searchTerms = view.findViewById(R.id.search_terms);
        searchTerms.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the box, replaces the terms and queries again.
                mSearchTerms = s.toString();
                maybeSearch();
            }
        });

        // This lookup runs synchronously and must finish before onStart triggers the first device
        // query, since loader 0's selection depends on mIsLocalUser.
        ContentResolver resolver = requireActivity().getContentResolver();
        // Reset first so a recreated view does not keep an earlier result when no user row is
        // found.
        mIsLocalUser = false;

        Cursor cursor = resolver.query(UsersTable.CONTENT_URI,
                new String[]{"user_type"},
                "api_id = ?",
                new String[]{mUserId},
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int userType = cursor.getInt(cursor.getColumnIndexOrThrow("user_type"));
                // 320 marks a local user
                if (userType == 320) {
                    mIsLocalUser = true;
                }
            }
            // Closed inside the null check, so only a cursor that was returned gets closed.
            cursor.close();
        }

        // The adapter is cast to SectionCallback, so SystemsAccessCursorAdapter must implement it;
        // the decoration draws section headers through it.
        RecyclerSectionItemDecoration headerItemDecoration = new RecyclerSectionItemDecoration(R.layout.list_item_section_header,
                false,
                (RecyclerSectionItemDecoration.SectionCallback) mAdapter);
        getListView().addItemDecoration(headerItemDecoration);

        // Enables pull-to-refresh and hides the list until onLoadFinished shows it.
        setSwipeEnabled(true);
        setListShown(false);
    }
}
