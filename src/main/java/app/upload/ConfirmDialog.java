package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.catalog3.PhotoFrameCatalog;
import fenralix.app.R;

/**
 * Yes/no dialog: confirmed (also yesClicked) is true only after OK. Made without a message it
 * asks to download the photo frame data, and OK downloads it (new PhotoFrameCatalog) before the
 * dialog closes, so the caller can open the frame screen.
 */
public class ConfirmDialog extends Dialog {
    public boolean confirmed = false;
    public boolean yesClicked = false;
    public String message;
    private final boolean frameDownload;

    public ConfirmDialog(Context context) {
        super(context);
        this.message = "사진틀 정보를 내려받아야 합니다.\n지금 내려받으시겠습니까?";
        this.frameDownload = true;
    }

    public ConfirmDialog(Context context, String message) {
        super(context);
        this.message = message;
        this.frameDownload = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_confirm4);
        ((TextView) findViewById(R.id.txtMsg)).setText(message);
        findViewById(R.id.txtCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.txtOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmed = true;
                yesClicked = true;
                if (!frameDownload) {
                    dismiss();
                    return;
                }
                view.setEnabled(false);
                final Context context = getContext();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new PhotoFrameCatalog(context);
                        findViewById(R.id.txtOk).post(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
