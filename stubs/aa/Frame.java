// Stand-in for the face-detection SDK's frame (bitmap, metadata): no registry serves that SDK; holds the bitmap to scan.
package aa;

import android.graphics.Bitmap;

public class Frame {
    public final Metadata metadata = new Metadata();
    public Bitmap bitmap;

    public Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Frame metadata: width, height. */
    public static class Metadata {
        public int width;
        public int height;
    }
}
