/*
 * Reads a float attribute from a DOM node and checks whether a file exists.
 */
package androidx.lifecycle;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;

/** Short shared helpers: a number attribute of an XML node, a file check. */
public class NodeAndFile {

    /** The node's attribute as a float (0 when it is absent or empty). */
    public static float floatAttribute(Node node, String attribute) {
        // The cast throws for a node that is not an Element.
        String v = ((Element) node).getAttribute(attribute);
        // DOM returns empty text for a missing attribute, which gives 0; non-numeric text throws
        // NumberFormatException.
        return v == null || v.length() == 0 ? 0.0f : Float.parseFloat(v);
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }
}
