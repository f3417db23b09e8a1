/*
 * Collects a new user's name, email, username and password, validates them, and adds the user.
 * Text watchers copy each trimmed field into a string field and keep the add button and back
 * handling current. The username must pass an availability check first: a local query in demo
 * mode, otherwise a background request, and either one sets mIsUserNameValid. Adding writes a row
 * to the users content provider, either at once in demo mode or after a background remote call
 * succeeds, and then finishes the activity. onViewCreated must run before any other method,
 * because it binds every view and the resolver.
 */
package com.telvilix.fragments;

import android.app.Dialog;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.UsersTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.PasswordGenerator;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.workers.AccountUserAccessWorker;

import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NewUserFragment extends DialogFragment implements View.OnClickListener {

	private static final String TAG = "NewUserFragment";

	/**
	 * Starts disabled; adjustCancelButton enables it once anything is entered, and from then on a
	 * back press shows the abandon prompt instead of leaving.
	 */
	private final OnBackPressedCallback mBackHandler = new OnBackPressedCallback(false) {

		@Override
		public void handleOnBackPressed() {
			showAbandon();
		}
	};

	/**
	 * The first character must be a letter, digit or one of . - _ # @, followed by at least one
	 * non-whitespace character, so a match needs two or more characters: "_x" passes, "a" fails,
	 * "jo doe" fails on the space.
	 */
	private static final Pattern sRegex = Pattern.compile("^[a-zA-Z\\d.\\-_#@][^\\s]+$");
	String mUsername;
	String mPassword;
	/**
	 * Kept true by the |= in adjustCancelButton; only reset clears it.
	 */
	boolean mEdited;
	String mEmail;
	/**
	 * Stays 64 unless addUser finds the account-user checkbox checked, which sets it to 32.
	 */
	int mUType = 64;
	private CustomEditText mFirstNameBox;
	String mFirstName;
	private CustomEditText mLastNameBox;
	String mLastName;
	TextInputLayout mFirstNameWrapper;
	TextInputLayout mLastNameWrapper;
	CustomEditText mEmailBox;
	Button mAddUser;
	CustomEditText mUsernameBox;
	CustomEditText mPasswordBox;
	TextInputLayout mEmailWrapper;
	TextInputLayout mUsernameWrapper;
	TextInputLayout mPasswordWrapper;
	InputMethodManager mImm;
	ContentResolver mResolver;
	CheckBox mAccountUserAuth;
	RadioGroup mAssignDevices;
	RadioButton mAutoAssign;
	private RadioButton mManualAssign;
	private Button mValidate;
	/**
	 * A random id used as api_id for demo inserts; makeApiCall replaces it with the id the server
	 * returns.
	 */
	String mAssignedId = UUID.randomUUID().toString();

	void addUser() {
		// The checks are chained with &&, so the first failing field stops the chain and is the
		// only one that shows an error and takes focus.
		if (validateUsername() && validateEmail() && validatePassword() && validateFirstName() && validateLastName()) {
			mUType = mAccountUserAuth.isChecked() ? 32 : 64;

			if (App.sDemoMode) {
				final ContentValues values = new ContentValues();
				values.put("api_id", mAssignedId);
				values.put("user", mUsername);
				values.put("email", mEmail);
				values.put("first_name", mFirstName);
				values.put("last_name", mLastName);
				values.put("user_type", mUType);
				if (mAccountUserAuth.isChecked()) {
					values.put("user_type_alt", "user");
				} else {
					values.put("user_type_alt", "subUser");
				}
				// Demo rows always get this fixed parent id.
				values.put("parent_id", "90befa28-ebb2-43d2-ac1e-a0b328efd857");

				mResolver.insert(UsersTable.CONTENT_URI, values);
				// Demo mode makes no remote call; the local insert alone counts as success.
				requireActivity().finish();
			} else if (App.isConnected()) {
				new AddUserTask().execute(true);
				// Stops a second tap from starting another task; AddUserTask turns the button back
				// on only when the add fails.
				mAddUser.setEnabled(false);
			} else {
				StyledSnackbar.make(mFirstNameWrapper, R.string.not_connected_to_service, Snackbar.LENGTH_LONG)
						.show();
			}
		}
	}

	void adjustCancelButton() {
		// The non-short-circuit | evaluates every term, and |= keeps the flag true even after the
		// text is deleted. For example, typing "A" in first name and erasing it still leaves
		// mEdited true.
		mEdited |= !TextUtils.isEmpty(mFirstName) | !TextUtils.isEmpty(mLastName) | !TextUtils.isEmpty(mEmail)
				| !TextUtils.isEmpty(mUsername) | !TextUtils.isEmpty(mPassword) | mAccountUserAuth.isChecked();
		mBackHandler.setEnabled(mEdited);
	}

	private void checkIfUserNameExists() {
		// Skipped once the name is confirmed available; the username watcher clears
		// mIsUserNameValid on every edit, so a changed name can be checked again.
		if (!TextUtils.isEmpty(mUsername) && !mIsUserNameValid) {
			if (App.sDemoMode) {
				boolean exists = false;
				// Unlike the remote check, which lowercases the name, this query passes the typed
				// text unchanged.
				final Cursor test = mResolver.query(UsersTable.CONTENT_URI,
						new String[]{"user"},
						"user = ?",
						new String[]{mUsername},
						null
				);
				if (test != null) {
					exists = test.getCount() > 0;
					test.close();
				}

				if (exists) {
					final String error = getString(R.string.error_not_available);
					mUsernameWrapper.setError(error);
					mUsernameWrapper.requestFocus();
				} else {
					StyledSnackbar.make(mFirstNameWrapper, R.string.toast_username_available, Snackbar.LENGTH_LONG)
							.show();
					mIsUserNameValid = true;
					maybeEnableAdd();
				}
			} else if (App.isConnected()) {
				// mIsUserNameValid is false here, so validateUsername runs the full empty,
				// character and regex checks before any request is sent.
				if (validateUsername()) {
					new CheckAvailableTask().execute(true);
				}
			} else {
				StyledSnackbar.make(mFirstNameWrapper, R.string.not_connected_to_service, Snackbar.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Builds 16 characters drawn from a 67-character alphabet. Because Math.random() is below 1,
	 * the index stays in 0..66; for example, 0.5 gives index 33, which is 'H'.
	 */
	String generateRandomUsername() {
		final String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_#@";
		final StringBuilder name = new StringBuilder();
		while (name.length() < 16) {
			final int loc = (int) (chars.length() * Math.random());
			name.append(chars.charAt(loc));
		}

		return name.toString();
	}

	/**
	 * Looks up the email stored for the signed-in account's api id; returns null when the cursor
	 * is null or no row matches.
	 */
	String getMyEmail() {
		String email = null;
		final String id = AccountUser.getSelf().getApiUserId();
		final Cursor cursor = mResolver.query(UsersTable.CONTENT_URI,
				new String[]{"email"},
				"api_id = ?",
				new String[]{id},
				null
		);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
			}
			cursor.close();
		}

		return email;
	}

	/**
	 * Runs on the background thread of AddUserTask. It returns false on an empty response, a
	 * missing data or attributes object, or any exception. mAssignedId is taken from data before
	 * attributes is checked.
	 */
	boolean makeApiCall() {
		final JSONObject ob = new JSONObject();
		try {
			ob.put("username", mUsername);
			ob.put("password", mPassword);
			ob.put("email", mEmail);
			ob.put("nameFirst", mFirstName);
			ob.put("nameLast", mLastName);
			ob.put("uType", mUType);
			final String json = AlulaRequest.addNewUser(ob);
			if (TextUtils.isEmpty(json)) {
				return false;
			}

			final JSONObject response = new JSONObject(json);
			final JSONObject data = response.optJSONObject("data");
			if (data != null) {
				mAssignedId = data.optString("id");
				final JSONObject attributes = data.optJSONObject("attributes");
				if (attributes != null) {
					final String parentId = attributes.optString("parentId");
					final ContentValues values = new ContentValues();
					values.put("api_id", mAssignedId);
					values.put("user", mUsername);
					values.put("email", mEmail);
					values.put("first_name", mFirstName);
					values.put("last_name", mLastName);
					// A missing uType defaults to 64, and any value with bit 32 set becomes 32: 96
					// gives 32, 33 gives 32, 64 stays 64.
					int type = attributes.optInt("uType", 64);
					if ((type & 32) == 32) {
						type = 32;
					}
					values.put("user_type", type);
					final String userType = attributes.optString("userType");
					values.put("user_type_alt", userType);
					values.put("parent_id", parentId);

					mResolver.insert(UsersTable.CONTENT_URI, values);
					// Must come after mAssignedId is set from the response, so the worker receives
					// the server's id rather than the random one.
					maybeStartAutoGrant();
					// Blocks only the background thread, delaying onPostExecute by 1.5 seconds
					// after a successful insert.
					SystemClock.sleep(1500);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	void maybeEnableAdd() {
		// All five fields must be non-empty and the username must already be confirmed available.
		mAddUser.setEnabled(!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)
				&& !TextUtils.isEmpty(mEmail) && !TextUtils.isEmpty(mFirstName) && !TextUtils.isEmpty(mLastName)
				&& mIsUserNameValid);
	}

	void maybeStartAutoGrant() {
		// Enqueues the worker only when the account-user box and the auto-assign radio are both
		// checked.
		if (mAccountUserAuth.isChecked() && mAutoAssign.isChecked()) {
			AccountUserAccessWorker.enqueueWork(mAssignedId);
		}
	}

	/**
	 * Set true only by the demo lookup or CheckAvailableTask; the username watcher sets it back to
	 * false on any edit.
	 */
	boolean mIsUserNameValid;

	public void onClick(View view) {
		final int id = view.getId();
		if (id == R.id.validate_username) {
			checkIfUserNameExists();
		} else if (id == R.id.suggest) {
			mPasswordBox.setText(PasswordGenerator.generate());
		} else if (id == R.id.contact_cancel) {
			// Cancel clears an edited form and leaves the screen open; on an untouched form it
			// closes the activity.
			if (mEdited) {
				reset();
			} else {
				requireActivity().finish();
			}
		} else if (id == R.id.add_user) {
			// Hides the keyboard before validation, which may move focus to the field that failed.
			mImm.hideSoftInputFromWindow(mFirstNameWrapper.getWindowToken(), 0);
			addUser();
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_interactive_user, container, false);
	}

	void onUserAdded() {
		requireActivity().finish();
	}

	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Registered with the view lifecycle owner, so the callback is removed when the view is
		// destroyed.
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), mBackHandler);
		mResolver = requireContext().getContentResolver();
		mImm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		mFirstNameWrapper = view.findViewById(R.id.first_name_wrapper);
		mFirstNameBox = view.findViewById(R.id.first_name);
		// Each watcher stores the trimmed text, so "  Ann " is kept as "Ann", and then refreshes
		// the add button and the edited state.
		mFirstNameBox.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
				mFirstName = editable.toString().trim();
				maybeEnableAdd();
				adjustCancelButton();
			}

			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}
		});

		mLastNameWrapper = view.findViewById(R.id.last_name_wrapper);
		mLastNameBox = view.findViewById(R.id.last_name);
		mLastNameBox.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
				mLastName = editable.toString().trim();
				maybeEnableAdd();
				adjustCancelButton();
			}

			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}
		});

		((Button) view.findViewById(R.id.contact_cancel)).setOnClickListener(this);
		mAddUser = view.findViewById(R.id.add_user);
		mAddUser.setOnClickListener(this);
		mEmailWrapper = view.findViewById(R.id.email_wrapper);
		mUsernameWrapper = view.findViewById(R.id.username_wrapper);
		mPasswordWrapper = view.findViewById(R.id.password_wrapper);

		mEmailBox = view.findViewById(R.id.email);
		mEmailBox.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
				mEmail = editable.toString().trim();
				maybeEnableAdd();
				adjustCancelButton();
			}

			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}
		});

		mValidate = view.findViewById(R.id.validate_username);
		// Enabled by the username watcher only while a username is present.
		mValidate.setEnabled(false);
		mValidate.setOnClickListener(this);

		mUsernameBox = view.findViewById(R.id.username);
		mUsernameBox.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
				mUsername = editable.toString().trim();
				// Unlike the other watchers, this one never calls maybeEnableAdd, because any edit
				// voids the previous availability check.
				mValidate.setEnabled(!TextUtils.isEmpty(mUsername));
				mUsernameWrapper.setError(null);
				mIsUserNameValid = false;
				// a changed username has to be checked again before adding
				mAddUser.setEnabled(false);
				adjustCancelButton();
			}

			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}
		});

		mPasswordBox = view.findViewById(R.id.password);
		mPasswordBox.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
				mPassword = editable.toString().trim();
				maybeEnableAdd();
				adjustCancelButton();
			}

			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}
		});

		view.findViewById(R.id.suggest).setOnClickListener(this);
		mAccountUserAuth = view.findViewById(R.id.account_user_auth);

		mAssignDevices = view.findViewById(R.id.assign_devices);
		mAutoAssign = mAssignDevices.findViewById(R.id.auto_assign);
		mManualAssign = mAssignDevices.findViewById(R.id.manual_assign);

		// The assignment radios can be used only while the account-user box is checked.
		mAccountUserAuth.setOnCheckedChangeListener((buttonView, isChecked) -> {
			mAutoAssign.setEnabled(isChecked);
			mManualAssign.setEnabled(isChecked);
		});
	}

	void reset() {
		// Setting text to null fires the watchers, which turn the fields into "" and clear
		// mIsUserNameValid.
		mFirstNameBox.setText(null);
		mFirstNameBox.setError(null);
		mFirstNameBox.clearFocus();
		mLastNameBox.setText(null);
		mLastNameBox.setError(null);
		mLastNameBox.clearFocus();
		mEmailBox.setText(null);
		mEmailBox.setError(null);
		mEmailBox.clearFocus();
		mUsernameBox.setText(null);
		mUsernameBox.setError(null);
		mUsernameBox.clearFocus();
		mPasswordBox.setText(null);
		mPasswordBox.setError(null);
		mPasswordBox.clearFocus();
		mValidate.setEnabled(false);
		mAccountUserAuth.setChecked(false);
		// Puts auto-assign back as the default choice.
		mAutoAssign.setChecked(true);
		// Cleared before adjustCancelButton recomputes it. With every field empty and the box
		// unchecked, it stays false and the back handler is disabled.
		mEdited = false;
		adjustCancelButton();
		mImm.hideSoftInputFromWindow(mFirstNameWrapper.getWindowToken(), 0);
	}

	private void showAbandon() {
		// The snackbar stays until it is dismissed; choosing the abandon action finishes the
		// activity and drops the input.
		final Snackbar snackbar = StyledSnackbar.make(mFirstNameWrapper, R.string.abandon_changes, Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction(R.string.abandon, view -> requireActivity().finish());
		snackbar.show();
	}

	/**
	 * Null or empty text passes here; the callers check for emptiness first with validateNonNull.
	 */
	boolean validateCharacters(TextInputLayout wrapper, String value) {
		// rejects text containing any of " < > ^
		if (!TextUtils.isEmpty(value) && !value.replace("\"", "").replace("<", "").replace(">", "").
				replace("^", "").equals(value)) {
			wrapper.setError(getString(R.string.error_illegal_characters));
			wrapper.requestFocus();
			return false;
		}
		wrapper.setError(null);
		return true;
	}

	boolean validateEmail() {
		return validateNonNull(mEmailWrapper, mEmail) && validateCharacters(mEmailWrapper, mEmail) && validateEmailFormat();
	}

	private boolean validateEmailFormat() {
		// Only checks that "@" and "." appear somewhere, in any order: "a.b@c" passes, "ab@c"
		// fails. validateNonNull runs first, so mEmail is not null here.
		if (!mEmail.contains("@") || !mEmail.contains(".")) {
			final String error = getString(R.string.error_field_invalid);
			mEmailWrapper.setError(error);
			mEmailWrapper.requestFocus();
			return false;
		}

		mEmailWrapper.setError(null);
		return true;
	}

	boolean validateFirstName() {
		return validateNonNull(mFirstNameWrapper, mFirstName) && validateCharacters(mFirstNameWrapper, mFirstName);
	}

	boolean validateLastName() {
		return validateNonNull(mLastNameWrapper, mLastName) && validateCharacters(mLastNameWrapper, mLastName);
	}

	boolean validateNonNull(TextInputLayout wrapper, String text) {
		// Whitespace-only text also fails, even though the watchers already store trimmed text.
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
			wrapper.setError(getString(R.string.error_field_required));
			wrapper.requestFocus();
			return false;
		}
		wrapper.setError(null);
		return true;
	}

	boolean validatePassword() {
		return validateNonNull(mPasswordWrapper, mPassword) && validateCharacters(mPasswordWrapper, mPassword) && validatePasswordLength();
	}

	private boolean validatePasswordLength() {
		// Fewer than six characters fails: "abcde" is rejected and "abcdef" is accepted.
		if (mPassword.length() < 6) {
			String error = getString(R.string.error_too_short);
			mPasswordWrapper.setError(error);
			mPasswordWrapper.requestFocus();
			return false;
		}
		mPasswordWrapper.setError(null);
		return true;
	}

	boolean validateUsername() {
		// A confirmed-available username skips the format checks entirely.
		return mIsUserNameValid
				|| validateNonNull(mUsernameWrapper, mUsername) && validateCharacters(mUsernameWrapper, mUsername)
				&& validateWithRegex();
	}

	private boolean validateWithRegex() {
		if (!sRegex.matcher(mUsername).matches()) {
			final String error = getString(R.string.error_illegal_characters);
			mUsernameWrapper.setError(error);
			mUsernameWrapper.requestFocus();
			return false;
		}
		mUsernameWrapper.setError(null);
		return true;
	}

	/**
	 * Captures the username when the task is created. The result is dropped if the fragment is no
	 * longer visible or the name has changed since, so a late reply cannot mark a newer name as
	 * valid.
	 */
	private final class CheckAvailableTask extends AsyncTask<Void, Void, Boolean> {
		private final String mName = mUsername;

		public CheckAvailableTask() {
			super(App.sMainExecutor);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			// The name is lowercased before the remote lookup.
			return AlulaRequest.doesUsernameExist(mName.toLowerCase());
		}

		@Override
		protected void onPostExecute(final Boolean exists) {
			if (!isVisible() || !mName.equals(mUsername)) {
				return;
			}

			mIsUserNameValid = !exists;
			if (exists) {
				final String error = getString(R.string.error_not_available);
				mUsernameWrapper.setError(error);
				mUsernameWrapper.requestFocus();
			} else {
				StyledSnackbar.make(mFirstNameWrapper, R.string.toast_username_available, Snackbar.LENGTH_SHORT)
						.show();
				maybeEnableAdd();
			}
		}
	}

	/**
	 * onPreExecute shows an indefinite progress snackbar, doInBackground performs makeApiCall, and
	 * onPostExecute dismisses the snackbar, then either finishes the activity or re-enables the
	 * add button and reports the failure.
	 */
	final class AddUserTask extends AsyncTask<Void, Void, Boolean> {
		private Snackbar mSnackbar;

		public AddUserTask() {
			super(App.sMainExecutor);
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			return makeApiCall();
		}

		@Override
		protected void onCanceled(Boolean unused) {
			// Skips dismissal when the fragment is not visible.
			if (!isVisible()) {
				return;
			}

			if (mSnackbar != null) {
				mSnackbar.dismiss();
				mSnackbar = null;
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// When the fragment is not visible, all UI work is skipped, including re-enabling the
			// add button.
			if (!isVisible()) {
				return;
			}

			// Reuses the cancel path to dismiss the progress snackbar before the outcome is shown.
			onCanceled(result);
			if (result) {
				onUserAdded();
			} else {
				mAddUser.setEnabled(true);
				StyledSnackbar.make(mFirstNameWrapper, R.string.toast_user_not_added, Snackbar.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			// Kept in mSnackbar so the finishing or cancel path can dismiss it.
			mSnackbar = StyledSnackbar.make(mFirstNameWrapper, getString(R.string.dialog_adding_new_user), Snackbar.LENGTH_INDEFINITE);
			mSnackbar.show();
		}
	}
}
