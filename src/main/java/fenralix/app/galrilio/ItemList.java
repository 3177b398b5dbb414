package fenralix.app.galrilio;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable list of labeled entries with an order value.
 */
public class ItemList implements Serializable {
    public ArrayList<ListEntry> items = new ArrayList<ListEntry>();
    // File count and total size in MB of a download list (attributes total and size of <downloadfiles>).
    public int totalSize;
    public float totalSizeAsMB;

    public static class ListEntry implements Serializable {
        public String label;
        public int order;
    }
}
