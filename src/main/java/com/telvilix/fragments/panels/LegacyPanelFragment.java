/*
 * A PanelFragment with no sections. After the base class handles the loaded device row, it shows
 * the keypad's two display lines, lcd_top above lcd_bottom. The display is hidden while lcd_top is
 * null.
 */
package com.telvilix.fragments.panels;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.R;

import java.util.Collections;
import java.util.Map;

/**
 * The screen of a legacy keypad panel: its row and the keypad's display, as the live link reports
 * them.
 */
public class LegacyPanelFragment extends PanelFragment {

    /**
     * The direction the panel's screens slide in: from the right.
     */
    public static int sNavAnimationDirection = MoveAnimation.LEFT;

    @Override
    protected Map<Integer, Class<? extends Fragment>> getSections() {
        // An empty map: this panel type adds no section screens.
        return Collections.emptyMap();
    }

    @Override
    protected void onDeviceLoaded(Cursor device) {
        super.onDeviceLoaded(device);
        final String top = device.getString(device.getColumnIndexOrThrow("lcd_top"));
        final TextView display = requireView().findViewById(R.id.keypad_display);
        display.setText(top + "\n" + device.getString(device.getColumnIndexOrThrow("lcd_bottom")));
        // Only lcd_top decides visibility; lcd_bottom alone does not make the display visible.
        display.setVisibility(top == null ? View.GONE : View.VISIBLE);
    }
}
