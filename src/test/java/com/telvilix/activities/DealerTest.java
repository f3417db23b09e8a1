/*
 * Drives the dealer and owner screens end to end under Robolectric against the service that Host
 * starts. Each test signs in through the real login screen, then clicks views, dialogs and menu
 * items as a user would. Small helpers poll with Host.await until lists, fragments or dialogs
 * appear, and read their texts. A few steps call the service's REST endpoints directly to act as
 * another client. Some steps point requests at localhost port 1 to make sends fail.
 */
package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.alder.MonitoringCallbackFragment;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.Persistence;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The support, settings, notifications, about and monitoring screens as a person uses them, in
 * Robolectric against the stand-in cloud service.
 */
@RunWith(RobolectricTestRunner.class)
public class DealerTest {

    /**
     * JUnit runs this before every test and tearDown after it, even when the test fails, so each
     * test runs between one Host.start and one Host.stop.
     */
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Every wait in the class goes through here with the same 50 ms Duration. A condition may be
     * evaluated more than once, which is why rows clears its list inside the lambda.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        Host.await(condition, Duration.ofMillis(50));
    }

    /**
     * Throws ClassCastException if the view under id is not a TextView, and NullPointerException
     * if root has no view with that id.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Signs in on the login screen and opens the home screen it starts. */
    private static <T extends FragmentActivity> ActivityController<T> signIn(Class<T> home, String username, String password) throws Exception {
        // The reLogin extra opens the login screen directly. The controller of the home activity
        // is returned, not the activity, so a test can later recreate, pause or destroy it.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("reLogin", true)).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
        // The login screen finishes only after sign-in succeeds; a refused password would leave it
        // open until the wait gives up.
        await(login::isFinishing);
        final Intent intent = shadowOf(login).getNextStartedActivity();
        // Fails unless sign-in chose the expected home screen for this account, for example
        // ImpersonateActivity for the dealer and MainActivity for an owner.
        assertEquals(home.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(home, intent).setup();
    }

    /** The texts of a list's rows, once it has some. */
    private static List<String> rows(Fragment fragment, int id) throws Exception {
        // Only views the RecyclerView has laid out are counted, so rows beyond the screen are
        // missing from the result.
        final List<String> rows = new ArrayList<>();
        await(() -> {
            final RecyclerView list = fragment.getView() == null ? null : fragment.getView().findViewById(R.id.list);
            // Cleared on each evaluation so that a retry does not append the same rows a second
            // time.
            rows.clear();
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                rows.add(text(list.getChildAt(i), id));
            }
            // An empty list keeps the wait going, so callers never get an empty result back.
            return !rows.isEmpty();
        });
        return rows;
    }

    /**
     * index counts laid-out child views, not adapter positions, and the list must already have
     * rows, as after rows().
     */
    private static View row(Fragment fragment, int index) {
        return ((RecyclerView) fragment.getView().findViewById(R.id.list)).getChildAt(index);
    }

    /**
     * tag is a pager page tag such as f0 or f1. The wait also needs the page's view, since the
     * search field lives in it.
     */
    private static Fragment search(FragmentActivity activity, String tag, String terms) throws Exception {
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        final Fragment page = activity.getSupportFragmentManager().findFragmentByTag(tag);
        final EditText field = page.getView().findViewById(R.id.search_terms);
        field.setText(terms);
        // Fires the editor action directly, as the keyboard's search key would, so the page runs
        // its search without a key event.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return page;
    }

    /**
     * Returns whatever fragment sits in the container frame, once it has a view.
     */
    private static Fragment shown(FragmentActivity activity, int frame) throws Exception {
        await(() -> {
            final Fragment f = activity.getSupportFragmentManager().findFragmentById(frame);
            return f != null && f.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentById(frame);
    }

    /** Sends an access request from its first step and returns the dialog of its status. */
    private static Dialog send(FragmentActivity activity) throws Exception {
        // Waits for the first step's dialog and for the status dialog of any earlier request to be
        // gone. Without that second check, a status dialog still closing could be taken for the
        // new one.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("send_request") != null
                && activity.getSupportFragmentManager().findFragmentByTag("awaiting_response") == null);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("send_request"))
                .getDialog().findViewById(R.id.send_request).performClick();
        // Clicking send replaces the first step with the awaiting_response dialog; its status view
        // may appear only after the dialog is built.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("awaiting_response") != null);
        final Dialog status = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("awaiting_response")).getDialog();
        await(() -> status.findViewById(R.id.request_status) != null);
        return status;
    }

    /** The owner answers the newest request to it from its own client, over the stand-in's REST: 1 grants, 4 denies. */
    private static void answer(int status) throws Exception {
        // Gets an access token with a password grant for the owner account. The data array's first
        // entry is taken as the newest request to answer.
        final String token = new JSONObject(rest("POST", "/oauth/token", null, new JSONObject().put("grant_type", "password")
                .put("username", "owner").put("password", "owner-pass"))).getString("access_token");
        final String id = new JSONObject(rest("GET", "/api/v1/impersonation-requests", token, null))
                .getJSONArray("data").getJSONObject(0).getString("id");
        // rest sends PATCH as a POST carrying the method override header, because the body forces
        // output.
        rest("PATCH", "/api/v1/impersonation-requests/" + id, token, new JSONObject().put("requestStatus", status));
    }

    private static String rest(String method, String path, String token, JSONObject body) throws Exception {
        // The base URL comes from AlulaRequest.getServer, so these calls reach the same server as
        // the app under test.
        final HttpURLConnection connection = (HttpURLConnection) new URL(AlulaRequest.getServer() + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            // Turning on output makes HttpURLConnection send POST instead of its default GET. The
            // intended method therefore travels in X-HTTP-Method-Override. Calls with no body stay
            // GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("X-HTTP-Method-Override", method);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void supportFindsAUserAndADeviceAndRequestsAccess() throws Exception {
        // The dealer account's sign-in lands on ImpersonateActivity; the controller is kept for
        // the recreate, pause and destroy steps later on.
        final ActivityController<ImpersonateActivity> dealer = signIn(ImpersonateActivity.class, "dealer", "dealer-pass");
        final ImpersonateActivity activity = dealer.get();
        // The drawer shows the dealer's logo from the stand-in, not the bundled one.
        await(() -> ((ImageView) activity.findViewById(R.id.imageView)).getDrawable() instanceof CacheableBitmapDrawable);

        ((TabLayout) activity.findViewById(R.id.search_tabs)).getTabAt(1).select();
        // Tab 1 holds the device search, whose pager page is tagged f1; the search term must match
        // exactly one device.
        final Fragment devices = search(activity, "f1", "home");
        System.out.println("Devices for \"home\": " + rows(devices, R.id.system_name));
        assertEquals(List.of("Home"), rows(devices, R.id.system_name));
        // Opening the first result adds the device_users fragment to the impersonate frame.
        row(devices, 0).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("device_users") != null);
        final Fragment device = shown(activity, R.id.impersonate_frame);
        System.out.println("Device users: " + rows(device, R.id.username) + ", " + text(device.getView(), R.id.mac_address));
        assertTrue(rows(device, R.id.username).containsAll(List.of("owner", "sub")));
        assertEquals(activity.getString(R.string.online), text(device.getView(), R.id.status));
        // popBackStack only schedules the pop; idling the main looper runs it before the next tab
        // is chosen.
        activity.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();

        ((TabLayout) activity.findViewById(R.id.search_tabs)).getTabAt(0).select();
        // Tab 0 is the user search, page f0; its single result is the owner account.
        final Fragment users = search(activity, "f0", "olivia");
        assertEquals(List.of("owner"), rows(users, R.id.username));
        row(users, 0).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("user_detail") != null);
        final Fragment user = shown(activity, R.id.impersonate_frame);
        System.out.println("User devices: " + rows(user, R.id.system_name));
        assertTrue(rows(user, R.id.system_name).contains("Home"));

        // The drawer's About opens its tabs.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.about));
        // The About item starts AboutActivity; the started intent is built into a real activity
        // here.
        final AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        final TabLayout tabs = about.findViewById(R.id.about_tabs);
        System.out.println("About tabs: " + tabs.getTabAt(0).getText() + ", " + tabs.getTabAt(1).getText());
        assertEquals(2, tabs.getTabCount());
        assertEquals(2, ((ViewPager2) about.findViewById(R.id.viewpager)).getAdapter().getItemCount());
        // Idling lets ViewPager2 attach its first page, whose tag f0 the next line needs.
        shadowOf(Looper.getMainLooper()).idle();
        // Relies on the version text being the first child of the page's root view group.
        final String version = ((TextView) ((ViewGroup) about.getSupportFragmentManager().findFragmentByTag("f0").getView()).getChildAt(0)).getText().toString();
        System.out.println("About: " + version);
        // The expected text is the about_version format with the app name and version string 1.0.
        assertEquals(about.getString(R.string.about_version, about.getString(R.string.app_name), "1.0"), version);

        // The request goes to the stand-in; its status shows and the banner counts down.
        user.getView().findViewById(R.id.impersonate).performClick();
        // Sends the request and checks the pending status text shown in the new status dialog.
        final Dialog status = send(activity);
        System.out.println("Request: " + text(status.getWindow().getDecorView(), R.id.request_status));
        assertEquals(activity.getString(R.string.request_pending), text(status.getWindow().getDecorView(), R.id.request_status));
        final View banner = activity.findViewById(R.id.banner_frame_wrapper);
        // The wait ends once the banner is visible and its timer text begins with 1.
        await(() -> banner.getVisibility() == View.VISIBLE && text(banner, R.id.banner_timer).startsWith("1"));
        final String first = text(banner, R.id.banner_timer);
        // A real 1.1 s sleep lets the wall clock move past a second, so the next wait can see the
        // timer text change.
        Thread.sleep(1100);
        await(() -> !text(banner, R.id.banner_timer).equals(first));
        System.out.println("Banner: " + first + " then " + text(banner, R.id.banner_timer));

        // Unanswered for 30 s it times out and is withdrawn on the stand-in; "request again" starts over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        final View statusView = status.getWindow().getDecorView();
        // The cancel button is enabled again only once the request has reached an end state, here
        // the timeout.
        await(() -> status.findViewById(R.id.cancel).isEnabled());
        System.out.println("Request: " + text(statusView, R.id.request_status) + ", offers " + text(statusView, R.id.send_request));
        assertEquals(activity.getString(R.string.request_timeout), text(statusView, R.id.request_status));
        // Asks the service directly for a new request for u-owner with 0, and requires its JSON
        // reply to carry no errors object.
        assertEquals(null, new JSONObject(AlulaRequest.requestImpersonation("u-owner", 0)).optJSONObject("errors"));
        status.findViewById(R.id.send_request).performClick();

        // The owner denies the next request over the stand-in's REST, as its own client would; it shows.
        final Dialog denied = send(activity);
        answer(4);
        // Both the denied text and an enabled cancel button are needed before the next request is
        // started.
        await(() -> text(denied.getWindow().getDecorView(), R.id.request_status).equals(activity.getString(R.string.request_denied))
                && denied.findViewById(R.id.cancel).isEnabled());
        System.out.println("Request: " + text(denied.getWindow().getDecorView(), R.id.request_status));

        // Granted, "Impersonate now" acts as the owner with the request's token and opens its home as sign-in does.
        denied.findViewById(R.id.send_request).performClick();
        // The third request; answer(1) grants it, and the dialog's send button relabels to
        // impersonate_now.
        final Dialog granted = send(activity);
        answer(1);
        await(() -> text(granted.getWindow().getDecorView(), R.id.send_request).equals(activity.getString(R.string.impersonate_now)));
        // Turned, the screen keeps the granted request: no timeout withdraws it.
        final ImpersonateActivity turned = dealer.recreate().get();
        // The recreated screen is idled past the same 31 s that timed out the first request; the
        // check after this shows the grant survived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The status dialog is found again by its tag in the recreated activity's fragment
        // manager.
        final Dialog restored = ((DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("awaiting_response")).getDialog();
        assertEquals(turned.getString(R.string.impersonate_now), text(restored.getWindow().getDecorView(), R.id.send_request));
        restored.findViewById(R.id.send_request).performClick();
        // Impersonating finishes this screen and starts the sign-in flow as the owner.
        await(turned::isFinishing);
        // Pausing the old screen before building the next, and stopping and destroying it after,
        // follows the order Android uses when one activity replaces another.
        dealer.pause();
        final LoginActivity start = Robolectric.buildActivity(LoginActivity.class, shadowOf(turned).getNextStartedActivity()).setup().get();
        // The login screen in turn starts MainActivity, as a normal sign-in does.
        final MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        dealer.stop().destroy();
        await(() -> home.getSupportFragmentManager().findFragmentByTag("systems") != null);
        final List<String> systems = rows(home.getSupportFragmentManager().findFragmentByTag("systems"), R.id.system_name);
        System.out.println("Impersonating owner, systems: " + systems);
        // Compared as sets, so the order of the rows does not matter; the owner's three systems
        // must all be listed.
        assertEquals(Set.of("Cabin", "Home", "Shop"), Set.copyOf(systems));

        // The banner counts the hour's session down; its dismiss hides it.
        final View session = home.findViewById(R.id.banner_frame);
        // A timer starting with 59: means the session banner shows just under an hour left.
        await(() -> session.getVisibility() == View.VISIBLE && text(session, R.id.banner_timer).startsWith("59:"));
        System.out.println("Session banner: " + text(session, R.id.banner_timer));
        session.findViewById(R.id.banner_dismiss).performClick();
        // The dismiss click hides the banner at once, so no wait is needed.
        assertEquals(View.GONE, session.getVisibility());
    }

    @Test
    public void contactDealerShowsTheDealerOnFirstOpen() throws Exception {
        // Signed in as the owner, the add_camera menu item opens SetupCameraActivity with its code
        // dialog.
        final MainActivity main = signIn(MainActivity.class, "owner", "owner-pass").get();
        shadowOf(main).clickMenuItem(R.id.add_camera);
        final SetupCameraActivity setup = Robolectric.buildActivity(SetupCameraActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final AlertDialog code = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.qr_string)).setText("alula E1F2A3B44 OTHERS");
        // The code typed before this names a camera already provisioned to another account.
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Another account's camera: the snackbar offers the dealer, whose details show at once.
        final View decor = setup.getWindow().getDecorView();
        // Waits until the snackbar exists and shows the camera_provisioned_to_others text.
        await(() -> decor.findViewById(com.google.android.material.R.id.snackbar_text) != null && text(decor,
                com.google.android.material.R.id.snackbar_text).equals(setup.getString(R.string.camera_provisioned_to_others)));
        // The snackbar action starts DealerInfoActivity for the owner's dealer.
        decor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        final DealerInfoActivity dealer = Robolectric.buildActivity(DealerInfoActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        // The details are the first child of the activity's content view; they fill in
        // asynchronously, hence the wait for children.
        final ViewGroup details = (ViewGroup) ((ViewGroup) dealer.findViewById(android.R.id.content)).getChildAt(0);
        await(() -> details.getChildCount() > 0);
        System.out.println("Dealer: " + ((TextView) details.getChildAt(0)).getText() + ", " + ((TextView) details.getChildAt(1)).getText());
        // The first text in the details is the dealer's name.
        assertEquals("Dealer Security", ((TextView) details.getChildAt(0)).getText().toString());
    }

    @Test
    public void settingsAreStoredAndSentAndAWrongPasswordIsRefused() throws Exception {
        final MainActivity main = signIn(MainActivity.class, "owner", "owner-pass").get();
        shadowOf(main).clickMenuItem(R.id.settings);
        // The settings screen is a PreferenceFragmentCompat placed in main_frame.
        final PreferenceFragmentCompat settings = (PreferenceFragmentCompat) shown(main, R.id.main_frame);

        // The background time, for this user only.
        settings.findPreference("background_duration").callChangeListener(120);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // callChangeListener runs the preference's listener without changing its value. The
        // negative button picks the choice whose saved JSON shows inherited false with value 120.
        await(() -> AlulaRequest.getAccountPreferences("u-owner").contains("\"background_duration\":{\"inherited\":false,\"value\":120}"));
        // The new value is also stored locally for the signed-in user.
        assertEquals(120, Persistence.getBackgroundDuration());

        // Validate on resume: a wrong password is refused, the right one asks whom it is for.
        settings.findPreference("validate_on_resume").callChangeListener(true);
        // Turning validate_on_resume on first asks for the account password.
        final Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.password)).setText("wrong");
        ((AlertDialog) password).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the login check, after which a new password dialog replaces the first one.
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog again = ShadowDialog.getLatestDialog();
        assertNotEquals(password, again);
        System.out.println("Wrong password: " + ((EditText) again.findViewById(R.id.password)).getError());
        assertEquals(main.getString(R.string.error_incorrect_login), ((EditText) again.findViewById(R.id.password)).getError().toString());
        // The refused password leaves the setting off in local storage.
        assertFalse(Persistence.getValidateOnResume());
        ((EditText) again.findViewById(R.id.password)).setText("owner-pass");
        ((AlertDialog) again).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the right password a second dialog asks whom the setting is for. Its positive
        // button gives inherited true in the saved account preferences.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> AlulaRequest.getAccountPreferences("u-owner").contains("\"validate_on_resume\":{\"inherited\":true,\"value\":true}"));
        assertTrue(Persistence.getValidateOnResume());

        // Turned off while the service is out of reach, it stays on, on screen and as stored.
        System.setProperty("telvilix.server", "https://localhost:1");
        // With the server property set to localhost port 1 just before, this change is sent where
        // nothing answers, so the send fails.
        settings.findPreference("validate_on_resume").callChangeListener(false);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password)).setText("owner-pass");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the failed send the switch is put back to checked, and the stored value stays
        // true.
        await(() -> ((SwitchPreference) settings.findPreference("validate_on_resume")).isChecked());
        assertTrue(Persistence.getValidateOnResume());
    }

    @Test
    public void aSubUserChangesAnOwnSettingAndAFailedSendKeepsTheStoredOne() throws Exception {
        // Signed in as the sub user, whose settings the owner may lock.
        final MainActivity main = signIn(MainActivity.class, "sub", "sub-pass").get();
        // The owner has not set Sam's background time for all users, so he may change it.
        Persistence.setInherited("background_duration", false);
        shadowOf(main).clickMenuItem(R.id.settings);
        final PreferenceFragmentCompat settings = (PreferenceFragmentCompat) shown(main, R.id.main_frame);
        final SeekBarPreference duration = settings.findPreference("background_duration");
        // The slider is enabled only because the setting was marked not inherited just before.
        assertTrue(duration.isEnabled());
        // callChangeListener returns true only when the listener accepts the value; setValue then
        // mirrors what the preference does after a drag.
        if (duration.callChangeListener(45)) {
            duration.setValue(45);
        }
        // The accepted value is saved to the sub user's own account preferences with inherited
        // false.
        await(() -> AlulaRequest.getAccountPreferences("u-sub").contains("\"background_duration\":{\"inherited\":false,\"value\":45}"));
        assertEquals(45, Persistence.getBackgroundDuration());

        // With the service out of reach the slider goes back, and so does the stored time.
        System.setProperty("telvilix.server", "https://localhost:1");
        if (duration.callChangeListener(30)) {
            duration.setValue(30);
        }
        // The listener's failure path resets the slider from 30 back to the last accepted 45, and
        // the stored time keeps 45.
        await(() -> duration.getValue() == 45);
        assertEquals(45, Persistence.getBackgroundDuration());
    }

    @Test
    public void notificationsListShowsTheStandInsNotifications() throws Exception {
        final MainActivity main = signIn(MainActivity.class, "owner", "owner-pass").get();
        shadowOf(main).clickMenuItem(R.id.notifications);
        // The notifications item shows a CustomListFragment in main_frame.
        final CustomListFragment list = (CustomListFragment) shown(main, R.id.main_frame);
        // names and statuses are read from the same laid-out rows, so an index in one matches the
        // same row in the other.
        final List<String> names = rows(list, R.id.name);
        System.out.println("Notifications: " + names + " " + rows(list, R.id.status));
        assertEquals(main.getString(R.string.notifications_off), rows(list, R.id.status).get(names.indexOf("Home")));

        // onRefresh reloads the list from the service; the wait below needs the Home row's status
        // to become notifications_on.
        list.onRefresh();
        await(() -> rows(list, R.id.status).get(names.indexOf("Home")).equals(main.getString(R.string.notifications_on)));
        System.out.println("Notifications after a refresh: " + rows(list, R.id.status));
    }

    @Test
    public void monitoringActivationMovesOnWhenTheStandInSendsTheEvent() throws Exception {
        final MainActivity main = signIn(MainActivity.class, "sub", "sub-pass").get();
        // Waits for the socket to subscribe to the panel first, so the event the service sends for
        // it can reach the app.
        await(() -> SharedWebSocket.getInstance().isSubscribedToDevice("AW0004D5E6F7"));
        // Selecting the panel and idling lets its menu include the activate_monitoring item
        // clicked next.
        main.onSystemSelected("AW0004D5E6F7");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.activate_monitoring);
        final Intent setup = shadowOf(main).getNextStartedActivity();
        final AlderSetupActivity activity = Robolectric.buildActivity(AlderSetupActivity.class, setup).setup().get();
        // The setup screen shows MonitoringCallbackFragment in content_detail only after the
        // monitoring event arrives.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_detail) instanceof MonitoringCallbackFragment);
        System.out.println("Monitoring: activated, callback step shown");
    }
}
