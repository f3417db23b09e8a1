/*
 * Binds rows from one combined cursor of a panel's components (zones, keyfobs, pinpads, sirens and
 * mobile devices) into list items, and reports section boundaries and header text to
 * RecyclerSectionItemDecoration. Each row's item_type column holds a string resource id that
 * onBindViewHolder matches to choose a bind method. Its section column holds another string
 * resource id, used for headers and, for mobile devices, to pick the name and icon. The panel
 * type, derived from the device id in the constructor, steers naming, icons and which rows show
 * options. Zone binding also schedules a delayed content-provider update that clears a momentary
 * open, and a zone icon tap on new Helix family panels opens a dialog through the FragmentManager
 * given by setFragmentManager, which must be called before such taps.
 */
package com.telvilix.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.ComponentViewHolder;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.Component;
import com.telvilix.enums.helix.SubPanelType;
import com.telvilix.enums.helix.UiType;
import com.telvilix.enums.igm.IgmZoneTextToken;
import com.telvilix.enums.wtp.WtpZoneTextToken;
import com.telvilix.fragments.panels.helix.security.UiTypeChooserDialogFragment;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.users.AccountUser;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

/**
 * Row data comes only from the Cursor passed to onBindViewHolder and from getCursor(); per-row
 * state lives in each ComponentViewHolder, not in the adapter.
 */
public class ComponentsCursorAdapter extends CursorRecyclerViewAdapter<ComponentViewHolder> implements RecyclerSectionItemDecoration.SectionCallback {

    private final Context mContext;
    /**
     * Panel family, fixed for the adapter's lifetime from the device id. Every bind method
     * branches on it, so one adapter instance serves one panel.
     */
    private final DeviceType mPanelType;

    private final OnItemClickListener mListener;
    private final OnItemLongClickListener mLongListener;

    private final LayoutInflater mInflater;
    private final ContentResolver mResolver;
    /**
     * Not final and not set by the constructor: it stays null until setFragmentManager is called,
     * and showUiTypeChooser passes it to the dialog.
     */
    private FragmentManager mFragMan;

    /**
     * Alarm and highlight colors are resolved once here, while primary_text is looked up again on
     * each bind.
     */
    private final int mOrange;
    private final int mRed;
    /**
     * The remote config flag is read once at construction, so a value fetched later is not seen
     * until a new adapter is made. It gates the options view for keyfobs, pinpads and sirens, but
     * not for zones or mobile devices.
     */
    private final boolean mUnenroll;

    public ComponentsCursorAdapter(Context context, String deviceId, OnItemClickListener listener, OnItemLongClickListener longClickListener) {
        super();

        // Item ids come from per-type index columns, so a zone and a keyfob with the same index
        // report the same id. With stable ids off, RecyclerView does not use ids to match items.
        setHasStableIds(false);

        mContext = context;
        mPanelType = DeviceType.determineDeviceType(deviceId);

        mListener = listener;
        mLongListener = longClickListener;

        mInflater = LayoutInflater.from(mContext);

        mResolver = mContext.getContentResolver();

        mOrange = ContextCompat.getColor(mContext, R.color.orange_highlight);
        mRed = ContextCompat.getColor(mContext, R.color.alarm_color);
        mUnenroll = FirebaseRemoteConfig.getInstance().getBoolean("allow_sensor_unenroll");
    }

