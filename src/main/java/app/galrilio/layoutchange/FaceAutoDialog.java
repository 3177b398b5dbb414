/*
 * Lets the user start face auto-edit for the current page or for all pages. Opening the dialog
 * resets designChanged and autoEditing. The current-page button restarts at image 0 with
 * runAutoEditStep(0). The all-pages button also rewinds to page 0, sets both flags that
 * AutoAdvanceHandler checks, fills the page counter and shows autoEditLayout before calling
 * runAutoEditStep(1).
 */
package app.galrilio.layoutchange;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.render.AppUtils;
import fenralix.app.R;
import fenralix.app.olddicabook.GalriLioEditActivity;

/**
 * Face auto-detection mode selection dialog: current page / all pages
 */
public class FaceAutoDialog extends Dialog {
    public Context context;
    public GalriLioEditActivity editActivity;
    public int showMode;

    public FaceAutoDialog(Context context, GalriLioEditActivity activity, int showMode) {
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
        // Resetting here keeps a previous run's flags from making AutoAdvanceHandler continue into
        // later pages.
        editActivity.designChanged = false;
        editActivity.autoEditing = false;
        // Only mode 0 shows the guide text. Other modes hide the again button and leave
        // txtDescription at its layout default.
        if (showMode == 0) {
            findViewById(R.id.txtDescription).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAgainShow).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnAgainShow).setVisibility(View.GONE);
        }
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
                editActivity.processedCount = 0;
                editActivity.runAutoEditStep(0);
            }
        });
        findViewById(R.id.btnAllPage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Both indices must be zero before runAutoEditStep(1), so the run starts at the
                // first image of the first page.
                editActivity.currentPage = 0;
                editActivity.processedCount = 0;
                editActivity.autoEditing = true;
                editActivity.autoEditStopped = true;
                // With 12 pages, the counter reads "/12)" and the page label reads "1".
                editActivity.pageCountText.setText("/" + GalriLioEditActivity.pages.size() + ")");
                editActivity.autoEditPageText.setText(String.valueOf(editActivity.currentPage + 1));
                editActivity.autoEditLayout.setVisibility(View.VISIBLE);
                editActivity.runAutoEditStep(1);
            }
        });
        findViewById(R.id.btnAgainShow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores 1 under galrilio_autoedit_guide before closing.
                AppUtils.setPrefInt(context, "galrilio_autoedit_guide", 1);
                dismiss();
            }
        });
    }
}
