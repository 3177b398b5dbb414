/*
 * Handles a tap on a category tab of LayoutChangeDialog: the tapped tab turns red with its
 * selection marker shown, every other tab returns to black with its marker hidden, and the item
 * grid is cleared before it is refilled with the tapped category's items.
 */
package ui;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;

/**
 *
 * 레이아웃 변경 다이얼로그 카테고리 클릭 리스너
 *
 */

public class CategoryClickListener implements View.OnClickListener {
	public final LayoutChangeDialog dialog;

	public CategoryClickListener(LayoutChangeDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// The tag is the category index stored when the tabs were built.
		int i = (Integer)v.getTag();
		TextView tv = v.findViewById(R.id.txtCategoryName);
		((RelativeLayout)ViewUtils.setColorAndFindView("#f04124", tv, v, R.id.layoutSelect)).setVisibility(View.VISIBLE);

		for (int k = 0; k < dialog.topLayout.getChildCount(); k++) {
			if (k == i) {
				continue;
			}
			View vv = dialog.topLayout.getChildAt(k);
			TextView tvName = vv.findViewById(R.id.txtCategoryName);
			((RelativeLayout)ViewUtils.setColorAndFindView("#000000", tvName, vv, R.id.layoutSelect)).setVisibility(View.INVISIBLE);
		}
		dialog.listLayout.removeAllViews();
		dialog.loadCategoryItems(i);
		dialog.selectedIndex = i;
	}
}
