/*
 * Stand-in for the Lokalise SDK's resources (its SDK is not served): the app's own resources,
 * with no over-the-air translations to lay over them.
 */
package com.lokalise.sdk;

import android.content.Context;
import android.content.res.Resources;

import androidx.recyclerview.widget.RecyclerView;

public class LokaliseResources extends Resources {

    public LokaliseResources(Context context) {
        super(context.getClassLoader());
        setImpl(context.getResources().getImpl());
    }

    /**
     * Would retitle the preferences shown in the list with downloaded translations; there are none.
     */
    public void translatePreferenceFragment(int xmlResId, RecyclerView listView) {
    }
}
