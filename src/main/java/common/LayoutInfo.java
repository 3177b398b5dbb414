/*
 * A plain serializable data tree. A catalog holds lists of LayoutGroup and LayoutItem, groups hold
 * items, and items can nest further items and layouts. No code here reads or checks the fields.
 * Every string and every list starts empty rather than null, so readers can compare and iterate
 * without null checks when the source left a value out. The nested classes must be Serializable
 * too, because the tree is serialized as one whole.
 */
package common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A layout/design catalog as the XML loaders fill it: its version and size, the category
 * groups (LayoutGroup: name, type, size filter, the layout items in it) and the categories or
 * entries (LayoutItem: one layout, design or background with its xml and thumbnail files).
 */
public class LayoutInfo implements Serializable {
    public int version;
    public int updateVersion;
    public float size;
    public String xml = "";
    public ArrayList<LayoutGroup> groups = new ArrayList<LayoutGroup>();
    public ArrayList<LayoutItem> categories = new ArrayList<LayoutItem>();
    public ArrayList<LayoutItem> entries = new ArrayList<LayoutItem>();
    public ArrayList<LayoutItem> pages = new ArrayList<LayoutItem>();
    public ArrayList<LayoutItem> new_design_make_newcalendar = new ArrayList<LayoutItem>();
    public ArrayList<LayoutItem> newcalendar_s8_edit_h = new ArrayList<LayoutItem>();
    public ArrayList<LayoutItem> newcalendar_edit = new ArrayList<LayoutItem>();

    /**
     * Static nested, so a group keeps no reference to its catalog and can be serialized on its
     * own.
     */
    public static class LayoutGroup implements Serializable {
        public String name = "";
        public String type = "";
        public String size = "";
        public String sizeFilter = "";
        public String sizeSpec = "";
        public String sizeKeys = "";
        public String calType = "";
        /**
         * All four flags stay false until a loader sets them.
         */
        public boolean display;
        public boolean displayed;
        public boolean visible;
        public boolean enabled;
        public ArrayList<LayoutItem> items = new ArrayList<LayoutItem>();
        public ArrayList<LayoutItem> layouts = new ArrayList<LayoutItem>();
        public ArrayList<String> printSizes = new ArrayList<String>();
    }

    /**
     * Also static nested. An item can hold further items in items and layouts, which forms a tree
     * of any depth.
     */
    public static class LayoutItem implements Serializable {
        public String name = "";
        public String title = "";
        public String type = "";
        public String code = "";
        public String id = "";
        public String group = "";
        public String category = "";
        public String label = "";
        public String fileName = "";
        public String xml = "";
        public String xmlFile = "";
        public String thumb = "";
        public String thumbFile = "";
        public String thumbnail = "";
        public String editThumb = "";
        /**
         * Both numbers default to 0.
         */
        public int version;
        public int order;
        public boolean enabled;
        public boolean visible;
        /**
         * Each item makes its own lists, so two items share a list only if a caller assigns the
         * same one to both.
         */
        public ArrayList<LayoutItem> layouts = new ArrayList<LayoutItem>();
        public ArrayList<LayoutItem> items = new ArrayList<LayoutItem>();
        public ArrayList<String> files = new ArrayList<String>();
        public ArrayList<String> codes = new ArrayList<String>();
        public ArrayList<String> filterKeys = new ArrayList<String>();
        public ArrayList<String> paperCodes = new ArrayList<String>();
        public ArrayList<String> paperSizes = new ArrayList<String>();
        public ArrayList<String> bookTypes = new ArrayList<String>();
        public ArrayList<String> sizeNames = new ArrayList<String>();
        public ArrayList<String> tags = new ArrayList<String>();
        public ArrayList<String> productTypes = new ArrayList<String>();
        public ArrayList<String> keys = new ArrayList<String>();
        public ArrayList<String> sizes = new ArrayList<String>();
        public ArrayList<String> keywords = new ArrayList<String>();
    }
}
