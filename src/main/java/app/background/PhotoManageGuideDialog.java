/*
 * Full-screen help dialog whose image depends on bookType and whose buttons and image all close
 * it. btn_noSee and btnCancel also set noMoreShow. btnConfirm, a tap on the image or an outside
 * touch leave it false. A caller should read noMoreShow once the dialog has been dismissed.
 */
package app.background;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import fenralix.app.R;

/**
 * 앨범 편집화면 타입에 따라 도움말을 보여주고 《도움말 나타내지 않기》를 설정한다.
 */
public class PhotoManageGuideDialog extends Dialog{
    /**
     * Only ever changes from false to true, through btn_noSee or btnCancel.
     */
    public boolean noMoreShow = false;
    /**
     * Read only in onCreate, where an exact, case-sensitive match picks the help image.
     */
    public String bookType = "PhotoBook";

    public PhotoManageGuideDialog(Context context, String btype) {
        super(context);
        bookType = btype;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView adds content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dlg_photo_manage_guide);
        ImageView imgHelp = findViewById(R.id.imgHelp);

        // Any type other than "PhotoBook" or "GalriLio" leaves the layout's default image in
        // place; a null type throws here.
        if (bookType.equals("PhotoBook")) {
            imgHelp.setImageResource(R.drawable.guide_img04);
        } else if (bookType.equals("GalriLio")) {
            imgHelp.setImageResource(R.drawable.guide05);
        }

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The transparent window fills the screen and the guide image covers everything.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.btn_noSee).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                // Set right after dismiss() in the same handler, so the flag is true by the time
                // this click returns.
                noMoreShow = true;
            }
        });
        findViewById(R.id.imgHelp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                noMoreShow = true;
            }
        });
    }
}
