/*
 * Click handler shared by the category rows of a LayoutPreviewDialog. It marks the tapped row in
 * the host's categoryLayout, unmarks all the others and refills the host's listLayout with that
 * category's items through addLayoutItems.
 */
package app.catalog2;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fenralix.app.R;
import app.printpreview.ViewUtils;

/**
 * Highlights the tapped category row and shows its items; each row's tag must be its child index
 * in categoryLayout.
 */
public class LayoutPreviewCategoryClickListener implements View.OnClickListener {

	public final LayoutPreviewDialog host;
	public LayoutPreviewCategoryClickListener(LayoutPreviewDialog host) {
		this.host = host;
	}
	@Override
	public void onClick(View v) {
		// A row without an Integer tag makes this cast throw.
		int index = (Integer) v.getTag();
		TextView txtName = v.findViewById(R.id.txtCategoryName);
		String text_color = "#222450";
		// The tapped row gets the highlight text color. The returned view is cast, so layoutSelect
		// must be a RelativeLayout in every row.
		RelativeLayout layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView(text_color, txtName, v, R.id.layoutSelect);
		layoutSelect.setVisibility(View.VISIBLE);
		// Every other row goes back to black text with its selection marker hidden, so exactly one
		// row stays marked.
		for(int i=0;i<host.categoryLayout.getChildCount();i++){
			// The tapped row is skipped so the marker just shown on it stays visible.
			if(i==index) continue;
			View cv = host.categoryLayout.getChildAt(i);
			TextView ctxtName = cv.findViewById(R.id.txtCategoryName);
			String ctext_color = "#000000";
			RelativeLayout clayoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView(ctext_color, ctxtName, cv, R.id.layoutSelect);
			clayoutSelect.setVisibility(View.INVISIBLE);
		}
		// Old items are removed before the new ones are added, otherwise both categories' items
		// would stack.
		host.listLayout.removeAllViews();
		host.addLayoutItems(index);
	}
}
