package yd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import imageloader.ImageLoader;

/**
 * An image loader instance: get() is the shared one, load(uri) starts a
 * request. Instances built from parts (dispatcher, cache, stats) load through the same
 * imageloader.ImageLoader.
 */
public class Picasso {
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /** Changes each request before it is run; IDENTITY leaves it as it is. */
    public interface RequestTransformer {
        RequestTransformer IDENTITY = new RequestTransformer() {
            @Override
            public RequestCreator transformRequest(RequestCreator request) {
                return request;
            }
        };

        RequestCreator transformRequest(RequestCreator request);
    }

    private static Picasso shared;
    private final ImageLoader loader = ImageLoader.getInstance();
    private final RequestTransformer transformer;

    public Picasso(Context context, Dispatcher dispatcher, LruCache cache, Object listener, RequestTransformer transformer, Object handlers, Stats stats,
               Object bitmapConfig, boolean indicators, boolean logging) {
        this.transformer = transformer == null ? RequestTransformer.IDENTITY : transformer;
        if (loader.context == null && context != null) loader.context = context.getApplicationContext();
    }

    private Picasso() {
        this.transformer = RequestTransformer.IDENTITY;
    }

    public static synchronized Picasso get() {
        if (shared == null) shared = new Picasso();
        return shared;
    }

    public RequestCreator load(String uri) {
        return transformer.transformRequest(new RequestCreator(loader, uri));
    }
}
