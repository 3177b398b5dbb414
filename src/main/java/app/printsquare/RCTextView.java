/*
 * One static step for building seed layouts.
 */
package app.printsquare;

import java.util.ArrayList;

import app.cart.LayoutDbAdapter;
import app.model.ReadingState;

/** Seeding helper of the layout table: adds the last region to a layout, stores it, and starts the next one. */
public final class RCTextView {
    private RCTextView() {
    }

    /**
     * Adds region to regions (the layout's list), inserts the layout at the given scale and hands
     * back a new, empty layout for the next seed entry.
     */
    public static ReadingState addRegionAndInsert(ArrayList<ReadingState.Region> regions, ReadingState.Region region,
            LayoutDbAdapter adapter, ReadingState layout, int scale) {
        // The region goes in before the insert, so the stored layout includes it when regions is
        // that layout's list.
        regions.add(region);
        adapter.insertLayout(layout, scale);
        // The layout passed in is not cleared, so the caller must carry on with the returned
        // object.
        return new ReadingState();
    }
}
