/*
 * Loading dialog with a transparent background that the user cannot cancel. It plays the raw
 * loading_icon resource in its image view through the image request manager.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import fenralix.app.R;

public class WaitingDialog extends Dialog {
    public WaitingDialog(Context context) {
        super(context, R.style.NpTheme_Light);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dlg_waiting);

        ImageView img = findViewById(R.id.imgLoading);
        imagetarget.ImageViewTarget imageViewTarget = new imagetarget.ImageViewTarget(img);
        imagerequest.ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(imageViewTarget);
        // With cancel turned off, the back key cannot close the dialog, so whoever shows it must
        // call dismiss when the work ends.
        this.setCancelable(false);
    }
}
