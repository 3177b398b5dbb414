/*
 * Pure arithmetic on a bitmap's height.
 */
package text;

import android.graphics.Bitmap;

/**
 * Baseline of a label drawn in the band below a rendered page.
 */
public class TextOffsets {

    /** Returns height + bitmap height / divisor + shift; for a 400px page, (4, -4) gives 496. */
    public static float getTextY(Bitmap bitmap, int divisor, int height, int shift) {
        // The division is integer division, so a 401px page with divisor 4 adds 100, and a divisor
        // of 0 throws.
        return height + bitmap.getHeight() / divisor + shift;
    }
}
