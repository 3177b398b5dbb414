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
    /** Width and height of the box, as fields. */
    public final float c, d;

    public Face(PointF position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
        this.c = width;
        this.d = height;
    }

    /** Height of the face box. */
    public float a() {
        return height;
    }

    /** Top-left corner of the face box. */
    public PointF b() {
        return position;
    }

    public PointF getPosition() {
        return position;
    }

    /** Width of the face box. */
    public float c() {
        return width;
    }
}
