package com.telvilix.fragments.panels.helix.scenes;

import android.os.Bundle;
import android.view.View;

import com.telvilix.R;
import com.telvilix.adapters.ConditionsEnumAdapter;

/**
 * Fragment that displays possible trigger condition nodes
 */
public class SceneConditionPickerFragment extends SceneTriggerPickerFragment {

    @SuppressWarnings("unused")
    private static final String TAG = SceneConditionPickerFragment.class.getSimpleName();

    /**
     * Returns a new instance of the SceneConditionPickerFragment
     * @param deviceId {@link String} containing the deviceId of the Helix
     * @param sceneId The scene id
     * @return a new instance of SceneConditionPickerFragment
     */
    public static SceneConditionPickerFragment newInstance(String deviceId, int sceneId) {

        Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        args.putInt("EXTRA_SCENE_ID", sceneId);

        SceneConditionPickerFragment fragment = new SceneConditionPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void createAdapter() {

        // Same picker as for triggers, but filled with condition entries.
        mAdapter = new ConditionsEnumAdapter(getActivity(),this,mDeviceId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Called after super, so this empty text replaces the one set by the trigger picker.
        setEmptyText(R.string.no_conditions);
    }
}
