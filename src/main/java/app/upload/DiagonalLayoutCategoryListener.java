/*
 * Passes a tab click to DiagonalLayoutDialog.selectCategory, using the index stored in the clicked
 * view's tag, so every tab can use the same listener type.
 */
package app.upload;

import android.view.View;

/** A category tab of the design dialog: its tag is the tab's index, which the dialog shows. */
public class DiagonalLayoutCategoryListener implements View.OnClickListener {
    public final DiagonalLayoutDialog dialog;

    public DiagonalLayoutCategoryListener(DiagonalLayoutDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The tag must be an Integer: any other type throws ClassCastException, and a null tag
        // throws on unboxing.
        dialog.selectCategory((Integer) view.getTag());
    }
}
