/*
 * Lets the user pick a scene trigger for one device and scene, showing only the trigger kinds that
 * the device's stored data and feature checks support. Loaders 3 (mobile device types), 4
 * (pinpads) and 5 (zones) are created here, and every other loader id goes to the base class; each
 * finished load flips availability flags on the shared TriggersEnumAdapter and refreshes it. A
 * click records the trigger type in mMemberJson before the base class handles it. When the wizard
 * completes, the trigger is either written straight into the local content tables in demo mode or
 * sent over the shared web socket, and the hosting activity is then finished with RESULT_OK.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.TriggersEnumAdapter;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.Component;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.util.Features;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on fields from the base class (mAdapter, mDeviceId, mDeviceType, mSceneId, mSceneIndex,
 * mOnline, mSelectedMember, mMemberJson) that this class both reads and assigns.
 */
public class SceneTriggerPickerFragment extends BaseSceneMemberPickerFragment
{
    private final static String TAG = "SceneTriggerPickerFragment";

    /**
     * Public no-argument constructor, which Android needs to re-create the fragment; the arguments
     * come from newInstance instead.
     */
    public SceneTriggerPickerFragment()
    {
    }

    /**
     * Passes the device id and scene id through the argument Bundle, so both survive when the
     * system re-creates the fragment.
     */
    public static SceneTriggerPickerFragment newInstance(String deviceId, int sceneId)
    {
        Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        args.putInt("EXTRA_SCENE_ID", sceneId);

        SceneTriggerPickerFragment sceneTriggerPickerFragment = new SceneTriggerPickerFragment();
        sceneTriggerPickerFragment.setArguments(args);

        return sceneTriggerPickerFragment;
    }

    @Override
    protected void createAdapter()
    {
        // Must create a TriggersEnumAdapter, because onLoadFinished casts mAdapter to that type
        // and would throw ClassCastException otherwise.
        mAdapter = new TriggersEnumAdapter(requireContext(), this, mDeviceId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // 3: mobile devices, 4: pinpads, 5: zones; other ids are handled by the base class
        if (id == 3)
        {
            // DISTINCT returns one row per mobile device type, so the loop in onLoadFinished sees
            // each type once no matter how many devices share it.
            String[] projection = { "DISTINCT type" };

            return new CursorLoader(requireContext(), HelixMobileDevicesTable.CONTENT_URI, projection, "device_id_fkey = ?", new String[]{ mDeviceId }, null);
        }
        else if (id == 4)
        {
            // Only the _id column is asked for because only the number of pinpad rows is used.
            return new CursorLoader(requireContext(), HelixPinpadsTable.CONTENT_URI, new String[]{ "_id" }, "device_id_fkey = ?", new String[]{ mDeviceId }, null);
        }
        else if (id == 5)
        {
            String[] projection = { "device_type", "input_index" };
            // Zones are looked up by appending the device id to the device-zones URI rather than
            // through a selection clause.
            Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);

            return new CursorLoader(requireContext(), uri, projection, null, null, null);
        }

        return super.onCreateLoader(id, args);
    }

