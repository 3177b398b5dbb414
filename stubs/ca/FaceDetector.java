// Stand-in for the face-detection SDK's detector (Builder, detect(frame)): no registry serves that SDK; detects with android.media.FaceDetector.
package ca;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import aa.Frame;

public class FaceDetector {
    public static final int MAX_FACES = 10;
    public final boolean tracking;
    public final int mode;
    public final int landmarks;

    public FaceDetector(boolean tracking, int mode, int landmarks) {
        this.tracking = tracking;
        this.mode = mode;
        this.landmarks = landmarks;
    }

    /**
     * Faces in the frame's bitmap, keyed 0..n-1. A face box is two eye distances wide and high,
     * centred on the point between the eyes.
     */
    public SparseArray<Face> detect(Frame frame) {
        // Mode, landmarks and tracking are stored but never read, and faces are keyed by the order
        // found, whereas the SDK keys faces by id and keeps that id across frames when tracking.
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap source = frame.bitmap;
        if (source == null) return faces;
        // the platform detector needs an RGB_565 bitmap of even width
        int width = source.getWidth() - (source.getWidth() % 2);
        int height = source.getHeight();
        if (width <= 0 || height <= 0) return faces;
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, width, height).copy(Bitmap.Config.RGB_565, false);
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(width, height, MAX_FACES).findFaces(bitmap, found);
        for (int i = 0; i < count; i++) {
            PointF mid = new PointF();
            found[i].getMidPoint(mid);
            float eyes = found[i].eyesDistance();
            faces.put(i, new Face(new PointF(mid.x - eyes, mid.y - eyes), eyes * 2, eyes * 2));
        }
        bitmap.recycle();
        return faces;
    }

    /** Builder: trackingEnabled, setMode, setLandmarkType, build. */
    public static class Builder {
        public final Context context;
        public boolean trackingEnabled = true;
        public int mode = 0;
        public int landmarks = 0;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setLandmarkType(int landmarks) {
            this.landmarks = landmarks;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(trackingEnabled, mode, landmarks);
        }
    }
}
