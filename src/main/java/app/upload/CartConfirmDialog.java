/*
 * Shows the given message with three buttons. Cancel only dismisses. OK sets confirmed, and the
 * cart button also sets OpenCart. The caller reads both flags after the dialog closes.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

/**
 * Asks to confirm a step about the cart (leaving an unfinished product, storing it). OK sets
 * confirmed; the cart button sets OpenCart too, so the caller opens the cart.
 */
public class CartConfirmDialog extends Dialog {
    public boolean confirmed = false;
    public boolean OpenCart = false;
    public String message;

    public CartConfirmDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A tap outside does not close the dialog, but back still cancels it, and then both flags
        // stay false just as with Cancel.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_cart_confirm);
        ((TextView) findViewById(R.id.txtMsg)).setText(message);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags stay false, so the caller takes no step.
                dismiss();
            }
        });
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });
        findViewById(R.id.btnCart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are set before dismiss, so a dismiss handler sees the cart request
                // together with the confirmation.
                confirmed = true;
                OpenCart = true;
                dismiss();
            }
        });
    }
}
