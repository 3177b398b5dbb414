/*
 * Carries what an order needs to rebuild its frame. createFrame hands quantity and frameName to
 * PhotoFrame, then adds the non-null photos as save data, naming each photo by its position.
 */
package app.photoframe;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import app.print.PhotoInfo;
import fenralix.app.galrilio.BookData;
import fenralix.app.newphotoframe.PhotoFrame;

/**
 * A photo frame order: the frame design (book), its kind (quantity, productCode), the frame
 * XML (frameName) and the photos for its slots. Its frame is read from that XML file.
 */
public class PhotoFrameOrder implements Serializable {
    public long createdTime;
    public BookData book;
    public int product;
    public int productCode;
    public int quantity;
    public int frameType;
    public int position;
    public int price;
    public int category;
    public int itemCount;
    public int photoCount;
    public String title = "";
    public String description = "";
    public String optionText = "";
    public String frameName = "";
    public String frameUrl = "";
    public String selectedContent = "";
    public String paper = "";
    public ArrayList<PhotoInfo> frameItems = new ArrayList<PhotoInfo>();
    /**
     * photos is the same list object as frameItems, so adding through either name shows up in
     * both, but assigning a new list to one field leaves the other on the old list.
     */
    public ArrayList<PhotoInfo> photos = frameItems;

    public PhotoFrame createFrame(Context context) {
        // quantity and frameName are passed on unchanged to PhotoFrame's constructor.
        PhotoFrame frame = new PhotoFrame(context, quantity, frameName);
        for (PhotoInfo p : frameItems) {
            // Null slots are skipped without using up a number.
            if (p == null) continue;
            // The index is the count of photos already added, so [a, null, b] names a pp_0000 and
            // b pp_0001. This renames the PhotoInfo objects in this order's own list.
            p.name = String.format("pp_%04d", frame.photoData.size()); // its order file name
            frame.photoData.add(p.toSaveData());
        }
        return frame;
    }
}
