/*
 * Rebuilds the layout dialog's thumbnail grid for one category. It reads and writes the dialog's
 * shared fields: layoutTop for the tabs, layoutList for the grid, categoryData for the entries,
 * calendarInfo.layoutCode for the print size and selectedImageName for the choice. The outer click
 * redraws everything; each thumbnail gets its own anonymous listener, which reads the category and
 * layout index back from the view's tags.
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
 * Category tab click: highlights the tapped tab, clears the others and rebuilds layoutList with
 * that category's thumbnails.
 */
public class LayoutCategoryClickListener implements View.OnClickListener {
    public final LayoutChangeDialog dialog;

    public LayoutCategoryClickListener(LayoutChangeDialog dialog) { this.dialog = dialog; }

    @Override
    public void onClick(View v) {
        // Scratch references reused by the tab-reset loop and by the selected-tab styling.
        TextView tv;
        RelativeLayout rl;
        View child;

        // The tag holds the index into categoryData.categories that was set when the tab was
        // created.
        int category = (int) v.getTag();

        /**set Color**/
        for(int i = 0; i < dialog.layoutTop.getChildCount(); i++){
            child = dialog.layoutTop.getChildAt(i);
            // Every other tab goes back to black text with a hidden selection mark.
            if(child != v) {
                tv = child.findViewById(R.id.txtCategoryName);

                rl = (RelativeLayout)ViewUtils.setColorAndFindView("#000000", tv, child, R.id.layoutSelect);
                rl.setVisibility(View.INVISIBLE);
            }
        }

        /**selected category**/
        tv = v.findViewById(R.id.txtCategoryName);
        rl = (RelativeLayout)ViewUtils.setColorAndFindView("#222450", tv, v, R.id.layoutSelect);
        rl.setVisibility(View.VISIBLE);

        // The previous category's thumbnails are removed before the new grid is built.
        dialog.layoutList.removeAllViews();

        int numCol = 4;
        int column = 0;

        // Stays null until j is 0, which always opens a row first, so the addView below always has
        // a row.
        LinearLayout ll = null;
        RelativeLayout relativeLayout;
        LinearLayout.LayoutParams param = null;

        /**layout**/
        for(int j = 0; j < dialog.categoryData.categories.get(category).layouts.size(); j++){

            // Same four-column grid as the dialog: a new row starts at every multiple of 4.
            column = j % numCol;
            if(column == 0){
                ll = new LinearLayout(dialog.context);
                ll.setOrientation(LinearLayout.HORIZONTAL);

                dialog.layoutList.addView(ll);
            }

            // Thumbnail names are relative to calendarLayoutPath.
            String imageName = dialog.categoryData.categories.get( category ).layouts.get(j).thumbnail;

            ImageView imageView = new ImageView(dialog.context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            /**thumb image**/
            int gap_width = PageRenderer.dpToPx(dialog.context, 60);


            // Four 60 dp gaps, split over four columns; the same formula the dialog uses, so the
            // thumbnail sizes match.
            int thumbWidth = ( AppUtils.getScreenWidth(dialog.context) - ( 4 * gap_width ))/ numCol;

            // Example: a 1080 px screen with gap_width 180 px gives (1080 - 720) / 4 = 90, so a
            // square size yields 90 by 90 cells.
            int thumbHeight = thumbWidth;
            // The print size string must contain an x, or temp[1] throws
            // ArrayIndexOutOfBoundsException.
            String[] temp = PageRenderer.codeToPrintSize(dialog.calendarInfo.layoutCode).split("x");
            // For a square print size the height stays equal to the width.
            if(!temp[0].equals(temp[1])) {
                // The second part is parsed as a float, so a non-numeric value throws
                // NumberFormatException.
                thumbHeight = (int) MathUtils.scaleByRatio(temp[0], Float.parseFloat(temp[1]), thumbWidth);
            }

            // Decodes at twice the cell size so the thumbnail keeps its detail after FIT_XY
            // scaling.
            Bitmap bm = PageRenderer.decodeSampledBitmap(StoragePaths.calendarLayoutPath + imageName, thumbWidth * 2, thumbHeight * 2);
            // When no bitmap comes back, the placeholder drawable fills the cell.
            if(bm != null){
                imageView.setImageBitmap(bm);
            }

            else CartAndText.setDrawable(dialog.context, R.drawable.no_image_camera, imageView);

            /**set select image name**/
            imageView.setTag(R.string.KEY_PARAM_1, category);
            // j changes on each pass and cannot be captured by the anonymous class, so both
            // indexes travel as view tags.
            imageView.setTag(R.string.KEY_PARAM_2, j);
            // Unlike the initial grid, this listener never downloads; it only records fileName and
            // closes the dialog.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This v is the tapped ImageView, shadowing the tab view of the outer click.
                    int category = (int) v.getTag(R.string.KEY_PARAM_1);
                    int index = (int) v.getTag(R.string.KEY_PARAM_2);

                    // The index pair is resolved against categoryData at tap time, so the dialog's
                    // data must still match the indexes stored when the grid was built.
                    dialog.selectedImageName = dialog.categoryData.categories.get(category).layouts.get(index).fileName;
                    dialog.dismiss();

                }
            });

            /**margin**/
            relativeLayout = new RelativeLayout(dialog.context);
            // The gray parent shows around the image as a 4 px border, because the image is inset
            // by margin on each side.
            relativeLayout.setBackgroundColor(Color.parseColor("#dddddd"));

            // TableRow.LayoutParams extends LinearLayout.LayoutParams, so the horizontal row
            // accepts it.
            param = new TableRow.LayoutParams(thumbWidth, thumbHeight);
            param.bottomMargin = PageRenderer.dpToPx(dialog.context, 10);

            // Only cells after the first get a left margin, so the first column sits at the row's
            // start.
            if(column != 0)
                param.leftMargin = PageRenderer.dpToPx(dialog.context, 10);

            RelativeLayout.LayoutParams imageParam = null;

            // The margin is in pixels, not dp, so the border width varies with screen density.
            int margin = 4;
            imageParam = new RelativeLayout.LayoutParams(thumbWidth - (2 * margin), thumbHeight - (2 * margin));

            imageParam.setMargins(margin, margin, margin, margin);
            relativeLayout.addView(imageView, imageParam);

            ll.addView(relativeLayout, param);

        }
    }
}
