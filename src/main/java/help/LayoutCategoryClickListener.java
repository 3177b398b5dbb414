/*
 * Click handler for the category rows of LayoutChangeDialog. It reads the dialog's categoryLayout
 * to restyle the rows and clears its listLayout, then asks addLayoutThumbnails to fill the list
 * for the tapped category.
 */
package help;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.printpreview.ViewUtils;
import fenralix.app.R;

// Highlights the tapped category, clears the others and shows the layouts of the tapped one.
public class LayoutCategoryClickListener implements View.OnClickListener {

    /**
     * The dialog whose rows and thumbnail list are changed. The listener holds no state of its
     * own.
     */
    public final LayoutChangeDialog host;

    public LayoutCategoryClickListener(LayoutChangeDialog dialog) {
        this.host = dialog;
    }

    @Override
    public void onClick(View view) {
        // The tag of each category row is its child index in categoryLayout; the loop below relies
        // on that to skip the tapped row.
        int selectedIndex = ((Integer)view.getTag()).intValue();
        TextView titleView = view.findViewById(R.id.txtCategoryName);
        // The tapped row gets the highlight colour, and the view returned for layoutSelect, cast
        // to RelativeLayout, is made visible as its marker.
        RelativeLayout selMarker = (RelativeLayout)ViewUtils.setColorAndFindView("#f04124", titleView, view, R.id.layoutSelect);
        selMarker.setVisibility(View.VISIBLE);
        // Every other row is reset to black text with a hidden marker, so only one category shows
        // as selected.
        for (int i = 0; i < host.categoryLayout.getChildCount(); i++) {
            if (i != selectedIndex) {
                View v = host.categoryLayout.getChildAt(i);
                TextView titleView1 = v.findViewById(R.id.txtCategoryName);
                RelativeLayout selMarker1 = (RelativeLayout)ViewUtils.setColorAndFindView("#000000", titleView1, v, R.id.layoutSelect);
                selMarker1.setVisibility(View.INVISIBLE);
            }
        }
        // Old thumbnails are cleared first so the tapped category's layouts do not pile up on the
        // previous ones.
        host.listLayout.removeAllViews();
        // The row's tag index is passed on unchanged as the category index.
        host.addLayoutThumbnails(selectedIndex);
    }
}
