/*
 * Shows the delivery information layout as an untitled dialog on a transparent window and records
 * which of its two buttons closed it, so the caller can read result after dismissal.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import fenralix.app.R;

public class DeliveryInfoDialog extends Dialog {

    /**
     * Stays 0 when the dialog closes any way other than the two buttons, such as a back press; 1
     * means the confirm button and 2 the close button.
     */
    public int result = 0;
    public DeliveryInfoDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dlg_info_order_delivery);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result = 1;
                dismiss();
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result = 2;
                dismiss();
            }
        });

    }
}
