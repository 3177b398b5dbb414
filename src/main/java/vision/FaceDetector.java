/*
 * Runs the platform's still-image face search on a Frame's bitmap and turns each hit into a Face
 * box in a SparseArray. The Builder only collects settings; build() stores them in the final
 * fields, and findFaces never reads them. The bitmap is first copied to RGB_565 and trimmed to an
 * even width. Each platform hit, given as a midpoint and an eye distance, then becomes a square
 * box around that point.
 */
package vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

/**
 * Finds faces in a still frame with the platform's android.media.FaceDetector. The builder's
 * settings (tracking, mode, landmarks) are kept as given; a still-image search has none of them.
 */
public class FaceDetector {
    /** Most faces looked for in one frame. */
    public static final int MAX_FACES = 10;

    public final boolean trackingEnabled;
    public final int mode;
    public final int landmarkType;

    public FaceDetector(boolean trackingEnabled, int mode, int landmarkType) {
        this.trackingEnabled = trackingEnabled;
        this.mode = mode;
        this.landmarkType = landmarkType;
    }

    /**
     * Settings start as tracking on, mode 0 and landmark type 0; each setter returns the builder
     * so calls can be chained.
     */
    public static class Builder {
        public final Context context;
        /** Tracking across frames. */
        public boolean tracking = true;
        public int mode = 0;
        public int landmarkType = 0;

        public Builder(Context context) {
            this.context = context;
        }

        /** Sets the landmark type. */
        public Builder withLandmarkType(int landmarkType) {
            this.landmarkType = landmarkType;
            return this;
        }

        /** Sets the detection mode. */
        public Builder withMode(int mode) {
            this.mode = mode;
            return this;
        }

        /** Tracking as set by the screens that use the readable builder names (see tracking). */
        public boolean trackingEnabled = true;

        public Builder setMode(int mode) {
            return withMode(mode);
        }

        public Builder setLandmarkType(int landmarkType) {
            return withLandmarkType(landmarkType);
        }

        public Builder setLandmarkMode(int landmarkType) {
            return withLandmarkType(landmarkType);
        }

        /** A still-image search classifies nothing, so the setting is only accepted. */
        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public Builder setClassificationMode(int classificationType) {
            return this;
        }

        public FaceDetector build() {
            // Tracking ends up on only when both flags are true, so setting either tracking or
            // trackingEnabled to false turns it off.
            return new FaceDetector(tracking && trackingEnabled, mode, landmarkType);
        }
    }

    /**
     * Detects the faces of the frame's bitmap. Each face's box is centred on the point between the
     * eyes, two eye distances wide and tall, and clipped to the bitmap. Keys are 0, 1, 2, ...
     */
    public SparseArray<Face> detect(Frame frame) {
        return findFaces(frame);
    }

    public SparseArray<Face> findFaces(Frame frame) {
        SparseArray<Face> faces = new SparseArray<>();
        Bitmap source = frame.image();
        // A frame with no bitmap in either field yields an empty array rather than an exception.
        if (source == null) return faces;
        // The platform detector needs an RGB_565 bitmap of even width.
        int width = source.getWidth() - (source.getWidth() % 2);
        int height = source.getHeight();
        // A source one pixel wide trims to width 0 and returns no faces, as does a zero-height
        // source.
        if (width <= 0 || height <= 0) return faces;
        // copy gives a new bitmap, so the caller's source is never changed; a null copy means the
        // conversion failed and no faces are returned.
        Bitmap bitmap = source.copy(Bitmap.Config.RGB_565, false);
        if (bitmap == null) return faces;
        if (bitmap.getWidth() != width) {
            // Drops the last column only when the width is odd; a 641-pixel-wide source becomes
            // 640 wide, cropped from the left edge.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        }
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        // count is at most MAX_FACES, and entries of found past count stay null, so the loop reads
        // only the first count entries.
        int count = new android.media.FaceDetector(width, height, MAX_FACES).findFaces(bitmap, found);
        for (int i = 0; i < count; i++) {
            PointF mid = new PointF();
            found[i].getMidPoint(mid);
            float eyes = found[i].eyesDistance();
            // Box around the midpoint, one eye distance each way, clipped to the bitmap. With
            // midpoint (100,80) and eyes 30, the box is left 70, top 50, 60 by 60. With midpoint
            // (20,80) and eyes 30, left clips from -10 to 0, so the width is 50.
            float left = Math.max(0f, mid.x - eyes);
            float top = Math.max(0f, mid.y - eyes);
            float right = Math.min(width, mid.x + eyes);
            float bottom = Math.min(height, mid.y + eyes);
            // Faces are keyed by their order in the platform result, 0 to count-1.
            faces.put(i, new Face(new PointF(left, top), right - left, bottom - top));
        }
        return faces;
    }
}
