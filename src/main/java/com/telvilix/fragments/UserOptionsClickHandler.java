/*
 * Drives the long-press options menu for another user of the account and the dialogs behind it:
 * deleting, promoting and demoting that user. A long press stores the target view and user, and
 * the popup's clicks lead to a confirmation dialog. Confirming starts a background task that calls
 * the remote API, updates the local users table and shows an indefinite snackbar while it runs.
 * Promoting a pin-only user takes two dialogs: first an account-type choice, then a username,
 * email and password form whose Promote button unlocks only after the server confirms the username
 * is available. The dialogs, text watchers and tasks share the selected user, the latest dialog,
 * its positive button, the entered values and the chain flag through instance fields, so starting
 * a new flow overwrites the state of the previous one.
 */
package com.telvilix.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.UsersTable;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Features;
import com.telvilix.util.PasswordGenerator;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.widgets.StyledToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UserOptionsClickHandler implements PopupMenu.OnMenuItemClickListener {

    private static final String TAG = "UserOptionsClickHandler";
    /**
     * Read once, when the handler is built, and used by handleLongClick so no menu is offered for
     * the signed-in user.
     */
    private final AccountUser mSelf = AccountUser.getSelf();
    /**
     * True only after CheckAvailableTask reports the current username as not taken. Any edit to
     * the username field resets it to false, so Promote needs a fresh check each time the name
     * changes.
     */
    private boolean mIsUserNameValid;
    private final Context mContext;
    private final FragmentManager mFragMan;
    private final InputMethodManager mImm;
    private final ThreadPoolExecutor mTaskExecutor;
    /**
     * Trimmed copy of the email field, written by its text watcher. It stays null until the
     * pin-only form is shown and typed into.
     */
    private String mEmail;
    private String mPassword;
    private String mUsername;
    private AlertDialog mAlert;
    /**
     * Set when the pin-only promotion targets the primary type rather than sub user.
     * ChangeUserTask uses it to follow the first change with a second one to "user". It also
     * preselects the radio button when the user steps back to the first dialog.
     */
    private boolean mChain;
    /**
     * Positive button of whichever promote dialog was shown last. It is captured in the
     * onShowListener, because the button exists only once the dialog is showing.
     */
    private Button mButton;
    private TextInputLayout mEmailWrapper;
    private TextInputLayout mPasswordWrapper;
    private TextInputLayout mUsernameWrapper;
    private View mView;
    private final static String USERNAME_CHARSET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_#@";
    /**
     * The first character must be a letter, digit or one of . - _ # @, followed by one or more
     * non-whitespace characters. So "ab" matches, while "a" (too short) and "ab c" (contains a
     * space) do not.
     */
    private static final Pattern sRegex = Pattern.compile("^[a-zA-Z\\d.\\-_#@][^\\s]+$");
    private AccountUser mSelectedUser;
    private Snackbar mSnackbar;

    public UserOptionsClickHandler(final Context context,
                                   final ThreadPoolExecutor taskExecutor,
                                   final FragmentManager fragMan) {
        mContext = context;
        mTaskExecutor = taskExecutor;
        mImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mFragMan = fragMan;
    }

    /**
     * Starts a server lookup only when a name is present, not already confirmed, and passes the
     * local checks. This avoids a network call for input that would be rejected anyway.
     */
    private void checkIfUserNameExists() {
        if (!TextUtils.isEmpty(mUsername) && !mIsUserNameValid) {
            if (validateUsername()) {
                final CheckAvailableTask task = new CheckAvailableTask();
                task.execute(true);
            }
        }
    }

    /**
     * Dismisses any snackbar or dialog that is still showing, e.g. when the hosting View is destroyed.
     */
    public void destroy() {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    /**
     * Resets the chain flag and remembers the view and user so that later dialogs and snackbars
     * can anchor to the view. The popup appears only when the target is neither the signed-in user
     * nor the account owner, so those two are never deleted or retyped from here.
     */
    public void handleLongClick(final View view, final String userId) {
        mChain = false;
        mView = view;
        mSelectedUser = AccountUser.getUser(userId);
        if (!mSelf.getApiUserId().equalsIgnoreCase(userId) && !mSelectedUser.isAccountOwner()) {
            BrandablePopupMenu popup = new BrandablePopupMenu(mContext, view);
            popup.inflate(R.menu.subuser_menu);
            popup.setOnMenuItemClickListener(this);
            Menu menu = popup.getMenu();
            // Users who are already account users have nothing to be promoted to, so the item is
            // hidden for them.
            menu.findItem(R.id.promote_user).setVisible(!mSelectedUser.isAccountUser());
            // Demoting is only offered in sandbox builds
            menu.findItem(R.id.demote_user).setVisible(
                    "prod".equals("sandbox") && !mSelectedUser.isSubUser()
            );
            popup.show();
        }
    }

    private void maybeEnablePromote() {
        boolean shouldEnable = !TextUtils.isEmpty(mUsername)
                && !TextUtils.isEmpty(mPassword)
                && !TextUtils.isEmpty(mEmail)
                && mIsUserNameValid;
        mButton.setEnabled(shouldEnable);
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        final int itemId = item.getItemId();
        // Pin-only users are deleted through the local confirm dialog and DeleteUserTask. Every
        // other user goes through DeleteUserConfirmFragment, keyed by API id.
        if (itemId == R.id.delete_user) {
            if (mSelectedUser.isPinOnlyUser()) {
                showDeleteConfirmDialog();
            } else {
                DeleteUserConfirmFragment.newInstance(mSelectedUser.getApiUserId()).show(mFragMan, "delete_user");
            }
            return true;
        } else if (itemId == R.id.demote_user) {
            showDemoteConfirmDialog();
            return true;
        } else if (itemId == R.id.promote_user) {
            showPromoteConfirmDialog();
            return true;
        }
        return false;
    }

    public void setSelectedUser(final AccountUser selectedUser) {
        mSelectedUser = selectedUser;
    }

    public void setView(final View view) {
        mView = view;
    }

    /**
     * Used only for pin-only users. On confirmation it starts DeleteUserTask unless the app is in
     * demo mode, where a snackbar on the stored view is shown instead.
     */
    private void showDeleteConfirmDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_delete_user_confirm_title);
        builder.setMessage(R.string.dialog_delete_user_confirm_msg);
        builder.setIcon(R.drawable.account_cancel_outline);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.text_delete, (dialog, which) -> {
            if (App.sDemoMode) {
                StyledSnackbar.make(mView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else {
                new DeleteUserTask().execute(true);
            }
        });
        // The dialog is kept in mAlert so that destroy() can dismiss it if the host goes away
        // while it is open.
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Returns early for users who are already sub users. Confirming asks ChangeUserTask to set the
     * type to "subUser" through the type-change request.
     */
    private void showDemoteConfirmDialog() {
        if (mSelectedUser.isSubUser()) {
            return;
        }

        @SuppressWarnings("ConstantConditions") final View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_demote_user, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dlg_demote_title);
        builder.setView(contentView);
        builder.setIcon(R.drawable.account_arrow_down_outline);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.demote, (dialog, which) -> {
            if (App.sDemoMode) {
                StyledSnackbar.make(mView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else {
                new ChangeUserTask("subUser").execute(true);
            }
        });

        mAlert = builder.create();
        mAlert.setOnShowListener((DialogInterface dialog) -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Second step of promoting a pin-only user, reached from the promote dialog's Next button. It
     * collects the credentials the server needs to turn a pin-only user into a full login.
     */
    private void showPinOnlyUserInfoDialog() {
        if (!mSelectedUser.isPinOnlyUser()) {
            return;
        }

        // Reset so an availability result or entered values from an earlier dialog do not carry over.
        mIsUserNameValid = false;
        mEmail = null;
        mPassword = null;
        mUsername = null;
        @SuppressWarnings("ConstantConditions") final View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_pin_only_info, null);
        mEmailWrapper = contentView.findViewById(R.id.email_wrapper);
        mUsernameWrapper = contentView.findViewById(R.id.username_wrapper);
        mPasswordWrapper = contentView.findViewById(R.id.password_wrapper);
        final CustomEditText emailText = contentView.findViewById(R.id.email);
        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                // The email and password watchers both recheck all four conditions, so the button
                // state follows whichever field changed last.
                mEmail = editable.toString().trim();
                mEmailWrapper.setError(null);
                maybeEnablePromote();
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
        });

        final Button validateButton = contentView.findViewById(R.id.validate_username);
        // Starts disabled because the username field is empty when the dialog opens. The username
        // watcher enables it as soon as any non-blank text is present.
        validateButton.setEnabled(false);
        validateButton.setOnClickListener(v -> checkIfUserNameExists());

        final CustomEditText usernameText = contentView.findViewById(R.id.username);
        usernameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                mUsername = editable.toString().trim();
                validateButton.setEnabled(!TextUtils.isEmpty(mUsername));
                mUsernameWrapper.setError(null);
                // Any change invalidates an earlier availability result and locks Promote until
                // the name is checked again.
                mIsUserNameValid = false;
                // This relies on mButton having been captured by the onShowListener below. Typing
                // can only happen once the dialog is showing, so the capture has already run.
                mButton.setEnabled(false);
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
        });

        final CustomEditText password = contentView.findViewById(R.id.password);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                mPassword = editable.toString().trim();
                mPasswordWrapper.setError(null);
                maybeEnablePromote();
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
        });

        final View suggest = contentView.findViewById(R.id.suggest);
        // Filling the field through setText fires the password watcher, so mPassword and the
        // button state update just as they would for typed input.
        suggest.setOnClickListener(v -> password.setText(PasswordGenerator.generate()));

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dlg_promote_title);
        builder.setView(contentView);
        builder.setIcon(R.drawable.account_arrow_up_outline);
        // Goes back to the account-type step. That dialog reads mChain to restore the choice made
        // earlier.
        builder.setNeutralButton(R.string.previous_step, (dialog, which) -> showPromoteConfirmDialog());
        builder.setNegativeButton(android.R.string.cancel, null);
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {
            Branding.getInstance().applyBranding(mAlert);
            // No positive button was given to the builder, so it is made visible, labelled and
            // wired here. Its listener dismisses the dialog by hand only after all three
            // validations pass; a failed check leaves the dialog open with the field error shown
            // and focused.
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setVisibility(View.VISIBLE);
            mButton.setText(R.string.promote);
            mButton.setEnabled(false);
            mButton.setOnClickListener((view) -> {
                if (App.sDemoMode) {
                    StyledSnackbar.make(mView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
                } else if (validateUsername() && validateEmail() && validatePassword()) {
                    // Uses the three-argument constructor, which fixes the type as "subUser". A
                    // chosen primary type is then applied by the chained task in
                    // ChangeUserTask.onPostExecute.
                    new ChangeUserTask(mUsername, mPassword, mEmail).execute(true);
                    mAlert.dismiss();
                }
            });
        });

        mAlert.show();
    }

    /**
     * Returns early for account users. For pin-only users, the first step shows an account-type
     * chooser and the positive button becomes Next, leading to the credentials form. For other
     * users, confirming directly requests the "user" type.
     */
    private void showPromoteConfirmDialog() {
        if (mSelectedUser.isAccountUser()) {
            return;
        }

        @SuppressWarnings("ConstantConditions") final View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_promote_user, null);
        final LinearLayout accountTypeSection = contentView.findViewById(R.id.account_type_section);

        final TextView intro = contentView.findViewById(R.id.intro);
        final TextView capability1 = contentView.findViewById(R.id.capability_1);
        final TextView capability2 = contentView.findViewById(R.id.capability_2);
        final TextView capability3 = contentView.findViewById(R.id.capability_3);
        final TextView capability4 = contentView.findViewById(R.id.capability_4);

        if (mSelectedUser.isPinOnlyUser()) {
            // Make visible section for promoting pinOnly user to subUser or user.
            accountTypeSection.setVisibility(View.VISIBLE);
            // Initialize with default text for subUser
            intro.setText(R.string.dlg_promote_to_sub_message_intro);
            capability1.setText(R.string.dlg_sub_capability_1);
            capability2.setVisibility(View.GONE);
            capability3.setVisibility(View.GONE);
            capability4.setVisibility(View.GONE);

            final TextView promoTarget = accountTypeSection.findViewById(R.id.promo_target_message);
            promoTarget.setText(R.string.dlg_promote_target);

            final RadioGroup accountTypeChooser = accountTypeSection.findViewById(R.id.account_type_chooser);
            // On a fresh long press mChain is false, so sub user is preselected. Coming back from
            // the credentials form keeps the earlier primary choice checked.
            if (mChain) {
                accountTypeChooser.check(R.id.primary_user);
            } else {
                accountTypeChooser.check(R.id.sub_user);
            }
            // Swaps the description to match the chosen type and records the choice in mChain.
            // Note that a preselected primary choice does not fire this listener, so the texts
            // stay at their sub-user defaults until the selection changes.
            accountTypeChooser.setOnCheckedChangeListener((group, checkedId) -> {
                if (checkedId == R.id.sub_user) {
                    intro.setText(R.string.dlg_promote_to_sub_message_intro);
                    capability1.setText(R.string.dlg_sub_capability_1);
                    capability2.setVisibility(View.GONE);
                    capability3.setVisibility(View.GONE);
                    capability4.setVisibility(View.GONE);
                    mChain = false;
                } else {
                    intro.setText(R.string.dlg_promote_to_primary_message_intro);
                    capability1.setText(R.string.dlg_user_capability_1);
                    capability2.setVisibility(View.VISIBLE);
                    capability3.setVisibility(View.VISIBLE);
                    // The fourth capability line is shown only when the cameras feature is on.
                    if (Features.getInstance().showCameras()) {
                        capability4.setVisibility(View.VISIBLE);
                    } else {
                        capability4.setVisibility(View.GONE);
                    }
                    mChain = true;
                }
            });
        } else {
            intro.setText(R.string.dlg_promote_to_primary_message_intro);
            capability1.setText(R.string.dlg_user_capability_1);
        }


        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dlg_promote_title);
        builder.setView(contentView);
        builder.setIcon(R.drawable.account_arrow_up_outline);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.promote, (dialog, which) -> {
            if (App.sDemoMode) {
                StyledSnackbar.make(mView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else {
                if (mSelectedUser.isPinOnlyUser()) {
                    showPinOnlyUserInfoDialog();
                } else {
                    new ChangeUserTask("user").execute(true);
                }
            }
        });
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {
            Branding.getInstance().applyBranding(mAlert);
            // mButton is reassigned here, so it now points at this dialog's button instead of any
            // earlier one.
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            if (mSelectedUser.isPinOnlyUser()) {
                mButton.setText(R.string.next_step);
            }
        });
        mAlert.show();
    }

    /**
     * Removes each forbidden character in turn and compares the result with the input; any
     * difference means at least one was present. For example, "a<b" becomes "ab", which differs,
     * so the check fails. Empty text passes, which is why callers run validateNonNull first.
     */
    private boolean validateCharacters(final TextInputLayout view, final String text) {
        if (!TextUtils.isEmpty(text)) {
            // Make sure user doesn't enter illegal characters such as <>^"
            if (!(text.replace("\"", "").replace("<", "").replace(">", "").replace("^", "").equals(text))) {
                view.setError(mContext.getString(R.string.error_illegal_characters));
                view.requestFocus();
                return false;
            }
        }
        view.setError(null);
        return true;
    }

    private boolean validateEmail() {
        // The checks short-circuit in order, so only the first failing check sets its error and
        // takes focus.
        return validateNonNull(mEmailWrapper, mEmail) && validateCharacters(mEmailWrapper, mEmail) && validateEmailFormat();
    }

    private boolean validateEmailFormat() {
        if (mEmail.contains("@") && mEmail.contains(".")) {
            mEmailWrapper.setError(null);
            return true;
        } else {
            final String message = mContext.getString(R.string.error_field_invalid);
            mEmailWrapper.setError(message);
            mEmailWrapper.requestFocus();
            return false;
        }
    }

    private boolean validateNonNull(final TextInputLayout view, final String text) {
        // The second test rejects whitespace-only text. For example, "   " is not empty, but it
        // becomes empty once trimmed.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            view.setError(mContext.getString(R.string.error_field_required));
            view.requestFocus();
            return false;
        }
        view.setError(null);
        return true;
    }

    /* package */ boolean validatePassword() {
        return validateNonNull(mPasswordWrapper, mPassword) && validateCharacters(mPasswordWrapper, mPassword) && validatePasswordLength();
    }

    private boolean validatePasswordLength() {
        // The length is counted after the watcher's trim. "abc12" (5 characters) fails, while
        // "abc123" (6 characters) passes.
        if (mPassword.length() < 6) {
            //Not long enough
            String message = mContext.getString(R.string.error_too_short);
            mPasswordWrapper.setError(message);
            mPasswordWrapper.requestFocus();
            return false;
        } else {
            mPasswordWrapper.setError(null);
            return true;
        }
    }

    private boolean validateUsername() {
        // Once the server has confirmed availability, the local checks are skipped. This lets the
        // Promote click pass without a second lookup for the same name.
        if (mIsUserNameValid) return true;
        return (validateNonNull(mUsernameWrapper, mUsername) && validateCharacters(mUsernameWrapper, mUsername) && validateWithRegex());
    }

    private boolean validateWithRegex() {
        if (!sRegex.matcher(mUsername).matches()) {
            final String message = mContext.getString(R.string.error_illegal_characters);
            mUsernameWrapper.setError(message);
            mUsernameWrapper.requestFocus();
            return false;
        }
        mUsernameWrapper.setError(null);
        return true;
    }

    private final class DeleteUserTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Maps a panel device id to this user's index on that panel. The map is filled in the
         * background before the deletion and read in onPostExecute. If one device appears in two
         * rows, the later row's index overwrites the earlier one.
         */
        private final HashMap<String, Integer> mPanelUsers = new HashMap<>();

        public DeleteUserTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            final ContentResolver cr = mContext.getContentResolver();
            // Only rows that already have a panel index are fetched, so every entry in the map
            // carries an index for the follow-up requests.
            final Cursor cursor = cr.query(DeviceUsersTable.CONTENT_URI, new String[]{"device_id_fkey", "panel_user_index"}, "user_id_fkey = ? AND panel_user_index IS NOT NULL", new String[]{mSelectedUser.getApiUserId()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        final String id = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
                        final int index = cursor.getInt(cursor.getColumnIndexOrThrow("panel_user_index"));
                        mPanelUsers.put(id, index);
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
            }
            final boolean result = AlulaRequest.deleteUser(mSelectedUser.getApiUserId());
            // The local row is removed only when the server reports success, so a failed request
            // leaves the list unchanged.
            if (result) {
                cr.delete(UsersTable.CONTENT_URI,
                        "api_id = ?",
                        new String[]{mSelectedUser.getApiUserId()});
            }
            return result;
        }

        @Override
        protected void onCanceled(final Boolean result) {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Reuses the cancel path to dismiss the progress snackbar before acting on the result.
            onCanceled(result);
            if (result) {
                // The deleted user's panel users are removed from their panels.
                for (Map.Entry<String, Integer> user : mPanelUsers.entrySet()) {
                    SharedWebSocket.getInstance().requestSetUserConfigurationGlobal(user.getKey(), user.getValue(), null, null, -1, null);
                }
            } else {
                StyledToast.makeText(mContext, R.string.toast_user_not_deleted, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            mSnackbar = StyledSnackbar.make(mView, R.string.dialog_deleting_user, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }
    }

    private final class CheckAvailableTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Captures the name at construction time. onPostExecute compares it with the current field
         * so that a reply for an outdated name is dropped; for example, a check for "ann" is
         * ignored if the field now reads "anna".
         */
        private final String mName = mUsername;

        public CheckAvailableTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // The name is lowercased before the lookup, so "Ann" and "ann" are checked as the same
            // name.
            return AlulaRequest.doesUsernameExist(mName.toLowerCase());
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (!mName.equals(mUsername)) {
                return;
            }
            // The lookup returns whether the name exists, so availability is the inverse: true
            // means the name is taken.
            mIsUserNameValid = !result;
            if (result) {
                final String message = mContext.getString(R.string.error_not_available);
                mUsernameWrapper.setError(message);
                mUsernameWrapper.requestFocus();
            } else {
                // Hides the keyboard so that the snackbar and the newly enabled Promote button are
                // not covered.
                mImm.hideSoftInputFromWindow(mEmailWrapper.getWindowToken(), 0);
                StyledSnackbar.make(mButton, R.string.toast_username_available, Snackbar.LENGTH_SHORT).show();
                maybeEnablePromote();
            }
        }
    }

    /**
     * These fields hide the outer fields of the same names. Inside the task they hold the
     * constructor's values rather than the live form values.
     */
    private final class ChangeUserTask extends AsyncTask<Void, Void, Boolean> {
        private final String mEmail;
        private final String mPassword;
        private final String mUserType;
        private final String mUsername;

        /**
         * For pin-only users only. The type is fixed to "subUser", and the credentials go to the
         * pin-only change request.
         */
        public ChangeUserTask(final String username, final String password, final String email) {
            super(mTaskExecutor);
            mEmail = email;
            mPassword = password;
            mUserType = "subUser";
            mUsername = username;
        }

        /**
         * For users who are not pin-only, and it throws otherwise. The chained call in
         * onPostExecute can use it only because it reloads mSelectedUser first.
         */
        public ChangeUserTask(final String type) {
            super(mTaskExecutor);
            if (mSelectedUser.isPinOnlyUser()) {
                throw new RuntimeException("You can't use this constructor with a pinOnly user.");
            }
            mEmail = null;
            mPassword = null;
            mUserType = type;
            mUsername = null;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            String result;
            // The request is chosen from the selected user's pin-only state at run time, not from
            // which constructor built the task.
            if (mSelectedUser.isPinOnlyUser()) {
                result = AlulaRequest.changePinOnlyUser(mSelectedUser.getApiUserId(), mUsername, mPassword, mEmail);
            } else {
                result = AlulaRequest.changeUserType(mSelectedUser.getApiUserId(), mUserType);
            }
            // An empty reply, a missing "result" object or a parse error all count as failure.
            // Only a true "success" inside "result" counts as success.
            if (TextUtils.isEmpty(result)) return false;

            try {
                final JSONObject json = new JSONObject(result);
                Log.d(TAG, json.toString(2));
                final JSONObject jsonResult = json.getJSONObject("result");
                return jsonResult.getBoolean("success");
            } catch (final Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onCanceled(final Boolean result) {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            onCanceled(result);
            if (result) {
                final ContentValues values = new ContentValues();
                // "subUser" maps to 64, and any other type, such as "user", maps to 32. The text
                // form is also stored in user_type_alt.
                if ("subUser".equalsIgnoreCase(mUserType)) {
                    values.put("user_type", 64);
                } else {
                    values.put("user_type", 32);
                }
                // Username and email are written only for the pin-only conversion, since the
                // type-only constructor leaves them null.
                if (!TextUtils.isEmpty(mUsername)) {
                    values.put("user", mUsername);
                }
                if (!TextUtils.isEmpty(mEmail)) {
                    values.put("email", mEmail);
                }
                values.put("user_type_alt", mUserType);
                mContext.getContentResolver().update(UsersTable.CONTENT_URI, values, "api_id = ?", new String[]{mSelectedUser.getApiUserId()});
                // mChain is cleared before the follow-up task is created, so that task does not
                // chain again. The user is read anew: the row above no longer marks it pin-only.
                if (mSelectedUser.isPinOnlyUser() && mChain) {
                    mChain = false;
                    mSelectedUser = AccountUser.getUser(mSelectedUser.getApiUserId());
                    final ChangeUserTask task = new ChangeUserTask("user");
                    task.execute(true);
                }
                // Refreshes the host activity's options menu after the user's type has changed.
                if (mContext instanceof AppCompatActivity) {
                    ((AppCompatActivity) mContext).invalidateMenu();
                }
            } else {
                StyledToast.makeText(mContext, R.string.toast_user_not_modified, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // Stored in mSnackbar so that onCanceled, onPostExecute and destroy() can all dismiss
            // it.
            mSnackbar = StyledSnackbar.make(mView, R.string.modifying_user, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }
    }
}
