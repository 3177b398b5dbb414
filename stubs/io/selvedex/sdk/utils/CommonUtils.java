// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.utils;

public final class CommonUtils {
    public static boolean isNull(Object o) {
        return o == null;
    }

    public static boolean notNull(Object o) {
        return o != null;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** A column that holds the text "null" stands for no value. */
    public static String convertNullStringToNull(String s) {
        return s == null || "null".equalsIgnoreCase(s) ? null : s;
    }
}
