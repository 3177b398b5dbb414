package vision;

import android.graphics.PointF;

/**
 * A face found in a still frame: b() is the top-left corner of its box, c() its width and a() its
 * height, in the frame's pixels.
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
    public float a() {
        return height;
    }

    /** Top-left corner of the face box. */
    public PointF b() {
        return position;
    }

    /** Width of the face box. */
    public float c() {
        return width;
    }
}
