/*
 * Shows the users that share the current account's parent id, read from UsersTable through a
 * CursorLoader and optionally filtered by the text in a search field. Each result swaps its cursor
 * into UsersCursorAdapter and decides whether the search field is visible. A tap opens
 * ManageUserActivity, a long press goes to UserOptionsClickHandler, and the floating button opens
 * AddUserActivity. A swipe refresh starts an asynchronous Features sync, and onSyncComplete
 * reloads the list. The single-thread executor lasts for the whole fragment, while the options
 * handler is rebuilt with each view.
 */
package com.telvilix.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.AddUserActivity;
import com.telvilix.activities.ManageUserActivity;
import com.telvilix.adapters.CursorRecyclerViewAdapter;
import com.telvilix.adapters.UsersCursorAdapter;
import com.telvilix.content.UsersTable;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Features;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

public class UserListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, OnItemClickListener, OnItemLongClickListener, Features.OnSyncCompleteListener {

	private static final String TAG = "UserListFragment";

	/**
	 * Row counts at or above which the search field is shown even when no search text is entered.
	 */
	private static final int PROD_COUNT = 10;
	private static final int DEBUG_COUNT = 3;

	/**
	 * Given to every UserOptionsClickHandler this fragment creates and shut down only in
	 * onDestroy.
	 */
	final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();

	private UserOptionsClickHandler mOptionsClickHandler;
	private Snackbar mSnackbar;
	String mSearchTerms;
	TextInputLayout mSearchWrapper;

	/**
	 * Starts at DEBUG_COUNT (3) and is replaced in onCreate.
	 */
	private int mCount = DEBUG_COUNT;

	@Override
	protected void createAdapter() {
		mAdapter = new UsersCursorAdapter(getActivity(), this, this);
	}

