/*
 * Built by DisplayOptionsBuilder: the setters store values and return the builder for chaining,
 * and build creates a new object whose fields fill copies from the builder at that moment.
 */
package imageloader;

import android.graphics.Bitmap;
import android.os.Handler;

/**
 * How ImageLoader.displayImage shows an image: the drawable shown while loading (loadingRes),
 * for an empty URI (emptyRes) and on failure (failRes), whether the decoded bitmap is kept in
 * the memory cache, whether the EXIF orientation is applied, and how often a failed load is
 * tried again. The builder's fields are set directly.
 */
public class DisplayOptions {
    /**
     * Drawable resource ids. 0 means none was set, which is the default when the builder is not
     * told otherwise.
     */
    public int loadingRes;
    public int emptyRes;
    public int failRes;
    public boolean cacheInMemory;
    public boolean cacheOnDisk;
    public boolean considerExif;
    public boolean resetViewBeforeLoading;
    /**
     * Copied from the builder's retryCount field, which has no setter of its own and starts at 0.
     */
    public int retryCount;
    public int delayBeforeLoading;
    /**
     * ARGB_8888 unless the builder's setBitmapConfig sets something else.
     */
    public Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    /**
     * Its field names differ from those of DisplayOptions (imageResOnLoading becomes loadingRes,
     * considerExifParams becomes considerExif), and fill maps them across.
     */
    public static class DisplayOptionsBuilder {
        // drawables while loading, for an empty URI and on failure
        public int imageResOnLoading, imageResForEmptyUri, imageResOnFail;
        public boolean cacheInMemory, cacheOnDisk, considerExifParams, resetViewBeforeLoading, decodeForDisplay,
                decodingOptimized, showAnimation, showFadeIn, useSoftReference;
        public int retryCount, delayBeforeLoading, roundRadius, imageScaleType;
        public Object bitmapDecoder;
        public Handler handler;
        public Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        public DisplayOptionsBuilder setBitmapConfig(Bitmap.Config config) {
            bitmapConfig = config;
            return this;
        }

        /**
         * Sets the drawable shown while loading, which fill copies to loadingRes.
         */
        public DisplayOptionsBuilder stubImageRes(int resId) {
            imageResOnLoading = resId;
            return this;
        }

        public DisplayOptionsBuilder imageOnFailRes(int resId) {
            imageResOnFail = resId;
            return this;
        }

        public DisplayOptionsBuilder imageOnEmptyRes(int resId) {
            imageResForEmptyUri = resId;
            return this;
        }

        public DisplayOptionsBuilder cacheInMemory(boolean on) {
            cacheInMemory = on;
            return this;
        }

        public DisplayOptionsBuilder cacheOnDisk(boolean on) {
            cacheOnDisk = on;
            return this;
        }

        /**
         * Sets considerExifParams, which fill copies to considerExif.
         */
        public DisplayOptionsBuilder considerExif(boolean on) {
            considerExifParams = on;
            return this;
        }

        public DisplayOptionsBuilder resetViewBeforeLoading(boolean on) {
            resetViewBeforeLoading = on;
            return this;
        }

        /**
         * Copies field by field into o, and only the fields named here reach the built options. A
         * subclass's build calls it to fill its own type.
         */
        protected void fill(DisplayOptions o) {
            o.loadingRes = imageResOnLoading;
            o.emptyRes = imageResForEmptyUri;
            o.failRes = imageResOnFail;
            o.cacheInMemory = cacheInMemory;
            o.cacheOnDisk = cacheOnDisk;
            o.considerExif = considerExifParams;
            o.resetViewBeforeLoading = resetViewBeforeLoading;
            o.retryCount = retryCount;
            o.delayBeforeLoading = delayBeforeLoading;
            o.bitmapConfig = bitmapConfig;
        }

        /**
         * Each call makes a new object, so later builder changes do not affect options already
         * built.
         */
        public DisplayOptions build() {
            DisplayOptions o = new DisplayOptions();
            fill(o);
            return o;
        }
    }
}
