/*
 * Shows a message in a title-less dialog that closes itself after five seconds or when dismissed,
 * and sends an empty message to an optional Handler on closing, clearing that Handler afterwards
 * so later closes send nothing.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

public class InfoDialog extends Dialog {
    public String message;
    public Handler listener = null;

    public InfoDialog(Context context, String message, Handler listener) {
        super(context);
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        try {
            if (listener != null)
                listener.sendEmptyMessage(0);
            listener = null;
            super.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(true);

        setContentView(R.layout.dlg_showinfo);

        ((TextView)findViewById(R.id.txtContent)).setText(message);

        // The timeout stays queued after a manual dismissal; when it fires the listener is already
        // null, so it only calls dismiss again.
        timeoutHandler.sendEmptyMessageDelayed(0, 5000);
    }

    // closes the dialog automatically once the delay has passed
    public final Handler timeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (listener != null)
                listener.sendEmptyMessage(0);
            listener = null;
            dismiss();
            return true;
        }
    });
}
