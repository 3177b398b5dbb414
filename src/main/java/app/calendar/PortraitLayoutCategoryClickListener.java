/*
 * Same flow as the four-column category listener, but in two columns. The tab's tag selects a
 * category, the other tabs in layoutTop lose their highlight, and layoutList is cleared and
 * refilled with one cell per layout. Cell sizes come from the screen width and the print size of
 * calendarInfo.layoutCode. Taps on a cell go to a DialogItemClickListener, with the category and
 * layout indexes stored on the cell as tags.
 */
package app.calendar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;

import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import fenralix.app.R;
import calc.MathUtils;

/**
 * Category tab click of the portrait layout dialog: highlights the tapped tab, clears the others
 * and rebuilds layoutList with that category's thumbnails in the dialog's two-column grid.
 */
public class PortraitLayoutCategoryClickListener implements View.OnClickListener {
    public final PortraitLayoutChangeDialog dialog;

    public PortraitLayoutCategoryClickListener(PortraitLayoutChangeDialog dialog) { this.dialog = dialog; }

    @Override
    public void onClick(View v) {
        TextView tv;
        RelativeLayout rl;
        View child;

        // The tag holds the index into categoryData.categories set when the tab was created.
        int category = (int) v.getTag();

        // Every tab but the tapped one returns to black text with a hidden mark.
        for(int i = 0; i < dialog.layoutTop.getChildCount(); i++){
            child = dialog.layoutTop.getChildAt(i);
            if(child != v) {
                tv = child.findViewById(R.id.txtCategoryName);
                rl = (RelativeLayout)ViewUtils.setColorAndFindView("#000000", tv, child, R.id.layoutSelect);
                rl.setVisibility(View.INVISIBLE);
            }
        }

        tv = v.findViewById(R.id.txtCategoryName);
        rl = (RelativeLayout)ViewUtils.setColorAndFindView("#222450", tv, v, R.id.layoutSelect);
        rl.setVisibility(View.VISIBLE);

        // The old thumbnails are removed before the new rows are added, so categories never mix.
        dialog.layoutList.removeAllViews();

        int numCol = 2;
        int column;
        LinearLayout ll = null;

        for(int j = 0; j < dialog.categoryData.categories.get(category).layouts.size(); j++){
            // Even indexes open a new row and odd ones join it. An odd count leaves one cell in
            // the last row, and no filler cell is added.
            column = j % numCol;
            if(column == 0){
                ll = new LinearLayout(dialog.context);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                // Rows get a white background behind the cell margins.
                ll.setBackgroundColor(Color.parseColor("#FFFFFF"));
                dialog.layoutList.addView(ll);
            }

            String imageName = dialog.categoryData.categories.get(category).layouts.get(j).thumbnail;

            ImageView imageView = new ImageView(dialog.context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // the same sizes as the dialog's first grid: two columns around 120 dp gaps
            int horizontalGap = PageRenderer.dpToPx(dialog.context, 120);
            // Example: a 1080 px screen with horizontalGap 360 px gives (1080 - 720) / 2 = 180 px
            // per cell.
            int thumbWidth = ( AppUtils.getScreenWidth(dialog.context) - ( numCol * horizontalGap ))/ numCol;
            String[] temp = PageRenderer.codeToPrintSize(dialog.calendarInfo.layoutCode).split("x");
            // Unlike the four-column listener, the height is always scaled, even for a square
            // size; a size string without an x throws.
            int thumbHeight = (int) MathUtils.scaleByRatio(temp[0], Float.parseFloat(temp[1]), thumbWidth);

            // Decoding at twice the cell size keeps detail under FIT_XY scaling.
            Bitmap bm = PageRenderer.decodeSampledBitmap(StoragePaths.calendarLayoutPath + imageName, thumbWidth * 2, thumbHeight * 2);
            if(bm != null){
                imageView.setImageBitmap(bm);
            }
            else CartAndText.setDrawable(dialog.context, R.drawable.no_image_camera, imageView);

            imageView.setTag(R.string.KEY_PARAM_1, category);
            imageView.setTag(R.string.KEY_PARAM_2, j);
            // Each cell gets a new listener instance, all pointing at the same dialog.
            imageView.setOnClickListener(new DialogItemClickListener(dialog));

            LinearLayout.LayoutParams param = new TableRow.LayoutParams(thumbWidth, thumbHeight);
            // Outer margins are 30 dp and inner margins 10 dp, so a full row reads 30, cell, 10,
            // 10, cell, 30 and is symmetrical.
            if(column == 0) {
                param.leftMargin = PageRenderer.dpToPx(dialog.context, 30);
                param.rightMargin = PageRenderer.dpToPx(dialog.context, 10);
            } else {
                param.leftMargin = PageRenderer.dpToPx(dialog.context, 10);
                param.rightMargin = PageRenderer.dpToPx(dialog.context, 30);
            }
            param.topMargin = PageRenderer.dpToPx(dialog.context, 10);
            param.bottomMargin = PageRenderer.dpToPx(dialog.context, 10);

            RelativeLayout relativeLayout = new RelativeLayout(dialog.context);
            relativeLayout.setBackgroundColor(Color.parseColor("#dddddd"));
            // The inset is in pixels, not dp; the 4 px gap shows the gray parent as a border.
            int margin = 4;
            RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(thumbWidth - (2 * margin), thumbHeight - (2 * margin));
            imageParam.setMargins(margin, margin, margin, margin);
            relativeLayout.addView(imageView, imageParam);

            ll.addView(relativeLayout, param);
        }
    }
}
