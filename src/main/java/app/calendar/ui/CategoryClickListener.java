/*
 * Handles a click on a category tab in the two-column layout dialog. It highlights the clicked tab
 * and resets the others, then rebuilds the dialog's listLayout as a two-column grid of that
 * category's layout thumbnails. Each thumbnail is tagged with its category and layout index.
 * Tapping a thumbnail stores that layout's fileName in dialog.selectedItem and dismisses the
 * dialog. Every child of topLayout must carry an Integer tag holding its category index, because
 * the tabs are matched by that tag.
 */
package app.calendar.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;

import calc.MathUtils;

import com.google.firebase.DisplayHelpers;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.printpreview.ViewUtils;

import fenralix.app.R;

/**
 * Listener for category element click in the layout change dialog
 */
public class CategoryClickListener implements View.OnClickListener{

	public final TwoColumnLayoutChangeDialog dialog;

	public CategoryClickListener(TwoColumnLayoutChangeDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		LinearLayout linearLayout;
		// The clicked tab's tag is the category index used for every lookup below. It gets red
		// text and a visible selector.
		int intValue = (Integer) view.getTag();
		RelativeLayout relativeLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", view.findViewById(R.id.txtCategoryName), view, R.id.layoutSelect);
		relativeLayout.setVisibility(RelativeLayout.VISIBLE);
		// Each other tab is turned back to black text with its selector hidden, so only one tab
		// appears selected.
		for (int i = 0; i < dialog.topLayout.getChildCount(); i++) {
			View childAt = dialog.topLayout.getChildAt(i);
			if (((Integer) childAt.getTag()).intValue() != intValue) {
				relativeLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", childAt.findViewById(R.id.txtCategoryName), childAt, R.id.layoutSelect);
				relativeLayout.setVisibility(RelativeLayout.INVISIBLE);
			}
		}
		dialog.listLayout.removeAllViews();
		// j is the column of the next cell (0 left, 1 right). linearLayout2 keeps the current row
		// so an odd-indexed cell can join it.
		int j = 0;
		LinearLayout linearLayout2 = null;
		for (int i = 0; i < dialog.categoryData.categories.get(intValue).layouts.size(); i++) {
			int nextColumn = 1;
			int rightMargin;
			// Even indices open a new white horizontal row. For example, index 0 creates a row, 1
			// reuses it, and 2 creates the next row.
			if (i % 2 == 0) {
				linearLayout = new LinearLayout(dialog.context);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
				dialog.listLayout.addView(linearLayout);
			} else {
				linearLayout = linearLayout2;
			}
			// Because j flips between 0 and 1 in step with i, k always equals i % 2.
			int k = j;
			String str = dialog.categoryData.categories.get(intValue).layouts.get(i).thumbnail;
			ImageView imageView = new ImageView(dialog.context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			int screenWidth = AppUtils.getScreenWidth(dialog.context);
			// origin is the thumbnail width, computed from the screen width with the arguments 120
			// and 2. The height is then derived from the two parts of the print-size string split
			// on "x".
			int origin = DisplayHelpers.cellWidth(dialog.context, 120.0f, screenWidth, 2);
			String[] split = PageRenderer.codeToPrintSize(dialog.calendar.layoutCode).split("x");
			int height = (int) MathUtils.scaleByRatio(split[0], Float.parseFloat(split[1]), origin);
			// The thumbnail is decoded from calendarLayoutPath plus its name at twice the cell
			// size. A null bitmap falls back to the no_image_camera drawable.
			Bitmap  bitmap = PageRenderer.decodeSampledBitmap(CartAndText.append(new StringBuilder(), StoragePaths.calendarLayoutPath, str), origin * 2, height * 2);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				CartAndText.setDrawable(dialog.context, R.drawable.no_image_camera, imageView);
			}
			// The loop variable i is not effectively final, so both indices travel on the view as
			// tags for the click listener to read back.
			imageView.setTag(R.string.KEY_PARAM_1, Integer.valueOf(intValue));
			imageView.setTag(R.string.KEY_PARAM_2, Integer.valueOf(i));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int intValue2 = (Integer) view.getTag(R.string.KEY_PARAM_1);
					int intValue3 = (Integer) view.getTag(R.string.KEY_PARAM_2);
					dialog.selectedItem = dialog.categoryData.categories.get(intValue2).layouts.get(intValue3).fileName;
					dialog.dismiss();
				}
			});
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(origin, height);
			// The left column gets 30dp on the left and 10dp on the right; the right column
			// mirrors this. Both outer edges of the grid therefore get 30dp.
			if (k == 0) {
				layoutParams.leftMargin = PageRenderer.dpToPx(dialog.context, 30.0f);
				rightMargin = PageRenderer.dpToPx(dialog.context, 10.0f);
			} else {
				layoutParams.leftMargin = PageRenderer.dpToPx(dialog.context, 10.0f);
				rightMargin = PageRenderer.dpToPx(dialog.context, 30.0f);
			}
			layoutParams.rightMargin = rightMargin;
			layoutParams.topMargin = PageRenderer.dpToPx(dialog.context, 10.0f);
			layoutParams.bottomMargin = PageRenderer.dpToPx(dialog.context, 10.0f);
			RelativeLayout relativeLayout2 = new RelativeLayout(dialog.context);
			relativeLayout2.setBackgroundColor(Color.parseColor("#dddddd"));
			// The image is 8px smaller than its cell and inset 4px on each side, leaving a 4px
			// gray (#dddddd) frame.
			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(origin - 8, height - 8);
			layoutParams2.setMargins(4, 4, 4, 4);
			relativeLayout2.addView(imageView, layoutParams2);
			linearLayout.addView(relativeLayout2, layoutParams);
			// This flips the column for the next cell and remembers the row, so the next odd index
			// adds to this same row.
			if (k == 0) {
				j = nextColumn;
				linearLayout2 = linearLayout;
			} else {
				j = 0;
				linearLayout2 = linearLayout;
			}
		}
		// Pads an odd last row with an empty cell
		if (dialog.categoryData.categories.get(intValue).layouts.size() > 0 && dialog.categoryData.categories.get(intValue).layouts.size() % 2 == 1) {
			// This recomputes the same width and height as the loop, so the filler matches the
			// other cells.
			int screenWidth2 = AppUtils.getScreenWidth(dialog.context);
			int origin2 = DisplayHelpers.cellWidth(dialog.context, 120.0f, screenWidth2, 2);
			String[] split2 = PageRenderer.codeToPrintSize(dialog.calendar.layoutCode).split("x");
			int height2 = (int) MathUtils.scaleByRatio(split2[0], Float.parseFloat(split2[1]), origin2);
			TableRow.LayoutParams layoutParams3 = new TableRow.LayoutParams(origin2, height2);
			// These margins copy a right-column cell, so the filler sits where a second thumbnail
			// would.
			layoutParams3.leftMargin = PageRenderer.dpToPx(dialog.context, 10.0f);
			layoutParams3.rightMargin = PageRenderer.dpToPx(dialog.context, 30.0f);
			layoutParams3.topMargin = PageRenderer.dpToPx(dialog.context, 10.0f);
			layoutParams3.bottomMargin = PageRenderer.dpToPx(dialog.context, 10.0f);
			// The ImageView has no image and no listener, so it shows only the gray frame.
			ImageView  imageView2 = new ImageView (dialog.context);
			RelativeLayout relativeLayout3 = new RelativeLayout(dialog.context);
			relativeLayout3.setBackgroundColor(Color.parseColor("#dddddd"));
			RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(origin2 - 8, height2 - 8);
			layoutParams4.setMargins(4, 4, 4, 4);
			relativeLayout3.addView(imageView2, layoutParams4);
			// When the size is odd and above zero, linearLayout2 is the last row and holds one
			// cell, so it is never null here.
			linearLayout2.addView(relativeLayout3, layoutParams3);
		}
	}
}