    @Override
    public ComponentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout serves every item type even though getItemViewType returns the item_type
        // column, so the same holder class backs all rows.
        View rootView = mInflater.inflate(R.layout.list_item_helix_component, parent, false);
        return new ComponentViewHolder(rootView, mListener, mLongListener);
    }

    @Override
    public void onBindViewHolder(final ComponentViewHolder holder, Cursor cursor) {

        // item_type and section are string resource ids such as R.string.zones, compared directly
        // with R.string constants rather than with separate codes.
        final int itemType = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
        final int section = cursor.getInt(cursor.getColumnIndexOrThrow("section"));

        // Stored on the holder so bindMobileDevice can read mSection, and so the holder carries
        // its type and section to whatever reads it after binding.
        holder.mComponentType = itemType;
        holder.mSection = section;

        // An item_type that matches none of the five types leaves the holder's views as an earlier
        // bind left them; only the two fields above change.
        if (itemType == R.string.zones) {
            bindZone(holder, cursor);

        } else if (itemType == R.string.keyfobs) {
            bindKeyfob(holder, cursor);

        } else if (itemType == R.string.pinpads) {
            bindPinpad(holder, cursor);

        } else if (itemType == R.string.sirens) {
            bindSiren(holder, cursor);

        } else if (itemType == R.string.mobile_devices) {
            bindMobileDevice(holder, cursor);

        }
    }

    // *********************************** Zones ***********************************

    private void bindZone(final ComponentViewHolder holder, Cursor cursor) {
        // Identity fields are written first because the momentary-open timer and the icon's
        // chooser dialog both read mDeviceId and mIndex from the holder.
        holder.mDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));

        holder.mPartition = cursor.getInt(cursor.getColumnIndexOrThrow("partition_index_fkey"));
        holder.mIndex = cursor.getInt(cursor.getColumnIndexOrThrow("zone_index"));

        // Holders are recycled, so any icon click listener left from an earlier bind is removed
        // here; a new Helix family zone's icon opens the chooser of the type it is shown as.
        holder.mIcon.setOnClickListener(null);
        if (DeviceType.isNewHelixFamily(mPanelType)) {
            holder.mIcon.setOnClickListener(v -> showUiTypeChooser(holder, v));
        }

        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));

        // Simon Connect names go through the IGM token decoder and Alder WTP names through the WTP
        // one; on other panels the stored name is shown as it is.
        final boolean isSimonConnect = mPanelType == DeviceType.SIMON_CONNECT;

        if (isSimonConnect) {
            name = IgmZoneTextToken.getZoneName(name);
        } else if (DeviceType.isAlderWtp(mPanelType)) {
            name = WtpZoneTextToken.getZoneName(name);
        }

        // The fallback runs after decoding, so a null name or one that decodes to empty also gets
        // it. With mIndex 4, the placeholder receives "5", a one-based number.
        if (TextUtils.isEmpty(name)) {
            name = mContext.getString(R.string.unknown_zone, String.valueOf(holder.mIndex + 1));
        }

        holder.mComponentName.setText(name);

        final SubPanelType subPanelType = SubPanelType.determineSubPanelType(holder.mDeviceId);

        // Options show only when a long-click listener was given and the zone's sub-panel, derived
        // from its device id, is not a key switch.
        if (!SubPanelType.isKeySwitch(subPanelType) && mLongListener != null) {
            holder.mComponentOptions.setVisibility(View.VISIBLE);
        } else {
            holder.mComponentOptions.setVisibility(View.GONE);
        }

        // Each flag column counts as true only when it holds exactly 1; any other value, such as
        // 2, counts as false.
        final boolean open = cursor.getInt(cursor.getColumnIndexOrThrow("open")) == 1;
        final boolean alarm = cursor.getInt(cursor.getColumnIndexOrThrow("alarm")) == 1;
        final boolean momentaryOpen = cursor.getInt(cursor.getColumnIndexOrThrow("momentary_open")) == 1;

        // A momentary open counts as active just like a real open for the icon variant, the color
        // and the detection text.
        final boolean isActive = open || momentaryOpen;

        final boolean acFail = cursor.getInt(cursor.getColumnIndexOrThrow("ac_fail")) == 1;
        final boolean lowTemp = cursor.getInt(cursor.getColumnIndexOrThrow("low_temp")) == 1;
        final boolean highTemp = cursor.getInt(cursor.getColumnIndexOrThrow("high_temp")) == 1;

        final boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;
        final boolean lowBattery = cursor.getInt(cursor.getColumnIndexOrThrow("low_battery_trouble")) == 1;

        final boolean sensorEol = cursor.getInt(cursor.getColumnIndexOrThrow("sensor_eol_trouble")) == 1;
        final boolean generalTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("general_trouble")) == 1;
        final boolean sensorMalfunction = cursor.getInt(cursor.getColumnIndexOrThrow("sensor_malfunction_trouble")) == 1;
        final boolean supervisory = cursor.getInt(cursor.getColumnIndexOrThrow("supervisory_trouble")) == 1;

        final boolean protesting = cursor.getInt(cursor.getColumnIndexOrThrow("protesting")) == 1;

        final boolean bypass = cursor.getInt(cursor.getColumnIndexOrThrow("bypassed")) == 1;
        final boolean chatty = cursor.getInt(cursor.getColumnIndexOrThrow("chatty")) == 1;

        // Bypass and chatty are left out here, so they add text to the state line but never turn
        // the icon orange.
        final boolean trouble = acFail
                || tamper
                || lowBattery
                || sensorEol
                || generalTrouble
                || sensorMalfunction
                || supervisory
                || protesting
                || lowTemp
                || highTemp;

        final String deviceData = cursor.getString(cursor.getColumnIndexOrThrow("device_data"));
        final int inputIndex = cursor.getInt(cursor.getColumnIndexOrThrow("input_index"));
        final int deviceTypeData = cursor.getInt(cursor.getColumnIndexOrThrow("device_type_data"));

        // A momentary open is cleared again after 15 seconds
        final Uri zoneUri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, holder.mDeviceId + "/zoneIndex/" + holder.mIndex);
        // A clear is scheduled only when none is pending for this zone. Rebinding the same zone
        // while it stays momentary keeps the first timer, so the 15 seconds run from the first
        // bind that saw it. A pending clear for another zone is replaced without being cancelled,
        // so that earlier zone is still cleared.
        if (momentaryOpen) {
            if (holder.mMomentaryRunnable == null || !zoneUri.equals(holder.mMomentaryZone)) {
                holder.mMomentaryZone = zoneUri;
                holder.mMomentaryRunnable = new HandledRunnable() {
                    @Override
                    public void run() {
                        ContentValues values = new ContentValues();
                        values.put("momentary_open", false);
                        // The zone is the one shown when the clear was scheduled, addressed as
                        // "<deviceId>/zoneIndex/<index>", even if the holder now shows another.
                        mResolver.update(zoneUri, values, null, null);
                        // The identity check stops an older, replaced runnable from removing the
                        // holder's reference to a newer one scheduled for a different zone.
                        if (holder.mMomentaryRunnable == this) {
                            holder.mMomentaryRunnable = null;
                        }
                    }
                };

                holder.mMomentaryRunnable.executeDelayed(15000L);
            }
        } else if (holder.mMomentaryRunnable != null && zoneUri.equals(holder.mMomentaryZone)) {
            holder.mMomentaryRunnable.cancel();
            holder.mMomentaryRunnable = null;
        }

        final int nameColor;
        // Only an alarm turns the name red; trouble and open states color the icon, not the name.
        if (alarm) {
            nameColor = mRed;
        } else {
            nameColor = ContextCompat.getColor(mContext, R.color.primary_text);
        }

        holder.mComponentName.setTextColor(nameColor);

        Drawable stateIcon;
        final int stateColorId;
        int stateStringId;

        // We are getting the 'friendly' device type from our component table here
        final Component component = Component.getFromValue(cursor.getString(cursor.getColumnIndexOrThrow("device_type")), inputIndex);
        // Only new Helix family panels read ui_type. Each later branch guards against both null
        // and UiType.NULL before preferring the UI type over the component table.
        final UiType uiType = DeviceType.isNewHelixFamily(mPanelType) ? UiType.getFromValue(cursor.getString(cursor.getColumnIndexOrThrow("ui_type"))) : UiType.NULL;

        // First try to assign the right icon
        final int iconId;

        // Icon priority: BAT mini panels always show the panic icon, then a set UI type is used,
        // then the component table. The last two pick an active or idle variant from isActive.
        if (DeviceType.isBatMini(mPanelType)) {
            iconId = R.drawable.panic;

        } else if (uiType != null && uiType != UiType.NULL) {
            iconId = uiType.getIconId(isActive);

        } else {
            iconId = Component.getIconResourceId(component, inputIndex, isActive, isSimonConnect);
        }

        // Do our icon and state color assignment
        stateIcon = ContextCompat.getDrawable(mContext, iconId);
        holder.mIcon.setImageDrawable(stateIcon);

        // The nested ternary reads as alarm ? red : ((trouble || active) ? orange : accent). For
        // example, no alarm with only a momentary open gives orange, and no alarm, no trouble and
        // closed gives the brand accent.
        stateColorId = alarm ? mRed : trouble || isActive ? mOrange : Branding.getInstance().getAccentColor();

        // mutate gives the drawable its own state, so tinting this row does not recolor other
        // drawables loaded from the same resource.
        DrawableCompat.setTint(DrawableCompat.wrap(stateIcon).mutate(), stateColorId);

        // BAT mini panels get a single state string chosen by priority: alarm, tamper,
        // supervisory, bypassed, open, then closed. Low battery and the other troubles never show
        // there, because the appended list below is skipped for them.
        if (DeviceType.isBatMini(mPanelType)) {
            if (alarm) {
                stateStringId = R.string.zone_alarm;

            } else if (tamper) {
                stateStringId = R.string.trouble_zone_tamper;

            } else if (supervisory) {
                stateStringId = R.string.trouble_zone_supervisory;

            } else if (bypass) {
                stateStringId = R.string.zone_bypassed;

            } else if (open) {
                stateStringId = R.string.open;

            } else {
                stateStringId = R.string.closed;
            }

        } else if (uiType != null && uiType != UiType.NULL) {
            stateStringId = uiType.getDetectionStringResourceId(isActive);

        } else {
            stateStringId = component.getDetectionStringResourceId(inputIndex, isActive, isSimonConnect);
        }

        StringBuilder stateDesc;
        // A resource id of 0 from the UI type or component lookup means no detection text, so the
        // row starts with "online" before any appended flags.
        if (stateStringId == 0) {
            stateDesc = new StringBuilder(mContext.getString(R.string.online));
        } else {
            stateDesc = new StringBuilder(mContext.getString(stateStringId));
        }

        // Build our state description for now
        if (!DeviceType.isBatMini(mPanelType)) {
            if (bypass) {
                stateDesc.append(", ").append(mContext.getString(R.string.zone_bypassed));
            }
            if (tamper) {
                stateDesc.append(", ").append(mContext.getString(R.string.trouble_zone_tamper));
            }
            if (lowBattery) {
                stateDesc.append(", ").append(mContext.getString(R.string.trouble_zone_low_battery));
            }
            if (acFail) {
                stateDesc.append(", ").append(mContext.getString(R.string.trouble_ac_failure));
            }
            // Low and high temperature text is suppressed while the zone is open or momentarily
            // open, though both flags still turn the icon orange.
            if (lowTemp && !isActive) {
                stateDesc.append(", ").append(mContext.getString(R.string.zone_low_temp_detected));
            }
            if (highTemp && !isActive) {
                stateDesc.append(", ").append(mContext.getString(R.string.zone_hi_temp_detected));
            }
            if (sensorEol) {
                stateDesc.append(", ").append(mContext.getString(R.string.zone_eol));
            }
            if (generalTrouble) {
                stateDesc.append(", ").append(mContext.getString(R.string.zone_general_trouble));
            }
            if (sensorMalfunction) {
                stateDesc.append(", ").append(mContext.getString(R.string.zone_malf));
            }
            if (supervisory) {
                stateDesc.append(", ").append(mContext.getString(R.string.trouble_zone_supervisory));
            }
            if (protesting) {
                stateDesc.append(", ").append(mContext.getString(R.string.zone_protest));
            }
            if (chatty) {
                stateDesc.append(", ").append(mContext.getString(R.string.zone_chatty));
            }
        }

        holder.mState.setText(stateDesc.toString());

        final String extra;

        // Device data text follows the same precedence as the icon: a set UI type first, otherwise
        // the component.
        if (uiType != null && uiType != UiType.NULL) {
            extra = uiType.getDeviceDataString(mContext, deviceData, deviceTypeData);
        } else {
            extra = component.getDeviceDataString(mContext, deviceData, deviceTypeData);
        }

        // A null or empty extra hides the second line and clears its text, so a recycled holder
        // does not keep a previous row's data.
        if (TextUtils.isEmpty(extra)) {
            holder.mState2.setVisibility(View.GONE);
            holder.mState2.setText(null);

        } else {
            holder.mState2.setText(extra);
            holder.mState2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the holder's identity at tap time, so the dialog targets whatever zone the holder
     * shows when tapped. The view argument is not used, and mFragMan must have been set through
     * setFragmentManager first.
     */
    private void showUiTypeChooser(ComponentViewHolder holder, View v) {
        UiTypeChooserDialogFragment.newInstance(holder.mDeviceId, holder.mIndex).show(mFragMan, "ui_type_chooser");
    }

    // *********************************** Keyfobs ***********************************

    private void bindKeyfob(ComponentViewHolder holder, Cursor cursor) {
        // Keyfobs read fob_index and have no open or alarm state, so the name is always primary
        // text and the icon is accent unless a trouble is set.
        holder.mDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
        holder.mPartition = cursor.getInt(cursor.getColumnIndexOrThrow("partition_index_fkey"));
        holder.mIndex = cursor.getInt(cursor.getColumnIndexOrThrow("fob_index"));

        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));

        // Here the placeholder comes before WTP decoding, the reverse of bindZone, so on Alder WTP
        // panels the placeholder itself passes through WtpZoneTextToken.getZoneName.
        if (TextUtils.isEmpty(name)) {
            name = mContext.getString(R.string.unknown_keyfob, String.valueOf(holder.mIndex + 1));
        }

        if (DeviceType.isAlderWtp(mPanelType)) {
            name = WtpZoneTextToken.getZoneName(name);
        }

        holder.mComponentName.setText(name);

        final int nameColor = ContextCompat.getColor(mContext, R.color.primary_text);
        holder.mComponentName.setTextColor(nameColor);

        // A panel counts as Helix-type for options when it is new Helix family, Connect Plus or
        // Alder WTP.
        final boolean isHelixTypeDevice = DeviceType.isNewHelixFamily(mPanelType) || mPanelType == DeviceType.CONNECT_PLUS || DeviceType.isAlderWtp(mPanelType);
        final AccountUser user = AccountUser.getSelf();

        // Options appear only when all three conditions hold: the remote unenroll flag is set, the
        // signed-in user is an account user, and the panel is Helix-type.
        if (mUnenroll && user.isAccountUser() && isHelixTypeDevice) {
            holder.mComponentOptions.setVisibility(View.VISIBLE);
        } else {
            holder.mComponentOptions.setVisibility(View.GONE);

        }

        final boolean acFail = cursor.getInt(cursor.getColumnIndexOrThrow("ac_fail")) == 1;
        // Keyfob troubles come from low_batt, receiver_sup_fail and superv_fail, which are
        // different column names from the zone columns.
        final boolean lowBattery = cursor.getInt(cursor.getColumnIndexOrThrow("low_batt")) == 1;
        final boolean supervisory = cursor.getInt(cursor.getColumnIndexOrThrow("receiver_sup_fail")) == 1;
        final boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;

        final boolean lbSup = cursor.getInt(cursor.getColumnIndexOrThrow("superv_fail")) == 1;

        final boolean trouble = acFail
                || lowBattery
                || supervisory
                || tamper
                || lbSup;

        Drawable stateIcon;

        final int stateColorId;

        final Component component = Component.KEYFOB;
        final int iconId = Component.getIconResourceId(component);

        // Do our icon and state color assignment
        stateIcon = ContextCompat.getDrawable(mContext, iconId);
        holder.mIcon.setImageDrawable(stateIcon);

        // With no active state, the color is orange on any trouble and the brand accent otherwise.
        stateColorId = trouble ? mOrange : Branding.getInstance().getAccentColor();

        DrawableCompat.setTint(DrawableCompat.wrap(stateIcon).mutate(), stateColorId);

        // Build our state description for now
        StringBuilder stateDesc = new StringBuilder();

        if (tamper) {
            stateDesc.append(mContext.getString(R.string.trouble_zone_tamper));
        }
        if (lowBattery) {
            if (stateDesc.length() > 0) {
                stateDesc.append(", ");
            }
            stateDesc.append(mContext.getString(R.string.trouble_zone_low_battery));
        }
        if (acFail) {
            if (stateDesc.length() > 0) {
                stateDesc.append(", ");
            }
            stateDesc.append(mContext.getString(R.string.trouble_ac_failure));
        }
        if (supervisory || lbSup) {
            if (stateDesc.length() > 0) {
                stateDesc.append(", ");
            }
            stateDesc.append(mContext.getString(R.string.trouble_zone_supervisory));
        }

        // With no trouble, the state line is hidden rather than left blank. mState2 is always
        // hidden for keyfobs.
        if (stateDesc.length() == 0) {
            holder.mState.setVisibility(View.GONE);
            holder.mState.setText(null);
        } else {
            holder.mState.setVisibility(View.VISIBLE);
            holder.mState.setText(stateDesc.toString());
        }

        holder.mState2.setVisibility(View.GONE);
        holder.mState2.setText(null);
    }

    // *********************************** Pinpads ***********************************

    private void bindPinpad(ComponentViewHolder holder, Cursor cursor) {
        holder.mDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
        holder.mPartition = cursor.getInt(cursor.getColumnIndexOrThrow("partition_index_fkey"));
        // Pinpads read no name column: the label is always the one-based placeholder, so
        // pin_pad_index 0 gives "1".
        holder.mIndex = cursor.getInt(cursor.getColumnIndexOrThrow("pin_pad_index"));

        final String name = mContext.getString(R.string.unknown_pinpad, String.valueOf(holder.mIndex + 1));
        holder.mComponentName.setText(name);

        final int nameColor = ContextCompat.getColor(mContext, R.color.primary_text);
        holder.mComponentName.setTextColor(nameColor);

        final boolean isHelixTypeDevice = DeviceType.isNewHelixFamily(mPanelType) || mPanelType == DeviceType.CONNECT_PLUS || DeviceType.isAlderWtp(mPanelType);
        final AccountUser user = AccountUser.getSelf();

        // Uses the same three-part options gate as keyfobs.
        if (mUnenroll && user.isAccountUser() && isHelixTypeDevice) {
            holder.mComponentOptions.setVisibility(View.VISIBLE);
        } else {
            holder.mComponentOptions.setVisibility(View.GONE);

        }

        final boolean acFail = cursor.getInt(cursor.getColumnIndexOrThrow("ac_fail")) == 1;
        final boolean lowBattery = cursor.getInt(cursor.getColumnIndexOrThrow("low_batt")) == 1;
        final boolean supervisory = cursor.getInt(cursor.getColumnIndexOrThrow("receiver_sup_fail")) == 1;
        final boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;
        // supervFail and receiver supervision both map to the single supervisory label below.
        final boolean supervFail = cursor.getInt(cursor.getColumnIndexOrThrow("superv_fail")) == 1;

        final boolean trouble = acFail
                || lowBattery
                || supervisory
                || tamper
                || supervFail;

        Drawable stateIcon;

        final int stateColorId;

        final Component component = Component.PINPAD;
        final int iconId = Component.getIconResourceId(component);

        // Do our icon and state color assignment
        stateIcon = ContextCompat.getDrawable(mContext, iconId);
        holder.mIcon.setImageDrawable(stateIcon);

        stateColorId = trouble ? mOrange : Branding.getInstance().getAccentColor();

        DrawableCompat.setTint(DrawableCompat.wrap(stateIcon).mutate(), stateColorId);

        // Build our state description for now
        StringBuilder stateDesc = new StringBuilder();

        if (tamper) {
            stateDesc.append(mContext.getString(R.string.trouble_zone_tamper));
        }
        if (lowBattery) {
            if (stateDesc.length() > 0) {
                stateDesc.append(", ");
            }
            stateDesc.append(mContext.getString(R.string.trouble_zone_low_battery));
        }
        if (acFail) {
            if (stateDesc.length() > 0) {
                stateDesc.append(", ");
            }
            stateDesc.append(mContext.getString(R.string.trouble_ac_failure));
        }
        if (supervisory || supervFail) {
            if (stateDesc.length() > 0) {
                stateDesc.append(", ");
            }
            stateDesc.append(mContext.getString(R.string.trouble_zone_supervisory));
        }

        if (stateDesc.length() == 0) {
            holder.mState.setVisibility(View.GONE);
            holder.mState.setText(null);
        } else {
            holder.mState.setVisibility(View.VISIBLE);
            holder.mState.setText(stateDesc.toString());
        }

        holder.mState2.setVisibility(View.GONE);
        holder.mState2.setText(null);
    }

    // *********************************** Sirens ***********************************

    private void bindSiren(ComponentViewHolder holder, Cursor cursor) {
        holder.mDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
        holder.mPartition = cursor.getInt(cursor.getColumnIndexOrThrow("partition_index_fkey"));
        // Sirens share the keyfob and pinpad trouble columns; only the index column and naming
        // differ.
        holder.mIndex = cursor.getInt(cursor.getColumnIndexOrThrow("siren_index"));

        // Not final because the onboard siren below switches it off, which hides options even when
        // the other conditions hold.
        boolean isHelixTypeDevice = DeviceType.isNewHelixFamily(mPanelType) || mPanelType == DeviceType.CONNECT_PLUS || DeviceType.isAlderWtp(mPanelType);

        final String name;

        // On new Helix family panels, index 0 is labeled as the onboard siren. Other indexes and
        // other panels use the one-based placeholder, so siren_index 2 shows "3".
        if (DeviceType.isNewHelixFamily(mPanelType) && holder.mIndex == 0) {
            name = mContext.getString(R.string.siren_1_onboard);
            // The onboard siren offers no options
            isHelixTypeDevice = false;
        } else {
            name = mContext.getString(R.string.unknown_siren, String.valueOf(holder.mIndex + 1));
        }

        holder.mComponentName.setText(name);

        final int nameColor = ContextCompat.getColor(mContext, R.color.primary_text);
        holder.mComponentName.setTextColor(nameColor);

        final AccountUser user = AccountUser.getSelf();

        if (mUnenroll && user.isAccountUser() && isHelixTypeDevice) {
            holder.mComponentOptions.setVisibility(View.VISIBLE);
        } else {
            holder.mComponentOptions.setVisibility(View.GONE);
        }

        final boolean acFail = cursor.getInt(cursor.getColumnIndexOrThrow("ac_fail")) == 1;
        final boolean lowBattery = cursor.getInt(cursor.getColumnIndexOrThrow("low_batt")) == 1;
        final boolean supervisory = cursor.getInt(cursor.getColumnIndexOrThrow("receiver_sup_fail")) == 1;
        final boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;
        final boolean supervFail = cursor.getInt(cursor.getColumnIndexOrThrow("superv_fail")) == 1;

        final boolean trouble = acFail
                || lowBattery
                || supervisory
                || tamper
                || supervFail;

        Drawable stateIcon;

        final int stateColorId;

        final Component component = Component.WIRELESS_SIREN;
        final int iconId = Component.getIconResourceId(component);

        // Do our icon and state color assignment
        stateIcon = ContextCompat.getDrawable(mContext, iconId);
        holder.mIcon.setImageDrawable(stateIcon);

        stateColorId = trouble ? mOrange : Branding.getInstance().getAccentColor();

        DrawableCompat.setTint(DrawableCompat.wrap(stateIcon).mutate(), stateColorId);

        // Build our state description for now
        StringBuilder stateDesc = new StringBuilder();

        if (tamper) {
            stateDesc.append(mContext.getString(R.string.trouble_zone_tamper));
        }
        if (lowBattery) {
            if (stateDesc.length() > 0) {
                stateDesc.append(", ");
            }
            stateDesc.append(mContext.getString(R.string.trouble_zone_low_battery));
        }
        if (acFail) {
            if (stateDesc.length() > 0) {
                stateDesc.append(", ");
            }
            stateDesc.append(mContext.getString(R.string.trouble_ac_failure));
        }
        if (supervisory || supervFail) {
            if (stateDesc.length() > 0) {
                stateDesc.append(", ");
            }
            stateDesc.append(mContext.getString(R.string.trouble_zone_supervisory));
        }

        if (stateDesc.length() == 0) {
            holder.mState.setVisibility(View.GONE);
            holder.mState.setText(null);
        } else {
            holder.mState.setVisibility(View.VISIBLE);
            holder.mState.setText(stateDesc.toString());
        }

        holder.mState2.setVisibility(View.GONE);
        holder.mState2.setText(null);
    }

    // *********************************** Mobile Devices ***********************************

    private void bindMobileDevice(ComponentViewHolder holder, Cursor cursor) {
        holder.mDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
        holder.mPartition = cursor.getInt(cursor.getColumnIndexOrThrow("partition_index_fkey"));
        // One item type covers keypads, Bluetooth sirens and touchpads; the holder's section
        // decides the placeholder name and the icon.
        holder.mIndex = cursor.getInt(cursor.getColumnIndexOrThrow("mob_dev_index"));

        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));

        // Unlike the other types, the placeholder number is the raw index, not index + 1. A
        // nameless row in any other section keeps a null name, which setText shows as empty.
        if (TextUtils.isEmpty(name)) {
            if (holder.mSection == R.string.keypads) {
                name = mContext.getString(R.string.unknown_keypad, String.valueOf(holder.mIndex));
            } else if (holder.mSection == R.string.sirens) {
                name = mContext.getString(R.string.unknown_bt_siren, String.valueOf(holder.mIndex));
            } else if (holder.mSection == R.string.touchpads) {
                name = mContext.getString(R.string.unknown_touchpad, String.valueOf(holder.mIndex));
            }
        }

        holder.mComponentName.setText(name);

        final boolean isHelixTypeDevice = DeviceType.isNewHelixFamily(mPanelType) || mPanelType == DeviceType.CONNECT_PLUS || DeviceType.isAlderWtp(mPanelType);
        final AccountUser user = AccountUser.getSelf();

        // Mobile devices skip the remote unenroll flag; options need only an account user on a
        // Helix-type panel.
        if (user.isAccountUser() && isHelixTypeDevice) {
            holder.mComponentOptions.setVisibility(View.VISIBLE);
        } else {
            holder.mComponentOptions.setVisibility(View.GONE);
        }

        final boolean acFail = cursor.getInt(cursor.getColumnIndexOrThrow("ac_fail")) == 1;
        final boolean lowBattery = cursor.getInt(cursor.getColumnIndexOrThrow("low_batt")) == 1;
        // Here superv_fail alone is the supervisory flag; no receiver_sup_fail column is read for
        // mobile devices.
        final boolean supervisory = cursor.getInt(cursor.getColumnIndexOrThrow("superv_fail")) == 1;
        final boolean tamper = cursor.getInt(cursor.getColumnIndexOrThrow("tamper")) == 1;

        final boolean trouble = acFail
                || lowBattery
                || supervisory
                || tamper;

        Drawable stateIcon;

        final int stateColorId;

        final int iconId;

        // Keypads borrow the pinpad icon and sirens the wireless siren icon; every other section
        // gets the tablet icon.
        if (holder.mSection == R.string.keypads) {
            iconId = Component.getIconResourceId(Component.PINPAD);
        } else if (holder.mSection == R.string.sirens) {
            iconId = Component.getIconResourceId(Component.WIRELESS_SIREN);
        } else {
            iconId = R.drawable.tablet_dashboard;
        }

        stateIcon = ContextCompat.getDrawable(mContext, iconId);
        holder.mIcon.setImageDrawable(stateIcon);

        stateColorId = trouble ? mOrange : Branding.getInstance().getAccentColor();

        DrawableCompat.setTint(DrawableCompat.wrap(stateIcon).mutate(), stateColorId);

        // Build our state description for now
        StringBuilder stateDesc = new StringBuilder();

        if (tamper) {
            stateDesc.append(mContext.getString(R.string.trouble_zone_tamper));
        }
        if (lowBattery) {
            if (stateDesc.length() > 0) {
                stateDesc.append(", ");
            }
            stateDesc.append(mContext.getString(R.string.trouble_zone_low_battery));
        }
        if (acFail) {
            if (stateDesc.length() > 0) {
                stateDesc.append(", ");
            }
            stateDesc.append(mContext.getString(R.string.trouble_ac_failure));
        }
        if (supervisory) {
            if (stateDesc.length() > 0) {
                stateDesc.append(", ");
            }
            stateDesc.append(mContext.getString(R.string.trouble_zone_supervisory));
        }

        if (stateDesc.length() == 0) {
            holder.mState.setVisibility(View.GONE);
            holder.mState.setText(null);
        } else {
            holder.mState.setVisibility(View.VISIBLE);
            holder.mState.setText(stateDesc.toString());
        }

        holder.mState2.setVisibility(View.GONE);
        holder.mState2.setText(null);
    }

    // *********************************** Determine section types ***********************************

    @Override
    public int getItemViewType(int position) {
        // Returns the item_type resource id, or -1 when there is no cursor or the position cannot
        // be reached. This moves the shared cursor's position, as do the other position lookups
        // below.
        final Cursor cursor = getCursor();
        int value = -1;

        if (cursor != null && cursor.moveToPosition(position)) {
            value = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
        }

        return value;
    }

    @Override
    public long getItemId(int position) {
        final Cursor cursor = getCursor();
        long value = -1L;

        if (cursor != null && cursor.moveToPosition(position)) {
            // Read as a long but compared with int R.string constants. The id is the type's index
            // column, and -1 results for an unknown type or a missing cursor.
            final long componentType = cursor.getLong(cursor.getColumnIndexOrThrow("item_type"));

            if (componentType == R.string.zones) {
                value = cursor.getInt(cursor.getColumnIndexOrThrow("zone_index"));

            } else if (componentType == R.string.keyfobs) {
                value = cursor.getInt(cursor.getColumnIndexOrThrow("fob_index"));

            } else if (componentType == R.string.pinpads) {
                value = cursor.getInt(cursor.getColumnIndexOrThrow("pin_pad_index"));

            } else if (componentType == R.string.sirens) {
                value = cursor.getInt(cursor.getColumnIndexOrThrow("siren_index"));

            } else if (componentType == R.string.mobile_devices) {
                value = cursor.getInt(cursor.getColumnIndexOrThrow("mob_dev_index"));
            }
        }

        return value;
    }

    /**
     * Returns the section resource id at a position, or -1 when there is no cursor or the position
     * is out of range.
     */
    public int getSection(int position) {
        final Cursor cursor = getCursor();

        int value = -1;

        if (cursor != null && cursor.moveToPosition(position)) {
            value = cursor.getInt(cursor.getColumnIndexOrThrow("section"));
        }

        return value;
    }

    @Override
    public CharSequence getSectionHeader(int position) {
        final Cursor cursor = getCursor();
        String value = "";

        if (cursor != null && cursor.moveToPosition(position)) {
            final int type = cursor.getInt(cursor.getColumnIndexOrThrow("section"));
            // The section column must hold a valid string resource id, since Context.getString
            // throws Resources.NotFoundException otherwise. With no cursor or an unreachable
            // position, the header is an empty string.
            value = mContext.getString(type);
        }

        return value;
    }

    @Override
    public boolean isSection(int position) {
        // The first row always starts a section, which also keeps position - 1 below from reaching
        // -1.
        if (position == 0) {
            return true;
        }

        Cursor cursor = getCursor();

        if (cursor == null) {
            return false;
        }

        boolean isSection = false;

        // A row starts a section when its section id differs from the previous row's. For example,
        // sections zones, zones, keyfobs give false at position 1 and true at 2. The position must
        // lie within the cursor's rows, because the reads follow the moves directly.
        cursor.moveToPosition(position);
        final int curSection = cursor.getInt(cursor.getColumnIndexOrThrow("section"));
        cursor.moveToPosition(position - 1);
        final int prevSection = cursor.getInt(cursor.getColumnIndexOrThrow("section"));

        if (curSection != prevSection) {
            isSection = true;
        }

        return isSection;
    }

    /**
     * Must be called before a new Helix family zone icon is tapped, since showUiTypeChooser shows
     * the dialog on this manager. It can be replaced later, and later taps use the latest one.
     */
    public void setFragmentManager(FragmentManager fragMan) {
        mFragMan = fragMan;
    }
}
