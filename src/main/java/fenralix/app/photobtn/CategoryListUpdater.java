/*
 * Rebuilds the row of category items after categories load: it clears the layout, inflates one
 * item per category in list order, shows the btn_on image (kept in author) for the selected index
 * and the btn_out image (kept in subtitle) for the rest, and attaches a click listener that
 * switches categories.
 */
package fenralix.app.photobtn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import imageloader.ImageLoader;
import app.galrilio.ui.BookInfo;
import fenralix.app.R;

public class CategoryListUpdater implements Runnable {

    public final PhotoBtnDesignSelectActivity.LoadCategoriesTask task;

    public CategoryListUpdater(final PhotoBtnDesignSelectActivity.LoadCategoriesTask arg0Task) {
        this.task = arg0Task;
    }

    @Override
    public void run() {
        PhotoBtnDesignSelectActivity activity = task.getActivity();
        activity.adapter.notifyDataSetChanged();

        activity.categoryLayout.removeAllViews();
        for (int i=0; i<activity.categories.size(); i++){
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = null;
            convertView = inflater.inflate(R.layout.photobtn_theme_category_item, null);

            ImageLoader loader = activity.imageLoader;
            BookInfo info = activity.categories.get(i);
            if (i == activity.selectedCategory){
                loader.displayImage(info.author, convertView.findViewById(R.id.txtImg), activity.displayOptions);
            }
            else{
                loader.displayImage(info.subtitle,convertView.findViewById(R.id.txtImg), activity.displayOptions);
            };

            final LinearLayout parentView = activity.categoryLayout;
            // Position i becomes the tag, which CategoryClickListener reads back as the category
            // index, so item order must match the order of categories.
            convertView.setTag(i);
            convertView.setOnClickListener(new CategoryClickListener(activity, parentView));

            activity.categoryLayout.addView(convertView);
        }
    }

}
