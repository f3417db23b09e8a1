/*
 * Base list fragment for picking one scene member (a trigger or a condition) for a panel's scene.
 * It starts three cursor loaders for the panel's online state, its helix row and its Z-Wave device
 * data. A list click builds a wizard for mSelectedMember, lets condition pickers adjust it, then
 * either shows its steps or completes at once. Completion stores the collected JSON under "data"
 * in mMemberJson. While a wizard is open, its step index, selected type and shared wizard JSON are
 * saved with the instance state, so the first click after recreation resumes at the saved step.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.enums.helix.SceneMemberValueType;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.enums.helix.SubPanelType;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardCompleteListener;
import com.telvilix.wizards.scenes.SceneWizardFactory;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSceneMemberPickerFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        WizardCompleteListener {
    private static final String TAG = "SceneMemberPicker";

    DeviceType mDeviceType;
    /**
     * Receives the wizard's result under the key "data" in wizardComplete, so it must be non-null
     * before a wizard can complete with data.
     */
    JSONObject mMemberJson;
    boolean mOnline;
    SubPanelType mPanelType;
    int mSceneId;
    private Wizard mWizard;
    /**
     * -1 means no saved step; any other value is a step index restored in onCreate.
     */
    int mWizardStepResume = -1;
    int mSceneIndex;
    SceneMember mSelectedMember;
    String mSelectedMemberType;

    /**
     * CONNECT_PLUS devices count as known regardless of panel type; for any other device the
     * result is false only when SubPanelType reports a key switch.
     */
    boolean isSubPanelKnown() {
        if (mDeviceType == DeviceType.CONNECT_PLUS) {
            return true;
        }
        return !SubPanelType.isKeySwitch(mPanelType);
    }

    /**
     * Needs mWizard and mSelectedMember set, so it runs only from onItemClick after the factory
     * call. It writes defaults into the shared JSON from Wizard.getJsonData.
     */
    private void makeConditionMods() {
        SceneMemberValueType valueType = mSelectedMember.getSceneMemberValueType();

        JSONObject data = Wizard.getJsonData();
        // Sunrise and sunset conditions get an offset of zero hours and minutes "before", and
        // every wizard step is removed.
        if (valueType == SceneMemberValueType.TIME_SUNRISE || valueType == SceneMemberValueType.TIME_SUNSET) {
            try {
                data.put("offset", "before");
                data.put("hour", 0);
                data.put("minute", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clears the steps only after the defaults are written, so the wizard's data already
            // holds a full offset.
            mWizard.clearWizardSteps();
        } else if (valueType == SceneMemberValueType.ZW_LOCK) {
            // add all lock conditions
            try {
                data.put("manualOperated", true);
                data.put("remoteOperated", true);
                data.put("keypadOperated", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // remove last wizard step
            mWizard.removeWizardStep(mWizard.getWizardStepCount() - 1);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // mDeviceId is checked after super.onCreate, so it must be set by then.
        if (args == null || TextUtils.isEmpty(mDeviceId)) {
            throw new RuntimeException("missing bundle, use instance method");
        }
        mSceneId = args.getInt("EXTRA_SCENE_ID");

        if (savedInstanceState != null) {
            // restore values needed for wizard.
            if (savedInstanceState.containsKey("wizard_step")) {
                mWizardStepResume = savedInstanceState.getInt("wizard_step");
            }
            if (savedInstanceState.containsKey("selected_type")) {
                mSelectedMemberType = savedInstanceState.getString("selected_type");
            }
            if (savedInstanceState.containsKey("wizard_data")) {
                // restore current wizard data
                String data = savedInstanceState.getString("wizard_data");
                // A missing or empty saved string becomes "{}", so the parse yields an empty
                // object instead of throwing.
                data = TextUtils.isEmpty(data) ? "{}" : data;
                try {
                    Wizard.setJsonData(new JSONObject(data));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 0 reads only the "online" column of this device's row. Id 1 reads the panel's helix
        // rows, and id 2 its Z-Wave rows. Any other id reads the _id and scene_index of the scene
        // row that matches mSceneId for this device.
        if (id == 0) {
            // online state of the panel

            Uri deviceUri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
            return new CursorLoader(requireContext(), deviceUri, new String[]{"online"},
                    null, null, null);

        } else if (id == 1) {
            // helix data of the panel
            return new CursorLoader(requireContext(), HelixesTable.CONTENT_URI, null,
                    "device_id_fkey = ?", new String[]{mDeviceId}, null);

        } else if (id == 2) {
            // Z-Wave device data of the panel
            return new CursorLoader(requireContext(), ZWaveDevicesTable.CONTENT_URI, new String[]{
                    "command_data", "generic_type",
                    "specific_type"}, "device_id_fkey = ?",
                    new String[]{mDeviceId}, null);
        }

        // Retrieve selected scene id and index used.
        return new CursorLoader(requireContext(), HelixScenesTable.CONTENT_URI, new String[]{
                "_id", "scene_index"}, "device_id_fkey = ? AND " +
                "_id = ?", new String[]{mDeviceId, String.valueOf(mSceneId)}, null);
    }

    @Override
    public void onDestroy() {
        // Destroys an open wizard before the fragment goes, and drops the reference so later
        // callbacks see no wizard.
        if (mWizard != null) {
            mWizard.destroy();
            mWizard = null;
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // A step index restored from saved state is used by this click at most, so a later
        // wizard starts at its first step.
        final int resumeStep = mWizardStepResume;
        // Cleared before the offline check, so even a click that opens nothing uses up the saved
        // step.
        mWizardStepResume = -1;
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            return; // Don't open wizard when it's known offline
        }
        // A fresh object for each click; when the wizard has no steps it goes straight to
        // wizardComplete.
        JSONObject data = new JSONObject();

        // create new wizard information
        mWizard = SceneWizardFactory.getWizardSteps(getActivity(), mDeviceId, mSceneId,
                mSelectedMember, data);
        // Only the condition picker subclass gets the sunrise, sunset and lock adjustments.
        if (this instanceof SceneConditionPickerFragment) {
            // modify how specific steps work based on selection
            makeConditionMods();
        }
        if (mWizard.hasWizardSteps()) {
            mWizard.setWizardCompleteListener(this);

            // -1 starts from the first step; a restored index reopens the step that was showing
            // when state was saved.
            if (resumeStep == -1)
                mWizard.showNextWizardStep();
            else
                mWizard.showWizardStep(resumeStep);
        } else {
            wizardComplete(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Only redraws the list.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // State is saved only while a wizard is open, so after completion or cancel nothing is
        // restored.
        if (mWizard != null) {
            outState.putInt("wizard_step", mWizard.getCurrentWizardStepIndex());
            outState.putString("selected_type", mSelectedMemberType);
            outState.putString("wizard_data", Wizard.getJsonData().toString());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pull-to-refresh is turned off for the picker.
        mSwipe.setEnabled(false);
        // Device and sub-panel types come from mDeviceId before the loaders start; isSubPanelKnown
        // depends on both.
        mDeviceType = DeviceType.determineDeviceType(mDeviceId);
        mPanelType = SubPanelType.determineSubPanelType(mDeviceId);

        // start loaders after setting up data
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
        LoaderManager.getInstance(this).initLoader(2, null, this);
    }

    @Override
    public void wizardCanceled() {
        // Drops the wizard without calling destroy, unlike onDestroy.
        mWizard = null;
    }

    @Override
    public void wizardComplete(JSONObject data) {
        try {
            // An empty result leaves mMemberJson unchanged.
            if (data.length() > 0) {
                // The timed switch triggers fix the level: ZW_SWITCH_ON_TIMED stores 0 and
                // ZW_SWITCH_OFF_TIMED stores 1, on top of whatever the wizard collected.
                if (mSelectedMember == SceneTrigger.ZW_SWITCH_ON_TIMED)
                    data.put("level", 0);
                else if (mSelectedMember == SceneTrigger.ZW_SWITCH_OFF_TIMED)
                    data.put("level", 1);

                mMemberJson.put("data", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared after completion, so onSaveInstanceState stops saving wizard state.
        mWizard = null;
    }
}
