package ad;

import android.widget.ImageView;

import image.ImageCallback;
import imageloader.ImageLoader;

/** The image loader under its short names: f() the shared one, g(config) init, c/d show an image. */
public class d_2 {
    private static d_2 instance;
    public final ImageLoader loader = ImageLoader.getInstance();

    public static synchronized d_2 f() {
        if (instance == null) instance = new d_2();
        return instance;
    }

    public void g(e_2 config) {
        loader.init(config.build());
    }

    public void c(String uri, ImageView view, imageloader.DisplayOptions options) {
        loader.displayImage(uri, view, options);
    }

    public void d(String uri, ImageView view, imageloader.DisplayOptions options, Object listener) {
        loader.displayImage(uri, view, options, listener);
    }
}
