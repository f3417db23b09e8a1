/*
 * Lets the user pick a security panel, either in a dialog sized to the screen or embedded in a
 * container, and reports the chosen device id to an optional OnSystemSelectedListener. A single
 * loader queries non-suspended panels, most recently accessed first, and is run again on resume,
 * on every search edit and after a sync. onLoadFinished feeds the cursor to SystemsCursorAdapter
 * and decides whether the search box is shown. Pull-to-refresh asks Features for a server sync and
 * shows an indefinite snackbar; onSyncComplete clears it and queries again when the fragment is
 * visible.
 */
package com.telvilix.fragments;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.CursorRecyclerViewAdapter;
import com.telvilix.adapters.SystemsCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.util.Features;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

public class SystemListDialogFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, DevicesTable, Features.OnSyncCompleteListener {
    private static final int DEBUG_COUNT = 3;
    private static final int PROD_COUNT = 10;

    /**
     * Optional; with no listener set, a tap only closes the dialog form.
     */
    OnSystemSelectedListener mListener;

    /**
     * Row count from which the search box is always shown; onLoadFinished compares against it.
     */
    private int mCount = DEBUG_COUNT;

    private Snackbar mSnackbar;

    String mSearchTerms;
    private TextInputLayout mSearchWrapper;

    /**
     * Receives the device_id column of the tapped row.
     */
    public interface OnSystemSelectedListener {
        void onSystemSelected(String deviceId);
    }

    @Override
    protected void createAdapter() {
        // onViewCreated casts mAdapter back to SystemsCursorAdapter, so the adapter built here
        // must stay of that type.
        mAdapter = new SystemsCursorAdapter(getActivity(), this);
    }

    private void maybeSearch() {
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows as a dialog unless added into a container. getShowsDialog() is checked later so
        // embedded use skips the dialog-only steps.
        setShowsDialog(getId() == 0);

        if ("prod".equals("prod")) {
            mCount = PROD_COUNT;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setStyle comes before super.onCreateDialog because the dialog is built with the theme it
        // sets.
        setStyle(STYLE_NORMAL, R.style.CustomDialog);

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.select_security_system);

        return dialog;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id is ignored. Without search text, every non-suspended panel is listed, most
        // recently accessed first, with ties ordered by name.
        if (TextUtils.isEmpty(mSearchTerms)) {
            return new CursorLoader(requireContext(), CONTENT_URI,
                    new String[]{"_id", "device_id", "name", "mac", "online", "arming_level", "is_panel", "program_id", "auto_cfg"},
                    "suspended = 0 AND is_panel = 1", null, "accessed DESC, name");
        }

        // Same panel filter and order, plus a substring match on any of four columns; for example,
        // typing "3F" matches a mac or a name containing it.
        String searchTerm = "%" + mSearchTerms + "%";
        return new CursorLoader(requireContext(), CONTENT_URI,
                new String[]{"_id", "device_id", "name", "mac", "online", "arming_level", "is_panel", "program_id", "auto_cfg"},
                "suspended = 0 AND is_panel = 1"
                        + " AND (device_id LIKE ? OR mac LIKE ? OR ip_address LIKE ? OR name LIKE ?)",
                new String[]{searchTerm, searchTerm, searchTerm, searchTerm},
                "accessed DESC, name");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_searchable_list, container, false);
    }

    @Override
    public void onDestroyView() {
        // The snackbar is anchored to mSwipe in this view, so it goes with the view, and later
        // snackbar checks then find mSnackbar null.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        Cursor cursor = ((SystemsCursorAdapter) mAdapter).getCursor();
        // Moves the adapter's shared cursor to the tapped row to read its device id.
        cursor.moveToPosition(position);
        String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));

        if (mListener != null) {
            mListener.onSystemSelected(deviceId);
        }

        // Embedded, the fragment stays in place after a tap; only the dialog form closes itself.
        if (getShowsDialog()) {
            dismiss();
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        CursorRecyclerViewAdapter adapter = (CursorRecyclerViewAdapter) mAdapter;
        adapter.swapCursor(data);

        // With mCount 10: 9 panels and no search text hide the search box, 9 while searching keep
        // it visible so the filter can still be changed, and 10 or more always show it.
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

        setListShown(true);
        // Runs after the swap so it sees the new cursor.
        updateEmptyStatus();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Besides dropping the cursor, this leaves the list visible in its empty state and stops
        // the spinner, so a reset during a refresh doesn't leave the screen waiting.
        SystemsCursorAdapter adapter = (SystemsCursorAdapter) mAdapter;
        adapter.swapCursor(null);

        setListShown(true);
        updateEmptyStatus();

        mSwipe.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // The spinner stops at once; the indefinite snackbar shows progress until onSyncComplete.
        setRefreshing(false);

        if (App.isConnected()) {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
            }

            mSnackbar = StyledSnackbar.make(mSwipe, R.string.getting_systems, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();

            Features.getInstance().updateAsync(this);
        }
        else {
            StyledSnackbar.make(mSwipe, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Queries again on every resume rather than reusing the last result.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Embedded, there is no dialog window to size, and getDialog() returns null.
        if (!getShowsDialog()) {
            return;
        }

        // Get the default display metrics.
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Now grab the dialog window attributes.
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // 75% of the screen height in pixels: on a 2000 px tall display the dialog is 1500 px
        // high, while its width fills the available space.
        attributes.height = (int) (metrics.heightPixels * 0.75);

        // Re-apply the updated attributes to the dialog window.
        getDialog().getWindow().setAttributes(attributes);
    }

    @Override
    public void onSyncComplete() {
        // Does nothing when the fragment is not visible; otherwise it stops the spinner, clears
        // the snackbar and queries again.
        if (!isVisible()) {
            return;
        }

        setRefreshing(false);

        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        // Re-runs loader 0 with the current search terms so synced panels appear.
        maybeSearch();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        SystemsCursorAdapter adapter = (SystemsCursorAdapter) mAdapter;
        // The remote config flag is read each time the view is created and passed to the adapter,
        // so it holds whatever value remote config has at that moment.
        adapter.setShowNewEvents(remoteConfig.getBoolean("always_show_events"));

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

        // The adapter also serves as the section callback for header decorations.
        RecyclerSectionItemDecoration headerItemDecoration = new RecyclerSectionItemDecoration(R.layout.list_item_section_header,
                false,
                (SystemsCursorAdapter) mAdapter);
        getListView().addItemDecoration(headerItemDecoration);

        mSwipe.setEnabled(true);
        // Text shown when the query returns no panels.
        setEmptyText(R.string.no_systems);
    }

    public void setOnSystemSelectedListener(OnSystemSelectedListener listener) {
        // Replaces any earlier listener; null stops notifications.
        mListener = listener;
    }
}
