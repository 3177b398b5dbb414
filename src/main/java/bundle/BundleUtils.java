/*
 * Small helpers: build a Bundle of two string entries, and record a list position.
 */
package bundle;

import android.os.Bundle;

/** A Bundle of two string entries; the position of a list row just added. */
public class BundleUtils {
    public static Bundle bundleOf(String k1, String v1, String k2, String v2) {
        Bundle b = new Bundle();
        b.putString(k1, v1);
        // If k2 equals k1, the second value replaces the first.
        b.putString(k2, v2);
        return b;
    }

    /** Adds the position of the list's last row less offset (the row just added) to the indices. */
    public static void addLastIndex(java.util.List<?> rows, int offset, java.util.ArrayList<Integer> indices) {
        // With offset 1 this is the last index, e.g. 5 rows give 4; an empty list gives -offset.
        indices.add(rows.size() - offset);
    }
}
