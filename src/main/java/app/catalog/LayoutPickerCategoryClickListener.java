/*
 * Handles a tap on a category tab of LayoutPickerDialog. It highlights the tapped tab, resets
 * every other tab in the host's topContainer, and refills the host's list for that category. The
 * tag must equal the tab's child position in topContainer, because that index both skips the
 * tapped tab and selects the items.
 */
package app.catalog;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.printpreview.ViewUtils;
import fenralix.app.R;

public class LayoutPickerCategoryClickListener implements View.OnClickListener {

    public final LayoutPickerDialog host;

    public LayoutPickerCategoryClickListener(LayoutPickerDialog host) {
        this.host = host;
    }

    public void onClick(View view) {
        int index = ((Integer) view.getTag()).intValue();
        TextView nameTxt = view.findViewById(R.id.txtCategoryName);
        ((RelativeLayout) ViewUtils.setColorAndFindView("#222450", nameTxt, view, R.id.layoutSelect)).setVisibility(View.VISIBLE);
        // Each other tab is set back to black with its select bar hidden.
        for (int i = 0; i < host.topContainer.getChildCount(); ++i) {
            if (i != index) {
                View itemView = host.topContainer.getChildAt(i);
                TextView itemText = itemView.findViewById(R.id.txtCategoryName);
                ((RelativeLayout) ViewUtils.setColorAndFindView("#000000", itemText, itemView, R.id.layoutSelect)).setVisibility(View.INVISIBLE);
            }
        }
        // Cleared first so addLayoutItems fills an empty list instead of appending to the old
        // items.
        host.listContainer.removeAllViews();
        host.addLayoutItems(index);
    }
}
