/*
 * Callback for a tapped list row, with its view, position and id.
 */
package com.telvilix.listeners;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position, long id);
}
