// Stand-in for the face-detection SDK's frame (bitmap b, metadata a): no registry serves that SDK; holds the bitmap to scan.
package aa;

import android.graphics.Bitmap;

public class b_2 {
    public final a_2 a = new a_2();
    public Bitmap b;

    public b_2(Bitmap bitmap) {
        this.b = bitmap;
    }

    /** Frame metadata: a width, b height. */
    public static class a_2 {
        public int a;
        public int b;
    }
}
