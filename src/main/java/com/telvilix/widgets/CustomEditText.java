/*
 * Subclasses TextInputEditText without adding behaviour, so layouts can name the app's own field
 * type; only the XML-inflation constructor exists.
 */
package com.telvilix.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

/**
 * The app's text field, inside a TextInputLayout in its layouts.
 */
public class CustomEditText extends TextInputEditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
