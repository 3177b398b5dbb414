/*
 * A Runnable that runs a LayoutLoader's request and reports the outcome to a BitmapTarget through
 * a Handler on the main looper. request.get() blocks while decoding, so run() belongs on a worker
 * thread, for example via ImageLoader.submit. The target is always called on the main thread,
 * whichever thread ran the load.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import image.BitmapTarget;
import imageloader.ImageLoader;

/**
 * A background load of one image for a BitmapTarget: decodes the request of the load off the main
 * thread, then hands the bitmap (or the failure and errorDrawable) to the target on the main
 * thread.
 */
public class TextUtil implements Runnable {

    public final ImageLoader loader;
    public final BitmapTarget target;
    public final LayoutLoader layout;
    public final int memoryPolicy;
    public final int networkPolicy;
    public final Drawable errorDrawable;
    public final String key;
    public final Object tag;
    public final int errorResId;

    public TextUtil(ImageLoader loader, BitmapTarget target, LayoutLoader layout, int memoryPolicy, int networkPolicy,
                    Drawable errorDrawable, String key, Object tag, int errorResId) {
        this.loader = loader;
        this.target = target;
        this.layout = layout;
        this.memoryPolicy = memoryPolicy;
        this.networkPolicy = networkPolicy;
        this.errorDrawable = errorDrawable;
        this.key = key;
        this.tag = tag;
        this.errorResId = errorResId;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        Exception failure = null;
        try {
            bitmap = layout.request.get();
        } catch (Exception e) {
            failure = e;
        }
        final Bitmap result = bitmap;
        // error is null only when a bitmap arrived; a null bitmap without an exception becomes an
        // IOException.
        final Exception error = failure != null ? failure : (bitmap == null ? new java.io.IOException("no image") : null);
        // A new Handler per run is enough, since all it needs is the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Successes are always labelled NETWORK; failures pass errorDrawable on to the
                // target.
                if (result != null) target.onBitmapLoaded(result, ImageLoader.SizeInfo.NETWORK);
                else target.onBitmapFailed(error, errorDrawable);
            }
        });
    }
}
