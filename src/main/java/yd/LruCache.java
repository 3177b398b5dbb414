package yd;

import android.content.Context;
import android.graphics.Bitmap;

/** The memory cache (bitmaps) of a loader instance: the image loader's bitmap cache. */
public class LruCache {
    public final android.util.LruCache<String, Bitmap> bitmaps;

    public LruCache(Context context) {
        imageloader.ImageLoader loader = imageloader.ImageLoader.getInstance();
        if (loader.context == null) loader.context = context.getApplicationContext();
        bitmaps = loader.memoryCache;
    }
}
