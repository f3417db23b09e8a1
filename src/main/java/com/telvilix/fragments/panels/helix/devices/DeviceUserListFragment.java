/*
 * Shows the occupied user codes of one Z-Wave door-lock node on a device, and lets account users
 * add, edit or delete them. Three cursor loaders feed the screen: loader 0 fills the list, loader
 * 1 finds the lowest free code slot, and loader 2 tracks the device's online flag. A background
 * GetUsersTask asks the shared web socket for each slot, one per second, and may pause after every
 * 20 until the get-more menu item releases a latch. Changes go to the socket, or to Demo in demo
 * mode, behind an indefinite snackbar that the broadcast receiver dismisses when a matching lock
 * notification arrives.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.DeviceUserCursorAdapter;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUserListFragment extends CustomListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        PopupMenu.OnMenuItemClickListener, MenuProvider {
    /**
     * Owned by this fragment: GetUsersTask runs on it, and onDestroy shuts it down.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
    /**
     * Holds GetUsersTask at a page boundary. It is non-null only while the task waits, which is
     * also when the get-more menu item is visible. The menu item, onDestroy and onCanceled count
     * it down.
     */
    private CountDownLatch mPageLatch;
    private GetUsersTask mGetUsersTask;
    private AlertDialog mAlert;
    private Snackbar mUserChangeSnackbar;
    /**
     * The kind of change now waiting for a lock notification, or null when none is pending; the
     * receiver matches incoming notification types against it.
     */
    private UserChangeType mUserChangeType;
    /**
     * Slot number taken from the tapped row's item id; the edit and delete requests target it.
     */
    private int mSelectedIndex;
    /**
     * user_id of the lowest availableNotSet row from loader 1, or 0 until one is seen. New codes
     * are written to this slot, and a value above 0 gates the add button and the paging wait.
     */
    private int mFirstAvailableIndex;
    private FloatingActionButton mAddButton;
    private Button mDlgOkButton;
    /**
     * Starts true so actions are allowed before loader 2 reports the device row.
     */
    private boolean mOnline = true;
    private int mNodeId;

    /**
     * Puts the device and node ids in the arguments; onCreate throws when a fragment has no
     * arguments.
     */
    public static DeviceUserListFragment newInstance(String deviceId, int nodeId) {
        Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        args.putInt("EXTRA_NODE_ID", nodeId);
        DeviceUserListFragment fragment = new DeviceUserListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void createAdapter() {
        mAdapter = new DeviceUserCursorAdapter(getActivity(), this);
    }

    /**
     * Clears the snackbar and the pending change type together, so later notifications no longer
     * match a finished change.
     */
    private void dismissUserChangeProgress() {
        if (mUserChangeSnackbar != null) {
            mUserChangeSnackbar.dismiss();
            mUserChangeSnackbar = null;
            mUserChangeType = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing while isConnectedAndOnline rejects this device and its online flag.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) return;
        if (v.getId() == R.id.add_user) {
            showAddEditUserDialog(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mNodeId = args.getInt("EXTRA_NODE_ID");
        } else {
            throw new RuntimeException("Missing bundle, use instance method.");
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Loader 0 selects occupied slots for this device and node, sorted by user_id, for the
        // list.
        if (id == 0) {
            return new CursorLoader(requireContext(),
                    ZWaveDeviceUserCodesTable.CONTENT_URI,
                    null,
                    "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_status = ?",
                    new String[]{
                            mDeviceId,
                            String.valueOf(mNodeId),
                            "occupied"
                    },
                    "user_id");
        } else if (id == 1) {
            // The sort clause "user_id LIMIT 1" makes the provider return only the lowest free
            // slot; for example, with slots 1 and 2 occupied and slot 3 free, the row for slot 3
            // comes back.
            return new CursorLoader(requireContext(),
                    ZWaveDeviceUserCodesTable.CONTENT_URI,
                    null,
                    "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_status = ?",
                    new String[]{
                            mDeviceId,
                            String.valueOf(mNodeId),
                            "availableNotSet"
                    },
                    "user_id LIMIT 1");
        } else {
            // Any other id reads the online column of this device's own row.
            return new CursorLoader(requireContext(),
                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[]{
                            "online"
                    },
                    null,
                    null,
                    null);
        }
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.user_code_action_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_user_list, container, false);
    }

    @Override
    public void onDestroy() {
        // Shutting down stops new tasks. Cancelling the running task and counting down the latch
        // lets a task blocked in await wake up and reach its cancel check.
        mTaskExecutor.shutdown();
        if (mGetUsersTask != null) {
            mGetUsersTask.cancel(true);
            mGetUsersTask = null;
        }
        if (mPageLatch != null) {
            mPageLatch.countDown();
        }
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        dismissUserChangeProgress();
        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        if (!isConnectedAndOnline(mDeviceId, mOnline)) return;
        // Only account users get the edit and delete popup.
        if (!HelixUser.getUser(mDeviceId).isAccountUser()) return;
        // Stored before the popup opens because the menu handlers read it later.
        mSelectedIndex = (int) id;
        BrandablePopupMenu popupMenu = new BrandablePopupMenu(requireContext(), view.findViewById(R.id.userId));
        popupMenu.inflate(R.menu.user_code_popup_menu);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();
        if (id == 0) {
            ((DeviceUserCursorAdapter) mAdapter).swapCursor(cursor);
            // Reveals the list, stops the swipe spinner and refreshes the empty text once the
            // occupied codes arrive.
            setListShown(true);
            mSwipe.setRefreshing(false);
            updateEmptyStatus();
        } else if (id == 1) {
            // With no free-slot row, mFirstAvailableIndex keeps its last value, but the add button
            // is hidden.
            if (cursor != null && cursor.moveToFirst()) {
                mFirstAvailableIndex = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
                // Adding needs a connected socket, an online device and a known free slot above 0.
                if (SharedWebSocket.getInstance().isConnected() && mOnline && mFirstAvailableIndex > 0) {
                    mAddButton.setVisibility(View.VISIBLE);
                } else {
                    mAddButton.setVisibility(View.GONE);
                }
            } else {
                mAddButton.setVisibility(View.GONE);
            }
        } else if (id == 2) {
            // A missing device row counts as offline.
            mOnline = cursor != null && cursor.moveToFirst() &&
                    cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1;
        }
    }

    /**
     * Only loader 0 hands its cursor to the adapter, so only the adapter's cursor is cleared here.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        ((DeviceUserCursorAdapter) mAdapter).swapCursor(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.delete_code) {
            showConfirmDeleteDialog();
        } else if (id == R.id.edit_code) {
            // Reads the selected slot's current code on the calling thread; the edit dialog uses
            // it as its starting comparison value.
            Cursor cursor = requireContext().getContentResolver().query(ZWaveDeviceUserCodesTable.CONTENT_URI,
                    new String[]{"user_code"},
                    "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?",
                    new String[]{
                            mDeviceId,
                            String.valueOf(mNodeId),
                            String.valueOf(mSelectedIndex)
                    },
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String userCode = cursor.getString(cursor.getColumnIndexOrThrow("user_code"));
                    // An empty or missing code opens no dialog, because the dialog treats an empty
                    // code as an add.
                    if (!TextUtils.isEmpty(userCode)) {
                        showAddEditUserDialog(userCode);
                    }
                }
                cursor.close();
            }
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        // Returns true to consume the item when offline; otherwise returns false so other menu
        // providers still see it.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) return true;
        if (item.getItemId() == R.id.get_more) {
            // Releases a GetUsersTask waiting after a page so it goes on to the next 20 slots.
            if (mPageLatch != null) mPageLatch.countDown();
        }
        return false;
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        MenuItem item = menu.findItem(R.id.get_more);
        // Get-more is visible only while the task waits on the latch; each invalidateMenu call
        // evaluates this again.
        item.setVisible(mPageLatch != null);
    }

    @Override
    public void onRefresh() {
        // The spinner stops at once because GetUsersTask reports its progress in a snackbar
        // instead.
        mSwipe.setRefreshing(false);
        if (!isConnectedAndOnline(mDeviceId, mOnline)) return;
        // No fetch runs in demo mode.
        if (!App.sDemoMode) {
            if (mGetUsersTask != null) {
                // The old task is cancelled first so that only one task sends slot requests at a
                // time.
                mGetUsersTask.cancel(true);
            }
            mGetUsersTask = new GetUsersTask(mTaskExecutor);
            mGetUsersTask.execute(true);
        }
    }

    @Override
    protected void onSocketConnected() {
        // Refreshes the menu so get-more matches the latch state, then starts a new fetch.
        requireActivity().invalidateMenu();
        onRefresh();
    }

    @Override
    protected void onSocketDisconnected() {
        requireActivity().invalidateMenu();
        mAddButton.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        // Registered before super.onStart and removed in onStop, so notifications arrive only
        // while the fragment is started.
        mBroadcastMan.registerReceiver(mReceiver, new IntentFilter("ACTION_ZWAVE_DOORLOCK_NOTIFICATION"));
        super.onStart();
        // Runs one second later; the isAdded check skips the work if the fragment has been
        // detached by then.
        new HandledRunnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                onRefresh();
                // In demo mode no fetch shows the button, so it is set here from the free-slot
                // index.
                if (App.sDemoMode && mFirstAvailableIndex > 0) {
                    mAddButton.setVisibility(View.VISIBLE);
                } else {
                    mAddButton.setVisibility(View.GONE);
                }
            }
        }.executeDelayed(1000L);
    }

    @Override
    public void onStop() {
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().addMenuProvider(this, getViewLifecycleOwner());
        if (!App.sDemoMode) {
            // Outside demo mode the whole user-codes table is emptied, with no selection, so the
            // list shows only codes fetched from now on.
            requireContext().getContentResolver().delete(ZWaveDeviceUserCodesTable.CONTENT_URI, null, null);
        }
        mAddButton = view.findViewById(R.id.add_user);
        mAddButton.setOnClickListener(this);
        mAddButton.setVisibility(View.GONE);
        setEmptyText(R.string.no_user_codes);
        mSwipe.setEnabled(true);
        setListShown(false);
        // Starts the online loader (2), the list loader (0) and the free-slot loader (1).
        LoaderManager.getInstance(this).initLoader(2, null, this);
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    public void setNodeId(int nodeId) {
        mNodeId = nodeId;
    }

    /**
     * A null or empty userCode opens the add dialog; a non-empty one opens the edit dialog, which
     * must change that code.
     */
    private void showAddEditUserDialog(final String userCode) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_user_code_input, null);
        EditText et = view.findViewById(R.id.text_input_box);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // OK is enabled only for a trimmed code of at least 4 characters; when editing, it
                // must also differ from the current code. For example, "12" is rejected, "1234" is
                // accepted for an add, and editing "1234" to "1234" stays disabled.
                String newUserCode = s.toString().trim();
                if (TextUtils.isEmpty(userCode)) {
                    mDlgOkButton.setEnabled(!TextUtils.isEmpty(newUserCode) && newUserCode.length() >= 4);
                } else {
                    mDlgOkButton.setEnabled(!TextUtils.isEmpty(newUserCode) && !newUserCode.equals(userCode) && newUserCode.length() >= 4);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Caps input at 10 characters.
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        AlertDialog.Builder adb = new AlertDialog.Builder(requireContext());
        adb.setView(view);
        if (TextUtils.isEmpty(userCode)) {
            adb.setTitle(R.string.dialog_add_user_code_title);
        } else {
            adb.setTitle(R.string.dialog_edit_user_code_title);
        }
        adb.setNegativeButton(android.R.string.cancel, null);
        // An add writes to the first free slot and an edit to the selected slot. In both cases the
        // change type is set before showUserChangeProgress, which switches on it.
        adb.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String inputString = et.getText().toString().trim();
            if (TextUtils.isEmpty(userCode)) {
                mUserChangeType = UserChangeType.ADD;
                showUserChangeProgress();
                if (App.sDemoMode) {
                    Demo.addLockUser(mNodeId, mFirstAvailableIndex, inputString);
                } else {
                    SharedWebSocket.getInstance().requestZwaveDoorLockUserCodeAdd(
                            mDeviceId,
                            mNodeId,
                            mFirstAvailableIndex,
                            inputString);
                }
            } else {
                mUserChangeType = UserChangeType.EDIT;
                showUserChangeProgress();
                if (App.sDemoMode) {
                    Demo.editLockUser(mNodeId, mSelectedIndex, inputString);
                } else {
                    SharedWebSocket.getInstance().requestZwaveDoorLockUserCodeEdit(
                            mDeviceId,
                            mNodeId,
                            mSelectedIndex,
                            inputString);
                }
            }
        });
        mAlert = adb.create();
        // The OK button exists only once the dialog is shown, so it is captured and disabled here
        // until the text watcher enables it.
        mAlert.setOnShowListener(dialog -> {
            mDlgOkButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mDlgOkButton.setEnabled(false);
            Branding.getInstance().applyBranding(mAlert);
        });
        // Skips showing the dialog when the activity is gone or finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mAlert.show();
        }
    }

    private void showConfirmDeleteDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(requireContext());
        adb.setTitle(R.string.dialog_confirm_delete_user_code_title);
        adb.setMessage(R.string.dialog_confirm_delete_user_code_msg);
        adb.setNegativeButton(android.R.string.cancel, null);
        // Deletes the slot chosen through the row popup.
        adb.setPositiveButton(R.string.dialog_delete_user_btn, (dialog, which) -> {
            mUserChangeType = UserChangeType.DELETE;
            showUserChangeProgress();
            if (App.sDemoMode) {
                Demo.deleteLockUser(mNodeId, mSelectedIndex);
            } else {
                SharedWebSocket.getInstance().requestZwaveDoorLockUserCodeDelete(
                        mDeviceId,
                        mNodeId,
                        mSelectedIndex);
            }
        });
        mAlert = adb.create();
        mAlert.setOnShowListener(dialog -> {
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }

    /**
     * The receiver shows this after the notification type it treats as a rejected add or edit.
     */
    private void showDuplicateCodeError() {
        AlertDialog.Builder adb = new AlertDialog.Builder(requireContext());
        adb.setTitle(R.string.dialog_user_code_duplicate_title);
        adb.setMessage(R.string.dialog_user_code_duplicate_msg);
        adb.setPositiveButton(android.R.string.ok, null);
        mAlert = adb.create();
        mAlert.setOnShowListener(dialog -> {
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }

    /**
     * Reuses an existing snackbar and only swaps its text. mUserChangeType must be non-null here,
     * because a switch on null throws.
     */
    private void showUserChangeProgress() {
        if (mUserChangeSnackbar == null) {
            mUserChangeSnackbar = StyledSnackbar.make(mSwipe, "", Snackbar.LENGTH_INDEFINITE);
        }
        switch (mUserChangeType) {
            case ADD:
                mUserChangeSnackbar.setText(getString(R.string.prog_dialog_user_change_add_title));
                break;

            case EDIT:
                mUserChangeSnackbar.setText(getString(R.string.prog_dialog_user_change_edit_title));
                break;

            case DELETE:
                mUserChangeSnackbar.setText(getString(R.string.prog_dialog_user_change_delete_title));
                break;
        }
        // Cancel clears the local pending state and asks the socket to cancel the device's current
        // Z-Wave operation.
        mUserChangeSnackbar.setAction(android.R.string.cancel, v -> {
            mUserChangeSnackbar.dismiss();
            mUserChangeSnackbar = null;
            mUserChangeType = null;
            SharedWebSocket.getInstance().requestZwaveCancelOperation(mDeviceId);
        });
        mUserChangeSnackbar.show();
    }

    private enum UserChangeType {
        ADD,
        EDIT,
        DELETE,
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
            // Broadcasts without a device id are ignored.
            if (TextUtils.isEmpty(deviceId)) return;
            int nodeId = intent.getIntExtra("EXTRA_NODE_ID", -1);
            int type = intent.getIntExtra("EXTRA_NOTIFICATION_TYPE", -1);
            // Type 113 during an add or edit for this device and node dismisses the progress and
            // shows the duplicate-code dialog.
            if (deviceId.equals(mDeviceId) && nodeId == mNodeId && type == 113 &&
                    (mUserChangeType == UserChangeType.ADD ||
                            mUserChangeType == UserChangeType.EDIT)) {
                dismissUserChangeProgress();
                showDuplicateCodeError();
                return;
            }
            // Otherwise the progress ends when the type fits the pending change: 113 for any
            // change, 112 for an add or edit, 33 for a delete. Any other type leaves the snackbar
            // showing.
            if (deviceId.equals(mDeviceId) && nodeId == mNodeId &&
                    (type == 113 ||
                            (type == 112 &&
                                    (mUserChangeType == UserChangeType.ADD ||
                                            mUserChangeType == UserChangeType.EDIT)) ||
                            (type == 33 &&
                                    mUserChangeType == UserChangeType.DELETE))) {
                dismissUserChangeProgress();
            }
        }
    };

    /**
     * Runs on the fragment's executor. It reads the node's supported user count, then requests
     * each slot in turn while keeping the snackbar progress and the get-more latch in step.
     */
    private final class GetUsersTask extends AsyncTask<Void, Integer, Void> {
        private Snackbar mSnackbar;

        public GetUsersTask(ThreadPoolExecutor taskExecutor) {
            super(taskExecutor);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stays 0 when the node row, its JSON or the usersNumberReport key is missing; the
            // loop then sends no requests.
            int index = 0;
            Cursor cursor = requireContext().getContentResolver()
                    .query(ZWaveDevicesTable.CONTENT_URI,
                            new String[]{"static_state_data"},
                            "device_id_fkey = ? AND _id = ?",
                            new String[]{mDeviceId, String.valueOf(mNodeId)},
                            null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String staticStateJSONString = cursor.getString(cursor.getColumnIndexOrThrow("static_state_data"));
                    if (!TextUtils.isEmpty(staticStateJSONString)) {
                        try {
                            JSONObject staticStateJSON = new JSONObject(staticStateJSONString);
                            JSONObject userCodeReport = staticStateJSON.optJSONObject("usersNumberReport");
                            if (userCodeReport != null) {
                                index = userCodeReport.optInt("supportedUsers", 0);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                cursor.close();
            }
            // One-based number of the current page of 20 slots.
            int count = 1;
            int startIdx;
            int endIdx;
            for (int i = 0; i < index; i++) {
                if (isCanceled()) {
                    return null;
                }
                // Stops quietly once the socket drops or the device goes offline.
                if (!SharedWebSocket.getInstance().isConnected() || !mOnline) {
                    return null;
                }
                SharedWebSocket.getInstance().requestZwaveDoorLockUserCode(mDeviceId, mNodeId, i + 1);
                // Works out the page's slot range. With 30 supported users, page 1 covers 0–19
                // (shown as 1–20); page 2 gives endIdx 39, which is clamped to 29, so the snackbar
                // shows 21–30 of 30.
                startIdx = (count - 1) * 20;
                endIdx = count * 20 - 1;
                if (endIdx > (index - 1)) {
                    endIdx = index - 1;
                }
                if (isCanceled()) {
                    return null;
                }
                // Sends the first slot, last slot, total and current slot numbers, all one-based,
                // for the progress string.
                publishProgress(startIdx + 1, endIdx + 1, index, i + 1);
                // Spaces the requests one second apart.
                SystemClock.sleep(1000L);
                // After each page of 20 codes, wait until the user asks for more
                if ((i + 1) % 20 == 0) {
                    // -1 tells onProgressUpdate that the page has ended: it refreshes the menu and
                    // hides the snackbar.
                    publishProgress(-1);
                    // Waits for get-more only when a free slot is known. Otherwise it gives loader
                    // 1 five seconds to report one, waits if it has, and carries on without
                    // pausing if not.
                    if (mFirstAvailableIndex > 0) {
                        mPageLatch = new CountDownLatch(1);
                        try {
                            mPageLatch.await();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        // Cleared so that the next menu refresh hides get-more again.
                        mPageLatch = null;
                    } else {
                        SystemClock.sleep(5000L);
                        if (mFirstAvailableIndex > 0) {
                            mPageLatch = new CountDownLatch(1);
                            try {
                                mPageLatch.await();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            mPageLatch = null;
                        }
                    }
                    count++;
                }
            }
            return null;
        }

        @Override
        protected void onCanceled() {
            // Also used as cleanup from onPostExecute. Releasing the latch here keeps a waiting
            // background loop from staying blocked.
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
            if (mPageLatch != null) {
                mPageLatch.countDown();
                mPageLatch = null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            onCanceled();
            requireActivity().invalidateMenu();
            // Uses the same add-button rule as loader 1, now that the fetch has ended.
            if (SharedWebSocket.getInstance().isConnected() && mOnline && mFirstAvailableIndex > 0) {
                mAddButton.setVisibility(View.VISIBLE);
            } else {
                mAddButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            // The snackbar's cancel action cancels this task, and the add button stays hidden
            // while slots are fetched.
            mSnackbar = StyledSnackbar.make(mSwipe, R.string.prog_dialog_retrieving_user_codes_title, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(android.R.string.cancel, v -> {
                mSnackbar.dismiss();
                this.cancel(true);
            });
            mSnackbar.show();
            mAddButton.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // An end-of-page marker or a cancelled task refreshes the menu and hides the snackbar
            // instead of updating its text.
            if (values[0] == -1 || isCanceled()) {
                requireActivity().invalidateMenu();
                mSnackbar.dismiss();
                return;
            }
            String progMsg = getResources().getString(
                    R.string.prog_dialog_retrieving_user_codes_progress,
                    values[0], values[1], values[2], values[3]);
            mSnackbar.setText(progMsg);
            // Shows the snackbar again, which brings it back after a page pause once requests
            // resume.
            mSnackbar.show();
        }
    }
}
