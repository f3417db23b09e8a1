/*
 * Runs the app end to end under Robolectric: each test signs in, opens the Home panel on its
 * dashboard tab, then works dialogs, lists and menus as a user would and checks what the lists,
 * the database and the preferences hold. setUp starts Host and clears all groups, and tearDown
 * clears them again before stopping Host, so every test begins with no tags and with the favorites
 * suggestion marked declined. The helpers walk view trees to find views and read row texts, and
 * await polls a condition until it holds. pick and name act on whichever dialog ShadowDialog
 * reports as latest, so each call must follow the click that opens that dialog.
 */
package com.telvilix.fragments.panels.helix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvilix.App;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.GroupItemListActivity;
import com.telvilix.activities.LoginActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.SceneActivity;
import com.telvilix.adapters.GroupItemsCursorAdapter;
import com.telvilix.content.DatabaseHelper;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.TaggedItemType;
import com.telvilix.fragments.panels.helix.dashboard.DashboardItemListFragment;
import com.telvilix.fragments.panels.helix.devices.DeviceUserListFragment;
import com.telvilix.fragments.panels.helix.groups.GroupPickerDialogFragment;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.util.Persistence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The panel's dashboard, its groups and a lock's user codes, in the running app against the
 * stand-in cloud service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class DashboardTest {

    /**
     * Device id used both as device_id_fkey in the queries and as the key of the favorites
     * preferences.
     */
    private static final String PANEL = "HX0001A2B3C4";

    /**
     * Marking the suggestion declined keeps its one-time dialog from opening in tests that don't
     * expect it; only the first test sets it back to false. The added flag starts false so that
     * test can see it turn true.
     */
    @Before
    public void setUp() throws Exception {
        Host.start();
        clearGroups();
        Persistence.saveDeclinedFavorites(PANEL, true);
        Persistence.saveFavoritesAdded(PANEL, false);
    }

    /** The database and the preferences outlive a test: each starts and ends without groups. */
    private static void clearGroups() {
        // Deleting tagged_items and tags removes every group, resetting each tags column to '[]'
        // drops references to the deleted tags, and nulling state_data makes device states appear
        // only after a refresh asks for them.
        for (String sql : new String[]{"DELETE FROM tagged_items", "DELETE FROM tags", "UPDATE helix_zones SET tags = '[]'",
                "UPDATE zwave_devices SET tags = '[]', state_data = NULL", "UPDATE helix_scenes SET tags = '[]'", "UPDATE devices SET tags = '[]'"}) {
            // execSQL runs one statement per call, hence the loop.
            DatabaseHelper.getInstance().getWritableDatabase().execSQL(sql);
        }
    }

    @After
    public void tearDown() {
        // Groups are cleared while Host is still running, mirroring setUp's order.
        clearGroups();
        Host.stop();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Every wait in the tests goes through here, so the duration handed to Host.await is set
        // in one place.
        Host.await(condition, Duration.ofMillis(100));
    }

    private static int count(android.net.Uri uri, String selection, String... args) {
        // Selection args bind to the "?" placeholders in order; try-with-resources closes the
        // cursor once it is counted.
        try (Cursor cursor = App.getInstance().getContentResolver().query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /** The texts of the rows of a list, each row's TextViews joined. */
    private static List<String> rows(RecyclerView list) {
        // A null list yields an empty result rather than throwing, so await conditions can run
        // before the list exists.
        final List<String> rows = new ArrayList<>();
        // Only attached children are read, so a row not laid out is missing; the class's
        // 800dp-tall configuration leaves room for the rows the tests expect.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    /**
     * Reads a view's text depth first: a TextView gives its own text, a ViewGroup its children's
     * texts in order.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        final StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final String child = texts(((ViewGroup) view).getChildAt(i));
            // A space goes only between two non-empty pieces: children "Front Door", "" and
            // "Closed" give "Front Door Closed", with no doubled space for the empty one.
            text.append(text.length() > 0 && !child.isEmpty() ? " " : "").append(child);
        }
        return text.toString();
    }

    /**
     * Pre-order search that returns the root itself if it matches, otherwise the first match among
     * descendants, or null when none is found.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            final T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The dashboard's view, once its tab (Favorites) shows. */
    private static View section(MainActivity main) {
        // Returns null until the panel fragment exists and its frame holds a
        // DashboardItemListFragment, which lets await use it as a readiness check.
        final Fragment panel = main.getSupportFragmentManager().findFragmentByTag("panel");
        final Fragment section = panel == null ? null : panel.getChildFragmentManager().findFragmentById(R.id.panel_frame);
        return section instanceof DashboardItemListFragment ? section.getView() : null;
    }

    private static void showDashboard(MainActivity main) throws Exception {
        final Fragment panel = main.getSupportFragmentManager().findFragmentByTag("panel");
        // The tabs live inside the panel's view, so that view must exist before they can be looked
        // up.
        await(() -> panel.getView() != null);
        final TabLayout tabs = panel.getView().findViewById(R.id.panel_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // getText is a CharSequence, hence contentEquals against the Favorites string;
            // selecting the tab loads the dashboard fragment into the panel frame.
            if (main.getString(R.string.favorites).contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        await(() -> dashboard(main) != null);
    }

    private static RecyclerView dashboard(MainActivity main) {
        // section is looked up afresh on each call, so a recreated fragment is picked up.
        return section(main) == null ? null : section(main).findViewById(R.id.list);
    }

    /** Signs in as the owner and opens the Home panel, whose first tab is the dashboard. */
    private static MainActivity openHome() throws Exception {
        // Starts a fresh LoginActivity, with reLogin set, on which the owner's credentials are
        // typed.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("reLogin", true)).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("owner");
        ((EditText) login.findViewById(R.id.password)).setText("owner-pass");
        login.findViewById(R.id.sign_in).performClick();
        // Login finishes once sign-in succeeds, and the activity it started is then built as
        // MainActivity.
        await(login::isFinishing);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        main.onSystemSelected(PANEL);
        // The panel's six partition-0 zones and four Z-Wave devices with a generic type must be
        // stored before the pickers can list them by name.
        await(() -> count(HelixZonesTable.CONTENT_URI, "device_id_fkey = ? AND partition_index_fkey = 0", PANEL) == 6
                && count(ZWaveDevicesTable.CONTENT_URI, "device_id_fkey = ? AND generic_type IS NOT NULL", PANEL) == 4
                && main.getSupportFragmentManager().findFragmentByTag("panel") != null);
        showDashboard(main);
        return main;
    }

    /** In the item picker of a group: picks a kind of item, then checks or unchecks the named items. */
    private static void pick(int kind, String... names) throws Exception {
        final AlertDialog kinds = (AlertDialog) ShadowDialog.getLatestDialog();
        // The kind is a list position, passed as both position and id; here positions 1, 2 and 3
        // give the zones, devices and scenes seen on the dashboard.
        kinds.getListView().performItemClick(null, kind, kind);
        await(() -> ShadowDialog.getLatestDialog() != kinds);
        final Dialog items = ShadowDialog.getLatestDialog();
        final RecyclerView list = find(items.getWindow().getDecorView(), RecyclerView.class);
        for (String name : names) {
            // Each named row is awaited, then clicked to toggle it; the index comes from the row
            // texts, so a name must match a row's whole text exactly.
            await(() -> rows(list).contains(name));
            list.getChildAt(rows(list).indexOf(name)).performClick();
        }
        items.dismiss();
    }

    /** Types the name into the latest dialog, a group's name, and confirms it. */
    private static AlertDialog name(String name) {
        // Takes the first EditText in the latest dialog and confirms with the positive button; the
        // dialog is returned so callers can wait for the next one.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void theDashboardSuggestsFavoritesAndShowsThoseChosen() throws Exception {
        // Unlike the other tests, this one lets the one-time suggestion show.
        Persistence.saveDeclinedFavorites(PANEL, false);
        final MainActivity main = openHome();
        final View section = section(main);
        await(() -> ((TextView) section.findViewById(R.id.empty)).getVisibility() == View.VISIBLE);
        System.out.println("Dashboard: " + texts(section.findViewById(R.id.empty)) + ", button " + texts(section.findViewById(R.id.add_button)));

        // The one-time suggestion; OK opens the item picker of the Favorites group.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        final AlertDialog suggestion = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Suggestion: " + texts(suggestion.getWindow().getDecorView()));
        // The declined flag is already set while the suggestion is showing, so it is not offered
        // again on this panel.
        assertTrue(Persistence.declinedFavorites(PANEL));
        suggestion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() != suggestion);
        pick(1, "Front Door", "Garage Door");
        section.findViewById(R.id.add_button).performClick();
        pick(2, "Front Door Lock");
        section.findViewById(R.id.add_button).performClick();
        pick(3, "Good Night");
        await(() -> rows(dashboard(main)).size() == 4);
        System.out.println("Dashboard: " + rows(dashboard(main)));
        // Rows come in kind order, zones then devices then scenes, each with its state text.
        assertEquals(List.of("Front Door Closed", "Garage Door Closed", "Front Door Lock Lock", "Good Night On"), rows(dashboard(main)));
        dashboard(main).getChildAt(3).performClick();
        final Intent scene = shadowOf(main).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), scene.getComponent().getClassName());
        // The fourth row is the Good Night scene; clicking it starts SceneActivity with scene id
        // 0.
        assertEquals(0, scene.getIntExtra(SceneActivity.EXTRA_SCENE_ID, -1));

        // Where no suggestion was shown yet, a dashboard with items is recorded for its panel.
        Persistence.saveDeclinedFavorites(PANEL, false);
        final Fragment panel = main.getSupportFragmentManager().findFragmentByTag("panel");
        // Selecting the panel again replaces its fragment; the wait below ensures the new one is
        // used.
        main.onSystemSelected(PANEL);
        await(() -> main.getSupportFragmentManager().findFragmentByTag("panel") != panel);
        showDashboard(main);
        // The reloaded dashboard, already holding items while no suggestion is marked shown, sets
        // the added flag.
        await(() -> Persistence.wereFavoritesAdded(PANEL) && rows(dashboard(main)).size() == 4);

        // Row ids are the tagged_items rows, which the drag-to-reorder writes sort_order to.
        final Cursor shown = ((GroupItemsCursorAdapter) dashboard(main).getAdapter()).getCursor();
        final List<Long> ids = new ArrayList<>();
        for (shown.moveToFirst(); !shown.isAfterLast(); shown.moveToNext()) {
            ids.add(shown.getLong(shown.getColumnIndexOrThrow("_id")));
        }
        // instr gives each type's position in the string: CAMERA 1, ZONE 8, DEVICE 13, SCENE 20,
        // GROUP 26. Ordering by it and then by _id must reproduce the adapter's order row for row.
        try (Cursor tagged = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT _id FROM tagged_items WHERE device_id_fkey = ? ORDER BY instr('CAMERA ZONE DEVICE SCENE GROUP', item_type), _id", new String[]{PANEL})) {
            for (int i = 0; tagged.moveToNext(); i++) {
                // An extra tagged row beyond the shown ids would make ids.get throw.
                assertEquals(tagged.getLong(0), (long) ids.get(i));
            }
        }
    }

    @Test
    public void aNewGroupListsItsItemsAndLosesOneTakenOut() throws Exception {
        final MainActivity main = openHome();
        shadowOf(main).clickMenuItem(R.id.new_group);
        final AlertDialog doors = name("Doors");
        // Naming the group opens its item picker, a different dialog from the name prompt.
        await(() -> ShadowDialog.getLatestDialog() != doors);
        pick(1, "Front Door", "Back Door");
        // A group shows on the dashboard as one row with its name alone.
        await(() -> rows(dashboard(main)).equals(List.of("Doors")));

        // The menu still acts on Favorites: a second new group is filed there, not in Doors.
        shadowOf(main).clickMenuItem(R.id.new_group);
        final AlertDialog lights = name("Lights");
        await(() -> ShadowDialog.getLatestDialog() != lights);
        // Closing the picker with nothing picked leaves Lights empty, yet it still appears as a
        // group.
        ShadowDialog.getLatestDialog().dismiss();
        await(() -> rows(dashboard(main)).equals(List.of("Doors", "Lights")));
        System.out.println("Dashboard: " + rows(dashboard(main)));

        dashboard(main).getChildAt(0).performClick();
        final Intent open = shadowOf(main).getNextStartedActivity();
        // The group row's click starts an intent that is built here as GroupItemListActivity.
        final GroupItemListActivity group = Robolectric.buildActivity(GroupItemListActivity.class, open).setup().get();
        final RecyclerView items = group.findViewById(R.id.list);
        await(() -> rows(items).size() == 2);
        System.out.println(group.getSupportActionBar().getTitle() + ": " + rows(items));
        assertEquals(List.of("Front Door Closed", "Back Door Open"), rows(items));

        // Back Door's group picker (its zone menu's Groups) takes it out of the group.
        final GroupPickerDialogFragment picker = new GroupPickerDialogFragment();
        picker.setDeviceId(PANEL);
        // Item 1 of type ZONE is the Back Door zone in this panel's data.
        picker.setItemId(1);
        picker.setItemType(TaggedItemType.ZONE);
        picker.show(group.getSupportFragmentManager(), "groups");
        // Runs the main-thread work that shows the picker dialog before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView groups = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
        // Doors is checked for this zone, so clicking it unchecks it and removes the zone from the
        // group.
        groups.getChildAt(rows(groups).indexOf("Doors")).performClick();
        await(() -> rows(items).size() == 1);
        System.out.println(group.getSupportActionBar().getTitle() + ": " + rows(items));
        assertEquals(List.of("Front Door Closed"), rows(items));

        // A rename on the group's screen shows in its toolbar.
        shadowOf(group).clickMenuItem(R.id.rename_group);
        name("Front doors");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Front doors", group.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aDevicesRowShowsItsStoredStateAndFollowsIt() throws Exception {
        final MainActivity main = openHome();
        section(main).findViewById(R.id.add_button).performClick();
        pick(2, "Front Door Lock", "Porch Light", "Hall Dimmer", "Hall Thermostat");
        await(() -> rows(dashboard(main)).size() == 4);

        // A refresh (the swipe) asks each device for its state, which its row shows once stored.
        final Fragment panel = main.getSupportFragmentManager().findFragmentByTag("panel");
        ((DashboardItemListFragment) panel.getChildFragmentManager().findFragmentById(R.id.panel_frame)).onRefresh();
        final List<String> stored = List.of("Front Door Lock Locked", "Porch Light Off", "Hall Dimmer 40%", "Hall Thermostat On");
        await(() -> rows(dashboard(main)).equals(stored));
        System.out.println("Dashboard: " + rows(dashboard(main)));

        // The light switched on at the panel: its row follows.
        SharedWebSocket.getInstance().requestZwaveSwitchBinaryStateChange(PANEL, 3, true);
        await(() -> rows(dashboard(main)).get(1).equals("Porch Light On"));
        System.out.println("Dashboard: " + rows(dashboard(main)));
    }

    @Test
    public void aLocksCodesAreListedAddedAndDeleted() throws Exception {
        final MainActivity main = openHome();
        section(main).findViewById(R.id.add_button).performClick();
        pick(2, "Front Door Lock");
        await(() -> rows(dashboard(main)).size() == 1);
        dashboard(main).getChildAt(0).performClick();
        // Clicking the lock's row replaces the main frame with its user-code list.
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof DeviceUserListFragment);
        final DeviceUserListFragment lock = (DeviceUserListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        final RecyclerView codes = lock.requireView().findViewById(R.id.list);
        final View add = lock.requireView().findViewById(R.id.add_user);
        // The add button is awaited too, since it only becomes visible once the codes have loaded.
        await(() -> rows(codes).size() == 2 && add.getVisibility() == View.VISIBLE);
        System.out.println("Codes: " + rows(codes));
        assertEquals(List.of("User 1 2468", "User 2 1357"), rows(codes));

        // The code must be 4 to 10 characters long.
        add.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        final EditText code = input.findViewById(R.id.text_input_box);
        // Two characters is below the minimum of four, so the positive button stays disabled.
        code.setText("12");
        assertFalse(input.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        code.setText("5555");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> rows(codes).contains("User 3 5555"));
        System.out.println("Codes: " + rows(codes));

        // Clicking the first row selects User 1, the code that the delete menu item and its
        // confirmation then remove.
        codes.getChildAt(0).performClick();
        lock.onMenuItemClick(new RoboMenuItem(R.id.delete_code));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> rows(codes).equals(List.of("User 2 1357", "User 3 5555")));
        System.out.println("Codes: " + rows(codes));
    }
}
