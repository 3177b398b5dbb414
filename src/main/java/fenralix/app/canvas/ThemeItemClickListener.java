/*
 * Handles a click on a theme category tab. It reads the tab's index from its tag and stores it as
 * the selected category. The clicked tab shows its category's author image and every other tab
 * shows its subtitle image, after which the design list adapter is refreshed.
 */
package fenralix.app.canvas;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.galrilio.ui.BookInfo;

import fenralix.app.R;

public class ThemeItemClickListener implements View.OnClickListener {
    public final CanvasFrameDesignSelectActivity activity;
    public final ViewGroup container;

    public ThemeItemClickListener(CanvasFrameDesignSelectActivity activity, ViewGroup parent)
    {
        this.activity = activity;
        container = parent;
    }

    @Override
    public void onClick(View view)
    {
        int position = (Integer) view.getTag();
        activity.selectedCategory = position;

        BookInfo item = activity.categories.get(position);
        activity.imageLoader.display(item.author,view.findViewById(R.id.txtImg),activity.displayOptions);

        // Child i of the container must match category i, and each child's tag must be its Integer
        // index, as ThemeListRefresher sets them.
        for(int i = 0; i < container.getChildCount(); i++){
            if(position != i){
                View child = container.getChildAt(i);
                item = activity.categories.get(i);
                activity.imageLoader.display(item.subtitle,child.findViewById(R.id.txtImg),activity.displayOptions);
            }
        }

        activity.adapter.notifyDataSetChanged();
        activity.listView.setAdapter(activity.adapter);
    }
}
