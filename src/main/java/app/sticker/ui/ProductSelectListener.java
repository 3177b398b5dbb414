/*
 * Grid-cell click handler. It reads the position the adapter stored as the view's tag and copies
 * that product's first item's xml attribute and its book_content text into the dialog. It then
 * marks the dialog confirmed and dismisses it.
 */
package app.sticker.ui;

import android.view.View;

public class ProductSelectListener implements View.OnClickListener {
    public final TransPhotoCardDialog dialog;
    public ProductSelectListener(TransPhotoCardDialog dialog) { this.dialog = dialog; }
    @Override public void onClick(View v) {
        int index = (int) v.getTag();
        dialog.selectedXml = dialog.products.get(index).coverItems.get(0).attrName;
        dialog.selectedContent = dialog.products.get(index).fontStyle;
        dialog.confirmed = true;
        dialog.dismiss();
    }
}
