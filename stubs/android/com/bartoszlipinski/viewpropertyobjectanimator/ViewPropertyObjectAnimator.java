/*
 * Each width() or height() call adds one int holder running from the layout size read at that
 * call, or from the target itself when the view has no LayoutParams, to the target; get() joins
 * them into one ObjectAnimator whose setters write the layout params and request layout.
 */
package com.bartoszlipinski.viewpropertyobjectanimator;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the view property object animator library (not served): builds one ObjectAnimator
 * that animates a view's layout width and height.
 */
public class ViewPropertyObjectAnimator {

    private static final Property<View, Integer> WIDTH = new Property<View, Integer>(Integer.class, "width") {
        @Override
        public Integer get(View view) {
            return view.getLayoutParams().width;
        }

        @Override
        public void set(View view, Integer value) {
            view.getLayoutParams().width = value;
            view.requestLayout();
        }
    };

    private static final Property<View, Integer> HEIGHT = new Property<View, Integer>(Integer.class, "height") {
        @Override
        public Integer get(View view) {
            return view.getLayoutParams().height;
        }

        @Override
        public void set(View view, Integer value) {
            view.getLayoutParams().height = value;
            view.requestLayout();
        }
    };

    private final View mView;
    private final List<PropertyValuesHolder> mValues = new ArrayList<>();
    private long mDuration = -1;
    private TimeInterpolator mInterpolator;

    private ViewPropertyObjectAnimator(View view) {
        mView = view;
    }

    public static ViewPropertyObjectAnimator animate(View view) {
        return new ViewPropertyObjectAnimator(view);
    }

    public ViewPropertyObjectAnimator width(int width) {
        return size(WIDTH, width);
    }

    public ViewPropertyObjectAnimator height(int height) {
        return size(HEIGHT, height);
    }

    private ViewPropertyObjectAnimator size(Property<View, Integer> property, int value) {
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        int from = params == null ? value : property.get(mView);
        mValues.add(PropertyValuesHolder.ofInt(property, from, value));
        return this;
    }

    public ViewPropertyObjectAnimator setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public ViewPropertyObjectAnimator setInterpolator(TimeInterpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    public ObjectAnimator get() {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(mView, mValues.toArray(new PropertyValuesHolder[0]));
        if (mDuration >= 0) {
            animator.setDuration(mDuration);
        }
        animator.setInterpolator(mInterpolator);
        return animator;
    }
}
