/*
 * Shows the dialog that starts face auto-editing and lets the user choose the current page or all
 * pages, for whichever calendar edit activity, portrait or landscape, was passed in. Opening it
 * first clears the activity's overlap and auto-edit flags, so closing it without a choice leaves
 * auto-editing off. Current page restarts the photo index and calls onAutoEditStep(0). All pages
 * rewinds to the first page, sets both auto-edit flags, fills the page counter and shows the
 * auto-edit top layout before calling onAutoEditStep(1). The page handlers in this package move to
 * the next page only while both flags stay set.
 */
package app.calendar.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.render.AppUtils;

import fenralix.app.R;
import fenralix.app.newcalendar.CalendarEditActivity;
import fenralix.app.newcalendar.CalendarEditLandscapeActivity;

public class CalendarPageChoiceDialog extends Dialog {
    public Context context;
    public CalendarEditActivity editActivity;
    public CalendarEditLandscapeActivity landscapeActivity;
    public int mode;

    public CalendarPageChoiceDialog(Context context2, CalendarEditActivity editActivity2, CalendarEditLandscapeActivity landscapeActivity2, int mode2) {
        super(context2);
        this.context = context2;
        this.editActivity = editActivity2;
        this.landscapeActivity = landscapeActivity2;
        this.mode = mode2;
    }

    @Override // android.app.Dialog
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_face_auto);
        // These resets run on every open, before any button is pressed, so state left by an
        // earlier run does not carry over.
        if (this.editActivity != null) {
            this.editActivity.photoOverlap = false;
            this.editActivity.autoEditActive = false;
        }
        if (this.landscapeActivity != null) {
            this.landscapeActivity.allowOverlap = false;
            this.landscapeActivity.faceAutoEdit = false;
        }
        // Mode 0 shows the description and the "don't show again" button, and any other mode hides
        // that button.
        if (this.mode == 0) {
            findViewById(R.id.txtDescription).setVisibility(View.VISIBLE);
        }
        (this.mode == 0 ? findViewById(R.id.btnAgainShow) : findViewById(R.id.btnAgainShow)).setVisibility(this.mode == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                CalendarPageChoiceDialog.this.dismiss();
            }
        });
        findViewById(R.id.btnCurrentPage).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                CalendarPageChoiceDialog.this.dismiss();
                if (CalendarPageChoiceDialog.this.editActivity != null) {
                    // Only the photo index is reset; currentPage stays put and the auto-edit flags
                    // stay off from onCreate, so the page handlers go straight to showAutoEditDone
                    // instead of moving to another page.
                    CalendarPageChoiceDialog.this.editActivity.autoEditPage = 0;
                    CalendarPageChoiceDialog.this.editActivity.onAutoEditStep(0);
                }
                if (CalendarPageChoiceDialog.this.landscapeActivity != null) {
                    CalendarPageChoiceDialog.this.landscapeActivity.faceAutoIndex = 0;
                    CalendarPageChoiceDialog.this.landscapeActivity.onAutoEditStep(0);
                }
            }
        });
        findViewById(R.id.btnAllPage).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                CalendarPageChoiceDialog.this.dismiss();
                if (CalendarPageChoiceDialog.this.editActivity != null) {
                    // Starts from page 0 and photo 0, whatever page the user was on.
                    CalendarPageChoiceDialog.this.editActivity.currentPage = 0;
                    CalendarPageChoiceDialog.this.editActivity.autoEditPage = 0;
                    // CalendarEditHandler needs autoEditActive and autoEditBusy both true to move
                    // on to the next page.
                    CalendarPageChoiceDialog.this.editActivity.autoEditActive = true;
                    CalendarPageChoiceDialog.this.editActivity.autoEditBusy = true;
                    // Builds the total part of the counter, so 12 pages give "/12)", while
                    // autoEditPageText holds the current page number, 1 here.
                    CalendarPageChoiceDialog.this.editActivity.pageCountText.setText(new StringBuilder("/").append(String.valueOf(CalendarEditActivity.pages.size())).append(")").toString());
                    CalendarPageChoiceDialog.this.editActivity.autoEditPageText.setText(String.valueOf(CalendarPageChoiceDialog.this.editActivity.currentPage + 1));
                    CalendarPageChoiceDialog.this.editActivity.autoEditTopLayout.setVisibility(View.VISIBLE);
                    CalendarPageChoiceDialog.this.editActivity.onAutoEditStep(1);
                }
                if (CalendarPageChoiceDialog.this.landscapeActivity != null) {
                    // Landscape counterpart: faceAutoEdit and faceAutoActive are the pair
                    // CalendarEditLandscapeHandler checks, and lblPages and lblAutoEdit hold the
                    // total and the current page.
                    CalendarPageChoiceDialog.this.landscapeActivity.pageNo = 0;
                    CalendarPageChoiceDialog.this.landscapeActivity.faceAutoIndex = 0;
                    CalendarPageChoiceDialog.this.landscapeActivity.faceAutoEdit = true;
                    CalendarPageChoiceDialog.this.landscapeActivity.faceAutoActive = true;
                    CalendarPageChoiceDialog.this.landscapeActivity.lblPages.setText(new StringBuilder("/").append(String.valueOf(CalendarEditLandscapeActivity.pages.size())).append(")").toString());
                    CalendarPageChoiceDialog.this.landscapeActivity.lblAutoEdit.setText(String.valueOf(CalendarPageChoiceDialog.this.landscapeActivity.pageNo + 1));
                    CalendarPageChoiceDialog.this.landscapeActivity.layoutAutoEdit.setVisibility(View.VISIBLE);
                    CalendarPageChoiceDialog.this.landscapeActivity.onAutoEditStep(1);
                }
            }
        });
        findViewById(R.id.btnAgainShow).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Stores 1 under the guide preference key and closes without starting any
                // auto-edit, so the activity flags stay off from onCreate.
                AppUtils.setPrefInt(CalendarPageChoiceDialog.this.context, "galrilio_calendar_guide", 1);
                CalendarPageChoiceDialog.this.dismiss();
            }
        });
    }
}
