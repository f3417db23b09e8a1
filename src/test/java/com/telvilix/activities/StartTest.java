/*
 * Runs sign-in and session flows end to end under Robolectric, with Host starting a fresh
 * CloudStub server and process for each test. The first test checks the login screen's field
 * errors, then signs in as the owner and follows the systems list into the panel screen. It arms
 * the panel over the shared web socket and switches to a keypad panel. The second test ends a
 * session once through a rejected token and once through logout. signIn only returns the intent
 * that login started and leaves the caller to build the home screen.
 */
package com.telvilix.activities;

import static com.telvilix.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.App;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app as a person starts it, in Robolectric against the stand-in cloud service: sign in, pick
 * a system, watch its panel; each screen's content is logged. A 401 and a logout end the session.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * The launcher start after a logout: the database and the token are process-wide, so an
     * earlier test's session would otherwise still be signed in.
     */
    private static Intent signedOut() {
        return new Intent().putExtra("reLogin", true);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Signs in on the login screen and returns the home screen it opens. */
    private static Intent signIn(Intent start, String username, String password) throws Exception {
        // The login screen starts from the given intent, so a caller can pass signedOut or an
        // intent the app itself started.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
        // The login screen finishes once it has started the next screen, which marks a successful
        // sign-in.
        await(login::isFinishing);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void signsInPicksASystemAndShowsItsPanelFromTheLiveLink() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signedOut()).setup().get();
        final EditText password = login.findViewById(R.id.password);
        login.findViewById(R.id.sign_in).performClick();
        // The empty-field error is read right after the click, with no wait.
        final CharSequence emptyError = ((EditText) login.findViewById(R.id.username)).getError();
        System.out.println("Sign-in, empty fields: " + emptyError);
        assertEquals(login.getString(R.string.error_field_required), emptyError.toString());

        ((EditText) login.findViewById(R.id.username)).setText("owner");
        password.setText("wrong");
        login.findViewById(R.id.sign_in).performClick();
        // A wrong password needs the server's answer, so the error is polled for.
        await(() -> password.getError() != null);
        System.out.println("Sign-in, wrong password: " + password.getError());
        assertEquals(login.getString(R.string.error_incorrect_login), password.getError().toString());
        // After the refusal the login screen stays open.
        assertFalse(login.isFinishing());

        final Intent home = signIn(signedOut(), "owner", "owner-pass");
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();

        final List<String> systems = new ArrayList<>();
        // Polls until exactly three rows are laid out, rebuilding the names each round.
        await(() -> {
            final Fragment list = main.getSupportFragmentManager().findFragmentByTag("systems");
            final RecyclerView rows = list == null || list.getView() == null ? null : list.getView().findViewById(R.id.list);
            systems.clear();
            for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
                systems.add(text(rows.getChildAt(i), R.id.system_name));
            }
            return systems.size() == 3;
        });
        System.out.println("Systems: " + systems);
        // Comparing HashSets ignores the order in which the rows are listed.
        assertEquals(new HashSet<>(Arrays.asList("Cabin", "Home", "Shop")), new HashSet<>(systems));

        final RecyclerView rows = main.getSupportFragmentManager().findFragmentByTag("systems").getView().findViewById(R.id.list);
        // Cabin's keypad reads NOT READY: it is listed as disarmed, as its lights show.
        final ImageView cabin = rows.getChildAt(systems.indexOf("Cabin")).findViewById(R.id.status);
        await(() -> shadowOf(cabin.getDrawable()).getCreatedFromResId() == R.drawable.disarm);
        rows.getChildAt(systems.indexOf("Home")).performClick();
        // The fragment under the tag "panel" must show Home's name before its views are read.
        await(() -> {
            final Fragment panel = main.getSupportFragmentManager().findFragmentByTag("panel");
            return panel != null && panel.getView() != null && text(panel.getView(), R.id.system_name).equals("Home");
        });
        final View panel = main.getSupportFragmentManager().findFragmentByTag("panel").getView();
        final ImageView status = panel.findViewById(R.id.status);
        // The icon must be both visible and the disarm drawable, which is the state the panel
        // shows before arming.
        await(() -> status.getVisibility() == View.VISIBLE
                && shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.disarm);
        System.out.println("Panel: " + text(panel, R.id.system_name) + ", " + text(panel, R.id.system_mac) + ", disarmed");

        // Armed away on the panel (forced: the back door is open), the header follows.
        SharedWebSocket.getInstance().requestSetPartitionArmingLevelWithPin("HX0001A2B3C4", ArmingLevel.LEVEL_4,
                false, false, false, true, "1234", 0);
        // The arming request is sent on the shared web socket, not through the screen, and the
        // status icon is polled until it shows away.
        await(() -> shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.away);
        System.out.println("Panel: " + text(panel, R.id.system_name) + ", armed away");

        // A legacy keypad panel shows its keypad's display.
        main.onSystemSelected("KP0009C8B7");
        await(() -> {
            final Fragment legacy = main.getSupportFragmentManager().findFragmentByTag("panel");
            return legacy.getView() != null && legacy.getView().findViewById(R.id.keypad_display).getVisibility() == View.VISIBLE;
        });
        final View legacy = main.getSupportFragmentManager().findFragmentByTag("panel").getView();
        System.out.println("Panel: " + text(legacy, R.id.system_name) + ", keypad: " + text(legacy, R.id.keypad_display));
        assertEquals("Cabin", text(legacy, R.id.system_name));
        // A keypad panel hides the panel tabs.
        assertEquals(View.GONE, legacy.findViewById(R.id.panel_tabs).getVisibility());
    }

    @Test
    public void a401AndALogoutReturnToTheLoginScreen() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn(signedOut(), "owner", "owner-pass")).setup().get();
        // The stored token is overwritten with one the server does not accept, so the next request
        // is refused with a 401.
        SharedHttpClient.getInstance().getToken().set("not-a-token", null, 3600);
        // getSelf runs on the app's executor, not the test thread; the refusal is expected to
        // finish MainActivity and start the login screen.
        App.sMainExecutor.execute(AlulaRequest::getSelf);
        await(main::isFinishing);
        final Intent relogin = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());

        // Signing in again from the intent the 401 started checks that the login screen it opens
        // still works.
        final MainActivity again = Robolectric.buildActivity(MainActivity.class, signIn(relogin, "owner", "owner-pass")).setup().get();
        shadowOf(again).clickMenuItem(R.id.logout);
        await(again::isFinishing);
        final Intent logout = shadowOf(again).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), logout.getComponent().getClassName());
        // Building the login screen from the logout's intent lets it run its start-up before the
        // account is checked; afterwards no API user id remains.
        Robolectric.buildActivity(LoginActivity.class, logout).setup();
        assertEquals(null, AccountUser.getSelf().getApiUserId());
    }
}
