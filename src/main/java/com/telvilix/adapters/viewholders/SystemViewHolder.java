/*
 * Holds and fills the views of one system row: name, an online dot tinted green or red, a type
 * icon and, for security devices, the MAC, an arming-status icon and a trouble marker.
 * processCursor reads the cursor's current row; for online security devices it also calls
 * hasTrouble, which runs a separate content query on each bind. The Context is taken from the row
 * view at construction and used to resolve tint colors.
 */
package com.telvilix.adapters.viewholders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.listeners.OnItemClickListener;

public class SystemViewHolder extends BaseViewHolder {

    public final ImageView mOnline;
    public final ImageView mIcon;
    public final ImageView mStatus;
    public final ImageView mTrouble;
    public final TextView mMac;
    public final TextView mName;
    public final Button mShortcut;
    private final Context mContext;

    /**
     * The child views are looked up once here, so each rebind only sets their content.
     */
    public SystemViewHolder(View view, OnItemClickListener callback) {
        super(view, callback, null);
        mContext = view.getContext();
        mIcon = view.findViewById(R.id.nav_icon);
        mMac = view.findViewById(R.id.system_mac);
        mName = view.findViewById(R.id.system_name);
        mOnline = view.findViewById(R.id.online);
        mShortcut = view.findViewById(R.id.shortcut);
        mStatus = view.findViewById(R.id.status);
        mTrouble = view.findViewById(R.id.trouble);
    }

