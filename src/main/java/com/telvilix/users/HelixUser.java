/*
 * Resolves the signed-in account user's panel user number on one device, then reads that number's
 * rights for one partition from the configurations table. The number comes from a helix_users row
 * for the device and user, or else from the device link's panel_user_index. Without a signed-in
 * user the number stays -1 and no query runs.
 */
package com.telvilix.users;

import android.database.Cursor;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.HelixUserConfigurationsTable;
import com.telvilix.content.HelixUsersTable;

/**
 * The panel user of the signed-in account user on one panel, with its rights in one partition.
 * The panel user is the helix_users row of the account user, or the one its device link names.
 */
public class HelixUser {

    /**
     * -1 means no panel user was found.
     */
    private int mUserNumber = -1;
    private boolean mBypassZones;
    private boolean mControlChimes;

    public static HelixUser getUser(String deviceId) {
        // Uses partition 0 when the caller names none.
        return getUser(deviceId, 0);
    }

    public static HelixUser getUser(String deviceId, int partition) {
        final HelixUser user = new HelixUser();
        final String apiUserId = AccountUser.getSelf().getApiUserId();
        if (apiUserId == null) {
            return user;
        }
        Cursor cursor = App.getInstance().getContentResolver().query(HelixUsersTable.CONTENT_URI,
                new String[]{"user_number"}, "device_id_fkey = ? AND api_user_id = ?",
                new String[]{deviceId, apiUserId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                user.mUserNumber = cursor.getInt(0);
            }
            cursor.close();
        }
        if (user.mUserNumber < 0) {
            final String index = DeviceUser.getDeviceUser(deviceId, apiUserId).getPanelUserIndex();
            if (!TextUtils.isEmpty(index)) {
                user.mUserNumber = Integer.parseInt(index);
            }
        }
        // This query runs even when the number is still -1, binding "-1"; with no matching row,
        // both rights keep their default of false.
        cursor = App.getInstance().getContentResolver().query(HelixUserConfigurationsTable.CONTENT_URI,
                new String[]{"bypass_zones", "control_chimes"},
                "device_id_fkey = ? AND user_number_fkey = ? AND partition_index_fkey = ?",
                new String[]{deviceId, String.valueOf(user.mUserNumber), String.valueOf(partition)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Stored as integers; only 1 counts as granted, so any other value reads as false.
                user.mBypassZones = cursor.getInt(0) == 1;
                user.mControlChimes = cursor.getInt(1) == 1;
            }
            cursor.close();
        }
        return user;
    }

    public int getUserNumber() {
        return mUserNumber;
    }

    /**
     * Whether the signed-in user manages the account, which lets them rename and remove items.
     */
    public boolean isAccountUser() {
        // Reads the users table again on every call rather than using a field.
        return AccountUser.getSelf().isAccountUser();
    }

    public boolean canBypassZones() {
        return mBypassZones;
    }

    public boolean canControlChimes() {
        return mControlChimes;
    }
}
