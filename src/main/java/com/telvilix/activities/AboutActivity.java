/*
 * Shows the About screen: a toolbar with up navigation and a title built from the app name, above
 * a tab strip bound to a ViewPager2. The pages come from AboutViewPagerAdapter, and each tab's
 * label is read by position from a string array.
 */
package com.telvilix.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;
import com.telvilix.adapters.AboutViewPagerAdapter;
import com.telvilix.branding.Branding;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing when the base setup returns, the layout is never
        // built.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is only non-null because the toolbar was installed as the action bar
        // on the previous line.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.title_about, getString(R.string.app_name)));
        
        // Display sub-title (on ActionBar) for partner flavors
        if ("acme".startsWith("telviLix")
                || "acme".equals("ipfob")
                || "acme".equals("ehome")) {

            actionBar.setSubtitle(getString(R.string.powered_by_alula));
        }
        // tabs info
        TabLayout tabLayout = findViewById(R.id.about_tabs);
        ViewPager2 viewPager = findViewById(R.id.viewpager);

        // Branding is applied to the pager before the adapter is attached and pages are created.
        Branding.getInstance().applyBranding(viewPager);

        AboutViewPagerAdapter adapter = new AboutViewPagerAdapter(this);
        viewPager.setAdapter(adapter);
        // The limit equals the page count, so every page stays alive once created instead of being
        // rebuilt when swiped out of view; ViewPager2 rejects 0, so the adapter must report at
        // least one page.
        viewPager.setOffscreenPageLimit(adapter.getItemCount());
        final String[] tabTitles = getResources().getStringArray(R.array.about_tab_titles);

        // The mediator labels tab N with tabTitles[N]; the array needs at least as many entries as
        // the adapter has pages, or indexing throws.
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(tabTitles[position])
        ).attach();
    }
}
