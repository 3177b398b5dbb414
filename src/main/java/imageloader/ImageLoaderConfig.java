/*
 * Immutable loader settings. When build() runs, the builder's public fields are copied into final
 * fields, so later changes to a builder don't reach an already built configuration.
 */
package imageloader;

import android.content.Context;

/**
 * ImageLoader's configuration: the application context (for content:// and assets:// images),
 * the default DisplayOptions, and the cache sizes the screens ask for.
 */
public class ImageLoaderConfig {
    public final Context context;
    public final DisplayOptions defaultDisplayOptions;
    public final int memoryCacheSize;
    public final int diskCacheSize;
    public final Object fileNameGenerator;

    ImageLoaderConfig(ImageLoaderConfigBuilder b) {
        context = b.context;
        // Three builder fields can hold the default options. The first non-null of
        // defaultDisplayOptions, defaultOptions and displayOptions wins; if all are null, the
        // result is null.
        defaultDisplayOptions = b.defaultDisplayOptions != null ? b.defaultDisplayOptions
                : b.defaultOptions != null ? b.defaultOptions : b.displayOptions;
        memoryCacheSize = b.memoryCacheSize;
        diskCacheSize = b.diskCacheSize;
        fileNameGenerator = b.fileNameGenerator;
    }

    public static class ImageLoaderConfigBuilder {
        public final Context context;
        public DisplayOptions defaultDisplayOptions;
        public DisplayOptions defaultOptions;
        public DisplayOptions displayOptions;
        public Object fileNameGenerator;
        public int memoryCacheSize;
        public int diskCacheSize;

        public ImageLoaderConfigBuilder(Context context) {
            // Keeps the application context rather than the one passed in, so an Activity given
            // here is not what the configuration holds; a null context stays null.
            this.context = context == null ? null : context.getApplicationContext();
        }

        public ImageLoaderConfigBuilder diskCacheSize(int bytes) {
            diskCacheSize = bytes;
            return this;
        }

        public ImageLoaderConfigBuilder setDiskCacheSize(int bytes) {
            return diskCacheSize(bytes);
        }

        /**
         * setDiskCacheSize and cacheSize both set only diskCacheSize, never memoryCacheSize.
         */
        public ImageLoaderConfigBuilder cacheSize(int bytes) {
            return diskCacheSize(bytes);
        }

        public ImageLoaderConfigBuilder setMemoryCacheSize(int bytes) {
            memoryCacheSize = bytes;
            return this;
        }

        public ImageLoaderConfig build() {
            return new ImageLoaderConfig(this);
        }
    }

    /** The same builder under its short name. */
    public static class Builder extends ImageLoaderConfigBuilder {
        public Builder(Context context) {
            super(context);
        }
    }
}