    @Override
    public void onItemClick(View view, int position, long id)
    {
        // The clicked view's tag has to hold a SceneMember; on a wizard resume it is the
        // placeholder view built in onViewCreated.
        mSelectedMember = (SceneMember) view.getTag();
        mSelectedMemberType = mSelectedMember.getJsonString();

        // For the two timed switch triggers the "_fake" part of the JSON string is removed, so the
        // stored type is the same string with that text taken out.
        if (mSelectedMember == SceneTrigger.ZW_SWITCH_ON_TIMED || mSelectedMember == SceneTrigger.ZW_SWITCH_OFF_TIMED)
        {
            mSelectedMemberType = mSelectedMemberType.replace("_fake", "");
        }

        // A fresh object is built on every click, which drops any data kept from a trigger chosen
        // earlier; it is filled before the base handler runs.
        mMemberJson = new JSONObject();

        try
        {
            mMemberJson.put("sceneTriggerType", mSelectedMemberType);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        super.onItemClick(view, position, id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        final int id = loader.getId();

        // Cast is safe only because createAdapter builds this adapter type.
        TriggersEnumAdapter adapter = (TriggersEnumAdapter) mAdapter;

        // 0: panel, 1: panel features, 2: devices, 3: mobile devices, 4: pinpads, 5: zones, otherwise: scene
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst())
        {
            // An empty or missing result turns off every flag that the loader controls, so trigger
            // kinds shown after an earlier non-empty load are hidden again.
            if (id == 0)
            {
                mOnline = false;
            }
            else if (id == 1)
            {
                // Audio is switched off in both the empty and the non-empty branch, so audio
                // triggers never show here.
                adapter.setHasAudio(false);
                adapter.setHasFob(false);
                adapter.setHasPinger(false);
                adapter.setHasPosition(false);
                adapter.setHasSecurity(false);
                adapter.notifyDatasetChanged();
            }
            else if (id == 2)
            {
                adapter.setHasBarrier(false);
                adapter.setHasBattery(false);
                adapter.setHasDimmer(false);
                adapter.setHasLock(false);
                adapter.setHasSensor(false);
                adapter.setHasSwitch(false);
                adapter.setHasTStat(false);
                adapter.setHasZwave(false);
                adapter.notifyDatasetChanged();
            }
            else if (id == 3)
            {
                adapter.setHasHelipad(false);
                adapter.setHasHelitouch(false);
                adapter.notifyDatasetChanged();
            }
            else if (id == 4)
            {
                adapter.setHasPinpad(false);
                adapter.notifyDatasetChanged();
            }
            else if (id == 5)
            {
                adapter.setHasZone(false);
                adapter.setHasZoneDws(false);
                adapter.setHasZoneMotion(false);
                adapter.setHasZoneTemp(false);
                adapter.notifyDatasetChanged();
            }
        }
        else
        {
            if (id == 0)
            {
                // The panel counts as online only when the column holds exactly 1.
                mOnline = cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1;
            }
            else if (id == 1)
            {
                boolean hasPinger = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_pinger")) > 0;
                boolean hasFob = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_fob")) > 0;

                double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                // A latitude of exactly 0.0 is taken as unset, and only values within ±85 count;
                // for example 0.0 with longitude 10.0 still gives no position trigger.
                boolean hasLatitude = latitude != 0.0 && latitude >= -85.0 && latitude <= 85.0;

                double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
                boolean hasLongitude = longitude != 0.0 && longitude >= -180.0 && longitude <= 180.0;

                boolean hasPosition = hasLatitude && hasLongitude;

                boolean hasSubpanel = isSubPanelKnown();
                boolean hasSecurity = Features.getInstance().showSecurity(mDeviceId);

                adapter.setHasAudio(false);
                // Fob triggers need fobs to exist (highest index above zero), a CONNECT_PLUS
                // device and security to be shown.
                adapter.setHasFob(hasFob && mDeviceType == DeviceType.CONNECT_PLUS && hasSecurity);
                adapter.setHasPinger(hasPinger && hasSecurity);
                adapter.setHasPosition(hasPosition && Features.getInstance().showHomeAutomation(mDeviceId));
                adapter.setHasSecurity(hasSubpanel && hasSecurity);
                adapter.notifyDatasetChanged();
            }
            else if (id == 2)
            {
                boolean hasBarrier = false;
                boolean hasBattery = false;
                boolean hasDimmer = false;
                boolean hasLock = false;
                boolean hasSensor = false;
                boolean hasSwitch = false;
                boolean hasTStat = false;

                // A continue inside this do-while jumps to the while condition, so moveToNext
                // still runs and no row is processed twice.
                do
                {
                    String specificType = cursor.getString(cursor.getColumnIndexOrThrow("specific_type"));
                    String genericType = cursor.getString(cursor.getColumnIndexOrThrow("generic_type"));
                    String commandData = cursor.getString(cursor.getColumnIndexOrThrow("command_data"));
                    // The three columns are joined into one string so a single keyword search
                    // covers generic type, specific type and command data.
                    String deviceType = genericType + specificType + commandData;

                    if (TextUtils.isEmpty(deviceType))
                    {
                        continue;
                    }

                    deviceType = deviceType.toLowerCase();
                    // Order matters: "switchmulti" must be tested before "switch" because it
                    // contains it, so a type like "binaryswitchmulti" sets both dimmer and switch
                    // while "binaryswitch" sets only switch.
                    if (deviceType.contains("barrier"))
                    {
                        hasBarrier = true;
                    }
                    else if (deviceType.contains("thermostat"))
                    {
                        hasTStat = true;
                    }
                    else if (deviceType.contains("switchmulti"))
                    {
                        hasDimmer = true;
                        hasSwitch = true;
                    }
                    else if (deviceType.contains("switch"))
                    {
                        hasSwitch = true;
                    }
                    else if (deviceType.contains("lock"))
                    {
                        hasLock = true;
                    }

                    // Rows with no command data skip the battery and sensor checks, whatever their
                    // generic and specific type.
                    if (TextUtils.isEmpty(commandData))
                    {
                        continue;
                    }

                    commandData = commandData.toLowerCase();
                    if (commandData.contains("battery"))
                    {
                        hasBattery = true;
                    }

                    // A sensor is found by matching either the command data or the combined type
                    // string.
                    if (commandData.contains("sensor") || deviceType.contains("sensor"))
                    {
                        hasSensor = true;
                    }
                }
                while (cursor.moveToNext());

                // Every device trigger kind found in the loop is still hidden unless home
                // automation is shown for this device.
                boolean hasLocalAccess = Features.getInstance().showHomeAutomation(mDeviceId);

                adapter.setHasBarrier(hasBarrier && hasLocalAccess);
                adapter.setHasBattery(hasBattery && hasLocalAccess);
                adapter.setHasDimmer(hasDimmer && hasLocalAccess);
                adapter.setHasLock(hasLock && hasLocalAccess);
                adapter.setHasSensor(hasSensor && hasLocalAccess);
                adapter.setHasSwitch(hasSwitch && hasLocalAccess);
                adapter.setHasTStat(hasTStat && hasLocalAccess);
                // The double negation is true when any of barrier, dimmer, lock, switch or
                // thermostat was found; battery and sensor alone do not turn on Z-Wave triggers.
                adapter.setHasZwave(!(!hasBarrier && !hasDimmer && !hasLock && !hasSwitch && !hasTStat) && hasLocalAccess);
                adapter.notifyDatasetChanged();
            }
            else if (id == 3)
            {
                boolean hasHelipad = false;
                boolean hasHelitouch = false;

                do
                {
                    String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));

                    if (TextUtils.isEmpty(type))
                    {
                        continue;
                    }

                    if (type.equalsIgnoreCase("helipad"))
                    {
                        hasHelipad = true;
                    }
                    else if (type.equalsIgnoreCase("helitouch"))
                    {
                        hasHelitouch = true;
                    }
                }
                while (cursor.moveToNext());

                boolean hasSecurity = Features.getInstance().showSecurity(mDeviceId);

                // A CONNECT_PLUS device shows Helipad and Helitouch triggers even with no matching
                // type row, but only once at least one mobile device row exists, since an empty
                // cursor clears both flags.
                adapter.setHasHelipad((hasHelipad || mDeviceType == DeviceType.CONNECT_PLUS) && hasSecurity);
                adapter.setHasHelitouch((hasHelitouch || mDeviceType == DeviceType.CONNECT_PLUS) && hasSecurity);
                adapter.notifyDatasetChanged();
            }
            else if (id == 4)
            {
                // The cursor holds at least one row in this branch, so the pinpad flag is set to
                // true here and cleared only in the empty branch.
                adapter.setHasPinpad(cursor.getCount() > 0 || mDeviceType == DeviceType.CONNECT_PLUS);
                adapter.notifyDatasetChanged();
            }
            else if (id == 5)
            {
                // General zone triggers need both zone rows and a known subpanel.
                boolean zones = cursor.getCount() > 0 && isSubPanelKnown();
                boolean hasSecurity = Features.getInstance().showSecurity(mDeviceId);

                adapter.setHasZone(zones && hasSecurity);

                do
                {
                    String deviceType = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
                    int inputIndex = cursor.getInt(cursor.getColumnIndexOrThrow("input_index"));
                    // Each zone's component comes from its device type and input index; rows that
                    // map to no component, or to a component outside the groups below, change no
                    // flag.
                    Component component = Component.getFromValue(deviceType, inputIndex);

                    if (component != null)
                    {
                        switch (component)
                        {
                            case HOME_DISASTER:
                            case FLOOD_SENSOR:
                            case TEMPERATURE:
                                // Temperature-type zones (including flood and home disaster) only
                                // give triggers on CONNECT_PLUS devices.
                                adapter.setHasZoneTemp(mDeviceType == DeviceType.CONNECT_PLUS && hasSecurity);
                                break;
                            case EIGHT_ZONE:
                            case OUTDOOR_DWS:
                            case DWS:
                            case LL_DWS:
                            case MICRO:
                                // These flags are only ever set to a value inside the loop, never
                                // reset first, so a group with no matching zone in this load keeps
                                // whatever value it had before.
                                adapter.setHasZoneDws(isSubPanelKnown() && hasSecurity);
                                break;
                            case INDOOR_PIR:
                            case OUTDOOR_PIR:
                            case OPTEX_360_PIR:
                            case ECOLINK_PIR:
                            case PIR:
                                // Motion zones give triggers on every device type except
                                // BAT_CONNECT.
                                adapter.setHasZoneMotion(mDeviceType != DeviceType.BAT_CONNECT && hasSecurity);
                                break;
                            default:
                                break;
                        }
                    }
                }
                while (cursor.moveToNext());

                adapter.notifyDatasetChanged();
            }
            else
            {
                // Any other loader id is taken to be the scene query, whose scene_index is later
                // sent with the add-trigger request.
                mSceneIndex = cursor.getInt(cursor.getColumnIndexOrThrow("scene_index"));
            }

            // The empty state is refreshed only after a load that returned rows.
            updateEmptyStatus();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Loaders 0 to 2 are not started here; ids 3 to 5 are built in onCreateLoader and id 6 is
        // passed on to the base class.
        setEmptyText(R.string.no_triggers);

        LoaderManager.getInstance(this).initLoader(3, null, this);
        LoaderManager.getInstance(this).initLoader(4, null, this);
        LoaderManager.getInstance(this).initLoader(5, null, this);
        LoaderManager.getInstance(this).initLoader(6, null, this);

        // Resume a wizard that was in progress for the previously selected trigger
        if (!TextUtils.isEmpty(mSelectedMemberType) && mWizardStepResume > -1)
        {
            // The wizard is resumed by replaying a click with a bare view that holds the stored
            // trigger, so onItemClick rebuilds mMemberJson the same way a real tap does.
            SceneTrigger trigger = SceneTrigger.getFromValue(mSelectedMemberType);

            View triggerView = new View(getActivity());
            triggerView.setTag(trigger);

            // Position 0 and id -1 are placeholders, since the click handler here reads only the
            // view's tag.
            onItemClick(triggerView, 0, -1);
        }
    }

