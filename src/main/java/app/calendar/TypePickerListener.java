/*
 * Opens a picker over the dialog's type labels. When the picker closes with a choice, it maps the
 * chosen index to typeCode, updates the type label and redraws the current category so the
 * previews follow the new page kind. The dialog attaches it only when typeLabels has two entries,
 * which happens for types 8 and 9.
 */
package app.calendar;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import fenralix.app.R;

public class TypePickerListener implements View.OnClickListener {
    public final DesignChangeDialog dialog;

    public TypePickerListener(DesignChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        final FontSizeDialog typeDialog = new FontSizeDialog(dialog.getContext(), dialog.typeLabels, dialog.selectedTypeIndex);
        typeDialog.title = "달력 선택";
        typeDialog.show();
        typeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                FontSizeDialog result = (FontSizeDialog) d;
                if (result.selected) {
                    dialog.selectedTypeIndex = result.selectedIndex;
                    TextView txtLabel;
                    // Index 1 is the second label and maps to type 9. Any other index maps to 8,
                    // matching the order in which step 1 fills typeLabels.
                    if (dialog.selectedTypeIndex == 1) {
                        dialog.typeCode = 9;
                        txtLabel = dialog.findViewById(R.id.txtType);
                        txtLabel.setText("대달력");
                    } else {
                        dialog.typeCode = 8;
                        txtLabel = dialog.findViewById(R.id.txtType);
                        txtLabel.setText("소달력");
                    }
                }
                // The grid is redrawn on every dismissal, even with no selection, in which case it
                // shows the same category and type again.
                dialog.showCategory(dialog.selectedCategoryIndex);
            }
        });
    }
}
