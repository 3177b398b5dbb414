/*
 * Shows one auto-edit candidate photo with its detected face boxes and asks whether to apply the
 * change. Yes marks the image at the activity's currentPage and processedCount as loaded and
 * modified. No skips that image. Either answer then increments processedCount and calls
 * runAutoEditStep with the advanceMode given at construction, so the activity drives the next
 * step. Drawing is deferred to redrawHandler, which polls every 100 ms until the image view has a
 * height.
 */
package app.galrilio.layoutchange;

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

import app.galrilio.ui.PageImage;
import app.model.Bounds;
import app.model.PageSpec;
import app.render.AppUtils;
import fenralix.app.R;
import fenralix.app.galrilio.PageLayout;
import fenralix.app.olddicabook.GalriLioEditActivity;

/**
 * Face detection confirmation dialog - shows detected face with apply option
 */
public class FaceAutoAlertDialog extends Dialog {
    public GalriLioEditActivity editActivity;
    /**
     * Passed unchanged to runAutoEditStep after either answer; FaceAutoDialog starts with 0 for
     * the current page and 1 for all pages.
     */
    public int advanceMode;
    public CheckBox applyAllCheck;
    public ImageView photoView;
    /**
     * Read only by redrawHandler, for the bitmap path and for the filter whose coordinates are
     * drawn.
     */
    public PageImage pageInfo;

    public FaceAutoAlertDialog(Context context, GalriLioEditActivity activity, PageImage photoItem, int advanceMode) {
        super(context);
        this.editActivity = activity;
        this.pageInfo = photoItem;
        this.advanceMode = advanceMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background define the visible
        // dialog shape.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_face_auto_alert);
        photoView = findViewById(R.id.imagePhoto);
        applyAllCheck = findViewById(R.id.chkApplyAll);
        findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first keeps this dialog from staying on screen while runAutoEditStep
                // continues the run.
                dismiss();
                if (applyAllCheck.isChecked()) {
                    // FaceAutoDialog resets designChanged to false when it opens, so this flag
                    // reflects only the current run.
                    editActivity.designChanged = true;
                }
                // Mark the current photo as changed
                PageLayout pageLayout = GalriLioEditActivity.pages.get(editActivity.currentPage);
                PageImage photoItem = pageLayout.images.get(editActivity.processedCount);
                // Only an image not yet loaded is changed. The same object is written back to both
                // the layout list and galriLio.pageImageGrid so they stay in step. anchorIndex -1
                // clears the cell index that PhotoCellClickListener sets on a click.
                if (!photoItem.loaded) {
                    photoItem.loaded = true;
                    photoItem.modifiedFlag = true;
                    pageLayout.images.set(editActivity.processedCount, photoItem);
                    editActivity.galriLio.pageImageGrid.get(editActivity.currentPage).set(editActivity.processedCount, photoItem);
                    pageLayout.anchorIndex = -1;
                }
                // Advancing by one makes the next runAutoEditStep look at the following image on
                // the page.
                editActivity.processedCount++;
                editActivity.runAutoEditStep(advanceMode);
            }
        });
        findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                editActivity.processedCount++;
                editActivity.runAutoEditStep(advanceMode);
            }
        });
        // Posted after setContentView, so photoView is already bound when the first message
        // arrives.
        redrawHandler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Draws the photo with the face boxes once the image view has been laid out,
     * otherwise retries after 100 ms
     */
    public Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Height is zero until layout completes. The bitmap is scaled to the view height with
            // its aspect kept: a 4:3 bitmap in a 300 px tall view becomes 400x300.
            if (photoView.getHeight() > 0) {
                Bitmap bitmap = AppUtils.loadBitmapRotated(pageInfo.name, 512, pageInfo.type2);
                float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        (int) (ratio * photoView.getHeight()),
                        photoView.getHeight(),
                        false);
                // filter.top is treated as the reference height of the face coordinates; for
                // example, top 1000 and a view height of 300 give a scale of 0.3.
                float scale = (float) photoView.getHeight() / pageInfo.filter.top;
                Paint yellowPaint = new Paint();
                yellowPaint.setColor(Color.YELLOW);
                yellowPaint.setStyle(Paint.Style.STROKE);
                yellowPaint.setStrokeWidth(5.0f);
                Paint redPaint = new Paint();
                redPaint.setColor(Color.RED);
                redPaint.setStyle(Paint.Style.STROKE);
                redPaint.setStrokeWidth(5.0f);
                Canvas canvas = new Canvas(scaledBitmap);
                for (int i = 0; i < pageInfo.filter.items.size(); i++) {
                    Bounds faceRect = pageInfo.filter.items.get(i);
                    // Each Bounds holds an origin in left/top and a size in right/bottom, since
                    // the far corner is left+right and top+bottom. For example, left 100 and right
                    // 50 at scale 0.3 span x 30 to 45.
                    canvas.drawRect(
                            faceRect.left * scale,
                            faceRect.top * scale,
                            (faceRect.left + faceRect.right) * scale,
                            (faceRect.top + faceRect.bottom) * scale,
                            yellowPaint);
                }
                // The red box takes its left/top corner from the filter's width/height and its
                // right/bottom corner from rotation/alpha, scaled directly with no origin added.
                PageSpec bounds = pageInfo.filter;
                canvas.drawRect(bounds.width * scale, bounds.height * scale,
                        bounds.rotation * scale, bounds.alpha * scale, redPaint);
                photoView.setImageBitmap(scaledBitmap);
            } else {
                // The view is not laid out yet, so drawing is retried in 100 ms.
                redrawHandler.sendEmptyMessageDelayed(0, 100L);
            }
        }
    };
}
