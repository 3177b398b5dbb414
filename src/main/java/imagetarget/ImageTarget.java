/*
 * Subclass of ImageViewTarget that adds nothing and shows drawables exactly as ImageViewTarget
 * does.
 */
package imagetarget;

import android.widget.ImageView;

/** The loading-image target under its short name. */
public class ImageTarget extends ImageViewTarget {
    public ImageTarget(ImageView view) {
        super(view);
    }
}
