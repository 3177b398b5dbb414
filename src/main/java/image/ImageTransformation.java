/*
 * Implemented by each change. ImageRequest applies the changes in order and appends each key() to
 * its cache key.
 */
package image;

import android.graphics.Bitmap;

/**
 * Changes a loaded bitmap before it is shown (scaling, cropping). The key names the change in
 * the memory cache key, so two different changes of one image are cached apart.
 */
public interface ImageTransformation {
    Bitmap transform(Bitmap source);

    /**
     * The class name is the default, so two instances of one class with different settings share a
     * key unless key is overridden.
     */
    default String key() {
        return getClass().getName();
    }

    /**
     * getKey and getName both return key(), whichever name a caller uses.
     */
    default String getKey() {
        return key();
    }

    default String getName() {
        return key();
    }
}
