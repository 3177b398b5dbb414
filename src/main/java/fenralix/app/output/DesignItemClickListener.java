/*
 * Handles a tap on a category item: it reads the index stored in the view's tag, makes it the
 * activity's selection, maps the theme's fontName to a product code, and swaps item images so only
 * the tapped item shows its selected picture. It walks every child of the shared category layout,
 * so it relies on child i matching themes entry i, as CategoryViewsUpdater builds them.
 */
package fenralix.app.output;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.galrilio.ui.BookInfo;
import app.render.PageRenderer;

import fenralix.app.R;

public class DesignItemClickListener implements View.OnClickListener {
    public final OutputDesignSelectActivity activity;
    public final ViewGroup group;

    @Override
    public void onClick(View v) {
        int tag = ((Integer) v.getTag()).intValue();
        this.activity.selectedIndex = tag;
        BookInfo selected = this.activity.themes.get(tag);
        int defaultSize = PageRenderer.DEFAULT_SIZE;
        int product = 2;
        // Worked mapping: "A4" gives 11 and "5x7" gives 21; "14x4" keeps the initial 2, and any
        // unlisted name gives 1.
        switch (selected.fontName) {
            case "18x5":
                product = 3;
                break;
            case "14x4":
                break;
            case "A4":
                product = 11;
                break;
            case "A3":
                product = 12;
                break;
            case "A2":
                product = 13;
                break;
            case "5x7":
                product = 21;
                break;
            default:
                product = 1;
                break;
        }
        this.activity.product = product;
        this.activity.imageLoader.display(selected.author, v.findViewById(R.id.txtImg), this.activity.displayOptions);
        int i = 0;
        while(true) {
            if (i < this.group.getChildCount()) {
                if (tag != i) {
                    View cateView = this.group.getChildAt(i);
                    BookInfo item = this.activity.themes.get(i);
                    this.activity.imageLoader.display(item.subtitle, cateView.findViewById(R.id.txtImg), this.activity.displayOptions);
                }
                i++;
            } else {
                // Setting the adapter on the list view again after notifying it makes the list
                // rebuild for the new selection.
                this.activity.adapter.notifyDataSetChanged();
                this.activity.listView.setAdapter(this.activity.adapter);
                return;
            }
        }
    }

    public DesignItemClickListener(OutputDesignSelectActivity activity, ViewGroup viewGroup) {
        this.activity = activity;
        this.group = viewGroup;
    }
}
