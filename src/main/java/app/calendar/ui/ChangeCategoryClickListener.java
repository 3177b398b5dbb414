/*
 * Handles a click on a category row of a LayoutChangeDialog: the row's Integer tag is the category
 * index, the row gets colour #f04124 and its selection layout is shown, the dialog's scroll view
 * jumps to the top, and lcd.showCategory receives the index.
 */
package app.calendar.ui;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;
import fenralix.app.newcalendar.LayoutChangeDialog;

public class ChangeCategoryClickListener implements View.OnClickListener {
    public final LayoutChangeDialog lcd;

    public ChangeCategoryClickListener(LayoutChangeDialog _lcd) {
        this.lcd = _lcd;
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();

        RelativeLayout layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124",
                v.findViewById(R.id.txtCategoryName), v,
                R.id.layoutSelect);
        layoutSelect.setVisibility(View.VISIBLE);
        ScrollView sv = lcd.findViewById(R.id.scrollView);
        sv.fullScroll(ScrollView.FOCUS_UP);

        lcd.showCategory(index);
    }
}
