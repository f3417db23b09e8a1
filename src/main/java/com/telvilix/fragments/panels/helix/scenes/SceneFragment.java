/*
 * Builds a scene screen from the arguments set in newInstance. A ViewPager2 holds the scene's
 * pages for one device, and it is joined to a tab strip whose labels come from TITLES by position.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;
import com.telvilix.adapters.SceneViewPagerAdapter;

/**
 * One scene of a panel: its triggers, conditions and actions on three tabbed pages.
 */
public class SceneFragment extends Fragment {

    /**
     * Indexed by tab position, so its order must match the page order of SceneViewPagerAdapter,
     * and it must hold a title for every page.
     */
    private static final int[] TITLES = {R.string.triggers, R.string.conditions, R.string.actions};

    public static SceneFragment newInstance(String deviceId, int sceneId) {
        Bundle args = new Bundle();
        // These keys are read back by the same literal strings in onViewCreated.
        args.putString("EXTRA_DEVICE_ID", deviceId);
        args.putInt("EXTRA_SCENE_ID", sceneId);

        SceneFragment fragment = new SceneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scene, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager2 pager = view.findViewById(R.id.pager);
        pager.setAdapter(new SceneViewPagerAdapter(this, requireArguments().getString("EXTRA_DEVICE_ID"),
                requireArguments().getInt("EXTRA_SCENE_ID")));
        // attach() runs after the pager has its adapter, because the mediator builds one tab per
        // page that the pager reports.
        new TabLayoutMediator(view.findViewById(R.id.tabs), pager, (tab, position) -> tab.setText(TITLES[position])).attach();
    }
}
