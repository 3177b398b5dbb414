package yd;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import image.ImageCallback;
import image.ImageRequest;
import imageloader.ImageLoader;

/** An image request under its short names: b/c put it into a view, d adds a change, c is the placeholder. */
public class w_2 extends ImageRequest {
    public Drawable c;

    public w_2(ImageLoader loader, String uri) {
        super(loader, uri);
    }

    public void b(ImageView view) {
        c(view, null);
    }

    public void c(ImageView view, ImageCallback callback) {
        if (c != null) placeholder = c;
        into(view, callback);
    }

    public w_2 d(d0_2 t) {
        transform(t);
        return this;
    }
}
