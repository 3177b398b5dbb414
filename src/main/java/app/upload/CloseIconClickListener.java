/*
 * One listener type serves two close buttons. The kind passed at construction decides whether a
 * click dismisses a ShippingGuideDialog or sends a back press to OutputMakeProductActivity.
 */
package app.upload;

import android.view.View;

import fenralix.app.output.OutputMakeProductActivity;

/**
 * Shared click handler; kind selects how target is cast, so target must match that kind or onClick
 * throws ClassCastException.
 */
public final class CloseIconClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Stored as Object and cast only when clicked, so a mismatch with kind surfaces at the first
     * click rather than at construction.
     */
    public final Object target;

    public CloseIconClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // kind 0 closes the shipping guide dialog, any other kind goes back in the product activity
        switch (this.kind) {
            case 0: {
                // With kind 0, target must be a ShippingGuideDialog.
                ((ShippingGuideDialog) this.target).dismiss();
                return;
            }
            default: {
                ((OutputMakeProductActivity) this.target).onBackPressed();
                return;
            }
        }
    }
}
