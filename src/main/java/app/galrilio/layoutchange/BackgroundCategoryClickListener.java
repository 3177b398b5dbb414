/*
 * Handles a tap on a category tab of DesignChangeDialog. It highlights the tapped tab in red with
 * its underline shown, scrolls the thumbnail list back to the top, and asks the dialog to rebuild
 * the grid for that category, which also resets every other tab.
 */
package app.galrilio.layoutchange;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;

//category 의 아이템이 click 되였을때 호출된다.
public class BackgroundCategoryClickListener implements View.OnClickListener{

    public final DesignChangeDialog dialog;

    public BackgroundCategoryClickListener(DesignChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer category index that renderHandler stored on the tab, and it is
        // passed straight to showCategory.
        int p = (Integer)v.getTag();
        RelativeLayout categoryLine;
        TextView txtCategoryName = v.findViewById(R.id.txtCategoryName);
        categoryLine = (RelativeLayout)ViewUtils.setColorAndFindView("#f04124", txtCategoryName, v, R.id.layoutSelect);
        categoryLine.setVisibility(View.VISIBLE);
        ((ScrollView)dialog.findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_UP);
        dialog.showCategory(p);
    }
}
