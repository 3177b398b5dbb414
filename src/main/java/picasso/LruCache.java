package picasso;

import android.content.Context;
import android.graphics.Bitmap;

/** The memory cache of a Picasso instance: the image loader's bitmap cache. */
public class LruCache {
    public final android.util.LruCache<String, Bitmap> cache;

    public LruCache(Context context) {
        imageloader.ImageLoader loader = imageloader.ImageLoader.getInstance();
        if (loader.context == null) loader.context = context.getApplicationContext();
        cache = loader.memoryCache;
    }
}
