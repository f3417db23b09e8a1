/*
 * Only hue is picked: initialColor sets the 0..359 slider from the colour's hue, keeping its
 * saturation and value for the opaque colour the positive button builds. Density, slider and wheel
 * settings are ignored.
 */
package com.flask.colorpicker.builder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.flask.colorpicker.ColorPickerView;

/**
 * Stand-in for the colour-picker library (not served): a dialog with one hue slider that keeps
 * the initial colour's saturation and brightness. It keeps its AlertDialog.Builder in the private
 * field "builder", as the library does.
 */
public class ColorPickerDialogBuilder {
    private final AlertDialog.Builder builder;
    private final SeekBar mHue;
    private final float[] mHsv = new float[]{0f, 1f, 1f};

    private ColorPickerDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
        mHue = new SeekBar(context);
        mHue.setMax(359);
        builder.setView(mHue);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int color) {
        Color.colorToHSV(color, mHsv);
        mHue.setProgress((int) mHsv[0]);
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        return this;
    }

    public ColorPickerDialogBuilder showLightnessSlider(boolean show) {
        return this;
    }

    public ColorPickerDialogBuilder showAlphaSlider(boolean show) {
        return this;
    }

    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE type) {
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(int textId, ColorPickerClickListener listener) {
        builder.setPositiveButton(textId, (dialog, which) -> {
            mHsv[0] = mHue.getProgress();
            final int color = Color.HSVToColor(mHsv);
            listener.onClick(dialog, color, new Integer[]{color});
        });
        return this;
    }

    public AlertDialog build() {
        return builder.create();
    }
}
