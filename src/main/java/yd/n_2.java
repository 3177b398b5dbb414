package yd;

import android.content.Context;
import android.graphics.Bitmap;

/** The memory cache (a) of a loader instance: the image loader's bitmap cache. */
public class n_2 {
    public final android.util.LruCache<String, Bitmap> a;

    public n_2(Context context) {
        imageloader.ImageLoader loader = imageloader.ImageLoader.getInstance();
        if (loader.context == null) loader.context = context.getApplicationContext();
        a = loader.memoryCache;
    }
}
