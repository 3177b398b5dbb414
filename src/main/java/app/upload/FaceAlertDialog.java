/*
 * Builds a preview of one photo with its face rectangles outlined in yellow and shaded bands over
 * the cropped edges, and records whether the user accepts it and the state of an apply-all
 * checkbox. onCreate caches the views and posts a message to refreshHandler, which draws the
 * preview once the photo layout has a width. Face boxes and crop bands are mapped from image
 * coordinates into a preview of fixed 151 dp height. Callers read confirmed and applyAllChecked
 * after dismissal.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.model.Bounds;
import app.model.PhotoItem;
import app.render.AppUtils;
import fenralix.app.R;

public class FaceAlertDialog extends Dialog {
    public Context context;
    public PhotoItem faceData;
    public ImageView photoView;
    public RelativeLayout photoLayout;
    public boolean applyAllChecked = false;
    public CheckBox applyAllCheck;
    /**
     * Set true only by the OK button; the close icon and the modify button both set it false
     * before dismissing.
     */
    public boolean confirmed = false;

    public FaceAlertDialog(Context context, PhotoItem faceData) {
        super(context);
        this.context = context;
        this.faceData = faceData;
    }

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that constructs
     * the dialog; it reads views found in onCreate and so must not run before them.
     */
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // retry until the photo layout has been measured
            if (photoLayout.getWidth() > 0)
            {
                int rotation = AppUtils.getExifRotation(faceData.path);
                Bitmap bitmap = AppUtils.loadBitmapRotated(faceData.path, 256, rotation);
                // faceData.width is used as the image width throughout this method.
                int imageWidth = faceData.width;
                int imageHeight = faceData.height;
                // A wide source is previewed turned 90 degrees: the bitmap is rotated only if it
                // is not already taller than wide, and the image dimensions are swapped in either
                // case so crop values are measured on the turned image.
                if (faceData.width > faceData.height) {
                    // wide image: the preview is shown rotated, so width and height swap
                    if (bitmap.getHeight() > bitmap.getWidth()) {
                    } else {
                        bitmap.getHeight();
                        bitmap.getWidth();
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);
                        Bitmap rotatedBitmap = null;
                        try {
                            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        } catch (OutOfMemoryError e) {
                            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight() / 2, matrix, true);
                        }
                        try {
                            bitmap.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        bitmap = rotatedBitmap;
                    }

                    imageWidth = faceData.height;
                    imageHeight = faceData.width;
                }

                int photoAreaWidth = AppUtils.dipToPx(context, 290);
                int photoAreaHeight = AppUtils.dipToPx(context, 151);

                int layoutHeight = photoAreaHeight;

                int photoHeight = photoAreaHeight;
                // Width follows the bitmap's aspect ratio at the fixed height, with integer
                // division; a 256x192 bitmap at 453 px height gives 256*453/192 = 604 px.
                int photoWidth = bitmap.getWidth() * photoHeight / bitmap.getHeight();
                Bitmap photoBitmap = Bitmap.createScaledBitmap(bitmap, photoWidth, photoHeight, false);

                Paint paint = new Paint();
                paint.setColor(Color.YELLOW);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5);

                Canvas canvas = new Canvas(photoBitmap);
                // rx scales image coordinates to preview pixels using heights only, relying on the
                // preview keeping the image's aspect ratio; a 453 px preview of a 1000 px tall
                // image gives 0.453.
                float rx = photoBitmap.getHeight();
                rx /= imageHeight;

                // Each face's left and top give one corner, and its right and bottom are added to
                // them for the opposite corner; an empty face list draws nothing.
                for (int i = 0; i < faceData.faces.size(); i++) {
                    Bounds bounds = faceData.faces.get(i);
                    float x = bounds.left;
                    float y = bounds.top;
                    float w = bounds.right;
                    float h = bounds.bottom;

                    canvas.drawRect(x * rx, y * rx, (x + w) * rx, (y + h) * rx, paint);
                }

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)photoView.getLayoutParams();
                // Equal side margins centre the preview; an 870 px area and a 604 px photo give
                // (870 - 604) / 2 = 133 px, and the crop bands reuse it to line up with the photo.
                int mMargin = (photoAreaWidth - photoWidth) / 2;
                layoutParams.rightMargin = mMargin;
                layoutParams.leftMargin = mMargin;
                photoView.setLayoutParams(layoutParams);
                photoView.setImageBitmap(photoBitmap);

                float px = faceData.cropTop;
                ImageView imageView = findViewById(R.id.imageTop);
                // With nothing cropped from the top the band is hidden; otherwise it runs from the
                // top edge down to the crop line.
                if (px == 0)
                    imageView.setVisibility(View.GONE);
                else {
                    imageView.setVisibility(View.VISIBLE);
                    layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
                    layoutParams.topMargin = 0;
                    // Bottom margin is the preview height minus the scaled crop line; cropTop 200
                    // on a 1000 px tall image with a 453 px layout gives 453 - 90.6, truncated to
                    // 362, leaving a 91 px band.
                    px = (layoutHeight - faceData.cropTop * layoutHeight / (float)imageHeight);
                    layoutParams.bottomMargin = (int)px;
                    layoutParams.rightMargin = mMargin;
                    layoutParams.leftMargin = mMargin;
                    imageView.setLayoutParams(layoutParams);
                }

                px = faceData.cropBottom;
                imageView = findViewById(R.id.imageBottom);
                if (px >= imageHeight)
                    imageView.setVisibility(View.GONE);
                else {
                    imageView.setVisibility(View.VISIBLE);
                    layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
                    layoutParams.bottomMargin = 0;
                    // This equals cropBottom scaled to the preview, so the band starts at the crop
                    // line and reaches the bottom edge.
                    px = (layoutHeight - (imageHeight - faceData.cropBottom) * layoutHeight / (float)imageHeight);
                    layoutParams.topMargin = (int)px;
                    layoutParams.rightMargin = mMargin;
                    layoutParams.leftMargin = mMargin;
                    imageView.setLayoutParams(layoutParams);
                }

                px = faceData.cropLeft;
                imageView = findViewById(R.id.imageLeft);
                if (px == 0)
                    imageView.setVisibility(View.GONE);
                else {
                    imageView.setVisibility(View.VISIBLE);
                    layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
                    layoutParams.leftMargin = mMargin;
                    // Right margin covers the kept width plus the centring margin, leaving a band
                    // from the photo's left edge to the scaled cropLeft; imageWidth here is the
                    // turned width when a swap happened.
                    px = (imageWidth - faceData.cropLeft) * photoWidth / (float)imageWidth + mMargin;
                    layoutParams.rightMargin = (int)px;
                    imageView.setLayoutParams(layoutParams);
                }

                px = faceData.cropRight;
                imageView = findViewById(R.id.imageRight);
                if (px >= imageWidth)
                    imageView.setVisibility(View.GONE);
                else {
                    imageView.setVisibility(View.VISIBLE);
                    layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
                    layoutParams.rightMargin = mMargin;
                    // Left margin puts the band's start at the scaled crop line, so it covers the
                    // photo from cropRight to its right edge.
                    px = faceData.cropRight * photoWidth / (float)imageWidth + mMargin;
                    layoutParams.leftMargin = (int)px;
                    imageView.setLayoutParams(layoutParams);
                }
            }
            else
                refreshHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_face_alert);

        // These lookups must precede the first refresh message, since the handler dereferences
        // photoLayout and photoView.
        photoView = findViewById(R.id.imagePhoto);
        applyAllCheck = findViewById(R.id.chkApplyAll);
        photoLayout = findViewById(R.id.layoutPhoto);

        findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = false;
                dismiss();
            }
        });

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });

        findViewById(R.id.btnModify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = false;
                dismiss();
            }
        });

        findViewById(R.id.chkApplyAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips on every click and the button drawable is swapped to match it, so
                // the box's look follows this flag.
                applyAllChecked = !applyAllChecked;
                if (applyAllChecked)
                    applyAllCheck.setButtonDrawable(R.drawable.checkbox_on);
                else
                    applyAllCheck.setButtonDrawable(R.drawable.checkbox);
            }
        });

        refreshHandler.sendEmptyMessageDelayed(0, 100);
    }
}
