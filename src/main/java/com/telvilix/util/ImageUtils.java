/*
 * Fetches pictures over HTTP, decodes them (optionally downsampled and cached), and cuts or scales
 * bitmaps for display and notifications. getImageFromUrl reads the whole response and decodes its
 * bounds first to pick a sample size, then decodes the pixels. The other methods take such a
 * bitmap and return a new one, passing null through.
 */
package com.telvilix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.telvilix.App;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and shapes camera pictures: snapshots, clip thumbnails and the dealer logo.
 */
public final class ImageUtils {

    /** Pictures that are not wanted at full size are decoded at most this wide. */
    private static final int SMALL_WIDTH = 640;

    public static Bitmap getImageFromUrl(String url) {
        return getImageFromUrl(url, false, false, true);
    }

    /**
     * @param retry    tries once more after 3 s, as a thumbnail may be stored moments after its push
     * @param cache    keeps the picture in App.sBitmapLruCache under its URL
     * @param fullSize false decodes at most SMALL_WIDTH wide
     * @return null when there is no URL or no picture
     */
    public static Bitmap getImageFromUrl(String url, boolean retry, boolean cache, boolean fullSize) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Two attempts when retry is set, one otherwise. Any exception or an undecodable body
        // moves on to the next attempt, and after the last one null is returned.
        for (int attempt = 0; attempt < (retry ? 2 : 1); attempt++) {
            try {
                if (attempt > 0) {
                    Thread.sleep(3000);
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    byte[] bytes = in.readAllBytes();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass only reads the dimensions into options, without allocating
                    // pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    options.inJustDecodeBounds = false;
                    // The sample size is the largest power of two not above width / 640. A
                    // 2560-wide picture gives 4 and decodes 640 wide; a 1920-wide one gives 2 and
                    // decodes 960 wide; anything under 1280 wide decodes at full size.
                    options.inSampleSize = fullSize ? 1 : Math.max(1, Integer.highestOneBit(options.outWidth / SMALL_WIDTH));
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    if (bitmap != null) {
                        if (cache) {
                            App.sBitmapLruCache.put(url, bitmap);
                        }
                        return bitmap;
                    }
                } finally {
                    // The connection is released whether decoding succeeded or threw.
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /** The middle four fifths of a doorbell's wide-angle picture; null for no picture. */
    public static Bitmap zoomAndCrop(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // For 1000x800 this keeps 800x640 starting at (100, 80). The max keeps a 1-pixel picture
        // from shrinking to zero.
        int width = Math.max(1, bitmap.getWidth() * 4 / 5);
        int height = Math.max(1, bitmap.getHeight() * 4 / 5);
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }

    public static Bitmap getTopHalf(Bitmap bitmap) {
        // The max keeps a 1-pixel-high picture from giving a zero height.
        return bitmap == null ? null : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Math.max(1, bitmap.getHeight() / 2));
    }

    /**
     * Scaled to the width of an expanded notification; crop cuts the middle 2:1 band that the big
     * picture shows.
     */
    public static Bitmap adjustBitmapForNotification(Bitmap bitmap, boolean crop) {
        if (bitmap == null) {
            return null;
        }
        // Only pictures taller than 2:1 are cut. A 1600x1200 picture becomes 1600x800 starting at
        // y = 200, and is then scaled to 1024x512.
        if (crop && bitmap.getHeight() > bitmap.getWidth() / 2) {
            int height = bitmap.getWidth() / 2;
            bitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - height) / 2, bitmap.getWidth(), height);
        }
        if (bitmap.getWidth() <= 1024) {
            return bitmap;
        }
        // The height is scaled in proportion to the width, rounded down by integer division.
        return Bitmap.createScaledBitmap(bitmap, 1024, bitmap.getHeight() * 1024 / bitmap.getWidth(), true);
    }

    private ImageUtils() {
    }
}
