/*
 * Wraps a bitmap for FaceDetector. The constructor takes any Object but keeps it in b only when it
 * is a Bitmap, so any other source leaves both bitmap fields null and findFaces returns no faces.
 * image() prefers b over bitmap.
 */
package vision;

import android.graphics.Bitmap;

/**
 * A still image to look for faces in: its bitmap (b, or bitmap) and its metadata (a, also
 * metadata): the image's width and height.
 */
public class Frame {

    public static class Metadata {
        public int a, b;
        public int width, height;
        public int rotation;
    }

    public final Metadata a = new Metadata();
    /**
     * a and metadata are one and the same Metadata object, so a write through either name is seen
     * through the other.
     */
    public final Metadata metadata = a;
    public Bitmap b;
    public Bitmap bitmap;

    public Frame(Object source) {
        if (source instanceof Bitmap) b = (Bitmap) source;
    }

    /** The bitmap to search, whichever field holds it. */
    public Bitmap image() {
        return b != null ? b : bitmap;
    }
}
