/*
 * Serializable text element with geometry, color, font settings and child images. Each new
 * instance takes its fileName from the current time in milliseconds plus .png, so two instances
 * created in the same millisecond share a name.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TextItem implements Serializable, Cloneable {

    public String text;
    public int width;
    public int height;
    public int posX;
    public int posY;
    public int color;
    public String fileName;
    public String fontFamily;
    public String font;
    public boolean bold;
    public long timestamp;
    public ArrayList<PlacedImage> children = new ArrayList<PlacedImage>();
    public int alignment;

    public TextItem() {
        this.timestamp = 0;
        this.color = 0;
        this.text = "";
        this.bold = false;
        this.fontFamily = "";
        this.font = "nanumgothic";
        this.alignment = -1;
        this.fileName = "" + System.currentTimeMillis() + ".png";
    }

    /**
     * Copies style and geometry only: text is empty, timestamp is 0 and fileName is new. children
     * is assigned by reference, so the copy and the original share one list.
     */
    public TextItem copy() {
        TextItem me = new TextItem();
        me.color = this.color;
        me.fontFamily = this.fontFamily;
        me.font = this.font;
        me.children = this.children;
        me.bold = this.bold;
        me.alignment = this.alignment;
        me.posX = this.posX;
        me.posY = this.posY;
        me.width = this.width;
        me.height = this.height;
        return me;
    }
}
