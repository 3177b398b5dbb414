/*
 * Derives a load's cache key from its request's key() and counts every call in a static counter
 * that reset() sets back to zero.
 */
package imaging;

/** Keys of image loads: a load's memory cache key is its request's key. */
public class OrderInfo {

    /** Count of keys made since the last reset. */
    public static int keyCount = 0;

    public static void reset() {
        keyCount = 0;
    }

    public static String keyOf(LayoutLoader layout) {
        keyCount++;
        return layout.request.key();
    }
}
