/*
 * Handles a tap on a category item in the design picker: it records the tapped index as the
 * activity's selected category, gives the tapped item its btn_on image and every other item its
 * btn_out image, then refreshes the design list so it shows that category's designs.
 */
package fenralix.app.photobtn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.galrilio.ui.BookInfo;
import fenralix.app.R;

public class CategoryClickListener implements View.OnClickListener {

    public final PhotoBtnDesignSelectActivity activity;
    public final ViewGroup group;

    public CategoryClickListener(final PhotoBtnDesignSelectActivity argActivity, final ViewGroup arg1GroupView) {
        this.activity = argActivity;
        this.group = arg1GroupView;

    }

    @Override
    public void onClick(View arg0) {
        // The tag is the item's position, set when the row of categories is built, so it also
        // indexes categories and the children of group.
        int to = ((Integer)arg0.getTag()).intValue();
        activity.selectedCategory = to;

        BookInfo info = activity.categories.get(to);
        activity.imageLoader.displayImage(info.author, arg0.findViewById(R.id.txtImg), activity.displayOptions);


        for (int i=0; i<group.getChildCount(); i++){

            if (to != i) { // 선택되지 않은 항목
                View child = group.getChildAt(i);
                BookInfo backupInfo = activity.categories.get(i);
                activity.imageLoader.displayImage(backupInfo.subtitle,child.findViewById(R.id.txtImg), activity.displayOptions);
            }
        };
        activity.adapter.notifyDataSetChanged();

        activity.listView.setAdapter(activity.adapter);
    }

}
