/*
 * Rebuilds the category tabs from the activity's category list for the design-loading task;
 * because it changes views it must run on the UI thread. Each run clears the old tabs, inflates
 * one tab per category in list order, styles the one at selectedCategory as selected, and gives
 * each tab a CategoryClickListener.
 */
package fenralix.app.tumbler;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.galrilio.ui.BookInfo;

import fenralix.app.R;
import fenralix.app.R;

public class CategoryListRefresher implements Runnable {
	public final TumblerDesignSelectActivity.LoadDesignsTask host;

	public CategoryListRefresher(TumblerDesignSelectActivity.LoadDesignsTask host) {
		this.host = host;
	}

	@Override
	public void run() {

		TumblerDesignSelectActivity activity = host.outer;

		activity.adapter.notifyDataSetChanged();
		// Clearing first stops repeated runs from stacking duplicate tabs, which keeps each child
		// position equal to its category index.
		activity.categoryLayout.removeAllViews();

		// 카테고리를 동적으로 만들어 추가한다
		for (int i = 0; i < activity.categories.size(); i++) {

			View popup = ((LayoutInflater) activity.getSystemService(
					Context
							.LAYOUT_INFLATER_SERVICE)).inflate(R.layout
					.tumbler_theme_category_item, null);

			BookInfo category = activity.categories.get(i);
			if (i == activity.selectedCategory) {
				((TextView) popup.findViewById(R.id.txtCategoryName))
						.setText(category.title);
				((TextView) popup.findViewById(R.id.txtUnderline))
						.setText(category.title);
				popup.findViewById(R.id.txtUnderline).setVisibility(View.VISIBLE);
				((TextView) popup.findViewById(R.id.txtCategoryName))
						.setTextColor(Color.parseColor("#00B0F0"));
			} else {
				((TextView) popup.findViewById(R.id.txtCategoryName))
						.setText(category.title);
				popup.findViewById(R.id.txtUnderline).setVisibility(View.GONE);
				((TextView) popup.findViewById(R.id.txtCategoryName))
						.setTextColor(Color.parseColor("#8B8B8B"));
			}

			activity.categoryLayout.addView(popup);
			// CategoryClickListener reads this index back as the selected category; for example,
			// the third tab carries 2 and maps to categories.get(2).
			popup.setTag(i);

			popup.setOnClickListener(new CategoryClickListener(activity,
					activity.categoryLayout)
			);
		}
	}
}
