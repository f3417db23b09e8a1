/*
 * Supplies a fixed three-page ViewPager2 for one scene of one device: positions 0, 1 and 2 build
 * the triggers, conditions and actions fragments. Each page receives the same device id and scene
 * id that were given to the constructor.
 */
package com.telvilix.adapters;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telvilix.fragments.panels.helix.scenes.SceneActionsFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneConditionsFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneTriggersFragment;

public class SceneViewPagerAdapter extends FragmentStateAdapter {
    private final String mDeviceId;
    private final int mSceneId;

    public SceneViewPagerAdapter(Fragment fragment, String deviceId, int sceneId) {
        super(fragment);
        mDeviceId = deviceId;
        mSceneId = sceneId;
    }

    @Override
    public int getItemCount() {
        // Must stay equal to the number of cases in createFragment. A higher count would reach the
        // default branch and show an empty Fragment page.
        return 3;
    }

    @Override
    public Fragment createFragment(int position) {
        // Each call creates a fresh fragment instance, as FragmentStateAdapter requires.
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = SceneTriggersFragment.newInstance(mDeviceId, mSceneId);
                break;
            case 1:
                fragment = SceneConditionsFragment.newInstance(mDeviceId, mSceneId);
                break;
            case 2:
                fragment = SceneActionsFragment.newInstance(mDeviceId, mSceneId);
                break;
            // Only a position outside 0–2 lands here, and it gets a bare Fragment with no
            // arguments.
            default:
                fragment = new Fragment();
                break;
        }
        return fragment;
    }
}
