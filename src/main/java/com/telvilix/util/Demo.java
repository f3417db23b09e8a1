/*
 * Writes the outcome of panel commands straight into the local content tables, with nothing sent.
 * Each method runs its own ContentResolver queries and updates. The lock-user methods all go
 * through setLockUser, which only updates an existing code-slot row for a node and never inserts
 * one.
 */
package com.telvilix.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.telvilix.App;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;

import java.util.UUID;

/**
 * What the panel would do in demo mode, where nothing is sent: the changes go straight into the
 * local tables.
 */
public final class Demo {

    private Demo() {
    }

    /**
     * Gives every account user linked to a panel a panel user there, numbered after the highest.
     */
    public static void createHelixUsers(ContentResolver resolver) {
        // Each link row pairs a panel with an account user. The panel's users are queried again
        // for every link, so a row inserted for one link is counted when the next link of the same
        // panel is handled, and the two users get consecutive numbers.
        try (Cursor links = resolver.query(DeviceUsersTable.CONTENT_URI,
                new String[]{"device_id_fkey", "user_id_fkey"}, null, null, null)) {
            while (links != null && links.moveToNext()) {
                final String deviceId = links.getString(0);
                final String userId = links.getString(1);
                try (Cursor users = resolver.query(HelixUsersTable.CONTENT_URI,
                        new String[]{"api_user_id", "user_number"}, "device_id_fkey = ?",
                        new String[]{deviceId}, "user_number DESC")) {
                    int next = 0;
                    boolean exists = false;
                    while (users != null && users.moveToNext()) {
                        // next ends as the highest user_number plus one, or 0 for a panel with no
                        // users; for numbers 0, 1 and 4 it becomes 5. Taking the max keeps the
                        // result independent of the sort order.
                        next = Math.max(next, users.getInt(1) + 1);
                        exists |= userId.equals(users.getString(0));
                    }
                    // A user who already has a row on this panel is skipped, so repeated calls add
                    // no duplicates.
                    if (!exists) {
                        final ContentValues values = new ContentValues();
                        values.put("_id", UUID.randomUUID().toString());
                        values.put("api_user_id", userId);
                        values.put("device_id_fkey", deviceId);
                        values.put("user_number", next);
                        resolver.insert(HelixUsersTable.CONTENT_URI, values);
                    }
                }
            }
        }
    }

    public static void toggleZone(ContentResolver resolver, int zoneIndex) {
        final ContentValues values = new ContentValues();
        try (Cursor cursor = resolver.query(HelixZonesTable.CONTENT_URI, new String[]{"open"},
                "zone_index = ?", new String[]{String.valueOf(zoneIndex)}, null)) {
            // Writes true only when the zone's row reads 0. An open zone gets false, and so does a
            // zone with no row, in which case the update below matches nothing.
            values.put("open", cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 0);
        }
        resolver.update(HelixZonesTable.CONTENT_URI, values, "zone_index = ?",
                new String[]{String.valueOf(zoneIndex)});
    }

    public static void updateZoneBypass(ContentResolver resolver, int zoneIndex, boolean bypassed) {
        final ContentValues values = new ContentValues();
        values.put("bypassed", bypassed);
        resolver.update(HelixZonesTable.CONTENT_URI, values, "zone_index = ?",
                new String[]{String.valueOf(zoneIndex)});
    }

    /**
     * Adding and editing write the same values, since the slot row is updated and never created
     * here.
     */
    public static void addLockUser(int nodeId, int slot, String code) {
        editLockUser(nodeId, slot, code);
    }

    public static void editLockUser(int nodeId, int slot, String code) {
        final ContentValues values = new ContentValues();
        values.put("user_code", code);
        values.put("user_status", "occupied");
        setLockUser(nodeId, slot, values);
    }

    public static void deleteLockUser(int nodeId, int slot) {
        final ContentValues values = new ContentValues();
        // Deleting blanks the code and marks the slot availableNotSet instead of removing the row.
        values.put("user_code", "");
        values.put("user_status", "availableNotSet");
        setLockUser(nodeId, slot, values);
    }

    private static void setLockUser(int nodeId, int slot, ContentValues values) {
        App.getInstance().getContentResolver().update(ZWaveDeviceUserCodesTable.CONTENT_URI, values,
                "zwave_node_id_fkey = ? AND user_id = ?",
                new String[]{String.valueOf(nodeId), String.valueOf(slot)});
    }
}
