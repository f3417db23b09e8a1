/*
 * Lets the user pick one action type to add to a Helix scene, offering only the types that the
 * panel's data and enabled features allow. Loader results switch each category of the actions
 * adapter on or off. The chosen type is kept as a small JSON object holding its sceneActionType.
 * When the wizard completes, demo mode writes the new action into the local scene tables, and
 * otherwise the action is sent over the shared websocket if the panel is connected and online.
 * Loader 4, restarted in onViewCreated, falls into the last branch of onLoadFinished and supplies
 * the scene_index that the websocket request needs.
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
import com.telvilix.adapters.ActionsEnumAdapter;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SceneAction;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.util.Features;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that displays actions that can be added to a scene
 */
public class SceneActionPickerFragment extends BaseSceneMemberPickerFragment {

    @SuppressWarnings("unused")
    private static final String TAG = SceneActionPickerFragment.class.getSimpleName();

    /**
     * Returns a new instance of the SceneActionPickerFragment
     * @param deviceId {@link String} containing the deviceId of the Helix
     * @param sceneId The scene id
     * @return a new instance of SceneActionPickerFragment
     */
    public static SceneActionPickerFragment newInstance(String deviceId, int sceneId) {

        // The device id and scene id travel in the arguments bundle under these keys, so they come
        // back if the fragment is recreated.
        Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        args.putInt("EXTRA_SCENE_ID", sceneId);

        SceneActionPickerFragment fragment = new SceneActionPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void createAdapter() {

        mAdapter = new ActionsEnumAdapter(getActivity(),this, mDeviceId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only loader 3 is built here, and every other id goes to the base class. The selection
        // filters by device alone, so the cursor counts every scene of the panel.
        if (id == 3) {
            // all scenes of the panel, for the actions that activate another scene
            return new CursorLoader(requireContext(), HelixScenesTable.CONTENT_URI, new String[]{"_id"},
                    "device_id_fkey = ?", new String[]{mDeviceId}, null);
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The row view's tag must be a SceneMember, and its JSON string becomes the action type. A
        // fresh JSON object is built on each click, so data gathered for an earlier choice is
        // dropped.
        mSelectedMember = (SceneMember) view.getTag();
        mSelectedMemberType = mSelectedMember.getJsonString();
        mMemberJson = new JSONObject();
        try {
            mMemberJson.put("sceneActionType", mSelectedMemberType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The base handling runs only after the member fields are set, so anything it reads from
        // them reflects this click.
        super.onItemClick(view,position,id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        int id = loader.getId();

        ActionsEnumAdapter adapter = (ActionsEnumAdapter) mAdapter;

        // A null, closed or empty cursor turns off every category tied to that loader, so the list
        // never offers actions for data that is missing. For loader 0 it marks the panel offline
        // instead.
        if (data == null || data.isClosed() || !data.moveToFirst() ) {
            if (id == 0) {
                mOnline = false;
            }else if (id == 1) {
                adapter.setHasSecurity(false);
                adapter.setHasSound(false);
                adapter.setHasVideo(false);
                adapter.setHasVoice(false);
                adapter.notifyDatasetChanged();
            }else if (id == 2) {
                adapter.setHasBarrier(false);
                adapter.setHasDimmer(false);
                adapter.setHasLock(false);
                adapter.setHasSwitch(false);
                adapter.setHasTStat(false);
                adapter.setHasZwave(false);
                adapter.notifyDatasetChanged();
            }else if (id == 3) {
                adapter.setHasScenes(false);
                adapter.notifyDatasetChanged();
            }
        }else {
            if (id == 0) {
                // The online column is an integer, and only 1 counts as online.
                mOnline = data.getInt(data.getColumnIndexOrThrow("online")) == 1;
            }else if (id == 1) {

                // Security needs both the security feature and a known sub-panel. Sound needs a
                // CONNECT_PLUS device with the security feature. Video and voice are switched off
                // in either case.
                boolean isSubPanelKnown = isSubPanelKnown();
                boolean showSecurity = Features.getInstance().showSecurity(mDeviceId);

                adapter.setHasSecurity(showSecurity && isSubPanelKnown);
                adapter.setHasSound(mDeviceType == DeviceType.CONNECT_PLUS && showSecurity);
                adapter.setHasVideo(false);
                adapter.setHasVoice(false);
                adapter.notifyDatasetChanged();
            }else if (id == 2) {
                boolean hasBarrier = false;
                boolean hasDimmer = false;
                boolean hasLock = false;
                boolean hasSwitch = false;
                boolean hasTstat = false;
                // Each row's generic type, specific type and command data are joined and
                // lowercased, and the first matching keyword wins. Because "switchmulti" is tested
                // before "switch", a multilevel switch enables both dimmer and switch. A row text
                // such as "switchbinarylock" counts only as a switch, and any row containing
                // "barrier" counts only as a barrier.
                do {
                    String specificType = data.getString(data.getColumnIndexOrThrow("specific_type"));
                    String dataText = data.getString(data.getColumnIndexOrThrow("generic_type"))
                            + specificType + data.getString(data.getColumnIndexOrThrow("command_data"));
                    if (!TextUtils.isEmpty(dataText)) {
                        dataText = dataText.toLowerCase();
                        if (dataText.contains("barrier")) {
                            hasBarrier = true;
                        }else if (dataText.contains("thermostat")) {
                            hasTstat = true;
                        }else if (dataText.contains("switchmulti")) {
                            hasDimmer = true;
                            hasSwitch = true;
                        }else if (dataText.contains("switch")) {
                            hasSwitch = true;
                        }else if (dataText.contains("lock")) {
                            hasLock = true;
                        }

                    }
                }while (data.moveToNext());

                // Every Z-Wave category, and the Z-Wave group itself, also needs the home
                // automation feature. For example, a panel whose only matching row is a
                // thermostat, with the feature on, gets TStat and Zwave true and all the others
                // false.
                boolean isZwaveEnabled = Features.getInstance().showHomeAutomation(mDeviceId);

                adapter.setHasBarrier(hasBarrier && isZwaveEnabled);
                adapter.setHasDimmer(hasDimmer && isZwaveEnabled);
                adapter.setHasLock(hasLock && isZwaveEnabled);
                adapter.setHasSwitch(hasSwitch && isZwaveEnabled);
                adapter.setHasTStat(hasTstat && isZwaveEnabled);
                adapter.setHasZwave((hasBarrier || hasDimmer || hasLock || hasSwitch || hasTstat) && isZwaveEnabled);
                adapter.notifyDatasetChanged();
            }else if (id == 3) {
                // At least two scene rows are needed, so a panel with a single scene offers no
                // scene actions.
                adapter.setHasScenes(data.getCount() > 1);
                adapter.notifyDatasetChanged();
            }else {
                //We retrieved the scene for the device, now get the scene index
                mSceneIndex = data.getInt(data.getColumnIndexOrThrow("scene_index"));
            }
            // This runs after every non-empty result, once the adapter flags or fields have
            // changed.
            updateEmptyStatus();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        setEmptyText(R.string.no_actions);

        // restartLoader, rather than initLoader, queries the scene index again each time the view
        // is created.
        LoaderManager.getInstance(this).restartLoader(4, null, this);

        // Resuming needs both a saved type and a wizard step other than -1. A detached View tagged
        // with the matching SceneAction replays onItemClick, which rebuilds mMemberJson before the
        // wizard continues.
        if(!TextUtils.isEmpty(mSelectedMemberType) && mWizardStepResume > -1) {
            //Resume the wizard with the previously selected action
            SceneAction resumeAction = SceneAction.getFromValue(mSelectedMemberType);
            View restoredView = new View(getActivity());
            restoredView.setTag(resumeAction);
            onItemClick(restoredView, 0,-1);
        }

        // initLoader keeps an existing loader 3 across view recreation, so the scene count is not
        // queried again if it has already run.
        LoaderManager.getInstance(this).initLoader(3, null, this);
    }

    @Override
    public void wizardComplete(JSONObject dataJson) {
        // The base completion runs first, whichever branch follows.
        super.wizardComplete(dataJson);
        if (App.sDemoMode) {
            ContentResolver resolver = requireContext().getContentResolver();
            Cursor cursor = resolver.query(
                    HelixScenesTable.CONTENT_URI,
                    new String[]{"action_ids"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{mDeviceId, String.valueOf(mSceneId)},
                    null);
            JSONArray actionIds = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow("action_ids");
                    String actionIdsText = cursor.getString(columnIndex);
                    if (!TextUtils.isEmpty(actionIdsText)) {
                        try {
                            actionIds = new JSONArray(actionIdsText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                cursor.close();
            }
            // A missing scene row, an empty action_ids value, or unparsable JSON means nothing is
            // written. The method then returns before setResult and finish, so the activity stays
            // open.
            if (actionIds == null) {
                return;
            }
            // The new action id is one past the largest _id among this device's actions. For
            // example, a maximum of 7 gives 8, which becomes both the inserted row's _id and the
            // value appended to the scene's action_ids.
            cursor = resolver.query(
                    HelixSceneActionsTable.CONTENT_URI,
                    new String[]{"MAX(_id) AS _id"},
                    "device_id_fkey = ?",
                    new String[]{mDeviceId},
                    null);
            // This stays -1 only when there is no cursor or no row, in which case the new id
            // becomes 0.
            int lastId = -1;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow("_id");
                    lastId = cursor.getInt(columnIndex);
                }
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("_id", lastId + 1);
            values.put("device_id_fkey", mDeviceId);
            values.put("action_type", mMemberJson.optString("sceneActionType"));
            // A null dataJson is stored as SQL NULL rather than as text.
            if (dataJson == null) {
                values.putNull("action_data");
            } else {
                values.put("action_data", dataJson.toString());
            }
            Uri uri = resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);
            // A failed insert leaves the scene's list untouched and also skips finishing the
            // activity.
            if (uri == null) {
                return;
            }
            // The scene's action_ids are rewritten only after the insert succeeds, so the list
            // never gains an id without its row.
            actionIds.put(lastId + 1);
            values.clear();
            values.put("action_ids", actionIds.toString());
            resolver.update(
                    HelixScenesTable.CONTENT_URI,
                    values,
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{mDeviceId, String.valueOf(mSceneId)});
        }
        else if(isConnectedAndOnline(mDeviceId,mOnline)){
            // This request carries mSceneIndex and mMemberJson; dataJson is not passed to it here.
            SharedWebSocket.getInstance().requestLocalSceneAddAction(mDeviceId,mSceneIndex,mMemberJson);
        }

        // The OK result and finish also run when neither branch sent anything, as happens when the
        // panel is offline outside demo mode.
        requireActivity().setResult(Activity.RESULT_OK);
        requireActivity().finish();
    }
}
