/*
 * Writes a float into a DOM attribute using Java's float-to-string conversion; the other two
 * methods forward to setValue.
 */
package app.printsquare;

import org.w3c.dom.Attr;

/** Writes a number (with a suffix) into an XML attribute. */
public class AttrWriter {
    public static void setValue(float value, String suffix, Attr attr) {
        // For example, 12f with "px" gives "12.0px", because the float always prints with a
        // decimal part.
        attr.setValue(value + suffix);
    }

    public static void setFloatValue(float value, String suffix, Attr attr) { setValue(value, suffix, attr); }
    public static void writeFloat(float value, String suffix, Attr attr) { setValue(value, suffix, attr); }
}
