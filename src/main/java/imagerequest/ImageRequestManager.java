/*
 * Decodes a drawable resource synchronously on the caller's thread and hands it to an
 * ImageViewTarget. with() makes a manager, load() makes a Request holding the resource id, and
 * into() decodes and shows the result. ImageDecoder is tried first, so animated images come back
 * as animated drawables; when it throws, the resource is decoded as a plain bitmap.
 */
package imagerequest;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import imagetarget.ImageViewTarget;

/**
 * Shows a drawable resource (the animated loading GIF, R.raw.loading_icon) in a view:
 * with(context).load(resId).into(target). An animated image is decoded as an animated drawable
 * and started; a plain image is shown as a bitmap.
 */
public class ImageRequestManager {
    private final Context context;

    private ImageRequestManager(Context context) {
        this.context = context;
    }

    /**
     * Nothing is shared between calls; each call wraps the given context in a new manager.
     */
    public static ImageRequestManager with(Context context) {
        return new ImageRequestManager(context);
    }

    public static ImageRequestManager from(Context context) { return with(context); }
    public static ImageRequestManager get(Context context) { return with(context); }
    public static ImageRequestManager forContext(Context context) { return with(context); }

    public Request load(int resId) {
        return new Request(context, resId);
    }

    public static class Request {
        private final Context context;
        private final int resId;

        Request(Context context, int resId) {
            this.context = context;
            this.resId = resId;
        }

        /** Decodes the resource; null when it is no image. */
        public Drawable decode() {
            Resources res = context.getResources();
            try {
                // Any exception, such as an unsupported format, falls through to the bitmap path.
                return ImageDecoder.decodeDrawable(ImageDecoder.createSource(res, resId));
            } catch (Exception e) {
                android.graphics.Bitmap bmp = BitmapFactory.decodeResource(res, resId);
                // A resource that BitmapFactory cannot decode either yields null.
                return bmp == null ? null : new BitmapDrawable(res, bmp);
            }
        }

        public void into(ImageViewTarget target) {
            Drawable d = decode();
            // When decoding yields null, the target is not called and the view keeps its current
            // image.
            if (d != null) target.onResourceReady(d);
        }

        public void into(ImageView view) {
            into(new ImageViewTarget(view));
        }
    }
}
