package uk.co.senab.bitmapcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.LruCache;

/** Stand-in for the bitmap cache library (not served): an in-memory LRU of drawables, bounded in bytes. */
public class BitmapLruCache {

    private final Resources mResources;
    private final LruCache<String, CacheableBitmapDrawable> mCache;

    public BitmapLruCache(Resources resources, int maxBytes) {
        mResources = resources;
        mCache = new LruCache<String, CacheableBitmapDrawable>(maxBytes) {
            @Override
            protected int sizeOf(String key, CacheableBitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    /** Null when nothing is cached under the key. */
    public CacheableBitmapDrawable get(String key) {
        // Looks only in this memory cache. The library's get also checks its disk cache when one
        // is enabled, and its put also writes to that disk cache.
        return mCache.get(key);
    }

    public CacheableBitmapDrawable put(String key, Bitmap bitmap) {
        CacheableBitmapDrawable drawable = new CacheableBitmapDrawable(mResources, bitmap);
        mCache.put(key, drawable);
        return drawable;
    }
}
