package ad;

import android.graphics.Bitmap;
import android.os.Handler;

import imageloader.DisplayOptions;

/**
 * Display options under their short names; the builder b_2 has: a the drawable while loading,
 * b for an empty URI, c on failure, g reset the view first, h keep in memory, i keep on disk,
 * m apply the EXIF orientation, j retries, a(config) the bitmap config, q the decoder and r the handler
 * (kept as given); b() builds.
 */
public class c_2 extends DisplayOptions {

    public static class b_2 {
        public int a, b, c, j;
        public boolean g, h, i, m;
        public Bitmap.Config config = Bitmap.Config.ARGB_8888;
        public Object q;
        public Handler r;

        public b_2 a(Bitmap.Config config) {
            this.config = config;
            return this;
        }

        public c_2 b() {
            c_2 o = new c_2();
            o.loadingRes = a;
            o.emptyRes = b;
            o.failRes = c;
            o.resetViewBeforeLoading = g;
            o.cacheInMemory = h;
            o.cacheOnDisk = i;
            o.considerExif = m;
            o.retryCount = j;
            o.bitmapConfig = config;
            return o;
        }
    }
}