	/**
	 * restartLoader drops the loader with id 0 and calls onCreateLoader again, so the current
	 * mSearchTerms is read; the null args are not used there.
	 */
	private void maybeSearch() {
		LoaderManager.getInstance(this).restartLoader(0, null, this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_user) {
			startActivity(new Intent(getActivity(), AddUserActivity.class));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowsDialog(false);
		// Both sides are the same literal, so mCount becomes PROD_COUNT (10) on every creation.
		if ("prod".equals("prod")) {
			mCount = PROD_COUNT;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The parent id is the first bound argument in both queries, and only rows with updated =
		// 1 are listed; sorting by user_type first keeps rows of one type together.
		String parentId = AccountUser.getSelf().getParentId();
		if (TextUtils.isEmpty(mSearchTerms)) {
			return new CursorLoader(requireContext(), UsersTable.CONTENT_URI, null,
					"parent_id = ? AND updated = 1", new String[] {
							parentId
					}, "user_type, last_name, first_name");
		} else {
			// Search terms are bound as arguments, not concatenated into the selection
			String likeTerms = "%" + mSearchTerms + "%";
			return new CursorLoader(requireContext(), UsersTable.CONTENT_URI, null,
					"parent_id = ? AND updated = 1 AND (user LIKE ? OR first_name LIKE ? OR last_name LIKE ?)",
					new String[] {
							parentId, likeTerms, likeTerms, likeTerms
					}, "user_type, last_name, first_name");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_users, container, false);
	}

	@Override
	public void onDestroy() {
		// The executor lives as long as the fragment; a re-created view hands it to a new
		// mOptionsClickHandler.
		mTaskExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if (mSnackbar != null) {
			mSnackbar.dismiss();
			mSnackbar = null;
		}
		// The handler is created in onViewCreated, so it is released here with the view.
		mOptionsClickHandler.destroy();
		super.onDestroyView();
	}

	@Override
	public void onItemClick(View view, int position, long id) {
		String userId;
		String title;

		UsersCursorAdapter adapter = (UsersCursorAdapter) mAdapter;
		Cursor cursor = adapter.getCursor();
		// The adapter position is used directly as the cursor row.
		cursor.moveToPosition(position);

		title = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
		String lastName = cursor.getString(cursor.getColumnIndexOrThrow("last_name"));
		String userName = cursor.getString(cursor.getColumnIndexOrThrow("user"));
		// Title rules: "Ann" and "Lee" give "Ann Lee", "Ann" alone gives "Ann", and an empty first
		// name falls back to the user name even when a last name is present.
		if (TextUtils.isEmpty(title)) {
			title = null;
		}
		if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(lastName)) {
			title += " " + lastName;
		}
		if (TextUtils.isEmpty(title)) {
			title = userName;
		}
		userId = cursor.getString(cursor.getColumnIndexOrThrow("api_id"));

		Intent intent = new Intent(getActivity(), ManageUserActivity.class);
		intent.putExtra("title", title.trim());
		intent.putExtra("EXTRA_USER_ID", userId);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(View view, int position, long id) {
		String userId;
		Cursor cursor = ((UsersCursorAdapter) mAdapter).getCursor();
		cursor.moveToPosition(position);
		userId = cursor.getString(cursor.getColumnIndexOrThrow("api_id"));
		// Returning true consumes the long press.
		mOptionsClickHandler.handleLongClick(view, userId);
		return true;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		((CursorRecyclerViewAdapter) mAdapter).swapCursor(data);
		// With mCount 10, 4 rows and no search hide the field, 4 rows while searching keep it
		// visible so the text can be cleared, and 12 rows always show it.
		if (data == null || data.getCount() < mCount) {
			if (TextUtils.isEmpty(mSearchTerms)) {
				mSearchWrapper.setVisibility(View.GONE);
			} else {
				mSearchWrapper.setVisibility(View.VISIBLE);
			}
		} else {
			if (data.getCount() >= mCount) {
				mSearchWrapper.setVisibility(View.VISIBLE);
			}
		}
		// Undoes the setListShown(false) from onViewCreated once the first result arrives.
		setListShown(true);
		updateEmptyStatus();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((UsersCursorAdapter) mAdapter).swapCursor(null);
	}

	@Override
	public void onRefresh() {
		// The swipe spinner stops at once; the indefinite snackbar shows progress until
		// onSyncComplete dismisses it, and any earlier snackbar is dismissed first so they do not
		// stack.
		setRefreshing(false);
		if (App.isConnected()) {
			if (mSnackbar != null) {
				mSnackbar.dismiss();
			}
			mSnackbar = StyledSnackbar.make(mSwipe, R.string.getting_user_info, Snackbar.LENGTH_INDEFINITE);
			mSnackbar.show();
			Features.getInstance().updateAsync(this);
		} else {
			StyledSnackbar.make(mSwipe, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is queried again each time the fragment resumes.
		maybeSearch();
	}

	@Override
	public void onSyncComplete() {
		// The sync can finish after the fragment stops being visible; returning early leaves the
		// snackbar and loader alone.
		if (!isVisible()) {
			return;
		}
		setRefreshing(false);
		if (mSnackbar != null) {
			mSnackbar.dismiss();
			mSnackbar = null;
		}
		maybeSearch();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mSearchWrapper = (TextInputLayout) view.findViewById(R.id.search_wrapper);
		((CustomEditText) view.findViewById(R.id.search_terms)).addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit restarts the loader, and empty text falls back to the unfiltered
				// query.
				mSearchTerms = s.toString();
				maybeSearch();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		RecyclerSectionItemDecoration sectionItemDecoration = new RecyclerSectionItemDecoration(
				R.layout.list_item_section_header, false, (UsersCursorAdapter) mAdapter);
		getListView().addItemDecoration(sectionItemDecoration);
		// Swipe refresh is disabled in demo mode.
		mSwipe.setEnabled(!App.sDemoMode);
		setListShown(false);
		((FloatingActionButton) view.findViewById(R.id.add_user)).setOnClickListener(this);
		setEmptyText(R.string.no_sub_users);
		// A new handler for each view reuses the fragment-wide executor.
		mOptionsClickHandler = new UserOptionsClickHandler(requireActivity(), mTaskExecutor, getChildFragmentManager());
	}

}
