/*
 * Stateless utility; range fills slot i of a new array with i + 1.
 */
package app.bitmap;

/** The codes 1 to n of a small enumeration, in order (range(3) is {1, 2, 3}). */
public final class BitmapLoader {
    private BitmapLoader() {
    }

    /**
     * Zero gives an empty array; a negative n throws NegativeArraySizeException.
     */
    public static int[] range(int n) {
        int[] codes = new int[n];
        for (int i = 0; i < n; i++) codes[i] = i + 1;
        return codes;
    }
}
