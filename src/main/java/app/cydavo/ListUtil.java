package app.cydavo;

import java.util.ArrayList;

import org.w3c.dom.Node;

public final class ListUtil {

    /** Adds {@code group} to the list and returns {@code current + ints}. */
    public static int addAndSum(int group, ArrayList list, int current, int ints) {
        list.add(Integer.valueOf(group));
        return current + ints;
    }

    /** Returns prefix + tag. */
    public static String concatInt(String prefix, int tag) {
        return prefix + tag;
    }

    /** Returns the text content of a named XML attribute. */
    public static String getAttributeText(Node node, String attrName) {
        // Throws NullPointerException when the node has no attribute of that name.
        return node.getAttributes().getNamedItem(attrName).getTextContent();
    }
}
