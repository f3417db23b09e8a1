package com.telvilix.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.content.BrandingTable;
import com.telvilix.users.AccountUser;

/**
 * The signed-in user's dealer: name, contact, phone, e-mail and support page, as links.
 */
public class DealerInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setTitle(R.string.dealer_info);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.normal_size);
        layout.setPadding(padding, padding, padding, padding);
        try (Cursor cursor = getContentResolver().query(BrandingTable.CONTENT_URI,
                new String[]{"long_name", "contact_name", "phone", "contact_email", "support_url"},
                "dealer_id = ?", new String[]{AccountUser.getSelf().getDealerId()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (!TextUtils.isEmpty(cursor.getString(i))) {
                        TextView text = new TextView(this);
                        text.setText(cursor.getString(i));
                        text.setAutoLinkMask(Linkify.ALL);
                        text.setPadding(0, 0, 0, padding / 2);
                        layout.addView(text);
                    }
                }
            }
        }
        setContentView(layout);
    }
}
