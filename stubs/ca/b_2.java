// Stand-in for the face-detection SDK's face (position b(), width c, height d): no registry serves that SDK.
package ca;

import android.graphics.PointF;

public class b_2 {
    public final PointF a;
    public final float c;
    public final float d;

    public b_2(PointF position, float width, float height) {
        this.a = position;
        this.c = width;
        this.d = height;
    }

    /** Top-left corner of the face box. */
    public PointF b() {
        return a;
    }
}
