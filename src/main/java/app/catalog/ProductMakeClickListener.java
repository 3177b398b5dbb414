/*
 * One click listener shared by two screens. kind 0 treats the target as a
 * GalriLioMakeProductActivity, and any other kind treats it as a CardMakeProductActivity. Either
 * way, the click calls that activity's onBackPressed.
 */
package app.catalog;

import android.view.View;

import app.model.OrderItem;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.galrilio.probook.GalriLioMakeProductActivity;
import fenralix.app.transparentphotocard.CardMakeProductActivity;

public final class ProductMakeClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ProductMakeClickListener(FenralixBaseActivity fenralixBaseActivity, int i) {
        this.kind = i;
        this.target = fenralixBaseActivity;
    }

    @Override
    public final void onClick(View view) {
        // kind must match the activity passed to the constructor. If they do not match, the cast
        // throws ClassCastException when the listener is clicked.
        switch (kind) {
            case 0:
                GalriLioMakeProductActivity activity = (GalriLioMakeProductActivity) this.target;
                int noResult = GalriLioMakeProductActivity.NO_RESULT;
                activity.onBackPressed();
                return;
            default:
                CardMakeProductActivity activity2 = (CardMakeProductActivity) this.target;
                OrderItem orderItem = CardMakeProductActivity.sharedInfo;
                activity2.onBackPressed();
                return;
        }
    }
}
