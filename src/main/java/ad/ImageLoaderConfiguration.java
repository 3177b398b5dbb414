/*
 * Maps a builder-style configuration API onto ImageLoaderConfig.ImageLoaderConfigBuilder in two
 * stages. The nested Builder gathers default options, a file name generator and a disk cache size.
 * Builder.build() moves them onto a new ImageLoaderConfiguration, and that object's own build()
 * gives the ImageLoaderConfig that SharedImageLoader.init hands to the loader.
 */
package ad;

import android.content.Context;

import imageloader.DisplayOptions;
import imageloader.ImageLoaderConfig;

/** Image loader configuration; the Builder: defaultDisplayImageOptions, diskCacheFileNameGenerator the file names, diskCacheSize(bytes) the disk cache, build() builds. */
public class ImageLoaderConfiguration extends ImageLoaderConfig.ImageLoaderConfigBuilder {
    /**
     * Private, so instances come only from Builder.build().
     */
    private ImageLoaderConfiguration(Context context) {
        super(context);
    }

    public static class Builder {
        public final Context context;
        public DisplayOptions defaultDisplayImageOptions;
        public Object diskCacheFileNameGenerator;
        public int size;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder diskCacheSize(int bytes) {
            size = bytes;
            return this;
        }

        /**
         * Fields are copied as set; the disk cache size stays 0 when diskCacheSize() was never
         * called.
         */
        public ImageLoaderConfiguration build() {
            ImageLoaderConfiguration c = new ImageLoaderConfiguration(context);
            c.defaultDisplayOptions = defaultDisplayImageOptions;
            c.fileNameGenerator = diskCacheFileNameGenerator;
            c.diskCacheSize = size;
            return c;
        }
    }

    /**
     * Second stage: hands off to the parent builder's build() to produce the loader config.
     */
    public ImageLoaderConfig build() {
        return super.build();
    }
}
