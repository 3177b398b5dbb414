// Stand-in for the face-detection SDK's frame (image plus metadata): no registry serves that SDK; holds the bitmap to scan.
package imaging;

import android.graphics.Bitmap;

public class BitmapFrame {
    public Bitmap bitmap;
    public Metadata metadata = new Metadata();

    public BitmapFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static class Metadata {
        public int width;
        public int height;
        public int rotation;
    }
}
