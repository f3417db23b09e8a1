/*
 * Tests the app's content provider through ContentResolver: inserting rows, updating them by
 * selection, reading the joined URIs under HelixesTable and HelixUsersTable with their table
 * aliases, deleting by id URI, and notifying observers of a table's URI. The first test starts the
 * process through Host and builds an activity so that the app is in the foreground before it
 * writes. The second test uses only the resolver.
 */
package com.telvilix.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.telvilix.App;
import com.telvilix.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppContentProviderTest {

    /**
     * Builds ContentValues from key, value pairs and stores every value as a String, so
     * values("arming_level", 3) puts "3".
     */
    private static ContentValues values(Object... pairs) {
        final ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    @Test
    public void storesJoinsAndNotifiesWhileInForeground() throws Exception {
        Host.startProcess();
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(App.sInForeground.get());
        final ContentResolver resolver = App.getInstance().getContentResolver();
        final CountDownLatch changed = new CountDownLatch(1);
        // notifyForDescendants is true, and a null Handler makes onChange run on the notifying
        // thread; the latch counts the first change.
        resolver.registerContentObserver(HelixPartitionsTable.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed.countDown();
            }
        });

        resolver.insert(HelixesTable.CONTENT_URI, values("device_id_fkey", "d1", "panel_name", "Home"));
        resolver.insert(HelixPartitionsTable.CONTENT_URI, values("device_id_fkey", "d1", "partition_index", 0, "arming_level", 2));
        // Waits at most five seconds for the partition insert to be notified.
        assertTrue(changed.await(5, TimeUnit.SECONDS));

        assertEquals(1, resolver.update(HelixPartitionsTable.CONTENT_URI, values("arming_level", 3),
                "device_id_fkey = ?", new String[]{"d1"}));
        // The join_partitions URI for d1 puts the panel row under alias A and its partitions under
        // alias B.
        final Uri join = Uri.withAppendedPath(HelixesTable.CONTENT_URI, "join_partitions/d1");
        try (Cursor cursor = resolver.query(join, new String[]{"A.panel_name", "B.arming_level"},
                "A.device_id_fkey = ? AND B.partition_index = ?", new String[]{"d1", "0"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Home", cursor.getString(0));
            assertEquals(3, cursor.getInt(1));
        }

        // After the panel row is deleted by its id URI, the join returns no row for d1.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(HelixesTable.CONTENT_URI, "d1"), null, null));
        try (Cursor cursor = resolver.query(join, null, "A.device_id_fkey = ?", new String[]{"d1"}, null)) {
            assertFalse(cursor.moveToFirst());
        }
    }

    /**
     * The users_full join must give the panel user's own _id, "u-7", as its _id column; C is the
     * configurations table, matched on partition and user number.
     */
    @Test
    public void fullUserJoinKeepsThePanelUsersId() {
        final ContentResolver resolver = App.getInstance().getContentResolver();
        resolver.insert(HelixUsersTable.CONTENT_URI, values("_id", "u-7", "api_user_id", "a1",
                "device_id_fkey", "d1", "user_number", 7, "user_pin", "x"));
        resolver.insert(HelixUserConfigurationsTable.CONTENT_URI, values("device_id_fkey", "d1",
                "user_number_fkey", 7, "partition_index_fkey", 1, "bypass_zones", 1));
        try (Cursor cursor = resolver.query(Uri.withAppendedPath(HelixUsersTable.CONTENT_URI, "users_full"), null,
                "A.device_id_fkey = ? AND C.partition_index_fkey = ? AND A.user_number = ?",
                new String[]{"d1", "1", "7"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("u-7", cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("bypass_zones")));
        }
    }
}
