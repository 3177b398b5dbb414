/*
 * Serializable data holders that describe a book template: name, category, description, asset
 * references, spread templates with their layout items, and free text items. The types carry no
 * logic and start with empty lists.
 */
package fenralix.app.dravelin;

import java.io.Serializable;
import java.util.ArrayList;

public class BookTemplate implements Serializable {
    public String name;
    public String category;
    public String description;
    public ArrayList<AssetRef> assets = new ArrayList();
    public ArrayList<SpreadTemplate> pages = new ArrayList();
    public ArrayList<TextItem> textItems = new ArrayList();
    
    public static class SpreadTemplate implements Serializable {
        public int layoutType;
        public String name;
        public String label;
        public ArrayList<LayoutItem> layouts = new ArrayList();
    }
    
    public static class TextItem implements Serializable {
        public String text;
        public int kind;
        /**
         * TextItem and LayoutItem declare the same fields; rotation and lineSpacing start at 0
         * while the string fields start null.
         */
        public int rotation = 0;
        public int lineSpacing = 0;
        public String color;
        public String align;
        public String fontName;
        public String fontPath;
    }
    
    public static class LayoutItem implements Serializable {
        public String text;
        public int kind;
        public int rotation = 0;
        public int lineSpacing = 0;
        public String color;
        public String align;
        public String fontName;
        public String fontPath;
    }
    
    public static class AssetRef implements Serializable {
        public String name;
        public int count;
        public String path;
    }
}
