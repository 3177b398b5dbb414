/*
 * Wraps the library ImageLoader singleton in one lazily created shared object. init builds the
 * configuration and passes the result to the loader, and both displayImage forms pass their
 * arguments through unchanged.
 */
package ad;

import android.widget.ImageView;

import image.ImageCallback;
import imageloader.ImageLoader;

/** The image loader: getInstance() the shared one, init(config), displayImage shows an image. */
public class SharedImageLoader {
    private static SharedImageLoader instance;
    public final ImageLoader loader = ImageLoader.getInstance();

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized SharedImageLoader getInstance() {
        if (instance == null) instance = new SharedImageLoader();
        return instance;
    }

    public void init(ImageLoaderConfiguration config) {
        loader.init(config.build());
    }

    public void displayImage(String uri, ImageView view, imageloader.DisplayOptions options) {
        loader.displayImage(uri, view, options);
    }

    /**
     * The listener is passed on as given, untyped.
     */
    public void displayImage(String uri, ImageView view, imageloader.DisplayOptions options, Object listener) {
        loader.displayImage(uri, view, options, listener);
    }
}
