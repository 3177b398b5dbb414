/*
 * Takes a bitmap delivered by the image loader and installs it as the background of the ImageView
 * given at construction, wrapped in a BitmapDrawable; a failed load leaves the view unchanged.
 */
package fenralix.app.vallalix;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import image.BitmapTarget;
import imageloader.ImageLoader;

public class BackgroundImageTarget implements BitmapTarget {
    public final ImageView imageView;

    public BackgroundImageTarget(VallaLixSizeLayoutActivity.DesignAdapter adapter, ImageView imageView) {
        this.imageView =  imageView;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, ImageLoader.SizeInfo sizeInfo) {
        BitmapDrawable backCover = new BitmapDrawable(bitmap);
        imageView.setBackground(backCover);
        // Requesting layout and invalidating make the view measure and draw again with the new
        // background.
        imageView.requestLayout();
        imageView.invalidate();
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable d) {

    }
}
