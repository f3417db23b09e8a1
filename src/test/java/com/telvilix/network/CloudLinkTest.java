/*
 * Checks under Robolectric that sign-in, the device list and panel sync reach the content
 * provider, and that zone bypasses come back through it. setUp starts Host and records three local
 * broadcast actions in mBroadcasts; tests feed AlulaRequest replies to AlulaResponse handlers and
 * read rows back with count(). Socket-driven results arrive later, so those checks go through
 * await with a condition. Each test runs between its own Host.start() and Host.stop().
 */
package com.telvilix.network;

import static com.telvilix.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.Host;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixPartitionsTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Signs in to the stand-in cloud service and drives one panel through the app's own network
 * classes, checking what lands in the content provider.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLinkTest {

    /**
     * Device id of the one panel served; its device row matches on device_id, and its partition,
     * zone and user rows match on device_id_fkey.
     */
    private static final String PANEL = "HX0001A2B3C4";

    /**
     * Copy-on-write so the receiver can append while await conditions call contains(), with no
     * lock and no ConcurrentModificationException.
     */
    private final List<String> mBroadcasts = new CopyOnWriteArrayList<>();
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        Host.start();
        mResolver = App.getInstance().getContentResolver();
        final IntentFilter filter = new IntentFilter();
        // Only these three actions reach the receiver; other local broadcasts are filtered out
        // before onReceive.
        for (String action : new String[]{"ACTION_LOGIN_NEEDED", "ACTION_SOCKET_SUBSCRIBED", "ACTION_INVALID_ACCESS_CODE"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Counts rows matching a selection whose ? placeholders take args in order, e.g. count(uri,
     * "device_id_fkey = ?", PANEL); a null selection counts every row. The cursor is closed once
     * counted.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = mResolver.query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void refusesAWrongPasswordAndABadToken() throws Exception {
        // A wrong password makes login return null, and handleLogin answers false for that null.
        assertNull(AlulaRequest.login("owner", "not-the-password"));
        assertFalse(AlulaResponse.handleLogin(null));

        // An unknown token planted in the shared client makes getSelf fail; the
        // ACTION_LOGIN_NEEDED broadcast may follow later, hence the await.
        SharedHttpClient.getInstance().getToken().set("not-a-token", null, 3600);
        assertNull(AlulaRequest.getSelf());
        await(() -> mBroadcasts.contains("ACTION_LOGIN_NEEDED"));
    }

    @Test
    public void signsInSyncsThePanelAndBypassesAZone() throws Exception {
        // The connectivity assertion comes after process start and a fully set-up Activity, and
        // stops the test early if the app reports no connection.
        Host.startProcess();
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(App.isConnected());

        // Sign in: tokens, the user and the device list.
        assertTrue(AlulaResponse.handleLogin(AlulaRequest.login("owner", "owner-pass")));
        AlulaResponse.handleSelf(AlulaRequest.getSelf(), "owner");
        assertEquals("u-owner", AccountUser.getSelf().getApiUserId());
        assertTrue(AccountUser.getSelf().isAccountOwner());
        // Four device rows are expected, exactly one of them PANEL as an online panel with
        // program_id 45.
        assertTrue(AlulaResponse.handleDevices(mResolver, AlulaRequest.getDevices()));
        assertEquals(4, count(DevicesTable.CONTENT_URI, null));
        assertEquals(1, count(DevicesTable.CONTENT_URI, "device_id = ? AND program_id = 45 AND is_panel = 1 AND online = 1", PANEL));

        // The socket connects and subscribes on the ready frame; the helix subscription syncs the panel.
        SharedHttpClient.getInstance().maybeRefreshToken();
        // Subscription may finish after maybeRefreshToken returns, so its broadcast is awaited,
        // not asserted.
        await(() -> mBroadcasts.contains("ACTION_SOCKET_SUBSCRIBED"));
        // All four counts are rechecked together each time, as the rows can land in separate
        // writes: 2 partitions, 6 zones in partition 0, 4 users, and zone 1 stored as Back Door
        // and open.
        await(() -> count(HelixPartitionsTable.CONTENT_URI, "device_id_fkey = ?", PANEL) == 2
                && count(HelixZonesTable.CONTENT_URI, "device_id_fkey = ? AND partition_index_fkey = 0", PANEL) == 6
                && count(HelixUsersTable.CONTENT_URI, "device_id_fkey = ?", PANEL) == 4
                && count(HelixZonesTable.CONTENT_URI, "device_id_fkey = ? AND zone_index = 1 AND name = ? AND open = 1",
                PANEL, "Back Door") == 1);

        // A zone bypass comes back as the zone's new state; a wrong PIN gets the panel's nak.
        SharedWebSocket.getInstance().requestZoneBypassNew(PANEL, 0, true, "1234");
        // Success is judged only by zone 0's stored row turning bypassed = 1.
        await(() -> count(HelixZonesTable.CONTENT_URI, "device_id_fkey = ? AND zone_index = 0 AND bypassed = 1", PANEL) == 1);
        SharedWebSocket.getInstance().requestZoneBypassNew(PANEL, 2, true, "0000");
        await(() -> mBroadcasts.contains("ACTION_INVALID_ACCESS_CODE"));
        // One read taken after the nak is seen: the refused request must have left zone 2
        // unbypassed.
        assertEquals(0, count(HelixZonesTable.CONTENT_URI, "device_id_fkey = ? AND zone_index = 2 AND bypassed = 1", PANEL));
    }
}
