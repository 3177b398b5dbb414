/*
 * Shows an upload error message in a title-less dialog sized to 90% of the given width, and
 * reports through fixRequested whether the user chose the fix button. The confirm button, the
 * close icon and the back key all dismiss without setting it. Callers read fixRequested after
 * dismissal to decide what to do next.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import fenralix.app.R;

public class UploadErrorDialog extends Dialog
{
    public String message = "";
    public boolean fixRequested = false;
    /**
     * Used as a pixel width, because it is scaled and assigned to the frame's layout params in
     * onCreate.
     */
    public int width;

    public UploadErrorDialog(Context context, String _msg, int w)
    {        
        super(context);
        // A null message is replaced by the empty string, so setText never gets null.
        if(_msg != null)
            message = _msg;
        width = w;
    }


    @Override
    public void onBackPressed()
    {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_upload_error);

        TextView tv = findViewById(R.id.tvContent);
        tv.setText(this.message);

        LinearLayout li = findViewById(R.id.liFrame);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)li.getLayoutParams();
        // The frame takes 90% of the given width, truncated; for example, 1080 gives 972 and 1001
        // gives 900.
        int dialogwidth = (int)((float)width * 0.9f);
        params.width = dialogwidth;
        li.setLayoutParams(params);

        this.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        this.findViewById(R.id.btnFixError).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismissing, so the flag is already true when any dismiss listener
                // runs.
                fixRequested = true;
                dismiss();
            }
        });
    }
}
