/*
 * Paints the toolbar and status bar in the branded primary colour once the subclass has set up its
 * views. It also routes every resource lookup through LokaliseResources.
 */
package com.telvilix.activities;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;

import com.lokalise.sdk.LokaliseResources;
import com.telvilix.branding.Branding;

/**
 * A screen in the branded colours (toolbar and status bar), with its strings through Lokalise.
 */
public class BaseBrandedActivity extends AppCompatActivity {

    /**
     * Built on first use and then reused for every later lookup.
     */
    private Resources mResources;

    /**
     * Runs once the subclass has set up its toolbar, and again whenever the colours change.
     */
    public void applyColors() {
        final int primary = Branding.getInstance().getPrimaryColor();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(primary));
        }
        // The status bar is the primary colour blended 20% toward black, so each channel is scaled
        // by 0.8: a red of 200 becomes 160, and alpha stays at 255.
        getWindow().setStatusBarColor(ColorUtils.blendARGB(primary, Color.BLACK, 0.2f));
    }

    @Override
    public Resources getResources() {
        // getResources can be called before the base context is attached; until then the
        // platform's resources are returned and nothing is cached.
        if (mResources == null && getBaseContext() != null) {
            mResources = new LokaliseResources(getBaseContext());
        }
        return mResources != null ? mResources : super.getResources();
    }

    protected int getStatusBarHeight() {
        // Gives 0 when the platform has no such dimension.
        final int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate has called setSupportActionBar, so the
        // action bar exists here if the screen has one.
        applyColors();
    }
}
