/*
 * Shows the dealer's stored branding fields as linked text lines. If the local table has no row
 * yet, it fetches the dealer's branding on the main executor, stores it, and then tries the
 * display once more. A second miss leaves the screen empty.
 */
package com.telvilix.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.BrandingTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;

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
        setContentView(layout);
        // The first attempt reads only local data and can return at once.
        if (!showDealer(layout, padding)) {
            // Not stored yet: fetched as the impersonation screen fetches its branding.
            new AsyncTask<Void, Void, Void>(App.sMainExecutor) {
                @Override
                protected Void doInBackground(Void... params) {
                    // The fetch and the store both run on the executor thread; onPostExecute then
                    // reads the table again on the UI thread.
                    AlulaResponse.handleBranding(AlulaRequest.getDealerBranding(AccountUser.getSelf().getDealerId()));
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Nothing was added to the layout by the first failed attempt, so lines cannot
                    // appear twice.
                    showDealer(layout, padding);
                }
            }.execute(true);
        }
    }

    /**
     * @return false when the dealer's details are not stored.
     */
    private boolean showDealer(LinearLayout layout, int padding) {
        try (Cursor cursor = getContentResolver().query(BrandingTable.CONTENT_URI,
                new String[]{"long_name", "contact_name", "phone", "contact_email", "support_url"},
                "dealer_id = ?", new String[]{AccountUser.getSelf().getDealerId()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Fields appear in projection order, and empty or null ones are skipped so they
                // leave no gap.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (!TextUtils.isEmpty(cursor.getString(i))) {
                        TextView text = new TextView(this);
                        text.setText(cursor.getString(i));
                        // Linkify.ALL makes phone numbers, e-mail addresses and web pages
                        // tappable.
                        text.setAutoLinkMask(Linkify.ALL);
                        text.setPadding(0, 0, 0, padding / 2);
                        layout.addView(text);
                    }
                }
                return true;
            }
        }
        return false;
    }
}
