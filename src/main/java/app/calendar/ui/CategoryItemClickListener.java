/*
 * Refills a LayoutChangeDialog's thumbnail grid when one of its category tabs is clicked. The
 * tab's Integer tag indexes layoutInfo.groups. Every other child of topLayout is given colour
 * #000000 and a hidden selection layout, and the clicked tab gets #f04124 and a visible one.
 * listLayout is then emptied and rebuilt with that group's thumbnails, four per row. Clicking a
 * thumbnail stores the item's xml in the dialog's selectedItem and dismisses the dialog.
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

import com.google.firebase.DisplayHelpers;

import calc.MathUtils;
import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import fenralix.app.R;

public class CategoryItemClickListener implements View.OnClickListener {
    public final LayoutChangeDialog dialog;

    public CategoryItemClickListener(LayoutChangeDialog _dialog) {
        this.dialog = _dialog;
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();

        for (int i = 0; i < this.dialog.topLayout.getChildCount(); i++) {
            if (i == index)
                continue;
            View vc = this.dialog.topLayout.getChildAt(i);
            TextView txt = vc
                    .findViewById(R.id.txtCategoryName);
            RelativeLayout layout = (RelativeLayout) ViewUtils
                    .setColorAndFindView("#000000", txt, vc,
                            R.id.layoutSelect);
            // INVISIBLE rather than GONE keeps each tab's space, so the tab row does not shift.
            layout.setVisibility(View.INVISIBLE);
        }

        RelativeLayout layout = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", v.findViewById(R.id.txtCategoryName),
                v, R.id.layoutSelect);
        layout.setVisibility(View.VISIBLE);

        dialog.listLayout.removeAllViews();

        // Set on j = 0 before any cell is added, so it is never null when used; an empty group
        // leaves the list empty.
        LinearLayout mainlayout = null;
        for (int j = 0; j < this.dialog.layoutInfo.groups.get(index).items.size(); j++) {

            // Opens a new horizontal row every fourth item: j = 0..3 fill row one, and j = 4
            // starts row two.
            if (j % 4 == 0) {
                mainlayout = new LinearLayout(this.dialog.context);
                mainlayout.setOrientation(LinearLayout.HORIZONTAL);
                this.dialog.listLayout.addView(mainlayout);
            }

            String thumb = this.dialog.layoutInfo.groups.get(index).items.get(j).thumb;

            ImageView btn = new ImageView(this.dialog.context);
            btn.setScaleType(ImageView.ScaleType.FIT_XY);
            int screenWidth = AppUtils.getScreenWidth(dialog.context);
            int buttonWidth = DisplayHelpers.cellWidth(this.dialog.context, 60.0F,
                    screenWidth, 4);

            int buttonHeight = buttonWidth;
            String printSize = PageRenderer
                    .codeToPrintSize(this.dialog.calendarInfo.layoutCode);
            // printSize must contain an 'x', or reading sizes[1] throws; for example "8x10" splits
            // into "8" and "10".
            String sizes[] = printSize.split("x");
            // For a square print size the height stays equal to the width.
            if (!sizes[0].equals(sizes[1])) {
                float rate = Float.parseFloat(sizes[1]);
                buttonHeight = (int) MathUtils.scaleByRatio(sizes[0], rate, buttonWidth);
            }
            String fullPath = CartAndText.append(new StringBuilder(), StoragePaths.calendarLayoutPath, thumb);
            // Decoded for twice the cell size in each dimension; a null bitmap gets the
            // no_image_camera drawable instead.
            Bitmap b = PageRenderer.decodeSampledBitmap(fullPath,
                    buttonWidth * 2, buttonHeight * 2);

            if (b != null)
                btn.setImageBitmap(b);
            else
                CartAndText.setDrawable(this.dialog.context,
                        R.drawable.no_image_camera, btn);

            // The group and item indexes are stored on the view, so the click handler reads them
            // from the clicked view, as ImageItemClickListener does.
            btn.setTag(R.string.KEY_PARAM_1, index);
            btn.setTag(R.string.KEY_PARAM_2, j);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int i = (Integer) v.getTag(R.string.KEY_PARAM_1);
                    int j = (Integer) v.getTag(R.string.KEY_PARAM_2);

                    dialog.selectedItem = dialog.layoutInfo.groups.get(i).items
                            .get(j).xml;
                    dialog.dismiss();
                }
            });

            // The #dddddd frame is buttonWidth by buttonHeight, and the image inside is 8 px
            // smaller each way with 4 px margins, leaving a 4 px border; for example, a 100 px
            // cell holds a 92 px image.
            RelativeLayout bl = new RelativeLayout(this.dialog.context);
            bl.setBackgroundColor(Color.parseColor("#dddddd"));

            final TableRow.LayoutParams params = new TableRow.LayoutParams(buttonWidth,
                    buttonHeight);
            params.bottomMargin = PageRenderer.dpToPx(this.dialog.context, 10.0F);

            // Cells after the first in a row get a 10 dp left gap, and every cell gets a 10 dp
            // bottom gap between rows.
            if (j % 4 != 0) {
                params.leftMargin = PageRenderer.dpToPx(this.dialog.context, 10.0F);
            }
            final RelativeLayout.LayoutParams btnparam = new RelativeLayout.LayoutParams(
                    buttonWidth - 8, buttonHeight - 8);
            btnparam.setMargins(4, 4, 4, 4);
            bl.addView(btn, btnparam);
            mainlayout.addView(bl, params);
        }
    }
}
