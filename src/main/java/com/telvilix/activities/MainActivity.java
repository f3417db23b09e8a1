/*
 * The home screen keeps one screen at a time in main_frame. The "panel" fragment holds the chosen
 * system's id in its arguments, and that id decides which panel menu items show and what they
 * open. The system list reports choices through onSystemSelected. Settings, notifications and
 * users replace the panel on the back stack, while a system choice replaces it without one.
 */
package com.telvilix.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.AppSettingsFragment;
import com.telvilix.fragments.NotificationsListFragment;
import com.telvilix.fragments.SystemListDialogFragment;
import com.telvilix.fragments.UserListFragment;
import com.telvilix.fragments.banners.BannerManager;
import com.telvilix.fragments.cameras.CameraFragment;
import com.telvilix.fragments.panels.LegacyPanelFragment;
import com.telvilix.fragments.panels.LegacySettingsFragment;
import com.telvilix.fragments.panels.PanelFragment;
import com.telvilix.fragments.panels.helix.HelixSettingsFragment;
import com.telvilix.util.SimpleReviewManager;

/**
 * The home of a signed-in user: main_frame shows the panel screen of the system chosen in
 * SystemListDialogFragment. The menu opens the systems again and reaches the account screens.
 */
public class MainActivity extends BaseActivity implements SystemListDialogFragment.OnSystemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        // A restored system list has lost its listener.
        final Fragment systems = getSupportFragmentManager().findFragmentByTag("systems");
        // After recreation the restored dialog gets this activity as its listener again; the list
        // opens by itself only on a fresh start.
        if (systems != null) {
            ((SystemListDialogFragment) systems).setOnSystemSelectedListener(this);
        } else if (savedInstanceState == null) {
            showSystems();
        }
        // SimpleReviewManager decides whether to ask for a review.
        SimpleReviewManager.maybePromptForReview(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An impersonation session's banner counts it down.
        BannerManager.getInstance().init(findViewById(R.id.banner_frame), getSupportFragmentManager());
        // init runs on every resume because the banner frame and fragment manager belong to this
        // activity instance.
        BannerManager.getInstance().showBanners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.systems) {
            showSystems();
        } else if (id == R.id.settings) {
            showInMainFrame(new AppSettingsFragment(), "settings");
        } else if (id == R.id.notifications) {
            showInMainFrame(NotificationsListFragment.newInstance(null), "notifications");
        } else if (id == R.id.panel_settings) {
            // This item is visible only when onPrepareOptionsMenu finds a panel, so the id is set
            // here.
            final String deviceId = getPanelId();
            // Legacy panels get LegacySettingsFragment, and all other devices get
            // HelixSettingsFragment.
            showInMainFrame(DeviceType.isLegacyDevice(DeviceType.determineDeviceType(deviceId))
                    ? LegacySettingsFragment.newInstance(deviceId) : HelixSettingsFragment.newInstance(deviceId), "settings");
        } else if (id == R.id.activate_monitoring) {
            startActivity(new Intent(this, AlderSetupActivity.class).putExtra("EXTRA_DEVICE_ID", getPanelId()));
        } else if (id == R.id.add_camera) {
            startActivity(new Intent(this, SetupCameraActivity.class));
        } else if (id == R.id.users) {
            showInMainFrame(new UserListFragment(), "users");
        } else if (id == R.id.logout) {
            // Logout goes through the same broadcast as a refused token: every open BaseActivity
            // starts LoginActivity with reLogin, which signs out.
            mBroadcastMan.sendBroadcast(new Intent("ACTION_LOGIN_NEEDED"));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The chosen system's id, or null before one is chosen.
     */
    private String getPanelId() {
        final Fragment panel = getSupportFragmentManager().findFragmentByTag("panel");
        // Reads the argument set in onSystemSelected.
        return panel == null ? null : panel.requireArguments().getString("EXTRA_DEVICE_ID");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final String deviceId = getPanelId();
        menu.findItem(R.id.panel_settings).setVisible(deviceId != null);
        // Monitoring activation appears only for Alder panels.
        menu.findItem(R.id.activate_monitoring).setVisible(deviceId != null
                && DeviceType.isAlderWtp(DeviceType.determineDeviceType(deviceId)));
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The settings and notifications screens go over the panel; back returns to it.
     */
    private void showInMainFrame(Fragment fragment, String tag) {
        // commitAllowingStateLoss lets this run after the state is saved, at the cost that a later
        // restore can drop the change.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_frame, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    @Override
    public void onSystemSelected(String deviceId) {
        // The system list puts the most recently used systems first.
        final ContentValues values = new ContentValues();
        values.put("accessed", System.currentTimeMillis());
        // Writes to the chosen system's row only.
        getContentResolver().update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), values, null, null);

        final DeviceType type = DeviceType.determineDeviceType(deviceId);
        // Cameras get CameraFragment, legacy panels get LegacyPanelFragment, and all other systems
        // get PanelFragment.
        final Fragment panel = DeviceType.isCamera(type) ? new CameraFragment()
                : DeviceType.isLegacyDevice(type) ? new LegacyPanelFragment() : new PanelFragment();
        final Bundle args = new Bundle();
        args.putString("EXTRA_DEVICE_ID", deviceId);
        panel.setArguments(args);
        // The panel is not put on the back stack, so Back from it leaves the activity, and the
        // "panel" tag is what getPanelId looks up.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_frame, panel, "panel")
                .commitAllowingStateLoss();
    }

    private void showSystems() {
        final SystemListDialogFragment systems = new SystemListDialogFragment();
        // The listener is set before show, so a choice made in the new dialog reaches
        // onSystemSelected.
        systems.setOnSystemSelectedListener(this);
        systems.show(getSupportFragmentManager(), "systems");
    }
}
