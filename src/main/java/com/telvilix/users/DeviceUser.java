/*
 * Looks up the device_users row that links one account user to one device and keeps its row id and
 * panel user index. With no row, or a null cursor, both stay null, so hasAccess reports false.
 */
package com.telvilix.users;

import android.database.Cursor;

import com.telvilix.App;
import com.telvilix.content.DeviceUsersTable;

/**
 * An account user's link to a device (a device_users row), with the panel user it maps to.
 */
public class DeviceUser {

    private String mApiId;
    private String mPanelUserIndex;

    /**
     * The first row wins if several rows share the device and user.
     */
    public static DeviceUser getDeviceUser(String deviceId, String apiUserId) {
        final DeviceUser user = new DeviceUser();
        final Cursor cursor = App.getInstance().getContentResolver().query(DeviceUsersTable.CONTENT_URI,
                new String[]{"_id", "panel_user_index"}, "device_id_fkey = ? AND user_id_fkey = ?",
                new String[]{deviceId, apiUserId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                user.mApiId = cursor.getString(0);
                user.mPanelUserIndex = cursor.getString(1);
            }
            cursor.close();
        }
        return user;
    }

    public String getApiId() {
        return mApiId;
    }

    /**
     * The panel user's number as text; empty when there is none.
     */
    public String getPanelUserIndex() {
        return mPanelUserIndex == null ? "" : mPanelUserIndex;
    }

    /**
     * Access means a matching link row was found, since only then is the row id set.
     */
    public boolean hasAccess() {
        return mApiId != null;
    }
}
