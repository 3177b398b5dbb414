/*
 * Rebuilds the strip of theme category items on the design-select screen after refreshing the
 * activity's list adapter, as a Runnable built from a design load task. Each theme gets an
 * inflated item whose image comes from the author field for the current selection and from the
 * subtitle field otherwise. Each item's tag holds its index, which DesignItemClickListener reads
 * to change the selection.
 */
package fenralix.app.output;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.galrilio.ui.BookInfo;

import fenralix.app.R;

public class CategoryViewsUpdater implements Runnable {
    public final OutputDesignSelectActivity.DesignLoadTask task;

    @Override
    public void run() {
        this.task.activity.adapter.notifyDataSetChanged();
        OutputDesignSelectActivity activity = this.task.activity;
        activity.categoryLayout.removeAllViews();
        // With no themes the whole category area is hidden and no items are added.
        if (activity.themes.size() == 0) {
            activity.findViewById(R.id.categoryLayout).setVisibility(View.GONE);
            return;
        }
        int i = 0;
        while (true) {
            if (i >= activity.themes.size()) {
                return;
            } else {
                View convertView = new View(activity);
                View cateView  = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.output_theme_category_item, null);
                BookInfo item = activity.themes.get(i);
                // Only the item at selectedIndex shows the author-field image; every other item
                // shows the subtitle image, the same pairing the click listener applies.
                if (i == activity.selectedIndex) {
                    activity.imageLoader.display(item.author, cateView.findViewById(R.id.txtImg), activity.displayOptions);
                } else {
                    activity.imageLoader.display(item.subtitle, cateView.findViewById(R.id.txtImg), activity.displayOptions);
                }
                ViewGroup viewGroup = activity.categoryLayout;
                cateView.setTag(Integer.valueOf(i));
                cateView.setOnClickListener(new DesignItemClickListener(activity, viewGroup));
                activity.categoryLayout.addView(cateView);
                i++;
            }
        }
    }

    public CategoryViewsUpdater(OutputDesignSelectActivity.DesignLoadTask designLoadTask) {
        this.task = designLoadTask;
    }
}
