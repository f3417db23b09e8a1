/*
 * Shows a still picture of the camera that refreshes while the screen is resumed. The picture
 * starts as a "not available" image and stays until a capture succeeds.
 */
package com.telvilix.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.ImageUtils;
import com.videogo.openapi.EZGlobalSDK;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Live view of a camera (extras "EXTRA_DEVICE_ID", "extra_serial_number", "extra_key_code"): the
 * camera's picture, taken anew every two seconds while the screen is shown.
 */
public class EzVizLivePlayerActivity extends BaseActivity {

    /**
     * A private executor, shut down in onDestroy, so captures do not queue behind the shared app
     * work.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();

    private ImageView mImageView;
    private String mSerialNumber;

    /**
     * Each run schedules the next only after the previous capture finishes, so captures never
     * overlap: capture, show, wait 2000 ms, repeat.
     */
    private final HandledRunnable mCaptureRunner = new HandledRunnable() {
        @Override
        public void run() {
            new AsyncTask<Void, Void, Bitmap>(mTaskExecutor) {
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    try {
                        // The SDK returns an address for the captured picture, which is then
                        // downloaded; any failure gives null and leaves the last picture on
                        // screen.
                        return ImageUtils.getImageFromUrl(EZGlobalSDK.getInstance().captureCamera(mSerialNumber, 1));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        mImageView.setImageBitmap(bitmap);
                    }
                    // Stops the loop once the screen is finishing, so no capture is scheduled
                    // after it closes.
                    if (!isFinishing()) {
                        mCaptureRunner.executeSingular(2000);
                    }
                }
            }.execute(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setTitle(R.string.live_view);
        mSerialNumber = getIntent().getStringExtra("extra_serial_number");
        mImageView = new ImageView(this);
        mImageView.setImageResource(R.drawable.not_available);
        setContentView(mImageView);
        App.initEzViz();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming restarts the loop with no delay, so the picture refreshes as soon as the screen
        // returns.
        mCaptureRunner.executeSingular(0);
    }

    @Override
    protected void onPause() {
        // Pausing cancels the pending run, so nothing is captured while the screen is hidden.
        mCaptureRunner.cancel();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow also interrupts a capture still in progress.
        mTaskExecutor.shutdownNow();
        super.onDestroy();
    }
}