    /**
     * Queries the join_partitions path of the helixes table for rows of deviceId where any listed
     * flag under alias A or alias B equals 1. One matching row is enough to report trouble.
     * deviceId is passed as a selection argument rather than joined into the string. A null cursor
     * counts as no trouble.
     */
    private boolean hasTrouble(String deviceId) {
        boolean trouble = false;
        ContentResolver cr = App.getInstance().getContentResolver();
        Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, "join_partitions");
        String selection = "A.device_id_fkey = ? AND (A.ac_failure = 1 OR" +
                " A.alarm_panel_cover_tamper = 1 OR" +
                " A.alarm_panel_wall_tamper = 1 OR" +
                " A.bus_type_trouble = 1 OR" +
                " A.cell_interf_trouble = 1 OR" +
                " A.cs_comm_fail = 1 OR" +
                " A.daughter_brd_trouble = 1 OR" +
                " A.dealer_code_out_of_sync = 1 OR" +
                " A.expansion_slot_1_trouble = 1 OR" +
                " A.expansion_slot_2_trouble = 1 OR" +
                " A.expansion_slot_3_trouble = 1 OR" +
                " A.helipad_trouble = 1 OR" +
                " A.local_security_app_device_trouble = 1 OR" +
                " A.low_battery = 1 OR" +
                " A.low_battery_shutdown = 1 OR" +
                " A.low_power_mode = 1 OR" +
                " A.master_code_out_of_sync = 1 OR" +
                " A.missing_battery = 1 OR" +
                " A.mobile_dev_trouble = 1 OR" +
                " A.onboard_ethernet_trouble = 1 OR" +
                " A.panel_generic_trouble = 1 OR" +
                " A.power_boost_failed = 1 OR" +
                " A.receiver_jam = 1 OR" +
                " A.server_comm_fail = 1 OR" +
                " B.fire_trouble = 1 OR" +
                " B.hardwire_trouble = 1 OR" +
                " B.keyfob_trouble = 1 OR" +
                " B.keypad_lockout = 1 OR" +
                " B.keystroke_tamper = 1 OR" +
                " B.low_batt_zones = 1 OR" +
                " B.pinpad_trouble = 1 OR" +
                " B.siren_trouble = 1 OR" +
                " B.supervisory_zones = 1 OR" +
                " B.tamper_zones = 1 OR" +
                " B.trouble_zones = 1)";
        Cursor cursor = cr.query(uri,
                new String[]{"A.device_id_fkey"},
                selection,
                new String[]{deviceId}, null);
        if (cursor != null) {
            // Only the row count matters, so a single projected column is enough.
            trouble = cursor.getCount() > 0;
            cursor.close();
        }
        return trouble;
    }

    public void processCursor(Cursor cursor) {
        mName.setText(cursor.getString(cursor.getColumnIndexOrThrow(("name"))));
        // The type comes from program_id and auto_cfg, and it decides every branch below.
        DeviceType type = DeviceType.determineDeviceType(
                cursor.getInt(cursor.getColumnIndexOrThrow("program_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("auto_cfg")));
        // mutate() gives this view its own drawable state, so tinting one row's dot does not
        // recolor other views sharing the same resource.
        Drawable d = DrawableCompat.wrap(mOnline.getDrawable()).mutate();
        // Only the value 1 counts as online; 0 or any other value tints the dot red.
        boolean online = (cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1);
        if (online) {
            DrawableCompat.setTint(d, ContextCompat.getColor(mContext, android.R.color.holo_green_light));
        } else {
            DrawableCompat.setTint(d, ContextCompat.getColor(mContext, android.R.color.holo_red_light));
        }
        if (DeviceType.isSecurityDevice(type)) {
            mIcon.setImageResource(R.drawable.alarm_panel_outline);
            String mac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
            // An empty or null MAC is hidden with INVISIBLE, which keeps its space in the layout,
            // whereas non-security devices use GONE.
            if (TextUtils.isEmpty(mac)) {
                mMac.setText(null);
                mMac.setVisibility(View.INVISIBLE);
            } else {
                mMac.setText(mac);
                mMac.setVisibility(View.VISIBLE);
            }
            String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
            String collapsed;
            // Helix-family devices take their arming level from ArmingLevel by device id, legacy
            // devices from the row's arming_level column, and all other security devices are shown
            // as disarmed.
            if (DeviceType.isHelixFamily(type)) {
                collapsed = ArmingLevel.getCurrentArmingLevel(deviceId);
            } else if (DeviceType.isLegacyDevice(type)) {
                collapsed = cursor.getString(cursor.getColumnIndexOrThrow("arming_level"));
            } else {
                collapsed = "disarm";
            }
            // Offline systems hide both the status and trouble markers, so hasTrouble's query runs
            // only for online systems.
            if (online) {
                mStatus.setVisibility(View.VISIBLE);
                if (hasTrouble(deviceId)) {
                    mTrouble.setVisibility(View.VISIBLE);
                } else {
                    mTrouble.setVisibility(View.INVISIBLE);
                }
            } else {
                mStatus.setVisibility(View.INVISIBLE);
                mTrouble.setVisibility(View.INVISIBLE);
            }
            int drawable;
            // Maps both named and numbered arming levels to one icon each: "level2" shows the stay
            // icon, "level4" the away icon, and any unlisted value falls to the arm icon, as "arm"
            // does.
            switch (collapsed) {
                case "disarm":
                case "level1":
                case "level5":
                case "allOff":
                    drawable = R.drawable.disarm;
                    break;
                case "stay":
                case "level2":
                    drawable = R.drawable.stay;
                    break;
                case "night":
                case "level3":
                    drawable = R.drawable.night;
                    break;
                case "motion":
                    drawable = R.drawable.motion_arm;
                    break;
                case "away":
                case "level4":
                    drawable = R.drawable.away;
                    break;
                case "arm":
                default:
                    drawable = R.drawable.arm;
            }
            // The disarm icon has its tint cleared so it draws in its own colors, while every
            // other state is tinted through Branding. Both branches reset the tint, so a reused
            // holder never keeps the previous row's tint.
            if (drawable == R.drawable.disarm) {
                mStatus.setImageTintList(null);
            } else {
                Branding.getInstance().applyBranding(mStatus);
            }
            mStatus.setImageResource(drawable);
        } else {
            // Non-security devices show the cctv icon, collapse the MAC with GONE and hide the
            // status and trouble markers.
            mIcon.setImageResource(R.drawable.cctv);
            mMac.setVisibility(View.GONE);
            mStatus.setVisibility(View.INVISIBLE);
            mTrouble.setVisibility(View.INVISIBLE);
        }
    }
}
