/*
 * Callback for a long-pressed row, with its view, position and id.
 */
package com.telvilix.listeners;

import android.view.View;

public interface OnItemLongClickListener {
    boolean onItemLongClick(View view, int position, long id);
}
