/*
 * Lets the user start automatic face editing in PhotoBookEditActivity for the current page or for
 * every page, by setting the activity's fields and then calling autoEditPage with 0 or 1. Each
 * button dismisses first and then drives the activity, so editing starts after the dialog is gone.
 * In mode 0 a "don't show again" button stores 1 under the guide preference and closes.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.render.AppUtils;
import fenralix.app.R;
import fenralix.app.newphotobook.PhotoBookEditActivity;

/**
 * Choice of the photo book's automatic face crop: the current page or all pages. Mode 0 is the
 * guide shown when the editor opens (with "don't show again"); other modes come from the face
 * button.
 */
public class FaceAutoDialog extends Dialog {
    public Context context;
    public PhotoBookEditActivity editActivity;
    public int showMode;

    /**
     * The activity is held so the buttons can write its public fields directly; showMode is only
     * read in onCreate.
     */
    public FaceAutoDialog(Context context, PhotoBookEditActivity activity, int showMode) {
        super(context);
        this.context = context;
        this.editActivity = activity;
        this.showMode = showMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_face_auto);
        // Mode 0 shows the description and the don't-show-again button; any other mode hides only
        // that button and leaves the description as the layout defines it.
        if (showMode == 0) {
            findViewById(R.id.txtDescription).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAgainShow).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnAgainShow).setVisibility(View.GONE);
        }
        // Closing with the icon starts no editing and leaves the preference unchanged.
        findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btnCurrentPage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // One page: start at its first photo, not running through the book.
                editActivity.getAutoFlag = false;
                // dlIndex is reset on both paths, so every run starts from the first photo.
                editActivity.dlIndex = 0;
                editActivity.autoEditPage(0);
            }
        });
        findViewById(R.id.btnAllPage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // All pages: from the first page, the page flip handler moves on page by page.
                editActivity.currentPage = 0;
                editActivity.dlIndex = 0;
                editActivity.getAutoFlag = true;
                editActivity.canAutoEdit = true;
                // Shows the page total, e.g. "/24)" for 24 pages, next to the current page number
                // set below as currentPage + 1, which is "1".
                editActivity.txt_page_count.setText("/" + PhotoBookEditActivity.pageList.size() + ")");
                editActivity.autoEditTitle.setText(String.valueOf(editActivity.currentPage + 1));
                editActivity.autoEditLayout.setVisibility(View.VISIBLE);
                // Unlike the single-page path, autoEditPage gets 1 here, after the progress views
                // have been made visible.
                editActivity.autoEditPage(1);
            }
        });
        findViewById(R.id.btnAgainShow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores 1 under "photobook_autoedit_guide" and closes without starting any
                // editing.
                AppUtils.setPrefInt(context, "photobook_autoedit_guide", 1);
                dismiss();
            }
        });
    }
}
