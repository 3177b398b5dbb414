package yd;

import android.graphics.Bitmap;

/** A change made to a loaded bitmap: transform() makes it, key() names it for the cache. */
public interface Transformation {
    Bitmap transform(Bitmap source);

    String key();
}
