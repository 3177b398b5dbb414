/*
 * Opens a list picker over the owning DesignChangeDialog's category names and, when the picker
 * closes with a choice, stores the chosen index on the dialog, redraws the preview grid for that
 * category and updates the category label. The listener keeps only the dialog reference. The
 * dialog attaches it in its step 1, after categoryNames has been filled and only when that array
 * is non-empty.
 */
package app.calendar;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import fenralix.app.R;

public class CategoryPickerListener implements View.OnClickListener {
    public final DesignChangeDialog dialog;

    public CategoryPickerListener(DesignChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The picker opens with the current selection highlighted, and its result is read back
        // from its public fields once it is dismissed.
        final FontSizeDialog categoryDialog = new FontSizeDialog(dialog.getContext(), dialog.categoryNames, dialog.selectedCategoryIndex);
        categoryDialog.title = "카테고리 선택";
        categoryDialog.show();
        categoryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                FontSizeDialog result = (FontSizeDialog) d;
                // selected is false when the picker closes without a choice, so the dialog's state
                // and grid stay as they were.
                if (result.selected) {
                    dialog.selectedCategoryIndex = result.selectedIndex;
                    dialog.showCategory(dialog.selectedCategoryIndex);

                    // The bounds check guards only the label lookup, because showCategory has
                    // already run with the new index.
                    if (dialog.selectedCategoryIndex < dialog.categoryNames.length) {
                        TextView txtLabel = dialog.findViewById(R.id.txtCategory);
                        txtLabel.setText(dialog.categoryNames[dialog.selectedCategoryIndex]);
                    }
                }
            }
        });
    }
}
