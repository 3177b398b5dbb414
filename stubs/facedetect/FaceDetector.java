// Stand-in for the face-detection SDK's detector taking a vision.Frame: no registry serves that SDK; uses FaceScanner.
package facedetect;

import android.content.Context;
import android.util.SparseArray;

import imaging.BitmapFrame;
import vision.Frame;

public class FaceDetector {
    public final FaceScanner scanner;

    public FaceDetector(FaceScanner scanner) {
        this.scanner = scanner;
    }

    /** Faces in the frame's bitmap, keyed 0..n-1. */
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        SparseArray<DetectedFace> faces = scanner.detect(new BitmapFrame(frame.image()));
        for (int i = 0; i < faces.size(); i++) {
            DetectedFace face = faces.valueAt(i);
            blocks.put(faces.keyAt(i), new TextBlock(face.getPosition(), face.width, face.height));
        }
        return blocks;
    }

    public static class Builder {
        public final FaceScanner.Builder builder;
        public boolean trackingEnabled = true;

        public Builder(Context context) {
            builder = new FaceScanner.Builder(context);
        }

        public Builder setLandmarkType(int landmarkType) {
            builder.setLandmarkMode(landmarkType);
            return this;
        }

        public Builder setMode(int mode) {
            builder.setMode(mode);
            return this;
        }

        public FaceDetector build() {
            builder.tracking = trackingEnabled;
            return new FaceDetector(builder.build());
        }
    }
}
