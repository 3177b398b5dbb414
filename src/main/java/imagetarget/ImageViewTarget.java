/*
 * Wraps an ImageView to receive a drawable from ImageRequestManager, show it and start its
 * animation when it can animate.
 */
package imagetarget;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** An ImageView that ImageRequestManager shows a (possibly animated) drawable in. */
public class ImageViewTarget {
    public final ImageView view;

    public ImageViewTarget(ImageView view) {
        this.view = view;
    }

    public ImageView getView() {
        return view;
    }

    /** Shows the drawable and starts it when it is animated (the loading GIF). */
    public void onResourceReady(Drawable drawable) {
        view.setImageDrawable(drawable);
        // The drawable is started after being set in the view; a plain BitmapDrawable is not
        // Animatable and is only shown.
        if (drawable instanceof Animatable) ((Animatable) drawable).start();
    }
}
