// Stand-in for the face-detection SDK's detector (builder a_2, detect a(frame)): no registry serves that SDK; detects with android.media.FaceDetector.
package ca;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.SparseArray;

import aa.b_2;

public class c_2 {
    public static final int MAX_FACES = 10;
    public final boolean tracking;
    public final int mode;
    public final int landmarks;

    public c_2(boolean tracking, int mode, int landmarks) {
        this.tracking = tracking;
        this.mode = mode;
        this.landmarks = landmarks;
    }

    /**
     * Faces in the frame's bitmap, keyed 0..n-1. A face box is two eye distances wide and high,
     * centred on the point between the eyes.
     */
    public SparseArray<ca.b_2> a(b_2 frame) {
        SparseArray<ca.b_2> faces = new SparseArray<>();
        Bitmap source = frame.b;
        if (source == null) return faces;
        // the platform detector needs an RGB_565 bitmap of even width
        int width = source.getWidth() - (source.getWidth() % 2);
        int height = source.getHeight();
        if (width <= 0 || height <= 0) return faces;
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, width, height).copy(Bitmap.Config.RGB_565, false);
        FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
        int count = new FaceDetector(width, height, MAX_FACES).findFaces(bitmap, found);
        for (int i = 0; i < count; i++) {
            PointF mid = new PointF();
            found[i].getMidPoint(mid);
            float eyes = found[i].eyesDistance();
            faces.put(i, new ca.b_2(new PointF(mid.x - eyes, mid.y - eyes), eyes * 2, eyes * 2));
        }
        bitmap.recycle();
        return faces;
    }

    /** Builder: d tracking, c(mode), b(landmarks), a() builds. */
    public static class a_2 {
        public final Context context;
        public boolean d = true;
        public int mode = 0;
        public int landmarks = 0;

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 c(int mode) {
            this.mode = mode;
            return this;
        }

        public a_2 b(int landmarks) {
            this.landmarks = landmarks;
            return this;
        }

        public c_2 a() {
            return new c_2(d, mode, landmarks);
        }
    }
}
