/*
 * Shown once an item has been stored in the cart. Each of its three buttons writes a fixed code
 * into result before dismissing, and the caller reads result after the dialog closes to decide the
 * next screen. The text shown is always the fixed message set in the constructor.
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
 * Shown after saving to the cart. result tells the caller which button closed the dialog: 0 for
 * the cart, 1 to add the same item, 2 to add another. It stays 0 when dismissed any other way,
 * such as with back.
 */
public class CartSavedDialog extends Dialog
{
    public int result = 0;
    public String message;

    public CartSavedDialog(Context context, String msg)
    {
        super(context);
        message = msg;
        // The fixed cart text replaces the msg argument, so whatever the caller passes is never
        // displayed.
        message = "장바구니에 저장되었습니다.";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_confirm_advanced_cart);

        TextView content = this.findViewById(R.id.txtContent);
        // The content view shows the fixed message, not the constructor's msg argument.
        content.setText(message);

        this.findViewById(R.id.btnCart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set again even though 0 is the default, so that a dismiss handler sees the cart
                // choice explicitly.
                result = 0;
                dismiss();
            }
        });

        this.findViewById(R.id.btnAddSame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value of 1 asks the caller to start another copy of the same product.
                result = 1;
                dismiss();
            }
        });

        this.findViewById(R.id.btnAddOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value of 2 asks the caller to start a different product.
                result = 2;
                dismiss();
            }
        });
    }
}
