/*
 * Holds the primary and accent colours in a lazily built singleton and applies the primary one to
 * dialogs, images, navigation items and pager edge glow. After the colour changes, load must run
 * again, and views already branded keep the old colour until they are branded again.
 */
package com.telvilix.branding;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EdgeEffect;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.util.Persistence;

/**
 * The app's colours: the primary colour the user picked (Persistence), else the app's own. The
 * branding table holds no colours, so a dealer changes none. load() reads them again.
 */
public class Branding {

    private static Branding sInstance;

    private int mPrimaryColor;
    private int mAccentColor;

    public static synchronized Branding getInstance() {
        if (sInstance == null) {
            sInstance = new Branding();
            // load runs inside the synchronized getter, so no caller gets an instance whose
            // colours are unset.
            sInstance.load();
        }
        return sInstance;
    }

    public void load() {
        final Context context = App.getInstance();
        final String userColor = Persistence.getUserPrimaryColor();
        mPrimaryColor = TextUtils.isEmpty(userColor) ? ContextCompat.getColor(context, R.color.primary)
                : Integer.parseInt(userColor);
        mAccentColor = ContextCompat.getColor(context, R.color.accent);
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public int getPrimaryColorLight() {
        // Mixes 60% primary with 40% white in each channel: black 0xFF000000 becomes 0xFF666666,
        // since 255 × 0.4 = 102 = 0x66.
        return ColorUtils.blendARGB(mPrimaryColor, Color.WHITE, 0.4f);
    }

    public int getAccentColor() {
        return mAccentColor;
    }

    /**
     * Colours the buttons, so call it once the dialog shows.
     */
    public void applyBranding(AlertDialog dialog) {
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            // getButton returns null for a button the dialog does not have, which the check below
            // skips.
            final Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(mPrimaryColor);
            }
        }
    }

    public void applyBranding(ImageView view) {
        view.setImageTintList(ColorStateList.valueOf(mPrimaryColor));
    }

    /**
     * The checked item shows in the primary colour.
     */
    public void applyBranding(NavigationView view) {
        // Entries are matched in order and the empty state set matches any state, so it must stay
        // last for the checked colour to win.
        final ColorStateList colors = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{mPrimaryColor, ContextCompat.getColor(view.getContext(), R.color.primary_text)});
        view.setItemIconTintList(colors);
        view.setItemTextColor(colors);
    }

    /**
     * The glow at either end of the pages takes the primary colour.
     */
    public void applyBranding(ViewPager2 pager) {
        // The colour is copied now, so edge glows made later keep it even if load changes the
        // primary colour.
        final int color = mPrimaryColor;
        ((RecyclerView) pager.getChildAt(0)).setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @NonNull
            @Override
            protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
                final EdgeEffect effect = new EdgeEffect(view.getContext());
                effect.setColor(color);
                return effect;
            }
        });
    }
}
