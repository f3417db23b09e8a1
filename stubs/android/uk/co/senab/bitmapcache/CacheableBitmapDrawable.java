package uk.co.senab.bitmapcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/** Stand-in for the bitmap cache library's drawable (not served). */
public class CacheableBitmapDrawable extends BitmapDrawable {

    /**
     * This is a plain BitmapDrawable. The library's drawable also tracks whether it is displayed
     * or cached, so that the bitmap can be recycled once it is neither.
     */
    CacheableBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }
}
