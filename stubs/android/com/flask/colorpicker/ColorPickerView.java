/*
 * ColorPickerDialogBuilder.wheelType accepts either value and ignores it.
 */
package com.flask.colorpicker;

/**
 * Stand-in for the colour-picker library (not served): only the wheel types the app names.
 */
public class ColorPickerView {

    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }
}