    @Override
    public void wizardComplete(JSONObject json)
    {
        super.wizardComplete(json);

        // The subclass SceneConditionPickerFragment reuses this flow, and the check makes its
        // entries conditions: notTrigger and conditional both become true for it and false here.
        boolean isCondition = this instanceof SceneConditionPickerFragment;

        try
        {
            mMemberJson.put("notTrigger", isCondition);
            mMemberJson.put("conditional", isCondition);
            mMemberJson.put("ignoreConditions", false);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (App.sDemoMode)
        {
            ContentResolver contentResolver = requireContext().getContentResolver();
            // Demo mode copies what the panel would do: it reads the scene's trigger_ids JSON
            // array, adds a new trigger row and appends that row's id to the array.
            Cursor cursor = contentResolver.query(HelixScenesTable.CONTENT_URI,
                    new String[]{ "trigger_ids" },
                    "device_id_fkey = ? AND _id = ?",
                    new String[] { mDeviceId, String.valueOf(mSceneId) }, null);

            JSONArray triggerIds = null;

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    final String triggerIdsString = cursor.getString(cursor.getColumnIndexOrThrow("trigger_ids"));

                    if (!TextUtils.isEmpty(triggerIdsString))
                    {
                        try
                        {
                            triggerIds = new JSONArray(triggerIdsString);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                cursor.close();
            }

            if (triggerIds == null)
            {
                // A missing scene row, an empty value or JSON that fails to parse stops here,
                // before setResult and finish, so the activity stays open.
                return;
            }

            // The new trigger id is one more than the device's largest existing id; for example a
            // maximum of 7 gives 8, and trigger_ids [3,7] becomes [3,7,8].
            cursor = contentResolver.query(HelixSceneTriggersTable.CONTENT_URI,
                    new String[]{ "MAX(_id) AS _id" },
                    "device_id_fkey = ?",
                    new String[] { mDeviceId }, null);

            // Stays -1 when the query returns no cursor or no row, which gives a new id of 0.
            int triggerId = -1;

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    triggerId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }

                cursor.close();
            }

            ContentValues values = new ContentValues();
            values.put("_id", triggerId + 1);
            values.put("device_id_fkey", mDeviceId);
            values.put("not_trigger", isCondition);
            values.put("conditional", isCondition);
            // optString gives an empty string if sceneTriggerType was never set.
            values.put("trigger_type", mMemberJson.optString("sceneTriggerType"));
            values.put("trigger_data", json.toString());

            // A failed insert returns before the scene is updated or the activity finishes, so the
            // scene never points to a trigger row that is missing.
            if (contentResolver.insert(HelixSceneTriggersTable.CONTENT_URI, values) == null)
            {
                return;
            }

            triggerIds.put(triggerId + 1);

            // The same ContentValues is cleared and reused so that only trigger_ids is written to
            // the scene row.
            values.clear();
            values.put("trigger_ids", triggerIds.toString());
            contentResolver.update(HelixScenesTable.CONTENT_URI, values, "device_id_fkey = ? AND _id = ?", new String[] { mDeviceId, String.valueOf(mSceneId) });
        }
        else if (isConnectedAndOnline(mDeviceId, mOnline))
        {
            // Uses the scene index from the scene loader, not the scene's _id.
            SharedWebSocket.getInstance().requestLocalSceneAddTrigger(mDeviceId, mSceneIndex, mMemberJson);
        }

        // Reached in demo mode after both writes, after the socket request, and also when the
        // device is offline and nothing was sent.
        requireActivity().setResult(Activity.RESULT_OK);
        requireActivity().finish();
    }
}
