package yd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import imageloader.ImageLoader;

/**
 * An image loader instance under its short names: d() is the shared one, e(uri) starts a
 * request. Instances built from parts (dispatcher, cache, stats) load through the same
 * imageloader.ImageLoader.
 */
public class s_2 {
    public static final Handler n = new Handler(Looper.getMainLooper());

    /** Changes each request before it is run; a leaves it as it is. */
    public interface e_2 {
        e_2 a = new e_2() {
            @Override
            public w_2 a(w_2 request) {
                return request;
            }
        };

        w_2 a(w_2 request);
    }

    private static s_2 shared;
    private final ImageLoader loader = ImageLoader.getInstance();
    private final e_2 transformer;

    public s_2(Context context, i_2 dispatcher, n_2 cache, Object listener, e_2 transformer, Object handlers, z stats,
               Object bitmapConfig, boolean indicators, boolean logging) {
        this.transformer = transformer == null ? e_2.a : transformer;
        if (loader.context == null && context != null) loader.context = context.getApplicationContext();
    }

    private s_2() {
        this.transformer = e_2.a;
    }

    public static synchronized s_2 d() {
        if (shared == null) shared = new s_2();
        return shared;
    }

    public w_2 e(String uri) {
        return transformer.a(new w_2(loader, uri));
    }
}
