/*
 * Popup menu that recolours its item titles just before showing, using the primary colour current
 * at that moment.
 */
package com.telvilix.branding;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

/**
 * A popup menu whose item titles show in the primary colour.
 */
public class BrandablePopupMenu extends PopupMenu {

    public BrandablePopupMenu(Context context, View anchor) {
        super(context, anchor);
    }

    @Override
    public void show() {
        final Menu menu = getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Each title is wrapped in a span over its whole length, so a later show wraps the
            // already-styled title again with the colour current then.
            final SpannableString title = new SpannableString(menu.getItem(i).getTitle());
            title.setSpan(new ForegroundColorSpan(Branding.getInstance().getPrimaryColor()), 0, title.length(), 0);
            menu.getItem(i).setTitle(title);
        }
        super.show();
    }
}
