// Stand-in for a library's parameter checks under a renamed package (no registry serves it so).
package app.util;

public final class ParamChecks {
    private ParamChecks() {
    }

    public static void checkNotNull(Object value, String name) {
        if (value == null) throw new NullPointerException(name + " must not be null");
    }

    public static String concat(String a, String b) {
        return a + b;
    }
}
