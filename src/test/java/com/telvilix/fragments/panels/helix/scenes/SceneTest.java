/*
 * Robolectric tests that drive the scene screen as a user would. setUp empties the three scene
 * tables and the sync times, signs in through the AlulaRequest/AlulaResponse handlers, opens the
 * main screen on the panel, selects its scenes tab and taps "Good Night", then builds
 * SceneActivity from the intent that tap started. Tests reach the pager's pages through page(): 0
 * holds triggers, 1 conditions and 2 actions. They read a page's shown rows through rows() and add
 * members through picker(), member() and pick(). Every wait polls with Host.await instead of
 * assuming timing, and Host.start in setUp is paired with Host.stop in tearDown.
 */
package com.telvilix.fragments.panels.helix.scenes;

import static com.telvilix.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.telvilix.App;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.SceneActivity;
import com.telvilix.activities.SceneMemberPickerActivity;
import com.telvilix.adapters.TriggersCursorAdapter;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A scene of the stand-in panel, opened from the panel screen: its three lists, and members added
 * through the pickers' wizards and deleted, as the panel reports them back.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {

    /**
     * Serial of the panel opened on the main screen; onSystemSelected is given it.
     */
    private static final String PANEL = "HX0001A2B3C4";

    /**
     * The scene screen built at the end of setUp; page() and picker() both work from it.
     */
    private SceneActivity mScene;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // The database and the last sync time outlive a test in this process: start from the panel.
        for (Uri uri : new Uri[]{HelixScenesTable.CONTENT_URI, HelixSceneTriggersTable.CONTENT_URI, HelixSceneActionsTable.CONTENT_URI}) {
            App.getInstance().getContentResolver().delete(uri, null, null);
        }
        SharedWebSocket.getInstance().clearLastSyncTimes();
        // Login must succeed before self and devices are fetched; a false result fails setup and
        // so every test.
        assertTrue(AlulaResponse.handleLogin(AlulaRequest.login("owner", "owner-pass")));
        AlulaResponse.handleSelf(AlulaRequest.getSelf(), "owner");
        // Devices are written through the content resolver before MainActivity is built.
        AlulaResponse.handleDevices(App.getInstance().getContentResolver(), AlulaRequest.getDevices());
        SharedHttpClient.getInstance().maybeRefreshToken();

        // The panel screen's scenes section opens the first scene.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The panel fragment and its tabs are made asynchronously, so tab() is polled until it
        // stops returning null.
        main.onSystemSelected(PANEL);
        await(() -> tab(main) != null);
        tab(main).select();
        // Once the scenes tab is selected, the panel fragment's child in panel_frame is the scene
        // list; tap() scrolls it until the "Good Night" row shows.
        tap(main.getSupportFragmentManager().findFragmentByTag("panel").getChildFragmentManager().findFragmentById(R.id.panel_frame),
                "Good Night");
        // Under Robolectric the tap only records the intent it starts, so SceneActivity is built
        // from that intent here.
        mScene = Robolectric.buildActivity(SceneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Good Night", mScene.getSupportActionBar().getTitle());
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Gives the tab whose text equals the scenes string, or null while the panel fragment, its
     * view or its tab layout is absent, which lets await poll it; contentEquals compares the
     * String with the tab's CharSequence text.
     */
    private static TabLayout.Tab tab(MainActivity main) {
        final Fragment panel = main.getSupportFragmentManager().findFragmentByTag("panel");
        final TabLayout tabs = panel == null || panel.getView() == null ? null : panel.getView().findViewById(R.id.panel_tabs);
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            if (main.getString(R.string.scenes).contentEquals(tabs.getTabAt(i).getText())) {
                return tabs.getTabAt(i);
            }
        }
        return null;
    }

    /** The shown rows of a list, as "name: detail". */
    private static List<String> rows(Fragment fragment) {
        final List<String> rows = new ArrayList<>();
        // A null fragment or view yields an empty list instead of throwing, so await lambdas can
        // call this before the page is laid out.
        final RecyclerView list = fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Only laid-out children are read, so rows below the visible part of the list are not
            // included.
            final View row = list.getChildAt(i);
            final TextView name = row.findViewById(R.id.name);
            final TextView detail = row.findViewById(R.id.detail);
            // A row without a name view is read as a TextView of its own; otherwise a visible
            // detail is appended, e.g. name "Lock" with detail "Front Door Lock" gives "Lock:
            // Front Door Lock", and a hidden detail gives just "Lock".
            rows.add(name == null ? ((TextView) row).getText().toString()
                    : name.getText() + (detail.getVisibility() == View.VISIBLE ? ": " + detail.getText() : ""));
        }
        return rows;
    }

    /**
     * ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id; with default
     * ids that equals the position, which this lookup relies on after a jump without smooth
     * scrolling.
     */
    private BaseSceneMembersFragment page(int position) throws Exception {
        final Fragment host = mScene.getSupportFragmentManager().findFragmentById(R.id.content_detail);
        ((ViewPager2) host.getView().findViewById(R.id.pager)).setCurrentItem(position, false);
        await(() -> host.getChildFragmentManager().findFragmentByTag("f" + position) != null);
        return (BaseSceneMembersFragment) host.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    /** Scrolls the list down until the row shows, and gives its view. */
    private static View find(Fragment list, String row) throws Exception {
        // Each poll scrolls 100 px further down only while the row is still missing, so the list
        // stops once it appears; rows above the current scroll position are never reached.
        await(() -> {
            if (list.getView() != null && !rows(list).contains(row)) {
                ((RecyclerView) list.getView().findViewById(R.id.list)).scrollBy(0, 100);
            }
            return rows(list).contains(row);
        });
        // The index in rows() is the child index, because rows() reads children in order.
        return ((RecyclerView) list.getView().findViewById(R.id.list)).getChildAt(rows(list).indexOf(row));
    }

    /** Scrolls the list until the row shows, then taps it. */
    private static void tap(Fragment list, String row) throws Exception {
        find(list, row).performClick();
    }

    /** The items of the row menu last shown. */
    private static List<Integer> menu() {
        // The most recent popup window is taken to be the row's menu; its content is a ListView
        // whose adapter items are MenuItems, read here as ids in the order shown.
        final ListView menu = (ListView) shadowOf(App.getInstance()).getLatestPopupWindow().getContentView();
        final List<Integer> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            items.add(((MenuItem) menu.getAdapter().getItem(i)).getItemId());
        }
        return items;
    }

    private ActivityController<SceneMemberPickerActivity> picker(BaseSceneMembersFragment page) throws Exception {
        // Waits for the page to report online and show at least one row before pressing add.
        await(() -> page.mOnline && !rows(page).isEmpty());
        page.mAddButton.performClick();
        // The add button starts the picker for a result; a controller is returned so callers can
        // recreate() it or get() the activity.
        return Robolectric.buildActivity(SceneMemberPickerActivity.class, shadowOf(mScene).getNextStartedActivityForResult().intent).setup();
    }

    /** Scrolls the picker's list down to the member named, and gives its row. */
    private static View member(SceneMemberPickerActivity picker, int name) throws Exception {
        // The picker's list is the fragment in content_detail; the name is a string resource
        // resolved through the picker.
        return find(picker.getSupportFragmentManager().findFragmentById(R.id.content_detail), picker.getString(name));
    }

    /** Taps the member named in the picker's list. */
    private static SceneMemberPickerActivity pick(SceneMemberPickerActivity picker, int name) throws Exception {
        member(picker, name).performClick();
        // Returning the picker lets a call be chained.
        return picker;
    }

    @Test
    public void showsTheScenesTriggersConditionsAndActions() throws Exception {
        // Prefixes expected on page 0 (triggers), 1 (conditions) and 2 (actions); startsWith is
        // used because a row's detail may carry more text.
        final String[][] expected = {{"Every day: ", "User code entered: owner (Olivia)"}, {"Zone closed: Back Door"},
                {"Lock: Front Door Lock", "Turn off: Porch Light"}};
        for (int i = 0; i < 3; i++) {
            final BaseSceneMembersFragment page = page(i);
            final int count = expected[i].length;
            // count is copied to a final local because the lambda cannot capture i or expected[i].
            await(() -> rows(page).size() == count);
            System.out.println("Scene page " + i + ": " + rows(page));
            for (int k = 0; k < expected[i].length; k++) {
                assertTrue(rows(page).get(k).startsWith(expected[i][k]));
            }
        }
    }

    @Test
    public void addsATriggerAndAnActionThroughTheirWizardsNothingForAnUnansweredStep() throws Exception {
        // The conditions picker keeps its title when the screen is made again.
        final SceneMemberPickerActivity conditionPicker = picker(page(1)).recreate().get();
        assertEquals(mScene.getString(R.string.scene_conditions_picker_title), conditionPicker.getSupportActionBar().getTitle());

        // A trigger: every day, at the time asked. The panel's security kinds are offered before it.
        final BaseSceneMembersFragment triggers = page(0);
        final SceneMemberPickerActivity triggerPicker = picker(triggers).get();
        // find() only scrolls downward, so these kinds must appear in this order and above the
        // daily-time entry picked next.
        for (int kind : new int[]{R.string.scene_arming_level, R.string.zone_alarm, R.string.scene_access_code, R.string.troubles,
                R.string.scene_zone_alarm, R.string.scene_zone_open, R.string.scene_zone_closed}) {
            member(triggerPicker, kind);
        }
        pick(triggerPicker, R.string.scene_time_daily);
        // Picking the daily entry opens a time dialog; 7:15 is set and confirmed, which adds the
        // trigger and finishes the picker.
        final TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(triggerPicker.isFinishing());
        // The scene starts with two triggers, so three rows means the new one arrived.
        await(() -> rows(triggers).size() == 3);
        System.out.println("Triggers after adding one: " + rows(triggers));
        // The time reads in the panel's zone (New York), not the phone's.
        assertTrue(rows(triggers).stream().anyMatch(r -> r.startsWith("Every day: 7:15 AM")));

        // An action that activates another scene: the scene asked for is left unanswered once,
        // which adds nothing, then answered. The arming level is offered before it.
        final BaseSceneMembersFragment actions = page(2);
        final SceneMemberPickerActivity actionPicker = picker(actions).get();
        member(actionPicker, R.string.scene_arming_level);
        pick(actionPicker, R.string.scene);
        // Cancelling the scene chooser must leave the picker open with nothing added.
        ShadowDialog.getLatestDialog().cancel();
        assertFalse(actionPicker.isFinishing());
        pick(actionPicker, R.string.scene);
        final AlertDialog scenes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the chooser's list is the scene "Leaving", and clicking it adds the action.
        assertEquals("Leaving", scenes.getListView().getAdapter().getItem(0).toString());
        shadowOf(scenes.getListView()).performItemClick(0);
        assertTrue(actionPicker.isFinishing());
        // Two actions before, so three after the addition.
        await(() -> rows(actions).size() == 3);
        System.out.println("Actions after adding one: " + rows(actions));
        assertTrue(rows(actions).contains("Scene: Leaving"));
    }

    @Test
    public void deletesAnActionAndMakesATriggerIgnoreConditions() throws Exception {
        final BaseSceneMembersFragment actions = page(2);
        await(() -> actions.mOnline && rows(actions).size() == 2);
        // Taps the second action, "Turn off: Porch Light", to open its row menu.
        tap(actions, rows(actions).get(1));
        // An action's menu offers no conditions' choice: that is a trigger's.
        assertEquals(List.of(R.id.delete_item), menu());
        // The menu item is delivered straight to the fragment's handler instead of through the
        // popup's list.
        actions.onMenuItemClick(new RoboMenuItem(R.id.delete_item));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete leaves one action, the lock.
        await(() -> rows(actions).size() == 1);
        System.out.println("Actions after deleting one: " + rows(actions));
        assertTrue(rows(actions).get(0).startsWith("Lock"));

        final SceneTriggersFragment triggers = (SceneTriggersFragment) page(0);
        await(() -> triggers.mOnline && rows(triggers).size() == 2);
        tap(triggers, rows(triggers).get(0));
        // A trigger's menu lists make_unconditional before delete, unlike an action's.
        assertEquals(List.of(R.id.make_unconditional, R.id.delete_item), menu());
        triggers.onMenuItemClick(new RoboMenuItem(R.id.make_unconditional));
        // The list is read again from the panel after two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final TriggersCursorAdapter adapter = (TriggersCursorAdapter) ((RecyclerView) triggers.getView().findViewById(R.id.list)).getAdapter();
        // Waits until adapter positions 0 and 1 are both section headers: the ignoring-conditions
        // one first, then the checking-conditions one.
        await(() -> rows(triggers).size() == 2 && adapter.isSection(0) && adapter.isSection(1));
        assertEquals(mScene.getString(R.string.triggers_ignoring_conditions), adapter.getSectionHeader(0));
        assertEquals(mScene.getString(R.string.triggers_checking_conditions), adapter.getSectionHeader(1));
    }
}
