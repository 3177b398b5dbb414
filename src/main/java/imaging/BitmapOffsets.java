/*
 * Computes one vertical offset by adding an integer share of a bitmap's height to a given height.
 * The division truncates, and a zero divisor throws ArithmeticException.
 */
package imaging;

import android.graphics.Bitmap;

/**
 * Heights below a rendered page: the page's height plus a share of the bitmap's height, used to
 * size the shadow bands drawn under a page thumbnail.
 */
public class BitmapOffsets {

    /** Returns height + bitmap height / divisor; for a 400px page, divisor 4 gives 500. */
    public static int getOffsetY(Bitmap bitmap, int divisor, int height) {
        return height + bitmap.getHeight() / divisor;
    }
}
