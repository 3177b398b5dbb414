/*
 * Serializable bundle of app settings: a folder name, placed pages and text items, a font name, a
 * year range, a step value, timestamps and layout integers.
 */
package app.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Vector;

public class AppSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    public String folder = "sd_app_animal";
    public Vector<PlacedImage> pages = new Vector<PlacedImage>();
    public Vector<TextItem> texts = new Vector<TextItem>();
    public String fontName = "nanumgothic";
    public int minYear = 2018;
    public int currentYear = 2017;
    public int maxYear = 2018;
    public int defaultStep = 10;
    public long lastModified = System.currentTimeMillis();
    public String owner;
    public int version = 2;
    public int orientation = 0;
    public int quality = 0;
    public int layout = 0;
    public long createdAt;
    public String name = "";

    /**
     * The constructor replaces two field defaults: currentYear becomes the calendar year at
     * construction and defaultStep becomes 1.
     */
    public AppSettings() {
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        defaultStep = 1;
    }

}
