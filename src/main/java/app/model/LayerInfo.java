/*
 * Describes one layer's position, size, source and type as public serializable fields.
 */
package app.model;

import java.io.Serializable;

public class LayerInfo implements Serializable {
    public int height;
    public int index;
    public String name;
    public int opacity;
    public int posX;
    public int posY;
    public String source;
    public String type;
    public int width;

    /**
     * Every layer starts at the origin with zero size and opacity 1.
     */
    public LayerInfo() {
        this.name = "";
        this.type = "";
        this.source = "";
        this.posX = 0;
        this.posY = 0;
        this.width = 0;
        this.height = 0;
        this.opacity = 1;
    }
}
