/*
 * Rebuilds the theme category strip of the design selection screen. It clears the layout and
 * inflates one tab per category. The selected tab shows the author image and the others show the
 * subtitle image, and each tab gets a click listener that repeats this highlighting on tap.
 */
package fenralix.app.canvas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import app.galrilio.ui.BookInfo;

import fenralix.app.R;

public class ThemeListRefresher implements Runnable {
    public final CanvasFrameDesignSelectActivity.DesignLoadTask segue;

    public ThemeListRefresher(CanvasFrameDesignSelectActivity.DesignLoadTask task) {
        segue = task;
    }

    @Override
    public void run() {
        final CanvasFrameDesignSelectActivity activity = segue.activity;
        activity.adapter.notifyDataSetChanged();
        activity.categoryLayout.removeAllViews();
        for (int i = 0; i < activity.categories.size(); i++) {
            View v = new View(activity);
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so addView gives each tab the container's default layout
            // params.
            v = li.inflate(R.layout.photobook_theme_category_item, null);

            BookInfo item = activity.categories.get(i);
            if (i == activity.selectedCategory) {
                activity.imageLoader.display(item.author, v.findViewById(R.id.txtImg), activity.displayOptions);
            } else {
                activity.imageLoader.display(item.subtitle, v.findViewById(R.id.txtImg), activity.displayOptions);
            }
            activity.categoryLayout.addView(v);

            // The tag is the tab's index in both categories and categoryLayout, which
            // ThemeItemClickListener reads back as the selected position.
            v.setTag(i);
            v.setOnClickListener(new ThemeItemClickListener(activity, activity.categoryLayout));
        }
    }
}
