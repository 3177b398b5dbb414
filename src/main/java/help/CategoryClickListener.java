/*
 * Handles taps on a category tab in BackgroundChangeDialog. It reads the tab's position from its
 * tag, highlights that tab, scrolls the grid back to the top and asks the dialog to rebuild the
 * grid for that category. showCategory resets the other tabs to black.
 */
package help;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fenralix.app.R;
import app.printpreview.ViewUtils;

public class CategoryClickListener implements View.OnClickListener {
    public final BackgroundChangeDialog host;

    public CategoryClickListener(BackgroundChangeDialog host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        // The Integer tag is set when renderHandler builds the tabs.
        int position = ((Integer) view.getTag()).intValue();
        TextView titleView = view.findViewById(R.id.txtCategoryName);
        ((RelativeLayout) ViewUtils.setColorAndFindView("#f04124", titleView, view, R.id.layoutSelect)).setVisibility(View.VISIBLE);
        ((ScrollView) this.host.findViewById(R.id.scrollView)).fullScroll(View.FOCUS_UP);
        this.host.showCategory(position);
    }
}
