/*
 * Serves two click actions through one class: kind 0 runs the product-making activity's back-press
 * handling, and any other kind dismisses a message dialog.
 */
package app.galrilio.ui;

import android.view.View;

import app.fcm.FCMMessageDialog;
import fenralix.app.galrilio.GalriLioMakeProductActivity;
import kotlin.jvm.internal.Intrinsics;

public final class DialogClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    /**
     * target must be of the type the kind selects, since onClick casts it: the activity for 0, the
     * dialog otherwise.
     */
    public DialogClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                GalriLioMakeProductActivity activity = (GalriLioMakeProductActivity) target;
                int defaultValue = GalriLioMakeProductActivity.DEFAULT_VALUE;
                activity.onBackPressed();
                break;
            default:
                FCMMessageDialog dialog = (FCMMessageDialog) target;
                int defaultValue1 = FCMMessageDialog.DEFAULT_VALUE;
                Intrinsics.checkNotNullParameter(dialog, "this$0");
                dialog.dismiss();
        }
    }
}
