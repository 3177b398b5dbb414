/*
 * Changes the selected product when a category item is tapped. It stores the item's tag as
 * activity.selectedIndex, shows that item's size image, resets every other item to its thumb
 * image, then refreshes the design list.
 */
package fenralix.app.newcalendar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.calendar.ui.LayoutItem;

import fenralix.app.R;

public class DesignItemClickListener implements View.OnClickListener
{
    public final CalendarDesignSelectActivity activity;
    public final ViewGroup category_layout;

    public DesignItemClickListener(CalendarDesignSelectActivity activity, ViewGroup category_layout)
    {
        this.activity = activity;
        this.category_layout = category_layout;
    }

    @Override
    public void onClick(View v) {
        // The tag is the child position set by CategoryRefreshTask, so it indexes both products
        // and the children of category_layout.
        activity.selectedIndex = (int) v.getTag();

        LayoutItem product = activity.products.get(activity.selectedIndex);
        activity.imageLoader.displayImage(product.size, v.findViewById(R.id.txtImg), activity.displayOptions);
        for(int i=0;i < category_layout.getChildCount();i++)
        {
            if(activity.selectedIndex != i) {
                View view = category_layout.getChildAt(i);
                LayoutItem p2 = activity.products.get(i);
                activity.imageLoader.displayImage(p2.thumb, view.findViewById(R.id.txtImg), activity.displayOptions);
            }
        }
        // Notifies the adapter and then sets it on the list again, so the list re-binds against
        // the new selectedIndex.
        activity.adapter.notifyDataSetChanged();
        activity.listView.setAdapter(activity.adapter);
    }
}
