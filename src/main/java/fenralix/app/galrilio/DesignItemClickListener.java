/*
 * Handles a tap on one theme-category cell. It records the tapped index as the activity's selected
 * category and shows that cell's selected image (subtitle). It resets every other cell to its
 * unselected image (author). It then refreshes the theme adapter and reattaches it to the list so
 * the list reflects the new category.
 */
package fenralix.app.galrilio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.galrilio.ui.BookInfo;

import fenralix.app.R;

public class DesignItemClickListener implements View.OnClickListener {
    public final GalriLioDesignSelectActivity activity;
    public final ViewGroup container;

    public DesignItemClickListener(GalriLioDesignSelectActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public void onClick(View view) {
        // The tag is the cell's position in themeCategories, set when the cells are built; the
        // loop below relies on child i of the container matching category i.
        int idx = (Integer) view.getTag();
        activity.categoryIndex = idx;
        BookInfo info = activity.themeCategories.get(idx);
        activity.imageLoader.displayImage(
                info.subtitle,
                view.findViewById(R.id.txtImg),
                activity.displayOptions
        );
        for (int i = 0; i < container.getChildCount(); i++) {
            if (idx != i) {
                View cell = container.getChildAt(i);
                BookInfo other = activity.themeCategories.get(i);
                activity.imageLoader.displayImage(
                        other.author,
                        cell.findViewById(R.id.txtImg),
                        activity.displayOptions
                );
            }
        }
        activity.themeAdapter.notifyDataSetChanged();
        activity.listView.setAdapter(activity.themeAdapter);
    }
}
