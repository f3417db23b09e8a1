/*
 * Adds a resource-id overload of setHint to TextInputLayout, which is built only by XML inflation.
 */
package com.telvilix.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A TextInputLayout whose hint can also be set by string resource id.
 */
public class CustomTextInputLayout extends TextInputLayout {

    public CustomTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * getText keeps any styling in the string resource, unlike getString.
     */
    public void setHint(int resId) {
        setHint(getContext().getText(resId));
    }
}
