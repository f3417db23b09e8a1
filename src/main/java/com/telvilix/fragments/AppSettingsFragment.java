/*
 * Shows the app's settings screen from a preference XML and manages two guarded settings: the
 * "validate on resume" switch and the "background duration" slider. Each is saved locally through
 * Persistence and sent to the account on the server through AlulaRequest. Turning the switch
 * either way first needs identity proof. That is a biometric prompt when
 * Persistence.allowBiometrics() is true, otherwise a password dialog, and both paths end in
 * maybeUpdateSetting. Server updates run as AsyncTasks on mTaskExecutor, saving the new value
 * first and restoring the old one on failure. A local "ACTION_PREFERENCES_UPDATED" broadcast,
 * received between onStart and onStop, reruns initView. Other entries open a theme color picker, a
 * nested debug-logging screen and log view, send and delete actions.
 */
package com.telvilix.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.lokalise.sdk.LokaliseResources;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.BaseBrandedActivity;
import com.telvilix.branding.BrandableEditTextPreferenceDialogFragment;
import com.telvilix.branding.BrandableListPreferenceDialogFragment;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.log.DebugLogViewer;
import com.telvilix.fragments.panels.LegacyPanelFragment;
import com.telvilix.fragments.panels.LegacySettingsFragment;
import com.telvilix.fragments.panels.helix.HelixSettingsFragment;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.Persistence;
import com.telvilix.util.RemoteLogger;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.FormattedSeekBarPreference;
import com.telvilix.widgets.StyledSnackbar;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/**
 * Subclasses such as HelixSettingsFragment and LegacySettingsFragment reuse this flow;
 * reloadColors checks for them by type so it can recreate the same concrete screen.
 */
