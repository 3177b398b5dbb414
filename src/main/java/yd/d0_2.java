package yd;

import android.graphics.Bitmap;

/** A change made to a loaded bitmap: a() makes it, b() names it for the cache. */
public interface d0_2 {
    Bitmap a(Bitmap source);

    String b();
}
