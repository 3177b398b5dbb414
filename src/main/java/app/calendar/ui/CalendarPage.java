/*
 * Holds the serializable state of one calendar page: crop rectangle, background, overlay text and
 * font, photo edits, stickers and flags. The constructor gives every string a non-null default,
 * and copy builds a fresh page that carries over only part of that state.
 */
package app.calendar.ui;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.TextElement;

public class CalendarPage implements Serializable, Cloneable {
    public String backgroundPath;
    public String caption;
    public int cropHeight;
    public int cropWidth;
    public int cropX;
    public int cropY;
    public String fontFace;
    public String frameName;
    public String imageFileName;
    public int index;
    public String memo;
    public String overlayText;
    public ArrayList<PhotoEdit> photos;
    public boolean selected;
    public ArrayList<TextElement> stickers;
    public String tag;
    public long timestamp;
    public boolean visible;
    
    public CalendarPage() {
        this.timestamp = 0L;
        this.index = 0;
        this.caption = "";
        this.frameName = "";
        this.tag = "";
        this.backgroundPath = "";
        this.overlayText = "";
        this.fontFace = "nanumgothic";
        this.photos = new ArrayList<PhotoEdit>();
        this.stickers = new ArrayList<TextElement>();
        this.imageFileName = "";
        this.selected = false;
        this.visible = true;
        this.memo = "";
        // The empty name set above is overwritten here with the current epoch milliseconds
        // followed by .png.
        this.imageFileName = "" + System.currentTimeMillis() + ".png";
    }
    
    public CalendarPage copy() {
        final CalendarPage calendarPage = new CalendarPage();
        calendarPage.index = this.index;
        calendarPage.backgroundPath = this.backgroundPath;
        calendarPage.overlayText = this.overlayText;
        calendarPage.fontFace = this.fontFace;
        calendarPage.cropX = this.cropX;
        calendarPage.cropY = this.cropY;
        calendarPage.cropWidth = this.cropWidth;
        calendarPage.cropHeight = this.cropHeight;
        // The photo list is shared rather than copied, so edits to either page's list show in
        // both; caption, frame, tag, memo, stickers and selection keep the new page's defaults.
        calendarPage.photos = this.photos;
        calendarPage.visible = this.visible;
        return calendarPage;
    }
}
