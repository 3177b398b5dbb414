/*
 * Used by ImageRequest.into(BitmapTarget), which queues the request with no ImageView so that the
 * result reaches these two methods.
 */
package image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import imageloader.ImageLoader;

/** Receives the bitmap of an image request instead of an ImageView. */
public interface BitmapTarget {
    void onBitmapLoaded(Bitmap bitmap, ImageLoader.SizeInfo from);

    void onBitmapFailed(Exception e, Drawable errorDrawable);
}
