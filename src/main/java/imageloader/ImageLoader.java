/*
 * Loads images from file paths and from content, asset, drawable-resource and http(s) uris on a
 * three-thread pool, keeps decoded bitmaps in an LRU memory cache and delivers them on the main
 * thread. displayImage and enqueue follow one flow. A cache hit is shown at once. Otherwise
 * submitFor cancels any earlier job for the same view or target and submits a background job. That
 * job posts its result through mainHandler, where a cancelled job's result is dropped. The pending
 * map ties each view or target to its latest Future and is only touched under the instance lock.
 * Content, asset and drawable uris need the context set by init; http and file loads work without
 * it.
 */
package imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import image.BitmapTarget;
import image.ImageCallback;
import image.ImageRequest;

/**
 * The app's image loader: decodes images from file paths and file://, content://, assets://,
 * drawable:// and http(s) URIs on a small thread pool, keeps them in a memory cache and shows
 * them in ImageViews. displayImage() takes DisplayOptions (placeholders, memory caching);
 * load() starts an ImageRequest that can be resized and transformed. One shared instance
 * (getInstance(), get()); init() hands it its configuration.
 */
public class ImageLoader {

    /** Where a bitmap came from. */
    public enum SizeInfo { MEMORY, DISK, NETWORK }

    /** The same sources under their other name. */
    public static final class CacheSource {
        /**
         * These are the same enum constants rather than copies, so a value obtained through either
         * name compares equal with ==.
         */
        public static final SizeInfo MEMORY = SizeInfo.MEMORY;
        public static final SizeInfo DISK = SizeInfo.DISK;
        public static final SizeInfo NETWORK = SizeInfo.NETWORK;
    }

    /** Memory cache of decoded bitmaps, sized in kilobytes. */
    public static class MemoryCache extends LruCache<String, Bitmap> {
        public MemoryCache(int kiloBytes) {
            // The capacity is in kilobytes because sizeOf below reports every entry in kilobytes.
            super(kiloBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // A 100x100 ARGB_8888 bitmap is 40000 bytes and counts as 39. Anything under 1 KB
            // still counts as 1, so no entry is free.
            return Math.max(1, value.getByteCount() / 1024);
        }

        public void clear() {
            evictAll();
        }
    }

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static ImageLoader instance;

    /**
     * Null until init or checkConfiguration runs; while it is null, displayImage falls back to
     * built-in DisplayOptions.
     */
    public ImageLoaderConfig configuration;
    public Context context;
    /**
     * One eighth of the heap limit in kilobytes, capped at 64 MB. A 256 MB heap gives 262144 / 8 =
     * 32768 KB, and any heap above 512 MB hits the 65536 KB cap.
     */
    public final MemoryCache memoryCache = new MemoryCache((int) Math.min(Runtime.getRuntime().maxMemory() / 1024 / 8, 64 * 1024));
    /**
     * At most three decodes run at once; further jobs wait in submission order.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Results from the pool are posted here so that views and callbacks are updated on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps a view or target to its latest job, and the weak keys let an entry vanish once its
     * owner is otherwise unreferenced. WeakHashMap is not thread-safe, so every access holds the
     * instance lock.
     */
    private final Map<Object, Future<?>> pending = new WeakHashMap<Object, Future<?>>();

    public static synchronized ImageLoader getInstance() {
        // Synchronized on the class, so two racing first calls cannot create two instances.
        if (instance == null) instance = new ImageLoader();
        return instance;
    }

    public static ImageLoader get() {
        return getInstance();
    }

    /**
     * Replaces any earlier configuration. When the new configuration carries no context, the
     * earlier context is kept.
     */
    public synchronized void init(ImageLoaderConfig config) {
        configuration = config;
        if (config != null && config.context != null) context = config.context;
    }

    public boolean isInited() {
        return configuration != null;
    }

    /** Gives the loader a default configuration when none was set. */
    public void checkConfiguration() {
        // The builder stores the application context of the given one, so a null context here
        // gives a configuration with a null context.
        if (configuration == null) configuration = new ImageLoaderConfig.ImageLoaderConfigBuilder(context).build();
    }

    public Bitmap memoryGet(String key) {
        // A null key returns null instead of reaching LruCache, which rejects null keys.
        return key == null ? null : memoryCache.get(key);
    }

    public void clearMemoryCache() {
        memoryCache.evictAll();
    }

    // ---- DisplayOptions form ----------------------------------------------------------------

    public void displayImage(String uri, ImageView view) {
        // With no configuration the options are null, and the four-argument form then builds
        // default DisplayOptions.
        displayImage(uri, view, configuration != null ? configuration.defaultDisplayOptions : null, null);
    }

    public void displayImage(String uri, ImageView view, DisplayOptions options) {
        // The null literal selects the ImageCallback overload, because it is a more specific
        // parameter type than Object.
        displayImage(uri, view, options, null);
    }

