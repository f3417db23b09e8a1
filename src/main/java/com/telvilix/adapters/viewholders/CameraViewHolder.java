/*
 * Binds one camera row in a list to a card that shows a live snapshot, status text, a
 * motion-detection indicator and today's clips. processCursor reads the list row, queries the
 * camera's own record for settings, picks the camera's time zone and then calls setupClipStack,
 * which loads the clips into a ViewPager2 stack and an optional 24-hour slider. The pager and the
 * slider keep each other in sync through a page callback and a range-bar listener that share
 * mBarTouched and mToday. Background work (snapshot capture, clip fetches, firmware update, clip
 * counts by date) runs on the shared executor. Static maps keep snapshots, positions and fetch
 * flags per device across recycled holders.
 */
package com.telvilix.adapters.viewholders;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.appyvet.materialrangebar.RangeBar;
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.CameraSettingsActivity;
import com.telvilix.activities.ClipListActivity;
import com.telvilix.activities.EzVizLivePlayerActivity;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.fragments.cameras.ClipDetailFragment;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.CameraResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.Features;
import com.telvilix.util.ImageUtils;
import com.telvilix.widgets.StyledSnackbar;
import com.videogo.openapi.EZGlobalSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Also acts as the date-picker listener: onDateSet opens the clip list for a picked day, and
 * onDateChanged reports how many clips that day has.
 */
