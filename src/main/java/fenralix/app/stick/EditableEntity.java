/*
 * Holds the geometry of one item on the edit canvas and keeps its box in step with its size,
 * centre and scale. place() sets every geometry field at once: centre, scale, rotation, the
 * current and saved copies, and the bounds. setTransform() passes a TouchHandler.TransformSink
 * into it. containsPoint tests the unrotated box; draw and the handle tests do nothing here and
 * are meant to be overridden.
 */
package fenralix.app.stick;

import android.content.res.Resources;
import android.graphics.Canvas;

/**
 * A sticker or text on the editing canvas: its size (width, height), centre, scale and rotation
 * (radians), and the box these give (left, top, right, bottom). place() and setTransform()
 * move it; the last placement is saved so a later layout keeps it. Subclasses draw it and tell
 * whether a touch hits one of their handles.
 */
public class EditableEntity {
    /**
     * transient, so it is left out of Java serialization and stays null after a restore until
     * setResources is called.
     */
    public transient Resources resources;
    public int width, height;
    public float centerX, centerY;
    public float scaleX = 1f, scaleY = 1f;
    public float angle, rotation;
    public float left, top, right, bottom;
    public float currentScaleX, currentScaleY, currentAngle;
    public float savedX, savedY, savedScaleX = 1f, savedScaleY = 1f;
    public boolean firstLayout = true;
    public int state;
    public int index;

    public EditableEntity() {
    }

    public EditableEntity(Resources resources) {
        this.resources = resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    /** Puts the centre at (x, y) with the given scale and rotation, and keeps it for the next layout. */
    public boolean place(float x, float y, float sx, float sy, float rot) {
        centerX = x;
        centerY = y;
        scaleX = sx;
        scaleY = sy;
        rotation = rot;
        angle = rot;
        currentScaleX = sx;
        currentScaleY = sy;
        currentAngle = rot;
        // For example, a width of 100 and height of 50 at scale (2, 1) centred at (200, 100) give
        // left 100, right 300, top 75 and bottom 125.
        float halfW = width * sx / 2f, halfH = height * sy / 2f;
        left = x - halfW;
        right = x + halfW;
        top = y - halfH;
        bottom = y + halfH;
        // The saved position is the box's top-left corner, not its centre.
        savedX = left;
        savedY = top;
        savedScaleX = sx;
        savedScaleY = sy;
        return true;
    }

    /** Applies a touch transform (centre, scale per axis, angle). */
    public boolean setTransform(TouchHandler.TransformSink t) {
        return place(t.getCenterX(), t.getCenterY(), t.getScaleX(), t.getScaleY(), t.getAngle());
    }

    /**
     * Edges count as inside. Rotation is ignored, so a turned item is tested against its unturned
     * box.
     */
    public boolean containsPoint(float x, float y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    public void draw(Canvas canvas, boolean selected) {
    }

    public boolean hitTopRightHandle(float x, float y) {
        return false;
    }

    public boolean hitBottomRightHandle(float x, float y) {
        return false;
    }

    public boolean hitRotateHandle(float x, float y) {
        return false;
    }
}
