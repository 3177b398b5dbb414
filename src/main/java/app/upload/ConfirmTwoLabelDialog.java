/*
 * Shows a yes/no prompt with a message and two button captions given by the caller, and records
 * the answer in a public flag that the caller reads after the dialog closes. Both buttons dismiss
 * the dialog, but only the OK button sets confirmed. Touches outside the dialog do not close it.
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

public class ConfirmTwoLabelDialog extends Dialog {
    public String message;
    /**
     * Starts false, so closing by cancel or the back key leaves it false.
     */
    public boolean confirmed=false;
    public String okText;
    public String cancelText;

    public ConfirmTwoLabelDialog(Context context, String message, String okText, String cancelText) {
        super(context);
        this.message=message;
        this.okText=okText;
        this.cancelText=cancelText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        // The layout must be set before any findViewById call below, which would otherwise find no
        // views.
        setContentView(R.layout.dlg_confirm5);
        findViewById(R.id.txtCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.txtOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before dismiss, so a dismiss listener already sees true.
                confirmed=true;
                dismiss();
            }
        });
        ((TextView)findViewById(R.id.txtMsg)).setText(message);
        ((TextView)findViewById(R.id.txtCancel)).setText(cancelText);
        ((TextView)findViewById(R.id.txtOk)).setText(okText);
    }
}
