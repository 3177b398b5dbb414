/*
 * Orders BookElement items by textValue using String.compareTo, so the order is case-sensitive and
 * by character code; the constructor ignores its task argument.
 */
package fenralix.app.galrilio.probook;

import java.util.Comparator;

import fenralix.app.galrilio.BookElement;

public class ItemComparator implements Comparator {

    public ItemComparator(GalriLioOptionSelectActivity.OptionLoadTask optionLoadTask) {

    }

    @Override
    public int compare(Object lhs, Object rhs) {
        BookElement left = (BookElement) lhs;
        BookElement right = (BookElement) rhs;
        return left.textValue.compareTo(right.textValue);
    }
}
