/*
 * Boxes the int tag into an Integer on view, then looks up a child of row by id. The two steps are
 * independent, so view need not lie inside row. tagAndFindView and tagAndFind are aliases of
 * setTagAndFind.
 */
package viewutil;

import android.view.View;

/**
 * Tags a row's thumbnail with the row's id and hands the thumbnail back, so a click handler can
 * be set on it that reads the id from the tag.
 */
public final class ViewTagHelper {

    private ViewTagHelper() {
    }

    /** Sets tag on view and returns the child of row with the given id. */
    public static View setTagAndFind(int tag, View view, View row, int id) {
        view.setTag(Integer.valueOf(tag));
        // findViewById gives null when row holds no view with this id, and the tag is set even
        // then.
        return row.findViewById(id);
    }

    public static View tagAndFindView(int tag, View view, View row, int id) {
        return setTagAndFind(tag, view, row, id);
    }

    public static View tagAndFind(int tag, View view, View row, int id) {
        return setTagAndFind(tag, view, row, id);
    }
}
