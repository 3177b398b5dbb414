/*
 * Built by a chain of setters that each return this, then ended by into or get. into hands the
 * request to the loader's queue, while get runs decode, scaling and transformations on the
 * caller's thread. key() joins everything that changes the pixels, so requests that differ in size
 * or transformation get separate cache entries.
 */
package image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;

import imageloader.ImageLoader;

/**
 * One image to load (from a file path, a file://, content:// or http(s) URI), with the
 * changes to make to it, into an ImageView or a BitmapTarget. into() shows the placeholder at
 * once and the image when it is ready.
 */
public class ImageRequest {

    /** Size and placeholders of a request. */
    public static class Options {
        /**
         * 0 means no target size. Both sizes must be above 0 for get() to scale.
         */
        public int targetWidth;
        public int targetHeight;
        public boolean centerCrop;
        /** Scale to fit inside the target size, keeping the aspect ratio (instead of stretching to it). */
        public boolean centerInside;
        public Drawable placeholder;
        /**
         * A drawable resource id; 0 means none.
         */
        public int placeholderId;
        public int fallbackId;

        public Options resize(int width, int height) {
            targetWidth = width;
            targetHeight = height;
            return this;
        }
    }

    public final ImageLoader loader;
    public final String uri;
    public final Options options = new Options();
    public final ArrayList<ImageTransformation> transformations = new ArrayList<ImageTransformation>();
    /**
     * When set, into shows it in place of options.placeholder and placeholderId.
     */
    public Drawable placeholder;

    public ImageRequest(ImageLoader loader, String uri) {
        this.loader = loader;
        this.uri = uri;
    }

    /**
     * Transformations add up. Each one runs on the result of the one before, in the order they
     * were added.
     */
    public ImageRequest transform(ImageTransformation t) {
        transformations.add(t);
        return this;
    }

    /** Adds a Picasso Transformation (transform, key). */
    public ImageRequest transform(final com.squareup.picasso.Transformation t) {
        // The Picasso transformation is wrapped so that its key also feeds the cache key.
        return transform(new ImageTransformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                return t.transform(source);
            }

            @Override
            public String key() {
                return t.key();
            }
        });
    }

    /**
     * Both append like transform; neither replaces the transformations already added.
     */
    public ImageRequest setTransformation(ImageTransformation t) { return transform(t); }
    public ImageRequest transformWith(ImageTransformation t) { return transform(t); }

    public ImageRequest resize(int width, int height) {
        options.resize(width, height);
        return this;
    }

    public ImageRequest placeholder(int resId) {
        options.placeholderId = resId;
        return this;
    }

    /** The memory cache key: the URI, the target size and each transformation's key. */
    public String key() {
        // A null URI gives an empty start instead of the text "null".
        StringBuilder sb = new StringBuilder(uri == null ? "" : uri);
        // Example: uri "a.jpg" resized to 100x50 with centerInside gives "a.jpg\nresize:100x50
        // inside". With no size set, no resize part is added.
        if (options.targetWidth > 0 || options.targetHeight > 0)
            sb.append("\nresize:").append(options.targetWidth).append('x').append(options.targetHeight).append(options.centerInside ? " inside" : "");
        // Keys go in the order added, so the same transformations in another order give another
        // key.
        for (ImageTransformation t : transformations) sb.append('\n').append(t.key());
        return sb.toString();
    }

    public void into(ImageView view) {
        into(view, null);
    }

    public void into(ImageView view, ImageCallback callback) {
        // The request's own placeholder field comes first, then options.placeholder, then the
        // resource id. With none of them, the view keeps its current image until the load ends.
        Drawable ph = placeholder != null ? placeholder : options.placeholder;
        if (ph != null) view.setImageDrawable(ph);
        else if (options.placeholderId != 0) view.setImageResource(options.placeholderId);
        // Only one of view and target is set per call; the BitmapTarget overload passes the
        // opposite pair.
        loader.enqueue(this, view, null, callback);
    }

    public void into(BitmapTarget target) {
        loader.enqueue(this, null, target, null);
    }

    /** Decodes the image and applies the size and the transformations (on the calling thread). */
    public Bitmap get() throws java.io.IOException {
        // The target size is also handed to decode, together with the URI.
        Bitmap bmp = loader.decode(uri, options.targetWidth, options.targetHeight);
        if (bmp == null) return null;
        // Scaling needs both sizes. With only a width or only a height, the decoded bitmap is kept
        // as it is.
        if (options.targetWidth > 0 && options.targetHeight > 0) {
            // Without centerInside the bitmap is stretched to exactly the target size, so 400x200
            // into 100x100 becomes 100x100.
            if (options.centerInside) {
                // Example: 400x200 into 100x100 gives s = min(0.25, 0.5) = 0.25, so 100x50. Taking
                // the smaller factor makes both sides fit.
                float s = Math.min((float) options.targetWidth / bmp.getWidth(), (float) options.targetHeight / bmp.getHeight());
                // Math.max keeps each side at least 1 pixel when a very thin image would round to
                // 0.
                bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * s)), Math.max(1, Math.round(bmp.getHeight() * s)), true);
            } else
                bmp = Bitmap.createScaledBitmap(bmp, options.targetWidth, options.targetHeight, true);
        }
        // Runs after scaling, so the transformations see the resized bitmap.
        for (ImageTransformation t : transformations) bmp = t.transform(bmp);
        return bmp;
    }
}
