/*
 * Handles a tap on one category tab. It records the tab's index as the activity's selected
 * category and restyles every tab so only the tapped one is blue with its underline shown. It then
 * reattaches the adapter so the design list redraws for the new category.
 */
package fenralix.app.tumbler;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.galrilio.ui.BookInfo;

import fenralix.app.R;

public class CategoryClickListener implements View.OnClickListener {
	
	public final TumblerDesignSelectActivity activity;
	
	public final ViewGroup container;
	
	public CategoryClickListener(TumblerDesignSelectActivity activity, ViewGroup container) {
		this.activity = activity;
		this.container = container;
	}
	
	@Override
	public void onClick(View popup) {

		// 해당 item 을 해당 카테고리를 적용한다
		int selected = (Integer) popup.getTag();
		// The tag is the tab's position, set when the tab was built, so it indexes both the
		// categories list and the container's children; a tab without an Integer tag fails on this
		// unboxing.
		activity.selectedCategory = selected;

		BookInfo category = activity.categories.get(selected);
		((TextView) popup.findViewById(R.id.txtCategoryName)).setText(category.title);
		((TextView) popup.findViewById(R.id.txtUnderline)).setText(category.title);
		popup.findViewById(R.id.txtUnderline).setVisibility(View.VISIBLE);
		((TextView) popup.findViewById(R.id.txtCategoryName))
				.setTextColor(Color.parseColor("#00B0F0"));

		// Expects the container to hold no more children than there are categories, or
		// categories.get throws.
		for (int i = 0; i < container.getChildCount(); i++) {
			if (selected != i) {
				// 해당 item 를 제외한 다른 item 에 카테고리를 적용한다
				View cat = container.getChildAt(i);
				category = activity.categories.get(i);
				((TextView) cat.findViewById(R.id.txtCategoryName))
						.setText(category.title);
				cat.findViewById(R.id.txtUnderline).setVisibility(
						View.GONE);

				((TextView) cat.findViewById(R.id.txtCategoryName))
						.setTextColor(Color.parseColor("#8B8B8B"));
			}
		}

		activity.adapter.notifyDataSetChanged();
		activity.listView.setAdapter(activity.adapter);
	}
	
}
