package picasso;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import imageloader.ImageLoader;

/**
 * An image loader instance built from its parts (dispatcher, cache, stats): load(uri) gives a
 * request to transform and put into a view. The loading is done by imageloader.ImageLoader.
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

    public final Context context;
    public final Dispatcher dispatcher;
    public final LruCache cache;
    public final RequestTransformer transformer;
    private final ImageLoader loader = ImageLoader.getInstance();

    public Picasso(Context context, Dispatcher dispatcher, LruCache cache, Object listener, RequestTransformer transformer,
                   Object handlers, Stats stats, Object bitmapConfig, boolean indicators, boolean logging) {
        this.context = context;
        this.dispatcher = dispatcher;
        this.cache = cache;
        this.transformer = transformer == null ? RequestTransformer.IDENTITY : transformer;
        if (loader.context == null) loader.context = context.getApplicationContext();
    }

    public RequestCreator load(String uri) {
        return transformer.transformRequest(new RequestCreator(loader, uri));
    }
}
