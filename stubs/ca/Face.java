// Stand-in for the face-detection SDK's face (position getPosition(), width, height): no registry serves that SDK.
package ca;

import android.graphics.PointF;

public class Face {
    public final PointF position;
    public final float width;
    public final float height;

    public Face(PointF position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
    }

    /** Top-left corner of the face box. */
    public PointF getPosition() {
        return position;
    }
}
