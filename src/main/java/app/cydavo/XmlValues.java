/*
 * Counts a node's children left after a given number are consumed, and puts one string value and
 * one Integer value into ContentValues.
 */
package app.cydavo;

import android.content.ContentValues;

import org.w3c.dom.Node;

public final class XmlValues {

    public static int remainingChildren(Node node, int consumed) {
        return node.getChildNodes().getLength() - consumed;
    }

    public static void putPair(ContentValues values, String k1, String v1,
                         int v2, String k2) {
        values.put(k1, v1);
        values.put(k2, Integer.valueOf(v2));
    }
}
