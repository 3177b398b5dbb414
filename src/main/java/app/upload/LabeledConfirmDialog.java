/*
 * Asks a yes/no question with a message and button labels chosen by the caller. Confirm sets
 * confirmed before it dismisses, so anything that runs on dismissal already sees true. Cancel, the
 * back key, and a dialog that was never shown all leave it false.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import fenralix.app.R;

/**
 * Confirm/cancel dialog with caller-supplied texts; confirmed is true only after the confirm
 * button.
 */
public class LabeledConfirmDialog extends Dialog {
    public boolean confirmed = false;

    public String content;
    /**
     * The constructor always replaces these defaults; a null label leaves its button without text,
     * because TextView treats null as empty.
     */
    public String confirmText = "";
    public String cancelText = "";

    /**
     * All three strings are stored as given and applied only in onCreate.
     */
    public LabeledConfirmDialog(Context context, String content, String confirmText, String cancelText) {
        super(context);
        this.content = content;
        this.confirmText = confirmText;
        this.cancelText = cancelText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Outside taps are ignored, so only the two buttons or the back key close the dialog; back
        // leaves confirmed false.
        setCanceledOnTouchOutside(false);

        // Button and content texts are applied after setContentView, because the views do not
        // exist before it.
        setContentView(R.layout.dlg_confirm);
        ((Button)findViewById(R.id.btnConfirm)).setText(confirmText);
        ((Button)findViewById(R.id.btnCancel)).setText(cancelText);

        ((TextView)findViewById(R.id.txtContent)).setText(content);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses, so confirmed keeps whatever value it already had, which
                // is false unless confirm ran earlier.
                dismiss();
            }
        });
    }
}
