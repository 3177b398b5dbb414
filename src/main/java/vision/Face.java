/*
 * Holds one face box as a top-left PointF plus a width and a height. FaceDetector.findFaces builds
 * these with boxes already clipped to the bitmap. The fields are final, but the PointF itself is
 * mutable, so a caller who changes it changes the face.
 */
package vision;

import android.graphics.PointF;

/**
 * A face found in a still frame: getPosition() is the top-left corner of its box, getWidth() its width and
 * getHeight() its height, in the frame's pixels.
 */
public class Face {
    public final PointF position;
    public final float width;
    public final float height;

    public Face(PointF position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
    }

    /** Height of the face box. */
    public float getHeight() {
        return height;
    }

    /** Top-left corner of the face box. */
    public PointF getPosition() {
        return position;
    }

    /** Width of the face box. */
    public float getWidth() {
        return width;
    }
}
