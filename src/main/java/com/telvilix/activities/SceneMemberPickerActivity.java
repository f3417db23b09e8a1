/*
 * Hosts one scene member picker fragment in the detail container, chosen by the picker-type extra.
 * "triggers" and "conditions" select their pickers case-insensitively, and any other value gives
 * the action picker. A new fragment is built only when the container is empty, from the device id
 * and scene id extras, and the action bar title is set to match. After re-creation, the title is
 * chosen from the surviving fragment's class instead.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.scenes.BaseSceneMemberPickerFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneActionPickerFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneConditionPickerFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneTriggerPickerFragment;

public class SceneMemberPickerActivity extends BaseActivity {

    public static final String EXTRA_PICKER_TYPE = "picker_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_device_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The cast assumes only the three picker subclasses are ever placed in content_detail.
        BaseSceneMemberPickerFragment baseMemberPickerFragment = (BaseSceneMemberPickerFragment) fragmentManager.findFragmentById(R.id.content_detail);

        if (baseMemberPickerFragment == null) {
            Intent intent = getIntent();
            // If the intent or any of the three extras is missing, the method returns without
            // finishing, leaving an empty container; present but empty values are handled below by
            // finishing.
            if (intent == null || !intent.hasExtra("EXTRA_DEVICE_ID") || !intent.hasExtra("EXTRA_SCENE_ID") ||
                    !intent.hasExtra(EXTRA_PICKER_TYPE)) {
                return;
            }

            String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
            // getIntExtra falls back to -1 when the value isn't an int, and -1 is treated as
            // invalid below, so a scene id of -1 can't be opened.
            int sceneId = intent.getIntExtra("EXTRA_SCENE_ID", -1);
            String pickerType = intent.getStringExtra(EXTRA_PICKER_TYPE);

            // Empty device id, empty picker type, or scene id -1 closes the screen at once.
            if (TextUtils.isEmpty(deviceId) || sceneId == -1 || TextUtils.isEmpty(pickerType)) {
                finish();
                return;
            }

            // Are starting a new activity,fragment was null so create a new one and display it
            if (pickerType.equalsIgnoreCase("triggers")) {
                baseMemberPickerFragment = SceneTriggerPickerFragment.newInstance(deviceId, sceneId);
                getSupportActionBar().setTitle(R.string.scene_trigger_picker_title);
            } else if (pickerType.equalsIgnoreCase("conditions")) {
                baseMemberPickerFragment = SceneConditionPickerFragment.newInstance(deviceId, sceneId);
                getSupportActionBar().setTitle(R.string.scene_conditions_picker_title);
            } else {
                baseMemberPickerFragment = SceneActionPickerFragment.newInstance(deviceId, sceneId);
                getSupportActionBar().setTitle(R.string.scene_action_picker_title);
            }

            // Added under the tag "member_picker" and not placed on the back stack.
            fragmentManager.beginTransaction().replace(R.id.content_detail, baseMemberPickerFragment, "member_picker")
                    .commitAllowingStateLoss();
        } else {
            // The intent isn't read on this path, so the title comes from the restored fragment's
            // type; anything that is neither a condition nor a trigger picker gets the action
            // title.
            if (baseMemberPickerFragment instanceof SceneConditionPickerFragment) {
                getSupportActionBar().setTitle(R.string.scene_conditions_picker_title);
            } else if (baseMemberPickerFragment instanceof SceneTriggerPickerFragment) {
                getSupportActionBar().setTitle(R.string.scene_trigger_picker_title);
            } else {
                getSupportActionBar().setTitle(R.string.scene_action_picker_title);
            }
        }
    }
}
