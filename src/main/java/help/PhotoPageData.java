package help;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.PlacedImage;
import app.model.TextElement;

public class PhotoPageData implements Serializable, Cloneable {

    public long pageId = 0l;
    public int layoutType = 0;
    public String title = "";
    public String memo = "";
    public String caption = "";
    public String text = "";
    public String fontColor = "";
    public String fontName = "nanumgothic";
    public int textSize = 0;
    public int textColor = Color.WHITE;
    public ArrayList<PlacedImage> items = new ArrayList();
    public int rotation = 0;
    public ArrayList<TextElement> stickers = new ArrayList();
    public String imageFileName = "";
    /** Text frames of the page, kept when the page is stored as page data (see PhotoBookPage.toPageData). */
    public ArrayList<fenralix.app.newphotobook.PhotoBookPage.TextFrame> textItems = new ArrayList();
    public int pageState = 0;

    private static long lastNameTime = 0L;

    private static synchronized long nextNameTime() {
        long now = System.currentTimeMillis();
        if (now <= lastNameTime) {
            now = lastNameTime + 1;
        }
        lastNameTime = now;
        return now;
    }

    public PhotoPageData() {
        // Each page gets a file name from the creation time in milliseconds, moved forward when
        // needed so that no two pages share a name.
        this.imageFileName = new StringBuilder().append("").append(nextNameTime()).append(".png").toString();
    }

    /**
     * Page id, rotation, stickers and text color are not carried over, and the copy gets its own
     * new image file name.
     */
    public PhotoPageData copy() {
        PhotoPageData cloned = new PhotoPageData();
        cloned.layoutType = layoutType;
        cloned.text = text;
        cloned.title = title;
        cloned.memo = memo;
        cloned.caption = caption;
        cloned.textSize = textSize;
        cloned.fontColor = fontColor;
        cloned.fontName = fontName;
        // The items list is shared, not duplicated: changes to one page's items show in the other.
        cloned.items = items;
        return cloned;
    }
}
