package fenralix.app.galrilio;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable list of labeled entries with an order value.
 */
public class ItemList implements Serializable {
    public ArrayList<ListEntry> items = new ArrayList<ListEntry>();

    public static class ListEntry implements Serializable {
        public String label;
        public int order;
    }
}
