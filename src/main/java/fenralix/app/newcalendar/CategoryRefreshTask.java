/*
 * Refreshes the design-selection screen for a DesignLoadTask. It notifies the adapter, then
 * rebuilds categoryLayout with one inflated item per product, unless productId is 33, in which
 * case the category strip is hidden. Each item's tag is its index, which DesignItemClickListener
 * reads on tap.
 */
package fenralix.app.newcalendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import app.calendar.ui.LayoutItem;

import fenralix.app.R;

public class CategoryRefreshTask implements Runnable
{
    public final CalendarDesignSelectActivity.DesignLoadTask owner;

    public CategoryRefreshTask(CalendarDesignSelectActivity.DesignLoadTask owner)
    {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.adapter.notifyDataSetChanged();

        // Cleared first, so repeated runs don't stack duplicate items.
        owner.activity.categoryLayout.removeAllViews();

        if(owner.activity.productId != 33) {
            owner.activity.findViewById(R.id.categoryLayout).setVisibility(View.VISIBLE);
            for (int i = 0; i < owner.activity.products.size(); i++) {
                View v = new View(owner.activity);
                LayoutInflater vi = (LayoutInflater) owner.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.photobook_theme_category_item, null);
                final LayoutItem product = owner.activity.products.get(i);

                // The selected item shows the image from product.size and the others
                // product.thumb, the same rule DesignItemClickListener applies after a tap.
                if(i == owner.activity.selectedIndex) {
                    owner.activity.imageLoader.displayImage(product.size, v.findViewById(R.id.txtImg), owner.activity.displayOptions);
                }
                else {
                    owner.activity.imageLoader.displayImage(product.thumb, v.findViewById(R.id.txtImg), owner.activity.displayOptions);
                }

                v.setTag(i);
                v.setOnClickListener(new DesignItemClickListener(owner.activity, owner.activity.categoryLayout));

                owner.activity.categoryLayout.addView(v);
            }
        }
        else{
            owner.activity.findViewById(R.id.categoryLayout).setVisibility(View.GONE);
        }
    }
}
