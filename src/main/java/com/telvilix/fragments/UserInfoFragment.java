/*
 * Shows and edits one account user's first name, last name and email, backed by the users content
 * provider, and for a device in the new Helix family shows which panel user slot the person is
 * linked to. onViewCreated wires the views, then loadUserData fills the boxes and records a
 * baseline, and checkForLink reads the link state. Text changes are compared to that baseline to
 * drive the Save and Cancel buttons and the back-press guard. Saving validates the boxes, sends
 * the change through AlulaRequest, and then updates the local table. Link, unlink, delete, promote
 * and demote actions run through dialogs, background tasks and UserOptionsClickHandler.
 */
package com.telvilix.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.UsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.panels.LinkPanelUserDialogFragment;
import com.telvilix.listeners.OnLinkUserCompleteListener;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.users.DeviceUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.StyledSnackbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click handler for every button, menu provider, text watcher for all three boxes,
 * and callback target for the link and delete dialogs, so those dialogs report back here.
 */
public class UserInfoFragment extends Fragment implements View.OnClickListener, MenuProvider,
        OnLinkUserCompleteListener, DeleteUserConfirmFragment.OnAccessRemovedListener,
        TextWatcher {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";

    private static final String EXTRA_USER_ID = "EXTRA_USER_ID";

    /**
     * Starts disabled and is enabled by adjustButtons only while there are unsaved edits, so back
     * then asks about abandoning changes instead of leaving at once.
     */
    private final OnBackPressedCallback mBackHandler = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            showAbandon();
        }
    };

    /**
     * The signed-in account, used to tell whether the shown user is the viewer and whether the
     * viewer may manage users.
     */
    private final AccountUser mMe = AccountUser.getSelf();

    private EditText mFirstNameBox;

    private EditText mLastNameBox;

    private EditText mEmailBox;

    private Button mLinkButton;

    private TextView mLinkedText;

    private Button mUnlinkButton;

    private Button mSave;

    private Button mCancel;

    private LinearLayout mGroup;

    /**
     * The values last read by loadUserData, kept as the baseline that afterTextChanged compares
     * the boxes against.
     */
    private String mFirstName;

    private String mLastName;

    private String mEmail;

    private InputMethodManager mIMM;

    private boolean mEdited;

    private String mDeviceId;

    /**
     * Package-private; onViewCreated may replace it with the viewer's own id, and loadUserData
     * resets it to the api_id read from the table.
     */
    String mUserId;

    private UserOptionsClickHandler mOptionsClickHandler;

    /**
     * Holds the last confirm dialog so onDestroy can dismiss it if it is still open.
     */
    private AlertDialog mAlert;

    private AccountUser mUser;

    /**
     * Zero-based panel user index set by checkForLink and later passed to the unlink request; it
     * is shown to the user as this value plus one.
     */
    private int mUserNumber;

    /**
     * With no device id the linked-user row is hidden and checkForLink does nothing.
     */
    public static UserInfoFragment newInstance(String userId) {
        return newInstance(null, userId);
    }

    public static UserInfoFragment newInstance(String deviceId, String userId) {
        Bundle args = new Bundle();
        args.putString(EXTRA_DEVICE_ID, deviceId);
        args.putString(EXTRA_USER_ID, userId);
        UserInfoFragment fragment = new UserInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no edits, Cancel stays enabled only when there is no parent fragment, because in that
     * case it closes the activity.
     */
    private void adjustButtons() {
        mSave.setEnabled(mEdited);
        mCancel.setEnabled(mEdited || (getParentFragment() == null));
        mBackHandler.setEnabled(mEdited);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Uses exact string comparison with no trimming, so adding a trailing space counts as an
        // edit, and typing the original text back clears it.
        mEdited = !mEmailBox.getText().toString().equals(mEmail);
        mEdited |= !mFirstNameBox.getText().toString().equals(mFirstName);
        mEdited |= !mLastNameBox.getText().toString().equals(mLastName);
        adjustButtons();
    }

    private void checkForLink() {
        // A link can only be looked up when both a device and a user are known.
        if (TextUtils.isEmpty(mDeviceId) || TextUtils.isEmpty(mUserId)) {
            return;
        }
        DeviceUser pLink = DeviceUser.getDeviceUser(mDeviceId, mUserId);
        // An empty panel user index on the device-user record means no panel slot is linked.
        if (TextUtils.isEmpty(pLink.getPanelUserIndex())) {
            // No link exists between panel and user for this device.
            mLinkedText.setText(R.string.no_linked_user);
            mLinkButton.setVisibility(View.VISIBLE);
            mUnlinkButton.setVisibility(View.GONE);
        } else {
            // Already linked, find the name of the linked user
            mUserNumber = Integer.parseInt(pLink.getPanelUserIndex());
            ContentResolver cr = App.getInstance().getContentResolver();
            String[] projection = new String[]{"display_name"};
            // Only a panel user that has a PIN counts as found; a slot with no PIN is reported as
            // not found.
            String where = "device_id_fkey = ? AND user_number = ? AND user_pin IS NOT NULL";
            String[] params = new String[]{mDeviceId, pLink.getPanelUserIndex()};
            Cursor c = cr.query(HelixUsersTable.CONTENT_URI, projection, where, params, null);
            String name = null;
            boolean found = false;
            if (c != null) {
                if (c.moveToFirst()) {
                    name = c.getString(c.getColumnIndexOrThrow("display_name"));
                    found = true;
                }
                c.close();
            }
            // Builds the label from the one-based slot number; for example, index 2 gives user 3,
            // followed by the not-found text or the display name in brackets.
            String who = getString(R.string.unknown_user, mUserNumber + 1);
            if (!found) {
                who = who + getString(R.string.user_not_found);
            } else if (!TextUtils.isEmpty(name)) {
                who = who + " (" + name + ")";
            }
            mLinkedText.setText(getString(R.string.linked_to, who));
            mLinkButton.setVisibility(View.GONE);
            mUnlinkButton.setVisibility(View.VISIBLE);
            // The account owner and the viewer's own account cannot be unlinked here, so the
            // button is shown but disabled for them.
            mUnlinkButton.setEnabled(!mUser.isAccountOwner()
                    && !mMe.getApiUserId().equalsIgnoreCase(mUserId));
        }
    }

    /**
     * Deletes the user on a background thread, but first collects each device where the user holds
     * a panel slot. The local row is removed only if the remote delete succeeds. On success each
     * collected panel slot is reset over the web socket and the activity closes; on failure a
     * lasting error message is shown.
     */
    private void deleteUser() {
        new AsyncTask<Void, Void, Boolean>(App.sMainExecutor) {
            // Maps device id to panel slot, one entry per device; a second row for the same device
            // would overwrite the first.
            final HashMap<String, Integer> mPanelUsers = new HashMap<>();
            private Snackbar mSnackbar;

            @Override
            protected Boolean doInBackground(Void... params) {
                ContentResolver cr = requireContext().getContentResolver();
                // Only devices where this user is linked to a panel slot need their panel entry
                // cleared afterwards.
                String where = "user_id_fkey = ? AND panel_user_index IS NOT NULL";
                String[] args = new String[]{mUserId};
                Cursor c = cr.query(DeviceUsersTable.CONTENT_URI,
                        new String[]{"device_id_fkey", "panel_user_index"}, where, args, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            String deviceId = c.getString(c.getColumnIndexOrThrow("device_id_fkey"));
                            int userNumber = c.getInt(c.getColumnIndexOrThrow("panel_user_index"));
                            mPanelUsers.put(deviceId, userNumber);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
                // The local row is deleted only after the server confirms, so a failed request
                // leaves the cached user in place.
                boolean deleted = AlulaRequest.deleteUser(mUserId);
                if (deleted) {
                    cr.delete(UsersTable.CONTENT_URI, "api_id = ?", new String[]{mUserId});
                }
                return deleted;
            }

            @Override
            protected void onCanceled(Boolean success) {
                // Also reused by onPostExecute to dismiss the "deleting" message before the result
                // is shown.
                if (!isVisible()) {
                    return;
                }
                if (null != mSnackbar) {
                    mSnackbar.dismiss();
                    mSnackbar = null;
                }
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                if (!isVisible()) {
                    return;
                }
                onCanceled(success);
                if (success) {
                    if (!mPanelUsers.isEmpty()) {
                        for (Map.Entry<String, Integer> user : mPanelUsers.entrySet()) {
                            // Sent only after the server delete succeeded, once for each device
                            // and slot gathered before the delete.
                            SharedWebSocket.getInstance().requestSetUserConfigurationGlobal(user.getKey(), user.getValue(), null, null, -1, null);
                        }
                    }
                    onAccessRemoved();
                } else {
                    // Indefinite, so the failure message stays until the user dismisses it or
                    // another snackbar replaces it.
                    mSnackbar = StyledSnackbar.make(mFirstNameBox, R.string.toast_user_not_deleted, Snackbar.LENGTH_INDEFINITE);
                    mSnackbar.show();
                }
            }

            @Override
            protected void onPreExecute() {
                mSnackbar = StyledSnackbar.make(mFirstNameBox, R.string.dialog_deleting_user, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.show();
            }
        }.execute(true);
    }

    /**
     * Closes the whole host activity; it runs after a delete here and is also the callback used by
     * DeleteUserConfirmFragment.
     */
    @Override
    public void onAccessRemoved() {
        requireActivity().finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With unsaved edits, Cancel reloads the stored values instead of closing; with no edits
        // and no parent fragment, it closes the activity.
        if (id == R.id.contact_cancel) {
            if (mEdited) {
                loadUserData();
                mIMM.hideSoftInputFromWindow(mSave.getWindowToken(), 0);
            } else if (getParentFragment() == null) {
                requireActivity().finish();
            }
        } else if (id == R.id.link_button) {
            LinkPanelUserDialogFragment dialog = LinkPanelUserDialogFragment.newInstance(mDeviceId, mUserId, this);
            dialog.show(getChildFragmentManager(), "link_user");
        } else if (id == R.id.unlink_button) {
            showUnlinkConfirm();
        } else if (id == R.id.change_password) {
            ChangePasswordDialogFragment fragment = new ChangePasswordDialogFragment();
            fragment.show(getChildFragmentManager(), "change_pw");
        } else if (id == R.id.contact_save) {
            // Checks the boxes in order: first name, last name, then email. The first failure sets
            // an error on that box and returns, so nothing is sent until all three pass.
            JSONObject user = new JSONObject();
            final ContentValues values = new ContentValues();
            try {
                mIMM.hideSoftInputFromWindow(mSave.getWindowToken(), 0);
                String text = mFirstNameBox.getText().toString();
                if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
                    text = getString(R.string.error_field_required);
                    mFirstNameBox.setError(text);
                    mFirstNameBox.requestFocus();
                    return;
                }
                text = text.trim();
                values.put("first_name", text);
                user.put("nameFirst", text);

                text = mLastNameBox.getText().toString();
                if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
                    text = getString(R.string.error_field_required);
                    mLastNameBox.setError(text);
                    mLastNameBox.requestFocus();
                    return;
                }
                text = text.trim();
                values.put("last_name", text);
                user.put("nameLast", text);

                text = mEmailBox.getText().toString();
                if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
                    text = getString(R.string.error_field_required);
                    mEmailBox.setError(text);
                    mEmailBox.requestFocus();
                    return;
                }
                // Checks only that the text contains both "@" and "."; for example "a@b" is
                // rejected and "a.b@c" is accepted.
                if (!text.contains("@") || !text.contains(".")) {
                    text = getString(R.string.error_field_invalid);
                    mEmailBox.setError(text);
                    return;
                }
                text = text.trim();
                values.put("email", text);
                user.put("email", text);

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (values.size() > 0) {
                // In demo mode only the local table is updated and no request is made.
                if (App.sDemoMode) {
                    ContentResolver cr = requireContext().getContentResolver();
                    cr.update(UsersTable.CONTENT_URI, values,
                            "api_id = ?", new String[]{mUserId});
                    loadUserData();
                } else {
                    new AsyncTask<Void, Void, Boolean>(App.sMainExecutor) {

                        @Override
                        protected Boolean doInBackground(Void... none) {
                            // Sends the change to the server first and writes the local table only
                            // if that succeeds, so on failure both the stored row and the edited
                            // boxes stay as they were.
                            boolean result = AlulaRequest.updateUserInfo(mUserId, user);
                            if (result) {
                                ContentResolver cr = App.getInstance().getContentResolver();
                                cr.update(UsersTable.CONTENT_URI, values,
                                        "api_id = ?",
                                        new String[]{mUserId});
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            // Skips UI work if the fragment is no longer visible when the request
                            // finishes.
                            if (!isVisible()) {
                                return;
                            }
                            if (success) {
                                loadUserData();
                            } else {
                                Snackbar snackbar = StyledSnackbar.make(mFirstNameBox, R.string.user_info_update_failed, Snackbar.LENGTH_INDEFINITE);
                                // Retry simulates a click on Save, so validation and the request
                                // both run again on the current box contents.
                                snackbar.setAction(R.string.retry, view -> mSave.performClick());
                                snackbar.show();
                            }
                        }
                    }.execute(true);
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be built through newInstance so that its argument bundle exists.
        if (args == null) {
            throw new RuntimeException("Missing bundle, use instance method.");
        }
        mDeviceId = args.getString(EXTRA_DEVICE_ID);
        mUserId = args.getString(EXTRA_USER_ID);
        // The user record is resolved from the argument id here, before onViewCreated may replace
        // an empty id with the viewer's own.
        mUser = AccountUser.getUser(mUserId);
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.subuser_menu, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_info, container, false);
    }

    @Override
    public void onDestroy() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        // The handler is created in onViewCreated, so this relies on the view having been created.
        mOptionsClickHandler.destroy();
        super.onDestroy();
    }

    @Override
    public void onLinkUserComplete(boolean success) {
        // Refreshes the link state whether or not the link succeeded.
        checkForLink();
    }

    /**
     * Menu actions are shown only to viewers who are account users. Deleting is never offered for
     * the account owner or the viewer themselves, and promoting is offered only for a sub-user.
     */
    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        final boolean isAccountUser = mMe.isAccountUser();
        final boolean isSelf = mUserId.equalsIgnoreCase(mMe.getApiUserId());
        final boolean canDemote = mUser.isAccountUser() && !mUser.isAccountOwner() && !isSelf;
        final boolean canPromote = mUser.isSubUser() && !isSelf;
        final boolean canDelete = !mUser.isAccountOwner() && !isSelf;
        final boolean showDemote = canDemote && isAccountUser && "prod".equals("sandbox");
        final boolean showDelete = canDelete && isAccountUser;
        final boolean showPromote = canPromote && isAccountUser;

        menu.findItem(R.id.delete_user).setVisible(showDelete);
        menu.findItem(R.id.promote_user).setVisible(showPromote);
        menu.findItem(R.id.demote_user).setVisible(showDemote);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Returning false leaves Up navigation to the activity.
        if (itemId == android.R.id.home) {
            return false;
        } else if (itemId == R.id.delete_user) {
            // A PIN-only user gets a simple confirm dialog; any other user goes through
            // DeleteUserConfirmFragment, which calls onAccessRemoved when it finishes.
            if (mUser.isPinOnlyUser()) {
                showDeleteConfirmDialog();
            } else {
                DeleteUserConfirmFragment dialog = DeleteUserConfirmFragment.newInstance(mUserId, this);
                dialog.show(getChildFragmentManager(), "delete_user");
            }
            return true;
        } else {
            // Promote, demote and any other items are delegated, with the current view and user
            // passed in on each call.
            mOptionsClickHandler.setView(getView());
            mOptionsClickHandler.setSelectedUser(mUser);
            return mOptionsClickHandler.onMenuItemClick(item);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // All three boxes share this watcher, so typing in any of them clears the email error.
        mEmailBox.setError(null);
        mSave.setEnabled(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // When the shown user is the viewer, the action bar is retitled as their own account info.
        if (mMe.getApiUserId().equalsIgnoreCase(mUserId)) {
            ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
            actionBar.setTitle(R.string.my_account_info);
            actionBar.setSubtitle(null);
        }
        // Add an on-back handler
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                mBackHandler);

        // Add menu
        requireActivity().addMenuProvider(this, getViewLifecycleOwner());

        Button changePw = view.findViewById(R.id.change_password);
        // Password change is only for the signed-in user; an empty user id is treated as the
        // viewer and filled in with their own id.
        if (!TextUtils.isEmpty(mUserId) && !mUserId.equalsIgnoreCase(mMe.getApiUserId())) {
            changePw.setVisibility(View.GONE); // only for the logged in user
        } else {
            mUserId = mMe.getApiUserId();
            changePw.setOnClickListener(this);
            changePw.setVisibility(View.VISIBLE);
        }
        mGroup = view.findViewById(R.id.layout_group);
        mFirstNameBox = view.findViewById(R.id.first_name);
        mLastNameBox = view.findViewById(R.id.last_name);
        mEmailBox = view.findViewById(R.id.email);
        if (TextUtils.isEmpty(mDeviceId)) {
            view.findViewById(R.id.linked_row).setVisibility(View.GONE);
        } else {
            // The linked-panel-user row appears only for devices in the new Helix family.
            if (DeviceType.isNewHelixFamily(DeviceType.determineDeviceType(mDeviceId))) {
                view.findViewById(R.id.linked_row).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.linked_row).setVisibility(View.GONE);
            }
        }
        mLinkedText = view.findViewById(R.id.linked_label);
        mLinkButton = view.findViewById(R.id.link_button);
        mLinkButton.setOnClickListener(this);
        mUnlinkButton = view.findViewById(R.id.unlink_button);
        mUnlinkButton.setOnClickListener(this);
        mCancel = view.findViewById(R.id.contact_cancel);
        mCancel.setOnClickListener(this);
        mSave = view.findViewById(R.id.contact_save);
        mSave.setOnClickListener(this);

        mOptionsClickHandler = new UserOptionsClickHandler(requireActivity(), App.sMainExecutor,
                getChildFragmentManager());

        // Resize the window when the soft keyboard is shown.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Needed later to hide the keyboard after Save or Cancel.
        mIMM = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // loadUserData must run before checkForLink, because it may reset mUserId from the stored
        // api_id, which checkForLink then uses.
        loadUserData();
        checkForLink();
    }

    /**
     * Reads the user's row and fills the boxes, with the watchers detached so that filling the
     * boxes is not seen as an edit. It then resets the edit state, clears errors and focus, and
     * updates the buttons. If no row is found, the boxes and baseline keep their previous values.
     */
    private void loadUserData() {
        ContentResolver cr = requireContext().getContentResolver();
        Cursor c = cr.query(UsersTable.CONTENT_URI,
                new String[]{"api_id", "first_name", "last_name", "email"},
                "api_id = ?",
                new String[]{mUserId}, null);
        mFirstNameBox.removeTextChangedListener(this);
        mLastNameBox.removeTextChangedListener(this);
        mEmailBox.removeTextChangedListener(this);
        if (c != null) {
            if (c.moveToFirst()) {
                mUserId = c.getString(c.getColumnIndexOrThrow("api_id"));
                mFirstName = c.getString(c.getColumnIndexOrThrow("first_name"));
                mFirstNameBox.setText(mFirstName);
                mLastName = c.getString(c.getColumnIndexOrThrow("last_name"));
                mLastNameBox.setText(mLastName);
                mEmail = c.getString(c.getColumnIndexOrThrow("email"));
                mEmailBox.setText(mEmail);
            }
            c.close();
        }
        // After a reload the boxes match the baseline, so Save is disabled and back is no longer
        // intercepted.
        mEdited = false;
        mFirstNameBox.addTextChangedListener(this);
        mLastNameBox.addTextChangedListener(this);
        mEmailBox.addTextChangedListener(this);
        mFirstNameBox.setError(null);
        mFirstNameBox.clearFocus();
        mLastNameBox.setError(null);
        mLastNameBox.clearFocus();
        mEmailBox.setError(null);
        mEmailBox.clearFocus();

        // Enable save/cancel and the back handler according to the edit state.
        adjustButtons();

        // Move focus off the text boxes.
        mGroup.requestFocus();
    }


    /**
     * Shown by the back handler while there are edits; tapping the action closes the activity and
     * drops the changes, and dismissing it keeps the user on the form.
     */
    private void showAbandon() {
        Snackbar snackbar = StyledSnackbar.make(mFirstNameBox, R.string.abandon_changes, Snackbar.LENGTH_INDEFINITE);
        //noinspection CodeBlock2Expr
        snackbar.setAction(R.string.abandon, view -> {
            requireActivity().finish();
        });
        snackbar.show();
    }

    /**
     * Confirm dialog for deleting a PIN-only user; in demo mode confirming only shows a
     * not-available message.
     */
    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.dialog_delete_user_confirm_title);
        builder.setMessage(R.string.dialog_delete_user_confirm_msg);
        builder.setIcon(R.drawable.account_cancel_outline);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_user_btn, (dialog, which) -> {
            if (App.sDemoMode) {
                StyledSnackbar.make(mFirstNameBox, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else {
                deleteUser();
            }
        });
        mAlert = builder.create();
        // Branding is applied when the dialog is shown, after its views and buttons exist.
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    private void showUnlinkConfirm() {
        // Alert dialog for choices.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Not cancelable, so the dialog closes only through one of its buttons.
        builder.setCancelable(false);
        builder.setTitle(R.string.unlink_confirm);
        builder.setMessage(R.string.unlink_confirm_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.unlink_user, (dialog, which) -> {
            unlinkUser();
        });
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Reads the device-user record again to get its api id and uses the slot number saved by the
     * last checkForLink. The retry action dismisses its own message and calls this method again.
     */
    private void unlinkUser() {
        new AsyncTask<Void, Void, Boolean>(App.sMainExecutor) {
            @Override
            protected Boolean doInBackground(Void... params) {
                DeviceUser pLink = DeviceUser.getDeviceUser(mDeviceId, mUserId);
                boolean success = AlulaRequest.unlinkUser(pLink.getApiId(), mUserNumber);
                SystemClock.sleep(1500L);
                return success;
            }

            @Override
            protected void onPostExecute(final Boolean success) {
                if (!isVisible()) {
                    return;
                }
                if (success) {
                    // On success the row is switched to the unlinked state directly, without
                    // querying the link again.
                    mLinkedText.setText(R.string.no_linked_user);
                    mUnlinkButton.setVisibility(View.GONE);
                    mLinkButton.setVisibility(View.VISIBLE);
                } else {
                    Snackbar snackbar = StyledSnackbar.make(mFirstNameBox, R.string.unlinking_user_failed, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.retry, view -> {
                        snackbar.dismiss();
                        unlinkUser();
                    });
                    snackbar.show();
                }
            }

            @Override
            protected void onPreExecute() {
                StyledSnackbar.make(mFirstNameBox, R.string.unlinking_user, Snackbar.LENGTH_SHORT).show();
            }
        }.execute(true);
    }

    /**
     * Required by TextWatcher; nothing is needed before a change, since afterTextChanged does the
     * comparison.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
}
