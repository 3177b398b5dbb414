/*
 * Static arithmetic helpers with no state.
 */
package com.google.firebase;

import java.util.ArrayList;

/** Short shared helpers: keeping a frame inside a page, grid cell widths, new lists. */
public class LayoutHelpers {

    /** c - b + d - a: the position that puts the far edge back at c. */
    public static float keepInside(float a, float b, float c, float d) {
        // For example, a 10, b 80, c 100 and d 50 give 100 - 80 + 50 - 10 = 60.
        return c - b + d - a;
    }

    /** The width of one of n columns in width c with gaps of b around a columns: (c - b * (a + 1)) / d. */
    public static int columnWidth(int a, int b, int c, int d) {
        // Integer division: a 3, b 10, c 340 and d 3 give (340 - 40) / 3 = 100.
        return (c - b * (a + 1)) / d;
    }

    public static <T> ArrayList<T> newList() {
        return new ArrayList<T>();
    }
}
