/*
 * Runs a screen with a navigation drawer, a collapsible banner area, and a SearchPagerFragment as
 * the main content. onCreate loads branding, creates a single-thread executor, and registers three
 * back handlers. It also wires the drawer, the banner handle and a back-stack listener, then
 * starts a background dealer-branding fetch that refreshes the logo and colors when done. Drawer
 * items can push a user-info fragment onto the back stack, open a color picker that saves a
 * primary color, open About, or log out. Banners are set up on every resume and released when the
 * activity finishes; the executor is shut down in onDestroy.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.UserInfoFragment;
import com.telvilix.fragments.banners.BannerManager;
import com.telvilix.fragments.impersonation.SearchPagerFragment;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class ImpersonateActivity extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mNavigationView;
    private ImageView mBrandingLogo;
    private View mBannerFrame;
    private ViewGroup mBannerWrapper;
    private ImageView mDragHandle;
    /**
     * One thread, so background tasks queued here run one at a time in submission order.
     */
    private ThreadPoolExecutor mTaskExecutor;

    /**
     * Starts disabled; the back-stack listener enables it while at least one fragment entry
     * exists, so back pops that entry instead of prompting to exit.
     */
    private final OnBackPressedCallback mBackstackBackHandler = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * Enabled by the drawer listener on open; disabling itself before closing means the next back
     * press is not taken by this handler.
     */
    private final OnBackPressedCallback mDrawOpenBackHandler = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            setEnabled(false);
            mDrawer.closeDrawers();
        }
    };

    /**
     * The only handler enabled at start. The first back press disables it and shows a snackbar.
     * While the snackbar is visible no handler in this file is enabled, so a second press reaches
     * the dispatcher's default and leaves the screen. Dismissal re-enables the prompt.
     */
    private final OnBackPressedCallback mExitPromptBackHandler = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            this.setEnabled(false);
            StyledSnackbar.make(mDrawer, R.string.main_press_back_again, Snackbar.LENGTH_LONG)
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onShown(Snackbar snackbar) {
                            setEnabled(false);
                        }

                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            setEnabled(true);
                        }
                    }).show();
        }
    };

    /**
     * Guards against overlapping dealer-branding fetches; set when one starts and cleared in its
     * onPostExecute.
     */
    private final AtomicBoolean mSyncing = new AtomicBoolean();


    /**
     * The dealer fetch calls this again after new branding arrives, so the drag handle and drawer
     * are recolored as well as the base views.
     */
    @Override
    public void applyColors() {
        super.applyColors();
        Branding branding = Branding.getInstance();
        // Both views are assigned in onCreate, so a call that arrives before they exist skips
        // them.
        if (null != mDragHandle) {
            branding.applyBranding(mDragHandle);
        }
        if (null != mNavigationView) {
            branding.applyBranding(mNavigationView);
        }
    }

    private void doLogout() {
        // Other listeners get the login-needed broadcast right away, while the screen switch waits
        // 1500 ms below.
        mBroadcastMan.sendBroadcast(new Intent("ACTION_LOGIN_NEEDED"));
        new HandledRunnable() {
            @Override
            public void run() {
                // NEW_TASK together with CLEAR_TASK empties the task, so LoginActivity becomes its
                // only activity; the reLogin extra is passed along for LoginActivity.
                Intent intent = new Intent(ImpersonateActivity.this, LoginActivity.class);
                intent.putExtra("reLogin", true);
                //if want to destroy all previous stacking activities and get the new home
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }.executeDelayed(1500);
    }

    private void maybeSyncDealerInfo() {

        // The dealer id is read on the calling thread before the guard, and the background task
        // captures it.
        final String dealerId = AccountUser.getSelf().getDealerId();
        // If a fetch is already running, this call returns without queuing another.
        if (mSyncing.getAndSet(true)) {
            return;
        }

        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected Boolean doInBackground(Void... params) {
                // An empty or null dealer id returns false, which skips the logo and color refresh
                // but still clears the syncing flag.
                if (TextUtils.isEmpty(dealerId)) {
                    return false;
                }
                AlulaResponse.handleBranding(AlulaRequest.getDealerBranding(dealerId));
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mSyncing.set(false);
                // A shut-down executor means onDestroy has run, so the UI is not touched;
                // otherwise the logo is reloaded and colors are reapplied from the updated
                // branding.
                if (result && !mTaskExecutor.isShutdown()) {
                    updateDealerLogo();
                    applyColors();
                }
            }
        }.execute(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.banner_frame_handle) {
            // Anything not VISIBLE, whether INVISIBLE or GONE, becomes VISIBLE; a visible frame
            // becomes GONE, so it gives up its layout space.
            if (mBannerFrame.getVisibility() != View.VISIBLE) {
                mBannerFrame.setVisibility(View.VISIBLE);
            } else {
                mBannerFrame.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        // Branding is loaded before any view is inflated, so the colors are ready when the screen
        // is built.
        Branding.getInstance().load();

        mTaskExecutor = AsyncTask.newSingleThreadExecutor();

        setContentView(R.layout.activity_impersonate);
        OnBackPressedDispatcher onBackPressedDispatcher = getOnBackPressedDispatcher();
        // The dispatcher tries the most recently added enabled callback first, so this order gives
        // an open drawer priority, then the fragment back stack, then the exit prompt.
        onBackPressedDispatcher.addCallback(this, mExitPromptBackHandler);
        onBackPressedDispatcher.addCallback(this, mBackstackBackHandler);
        onBackPressedDispatcher.addCallback(this, mDrawOpenBackHandler);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawer = findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // support ActionBar back arrow
        mDrawerToggle.setToolbarNavigationClickListener((View v) -> {
            // The hamburger icon opens the drawer; once the back-stack listener swaps it for an up
            // arrow, the click runs the normal back chain instead.
            if (mDrawerToggle.isDrawerIndicatorEnabled()) {
                mDrawer.openDrawer(GravityCompat.START, true);
            } else {
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        // The toggle animates the icon as the drawer slides; the second listener only switches the
        // drawer back handler on and off.
        mDrawer.addDrawerListener(mDrawerToggle);
        //NOTE: drawer is initially closed
        mDrawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                mDrawOpenBackHandler.setEnabled(false);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mDrawOpenBackHandler.setEnabled(true);
            }
        });

        mNavigationView = findViewById(R.id.nav_view);
        View navigationHeader = mNavigationView.getHeaderView(0);
        View topSpacer = navigationHeader.findViewById(R.id.top_spacer);
        // The drawer header gets a spacer at least as tall as the status bar, so its content
        // starts below the status bar.
        topSpacer.setMinimumHeight(getStatusBarHeight());
        mNavigationView.setNavigationItemSelectedListener(this);

        mBrandingLogo = navigationHeader.findViewById(R.id.imageView);

        mBannerWrapper = findViewById(R.id.banner_frame_wrapper);
        mBannerFrame = mBannerWrapper.findViewById(R.id.banner_frame);
        mDragHandle = mBannerWrapper.findViewById(R.id.banner_frame_handle);
        mDragHandle.setOnClickListener(this);

        // Starts the branding fetch early; the fragment setup below does not wait for it.
        maybeSyncDealerInfo();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final SearchPagerFragment fragment = new SearchPagerFragment();
        fragmentManager.beginTransaction().replace(R.id.impersonate_frame,
                fragment)
                .commitAllowingStateLoss();//NOTE: not put into backstack

        // Fires on every push and pop; the entry count decides both whether back pops a fragment
        // and which navigation icon is shown.
        fragmentManager.addOnBackStackChangedListener(() -> {
            mBackstackBackHandler.setEnabled(fragmentManager.getBackStackEntryCount() > 0);
            ActionBar actionBar = getSupportActionBar();
            // For example, after "my info" is pushed the count is 1, so the up arrow appears;
            // popping back to 0 restores the drawer icon.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
            // Redraws the toggle icon so it matches the indicator state just set.
            mDrawerToggle.syncState();
        });
    }

    @Override
    protected void onDestroy() {
        // The executor is created after the isFinishing early return in onCreate, so it can be
        // null here.
        if (null != mTaskExecutor) {
            mTaskExecutor.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Released on leaving, before the next screen (the user's home) takes the banners.
        if (isFinishing()) {
            BannerManager.getInstance().destroy();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle drawer menu item clicks/navigation here.
        // First close the drawer
        mDrawer.closeDrawer(GravityCompat.START);

        // Every item closes the drawer and returns true; an unmatched id does nothing else.
        final int id = menuItem.getItemId();
         if (id == R.id.my_info) {
            // The fragment goes into content_detail, not the main impersonate frame, and is added
            // to the back stack so back removes it.
            UserInfoFragment userInfoFragment = UserInfoFragment.newInstance(AccountUser.getSelf().getApiUserId());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_detail, userInfoFragment, "user_info")
                    .addToBackStack("user_info")
                    .commitAllowingStateLoss();
        } else if (id == R.id.theme) {
            openColorPicker();
        } else if (id == R.id.about) {
            Intent intent = new Intent(ImpersonateActivity.this, AboutActivity.class);
            startActivity(intent);
        } else if (id == R.id.logout) {
            doLogout();
            // The activity finishes now, while the login screen opens after the delay inside
            // doLogout.
            finish();
        }

        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after state restore so the toggle icon reflects whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-initialized on every resume with this screen's banner container and fragment manager,
        // then shown.
        BannerManager.getInstance().init(mBannerWrapper, getSupportFragmentManager());
        BannerManager.getInstance().showBanners();
    }

    private void openColorPicker() {
        // A saved user color exists when the stored value is non-empty; only then is a
        // reset-to-default button offered.
        boolean hasCustomColor = !TextUtils.isEmpty(Persistence.getUserPrimaryColor());

        ColorPickerDialogBuilder builder = ColorPickerDialogBuilder
                .with(this)
                .setTitle(R.string.color_picker_title)
                .initialColor(Branding.getInstance().getPrimaryColor())
                .density(12)
                .showLightnessSlider(true)
                .showAlphaSlider(false)
                .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.set_color, (dialog, selectedColor, allColors) -> {
                    Persistence.saveUserPrimaryColor(selectedColor);
                    reloadColors();
                });
        if (hasCustomColor) {
            // the library keeps its AlertDialog.Builder private; reach it to add a "default color" button
            try {
                Field dialogBuilder = ColorPickerDialogBuilder.class.getDeclaredField("builder");
                dialogBuilder.setAccessible(true);
                AlertDialog.Builder realBuilder = (AlertDialog.Builder) dialogBuilder.get(builder);
                realBuilder.setNeutralButton(R.string.default_color, (dialog, which) -> {
                    Persistence.deleteUserPrimaryColor();
                    reloadColors();
                });
            } catch (Exception ex) {
                // If the field lookup or cast fails, the trace is printed and the dialog opens
                // without the default-color button.
                ex.printStackTrace();
            }
        }
        AlertDialog dialog = builder.build();
        // Branding is applied when the dialog is shown, because the dialog's views exist only from
        // that point.
        dialog.setOnShowListener(dialogInterface ->
                Branding.getInstance().applyBranding(dialog));
        dialog.show();
    }

    private void reloadColors() {
        // Branding must be reloaded from storage first, because applyColors reads the current
        // Branding state.
        Branding.getInstance().load();
        applyColors();
    }

    private void updateDealerLogo() {
        new AsyncTask<Void, Void, CacheableBitmapDrawable>(mTaskExecutor) {
            @Override
            protected CacheableBitmapDrawable doInBackground(Void... params) {
                // The cached dealer logo is read on the executor thread instead of the UI thread.
                return App.sBitmapLruCache.get("dealer_logo");
            }
            @Override
            protected void onPostExecute(CacheableBitmapDrawable result) {
                // The result is dropped if the activity is finishing by the time the read
                // completes.
                if (isFinishing()) {
                    return;
                }
                // With no cached logo the built-in horizontal logo is shown, so a previous dealer
                // logo never stays in place.
                if (null == result) {
                    mBrandingLogo.setImageResource(R.drawable.logo_horizontal);
                } else {
                    mBrandingLogo.setImageDrawable(result);
                }
            }
        }.execute(true);
    }
}
