/*
 * A two-button prompt that always shows its fixed save-and-move text. Confirm sets confirmed and
 * closes it, while cancel, back or an outside tap leave it false. The caller reads the flag after
 * the dialog closes.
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
 * Cart prompt; confirmed is true only after the confirm button is pressed.
 */
public class CartMoveConfirmDialog extends Dialog {

    public boolean confirmed = false;
    public String message;

    public CartMoveConfirmDialog(Context context, String message) {
        super(context);
        this.message = message;
        // The message argument is overwritten, so the fixed text is always shown.
        this.message = "저장되었습니다.\n장바구니로 이동할까요?";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dlg_confirm_cart);
        ((TextView)findViewById(R.id.txtContent)).setText(message);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                // confirmed is set before dismiss, so a dismiss handler already sees true.
                dismiss();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing without confirming leaves confirmed false, and the caller stays where it
                // is.
                dismiss();
            }
        });
    }
}