    public void displayImage(final String uri, final ImageView view, final DisplayOptions options, final ImageCallback callback) {
        final DisplayOptions o = options != null ? options : new DisplayOptions.DisplayOptionsBuilder().build();
        if (uri == null || uri.length() == 0) {
            // Cancelling first keeps an older load for this view from replacing the empty image
            // later.
            cancel(view);
            if (o.emptyRes != 0) view.setImageResource(o.emptyRes);
            else view.setImageDrawable(null);
            return;
        }
        // The cache key here is the raw uri, whereas enqueue stores entries under the request's
        // key.
        Bitmap cached = o.cacheInMemory ? memoryCache.get(uri) : null;
        if (cached != null) {
            // A cache hit still cancels the view's pending job; otherwise that job could finish
            // afterwards and overwrite this bitmap.
            cancel(view);
            view.setImageBitmap(cached);
            if (callback != null) callback.onSuccess();
            return;
        }
        // loadingRes takes precedence, and resetViewBeforeLoading clears the view only when there
        // is no loading image. With neither set, the previous image stays until the result
        // arrives.
        if (o.loadingRes != 0) view.setImageResource(o.loadingRes);
        else if (o.resetViewBeforeLoading) view.setImageDrawable(null);
        view.setTag(0x7f000000 | (0x00ffffff & uri.hashCode()), uri);
        // A one-element array lets the inner Runnables see the Future, which is only known after
        // submitFor has returned.
        final Future<?>[] job = new Future<?>[1];
        submitFor(view, new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                Exception error = null;
                // A retryCount of 0 or below still gives one attempt. The loop stops at the first
                // non-null bitmap, so retryCount 3 with success on the second try decodes twice.
                int tries = Math.max(1, o.retryCount);
                for (int i = 0; i < tries && bmp == null; i++) {
                    try {
                        // The view size is read on each attempt and used as the subsample target.
                        // An unmeasured view reports 0, which makes decode load the image at full
                        // size.
                        int w = view.getWidth(), h = view.getHeight();
                        bmp = decode(uri, w, h);
                        if (bmp != null && o.considerExif) bmp = rotateByExif(uri, bmp);
                    } catch (Exception e) {
                        // Only the latest exception is kept, and a later attempt that returns null
                        // without throwing leaves it in place.
                        error = e;
                    }
                }
                // The bitmap is cached on the worker thread before the result is posted, so a
                // display cancelled after decoding still leaves it in the cache.
                if (bmp != null && o.cacheInMemory) memoryCache.put(uri, bmp);
                final Bitmap result = bmp;
                // A null bitmap with no exception is reported as an IOException naming the uri.
                final Exception failure = error != null ? error : new IOException("cannot decode " + uri);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A job superseded by a newer load for the same view was cancelled in
                        // submitFor or cancel, so its stale result is dropped here.
                        if (job[0] != null && job[0].isCancelled()) return;
                        if (result != null) {
                            view.setImageBitmap(result);
                            if (callback != null) callback.onSuccess();
                        } else {
                            // With no failRes, the view keeps whatever placeholder it had.
                            if (o.failRes != 0) view.setImageResource(o.failRes);
                            if (callback != null) callback.onError(failure);
                        }
                    }
                });
            }
        });
        synchronized (this) {
            // Read back under the lock because submitFor stored the Future in pending; the posted
            // Runnable checks it for cancellation.
            job[0] = pending.get(view);
        }
    }

    public void displayImage(String uri, ImageView view, DisplayOptions options, Object listener) {
        // A listener of any other type is ignored, and the load runs with no callback.
        displayImage(uri, view, options, listener instanceof ImageCallback ? (ImageCallback) listener : null);
    }

    public void display(String uri, ImageView view, DisplayOptions options) {
        displayImage(uri, view, options, null);
    }

    // ---- request form -----------------------------------------------------------------------

    public ImageRequest load(String uri) {
        return new ImageRequest(this, uri);
    }

    public ImageRequest request(String uri) {
        return load(uri);
    }

    public ImageRequest load(java.io.File file) {
        return load(file.getAbsolutePath());
    }

    /** Runs a request for a view or a target: from the memory cache at once, else in the background. */
    public void enqueue(final ImageRequest request, final ImageView view, final BitmapTarget target, final ImageCallback callback) {
        // The memory cache is indexed by the request's key here rather than by its uri.
        final String key = request.key();
        Bitmap cached = memoryCache.get(key);
        // A view, when given, owns the job for cancellation; the target is used only when there is
        // no view.
        Object owner = view != null ? view : target;
        if (cached != null) {
            cancel(owner);
            // A cache hit is delivered synchronously on the calling thread, labelled
            // SizeInfo.MEMORY.
            deliver(cached, SizeInfo.MEMORY, view, target, callback, null);
            return;
        }
        final Future<?>[] job = new Future<?>[1];
        submitFor(owner, new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                Exception error = null;
                try {
                    // request.get() does the decoding on the pool thread, and any exception it
                    // throws becomes the failure passed to deliver.
                    bmp = request.get();
                } catch (Exception e) {
                    error = e;
                }
                if (bmp != null) memoryCache.put(key, bmp);
                final Bitmap result = bmp;
                final Exception failure = error != null ? error : new IOException("cannot decode " + request.uri);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (job[0] != null && job[0].isCancelled()) return;
                        deliver(result, SizeInfo.DISK, view, target, callback, failure);
                    }
                });
            }
        });
        synchronized (this) {
            job[0] = pending.get(owner);
        }
    }

    private void deliver(Bitmap bmp, SizeInfo from, ImageView view, BitmapTarget target, ImageCallback callback, Exception failure) {
        if (bmp != null) {
            // When both a view and a target are given, both receive the bitmap before the callback
            // runs.
            if (view != null) view.setImageBitmap(bmp);
            if (target != null) target.onBitmapLoaded(bmp, from);
            if (callback != null) callback.onSuccess();
        } else {
            // On failure the view is left untouched and the target receives no error drawable.
            if (target != null) target.onBitmapFailed(failure, null);
            if (callback != null) callback.onError(failure);
        }
    }

    private synchronized void submitFor(Object owner, Runnable job) {
        // Cancelling before submitting keeps at most one live job per owner. A null owner cancels
        // nothing, and its job is not tracked.
        cancel(owner);
        Future<?> f = executor.submit(job);
        if (owner != null) pending.put(owner, f);
    }

    /** Stops the pending load for a view or target, so a late result cannot overwrite a newer one. */
    public synchronized void cancel(Object owner) {
        if (owner == null) return;
        Future<?> f = pending.remove(owner);
        // cancel(true) interrupts a running job. A result that was already posted is stopped only
        // by the isCancelled check on the main thread.
        if (f != null) f.cancel(true);
    }

    public void submit(Runnable job) {
        // Runs a job on the same pool with no owner, so cancel cannot stop it.
        executor.submit(job);
    }

    // ---- decoding ---------------------------------------------------------------------------

    private InputStream open(String uri) throws IOException {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            // Fifteen seconds to connect and twenty to read. A stalled server ends in a
            // SocketTimeoutException, which displayImage counts as a failed attempt.
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            return c.getInputStream();
        }
        if (uri.startsWith("content://")) {
            if (context == null) throw new IOException("no context for " + uri);
            return context.getContentResolver().openInputStream(Uri.parse(uri));
        }
        if (uri.startsWith("assets://")) {
            if (context == null) throw new IOException("no context for " + uri);
            return context.getAssets().open(uri.substring("assets://".length()));
        }
        if (uri.startsWith("drawable://")) {
            if (context == null) throw new IOException("no context for " + uri);
            // The suffix must be a decimal resource id; anything else throws
            // NumberFormatException.
            return context.getResources().openRawResource(Integer.parseInt(uri.substring("drawable://".length())));
        }
        // Any other string, including one with an unknown scheme, is opened as a file path.
        String path = uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
        return new java.io.FileInputStream(path);
    }

    /** Decodes the image, subsampled to about the given size (0 = full size). */
    public Bitmap decode(String uri, int reqWidth, int reqHeight) throws IOException {
        if (uri == null) return null;
        int sample = 1;
        // http(s) uris skip the bounds pass, so the network is read only once, and they always
        // decode at full size.
        if (reqWidth > 0 && reqHeight > 0 && !uri.startsWith("http")) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            InputStream in = open(uri);
            try {
                BitmapFactory.decodeStream(in, null, bounds);
            } finally {
                in.close();
            }
            while (bounds.outWidth / (sample * 2) >= reqWidth && bounds.outHeight / (sample * 2) >= reqHeight) sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        // Opened again because the bounds pass consumed the first stream.
        InputStream in = open(uri);
        try {
            // decodeStream returns null for data it cannot decode, and callers treat that null as
            // a failure.
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }

    private static Bitmap rotateByExif(String uri, Bitmap bmp) {
        String path = uri.startsWith("file://") ? uri.substring(7) : uri;
        // EXIF is read only from local files; uris with any other scheme come back unrotated.
        if (path.contains("://")) return bmp;
        try {
            int o = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Flipped or transposed orientations map to 0 and leave the bitmap as it is.
            int deg = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            return deg == 0 ? bmp : rotate(bmp, deg);
        } catch (IOException e) {
            // An unreadable EXIF header leaves the bitmap unrotated instead of failing the load.
            return bmp;
        }
    }

    private static Bitmap rotate(Bitmap bmp, int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // Builds a new, filtered bitmap, and a 90 or 270 degree rotation swaps its width and
        // height.
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }
}
