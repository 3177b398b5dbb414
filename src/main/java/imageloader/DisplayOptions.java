package imageloader;

import android.graphics.Bitmap;
import android.os.Handler;

/**
 * How ImageLoader.displayImage shows an image: the drawable shown while loading (loadingRes),
 * for an empty URI (emptyRes) and on failure (failRes), whether the decoded bitmap is kept in
 * the memory cache, whether the EXIF orientation is applied, and how often a failed load is
 * tried again. The builder's fields are set directly; the screens use several names for each.
 */
public class DisplayOptions {
    public int loadingRes;
    public int emptyRes;
    public int failRes;
    public boolean cacheInMemory;
    public boolean cacheOnDisk;
    public boolean considerExif;
    public boolean resetViewBeforeLoading;
    public int retryCount;
    public int delayBeforeLoading;
    public Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    public static class DisplayOptionsBuilder {
        // drawable while loading
        public int stubImage, stubImageId, stubImageRes, stubImageResId, stubResId, loadingImage, loadingImageRes,
                loadingImageResId, imageOnLoading, imageResOnLoading;
        // drawable for an empty URI
        public int emptyImage, emptyImageId, emptyImageRes, emptyImageResId, emptyResId, emptyUriImage, emptyUriImageRes,
                imageForEmptyUri, imageOnEmpty, imageResForEmptyUri;
        // drawable on failure
        public int errorImage, errorImageRes, errorResId, failImage, failImageId, failImageRes, failImageResId,
                imageOnFail, imageResOnFail;
        public boolean cacheInMemory, cacheOnDisk, considerExif, considerExifParams, useExif, resetViewBeforeLoading,
                resetView, decodeForDisplay, decodingOptimized, showAnimation, showFadeIn, useSoftReference;
        public int retryCount, delayBeforeLoading, displayAsRound, roundRadius, imageScaleType, scaleType;
        public Object bitmapDecoder;
        public Handler handler;
        public Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        public DisplayOptionsBuilder setBitmapConfig(Bitmap.Config config) {
            bitmapConfig = config;
            return this;
        }

        public DisplayOptionsBuilder stubImageRes(int resId) {
            stubImageRes = resId;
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

        public DisplayOptionsBuilder considerExif(boolean on) {
            considerExif = on;
            return this;
        }

        public DisplayOptionsBuilder resetViewBeforeLoading(boolean on) {
            resetViewBeforeLoading = on;
            return this;
        }

        private static int first(int... ids) {
            for (int id : ids) if (id != 0) return id;
            return 0;
        }

        protected void fill(DisplayOptions o) {
            o.loadingRes = first(stubImage, stubImageId, stubImageRes, stubImageResId, stubResId, loadingImage, loadingImageRes,
                    loadingImageResId, imageOnLoading, imageResOnLoading);
            o.emptyRes = first(emptyImage, emptyImageId, emptyImageRes, emptyImageResId, emptyResId, emptyUriImage,
                    emptyUriImageRes, imageForEmptyUri, imageOnEmpty, imageResForEmptyUri);
            o.failRes = first(errorImage, errorImageRes, errorResId, failImage, failImageId, failImageRes, failImageResId,
                    imageOnFail, imageResOnFail);
            o.cacheInMemory = cacheInMemory;
            o.cacheOnDisk = cacheOnDisk;
            o.considerExif = considerExif || considerExifParams || useExif;
            o.resetViewBeforeLoading = resetViewBeforeLoading || resetView;
            o.retryCount = retryCount;
            o.delayBeforeLoading = delayBeforeLoading;
            o.bitmapConfig = bitmapConfig;
        }

        public DisplayOptions build() {
            DisplayOptions o = new DisplayOptions();
            fill(o);
            return o;
        }
    }

    /** The same builder under its short name. */
    public static class Builder extends DisplayOptionsBuilder {
    }
}
