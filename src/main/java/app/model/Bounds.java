/*
 * Serializable rectangle given by its left, top, right and bottom edges, with crop edges, a size
 * and a face list kept alongside.
 */
package app.model;

import java.io.Serializable;

public class Bounds implements Serializable {
    public float bottom;
    public float left;
    public float right;
    public float top;

    public Bounds() {
        this.left = 0.0f;
        this.top = 0.0f;
        this.right = 0.0f;
        this.bottom = 0.0f;
    }

    public Bounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Copies only the four edge values; the copy's crop edges, width and height are zero, and it
     * gets its own empty faces list.
     */
    @Override
    public Bounds clone() {
        Bounds bounds = new Bounds();
        bounds.left = this.left;
        bounds.top = this.top;
        bounds.right = this.right;
        bounds.bottom = this.bottom;
        return bounds;
    }

    // ---- further fields the screens read and write ----
    public float cropBottom;
    public float cropLeft;
    public float cropRight;
    public float cropTop;
    public java.util.ArrayList<Object> faces = new java.util.ArrayList<Object>();
    public float height;
    public float width;
}
