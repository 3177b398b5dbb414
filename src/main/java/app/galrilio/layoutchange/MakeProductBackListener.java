/*
 * Click listener that forwards a view click to the product activity's onBackPressed, so the button
 * acts like the system back key.
 */
package app.galrilio.layoutchange;

import android.view.View;

import fenralix.app.olddicabook.GalriLioMakeProductActivity;

/**
 * 뒤로 가기 → onBackPressed()
 */
public final class MakeProductBackListener implements View.OnClickListener {
    public final GalriLioMakeProductActivity activity;

    public MakeProductBackListener(GalriLioMakeProductActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.onBackPressed();
    }
}
