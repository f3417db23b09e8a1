/*
 * Offsets are in the view's own size: LEFT enters from +1 width to 0 and leaves from 0 to -1
 * width; an unknown direction does not move.
 */
package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Stand-in for the fragment-animations library (not served): slides a fragment in or out by a
 * whole width or height in the given direction.
 */
public class MoveAnimation {

    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    public static Animation create(int direction, boolean enter, long duration) {
        final float dx = direction == LEFT ? 1f : direction == RIGHT ? -1f : 0f;
        final float dy = direction == UP ? 1f : direction == DOWN ? -1f : 0f;
        final TranslateAnimation animation = enter
                ? new TranslateAnimation(Animation.RELATIVE_TO_SELF, dx, Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, dy, Animation.RELATIVE_TO_SELF, 0f)
                : new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -dx,
                        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -dy);
        animation.setDuration(duration);
        return animation;
    }
}
