/*
 * Builds prefix, number and suffix strings, and puts four Integer-keyed entries into a map. A
 * repeated key overwrites the earlier value.
 */
package app.cydavo;

import java.util.HashMap;

public final class ValueUtil {

    public static String concatWithNumber(String prefix, int n, String suffix) {
        return prefix + n + suffix;
    }

    public static void putFourEntries(int a, HashMap map, String b, int c, String d,
                                int e, String f, int g, String h) {
        map.put(a, b);
        map.put(c, d);
        map.put(e, f);
        map.put(g, h);
    }
}
