/*
 * Serializable record of one photo card page: caption, frame name, its images and a quantity
 * starting at 1. Each new page names its image file from the current epoch milliseconds plus .png,
 * replacing the empty name set just before.
 */
package app.photocard.model;

import java.io.Serializable;
import java.util.ArrayList;

import app.galrilio.ui.PageImage;

public class PhotoCardPage implements Serializable, Cloneable {
    public String caption;
    public String frameName;
    public String imageFileName;
    public int index;
    public ArrayList<PageImage> photos;
    public int quantity;
    public long timestamp;
    
    public PhotoCardPage() {
        this.timestamp = 0L;
        this.index = 0;
        this.caption = "";
        this.frameName = "";
        this.photos = new ArrayList<PageImage>();
        this.imageFileName = "";
        this.quantity = 1;
        this.imageFileName = "" + System.currentTimeMillis() + ".png";
    }
}
