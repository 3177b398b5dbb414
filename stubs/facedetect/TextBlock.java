// Stand-in for the face-detection SDK's detected face region: no registry serves that SDK; a box in frame pixels.
package facedetect;

import android.graphics.PointF;

public class TextBlock {
    public final PointF origin;
    public final float width;
    public final float height;

    public TextBlock(PointF origin, float width, float height) {
        this.origin = origin;
        this.width = width;
        this.height = height;
    }

    /** Top-left corner of the box. */
    public PointF getOrigin() {
        return origin;
    }
}
