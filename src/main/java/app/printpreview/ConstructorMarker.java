/*
 * Joins a number directly to its unit with no space; all four methods do the same thing. For
 * example, (50, "%") gives "50%", and a negative number keeps its sign.
 */
package app.printpreview;

/** A number with its unit ("%", "P", "원"). */
public class ConstructorMarker {
    public static String concat(int value, String unit) { return value + unit; }
    public static String format(int value, String unit) { return value + unit; }
    public static String formatLabel(int value, String unit) { return value + unit; }
    public static String withSuffix(int value, String unit) { return value + unit; }
}
