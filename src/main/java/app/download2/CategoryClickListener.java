/*
 * Handles a tap on a category tab by storing the tab's tag as the activity's selected index and
 * asking the activity to redraw its categories.
 */
package app.download2;

import android.view.View;

import fenralix.app.diagonal.DiagonalFrameDesignSelectActivity;

/**
 * A category tab of the diagonal frame design screen: its tag is the tab index, which becomes the
 * selected category before the tabs and the design list are rebuilt.
 */
public class CategoryClickListener implements View.OnClickListener {

    public final DiagonalFrameDesignSelectActivity activity;

    public CategoryClickListener(DiagonalFrameDesignSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The tag must be an Integer: a missing tag unboxes null and throws, and a tag of any
        // other type fails the cast.
        activity.selectedIndex = (Integer) view.getTag();
        // showCategories is static and takes the activity, so it sees the selectedIndex set just
        // above.
        DiagonalFrameDesignSelectActivity.showCategories(activity);
    }
}
