/*
 * Static helpers for string preferences, the text length of a field, and XML attributes.
 */
package androidx.appcompat.widget;

import android.content.SharedPreferences;
import android.widget.TextView;

/**
 * Two small helpers the screens share: e stores two string preferences and commits the editor;
 * b gives the length of the text in a text field.
 */
public final class PrefsAndText {

    private PrefsAndText() {
    }

    public static void putTwoAndCommit(SharedPreferences.Editor editor, String key1, String value1, String key2, String value2) {
        editor.putString(key1, value1);
        editor.putString(key2, value2);
        // commit writes synchronously, and its boolean result is not used here.
        editor.commit();
    }

    public static int textLength(TextView view) {
        // Counts the UTF-16 chars of the current text, so an empty field gives 0.
        return view.getText().toString().length();
    }

    /** Sets the attribute's text and adds the attribute to the node. */
    public static void setTextAndAddAttribute(org.w3c.dom.Attr attr, String value, org.w3c.dom.Node node, org.w3c.dom.Attr added) {
        attr.setTextContent(value);
        // Adds added to the node's attribute map, replacing any attribute of the same name; added
        // need not be attr.
        node.getAttributes().setNamedItem(added);
    }
}
