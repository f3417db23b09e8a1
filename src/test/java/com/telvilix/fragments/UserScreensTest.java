/*
 * Drives the user-management screens under Robolectric. Each test signs in as "owner" through the
 * login screen, then clicks through the users list, a user's manage screen, the options screen and
 * their dialogs. It then polls with Host.await until both the records AlulaRequest reports and the
 * local content provider rows reflect the action. Host.start and Host.stop bracket each test, and
 * setUp also empties the panel user tables and the socket's sync times so the panels' users load
 * again in every test. Small helpers find list rows by their text, count or read provider rows,
 * and pull account user attributes out of AlulaRequest's JSON.
 */
package com.telvilix.fragments;

import static com.telvilix.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.AddUserActivity;
import com.telvilix.activities.LoginActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.ManageUserActivity;
import com.telvilix.activities.UserOptionsActivity;
import com.telvilix.adapters.viewholders.SystemAccessViewHolder;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixUserConfigurationsTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.UsersTable;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.EncryptionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The account's users as the signed-in owner manages them, against the stand-in cloud service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class UserScreensTest {

    /**
     * Device id of the panel behind the system listed as "Home": saving options for "Home" lands
     * on this device's panel user rows.
     */
    private static final String HOME = "HX0001A2B3C4";

    @Before
    public void setUp() throws Exception {
        // Paired with Host.stop in tearDown, so each test gets its own start and stop.
        Host.start();
        // The database and the live link's sync times outlive a test in this process: start from the panels.
        for (Uri uri : new Uri[]{HelixUsersTable.CONTENT_URI, HelixUserConfigurationsTable.CONTENT_URI}) {
            // A null selection deletes every row of each table, so the count(...) == 1 waits below
            // only see rows the live link loads during this test.
            App.getInstance().getContentResolver().delete(uri, null, null);
        }
        // Together with the deletes, this lets the panels' users load again once signIn opens the
        // home screen.
        SharedWebSocket.getInstance().clearLastSyncTimes();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Signs in on the login screen and opens the home screen, which brings up the live link. */
    private static MainActivity signIn(String username) throws Exception {
        // The password is the username plus "-pass", so signIn("owner") types "owner" and
        // "owner-pass".
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("reLogin", true)).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(username + "-pass");
        login.findViewById(R.id.sign_in).performClick();
        // Only after the login screen finishes does getNextStartedActivity hold the intent used to
        // build the home screen.
        await(login::isFinishing);
        // setup() takes the activity through create, start and resume, so the home screen is live
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The rows' texts in the view with this id, e.g. the users' names. */
    private static List<String> rows(View list, int id) {
        // getChildCount counts only the rows laid out right now, so rows off screen are not seen;
        // the h1000dp qualifier in @Config gives the list a tall screen to lay rows out in.
        final RecyclerView rows = list.findViewById(R.id.list);
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static View row(View list, int id, String text) {
        final RecyclerView rows = list.findViewById(R.id.list);
        // indexOf gives -1 when no row has the text, and getChildAt(-1) returns null, so callers
        // first await the text in rows(...).
        return rows.getChildAt(rows(list, id).indexOf(text));
    }

    private static ManageUserActivity manage(String userId) {
        // Both extras carry the same id, e.g. "u-sub" for Sam, which also becomes the screen's
        // title.
        return Robolectric.buildActivity(ManageUserActivity.class, new Intent().putExtra("title", userId)
                .putExtra("EXTRA_USER_ID", userId)).setup().get();
    }

    private static boolean stub(String call, String text) {
        // A null record counts as no match, so an await condition built on it is false rather than
        // throwing.
        return call != null && call.contains(text);
    }

    @Test
    public void addsAUserWithAFreeNameAndRefusesATakenOne() throws Exception {
        final MainActivity main = signIn("owner");
        shadowOf(main).clickMenuItem(R.id.users);
        // Idling the main looper runs the fragment transaction, so the "users" fragment has a view
        // for requireView.
        shadowOf(Looper.getMainLooper()).idle();
        final View list = main.getSupportFragmentManager().findFragmentByTag("users").requireView();
        await(() -> rows(list, R.id.name).contains("Sam Owner"));

        list.findViewById(R.id.add_user).performClick();
        final AddUserActivity add = Robolectric.buildActivity(AddUserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        type(add, R.id.first_name, "Nina");
        type(add, R.id.last_name, "New");
        type(add, R.id.email, "nina@example.com");
        type(add, R.id.password, "secret1");
        type(add, R.id.username, "sub");
        // "sub" is already taken (it is Sam's username, see deletesAUser), so validation must show
        // error_not_available.
        add.findViewById(R.id.validate_username).performClick();
        final TextInputLayout username = add.findViewById(R.id.username_wrapper);
        await(() -> username.getError() != null);
        assertEquals(add.getString(R.string.error_not_available), username.getError().toString());

        type(add, R.id.username, "nina");
        add.findViewById(R.id.validate_username).performClick();
        // The add button is awaited as enabled once the free name "nina" has been checked.
        await(() -> add.findViewById(R.id.add_user).isEnabled());
        ((CheckBox) add.findViewById(R.id.account_user_auth)).setChecked(true);
        add.findViewById(R.id.add_user).performClick();
        await(add::isFinishing);
        // The service now knows the username "nina".
        assertTrue(AlulaRequest.doesUsernameExist("nina"));
        await(() -> rows(list, R.id.name).contains("Nina New"));

        // An account user given every system: the worker grants them.
        final String nina;
        // Looks up the api_id the new user got, so the device records below can be searched for
        // it.
        try (Cursor c = App.getInstance().getContentResolver().query(UsersTable.CONTENT_URI, new String[]{"api_id"}, "user = ?",
                new String[]{"nina"}, null)) {
            assertTrue(c.moveToFirst());
            nina = c.getString(0);
        }
        // Each of the three devices' user records must come to include nina's id before the test
        // ends.
        await(() -> stub(AlulaRequest.getDeviceUsers("CAM00F1E2D3"), nina)
                && stub(AlulaRequest.getDeviceUsers("HX0001A2B3C4"), nina) && stub(AlulaRequest.getDeviceUsers("KP0009C8B7"), nina));
    }

    @Test
    public void editsANameAndSwitchesAccessToASystemOnAndOff() throws Exception {
        signIn("owner");
        // "u-sub" is Sam, whose first name loads as "Sam".
        final ManageUserActivity sam = manage("u-sub");
        final EditText first = sam.findViewById(R.id.first_name);
        assertEquals("Sam", first.getText().toString());
        first.setText("Samuel");
        sam.findViewById(R.id.contact_save).performClick();
        // The save button turning disabled is taken as the save having gone through; the service
        // then holds nameFirst "Samuel".
        await(() -> !sam.findViewById(R.id.contact_save).isEnabled());
        assertEquals("Samuel", first.getText().toString());
        assertTrue(stub(AlulaRequest.getAccountUsers(), "\"nameFirst\":\"Samuel\""));

        final View systems = sam.getSupportFragmentManager().findFragmentByTag("system_access").requireView();
        await(() -> rows(systems, R.id.system_name).contains("Front Porch Camera"));
        // Clicking the access switch on the camera's row grants access; the wait ends when the
        // camera's device users include u-sub.
        row(systems, R.id.system_name, "Front Porch Camera").findViewById(R.id.access).performClick();
        await(() -> stub(AlulaRequest.getDeviceUsers("CAM00F1E2D3"), "u-sub"));
        // The row is bound anew with the access the service gave, which the switch then takes away.
        await(() -> ((SystemAccessViewHolder) ((RecyclerView) systems.findViewById(R.id.list))
                .getChildViewHolder(row(systems, R.id.system_name, "Front Porch Camera"))).mDeviceUserApiId != null);
        // The second click, on the rebound row, removes the access, so u-sub leaves the camera's
        // device users.
        row(systems, R.id.system_name, "Front Porch Camera").findViewById(R.id.access).performClick();
        await(() -> !stub(AlulaRequest.getDeviceUsers("CAM00F1E2D3"), "u-sub"));
    }

    @Test
    public void storesAPinTheStandInTakesAndRefusesATakenOne() throws Exception {
        signIn("owner");
        // The panel behind the system "Shop": its service record is checked for the PIN saved
        // below.
        final String device = "CP0002B4C6D8";
        // The live link loads the panel's users from the service.
        await(() -> count(HelixUserConfigurationsTable.CONTENT_URI, "device_id_fkey = ? AND user_number_fkey = 2", device) == 1);
        final ManageUserActivity sam = manage("u-sub");
        // get() returns the options activity already set up by options(...).
        final UserOptionsActivity options = options(sam, "Shop").get();
        final TextInputLayout pin = options.findViewById(R.id.pin_box_wrapper);
        // Shop's panel names four arming levels: the fifth level's row stays hidden.
        await(() -> options.findViewById(R.id.can_arm_level_4_row).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, options.findViewById(R.id.can_arm_level_5_row).getVisibility());

        // "2468" is refused as taken, shown as error_pin_not_available on the PIN box.
        type(options, R.id.user_pin, "2468");
        options.findViewById(R.id.validate_pin).performClick();
        await(() -> pin.getError() != null);
        assertEquals(options.getString(R.string.error_pin_not_available), pin.getError().toString());

        savePin(options, "5791");
        // The service record holds the PIN as plain text, while the local user_pin column holds it
        // encrypted, hence the decrypt on the next line.
        assertTrue(stub(AlulaRequest.getHelixUsers(device), "\"pin\":\"5791\""));
        assertEquals("5791", EncryptionManager.decrypt(sam(device, "user_pin")));

        // Home's panel users come over the live link: the save lands on the same panel user.
        await(() -> count(Uri.withAppendedPath(HelixUsersTable.CONTENT_URI, "users_full"),
                "A.device_id_fkey = ? AND C.partition_index_fkey = 0 AND A.user_number = 2", HOME) == 1);
        // Saved, and the screen left before the service answers: the answer is still stored.
        final ActivityController<UserOptionsActivity> home = options(sam, "Home");
        // The controller is kept, not just the activity, so the screen can be destroyed right
        // after Save.
        type(home.get(), R.id.user_pin, "9753");
        home.get().findViewById(R.id.validate_pin).performClick();
        await(() -> home.get().findViewById(R.id.options_save).isEnabled());
        home.get().findViewById(R.id.options_save).performClick();
        // Destroying the screen straight after the click means the service's answer arrives after
        // it is gone; the next wait polls the local row until it holds "9753".
        home.pause().stop().destroy();
        await(() -> "9753".equals(EncryptionManager.decrypt(sam(HOME, "user_pin"))));
        assertTrue(stub(AlulaRequest.getHelixUsers(HOME), "\"pin\":\"9753\""));
    }

    @Test
    public void demoModeSavesTheChosenFobAndTheEncryptedPin() throws Exception {
        signIn("owner");
        await(() -> count(Uri.withAppendedPath(HelixUsersTable.CONTENT_URI, "users_full"),
                "A.device_id_fkey = ? AND C.partition_index_fkey = 0 AND A.user_number = 2", HOME) == 1);
        // Demo mode is switched on only after the options screen is set up, for the save alone.
        final UserOptionsActivity options = options(manage("u-sub"), "Home").get();
        App.sDemoMode = true;
        try {
            // Olivia's fob is not offered, so Sam's own (index 1) is the picker's second entry.
            savePin(options, "9753");
        } finally {
            // sDemoMode is a static field that persists across tests in the same process, so it is
            // reset even when savePin fails.
            App.sDemoMode = false;
        }
        // The fob column reads back as text; "1" is Sam's own fob index.
        assertEquals("1", sam(HOME, "fob_index_fkey"));
        assertEquals("9753", EncryptionManager.decrypt(sam(HOME, "user_pin")));
    }

    /** A column of Sam's (panel user 2) row on the device's panel. */
    private static String sam(String device, String column) {
        // Panel user 2 is Sam; the result is null when the device has no such row.
        try (Cursor c = App.getInstance().getContentResolver().query(HelixUsersTable.CONTENT_URI, new String[]{column},
                "device_id_fkey = ? AND user_number = 2", new String[]{device}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Opens the user's options on the system with this name, from the user's system access. */
    private static ActivityController<UserOptionsActivity> options(ManageUserActivity user, String system) throws Exception {
        // Clicking the row itself, not its access switch, starts UserOptionsActivity.
        final View systems = user.getSupportFragmentManager().findFragmentByTag("system_access").requireView();
        await(() -> rows(systems, R.id.system_name).contains(system));
        row(systems, R.id.system_name, system).performClick();
        // The controller is returned so callers may drive the lifecycle further, as the PIN test
        // does with pause, stop and destroy.
        return Robolectric.buildActivity(UserOptionsActivity.class, shadowOf(user).getNextStartedActivity()).setup();
    }

    /** Types a PIN on the options screen, has it checked, saves and waits for the screen to close. */
    private static void savePin(UserOptionsActivity options, String pin) throws Exception {
        type(options, R.id.user_pin, pin);
        // Save is awaited as enabled only after the PIN has been checked.
        options.findViewById(R.id.validate_pin).performClick();
        await(() -> options.findViewById(R.id.options_save).isEnabled());
        options.findViewById(R.id.options_save).performClick();
        // The screen finishing itself is taken as the save having completed.
        await(options::isFinishing);
    }

    @Test
    public void deletesAUser() throws Exception {
        signIn("owner");
        final ManageUserActivity sam = manage("u-sub");
        shadowOf(sam).clickMenuItem(R.id.delete_user);
        // Idling shows the confirmation dialog, whose positive button confirms the delete.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(sam::isFinishing);
        // Sam's username "sub" and the local users row for u-sub are both gone.
        assertFalse(AlulaRequest.doesUsernameExist("sub"));
        assertEquals(0, count(UsersTable.CONTENT_URI, "api_id = ?", "u-sub"));

        // A PIN-only user: its panel user on Home goes with it, and the screen closes.
        await(() -> count(DeviceUsersTable.CONTENT_URI, "user_id_fkey = 'u-pin' AND panel_user_index = 4") == 1
                && count(HelixUsersTable.CONTENT_URI, "device_id_fkey = ? AND user_number = 4", HOME) == 1);
        // Casey ("u-pin") is a PIN-only user linked to panel user 4 on Home; the wait above makes
        // sure that panel user exists before the delete.
        final ManageUserActivity casey = manage("u-pin");
        shadowOf(casey).clickMenuItem(R.id.delete_user);
        // dialog() idles first, so the confirmation opened by the menu click is the latest dialog.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(casey::isFinishing);
        await(() -> count(HelixUsersTable.CONTENT_URI, "device_id_fkey = ? AND user_number = 4", HOME) == 0);
    }

    /** The attribute of an account user as the stand-in holds it. */
    private static String attribute(String userId, String key) throws Exception {
        // The account users JSON has a "data" array of objects, each with an "id" and an
        // "attributes" object.
        final JSONArray users = new JSONObject(AlulaRequest.getAccountUsers()).getJSONArray("data");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("id").equals(userId)) {
                // optString gives an empty string when the key is missing.
                return users.getJSONObject(i).getJSONObject("attributes").optString(key);
            }
        }
        // null is returned only when no account user has this id.
        return null;
    }

    private static AlertDialog dialog() {
        // Idling first lets a dialog posted to the main looper be shown before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void promotesOnceFromTheMenuAndAPinOnlyUserInTwoSteps() throws Exception {
        signIn("owner");
        // Counting shown dialogs before and after checks that the menu click opens exactly one.
        final int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(manage("u-sub")).clickMenuItem(R.id.promote_user);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> AccountUser.getUser("u-sub").isAccountUser());
        // After promotion the service's uType attribute reads "32"; the PIN-only user below must
        // reach the same value.
        assertEquals("32", attribute("u-sub", "uType"));

        // A PIN-only user first gets a login, then, chained, the account user type.
        shadowOf(manage("u-pin")).clickMenuItem(R.id.promote_user);
        ((RadioGroup) dialog().findViewById(R.id.account_type_chooser)).check(R.id.primary_user);
        // Choosing primary_user and confirming opens a second dialog, which asks for a login.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The latest dialog is now the login dialog, kept so its fields and buttons can be used.
        final AlertDialog login = dialog();
        ((EditText) login.findViewById(R.id.email)).setText("casey@example.com");
        ((EditText) login.findViewById(R.id.username)).setText("casey");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.validate_username).performClick();
        // The login dialog's positive button is awaited as enabled once the username has been
        // checked.
        await(() -> login.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> AccountUser.getUser("u-pin").isAccountUser());
        // Both steps have reached the service: Casey has a username and the account user type.
        assertEquals("casey", attribute("u-pin", "username"));
        assertEquals("32", attribute("u-pin", "uType"));
    }

    @Test
    public void theListsOptionsStillWorkWhenItsViewIsMadeAgain() throws Exception {
        final MainActivity main = signIn("owner");
        shadowOf(main).clickMenuItem(R.id.users);
        // Replacing the users fragment on the back stack destroys its view, and popping recreates
        // it, so the steps below run against a new view.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_frame, new Fragment()).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        // The view is looked up again after the pop, because any earlier view reference would be
        // the destroyed one.
        final View list = main.getSupportFragmentManager().findFragmentByTag("users").requireView();
        await(() -> rows(list, R.id.name).contains("Casey Clean")
                && count(DeviceUsersTable.CONTENT_URI, "user_id_fkey = 'u-pin' AND panel_user_index = 4") == 1
                && count(HelixUsersTable.CONTENT_URI, "device_id_fkey = ? AND user_number = 4", HOME) == 1);

        row(list, R.id.name, "Casey Clean").findViewById(R.id.user_options).performClick();
        // The row's options button opens a popup whose content is a ListView of menu items; the
        // loop clicks the one with the delete_user id.
        final ListView menu = (ListView) shadowOf(App.getInstance()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.delete_user) {
                menu.performItemClick(null, i, 0);
            }
        }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !rows(list, R.id.name).contains("Casey Clean"));
        // null here means no account user with id "u-pin" remains at the service.
        assertEquals(null, attribute("u-pin", "uType"));
        await(() -> count(HelixUsersTable.CONTENT_URI, "device_id_fkey = ? AND user_number = 4", HOME) == 0);
    }

    @Test
    public void takingAccessFromALinkedUserOffersToDisableItsKeyfob() throws Exception {
        signIn("owner");
        // Same device id as HOME.
        final String panel = "HX0001A2B3C4";
        // Waits until fob index 1 exists on the panel and Sam's panel user is linked to it.
        await(() -> count(HelixKeyFobsTable.CONTENT_URI, "device_id_fkey = ? AND fob_index = 1", panel) == 1
                && count(HelixUsersTable.CONTENT_URI, "device_id_fkey = ? AND user_number = 2 AND fob_index_fkey = 1", panel) == 1);
        final View systems = manage("u-sub").getSupportFragmentManager().findFragmentByTag("system_access").requireView();
        await(() -> rows(systems, R.id.system_name).contains("Home"));
        // Clicking the access switch on Home takes access away from Sam.
        row(systems, R.id.system_name, "Home").findViewById(R.id.access).performClick();
        // The wait ends only once the service has dropped u-sub and a dialog is showing.
        await(() -> !stub(AlulaRequest.getDeviceUsers(panel), "u-sub") && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Confirming opens a further dialog, read through dialog().
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final TextView message = dialog().findViewById(android.R.id.message);
        // %08X formats 7100202 as upper-case hex, zero-padded to eight digits; the message must
        // contain that text.
        assertTrue(message.getText().toString().contains(String.format("%08X", 7100202)));
    }

    private static int count(Uri uri, String selection, String... args) {
        // A null projection returns all columns; only the row count is used, and
        // try-with-resources closes the cursor.
        try (Cursor c = App.getInstance().getContentResolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }
}
