/*
 * Asks whether to change one photo item in the photobook editor while it shows that photo with
 * rectangles drawn over it. On either answer it moves the editor on by incrementing its dlIndex
 * and calling autoEditPage with the stored position. Yes also sets the flipped and mirrored flags
 * on the current page item once and writes the item back to both the page list and the config's
 * item group. The checked box sets the editor's autoEditFlag. The preview comes from a Handler
 * that tries again every 100 ms until the image view has a height.
 */
package app.upload;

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

import fenralix.app.R;
import fenralix.app.newphotobook.PhotoBookEditActivity;
import fenralix.app.newphotobook.PhotoBookPage;
import app.model.Bounds;
import app.model.PlacedImage;
import app.render.AppUtils;

public class FaceAutoAlertDialog extends Dialog {
    public PhotoBookEditActivity editActivity;
    public CheckBox applyAllCheck;
    public ImageView photoView;
    /**
     * A Handler built with no arguments is bound to the looper of the thread that constructs the
     * dialog, so the redraw runs on that thread.
     */
    public Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int viewHeight = FaceAutoAlertDialog.this.photoView.getHeight();
            // Before layout the view height is 0, so the drawing is skipped and retried 100 ms
            // later.
            if (viewHeight > 0) {
                PlacedImage item = FaceAutoAlertDialog.this.photo;
                Bitmap bitmap = AppUtils.loadBitmapRotated(item.filePath, 512, item.mode);
                // The width keeps the bitmap's aspect ratio at the view's height. For example, a
                // 512x384 bitmap shown at height 600 gives 512/384 × 600 = 800.
                int viewWidth = (int) ((((float) bitmap.getWidth()) / ((float) bitmap.getHeight())) * ((float) viewHeight));
                bitmap = Bitmap.createScaledBitmap(bitmap, viewWidth, viewHeight, false);
                // The scale maps filter coordinates to view pixels, with filter.top as the
                // reference height. For example, a top of 1200 and a view height of 600 give 0.5.
                float scale = ((float) viewHeight) / item.filter.top;
                Paint paint1 = new Paint();
                paint1.setColor(Color.YELLOW);
                paint1.setStyle(Paint.Style.STROKE);
                paint1.setStrokeWidth(5.0f);
                Paint paint2 = new Paint();
                paint2.setColor(Color.RED);
                paint2.setStyle(Paint.Style.STROKE);
                paint2.setStrokeWidth(5.0f);
                Canvas canvas = new Canvas(bitmap);
                for (int i = 0; i < item.filter.items.size(); i++) {
                    Bounds bounds = item.filter.items.get(i);
                    // Each Bounds is read as left and top plus an extent, so the right edge is
                    // left + right and the bottom edge is top + bottom, all scaled.
                    canvas.drawRect(bounds.left * scale,
                            bounds.top * scale,
                            (bounds.left + bounds.right) * scale,
                            (bounds.top + bounds.bottom) * scale, paint1);
                }
                // One red rectangle takes its corners directly from the filter's width, height,
                // rotation and alpha fields, scaled the same way.
                canvas.drawRect(item.filter.width * scale,
                        item.filter.height * scale,
                        item.filter.rotation * scale,
                        item.filter.alpha * scale, paint2);
                FaceAutoAlertDialog.this.photoView.setImageBitmap(bitmap);
                return;
            }
            // The view has not been laid out yet; try again shortly
            FaceAutoAlertDialog.this.redrawHandler.sendEmptyMessageDelayed(0, 100);
        }
    };
    public PlacedImage photo;
    public int position;

    public FaceAutoAlertDialog(Context context, PhotoBookEditActivity PhotoBookEditActivity, PlacedImage image, int p) {
        super(context);
        this.editActivity = PhotoBookEditActivity;
        this.photo = image;
        this.position = p;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_face_auto_alert);
        this.photoView = findViewById(R.id.imagePhoto);
        this.applyAllCheck = findViewById(R.id.chkApplyAll);
        findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FaceAutoAlertDialog.this.dismiss();
            }
        });
        findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View optionListener) {
                FaceAutoAlertDialog.this.dismiss();
                if (FaceAutoAlertDialog.this.applyAllCheck.isChecked()) {
                    FaceAutoAlertDialog.this.editActivity.autoEditFlag = true;
                }
                PhotoBookEditActivity item = FaceAutoAlertDialog.this.editActivity;
                // pageList and photoBookConfig are reached through the class, so the item is
                // looked up in static state by the editor's currentPage and dlIndex.
                PhotoBookPage pageInfo = PhotoBookEditActivity.pageList.get(item.currentPage);
                PlacedImage info = pageInfo.items.get(item.dlIndex);
                // The guard makes a repeated Yes on an already flipped item change nothing.
                // pageNumber is set to -1 only when the item actually changes.
                if (!info.flipped) {
                    info.flipped = true;
                    info.mirrored = true;
                    pageInfo.items.set(item.dlIndex, info);
                    PhotoBookEditActivity.photoBookConfig.pageItemGroups.get(item.currentPage).set(item.dlIndex, info);
                    pageInfo.pageNumber = -1;
                }
                PhotoBookEditActivity PhotoBookEditActivity = FaceAutoAlertDialog.this.editActivity;
                // Both buttons advance dlIndex before calling autoEditPage, so the editor goes on
                // to the next item at the same position.
                PhotoBookEditActivity.dlIndex++;
                FaceAutoAlertDialog.this.editActivity.autoEditPage(FaceAutoAlertDialog.this.position);
            }
        });
        findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FaceAutoAlertDialog.this.dismiss();
                PhotoBookEditActivity PhotoBookEditActivity = FaceAutoAlertDialog.this.editActivity;
                PhotoBookEditActivity.dlIndex++;
                FaceAutoAlertDialog.this.editActivity.autoEditPage(FaceAutoAlertDialog.this.position);
            }
        });
        // Starts the first preview attempt 100 ms after the layout is set.
        this.redrawHandler.sendEmptyMessageDelayed(0, 100);
    }
}
