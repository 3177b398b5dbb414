/*
 * Static label and DOM helpers. Most of them append to a caller's StringBuilder, so the builder
 * keeps the added text and reusing it makes the text grow.
 */
package app.text;

import android.widget.TextView;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.List;

/**
 * Count labels: the (list, builder, suffix, view) forms show what the builder holds followed by
 * the list's size and the suffix. Also a node attribute check and small text joins.
 */
public class CountTextFormatter {

    public static void setCount(List<?> list, StringBuilder sb, String suffix, TextView view) {
        // With "Photos " in the builder, a list of 3 and "" as suffix, the view shows "Photos 3".
        sb.append(list.size()).append(suffix);
        view.setText(sb.toString());
    }

    public static void appendAndSet(StringBuilder sb, int value, String suffix, TextView view) {
        view.setText(sb.append(value).append(suffix).toString());
    }

    /** Whether the node is an element whose attribute has the given value. */
    public static boolean attributeEquals(Node node, String attribute, String value) {
        // A non-element node, including null, gives false. DOM getAttribute returns "" for a
        // missing attribute, so a value of "" also matches an element without it.
        return node instanceof Element && ((Element) node).getAttribute(attribute).equals(value);
    }

    /** The index of the node's last child less offset - 1 (where a backward walk starts). */
    public static int remainingChildren(Node node, int offset) {
        // Five children with offset 1 give 4, the last child's index.
        return node.getChildNodes().getLength() - offset;
    }

    /** A builder holding prefix, number and suffix, for more to be appended. */
    public static StringBuilder builderOf(String prefix, int value, String suffix) {
        // ("No.", 3, " ") gives a builder holding "No.3 ".
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static String join(String a, String b) {
        return a + b;
    }
}
