/*
 * Handles a tap on a category tab in the layout-change dialog. It highlights the tapped tab in red
 * and shows its selection marker, turns every other tab black with its marker hidden, then
 * rebuilds the thumbnail list for that category and records it as selected.
 */
package app.layoutchange;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;

public class CategoryClickListener implements View.OnClickListener
{
	public final LayoutChangeDialog dialog;
	
	public CategoryClickListener (LayoutChangeDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public void onClick (View v)
	{
		// The tag is the group index that the dialog set when it built this tab.
		int preSelectCategory = (Integer) v.getTag();
		((RelativeLayout) ViewUtils.setColorAndFindView("#f04124", v
				.findViewById(R.id.txtCategoryName), v, R.id.layoutSelect))
				.setVisibility(View.VISIBLE);
		for (int j = 0; j < dialog.topLayout.getChildCount(); j++)
		{
			if (j != preSelectCategory)
			{
				View cellPrev = dialog.topLayout.getChildAt(j);
				((RelativeLayout) ViewUtils.setColorAndFindView("#000000",
						cellPrev
								.findViewById(R.id.txtCategoryName),
						cellPrev, R.id.layoutSelect))
						.setVisibility(View.INVISIBLE);
			}
		}
		// showCategory only appends rows, so the old thumbnails must be cleared first.
		dialog.list.removeAllViews();
		dialog.showCategory(preSelectCategory);
		dialog.selectedCategory = preSelectCategory;
	}
	
}