public class AppSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    private static final String TAG = AppSettingsFragment.class.getSimpleName();
    /**
     * One pool per fragment instance, shared by the send-log job and every settings update;
     * onDestroy shuts it down.
     */
    protected final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
    /**
     * The same tag string the androidx preference library uses for its own dialogs, so the
     * duplicate check in onDisplayPreferenceDialog also sees dialogs the library opened.
     */
    private static final String DIALOG_FRAGMENT_TAG = "androidx.preference.PreferenceFragment.DIALOG";
    /**
     * Duration in milliseconds of the MoveAnimation used for screen transitions.
     */
    protected static final long DURATION = 200;

    protected ActionBar mActionBar;
    protected AccountUser mAccountUser;
    /**
     * Holds the most recently created confirmation or password dialog so onPause can dismiss
     * whichever one is open.
     */
    protected AlertDialog mAlert;
    protected LocalBroadcastManager mBroadcastMan;
    protected SwitchPreference mAllowBiometrics;
    /**
     * Not set anywhere in this class; it is only copied into the nested debug screen and into the
     * fragments recreated by reloadColors.
     */
    protected String mDeviceId;
    /**
     * Root preference key passed to onCreatePreferences: empty or null for the top-level screen,
     * the sub-screen's key for a nested one.
     */
    protected String mRootKey;
    protected View mView;
    private BiometricPrompt mBiometricPrompt;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            final String action = intent.getAction();
            // Ignores broadcasts that arrive while the activity is gone or finishing, since
            // initView needs a live context.
            if(activity != null && !activity.isFinishing() && !TextUtils.isEmpty(action)) {
                if(action.equals("ACTION_PREFERENCES_UPDATED")) {
                    initView();
                }
            }
        }
    };

    /**
     * Subclasses override this to load their own XML; onViewCreated uses the same id when
     * translating the list.
     */
    protected int getXmlResource() {
        return R.xml.app_preferences;
    }

    /**
     * Runs at creation and again on every preferences-updated broadcast. Each preference is looked
     * up and null-checked because a subclass XML or nested screen may not contain it.
     */
    protected void initView() {

        mAllowBiometrics = findPreference("allow_biometrics");
        if(mAllowBiometrics != null) {
            // The biometrics switch is shown only when the device has a weak biometric or a device
            // credential that can currently authenticate.
            boolean canAuthenticate = BiometricManager.from(requireContext())
                    .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK
                            | BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS;
            mAllowBiometrics.setVisible(canAuthenticate);
        }

        SwitchPreference validateOnResume = findPreference("validate_on_resume");
        if(validateOnResume != null) {
            validateOnResume.setOnPreferenceChangeListener(this);
            // An inherited value can be changed only by the account owner; a value that is not
            // inherited is editable by anyone.
            validateOnResume.setEnabled(!Persistence.isInherited("validate_on_resume") || mAccountUser.isAccountOwner());
        }

        FormattedSeekBarPreference backgroundDuration = findPreference("background_duration");
        if(backgroundDuration != null) {
            // Screen timeout in seconds, 300 when the system setting is missing
            int screenTimeout = 300;
            try {
                // SCREEN_OFF_TIMEOUT is in milliseconds, so 60000 becomes 60. That value is both
                // the slider maximum and its default, which keeps the background duration within
                // the screen timeout.
                screenTimeout = Settings.System.getInt(requireContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT) / 1000;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            backgroundDuration.setMax(screenTimeout);
            backgroundDuration.setDefaultValue(screenTimeout);
            backgroundDuration.setOnPreferenceChangeListener(this);
            backgroundDuration.setEnabled(!Persistence.isInherited("background_duration") || mAccountUser.isAccountOwner());
        }

        Preference appTheme = findPreference("app_theme");
        if(appTheme != null) {
            // The theme picker entry is shown only when the remote-config flag
            // "show_theme_color_picker" is true.
            appTheme.setVisible(FirebaseRemoteConfig.getInstance().getBoolean("show_theme_color_picker"));
        }

        // Stored values are applied after the listeners are attached; setting them in code does
        // not fire onPreferenceChange, so no server update is triggered here.
        if(validateOnResume != null) {
            validateOnResume.setChecked(Persistence.getValidateOnResume());
        }

        if(backgroundDuration != null) {
            backgroundDuration.setValue(Persistence.getBackgroundDuration());
        }
    }

    /**
     * Called once identity has been checked, with pref assumed to be a SwitchPreference. The click
     * did not toggle the switch because onPreferenceChange returned false, so it is toggled here.
     * For example, an unchecked switch gives validate=true, and an account owner is then asked
     * whether it applies to all users. Turning it off, or a non-owner turning it on, updates only
     * this user.
     */
    protected void maybeUpdateSetting(final Preference pref, boolean isValidationSuccessful) {
        if(isValidationSuccessful) {
            SwitchPreference switchPreference = (SwitchPreference) pref;
            boolean validate = !switchPreference.isChecked();
            switchPreference.setChecked(validate);
            if(validate && mAccountUser.isAccountOwner()) {
                showConfirmAllUsersValidate(switchPreference);
            } else {
                updateValidate(switchPreference, validate, false);
            }
        } else {
            // Shown when authentication failed; the switch keeps its state.
            StyledSnackbar.make(mView, R.string.toast_no_permission_to_change, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because the superclass calls onCreatePreferences and so
        // initView, which reads mAccountUser.
        mAccountUser = AccountUser.getSelf();
        super.onCreate(savedInstanceState);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The direction comes from a static field on LegacyPanelFragment, so it follows whatever
        // navigation last set it.
        return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String key) {
        setPreferencesFromResource(getXmlResource(), key);
        // Kept for onResume, which picks the action bar subtitle from it.
        mRootKey = key;
        initView();
    }

    @Override
    public void onDestroy() {
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        boolean handled = false;
        // The hosting activity gets the first chance to show the dialog; if it handles it, nothing
        // more is done.
        if (getActivity() instanceof PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback) {
            final OnPreferenceDisplayDialogCallback callback = (OnPreferenceDisplayDialogCallback) getActivity();
            handled = callback.onPreferenceDisplayDialog(this, preference);
        }

        if (handled) {
            return;
        }

        // check if dialog is already showing
        if (getParentFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
            return;
        }

        final DialogFragment f;
        if (preference instanceof EditTextPreference) {
            f = BrandableEditTextPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof ListPreference) {
            f = BrandableListPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof MultiSelectListPreference) {
            f = MultiSelectListPreferenceDialogFragmentCompat.newInstance(
                    preference.getKey());
        } else {
            // Any other dialog preference type ends here with an exception unless the activity
            // callback already handled it.
            throw new IllegalArgumentException("Cannot display dialog for an unknown Preference type: "
                    + preference.getClass().getSimpleName()
                    + ". Make sure to implement onPreferenceDisplayDialog() to handle "
                    + "displaying a custom dialog for this Preference.");
        }
        // The target fragment is how the dialog fragment locates the preference by key and reports
        // the result back to this screen.
        f.setTargetFragment(this, 0);
        f.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    @Override
    public void onPause() {
        // Cancelling the prompt and dismissing the dialog on pause keeps them from outliving the
        // visible screen; clearing the fields lets the next pause skip them.
        if(mBiometricPrompt != null) {
            mBiometricPrompt.cancelAuthentication();
            mBiometricPrompt = null;
        }

        if(mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        boolean preferenceChanged = false;
        final String key = pref.getKey();
        if (key.equals("validate_on_resume")) {
            if(Persistence.allowBiometrics()) {
                useBiometrics(pref);
            } else {
                showPasswordDialog(pref, false);
            }
        } else if (key.equals("background_duration")) {
            FormattedSeekBarPreference seekBar = (FormattedSeekBarPreference) pref;
            int newDuration = (int) newValue;
            if(mAccountUser.isAccountOwner()) {
                // seekBar.getValue() is still the old value here because the change has not been
                // accepted yet; it is passed along so a failure can restore it.
                showConfirmAllUsersBackground(seekBar, seekBar.getValue(), newDuration);
            } else {
                updateBackground(seekBar, seekBar.getValue(), newDuration, false);
            }
            preferenceChanged = true;
        }
        return preferenceChanged;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference pref) {
        boolean handled = false;
        final String key = pref.getKey();
        if(key.equals("app_theme")) {
            openColorPicker();
            handled = true;
        } else if(key.equals("debug_logging_screen")) {
            // In demo mode the click is consumed without opening the debug screen.
            if(App.sDemoMode) {
                return true;
            }
            // A plain AppSettingsFragment is opened with the clicked key as its preference root.
            // onCreatePreferences then shows only that sub-screen, and onResume uses its title as
            // the subtitle.
            AppSettingsFragment frag = new AppSettingsFragment();
            frag.mDeviceId = mDeviceId;
            Bundle args = new Bundle();
            args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, key);
            frag.setArguments(args);
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            ft.replace(R.id.main_frame, frag, key);
            // The back-stack entry is named after the key, so Back returns to this screen.
            ft.addToBackStack(key);
            ft.commitAllowingStateLoss();
            handled = true;
        } else if(key.equals("view_log")) {
            DebugLogViewer loggingFragment = new DebugLogViewer();
            // Shown through the child fragment manager so the log viewer belongs to this fragment.
            loggingFragment.show(getChildFragmentManager(), "log");
            handled = true;
        } else if(key.equals("send_log")) {
            // Log file creation runs off the main thread. If no file is produced, the email is
            // sent without an attachment. The activity is taken now, as the screen may be left
            // before the file is made.
            final Activity activity = requireActivity();
            mTaskExecutor.execute(() -> {
                File logFile = RemoteLogger.getInstance().createLogFile();
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Debug Log");
                if(logFile != null) {
                    // The FileProvider authority is built from the package name plus
                    // ".FILE_CONTENT", giving a content URI in place of a raw file path.
                    String fileContentProvider = App.getInstance().getPackageName() + ".FILE_CONTENT";
                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(App.getInstance(), fileContentProvider, logFile));
                    // The read grant lets the receiving mail app open the attached URI.
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                activity.startActivity(Intent.createChooser(emailIntent, "Send with..."));
            });
            handled = true;
        } else if (key.equals("delete_log")) {
            showDeleteConfirmDialog();
            handled = true;
        }

        if(!handled) {
            // Keys not handled above, such as fragment-backed preferences, go to the library's
            // default handling.
            handled = super.onPreferenceTreeClick(pref);
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-empty root key means this is a nested screen, so its own title becomes the
        // subtitle. mActionBar was set in onViewCreated, which runs before onResume.
        if(!TextUtils.isEmpty(mRootKey)) {
            Preference preference = findPreference(mRootKey);
            mActionBar.setSubtitle(preference.getTitle());
        } else {
            mActionBar.setSubtitle(R.string.action_settings);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PREFERENCES_UPDATED");
        // Registered in onStart and removed in onStop, so updates only arrive while the screen is
        // started.
        mBroadcastMan.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((LokaliseResources)getResources()).translatePreferenceFragment(getXmlResource(), getListView());
        mView = view;
        // The action bar is read from the hosting activity, which must be an AppCompatActivity.
        mActionBar = ((AppCompatActivity)requireActivity()).getSupportActionBar();
        mBroadcastMan = LocalBroadcastManager.getInstance(requireContext());
    }

    private void openColorPicker() {
        // A "default color" button is offered only when the user has saved a custom primary color
        // to clear.
        boolean isNeutralButtonVisible = !TextUtils.isEmpty(Persistence.getUserPrimaryColor());
        // The picker starts from the current branded primary color; choosing one saves it and
        // rebuilds the screen through reloadColors.
        ColorPickerDialogBuilder builder = ColorPickerDialogBuilder.with(requireContext())
                .setTitle(R.string.color_picker_title)
                .initialColor(Branding.getInstance().getPrimaryColor())
                .density(12)
                .showLightnessSlider(true)
                .showAlphaSlider(false)
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.set_color, (dialog, selectedColor, allColors) -> {
                    Persistence.saveUserPrimaryColor(selectedColor);
                    reloadColors();
                });

        if(isNeutralButtonVisible) {
            // The library does not expose a neutral button, so reach into its inner dialog builder
            try {
                // The inner builder is read through its field name "builder". If that lookup
                // fails, the exception is caught and the dialog shows without the neutral button.
                Field field = builder.getClass().getDeclaredField("builder");
                field.setAccessible(true);
                AlertDialog.Builder innerBuilder = (AlertDialog.Builder) field.get(builder);
                innerBuilder.setNeutralButton(R.string.default_color, (dialog, which) -> {
                    Persistence.deleteUserPrimaryColor();
                    reloadColors();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AlertDialog dialog = builder.build();
        dialog.setOnShowListener(arg0 -> {
            // Branding is applied in the show listener, once the dialog's views exist.
            Branding.getInstance().applyBranding(dialog);
        });
        dialog.show();
    }

    /**
     * Reloads branding, recolors the activity and then replaces this screen with a fresh instance
     * of the same concrete type so its views pick up the new colors. The replacement is tagged
     * "settings" and is not added to the back stack.
     */
    private void reloadColors() {
        Branding.getInstance().load();
        ((BaseBrandedActivity) requireActivity()).applyColors();

        AppSettingsFragment frag;
        // The subclass checks keep the screen type; both subclass factories receive mDeviceId.
        if(this instanceof HelixSettingsFragment) {
            frag = HelixSettingsFragment.newInstance(mDeviceId);
        } else if(this instanceof LegacySettingsFragment) {
            frag = LegacySettingsFragment.newInstance(mDeviceId);
        } else {
            frag = new AppSettingsFragment();
        }
        getParentFragmentManager().beginTransaction()
                .replace(R.id.main_frame, frag, "settings")
                .commitAllowingStateLoss();
    }

    /**
     * Not cancelable, so one of the two buttons must be chosen; both call updateBackground and
     * differ only in the allUsers flag.
     */
    private void showConfirmAllUsersBackground(final FormattedSeekBarPreference seekBarPreference, final int oldValue, final int newValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setCancelable(false);
        builder.setTitle(R.string.confirm_all_users_title);
        builder.setMessage(R.string.confirm_all_users_msg);
        builder.setPositiveButton(R.string.all_users, (dialog, which) -> updateBackground(seekBarPreference, oldValue, newValue, true));
        builder.setNegativeButton(R.string.just_me, (dialog, which) -> updateBackground(seekBarPreference, oldValue, newValue, false));
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Reached only when validation is being turned on, so both buttons pass true and differ only
     * in allUsers.
     */
    private void showConfirmAllUsersValidate(final SwitchPreference switchPref) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setCancelable(false);
        builder.setTitle(R.string.confirm_all_users_title);
        builder.setMessage(R.string.confirm_all_users_msg);
        builder.setPositiveButton(R.string.all_users, (dialog, which) -> updateValidate(switchPref, true, true));
        builder.setNegativeButton(R.string.just_me, (dialog, which) -> updateValidate(switchPref, true, false));
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setCancelable(false);
        builder.setTitle(R.string.delete_log_confirm_title);
        builder.setMessage(R.string.delete_log_confirm_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        // The log is deleted only when the delete button is pressed; cancel leaves it untouched.
        builder.setPositiveButton(R.string.text_delete, (dialog, which) -> RemoteLogger.getInstance().deleteLog());
        mAlert = builder.create();
        mAlert.setOnShowListener(dialogInterface -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * The stored biometric token is decrypted and expected to hold a username and password joined
     * by "||"; for example "a||b" splits into "a" and "b". If the token is empty or does not split
     * into exactly two parts, the method returns with no dialog and the setting stays unchanged.
     */
    protected void showPasswordDialog(final Preference pref, boolean error) {
        final String token = EncryptionManager.decrypt(Persistence.getBiometricToken());
        if(TextUtils.isEmpty(token)) {
            return;
        }

        final String[] credentials = TextUtils.split(token, "\\|\\|");
        if(credentials.length != 2) {
            return;
        }

        final String username = credentials[0];
        final String password = credentials[1];

        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_resume_password, null);
        final CustomEditText usernameText = v.findViewById(R.id.username);
        final CustomEditText passwordText = v.findViewById(R.id.password);

        // The username is shown obscured in a disabled field, so it only indicates the account and
        // cannot be edited.
        usernameText.setText(AccountUser.obscureUsername(username));
        usernameText.setEnabled(false);
        if(App.sDemoMode) {
            passwordText.setText("demo1234");
        }

        // error is true only when the dialog is being reopened after a wrong password.
        if(error) {
            passwordText.setError(getString(R.string.error_incorrect_login));
        } else {
            passwordText.setError(null);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(v);
        builder.setCancelable(false);
        builder.setTitle(R.string.app_login_to_continue_title);
        if(Persistence.allowBiometrics()) {
            // The neutral button switches to the biometric prompt and is offered only while
            // biometrics are allowed.
            builder.setNeutralButton(R.string.biometric_login_title, (dialog, which) -> useBiometrics(pref));
        }
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String enteredPassword = passwordText.getText().toString();
            // A match continues through maybeUpdateSetting. A mismatch reopens this dialog with an
            // error, which repeats until the password is right or the user cancels; cancelling
            // changes nothing.
            if(password.equals(enteredPassword)) {
                maybeUpdateSetting(pref, true);
            } else { // Incorrect password
                showPasswordDialog(pref, true);
            }
        });

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {
            // Focusing the password field on show puts the cursor where the user needs to type.
            passwordText.requestFocus();
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }

    /**
     * The background task returns 1 for success and -1 for failure. Success needs a non-empty
     * response that parses as a JSON object; a parse error is caught, and an empty response falls
     * through to the restore step.
     */
    private void updateBackground(final FormattedSeekBarPreference seekBarPreference, final int oldValue, final int newValue, final boolean allUsers) {
        new AsyncTask<Void, Void, Integer>(mTaskExecutor) {

            @Override
            protected Integer doInBackground(Void... voids) {

                if(App.sDemoMode) {
                    return 1;
                }

                try {
                    // The value is saved locally before the server call, and put back if the call
                    // fails. In demo mode nothing is saved or sent and the call counts as a success.
                    Persistence.saveBackgroundDuration(newValue);
                    String response = AlulaRequest.updateAccountPreference(mAccountUser.getApiUserId(), seekBarPreference.getKey(), String.valueOf(newValue), allUsers);
                    if (!TextUtils.isEmpty(response)) {
                        new JSONObject(response);
                        return 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed update keeps the value saved before it, as the slider below does.
                Persistence.saveBackgroundDuration(oldValue);
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {

                // Only a failure touches the UI, and only while the fragment is visible. In that
                // case the slider is moved back to oldValue and a snackbar is shown.
                if (result != 1 && isVisible()) {
                    seekBarPreference.setValue(oldValue);

                    if(result == 0) {
                        StyledSnackbar.make(mView, R.string.toast_no_permission_to_change, Snackbar.LENGTH_LONG).show();
                    } else {
                        StyledSnackbar.make(mView, R.string.adjust_settings_failed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }

        }.execute(true);
    }

    /**
     * Stores a switch sent by updateValidate under its own key.
     */
    private static void saveSwitch(String key, boolean value) {
        // Only these three keys are saved locally. Any other key is still sent to the server but
        // is neither saved nor restored here.
        if(key.equals("validate_on_resume")) {
            Persistence.saveValidateOnResume(value);
        } else if(key.equals("validate_on_disarm")) {
            Persistence.saveValidateOnDisarm(value);
        } else if(key.equals("use_celsius")) {
            Persistence.saveUseCelsius(value);
        }
    }

    /**
     * Works like updateBackground, except that demo mode still saves the switch locally through
     * saveSwitch and only skips the server call.
     */
    protected void updateValidate(final SwitchPreference pref, final boolean newValue, final boolean allUsers) {
        new AsyncTask<Void, Void, Integer>(mTaskExecutor) {

            @Override
            protected Integer doInBackground(Void... voids) {

                try {
                    saveSwitch(pref.getKey(), newValue);

                    if(App.sDemoMode) {
                        return 1;
                    }

                    String response = AlulaRequest.updateAccountPreference(mAccountUser.getApiUserId(), pref.getKey(), String.valueOf(newValue), allUsers);
                    if (!TextUtils.isEmpty(response)) {
                        new JSONObject(response);
                        return 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A failed update keeps the value saved before it, as the switch below does.
                saveSwitch(pref.getKey(), !newValue);
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {

                if (result != 1 && isVisible()) {
                    // maybeUpdateSetting already set the switch to newValue, so flipping it again
                    // restores the state from before the attempt.
                    boolean checked = !pref.isChecked();
                    pref.setChecked(checked);

                    if(result == 0) {
                        StyledSnackbar.make(mView, R.string.toast_no_permission_to_change, Snackbar.LENGTH_LONG).show();
                    } else {
                        StyledSnackbar.make(mView, R.string.adjust_settings_failed, Snackbar.LENGTH_LONG).show();
                    }
                }
            }

        }.execute(true);
    }

    /**
     * Callbacks run on the main executor, so they can open dialogs and update preferences
     * directly. The prompt is kept in mBiometricPrompt so onPause can cancel it.
     */
    protected void useBiometrics(final Preference pref) {
        Executor executor = ContextCompat.getMainExecutor(requireContext());
        mBiometricPrompt = new BiometricPrompt(AppSettingsFragment.this, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                // ERROR_CANCELED, raised for example by cancelAuthentication in onPause, ends
                // quietly. Other errors, including the negative button, fall back to the password
                // dialog.
                if(errorCode == BiometricPrompt.ERROR_CANCELED) {
                    return;
                }

                showPasswordDialog(pref, false);

            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // Called for each rejected attempt while the prompt stays open, so every rejection
                // shows the no-permission snackbar.
                maybeUpdateSetting(pref, false);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                maybeUpdateSetting(pref, true);
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_auth_title))
                .setSubtitle(getString(R.string.biometric_auth_prompt))
                .setNegativeButtonText(getString(R.string.biometric_login_use_credentials))
                .setConfirmationRequired(false)
                .build();

        mBiometricPrompt.authenticate(promptInfo);
    }

}
