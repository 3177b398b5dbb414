/*
 * Serializable data for one calendar theme: its metadata, its pages and a list of key/value
 * layers. BackgroundChangeDialog uses only pages. It filters them by CalendarThemePage.kind
 * ("cover", "epilog" or "page") and uses thumbFile both for the download and to derive the
 * "_thumb.jpg" name shown in the grid.
 */
package fenralix.app.newcalendar;

import java.io.Serializable;
import java.util.ArrayList;

public class CalendarTheme implements Serializable
{
    public ArrayList<CalendarThemePage> pages = new ArrayList<CalendarThemePage>();
    public int kind = 0;
    public String title;
    public float ratio = 0;
    public String thumbFile = "";
    public String backgroundFile = "";
    public String previewFile = "";
    public String fontName = "";
    public String colorName = "";
    // thumbnail url of the layer that matches the chosen paper size
    public String category = "";
    public ArrayList<CalendarThemeLayer> layers = new ArrayList<CalendarThemeLayer>();

    public static class CalendarThemePage implements Serializable
    {
        public String name;
        public String thumbFile;
        public String fileName;
        public String previewFile;
        public String kind;
        public String label;
    }
    public static class CalendarThemeLayer implements Serializable
    {
        public String key;
        public String value;
    }
}
