/*
 * Shows a dialog that previews one auto-edited photo with its detected boxes drawn on it and asks
 * whether to keep the result, then hands control back to whichever calendar edit activity was
 * passed in. A Handler polls every 100 ms until the image view has been laid out, then loads the
 * photo, scales it to the view height and draws yellow face boxes and a red body box from the
 * photo's history. Yes marks the photo cropped and edited in the activity's page and product
 * lists, while No leaves it unchanged. Both answers advance the activity's photo index and call
 * its onAutoEditStep with the stored step.
 */
package app.calendar.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.model.Bounds;
import app.model.PageSpec;
import app.render.AppUtils;

import fenralix.app.R;
import fenralix.app.newcalendar.CalendarEditActivity;
import fenralix.app.newcalendar.CalendarEditLandscapeActivity;
import fenralix.app.newcalendar.CalendarPage;

public class CalendarAutoAlertDialog extends Dialog {
    /**
     * Photo under review; its filePath, exifRotation and history feed the preview.
     */
    public PhotoEdit info;
    public CalendarEditActivity editActivity;
    public CalendarEditLandscapeActivity landscapeActivity;
    /**
     * Passed unchanged to onAutoEditStep after either answer.
     */
    public int step;
    public CheckBox applyAllCheck;
    public ImageView photoView;
    public Handler handler = new Handler() {

        // The message content is ignored: each message is a draw-or-retry tick that reads only the
        // view height and info.
        public void handleMessage(Message msg) {
            // 이미지 뷰 높이가 정해질 때까지 100ms 간격으로 다시 시도
            if (CalendarAutoAlertDialog.this.photoView.getHeight() > 0) {
                Bitmap source = AppUtils.loadBitmapRotated(CalendarAutoAlertDialog.this.info.filePath, 512, CalendarAutoAlertDialog.this.info.exifRotation);
                int scaleHeight = CalendarAutoAlertDialog.this.photoView.getHeight();
                // Scales to the view height and keeps the aspect ratio: a 400x300 source with a
                // 600 px view becomes 800x600.
                Bitmap bitmap = Bitmap.createScaledBitmap(source, (int) ((((float) source.getWidth()) / ((float) source.getHeight())) * ((float) scaleHeight)), scaleHeight, false);
                // Boxes are stored in a space whose height is history.top, so each coordinate is
                // multiplied by this ratio; with a 600 px view and a top of 1200, rate is 0.5 and
                // an edge at 100 lands at 50.
                float rate = ((float) scaleHeight) / CalendarAutoAlertDialog.this.info.history.top;
                Paint facePaint = new Paint();
                // Opaque yellow, used for the face boxes.
                facePaint.setColor(Color.YELLOW);
                facePaint.setStyle(Paint.Style.STROKE);
                facePaint.setStrokeWidth(5.0f);
                Paint bodyPaint = new Paint();
                // Opaque red, used for the body box.
                bodyPaint.setColor(Color.RED);
                bodyPaint.setStyle(Paint.Style.STROKE);
                bodyPaint.setStrokeWidth(5.0f);
                Canvas canvas = new Canvas(bitmap);
                for (int i = 0; i < CalendarAutoAlertDialog.this.info.history.items.size(); i++) {
                    Bounds item = CalendarAutoAlertDialog.this.info.history.items.get(i);
                    // Bounds right and bottom are added to left and top, so they act as width and
                    // height: left 10 and right 20 at rate 2 give a box from 20 to 60.
                    canvas.drawRect(item.left * rate, item.top * rate, (item.left + item.right) * rate, (item.top + item.bottom) * rate, facePaint);
                }
                PageSpec bodyInfo = CalendarAutoAlertDialog.this.info.history;
                // The body box takes the history's width, height, rotation and alpha fields as
                // left, top, right and bottom, each scaled by the same rate as the face boxes.
                canvas.drawRect(bodyInfo.width * rate, bodyInfo.height * rate, bodyInfo.rotation * rate, bodyInfo.alpha * rate, bodyPaint);
                CalendarAutoAlertDialog.this.photoView.setImageBitmap(bitmap);
                return;
            }
            CalendarAutoAlertDialog.this.handler.sendEmptyMessageDelayed(0, 100);
        }
    };

