/*
 * Robolectric tests that use the panel screen's security sections (zones, peripherals, troubles,
 * attention) as a person would. setUp signs in through the LoginActivity form and builds
 * MainActivity from the intent the finished login starts. openSection selects the panel on first
 * use and then the titled tab, and returns the section's RecyclerView once it has rows;
 * choosePartition switches the partition spinner. Rows are read as the visible texts of each row
 * joined with " | ". Row menus are opened through the options button and read from the newest
 * window. Tests check both the shown rows and the provider tables through count(); reload()
 * empties zones and mobile devices and resyncs to show that a change came back from the panel. The
 * h2000dp qualifier gives a very tall screen, so more of each list is laid out as children, which
 * rows() reads.
 */
package com.telvilix.fragments.panels.helix.security;

import static com.telvilix.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvilix.App;
import com.telvilix.Host;
import com.telvilix.R;
import com.telvilix.activities.LoginActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.adapters.ComponentsCursorAdapter;
import com.telvilix.adapters.TroublesCursorAdapter;
import com.telvilix.adapters.viewholders.ComponentViewHolder;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPartitionsTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.content.TagsTable;
import com.telvilix.enums.helix.UiType;
import com.telvilix.network.remote.SharedWebSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The security sections of the stand-in panel's screen, used as a person uses them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SecurityScreensTest {

    /**
     * Serial of the panel used in every test; queries and URIs are built from it.
     */
    private static final String PANEL = "HX0001A2B3C4";

    /**
     * Main screen built once login finishes; panel() and section() look up fragments through it.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // The database and the live link outlive a test: sync this test's panel afresh.
        SharedWebSocket.getInstance().clearLastSyncTimes();
        // Sign-in goes through the login form; the activity finishing marks success, and its next
        // started intent opens the main screen.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("reLogin", true)).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("owner");
        ((EditText) login.findViewById(R.id.password)).setText("owner-pass");
        login.findViewById(R.id.sign_in).performClick();
        await(login::isFinishing);
        mMain = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Opens the panel's section with this title and returns its list once it shows rows. */
    private RecyclerView openSection(int title) throws Exception {
        // The panel is selected only on the first call; its fragment must have a view before its
        // tabs can be read.
        if (panel() == null) {
            mMain.onSystemSelected(PANEL);
            await(() -> panel() != null && panel().getView() != null);
        }
        // The shown section is remembered so a tab change can be detected by the fragment instance
        // changing; an already-selected tab is skipped because that wait expects a different
        // fragment.
        final Fragment shown = section();
        final TabLayout tabs = panel().getView().findViewById(R.id.panel_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (mMain.getString(title).equals(String.valueOf(tabs.getTabAt(i).getText())) && !tabs.getTabAt(i).isSelected()) {
                tabs.getTabAt(i).select();
                await(() -> section() != shown);
            }
        }
        // Waits until the list of the current section has at least one child.
        await(() -> section().getView() != null && list().getChildCount() > 0);
        return list();
    }

    /** Chooses the partition with this name on the panel screen. */
    private void choosePartition(String name) throws Exception {
        final Spinner partitions = panel().getView().findViewById(R.id.panel_partition);
        // The spinner is waited for to become visible before its items are read.
        await(() -> partitions.getVisibility() == View.VISIBLE);
        for (int i = 0; i < partitions.getCount(); i++) {
            // Each spinner item is a Cursor, matched on its "name" column.
            final Cursor partition = (Cursor) partitions.getItemAtPosition(i);
            if (name.equals(partition.getString(partition.getColumnIndexOrThrow("name")))) {
                final Fragment shown = section();
                partitions.setSelection(i);
                // Like a tab change, a partition change is detected by the section fragment being
                // replaced.
                await(() -> section() != shown);
                return;
            }
        }
        // Fails the test when no spinner item has the name.
        throw new AssertionError("No partition " + name);
    }

    private RecyclerView list() {
        // Assumes the current section's view holds a list with id R.id.list.
        return section().getView().findViewById(R.id.list);
    }

    private Fragment section() {
        return panel().getChildFragmentManager().findFragmentById(R.id.panel_frame);
    }

    private Fragment panel() {
        return mMain.getSupportFragmentManager().findFragmentByTag("panel");
    }

    /** Each row's texts joined by " | ", e.g. "Back Door | Open". */
    private static List<String> rows(RecyclerView list) {
        final List<String> rows = new ArrayList<>();
        // Only laid-out children are read, so this is what the screen shows, not the whole
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static String texts(View view) {
        // Texts are collected recursively; a hidden TextView contributes "", and the separator
        // goes only between non-empty parts, so a name "Back Door", a state "Open" and a hidden
        // third text give "Back Door | Open".
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        final StringBuilder out = new StringBuilder();
        // Only TextViews are checked for visibility; a hidden ViewGroup's texts are still
        // collected.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final String text = texts(((ViewGroup) view).getChildAt(i));
            out.append(out.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
        }
        return out.toString();
    }

    /**
     * Gives the first row whose text starts with the name, so "Front Door" matches "Front Door |
     * Closed"; fails with the shown rows when none does.
     */
    private View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + name + " in " + rows(list));
    }

    /** Opens the row's options menu. */
    private ListView openMenu(RecyclerView list, String name) {
        row(list, name).findViewById(R.id.component_options).performClick();
        // The popup is shown only after the main looper runs; the last view added to the window
        // manager is taken as the menu and searched for its ListView.
        shadowOf(Looper.getMainLooper()).idle();
        final List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(mMain.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return find(windows.get(windows.size() - 1), ListView.class);
    }

    /** The position of the item with this title in an open menu. */
    private int item(ListView menu, int title) {
        // Menu entries are compared on their whole text with the resolved title.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (texts(menu.getChildAt(i)).equals(mMain.getString(title))) {
                return i;
            }
        }
        throw new AssertionError("No menu item " + mMain.getString(title));
    }

    private boolean isEnabled(ListView menu, int title) {
        return menu.getChildAt(item(menu, title)).isEnabled();
    }

    /** Picks the menu item with this title from the row's options, once it is enabled. */
    private void choose(RecyclerView list, String name, int title) throws Exception {
        // A one-element array holds the menu because the lambda cannot assign a local; each poll
        // opens the menu again, so an item enabled later is seen, and the last menu opened is the
        // one used.
        final ListView[] menu = new ListView[1];
        await(() -> isEnabled(menu[0] = openMenu(list, name), title));
        final int i = item(menu[0], title);
        // The item is clicked with its child view, its position and the position again as the id,
        // then the looper is run so the choice takes effect.
        menu[0].performItemClick(menu[0].getChildAt(i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that tries children before the view itself, so it gives the first
     * matching descendant in child order and the view only when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /** Types into the dialog on top and presses its OK button. */
    private static void answer(String text) {
        // Assumes the dialog on top is an AlertDialog with a text_input_box field.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_input_box)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int count(Uri uri, String selection, String... args) {
        // try-with-resources closes the cursor; the query is assumed to return non-null.
        try (Cursor cursor = App.getInstance().getContentResolver().query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /** Reloads the panel's zones and mobile devices from the stand-in, as a refresh does. */
    private static void reload() {
        // Both tables are emptied and the sync times cleared before fetching, so rows found
        // afterwards came from the panel rather than being left from before.
        App.getInstance().getContentResolver().delete(HelixZonesTable.CONTENT_URI, null, null);
        App.getInstance().getContentResolver().delete(HelixMobileDevicesTable.CONTENT_URI, null, null);
        SharedWebSocket.getInstance().clearLastSyncTimes();
        // The fetch runs on App.sMainExecutor, so callers must await its results.
        App.sMainExecutor.execute(() -> SharedWebSocket.getInstance().getCurrentHelixData(PANEL));
    }

    @Test
    public void listsTheZonesAndPeripheralsWithTheirStates() throws Exception {
        final RecyclerView zones = openSection(R.string.zones);
        // Six zones in all, checked along with two of their states.
        await(() -> rows(zones).size() == 6 && rows(zones).contains("Back Door | Open")
                && rows(zones).contains("Kitchen Window | Closed, Low battery"));
        System.out.println("Zones: " + rows(zones));
        final RecyclerView peripherals = openSection(R.string.peripherals);
        await(() -> rows(peripherals).equals(Arrays.asList("Olivia's Fob", "Sam's Fob | Low battery", "PINPad 1",
                "Kitchen Touchpad", "Onboard siren", "Hall Touchscreen")));
        System.out.println("Peripherals: " + rows(peripherals));
        final List<String> sections = new ArrayList<>();
        // Section headers are collected from the adapter in position order, not from the laid-out
        // children.
        final ComponentsCursorAdapter adapter = (ComponentsCursorAdapter) peripherals.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.isSection(i)) {
                sections.add(adapter.getSectionHeader(i).toString());
            }
        }
        assertEquals(Arrays.asList("Keyfobs", "Keypads", "Sirens", "Touchpads"), sections);
    }

    @Test
    public void clearsAMomentaryOpenAfterItsRowShowsAnotherZone() throws Exception {
        final RecyclerView zones = openSection(R.string.zones);
        // The live subscription is waited for before shutdown, so the later update is not
        // overwritten by a sync still running.
        await(() -> rows(zones).size() == 6 && SharedWebSocket.getInstance().isSubscribedToDevice(PANEL));
        // The live link stops, so that only the app clears what follows.
        SharedWebSocket.getInstance().shutdown();
        // The panel reports Front Door open for a moment; its row is then reused for Garage Door.
        final ContentValues open = new ContentValues();
        open.put("momentary_open", true);
        // Marks zone index 0 as momentarily open through the device-zones URI, as a panel report
        // would.
        App.getInstance().getContentResolver().update(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, PANEL + "/zoneIndex/0"),
                open, null, null);
        // Waits until Front Door's view holder has scheduled its momentary runnable.
        await(() -> ((ComponentViewHolder) zones.getChildViewHolder(row(zones, "Front Door"))).mMomentaryRunnable != null);
        // Rebinds Front Door's holder to Garage Door's position, as recycling does, before the
        // runnable runs.
        zones.getAdapter().bindViewHolder(zones.getChildViewHolder(row(zones, "Front Door")),
                zones.getChildAdapterPosition(row(zones, "Garage Door")));
        // Sixteen seconds of main-looper time run the delayed clear; Front Door must end with
        // momentary_open off even though its holder now shows another zone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(0, count(HelixZonesTable.CONTENT_URI, "device_id_fkey = ? AND name = ? AND momentary_open = 1", PANEL, "Front Door"));
    }

    /** Makes the app take Home for a panel of the given program id. */
    private static void playAs(int programId) {
        // Writes program_id onto the panel's device row, which decides the panel kind the app
        // assumes.
        final ContentValues values = new ContentValues();
        values.put("program_id", programId);
        App.getInstance().getContentResolver().update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, PANEL), values, null, null);
    }

    @Test
    public void bypassesAZoneWithTheRightPinAndNotWithAWrongOne() throws Exception {
        playAs(0x27); // a Bat Mini, whose bypass asks for a PIN

        final RecyclerView zones = openSection(R.string.zones);
        await(() -> rows(zones).contains("Front Door | Closed") && SharedWebSocket.getInstance().isSubscribedToDevice(PANEL));
        // Bypass is chosen from the row menu once enabled, and the PIN dialog is answered.
        choose(zones, "Front Door", R.string.zone_bypassed);
        answer("2468");
        await(() -> rows(zones).contains("Front Door | Bypassed"));

        choose(zones, "Garage Door", R.string.zone_bypassed);
        answer("0000");
        // The panel refuses it, and the screen says why.
        await(() -> {
            // The refusal is read from the snackbar text view found in the activity's decor view.
            final TextView message = mMain.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
            return message != null && message.getText().toString().equals(mMain.getString(R.string.invalid_access_code));
        });
        System.out.println("Zones after a right and a wrong PIN: " + rows(zones));
        // The refused zone keeps its Closed state.
        assertTrue(rows(zones).contains("Garage Door | Closed"));
    }

    @Test
    public void offersABypassOnlyWhereThePanelAllowsIt() throws Exception {
        final RecyclerView zones = openSection(R.string.zones);
        await(() -> rows(zones).size() == 6 && SharedWebSocket.getInstance().isSubscribedToDevice(PANEL));
        // The user's bypass right arrives with the panel users, after the zones.
        await(() -> isEnabled(openMenu(zones, "Back Door"), R.string.zone_bypassed));
        // The smoke detector's options forbid a bypass.
        assertFalse(isEnabled(openMenu(zones, "Hallway Smoke"), R.string.zone_bypassed));
    }

    @Test
    public void renamesAZoneAndATouchpad() throws Exception {
        final RecyclerView zones = openSection(R.string.zones);
        await(() -> rows(zones).contains("Front Door | Closed") && SharedWebSocket.getInstance().isSubscribedToDevice(PANEL));
        // Renames through the name item of the zone's menu.
        choose(zones, "Front Door", R.string.dialog_name_title);
        answer("Porch Door");
        await(() -> rows(zones).contains("Porch Door | Closed"));

        final RecyclerView peripherals = openSection(R.string.peripherals);
        choose(peripherals, "Kitchen Touchpad", R.string.dialog_name_title);
        answer("Pantry Touchpad");
        await(() -> rows(peripherals).contains("Pantry Touchpad"));
        // Reloading from the panel proves both renames were stored there, not only on the screen.
        reload();
        await(() -> count(HelixZonesTable.CONTENT_URI, "name = ?", "Porch Door") == 1
                && count(HelixMobileDevicesTable.CONTENT_URI, "name = ?", "Pantry Touchpad") > 0);
    }

    @Test
    public void listsTheTroublesAndSilencesTheirBeeps() throws Exception {
        final RecyclerView troubles = openSection(R.string.troubles);
        await(() -> rows(troubles).contains("Name: Kitchen Window | ID: 004F7FF8 | Trouble: Low battery"));
        System.out.println("Troubles: " + rows(troubles));
        // Before silencing, partition 0 is beeping.
        assertEquals(1, count(HelixPartitionsTable.CONTENT_URI, "device_id_fkey = ? AND partition_index = 0 AND trouble_beeps = 1", PANEL));
        await(() -> SharedWebSocket.getInstance().isSubscribedToDevice(PANEL));
        // clickMenuItem gives true only when the activity's options menu has the item and handled
        // it.
        assertTrue(shadowOf(mMain).clickMenuItem(R.id.silence_trouble));
        await(() -> count(HelixPartitionsTable.CONTENT_URI, "device_id_fkey = ? AND partition_index = 0 AND trouble_beeps = 0", PANEL) == 1);
        // The other partition's beeps go on until it is chosen and silenced.
        assertEquals(1, count(HelixPartitionsTable.CONTENT_URI, "device_id_fkey = ? AND partition_index = 1 AND trouble_beeps = 1", PANEL));
        // Silencing applies to the chosen partition, so Garage is chosen and its list waited for
        // before silencing again.
        choosePartition("Garage");
        await(() -> section().getView() != null && list().getChildCount() > 0);
        assertTrue(shadowOf(mMain).clickMenuItem(R.id.silence_trouble));
        await(() -> count(HelixPartitionsTable.CONTENT_URI, "device_id_fkey = ? AND partition_index = 1 AND trouble_beeps = 0", PANEL) == 1);
    }

    @Test
    public void showsTheChosenPartitionsZonesPeripheralsAndAttention() throws Exception {
        final RecyclerView zones = openSection(R.string.zones);
        await(() -> rows(zones).size() == 6);
        // Choosing Garage narrows the zones to its two.
        choosePartition("Garage");
        await(() -> rows(list()).equals(Arrays.asList("Garage Door | Closed", "Hallway Smoke | No smoke")));
        System.out.println("Garage zones: " + rows(list()));
        final RecyclerView peripherals = openSection(R.string.peripherals);
        await(() -> rows(peripherals).equals(Arrays.asList("Olivia's Fob", "PINPad 2 | Low battery", "Kitchen Touchpad", "Onboard siren")));
        System.out.println("Garage peripherals: " + rows(peripherals));
        final RecyclerView attention = openSection(R.string.attention);
        await(() -> rows(attention).equals(Arrays.asList("PINPad 2 | Low battery")));
    }

    @Test
    public void resetsTheSmokeDetectorsFromTheFireTrouble() throws Exception {
        // Program id read as a Hybrid panel, so the fire trouble offers a reset link.
        playAs(0x24); // a Hybrid panel, whose troubles offer the reset
        final RecyclerView troubles = openSection(R.string.troubles);
        await(() -> rows(troubles).stream().anyMatch(r -> r.startsWith("Name: Home") && r.contains("Fire trouble"))
                && SharedWebSocket.getInstance().isSubscribedToDevice(PANEL));
        System.out.println("Troubles: " + rows(troubles));
        // The trouble text carries a ClickableSpan; the span's onClick is called directly, and the
        // LinkMovementMethod check shows a tap on the text reaches it.
        final TextView trouble = row(troubles, "Name: Home").findViewById(R.id.trouble);
        final ClickableSpan[] link = ((Spanned) trouble.getText()).getSpans(0, trouble.length(), ClickableSpan.class);
        assertTrue(trouble.getMovementMethod() instanceof LinkMovementMethod);
        link[0].onClick(trouble);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The panel's troubles list is told of a status 3 s after it arrives.
        await(() -> rows(troubles).stream().noneMatch(r -> r.contains("Fire trouble")), Duration.ofSeconds(1));
        System.out.println("Troubles after the reset: " + rows(troubles));
    }

    @Test
    public void namesAKeyFobWithoutANameAsAKeyFob() {
        // One keyfob trouble row with no name, fob_index 8 and low_batt set; item_type holds the
        // R.string.keyfobs resource id.
        final MatrixCursor fob = new MatrixCursor(new String[]{"item_type", "_id_hex", "name", "fob_index", "ac_fail", "low_batt",
                "fob_seq_sync", "superv_fail", "tamper"});
        fob.addRow(new Object[]{R.string.keyfobs, "006C5731", null, 8, 0, 1, 0, 0, 0});
        final TroublesCursorAdapter adapter = new TroublesCursorAdapter(mMain, PANEL);
        adapter.swapCursor(fob);
        // The holder is created and bound by hand with a plain FrameLayout as parent, so no list
        // is needed.
        final RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(mMain), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        // Index 8 shows as "Keyfob 9", so the shown number is the index plus one.
        assertEquals("Name: Keyfob 9 | ID: 006C5731 | Trouble: Low battery", texts(holder.itemView));
    }

    @Test
    public void showsWhatNeedsAttention() throws Exception {
        final RecyclerView attention = openSection(R.string.attention);
        await(() -> rows(attention).equals(Arrays.asList("Back Door | Open", "Kitchen Window | Closed, Low battery",
                "Sam's Fob | Low battery")));
        System.out.println("Attention: " + rows(attention));
    }

    @Test
    public void setsZoneOptionsNotificationsAndGroups() throws Exception {
        final RecyclerView zones = openSection(R.string.zones);
        await(() -> rows(zones).contains("Front Door | Closed") && SharedWebSocket.getInstance().isSubscribedToDevice(PANEL));
        choose(zones, "Front Door", R.string.zone_chime_on_close);

        choose(zones, "Front Door", R.string.zone_notifications);
        final AlertDialog wizard = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checks the first notification option and confirms, which stores a push-enabled row with
        // device_type_id 0.
        wizard.getListView().performItemClick(wizard.getListView().getChildAt(0), 0, 0);
        wizard.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> count(NotificationsTable.CONTENT_URI, "device_id_fkey = ? AND device_type_id = 0 AND push_enabled = 1", PANEL) == 1);
        choose(zones, "Front Door", R.string.zone_notifications);
        final AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reopening shows that option checked; unchecking it and confirming turns push off.
        assertTrue(again.getListView().isItemChecked(0));
        again.getListView().performItemClick(again.getListView().getChildAt(0), 0, 0);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> count(NotificationsTable.CONTENT_URI, "device_id_fkey = ? AND push_enabled = 0", PANEL) == 1);

        final ContentValues group = new ContentValues();
        // A group is inserted straight into the tags table so the groups dialog has an entry to
        // offer.
        group.put("_id", "g-downstairs");
        group.put("tag_name", "Downstairs");
        group.put("device_id_fkey", PANEL);
        group.put("user_id", "u-owner");
        App.getInstance().getContentResolver().insert(TagsTable.CONTENT_URI, group);
        choose(zones, "Front Door", R.string.groups);
        shadowOf(Looper.getMainLooper()).idle();
        // The first CheckedTextView in the dialog is that group; clicking it stores the zone's
        // tags as a JSON array holding its id.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckedTextView.class).performClick();
        assertEquals(1, count(HelixZonesTable.CONTENT_URI, "zone_index = 0 AND tags = ?", "[\"g-downstairs\"]"));

        // After a reload, the chime choice made first must still be set on Front Door.
        reload();
        await(() -> count(HelixZonesTable.CONTENT_URI, "zone_index = 0 AND name = ? AND chime_close = 1", "Front Door") == 1);
    }

    @Test
    public void removesAZoneAndAKeyfobFromTheirMenus() throws Exception {
        final RecyclerView zones = openSection(R.string.zones);
        await(() -> rows(zones).size() == 6 && SharedWebSocket.getInstance().isSubscribedToDevice(PANEL));
        // Remove shows as the remote flag allow_sensor_unenroll, on in stubs/remote_config.json, allows.
        choose(zones, "Garage Door", R.string.remove_component);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Six zones before the removal, five after.
        await(() -> rows(zones).size() == 5);
        reload();
        // Waiting for Kitchen Window shows the reload finished before Garage Door's absence is
        // checked.
        await(() -> count(HelixZonesTable.CONTENT_URI, "name = ?", "Kitchen Window") == 1);
        assertEquals(0, count(HelixZonesTable.CONTENT_URI, "name = ?", "Garage Door"));

        // A keyfob's row goes once the stand-in has unenrolled it.
        final RecyclerView peripherals = openSection(R.string.peripherals);
        choose(peripherals, "Sam's Fob", R.string.remove_component);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The keyfob's row must disappear from the peripherals list.
        await(() -> !rows(peripherals).contains("Sam's Fob | Low battery"));
    }

    @Test
    public void choosesTheTypeAZoneShowsAsFromItsIcon() throws Exception {
        final RecyclerView zones = openSection(R.string.zones);
        await(() -> rows(zones).contains("Front Door | Closed"));
        // The icon opens a type list; the MOTION entry is clicked by its ordinal, so the list
        // order must follow UiType, and the row then reads "No motion".
        row(zones, "Front Door").findViewById(R.id.icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        types.performItemClick(types.getChildAt(UiType.MOTION.ordinal()), UiType.MOTION.ordinal(), 0);
        await(() -> rows(zones).contains("Front Door | No motion"));
    }

    @Test
    public void demoModeOpensAZoneLocally() throws Exception {
        final RecyclerView zones = openSection(R.string.zones);
        await(() -> rows(zones).contains("Front Door | Closed"));
        // App.sDemoMode is static, so finally resets it even when the test fails, keeping it from
        // leaking into other tests in the process.
        App.sDemoMode = true;
        try {
            choose(zones, "Front Door", R.string.zone_demo_toggle);
            await(() -> rows(zones).contains("Front Door | Open"));
        } finally {
            App.sDemoMode = false;
        }
    }
}
