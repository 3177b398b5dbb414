/*
 * Binds a list of StringPair entries to rows, each showing a thumbnail, a label and a check mark
 * on the selected row. A tap on a row drives page navigation in the owning ApparelEditActivity. If
 * the tapped page differs from the current one, the tap sets the activity's current page and moves
 * its pager. In every case it then moves the check mark by updating selectedIndex and redrawing
 * the list.
 */
package app.apparel.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import fenralix.app.R;
import fenralix.app.R;
import fenralix.app.apparel.ApparelEditActivity;
import app.render.StoragePaths;

public class BottomPageAdapter extends ArrayAdapter {

    public ArrayList<StringPair> productCategories = new ArrayList<StringPair>();

    public Context context;

    /**
     * The row whose check mark is visible; it starts at the constructor's current value and then
     * follows taps.
     */
    public int selectedIndex = 0;

    public BottomPageAdapter(
            Context context, int textViewResourceId,
            ArrayList<StringPair> objects, int current) {
        super(context, textViewResourceId, objects);

        productCategories = objects;
        this.context = context;

        LayoutInflater vi = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        selectedIndex = current;
    }


    // Number of Items in ListView
    @Override
    public int getCount()
    {
        return productCategories.size();
    }

    // Return an item of Items
    @Override
    public Object getItem(int position) {
        return productCategories.get(position);
    }

    // Return item position
    @Override
    public long getItemId(int position) {
        return position;
    }

    // Fills the row view for one page
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View categoryListView = convertView;

        // A recycled row is bound again in full, click listener included, so each listener
        // captures the row's current position.
        if (categoryListView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            categoryListView = vi.inflate(R.layout.apparel_botom_page_list, null);
        }

        TextView label = categoryListView.findViewById(R.id.bottomPageText);
        ImageView image = categoryListView.findViewById(R.id.bottomPageImage);
        ImageView selectCheck = categoryListView.findViewById(R.id.bottomPageCheck);

        // INVISIBLE rather than GONE keeps the check mark's space, so labels stay aligned across
        // rows.
        int visibility = (position == selectedIndex) ? View.VISIBLE : View.INVISIBLE;

        selectCheck.setVisibility(visibility);

        label.setText(productCategories.get(position).second);

        // The thumbnail path is apparelBackgroundPath followed by the pair's first string;
        // Drawable.createFromPath gives null for a file it cannot read, which clears the image.
        Drawable thumb = Drawable.createFromPath(StoragePaths.apparelBackgroundPath + productCategories.get(position).first);

        image.setImageDrawable(thumb);

        categoryListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("Tapped item", "!!!");

                // The adapter's context must be the ApparelEditActivity, or this cast throws.
                ApparelEditActivity actvity = (ApparelEditActivity) context;

                // Navigation only runs when the page actually changes; tapping the current page
                // again just redraws the check mark.
                if (actvity.currentPage != position)
                {
                    actvity.currentPage = position;

                    actvity.viewPager.setCurrentItem(position);
                    actvity.navigationHandler.sendEmptyMessageDelayed(0, 100);
                }

                selectedIndex = position;
                notifyDataSetChanged();

            }
        });

        return categoryListView;
    }

}
