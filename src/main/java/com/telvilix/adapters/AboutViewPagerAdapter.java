/*
 * Feeds a ViewPager2 with one PageFragment per About tab title. Each page gets its position as the
 * "page" argument and builds a scrolling text view from it. Page 0 shows the app name and
 * installed version; every other position shows the licence text.
 */
package com.telvilix.adapters;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telvilix.R;

/**
 * The About screen's pages, one per entry of R.array.about_tab_titles: the app and its version,
 * then the licences of the libraries it uses.
 */
public class AboutViewPagerAdapter extends FragmentStateAdapter {
    private final int mCount;

    public AboutViewPagerAdapter(FragmentActivity activity) {
        super(activity);
        // The count is read once here, so it follows the length of the tab titles array; a longer
        // array only adds more licence pages.
        mCount = activity.getResources().getStringArray(R.array.about_tab_titles).length;
    }

    @Override
    public int getItemCount() {
        return mCount;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        final Bundle args = new Bundle();
        // Passing the position as an argument rather than a field lets the fragment rebuild the
        // same page after FragmentStateAdapter restores it.
        args.putInt("page", position);
        final PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must stay public and static with a no-argument constructor so the fragment manager can
     * recreate it.
     */
    public static class PageFragment extends Fragment {

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final TextView text = new TextView(requireContext());
            final int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            text.setPadding(padding, padding, padding, padding);
            if (requireArguments().getInt("page") == 0) {
                // If the package lookup fails, this stays empty and the version string is still
                // formatted, with a blank version.
                String version = "";
                try {
                    version = requireContext().getPackageManager()
                            .getPackageInfo(requireContext().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                text.setText(getString(R.string.about_version, getString(R.string.app_name), version));
            } else {
                text.setText(R.string.about_licenses);
            }
            // Wrapping the text in a ScrollView lets a long licence text scroll within its page.
            final ScrollView scroll = new ScrollView(requireContext());
            scroll.addView(text);
            return scroll;
        }
    }
}
