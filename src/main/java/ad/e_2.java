package ad;

import android.content.Context;

import imageloader.DisplayOptions;
import imageloader.ImageLoaderConfig;

/** Image loader configuration under its short names; the builder b_2: t default options, o file names, b(size) disk cache, a() builds. */
public class e_2 extends ImageLoaderConfig.ImageLoaderConfigBuilder {
    private e_2(Context context) {
        super(context);
    }

    public static class b_2 {
        public final Context context;
        public DisplayOptions t;
        public Object o;
        public int size;

        public b_2(Context context) {
            this.context = context;
        }

        public b_2 b(int bytes) {
            size = bytes;
            return this;
        }

        public e_2 a() {
            e_2 c = new e_2(context);
            c.defaultDisplayOptions = t;
            c.fileNameGenerator = o;
            c.diskCacheSize = size;
            return c;
        }
    }

    public ImageLoaderConfig build() {
        return super.build();
    }
}