public class CameraViewHolder extends BaseViewHolder implements
        DatePickerDialog.OnDateSetListener, DatePicker.OnDateChangedListener {

    private static final String TAG = "CameraViewHolder";

    /**
     * Process-wide flag per device id that marks whether the remote clip fetch has already been
     * started, so rebinding the same camera does not fetch again.
     */
    public static final ConcurrentHashMap<String, Boolean> sClipsChecked = new ConcurrentHashMap<>();
    /**
     * Pager position per device id of the clip last shown, restored when the clip stack is
     * rebuilt.
     */
    public static final ConcurrentHashMap<String, Integer> sLastPlayedClip = new ConcurrentHashMap<>();
    /**
     * Time in epoch milliseconds of the last successful live capture per serial number;
     * GetCaptureTask uses it to space captures at least 30 seconds apart.
     */
    public static final ConcurrentHashMap<String, Long> sLiveCaptureTimes = new ConcurrentHashMap<>();
    /**
     * Rounded live snapshot per serial number, reused when a holder rebinds so the image shows at
     * once without a new capture.
     */
    public static final ConcurrentHashMap<String, Drawable> sLiveImages = new ConcurrentHashMap<>();
    /**
     * Right pin index of the day slider per device id, which is a second of the day from 0 to
     * 86399.
     */
    public static final ConcurrentHashMap<String, Integer> sSliderPositions = new ConcurrentHashMap<>();

    /**
     * Icon sizes used by animateImages: the selected toggle grows to the scaled_size dimension and
     * the other shrinks to normal_size.
     */
    private static final int s24dpPixels = App.getInstance().getResources()
            .getDimensionPixelSize(R.dimen.normal_size);
    private static final int s36dpPixels = App.getInstance().getResources()
            .getDimensionPixelSize(R.dimen.scaled_size);

    private static final int sClipLineColor = ContextCompat.getColor(App.getInstance(),
            R.color.orange_highlight);

    /**
     * Read once, when the class loads. The clip slider is shown only when this remote-config flag
     * is on.
     */
    private static final boolean sShowSlider = FirebaseRemoteConfig.getInstance()
            .getBoolean("show_24_hour_clip_slider");

    /**
     * Device ids for which a firmware update has already been requested in this process, so each
     * device gets at most one request.
     */
    private static final ConcurrentHashMap<String, String> sUpdateMap = new ConcurrentHashMap<>();

    private final Context mContext;
    private final ContentResolver mResolver;
    private final Fragment mFragment;
    private final GetCaptureTask mCaptureTask;
    private final UpdateFirmwareTask mUpdateFirmwareTask;
    private final ThreadPoolExecutor mTaskExecutor;

    private final int mMinHeightCamera;
    private final int mMinHeightDoorbell;

    private final TextView mClipLabel;
    private final TextView mName;
    private final TextView mStatus;

    private final ViewSwitcher mSwitcher;
    private final ImageButton mSettings;

    private final ImageView mLiveCapture;
    private final ImageView mNoClips;
    private final ImageView mFirstView;
    private final ImageView mLastView;
    private final ImageView mDetectImage;
    private final FrameLayout mClipSlider;
    private final ViewPager2 mClipPager;
    private final RangeBar mClipsBar;
    private final RangeBar mSeekBar;
    /**
     * True while the user drags the seek bar and for one second after the drag ends. During that
     * time page changes do not move the seek pin, so the pager and the slider do not fight each
     * other.
     */
    private final AtomicBoolean mBarTouched = new AtomicBoolean();

    /**
     * Replaced with a new adapter in reset, so it is not final.
     */
    private ClipPagerAdapter mClipAdapter;

    private String mSerialNumber;
    private String mDeviceId;
    private String mKeyCode;

    private boolean mDoorbell;
    private boolean mPrivacyMode;

    private Calendar mToday;
    private TimeZone mTimeZone;
    private AnimatorSet mAnimatorSet;
    private DatePicker mDatePicker;

    /**
     * Keeps the slider in step with paging: it stores the selected page and moves the seek pin to
     * that clip's start time as a second of the day in the camera's zone.
     */
    private final ViewPager2.OnPageChangeCallback mPageChangeCallback =
            new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    sLastPlayedClip.put(mDeviceId, position);
                    // The position is saved even while the bar is being touched. Only the seek-pin
                    // move is skipped, because that drag is what caused the page change.
                    if (mBarTouched.get()) return;
                    Cursor cursor = mClipAdapter.getCursor();
                    if (cursor != null && cursor.moveToPosition(position)) {
                        long startTime = cursor.getLong(cursor.getColumnIndex(
                                "start_time"));
                        mToday.setTimeInMillis(startTime);
                        // Converts the start time to seconds since local midnight. For example,
                        // 13:45:10 gives 13*3600 + 45*60 + 10 = 49510, which is the slider tick
                        // index.
                        long time = mToday.get(Calendar.HOUR_OF_DAY) * 3600L
                                + mToday.get(Calendar.MINUTE) * 60L
                                + mToday.get(Calendar.SECOND);
                        mSeekBar.setSeekPinByIndex((int) time);
                    }
                }
            };

    /**
     * Handles the seek bar: it records the pin position, and when a drag ends it pages to the clip
     * nearest the chosen second.
     */
    private final RangeBar.OnRangeBarChangeListener mRangeBarChangeListener
            = new RangeBar.OnRangeBarChangeListener() {
        // Clears the touch flag. It is posted with a one-second delay after a drag so that the
        // page change caused by setCurrentItem does not move the pin back.
        private final Runnable mTouchRunner = () -> mBarTouched.set(false);

        @Override
        public void onRangeChangeListener(
                RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue,
                String rightPinValue) {
            // Only the right pin is stored. setupSlider restores it on rebind, and the key is the
            // device id.
            sSliderPositions.put(mDeviceId, rightPinIndex);
        }

        // Maps the pin, as a second of the day, to a clip position. At or before the first clip's
        // start it picks the first clip. At or after the last clip's end it picks the last one.
        // Otherwise it picks the first clip that starts at or after the pin. Example: clips start
        // at 08:00 (28800) and 12:00 (43200), and the last one ends at 12:01 (43260). A pin at
        // 30000 passes both edge checks, the loop skips 28800 and stops at 43200, so position 1 is
        // chosen.
        @Override
        public void onTouchEnded(RangeBar rangeBar) {
            Cursor cursor = mClipAdapter.getCursor();
            if (cursor != null && cursor.moveToFirst()) {
                boolean hasClip = false;
                int index = rangeBar.getRightIndex();
                long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                mToday.setTimeInMillis(startTime);
                long time = mToday.get(Calendar.HOUR_OF_DAY) * 3600L
                        + mToday.get(Calendar.MINUTE) * 60L
                        + mToday.get(Calendar.SECOND);
                // The cursor is still on its first row here, so a match leaves getPosition() at 0.
                if (index <= time) {
                    hasClip = true;
                }
                // The cursor stays on the last row, so a match pages to the final clip.
                if (!hasClip && cursor.moveToLast()) {
                    long endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
                    mToday.setTimeInMillis(endTime);
                    time = mToday.get(Calendar.HOUR_OF_DAY) * 3600 + mToday.get(Calendar.MINUTE) * 60 + mToday.get(Calendar.SECOND);
                    if (index >= time) {
                        hasClip = true;
                    }
                }
                // The loop leaves the cursor on the first clip whose start is not before the pin.
                // If every start is earlier, it stays on the last row because moveToNext fails
                // there.
                if (!hasClip && cursor.moveToFirst()) {
                    do {
                        startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                        mToday.setTimeInMillis(startTime);
                        time = mToday.get(Calendar.HOUR_OF_DAY) * 3600L + mToday.get(Calendar.MINUTE) * 60L + mToday.get(Calendar.SECOND);
                    } while (time < index && cursor.moveToNext());
                    hasClip = true;
                }
                if (hasClip) {
                    mClipPager.setCurrentItem(cursor.getPosition());
                }
            }
            // Releases the touch flag one second later (see mTouchRunner).
            mSeekBar.postDelayed(mTouchRunner, 1000);
        }

        @Override
        public void onTouchStarted(RangeBar rangeBar) {
            // Drops any pending release from an earlier drag so that the flag stays set for the
            // whole new drag.
            mSeekBar.removeCallbacks(mTouchRunner);
            mBarTouched.set(true);
        }
    };

    /**
     * Watches the clip URI of the bound device and rebuilds the clip stack when its clips change.
     * It is registered in setupClipStack and removed in reset.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Other devices' clip URIs can also be notified, so only a URI whose last segment is
            // the bound device id triggers a rebuild.
            if ((uri != null) && (uri.getLastPathSegment().equals(mDeviceId))) {
                setupClipStack();
            }
        }
    };

    /**
     * Wires up every button and the clip pager once. Per-camera data arrives later through
     * processCursor, so the click handlers read mDeviceId, mSerialNumber and the other fields at
     * click time.
     */
    public CameraViewHolder(View view, OnItemLongClickListener listener,
                            ThreadPoolExecutor taskExecutor, Fragment fragment) {
        super(view, null, listener);
        mContext = view.getContext();
        mTaskExecutor = taskExecutor;
        mFragment = fragment;
        mUpdateFirmwareTask = new UpdateFirmwareTask();
        mMinHeightCamera = mContext.getResources().getDimensionPixelSize(R.dimen.min_height_camera);
        mMinHeightDoorbell = mContext.getResources().getDimensionPixelSize(R.dimen.min_height_doorbell);
        mResolver = mContext.getContentResolver();

        mName = view.findViewById(R.id.name);
        mCaptureTask = new GetCaptureTask();
        ImageButton history = view.findViewById(R.id.history);
        history.setOnClickListener(v -> {
            if (App.sDemoMode) {
                StyledSnackbar.make(view, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
                return;
            }
            // The calendar uses the camera's time zone, which processCursor sets. The dialog opens
            // on today's date there.
            Calendar calendar = Calendar.getInstance(mTimeZone);
            DatePickerDialog dialog = new DatePickerDialog(mContext, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            mDatePicker = dialog.getDatePicker();
            // The date-changed listener, which pops up the clip count for the day, is attached
            // only from API 26 on. Older versions only get onDateSet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mDatePicker.setOnDateChangedListener(this);
            }
            long now = System.currentTimeMillis();
            // The latest selectable date is now shifted by the camera zone's current UTC offset.
            mDatePicker.setMaxDate(now + mTimeZone.getOffset(calendar.getTimeInMillis()));

            dialog.show();
        });

        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Accounts restricted to live view do not get the history button.
        if (config.getBoolean("feature_enforcement")
                && Features.getInstance().isLiveViewOnly()) {
            history.setVisibility(View.GONE);
        } else {
            history.setVisibility(View.VISIBLE);
        }

        mSettings = view.findViewById(R.id.settings);
        // Only the account owner sees the settings button. Its handler does nothing until a device
        // id has been bound.
        if (AccountUser.getSelf().isAccountOwner()) {
            mSettings.setOnClickListener(v -> {
                if (TextUtils.isEmpty(mDeviceId)) return;
                Intent intent = new Intent(mContext, CameraSettingsActivity.class);
                intent.putExtra("device_id", mDeviceId);
                intent.putExtra("camera_type", 0);
                mContext.startActivity(intent);
            });
            mSettings.setVisibility(View.VISIBLE);
        } else {
            mSettings.setVisibility(View.GONE);
        }

        mDetectImage = view.findViewById(R.id.motion_icon);

        mSwitcher = view.findViewById(R.id.switcher);
        mSwitcher.setInAnimation(mContext, android.R.anim.fade_in);
        mSwitcher.setOutAnimation(mContext, android.R.anim.fade_out);

        mStatus = view.findViewById(R.id.camera_status);

        mLiveCapture = view.findViewById(R.id.live_capture);
        // Opens the live player with the bound camera's id, serial and key code. It is blocked in
        // demo mode and while privacy mode is on.
        mLiveCapture.setOnClickListener(v -> {
            if (App.sDemoMode) {
                StyledSnackbar.make(view, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
                return;
            }

            if (mPrivacyMode) {
                StyledSnackbar.make(view, R.string.live_view_not_available_privacy, Snackbar.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(mContext, EzVizLivePlayerActivity.class);
            intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            intent.putExtra("extra_serial_number", mSerialNumber);
            intent.putExtra("extra_key_code", mKeyCode);
            mContext.startActivity(intent);
        });

        mClipSlider = view.findViewById(R.id.clip_slider);
        // The slider also stays hidden when this holder has no clips; setupClipStack hides it then
        // and setupSlider shows it again.
        if (sShowSlider) {
            mClipSlider.setVisibility(View.VISIBLE);
        } else {
            mClipSlider.setVisibility(View.GONE);
        }

        mClipPager = view.findViewById(R.id.clip_pager);
        // The limit of 4 keeps neighbouring clip pages built so the stacked look has cards behind
        // the current one. It is also used as the drag multiplier in the gesture listener and
        // gives StackTransformer a depth of 2.
        mClipPager.setOffscreenPageLimit(4);
        mClipPager.setPageTransformer(new StackTransformer(4));
        mClipAdapter = new ClipPagerAdapter();
        mClipPager.setAdapter(mClipAdapter);
        final GestureDetector.SimpleOnGestureListener gestureListener =
                new GestureDetector.SimpleOnGestureListener() {

                    // Returning true on down is needed for the detector to report the later scroll
                    // and fling events of the same gesture.
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY) {
                        if (mClipPager.getOffscreenPageLimit() > 0) {
                            mClipPager.beginFakeDrag();
                            // A fake drag by the finger's horizontal distance times the offscreen
                            // limit: a 50 px swipe drags the pager by 200 px, so short swipes move
                            // through the stack quickly.
                            mClipPager.fakeDragBy((to.getX() - from.getX()) * mClipPager.getOffscreenPageLimit());
                            mClipPager.endFakeDrag();
                        }
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent from, MotionEvent to, float distanceX, float distanceY) {
                        if (mClipPager.getOffscreenPageLimit() > 0) {
                            mClipPager.beginFakeDrag();
                            mClipPager.fakeDragBy((to.getX() - from.getX()) * mClipPager.getOffscreenPageLimit());
                            mClipPager.endFakeDrag();
                        }
                        return true;
                    }
                };
        // Double tap and long press are turned off so that only scroll and fling reach the
        // listener.
        final GestureDetector detector = new GestureDetector(mContext, gestureListener);
        detector.setOnDoubleTapListener(null);
        detector.setIsLongpressEnabled(false);
        // The pager consumes every touch; paging is driven by the gesture detector
        mClipPager.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            return true;
        });

        RangeBar background = mClipSlider.findViewById(R.id.day_slider_background);
        // Seven labels for 4-hour marks from midnight to midnight, drawn under the tick bar.
        background.setTickBottomLabels(new CharSequence[]{"12 AM", "4 AM", "8 AM", "12 PM", "4 PM", "8 PM", "12 AM"});

        mClipsBar = mClipSlider.findViewById(R.id.day_slider_clips);
        mSeekBar = mClipSlider.findViewById(R.id.day_slider);
        // Hides the pin's value bubble, because its index is a raw second count.
        mSeekBar.setPinTextFormatter(value -> "");

        mNoClips = view.findViewById(R.id.no_clips);
        mClipLabel = view.findViewById(R.id.clip_label);

        mFirstView = view.findViewById(R.id.view_one);
        mLastView = view.findViewById(R.id.view_two);
        // Selects the switcher's first child and swaps the sizes of the two toggle icons. The
        // disabled state stops a second tap on the active toggle.
        mFirstView.setOnClickListener(v -> {
            mSwitcher.setDisplayedChild(0);
            mFirstView.setEnabled(false);
            mLastView.setEnabled(true);
            animateImages(mFirstView, mLastView);
        });
        mLastView.setOnClickListener(v -> {
            if (App.sDemoMode) {
                StyledSnackbar.make(view, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
                return;
            }

            // Live-view-only accounts get an explanation dialog in place of the second child.
            if (FirebaseRemoteConfig.getInstance().getBoolean("feature_enforcement")
                    && Features.getInstance().isLiveViewOnly()) {
                showLiveViewOnly();
            } else {
                mSwitcher.setDisplayedChild(1);
                mFirstView.setEnabled(true);
                mLastView.setEnabled(false);
                animateImages(mLastView, mFirstView);
            }
        });
        // Puts the switcher and the toggle icons into their first-child state at construction.
        mFirstView.performClick();
    }

    /**
     * Animates both icons together over 250 ms with an anticipate curve. A running set is
     * cancelled first, so quick taps start from wherever the last animation stopped instead of two
     * sets fighting.
     */
    private void animateImages(ImageView first, ImageView second) {
        final int durationMillis = 250;
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
        ObjectAnimator firstGrow = ViewPropertyObjectAnimator.animate(first)
                .height(s36dpPixels)
                .width(s36dpPixels)
                .setDuration(durationMillis)
                .setInterpolator(new AnticipateInterpolator())
                .get();
        ObjectAnimator firstShrink = ViewPropertyObjectAnimator.animate(second)
                .height(s24dpPixels)
                .width(s24dpPixels)
                .setDuration(durationMillis)
                .setInterpolator(new AnticipateInterpolator())
                .get();
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.play(firstGrow).with(firstShrink);
        mAnimatorSet.start();
    }

    /**
     * Returns the bound device's clips that start during today in the camera's time zone, ordered
     * oldest first, with only _id, start_time and end_time. The caller owns the cursor; the
     * adapter closes it when it is swapped out.
     */
    private Cursor getClips() {
        Calendar calendar = Calendar.getInstance(mTimeZone);
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Truncates to local midnight. The range then covers a fixed 86,400,000 ms from there.
        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startDate = calendar.getTimeInMillis();
        Uri uri = Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, mDeviceId);
        String[] projection = new String[]{
                "_id",
                "start_time",
                "end_time"
        };
        return mResolver.query(uri, projection,
                "start_time >= ? AND start_time < ?",
                new String[]{String.valueOf(startDate), String.valueOf(startDate + 86400000)}, "start_time");
    }

    /**
     * Counts clips for the day under the picker as the user moves it. The range is local midnight
     * of that day up to the next midnight.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance(mTimeZone);
        // clear() resets the hour, minute and millisecond fields so that set() yields exactly
        // midnight.
        cal.clear();
        cal.set(year, monthOfYear, dayOfMonth);
        long startDate = cal.getTimeInMillis();
        // Calendar is lenient by default, so day + 1 rolls over. For example, January 31 becomes
        // February 1.
        cal.set(year, monthOfYear, dayOfMonth + 1);
        long endDate = cal.getTimeInMillis();
        new DateClipCountTask().execute(true, startDate, endDate);
    }

    /**
     * Opens the clip list for the chosen day, passing local midnight in epoch milliseconds and the
     * zone id so the list uses the same day bounds.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance(mTimeZone);
        calendar.set(year, month, dayOfMonth, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Intent intent = new Intent(mContext, ClipListActivity.class);
        intent.putExtra("date", calendar.getTimeInMillis());
        intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
        intent.putExtra("serial_number", mSerialNumber);
        intent.putExtra("timezone", mTimeZone.getID());
        mContext.startActivity(intent);
    }

    /**
     * Binds a row that must contain device_id and name. It then reads the camera's full record to
     * set the status text, the snapshot, the settings tint, the motion icon and the card height.
     * It sets mTimeZone and mToday before setupClipStack, which uses them, and starts a one-time
     * clip fetch per device.
     */
    public void processCursor(Cursor cursor) {

        // mDoorbell is saved before it is overwritten so that the card's minimum height is changed
        // only when the camera type actually differs.
        boolean wasDoorbell = mDoorbell, updateAvailable = false, autoUpdate = false, detectEnabled = false;
        boolean online = false, sdCardWarning = false;

        String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
        // When the holder is rebound to another camera, it returns to the first view, stops any
        // capture for the old camera and clears the old snapshot.
        if (!deviceId.equals(mDeviceId)) {
            mFirstView.performClick();
            mCaptureTask.cancel(true);
            mLiveCapture.setImageDrawable(null);
        }

        mDeviceId = deviceId;

        mName.setText(cursor.getString(cursor.getColumnIndex("name")));

        Uri uri = Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId);
        String[] projection = new String[]{
                "serial_number",
                "key_code",
                "timezone_offset",
                "timezone_id",
                "hardware_id",
                "online",
                "auto_update",
                "sleep_mode",
                "update_available",
                "sdcard_status",
                "detect_enabled",
                "detect_sensitivity",
                "detect_area"
        };
        // The per-device URI yields at most the one camera row, which is read with moveToFirst.
        Cursor camera = mResolver.query(uri, projection, null, null, null);

        String timeZoneOffset = "";
        String detectArea = null;
        String timeZoneId = null;

        if (camera != null) {
            if (camera.moveToFirst()) {
                online = camera.getInt(camera.getColumnIndex("online")) == 1;
                autoUpdate = camera.getInt(camera.getColumnIndex("auto_update")) == 1;
                mSerialNumber = camera.getString(camera.getColumnIndex("serial_number"));
                mKeyCode = camera.getString(camera.getColumnIndex("key_code"));
                String hardwareId = camera.getString(camera.getColumnIndex("hardware_id"));
                // Only doorbells that isNewDoorbell rejects count as doorbells here. They get the
                // doorbell placeholder, crop and height.
                mDoorbell = CameraUtils.isDoorbell(hardwareId);
                mDoorbell = mDoorbell && !CameraUtils.isNewDoorbell(hardwareId);
                mPrivacyMode = (camera.getInt(camera.getColumnIndex("sleep_mode")) == 1);
                // Privacy mode on a non-doorbell replaces the snapshot with a fixed image and
                // shows the mode in white capitals. Doorbells ignore privacy mode here.
                if (mPrivacyMode && !mDoorbell) {
                    mStatus.setTextColor(Color.WHITE);
                    mStatus.setAllCaps(true);
                    mStatus.setText(R.string.pref_privacy_mode);
                    mLiveCapture.setImageResource(R.drawable.privacy_16_9);
                } else {
                    if (online) {
                        mStatus.setText(null);
                        // A snapshot cached by any holder for this serial is shown at once.
                        // Otherwise the capture task is reset and run again.
                        Drawable background = sLiveImages.get(mSerialNumber);
                        if (background != null) {
                            mLiveCapture.setImageDrawable(background);
                        } else {
                            mCaptureTask.reset();
                            mCaptureTask.execute(true, mSerialNumber);
                        }
                    } else {
                        mLiveCapture.setImageDrawable(null);
                        mStatus.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text));
                        mStatus.setAllCaps(false);
                        mStatus.setText(R.string.offline);
                    }
                }
                timeZoneOffset = camera.getString(camera.getColumnIndex("timezone_offset"));
                timeZoneId = camera.getString(camera.getColumnIndex("timezone_id"));
                updateAvailable = (camera.getInt(camera.getColumnIndex("update_available")) == 1);
                int sdCardStatus = camera.getInt(camera.getColumnIndex(("sdcard_status")));
                // Statuses 1, 2 and 4 of sdcard_status mark the SD card as needing attention. This
                // only affects the settings tint.
                sdCardWarning = (sdCardStatus == 1 || sdCardStatus == 2 || sdCardStatus == 4);
                detectEnabled = (camera.getInt(camera.getColumnIndex("detect_enabled")) == 1);
                // For non-doorbells, detection also needs a sensitivity above 0.
                if (!mDoorbell) {
                    detectEnabled = detectEnabled &&
                            (camera.getInt(camera.getColumnIndex("detect_sensitivity")) > 0);
                }
                // Cameras without detection areas are treated as if the whole frame is on.
                if (!TextUtils.isEmpty(hardwareId) && CameraUtils.supportsDetectionArea(hardwareId)) {
                    detectArea = camera.getString(camera.getColumnIndex("detect_area"));
                } else {
                    detectArea = "[1]"; // Whole area enabled when detection areas are unsupported
                }
                // The area is a JSON array of cell values. Detection counts as on when the running
                // sum becomes positive: "[0,0,3]" keeps it on, and "[0,0]" turns it off. An empty
                // value or one that fails to parse leaves detectEnabled as it was.
                if (!TextUtils.isEmpty(detectArea)) {
                    try {
                        JSONArray array = new JSONArray(detectArea);
                        int value = 0;
                        for (int i = 0; i < array.length(); i++) {
                            value = value + array.optInt(i);
                            if (value > 0) {
                                break;
                            }
                        }
                        detectEnabled = detectEnabled && (value > 0);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                // With no camera record the card falls back to camera sizing, and the other flags
                // keep their false defaults.
                mDoorbell = false;
            }
            camera.close();
        } else {
            mDoorbell = false;
        }

        // The firmware update is pushed automatically only when the camera has auto-update on. A
        // manual pending update tints the settings icon instead.
        if (updateAvailable && autoUpdate) {
            mUpdateFirmwareTask.execute(true);
        }

        // Skipped when the settings button is hidden for non-owners.
        if (mSettings.getVisibility() == View.VISIBLE) {
            Drawable settings = ContextCompat.getDrawable(mContext, R.drawable.settings);
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // users of the same resource. Clearing the image first makes the view pick up the
            // newly tinted drawable.
            settings.mutate();
            mSettings.setImageDrawable(null);
            // Orange flags an online camera that needs attention: a manual update is pending, the
            // SD card status is a warning, or no zone id is set.
            if (online && ((updateAvailable && !autoUpdate) || sdCardWarning || TextUtils.isEmpty(timeZoneId))) {
                settings.setColorFilter(ContextCompat.getColor(mContext, R.color.orange_highlight), PorterDuff.Mode.SRC_IN);
            } else {
                settings.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_IN);
            }
            mSettings.setImageDrawable(settings);
        }

        // Motion detection
        if ((detectEnabled) && (online) && (!mPrivacyMode)) {
            mDetectImage.setImageResource(R.drawable.motion_on);
        } else {
            mDetectImage.setImageResource(R.drawable.motion_off);
        }

        // Changes the minimum height only on a type change, so rebinding the same camera does not
        // request a layout again.
        if (wasDoorbell != mDoorbell) {
            if (mDoorbell) {
                mSwitcher.setMinimumHeight(mMinHeightDoorbell);
            } else {
                mSwitcher.setMinimumHeight(mMinHeightCamera);
            }
            mSwitcher.requestLayout();
        }

        // Prefers the zone id. Otherwise it builds a GMT offset id, so "+05:30" becomes
        // "GMT+05:30". TimeZone falls back to GMT for an id it cannot parse.
        if (TextUtils.isEmpty(timeZoneId)) {
            mTimeZone = TimeZone.getTimeZone("GMT" + timeZoneOffset);
        } else {
            mTimeZone = TimeZone.getTimeZone(timeZoneId);
        }
        mToday = Calendar.getInstance(mTimeZone);
        setupClipStack();

        // A missing entry counts as not checked. The flag is set before the task runs, so repeated
        // binds start only one fetch per device in this process.
        Boolean checked = sClipsChecked.get(mDeviceId);
        checked = (checked == null) ? Boolean.FALSE : checked;
        if (!checked) {
            sClipsChecked.put(mDeviceId, true);
            new GetClipsTask().execute(false, mDeviceId);
        }

    }

    /**
     * Starts the one-time clip fetch if it has not run, and asks for a fresh snapshot unless
     * privacy mode is on. The capture task still applies its 30-second spacing.
     */
    public void refresh() {
        Boolean checked = sClipsChecked.get(mDeviceId);
        checked = (checked == null) ? Boolean.FALSE : checked;
        if (!checked) {
            sClipsChecked.put(mDeviceId, true);
            new GetClipsTask().execute(false, mDeviceId);
        }
        if (!mPrivacyMode) {
            mCaptureTask.reset();
            mCaptureTask.execute(true, mSerialNumber);
        }
    }

    /**
     * Detaches the holder from its camera. Clearing the serial makes GetCaptureTask drop results
     * still arriving for it, and a fresh adapter drops the old clip pages.
     */
    public void reset() {
        mSerialNumber = null;
        mClipAdapter = new ClipPagerAdapter();
        mClipPager.setAdapter(mClipAdapter);
        mResolver.unregisterContentObserver(mObserver);
        mFirstView.performClick();
        mStatus.setText(null);
    }

    /**
     * Rebuilds the clip pager from today's clips. It is called on every bind and whenever the
     * observer sees this device's clips change.
     */
    private void setupClipStack() {
        // The observer and the page callback are detached during the swap. Otherwise page moves
        // caused by the new data would overwrite sLastPlayedClip and the seek pin.
        mResolver.unregisterContentObserver(mObserver);
        mClipPager.unregisterOnPageChangeCallback(mPageChangeCallback);

        Cursor clips = getClips();
        mClipAdapter.swapCursor(clips);
        mResolver.registerContentObserver(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, mDeviceId)
                , false, mObserver);
        // The count comes from the adapter, which reports 0 for a null cursor or one without an
        // _id column.
        int size = mClipAdapter.getItemCount();
        if (size == 0) {
            mClipLabel.setText(mContext.getString(R.string.no_clips_today));
            mNoClips.setVisibility(View.VISIBLE);
            mClipPager.setVisibility(View.GONE);
            mClipSlider.setVisibility(View.GONE);
        } else {
            mNoClips.setVisibility(View.GONE);
            mClipLabel.setText(mContext.getString(R.string.todays_clips, size));
            mClipPager.setVisibility(View.VISIBLE);
            Integer pos = sLastPlayedClip.get(mDeviceId);
            // Without a saved position it starts on the last, newest clip, because the query sorts
            // by start_time ascending.
            final int startingPos = (pos == null) ? (size - 1) : pos;
            // Delayed by 500 ms so the pager has applied the new data before it jumps. The page
            // callback is added again only after that jump, so the restore itself does not trigger
            // the sync.
            mClipPager.postDelayed(() -> {
                mClipPager.setCurrentItem(startingPos, false);
                mClipPager.registerOnPageChangeCallback(mPageChangeCallback);
            }, 500);
            if (sShowSlider) {
                setupSlider(clips);
            }
        }
    }

    /**
     * Colors one tick per second of the day at each clip's start in the clip bar, and puts the
     * seek pin on the saved position or on the latest clip.
     */
    private void setupSlider(Cursor clips) {
        // The listener is removed while the pin is moved in code, so those moves do not overwrite
        // sSliderPositions. It is attached again afterwards.
        mSeekBar.setOnRangeBarChangeListener(null);
        // 86,400 entries, one per second. A value of 0 leaves a tick uncolored.
        Integer[] clipLookup = new Integer[24 * 3600];
        Arrays.fill(clipLookup, 0);
        if (clips != null && clips.moveToFirst()) {
            int lastTime = 0;
            do {
                long startTime = clips.getLong(clips.getColumnIndex("start_time"));
                mToday.setTimeInMillis(startTime);
                int index = (int) ((mToday.get(Calendar.HOUR_OF_DAY) * 3600L)
                        + mToday.get(Calendar.MINUTE) * 60L
                        + mToday.get(Calendar.SECOND));
                // Two clips that start in the same second share one tick.
                clipLookup[index] = sClipLineColor;
                lastTime = index;
            } while (clips.moveToNext());
            // With no saved pin, lastTime is the start of the final, newest clip.
            Integer pos = sSliderPositions.get(mDeviceId);
            if (pos == null) {
                mSeekBar.setSeekPinByIndex(lastTime);
            } else {
                mSeekBar.setSeekPinByIndex(pos);
            }
        }
        mSeekBar.setOnRangeBarChangeListener(mRangeBarChangeListener);
        // The tick-color list has the same length as the lookup, so tick i is second i of the day.
        final ArrayList<Integer> spacerTickColors = new ArrayList<>(Arrays.asList(clipLookup));
        mClipsBar.setTickColors(spacerTickColors);
        mClipSlider.setVisibility(View.VISIBLE);
    }

    /**
     * Shown when a live-view-only account tries to open the second view. It can only be closed
     * with OK.
     */
    private void showLiveViewOnly() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.live_view_only_title)
                .setMessage(R.string.live_view_only_msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Makes the clip pager look like a deck: neighbouring pages shrink, fade and slide back under
     * the current one, and pages further away keep their earlier transform.
     */
    private static class StackTransformer implements ViewPager2.PageTransformer {
        private static final float DEFAULT_TRANSLATION_X = 0f;

        private static final float DEFAULT_TRANSLATION_FACTOR = 1.2f;

        private static final float SCALE_FACTOR = 0.14f;

        private static final float DEFAULT_SCALE = 1f;

        private static final float ALPHA_FACTOR = 0.3f;

        private static final float DEFAULT_ALPHA = 1f;

        private final int mDepth;

        StackTransformer(final int offscreenPageLimit) {
            // With an offscreen limit of 4 the depth is 2, so pages up to two positions away are
            // transformed.
            mDepth = offscreenPageLimit / 2;
        }

        @Override
        public void transformPage(View page, float currentPos) {
            final float absPos = Math.abs(currentPos);
            // Elevation -|position| draws pages further from the center behind nearer ones.
            ViewCompat.setElevation(page, -absPos);
            final float scale = DEFAULT_SCALE - SCALE_FACTOR * absPos;
            final float alpha = DEFAULT_ALPHA - ALPHA_FACTOR * absPos;
            // The centered page is fully reset because it may have been transformed as a neighbour
            // before.
            if (currentPos == 0) {
                page.setTranslationX(DEFAULT_TRANSLATION_X);
                page.setScaleX(DEFAULT_SCALE);
                page.setScaleY(DEFAULT_SCALE);
                page.setAlpha(DEFAULT_ALPHA);
            } else if (currentPos >= -mDepth && currentPos <= mDepth) {
                page.setScaleX(scale);

                page.setScaleY(scale);
                // Slides each neighbour back toward the center by width/1.2 per position. At
                // position 1 the scale is 0.86, the alpha 0.7 and the shift about 0.83 of the
                // width, so the card peeks out from behind.
                page.setTranslationX(-(page.getWidth() / DEFAULT_TRANSLATION_FACTOR) * currentPos);

                page.setAlpha(alpha);
            }
        }
    }

    /**
     * Sends one firmware update request per device and then clears the pending flag in the camera
     * table. It runs on the shared executor.
     */
    private final class UpdateFirmwareTask extends AsyncTask<Void, Void, Void> {

        public UpdateFirmwareTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // contains() on ConcurrentHashMap checks values. Every entry maps the id to itself, so
            // this tests the device id.
            if (!sUpdateMap.contains(mDeviceId)) {
                sUpdateMap.put(mDeviceId, mDeviceId);
                CameraRequest.updateFirmware(mDeviceId);
                ContentValues values = new ContentValues();
                // Clearing update_available makes later binds of this camera skip the automatic
                // update.
                values.put("update_available", 0);
                Uri updateUri = Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId);
                mContext.getContentResolver().update(updateUri, values, null, null);
            }
            return null;
        }

    }

    /**
     * Turns the clip cursor into pages that each hold a ClipDetailFragment hosted by the owning
     * fragment. It owns the cursor it holds and closes a cursor when it is replaced.
     */
    private class ClipPagerAdapter extends FragmentStateAdapter {

        /**
         * True only for a non-null cursor that has an _id column. Item count and fragment creation
         * depend on it.
         */
        private boolean mDataValid;
        private Cursor mCursor;

        public ClipPagerAdapter() {
            super(mFragment);
        }

        @Override
        public Fragment createFragment(int position) {
            // The fragment gets the clip id, the device, its own position and the shared executor.
            if (mDataValid && mCursor.moveToPosition(position)) {
                String clipId = mCursor.getString(mCursor.getColumnIndex("_id"));
                return ClipDetailFragment.newInstance(clipId, mDeviceId, position, mTaskExecutor);
            }
            // An empty fragment is returned when there is no data or no row at that position.
            return new Fragment();
        }

        public Cursor getCursor() {
            return mCursor;
        }

        @Override
        public int getItemCount() {
            if (mDataValid) {
                return mCursor.getCount();
            } else {
                return 0;
            }
        }

        /**
         * Diffs against the old cursor before closing it, so the callback can still read the old
         * rows. Pages whose _id and columns match keep their fragments.
         */
        public void swapCursor(Cursor newCursor) {
            Cursor oldCursor = mCursor;
            mCursor = newCursor;
            mDataValid = (newCursor != null && newCursor.getColumnIndex("_id") >= 0);
            if (mDataValid) {
                CursorDiffCallback diffCallback = new CursorDiffCallback(oldCursor, newCursor);
                DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this);
            }
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    /**
     * Fetches the device's clips for the 24 hours up to now from the remote service and hands the
     * response to CameraResponse.handleClips with the resolver. It does nothing in demo mode.
     */
    private final class GetClipsTask extends AsyncTask<String, Void, Void> {

        public GetClipsTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Void doInBackground(String... params) {
            if (App.sDemoMode) return null;
            // The device id is passed in when the task starts, so a later rebind to another camera
            // does not change which device is fetched.
            final String deviceId = params[0];
            Calendar calendar = Calendar.getInstance(mTimeZone);
            long now = calendar.getTimeInMillis();
            String response = CameraRequest.getVideoClips(
                    deviceId,
                    new Date(now - 86400000),
                    new Date(now));
            CameraResponse.handleClips(mResolver, deviceId, response);
            return null;
        }
    }

    /**
     * Produces the card's snapshot for a serial number. It first publishes a placeholder (a cached
     * rounded image, a cached bitmap or a not-available image), then tries a live capture. It
     * returns a crossfade from the current image to the new one, or the placeholder if no capture
     * happened.
     */
    private final class GetCaptureTask extends AsyncTask<String, Drawable, Drawable> {

        /**
         * The serial this run was started with. The UI callbacks compare it to mSerialNumber and
         * drop results for a camera the holder no longer shows.
         */
        private String mRequestedSerialNumber;

        public GetCaptureTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Drawable doInBackground(String... params) {
            mRequestedSerialNumber = params[0];
            // No serial means nothing to capture, and onPostExecute then shows nothing.
            if (TextUtils.isEmpty(mRequestedSerialNumber)) return null;
            Drawable background = sLiveImages.get(mRequestedSerialNumber);
            if (background == null) {
                Bitmap bitmap;
                CacheableBitmapDrawable d = App.sBitmapLruCache.get(mRequestedSerialNumber);
                if (d != null) {
                    bitmap = d.getBitmap();
                } else {
                    if (mDoorbell) {
                        bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_available_db);
                    } else {
                        bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_available);
                    }
                }
                final RoundedBitmapDrawable dr =
                        RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
                // Corners are rounded to 1/16 of the shorter side. A 1280×720 bitmap gets a 45 px
                // radius.
                dr.setCornerRadius(Math.min(bitmap.getWidth(), bitmap.getHeight()) / 16f);
                background = dr;
            }

            long now = System.currentTimeMillis();
            Long time = sLiveCaptureTimes.get(mRequestedSerialNumber);
            time = (time == null) ? 0L : time;
            // 30 second delay between captures
            if ((time + 30000 <= now) && (!App.sDemoMode)) {
                // The placeholder goes up before the slow capture calls so the card is not blank
                // while they run.
                this.publishProgress(background);
                Bitmap capture = null;
                try {
                    // Uses the service capture first and the EZVIZ SDK capture URL as a fallback.
                    // Failures of either are logged and the next path is tried.
                    capture = CameraRequest.getLiveCapture(mRequestedSerialNumber, mDoorbell);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (capture == null) {
                    try {
                        capture = ImageUtils.getImageFromUrl(
                                EZGlobalSDK.getInstance().captureCamera(mRequestedSerialNumber, 1));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // When both paths fail, the placeholder stays and the capture time is not updated,
                // so the next bind tries again at once.
                if (capture == null) {
                    return background;
                }
                // Doorbell captures are zoomed and cropped. If that yields null, nothing is shown.
                if (mDoorbell) {
                    capture = ImageUtils.zoomAndCrop(capture);
                }
                if (capture == null) {
                    return null;
                }
                // A successful capture is stored in the bitmap LRU cache, the capture-time map and
                // the rounded-image map, all keyed by serial. The 30-second spacing and later
                // binds use them.
                App.sBitmapLruCache.put(mRequestedSerialNumber, capture);
                sLiveCaptureTimes.put(mRequestedSerialNumber, now);
                final RoundedBitmapDrawable dr =
                        RoundedBitmapDrawableFactory.create(mContext.getResources(), capture);
                dr.setCornerRadius(Math.min(capture.getWidth(), capture.getHeight()) / 16f);
                sLiveImages.put(mRequestedSerialNumber, dr);
                // If an image is already showing, a two-layer TransitionDrawable is returned so
                // onPostExecute can fade from the old image to the new one.
                Drawable current = mLiveCapture.getDrawable();
                if (current == null) {
                    return dr;
                } else {
                    Drawable[] array = {current, dr};
                    return new TransitionDrawable(array);
                }
            } else {
                return background;
            }
        }

        @Override
        protected void onProgressUpdate(Drawable... params) {
            // Ignores the placeholder if the holder has been rebound to another camera.
            // mRequestedSerialNumber is always set here because progress is published only after
            // the empty check.
            if (!mRequestedSerialNumber.equals(mSerialNumber)) return;

            if (mPrivacyMode && !mDoorbell) {
                mStatus.setTextColor(Color.WHITE);
                mStatus.setAllCaps(true);
                mStatus.setText(R.string.pref_privacy_mode);
                mLiveCapture.setImageResource(R.drawable.privacy_16_9);
            } else {
                mLiveCapture.setImageDrawable(params[0]);
            }
        }

        @Override
        protected void onPostExecute(Drawable result) {
            // Drops results that belong to a serial other than the one shown now.
            if (mRequestedSerialNumber == null || !mRequestedSerialNumber.equals(mSerialNumber)) return;

            mStatus.setText(null);
            if (mPrivacyMode && !mDoorbell) {
                mStatus.setTextColor(Color.WHITE);
                mStatus.setAllCaps(true);
                mStatus.setText(R.string.pref_privacy_mode);
                mLiveCapture.setImageResource(R.drawable.privacy_16_9);
            } else {
                mLiveCapture.setImageDrawable(result);
                // Crossfades from the previous snapshot to the new capture over 500 ms.
                if (result instanceof TransitionDrawable) {
                    TransitionDrawable transition = (TransitionDrawable) result;
                    transition.startTransition(500);
                }
            }
        }
    }

    /**
     * Lets DiffUtil compare two clip cursors row by row, identifying rows by _id and comparing
     * their contents column by column as strings.
     */
    private static class CursorDiffCallback extends DiffUtil.Callback {

        private final Cursor mOldCursor;
        private final Cursor mNewCursor;

        CursorDiffCallback(Cursor oldCursor, Cursor newCursor) {
            mOldCursor = oldCursor;
            mNewCursor = newCursor;
        }

        /**
         * Compares every column of both rows as strings, treating null and empty as equal. For
         * example, null against "" matches, and "5" against "6" does not. Both cursors are
         * expected to share a projection, which getClips ensures.
         */
        @Override
        public boolean areContentsTheSame(int oldPosition, int newPosition) {
            if (mOldCursor != null && mNewCursor != null && mOldCursor.moveToPosition(oldPosition)
                    && mNewCursor.moveToPosition(newPosition)) {
                for (int i = 0; i < mOldCursor.getColumnCount(); i++) {
                    String o = mOldCursor.getString(i);
                    String n = mNewCursor.getString(i);
                    // The exclusive-or catches a value that is empty on one side only.
                    if (TextUtils.isEmpty(o) ^ TextUtils.isEmpty(n)) {
                        return false;
                    }
                    if (!TextUtils.isEmpty(o) && !TextUtils.isEmpty(n)) {
                        if (!o.equals(n)) {
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Rows are the same clip when their _id values match without regard to case.
         */
        @Override
        public boolean areItemsTheSame(int oldPosition, int newPosition) {
            if (mOldCursor != null && mNewCursor != null && mOldCursor.moveToPosition(oldPosition)
                    && mNewCursor.moveToPosition(newPosition)) {
                String oldKey = mOldCursor.getString(mOldCursor.getColumnIndex("_id"));
                String newKey = mNewCursor.getString(mNewCursor.getColumnIndex("_id"));
                // equalsIgnoreCase is called on the old _id, which must not be null.
                return oldKey.equalsIgnoreCase(newKey);
            }
            return false;
        }

        @Override
        public int getNewListSize() {
            return mNewCursor == null ? 0 : mNewCursor.getCount();
        }

        @Override
        public int getOldListSize() {
            return mOldCursor == null ? 0 : mOldCursor.getCount();
        }
    }

    /**
     * Fetches the clips for the day picked in the date dialog, stores them through handleClips,
     * and shows a toast with the total reported by the response.
     */
    private final class DateClipCountTask extends AsyncTask<Long, Void, String> {

        public DateClipCountTask() {
            super(mTaskExecutor);
        }

        /**
         * params[0] and params[1] are the start and end of the day in epoch milliseconds, computed
         * by onDateChanged.
         */
        @Override
        protected String doInBackground(Long... params) {
            String response = CameraRequest.getVideoClips(
                    mDeviceId,
                    new Date(params[0]),
                    new Date(params[1]));
            CameraResponse.handleClips(mResolver, mDeviceId, response);
            // An empty response is parsed as "{}", so the metaData lookup throws, the error is
            // logged and the total stays 0.
            response = TextUtils.isEmpty(response) ? "{}" : response;
            int total = 0;
            try {
                // totalHits in metaData is the count that is reported. It is 0 when the field is
                // missing.
                JSONObject metaData = new JSONObject(response).getJSONObject("metaData");
                total = metaData.optInt("totalHits");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String message;
            // A positive total produces a plural phrase such as the clip count for that day. A
            // total of 0 shows the no-clips message.
            if (total > 0) {
                message = mContext.getString(
                        R.string.some_clips_found_for_date,
                        mContext.getResources().getQuantityString(R.plurals.clips, total, total));
            } else {
                message = mContext.getString(R.string.no_clips_found_for_date);
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            // Shown in the holder's context once the request finishes, even if the dialog has
            // closed.
            Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
        }
    }

}
