package androidx.appcompat.widget;

/**
 * Integer helper of the automatic photo book: a page count turned into a number of page groups.
 */
public class a_2 {

    /** Returns (value - minus) / divisor + plus; 24 pages with (2, 2, 3) give 14 groups. */
    public static int a(int value, int minus, int divisor, int plus) {
        return (value - minus) / divisor + plus;
    }
}
