/*
 * Shows a titleless yes/no box with a message and two text buttons, and records the answer in
 * confirmed. The caller builds it with the message, may set okText and cancelText, and then shows
 * it. onCreate copies those fields into the layout once. Both buttons only dismiss, so the caller
 * reads confirmed from a dismiss listener.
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
 * Confirm dialog whose button labels can be overridden. confirmed is true only after OK.
 */
public class OkCancelDialog extends Dialog {
    public String cancelText="";
    public String okText="";
    /**
     * Only the OK handler sets this. A tap outside cannot close the dialog, but a back press
     * cancels it and leaves this false.
     */
    public boolean confirmed=false;
    public String message;

    public OkCancelDialog(Context context, String message) {
        super(context);
        this.message=message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With a transparent window background, only the shapes drawn by the layout are visible,
        // not the default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_confirm4);
        findViewById(R.id.txtCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves confirmed unchanged.
                dismiss();
            }
        });
        findViewById(R.id.txtOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is set before dismiss, so a dismiss listener already sees true.
                confirmed=true;
                dismiss();
            }
        });
        ((TextView)findViewById(R.id.txtMsg)).setText(message);
        // An empty string keeps the label from the layout. The labels must be set before show()
        // and must not be null.
        if(!cancelText.isEmpty()){
            ((TextView)findViewById(R.id.txtCancel)).setText(cancelText);
        }
        if(!okText.isEmpty()){
            ((TextView)findViewById(R.id.txtOk)).setText(okText);
        }
    }
}
