/*
 * Click listener whose action depends on kind: 0 treats target as an ApparelMakeProductActivity
 * and calls its onBackPressed, and any other value treats target as a PrintSizeDialog and
 * dismisses it.
 */
package app.apparel.support;

import android.view.View;

import fenralix.app.apparel.ApparelMakeProductActivity;
import fenralix.app.apparel.BookData;

import app.upload.PrintSizeDialog;

public final class EditClickListener implements View.OnClickListener
{
    public final Object target;

    public final int kind;

    /**
     * The target must match the kind given here, or the cast in onClick throws ClassCastException.
     */
    public EditClickListener(Object view, int type) {
        kind = type;
        target = view;
    }

    @Override
    public final void onClick(View v) {
        switch(kind) {
            case 0: {
                final ApparelMakeProductActivity activity = (ApparelMakeProductActivity) target;

                BookData pageActivity = ApparelMakeProductActivity.sticker;
                activity.onBackPressed();

                break;
            }
            default: {
                final PrintSizeDialog dialog = (PrintSizeDialog)target;

                int index = PrintSizeDialog.DEFAULT_INDEX;

                dialog.dismiss();
                break;
            }
        }
    }
}
