package yd;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import image.ImageCallback;
import image.ImageRequest;
import imageloader.ImageLoader;

/** An image request: showIn puts it into a view, addTransformation adds a change, placeholderImage is the placeholder. */
public class RequestCreator extends ImageRequest {
    public Drawable placeholderImage;

    public RequestCreator(ImageLoader loader, String uri) {
        super(loader, uri);
    }

    public void showIn(ImageView view) {
        showIn(view, null);
    }

    public void showIn(ImageView view, ImageCallback callback) {
        if (placeholderImage != null) placeholder = placeholderImage;
        into(view, callback);
    }

    public RequestCreator addTransformation(Transformation t) {
        transform(t);
        return this;
    }
}
