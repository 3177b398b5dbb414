/*
 * Two-pass decoder: it reads only the image size, doubles the sample while the halved image still
 * covers the target, then decodes with that sample.
 */
package display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The image decoder set in the zoom viewers' display options: decodes an image file into a
 * bitmap no larger than needed for the target size, by a power-of-two sample size.
 */
public class BitmapDecoder {

    public Bitmap decode(String path, int targetWidth, int targetHeight, Bitmap.Config config) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        if (targetWidth > 0 && targetHeight > 0) {
            // For example, 4000x3000 with a 1000x700 target: samples 2 and 4 pass, but 8 would
            // give 500 wide, so sample 4 yields 1000x750; a zero or negative target keeps full
            // size.
            while (bounds.outWidth / (sample * 2) >= targetWidth && bounds.outHeight / (sample * 2) >= targetHeight) {
                sample *= 2;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, options);
    }
}
