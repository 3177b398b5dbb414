/*
 * Handles a tap on a layout category tab of PhotobookLayoutDialog. It highlights the tapped tab,
 * resets each other tab in the dialog's categoryLayout to black text with a hidden underline, then
 * clears the thumbnail list and refills it through addLayoutThumbnails.
 */
package app.galrilio.layoutchange;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.printpreview.ViewUtils;

import fenralix.app.R;

//Listener when layout category of photobook is clicked.
public class PhotobookCategoryClickListener implements View.OnClickListener{

    public final PhotobookLayoutDialog dialog;

    public PhotobookCategoryClickListener(PhotobookLayoutDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The tag is the index into layoutData.groups that renderHandler stored on the tab, and it
        // is used both for the reset loop and for the thumbnails.
        int p = (int)v.getTag();
        RelativeLayout categoryLine;
        TextView txtCategoryName = v.findViewById(R.id.txtCategoryName);
        categoryLine = (RelativeLayout)ViewUtils.setColorAndFindView("#f04124", txtCategoryName, v, R.id.layoutSelect);
        categoryLine.setVisibility(View.VISIBLE);
        for(int i = 0; i < dialog.categoryLayout.getChildCount(); i ++){
            if(i != p){
                View categoryView = dialog.categoryLayout.getChildAt(i);
                txtCategoryName = categoryView.findViewById(R.id.txtCategoryName);
                categoryLine = (RelativeLayout)ViewUtils.setColorAndFindView("#000000", txtCategoryName, categoryView, R.id.layoutSelect);
                categoryLine.setVisibility(View.INVISIBLE);
            }
        }
        dialog.layoutListView.removeAllViews();
        dialog.addLayoutThumbnails(p);
    }
}
