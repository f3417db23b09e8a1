/*
 * ColorPickerDialogBuilder passes the chosen colour both as lastSelectedColor and as the only
 * entry of allColors.
 */
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

/**
 * Stand-in for the colour-picker library (not served): the positive button's callback.
 */
public interface ColorPickerClickListener {
    void onClick(DialogInterface d, int lastSelectedColor, Integer[] allColors);
}
