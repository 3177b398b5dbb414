/*
 * Integer arithmetic on page counts. Division truncates, so 25 pages with (2, 2, 3) also give (25
 * - 2) / 2 + 3 = 14.
 */
package androidx.appcompat.widget;

/**
 * Integer helper of the automatic photo book: a page count turned into a number of page groups.
 */
public class PageGroups {

    /** Returns (value - minus) / divisor + plus; 24 pages with (2, 2, 3) give 14 groups. */
    public static int count(int value, int minus, int divisor, int plus) {
        return (value - minus) / divisor + plus;
    }
}
