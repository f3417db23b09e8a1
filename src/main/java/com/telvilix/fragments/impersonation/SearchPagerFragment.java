/*
 * A two-tab search screen. It retitles the action bar and gives a ViewPager2 a
 * FragmentStateAdapter bound to the activity. A TabLayoutMediator then labels tab 0 for users and
 * tab 1 for devices.
 */
package com.telvilix.fragments.impersonation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;

/**
 * Tabs for the user and the device search. The pages live in the activity's FragmentManager,
 * because they replace this fragment in impersonate_frame with their detail screens.
 */
public class SearchPagerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_pager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be an AppCompatActivity with a support action bar; a null action bar
        // throws on the next line.
        final ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.impersonate_user);
        actionBar.setSubtitle(null);

        final ViewPager2 pager = view.findViewById(R.id.viewpager);
        // Built on requireActivity, so the pages are added to the activity's FragmentManager
        // rather than this fragment's child manager.
        pager.setAdapter(new FragmentStateAdapter(requireActivity()) {
            @Override
            public int getItemCount() {
                return 2;
            }

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // The count is fixed at 2: position 0 is UserSearchFragment and any other position
                // is DeviceSearchFragment.
                return position == 0 ? new UserSearchFragment() : new DeviceSearchFragment();
            }
        });
        // attach comes after setAdapter because the mediator needs the pager's adapter to build
        // the tabs.
        new TabLayoutMediator((TabLayout) view.findViewById(R.id.search_tabs), pager,
                (tab, position) -> tab.setText(position == 0 ? R.string.find_users_hint : R.string.find_devices_hint)
        ).attach();
    }
}
