/*
 * Collects image display settings in a builder whose public fields callers set directly, then
 * copies them into a DisplayOptions subclass in build(). Only the bitmap config has a chained
 * setter; the other fields are assigned before build() is called.
 */
package ad;

import android.graphics.Bitmap;
import android.os.Handler;

import imageloader.DisplayOptions;

/**
 * Display options; the Builder has: loadingRes the drawable while loading,
 * emptyRes for an empty URI, failRes on failure, resetViewBeforeLoading reset the view first, cacheInMemory keep in memory,
 * cacheOnDisk keep on disk, considerExif apply the EXIF orientation, retryCount retries, bitmapConfig(config) the bitmap config,
 * decoder and handler (kept as given); build() builds.
 */
public class DisplayImageOptions extends DisplayOptions {

    public static class Builder {
        public int loadingRes, emptyRes, failRes, retryCount;
        public boolean resetViewBeforeLoading, cacheInMemory, cacheOnDisk, considerExif;
        /**
         * Stays ARGB_8888 unless bitmapConfig is called.
         */
        public Bitmap.Config config = Bitmap.Config.ARGB_8888;
        /**
         * decoder and handler are held on the builder, but build() does not copy them into the
         * options.
         */
        public Object decoder;
        public Handler handler;

        public Builder bitmapConfig(Bitmap.Config config) {
            this.config = config;
            return this;
        }

        /**
         * Each call creates a new options object, so changing the builder afterwards does not
         * alter options already built.
         */
        public DisplayImageOptions build() {
            DisplayImageOptions o = new DisplayImageOptions();
            o.loadingRes = loadingRes;
            o.emptyRes = emptyRes;
            o.failRes = failRes;
            o.resetViewBeforeLoading = resetViewBeforeLoading;
            o.cacheInMemory = cacheInMemory;
            o.cacheOnDisk = cacheOnDisk;
            o.considerExif = considerExif;
            o.retryCount = retryCount;
            o.bitmapConfig = config;
            return o;
        }
    }
}
