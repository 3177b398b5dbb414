// Stand-in for the face-detection SDK's face result: no registry serves that SDK; a face box in frame pixels.
package facedetect;

import android.graphics.PointF;

public class DetectedFace {
    public final PointF position;
    public final float width;
    public final float height;

    public DetectedFace(PointF position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
    }

    /** Top-left corner of the face box. */
    public PointF getPosition() {
        return position;
    }
}
