/*
 * Serializable shape with position, size, label, stroke width, and fill and stroke colors held as
 * strings; its type code is 2.
 */
package app.model;

import java.io.Serializable;

public class ShapeElement extends BaseElement implements Serializable {
    public String fillColor = "";
    public float height;
    public String label = "";
    public float posX;
    public float posY;
    public float strokeWidth;
    public String strokeColor = "";
    public float width;

    public ShapeElement() {
        this.type = 2;
    }
}
