/*
 * Renders the message string as HTML in the delivery layout's text view, so markup such as bold
 * text or anchors becomes styled spans that the user can read and tap.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

/**
 * Shows one message written in HTML, with its links clickable, and a confirm button that only
 * closes the dialog.
 */
public class HtmlMessageDialog extends Dialog {
    public String message;

    public HtmlMessageDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Uses the same layout as DeliveryMessageDialog, so both rely on the txtMsg and txtConfirm
        // views.
        setContentView(R.layout.dlg_delivery);

        TextView txtMsg = findViewById(R.id.txtMsg);
        txtMsg.setText(Html.fromHtml(message));
        // Without this movement method the link spans are drawn, but tapping them does nothing.
        txtMsg.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.txtConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing reports nothing back to the caller.
                dismiss();
            }
        });
    }
}
