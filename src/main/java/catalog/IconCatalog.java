/*
 * A serializable tree of plain data: groups in order, each holding its icons in order. Nothing
 * here reads or checks the values.
 */
package catalog;

import java.io.Serializable;
import java.util.ArrayList;

/** An icon library: groups of icons, each icon named by its file (value). */
public class IconCatalog implements Serializable {

    public static class IconGroup implements Serializable {
        public String name = "";
        public ArrayList<IconItem> items = new ArrayList<IconItem>();
    }

    public static class IconItem implements Serializable {
        /**
         * Empty rather than null until a loader sets it.
         */
        public String value = "";
    }

    public ArrayList<IconGroup> groups = new ArrayList<IconGroup>();
}