    /**
     * Either activity may be null; each button acts only on the non-null ones, and if both are
     * set, both are advanced.
     */
    public CalendarAutoAlertDialog(Context context, CalendarEditActivity editActivity2, CalendarEditLandscapeActivity landscapeActivity2, PhotoEdit info2, int step2) {
        super(context);
        this.editActivity = editActivity2;
        this.landscapeActivity = landscapeActivity2;
        this.info = info2;
        this.step = step2;
    }

    @Override // android.app.Dialog
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_face_auto_alert);
        this.photoView = findViewById(R.id.imagePhoto);
        this.applyAllCheck = findViewById(R.id.chkApplyAll);
        findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                CalendarAutoAlertDialog.this.dismiss();
            }
        });
        findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                CalendarAutoAlertDialog.this.dismiss();
                if (CalendarAutoAlertDialog.this.editActivity != null) {
                    // Apply-all only ever sets photoOverlap here; it goes back to false when
                    // CalendarPageChoiceDialog opens.
                    if (CalendarAutoAlertDialog.this.applyAllCheck.isChecked()) {
                        CalendarAutoAlertDialog.this.editActivity.photoOverlap = true;
                    }
                    CalendarEditActivity editActivity = CalendarAutoAlertDialog.this.editActivity;
                    CalendarPage page = CalendarEditActivity.pages.get(editActivity.currentPage);
                    PhotoEdit info = page.photos.get(editActivity.autoEditPage);
                    // Photos already cropped are left alone; otherwise the flags are set, the
                    // photo list is written back to both the page and the product's group for the
                    // current page, and the page's pageId is set to -1.
                    if (!info.cropped) {
                        info.cropped = true;
                        info.edited = true;
                        page.photos.set(editActivity.autoEditPage, info);
                        editActivity.product.photoGroups.set(editActivity.currentPage, page.photos);
                        page.pageId = -1;
                    }
                    // Advances to the next photo whether or not this one was updated.
                    CalendarAutoAlertDialog.this.editActivity.autoEditPage++;
                    CalendarAutoAlertDialog.this.editActivity.onAutoEditStep(CalendarAutoAlertDialog.this.step);
                }
                // The landscape path mirrors the portrait one, with allowOverlap, pageNo and
                // faceAutoIndex in place of photoOverlap, currentPage and autoEditPage.
                if (CalendarAutoAlertDialog.this.landscapeActivity != null) {
                    if (CalendarAutoAlertDialog.this.applyAllCheck.isChecked()) {
                        CalendarAutoAlertDialog.this.landscapeActivity.allowOverlap = true;
                    }
                    CalendarEditLandscapeActivity landscapeActivity = CalendarAutoAlertDialog.this.landscapeActivity;
                    CalendarPage page2 = CalendarEditLandscapeActivity.pages.get(landscapeActivity.pageNo);
                    PhotoEdit info2 = page2.photos.get(landscapeActivity.faceAutoIndex);
                    if (!info2.cropped) {
                        info2.cropped = true;
                        info2.edited = true;
                        page2.photos.set(landscapeActivity.faceAutoIndex, info2);
                        landscapeActivity.calendar.photoGroups.set(landscapeActivity.pageNo, page2.photos);
                        page2.pageId = -1;
                    }
                    CalendarAutoAlertDialog.this.landscapeActivity.faceAutoIndex++;
                    CalendarAutoAlertDialog.this.landscapeActivity.onAutoEditStep(CalendarAutoAlertDialog.this.step);
                }
            }
        });
        // No keeps the photo as it is and only advances the index, so the same onAutoEditStep call
        // follows as for Yes.
        findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                CalendarAutoAlertDialog.this.dismiss();
                if (CalendarAutoAlertDialog.this.editActivity != null) {
                    CalendarAutoAlertDialog.this.editActivity.autoEditPage++;
                    CalendarAutoAlertDialog.this.editActivity.onAutoEditStep(CalendarAutoAlertDialog.this.step);
                }
                if (CalendarAutoAlertDialog.this.landscapeActivity != null) {
                    CalendarAutoAlertDialog.this.landscapeActivity.faceAutoIndex++;
                    CalendarAutoAlertDialog.this.landscapeActivity.onAutoEditStep(CalendarAutoAlertDialog.this.step);
                }
            }
        });
        // Sent last, after photoView has been looked up, because handleMessage reads photoView on
        // its first tick.
        this.handler.sendEmptyMessageDelayed(0, 100);
    }
}
