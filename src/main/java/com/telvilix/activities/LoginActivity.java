/*
 * Decides between the sign-in form and the session. A reLogin intent signs out and shows the form;
 * an already signed-in user skips straight to the session. A successful sign-in stores the token
 * through AlulaResponse, saves the encrypted credentials and loads the account, all on a private
 * single-thread executor. startSession then schedules the background workers and opens the home
 * screen.
 */
package com.telvilix.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.work.WorkManager;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.network.remote.handlers.CameraResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.Features;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.workers.AccountSyncWorker;
import com.telvilix.workers.CameraStatusWorker;
import com.telvilix.workers.M2MCameraSyncWorker;
import com.telvilix.workers.UserPreferencesWorker;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: signs in with username and password, stores the user and the account's devices,
 * then starts the workers and goes to the user's home. A signed-in user goes straight on;
 * reLogin (a logout, a refused token) ends the old session first.
 */
public class LoginActivity extends BaseBrandedActivity {

    private EditText mUsernameView;
    private EditText mPasswordView;
    private View mSignInButton;
    private View mProgress;
    /**
     * Created only when the form is shown, so it stays null when onCreate skips straight to the
     * session.
     */
    private ThreadPoolExecutor mTaskExecutor;

    private void attemptLogin() {
        mUsernameView.setError(null);
        mPasswordView.setError(null);
        final String username = mUsernameView.getText().toString().trim();
        final String password = mPasswordView.getText().toString();

        // The username is checked second, so when both fields are empty the error and focus go to
        // the username.
        EditText missing = TextUtils.isEmpty(password) ? mPasswordView : null;
        if (TextUtils.isEmpty(username)) {
            missing = mUsernameView;
        }
        if (missing != null) {
            missing.setError(getString(R.string.error_field_required));
            missing.requestFocus();
            return;
        }
        // Refuses to start without a connection rather than waiting for a network timeout.
        if (!App.isConnected()) {
            StyledSnackbar.make(mSignInButton, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
            return;
        }

        // Disables the button while the request runs, so a second tap cannot start a parallel
        // sign-in.
        showProgress(true);
        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected Boolean doInBackground(Void... params) {
                // A false result stops the sign-in before anything is saved, and the password
                // field then shows the error.
                if (!AlulaResponse.handleLogin(AlulaRequest.login(username, password))) {
                    return false;
                }
                // The settings screen reads the credentials back, split on "||".
                Persistence.saveBiometricToken(EncryptionManager.encrypt(username + "||" + password));
                // Passes the typed name on, so the stored user keeps the name signed in with.
                loadAccount(username);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                showProgress(false);
                if (success) {
                    startSession();
                } else {
                    mPasswordView.setError(getString(R.string.error_incorrect_login));
                    mPasswordView.requestFocus();
                }
            }
        }.execute(true);
    }

    /**
     * With the token stored, stores the user, the account's devices and users, and its cameras.
     *
     * @param username The name signed in with; null keeps the one the service gives.
     */
    public static void loadAccount(String username) {
        // Stores the user before Features and the camera SDK read it.
        AlulaResponse.handleSelf(AlulaRequest.getSelf(), username);
        Features.getInstance().update();
        // Runs here, before the camera loop, so the SDK has the new token when each camera is
        // fetched.
        App.initEzViz();
        try (Cursor cameras = App.getInstance().getContentResolver().query(DevicesTable.CONTENT_URI, new String[]{"device_id"},
                "is_camera = ?", new String[]{"1"}, null)) {
            // Fetches each camera stored as a device of the account, one at a time, and a null
            // cursor simply skips the loop.
            while (cameras != null && cameras.moveToNext()) {
                CameraResponse.handleCamera(cameras.getString(0), CameraRequest.getCamera(cameras.getString(0)));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A reLogin clears the old session and falls through to the form; otherwise a stored user
        // id means the user is already signed in.
        if (getIntent().getBooleanExtra("reLogin", false)) {
            signOut();
        } else if (!TextUtils.isEmpty(AccountUser.getSelf().getApiUserId())) {
            startSession();
            return;
        }

        mTaskExecutor = AsyncTask.newSingleThreadExecutor();
        setContentView(R.layout.activity_login);
        mUsernameView = findViewById(R.id.username);
        mPasswordView = findViewById(R.id.password);
        mSignInButton = findViewById(R.id.sign_in);
        mProgress = findViewById(R.id.progress);
        // Any editor action on the password field, such as done on the keyboard, submits the form.
        mPasswordView.setOnEditorActionListener((v, actionId, event) -> {
            attemptLogin();
            return true;
        });
        mSignInButton.setOnClickListener(v -> attemptLogin());
    }

    @Override
    protected void onDestroy() {
        // shutdown lets a running sign-in finish, but its onPostExecute may then reach a destroyed
        // screen.
        if (mTaskExecutor != null) {
            mTaskExecutor.shutdown();
        }
        super.onDestroy();
    }

    private void showProgress(boolean show) {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mSignInButton.setEnabled(!show);
    }

    /**
     * Forgets the tokens and the signed-in user, closes the live link and stops the workers.
     */
    private void signOut() {
        // The token is cleared first, so the socket and workers stopped next cannot start again
        // with it.
        SharedHttpClient.getInstance().getToken().clear();
        SharedWebSocket.getInstance().shutdown();
        WorkManager.getInstance(this).cancelAllWork();
        final ContentValues values = new ContentValues();
        values.put("current", 0);
        // Clears the current flag on every user row, so no stored user remains the current one.
        getContentResolver().update(UsersTable.CONTENT_URI, values, "current = ?", new String[]{"1"});
    }

    /**
     * Schedules the workers and opens the home, which connects the live link: impersonation for
     * dealer staff, else the systems.
     */
    private void startSession() {
        // The workers are queued before the home screen opens, so they run even if the user leaves
        // right away.
        UserPreferencesWorker.enqueueWork();
        AccountSyncWorker.enqueueWork();
        App.initEzViz();
        CameraStatusWorker.enqueueWork();
        M2MCameraSyncWorker.enqueueWork();
        // Dealer staff who can impersonate go first to ImpersonateActivity, and everyone else goes
        // to MainActivity.
        final Intent intent = AccountUser.getSelf().canImpersonate()
                ? new Intent(this, ImpersonateActivity.class)
                : new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
