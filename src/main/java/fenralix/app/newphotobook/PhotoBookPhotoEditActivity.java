/*
 * Lets the user pan, zoom, rotate and border one placed photo inside its page frame, then returns
 * the edited PlacedImage to the caller. onCreate reads the photo and the frame geometry from the
 * launching intent and sets up the PhotoBookImageTouchView. The click handler then reads and
 * writes that view's public matrices, clip bounds and bitmap fields directly. Each button path
 * that changes imageMatrix afterwards copies it into savedMatrix and baseMatrix so the three stay
 * equal. Apply converts the on-screen matrix into page units and crop values on the same
 * PlacedImage and finishes with RESULT_OK, while back finishes with RESULT_CANCELED and no data.
 */
package fenralix.app.newphotobook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.background.ColorPickerDialog;
import app.model.PlacedImage;
import app.render.AppUtils;
import app.render.PageRenderer;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photobook.PhotoBookRegistry;

public class PhotoBookPhotoEditActivity extends FenralixBaseActivity implements View.OnClickListener {
    public PhotoBookImageTouchView imageView;
    /**
     * Frame size and position come from intent extras, defaulting to 0, and onCreate copies them
     * into the view's fit size and frame edges.
     */
    public float frameWidth = 0, frameHeight = 0;
    public float frameLeft = 0, frameTop = 0;
    public int imageMode = 0;
    /**
     * Used only to derive the zoom cap handed to the view.
     */
    public int minWidth, minHeight;
    /**
     * The same object is assigned to imageView.imageItem, so edits made through either reference
     * end up in the extra returned by Apply.
     */
    public PlacedImage photoBookFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photobook_photo_edit);

        // Get data from the intent
        photoBookFile = (PlacedImage) getIntent().getSerializableExtra("PHOTOBOOK_FILE");

        // A missing source file ends the activity before any view setup, so none of the imageView
        // fields below are set on that path.
        if (!photoBookFile.exists()) {
            Toast.makeText(this, "원본 사진파일을 찾을수 없습니다.\n사진 바꾸기를 사용하여 새 사진을 추가해 주십시오.",
                    Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        frameWidth = getIntent().getFloatExtra("FRAME_WIDTH", 0);
        frameHeight = getIntent().getFloatExtra("FRAME_HEIGHT", 0);
        frameLeft = getIntent().getFloatExtra("FRAME_LEFT", 0);
        frameTop = getIntent().getFloatExtra("FRAME_TOP", 0);
        imageMode = getIntent().getIntExtra("IMAGE_MODE", 0);
        minWidth = getIntent().getIntExtra("MIN_WIDTH", 0);
        minHeight = getIntent().getIntExtra("MIN_HEIGHT", 0);
        String title = getIntent().getStringExtra("TITLE");

        float maxScale = (float) photoBookFile.width / minWidth > (float) photoBookFile.height / minHeight
                ? ((float) photoBookFile.height / (float) minHeight)
                : ((float) photoBookFile.width / (float) minWidth);
        imageView = findViewById(R.id.image_view);
        // MIN_WIDTH and MIN_HEIGHT must be nonzero. The smaller of the two pixel ratios caps the zoom. For example, a 4000x3000 photo
        // with a 1000x1000 minimum gives 4 > 3, so maxScale = 3.0.
        imageView.maxScale = maxScale;
        imageView.fitMode = imageMode;
        imageView.fitWidth = frameWidth;
        imageView.fitHeight = frameHeight;
        imageView.frameLeft = frameLeft;
        // The view takes right and bottom edges rather than sizes, computed as left plus width and
        // top plus height.
        imageView.frameRight = frameLeft + frameWidth;
        imageView.frameTop = frameTop;
        imageView.frameBottom = frameTop + frameHeight;
        // The stored rotation is truncated to int; the rotate button's wrap test returns it to 0
        // only when it starts at a multiple of 90.
        imageView.rotation = (int) photoBookFile.rotation;
        imageView.imageItem = photoBookFile;
        imageView.loadBitmap();
        imageView.initialized = false;

        // Set up UI listeners
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_rotate_right).setOnClickListener(this);
        findViewById(R.id.btn_zoomin).setOnClickListener(this);
        findViewById(R.id.btn_zoomout).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_format).setOnClickListener(this);
        findViewById(R.id.layoutbtnSetBorder).setOnClickListener(this);

        // btn_save is relabelled at runtime as the apply action.
        Button applyBtn = findViewById(R.id.btn_save);
        applyBtn.setText("적용");

        // Set title if provided
        if (title != null && !title.isEmpty()) {
            ((TextView) findViewById(R.id.txtDetailTitle)).setText(title);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.btn_rotate_right) {
            // Steps through 0, 90, 180, 270 and back to 0.
            imageView.rotation += 90;
            if (imageView.rotation == 360) {
                imageView.rotation = 0;
            }
            // The old bitmap is recycled before its replacement is decoded, and the new one is
            // read again from filePath with the new angle passed to AppUtils.loadBitmapRotated
            // rather than rotated in memory.
            Bitmap bitmap = imageView.sourceBitmap;
            if (bitmap != null) {
                bitmap.recycle();
                imageView.sourceBitmap = null;
            }
            imageView.sourceBitmap = AppUtils.loadBitmapRotated(imageView.imageItem.filePath, 512, imageView.rotation);
            BitmapDrawable drawable = new BitmapDrawable(imageView.getResources(), imageView.sourceBitmap);
            // bitmapWidth and bitmapHeight follow the new bitmap, so a 90 degree turn swaps them;
            // Apply later uses them for the displayed size and the crop.
            imageView.bitmapWidth = imageView.sourceBitmap.getWidth();
            imageView.bitmapHeight = imageView.sourceBitmap.getHeight();
            imageView.setImageDrawable(drawable);
            imageView.postInvalidate();
            // The matrix is rebuilt for the new bitmap, which discards any earlier zoom or pan.
            imageView.resetMatrix();
            imageView.savedMatrix.set(imageView.imageMatrix);
            imageView.baseMatrix.set(imageView.imageMatrix);
        } else if (v.getId() == R.id.btn_zoomin) {
            float[] values = new float[9];
            imageView.imageMatrix.getValues(values);
            // values[0] is the current x scale, so a step is refused when it would pass the cap,
            // e.g. 2.6 times 1.2 gives 3.12, above a maxScale of 3.0.
            if (values[0] * 1.2F <= imageView.maxScale) {
                imageView.setVisibility(View.INVISIBLE);
                // Scaling about the view centre keeps the middle of the visible area in place.
                imageView.imageMatrix.postScale(1.2F, 1.2F, imageView.viewWidth / 2, imageView.viewHeight / 2);
                imageView.updateClipBounds(imageView.imageMatrix);
                imageView.setImageMatrix(imageView.imageMatrix);
                imageView.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(imageView.context, "더이상 확대할수 없습니다.", Toast.LENGTH_LONG).show();
            }
            // This also runs when the zoom is refused, which leaves the copies equal to the
            // unchanged matrix.
            imageView.savedMatrix.set(imageView.imageMatrix);
            imageView.baseMatrix.set(imageView.imageMatrix);
        } else if (v.getId() == R.id.btn_zoomout) {
            imageView.setVisibility(View.INVISIBLE);
            float scale = 0.8F;
            boolean showToast = true;
            // Keep scaling until the image fits the frame, easing the factor each step
            while (true) {
                // Each pass scales the already scaled matrix again, so the shrink compounds: 0.8
                // on the first pass, then a further 0.8008, then 0.8016, and so on.
                imageView.imageMatrix.postScale(scale, scale, imageView.viewWidth / 2, imageView.viewHeight / 2);
                // While updateClipBounds returns false the loop continues and the view stays
                // hidden; only the true case restores visibility and leaves the handler.
                if (imageView.updateClipBounds(imageView.imageMatrix)) {
                    imageView.setImageMatrix(imageView.imageMatrix);
                    imageView.savedMatrix.set(imageView.imageMatrix);
                    imageView.baseMatrix.set(imageView.imageMatrix);
                    imageView.setVisibility(View.VISIBLE);
                    return;
                }
                // The message is shown once per click, on the first pass that does not fit.
                if (showToast) {
                    Toast.makeText(imageView.context, "더이상 축소할수 없습니다.", Toast.LENGTH_LONG).show();
                    showToast = false;
                }
                scale *= 1.001F;
            }
        } else if (v.getId() == R.id.btn_save) {
            // Get current transformation values
            float[] values = new float[9];
            imageView.imageMatrix.getValues(values);

            // Calculate current scaled dimensions of the image
            float imageWidth = imageView.bitmapWidth;
            // Displayed size is scale times bitmap size, e.g. a 512 pixel wide bitmap at scale 1.5
            // spans 768 view pixels.
            float currentWidth = values[0] * imageWidth;
            float imageHeight = imageView.bitmapHeight;
            float currentHeight = values[Matrix.MSCALE_Y] * imageHeight;

            // Image bounds relative to the frame
            PlacedImage imageItem = imageView.imageItem;
            // View pixels become page units by subtracting the clip origin and dividing by
            // fitScale, e.g. translation 150, clipLeft 50 and fitScale 2 add 50 to frameLeft.
            imageItem.imageLeft = imageView.frameLeft + ((values[2] - imageView.clipLeft) / imageView.fitScale);
            imageItem.imageTop = imageView.frameTop
                    + ((values[5] - imageView.clipTop) / imageView.fitScale);
            imageItem.imageBottom = imageView.frameBottom
                    + ((values[5] + currentHeight - imageView.clipBottom) / imageView.fitScale);
            imageItem.imageRight = imageView.frameRight
                    + ((values[2] + currentWidth - imageView.clipRight) / imageView.fitScale);

            // Frame bounds
            imageItem.frameLeft = imageView.frameLeft
                    + ((imageView.imageLeft - imageView.clipLeft) / imageView.fitScale);
            imageItem.frameTop = imageView.frameTop
                    + ((imageView.imageTop - imageView.clipTop) / imageView.fitScale);
            imageItem.frameBottom = imageView.frameBottom
                    - ((imageView.clipBottom - imageView.imageBottom) / imageView.fitScale);
            imageItem.frameRight = imageView.frameRight
                    - ((imageView.clipRight - imageView.imageRight) / imageView.fitScale);

            // Crop in image pixels
            imageItem.cropLeft = (imageView.imageLeft - values[2]) / values[0];
            imageItem.cropTop = (imageView.imageTop - values[5]) / values[Matrix.MSCALE_Y];
            imageItem.cropRight = imageWidth
                    - (currentWidth + values[2] - imageView.imageRight) / values[0];
            imageItem.cropBottom = imageHeight
                    - (currentHeight + values[5] - imageView.imageBottom) / values[Matrix.MSCALE_Y];

            Log.e("ImageTouchView", "Image Width =" + imageView.bitmapWidth);
            Log.e("ImageTouchView", "Image Height =" + imageView.bitmapHeight);
            Log.e("ImageTouchView", "mCropLeft=" + imageView.imageItem.cropLeft);
            Log.e("ImageTouchView", "mCropTop=" + imageView.imageItem.cropTop);
            Log.e("ImageTouchView", "mCropRight=" + imageView.imageItem.cropRight);
            Log.e("ImageTouchView", "mCropBottom=" + imageView.imageItem.cropBottom);
            Log.e("ImageTouchView", "mFrameLeft=" + imageView.imageItem.frameLeft);
            Log.e("ImageTouchView", "mFrameTop=" + imageView.imageItem.frameTop);
            Log.e("ImageTouchView", "mFrameRight=" + imageView.imageItem.frameRight);
            Log.e("ImageTouchView", "mFrameBottom=" + imageView.imageItem.frameBottom);
            Log.e("ImageTouchView", "mImageLeft=" + imageView.imageItem.imageLeft);
            Log.e("ImageTouchView", "mImageTop=" + imageView.imageItem.imageTop);
            Log.e("ImageTouchView", "mImageRight=" + imageView.imageItem.imageRight);
            Log.e("ImageTouchView", "mImageBottom=" + imageView.imageItem.imageBottom);

            // The rotation chosen on screen is copied both here and into mode below.
            imageView.imageItem.rotation = imageView.rotation;
            // The page (its cell, PageRenderer) and the order's writer (PhotoBookPage.buildSvgPage) read the turn as mode
            // and the photo's place in page units as offsetX (left), cropLeft (top), offsetY (right), cropTop (bottom).
            imageItem.mode = imageView.rotation;
            imageItem.offsetX = imageItem.imageLeft;
            imageItem.cropLeft = imageItem.imageTop;
            imageItem.offsetY = imageItem.imageRight;
            imageItem.cropTop = imageItem.imageBottom;
            // Store the matrix with the translation relative to the crop offset
            // and the display scale removed
            values[2] = (values[2] - imageView.clipLeft) / imageView.fitScale;
            values[5] = (values[5] - imageView.clipTop) / imageView.fitScale;

            // Dividing by fitScale leaves the scale relative to page units instead of view pixels.
            values[0] = values[0] / imageView.fitScale;
            values[4] = values[Matrix.MSCALE_Y] / imageView.fitScale;

            // All nine entries are copied, including skew and perspective unchanged, so matrix
            // must have at least nine slots.
            for (int i = 0; i < 9; i++) {
                imageView.imageItem.matrix[i] = values[i];
            }
            imageView.imageItem.locked = true;

            Intent resultIntent = new Intent();
            // photoBookFile is the object edited above through imageItem, so the caller receives
            // the new bounds, crop, matrix and rotation.
            resultIntent.putExtra("PHOTOBOOK_FILE", photoBookFile);
            setResult(RESULT_OK, resultIntent);
            finish();

        } else if (v.getId() == R.id.btn_format) {
            // Resets rotation to the file's EXIF angle, clears the border to white with zero
            // stroke and sets order to -1, all before the bitmap is reloaded and the matrix
            // rebuilt.
            int exifRotation = AppUtils.getExifRotation(imageView.imageItem.filePath);
            imageView.rotation = exifRotation;
            imageView.borderPaint.setColor(Color.WHITE);
            imageView.borderPaint.setStrokeWidth(0.0F);
            imageView.imageItem.order = -1;
            imageView.loadBitmap();
            imageView.resetMatrix();
            imageView.savedMatrix.set(imageView.imageMatrix);
            imageView.baseMatrix.set(imageView.imageMatrix);
        } else if (v.getId() == R.id.layoutbtnSetBorder) {
            Dialog dialog = new ColorPickerDialog(this);
            Window window = dialog.getWindow();
            // Anchors the palette at the bottom left, then offsets it using the border button's
            // position.
            window.setGravity(Gravity.BOTTOM | Gravity.LEFT);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.y = PageRenderer.dpToPx(this, 40.0F);
            // x is the button's x minus 70dp, e.g. a button at 300 pixels with 35dp equal to 70
            // pixels gives 300 minus 140, which is 160.
            layoutParams.x = (int) (((RelativeLayout) findViewById(R.id.layoutbtnSetBorder)).getX()
                    - PageRenderer.dpToPx(this, 35.0F) * 2);

            window.setAttributes(layoutParams);

            dialog.show();

            // The listener is attached after show and reads the selection whenever the dialog
            // closes.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ColorPickerDialog paletteDialog = (ColorPickerDialog) dialog;
                    int colorIndex = paletteDialog.selectedColor;
                    // A negative selection leaves order and the border paint untouched.
                    if (colorIndex > -1) {
                        // Index 100 is stored as order -1, the same value the format button uses,
                        // and is drawn as a white border with zero width.
                        if (colorIndex == 100) {
                            photoBookFile.order = -1;
                        } else {
                            photoBookFile.order = colorIndex;
                        }
                        if (colorIndex == -1 || colorIndex == 100) {
                            imageView.borderPaint.setColor(Color.WHITE);
                            imageView.borderPaint.setStrokeWidth(0.0F);
                        } else {
                            // Any other index picks its colour from PhotoBookRegistry.palette and
                            // draws a 3 pixel border.
                            int textColor = PhotoBookRegistry.palette[colorIndex];
                            imageView.borderPaint.setColor(textColor);
                            imageView.borderPaint.setStrokeWidth(3.0F);
                        }
                        // Redraws the view so the new border paint appears at once.
                        imageView.invalidate();
                    }
                }
            });
        }
    }
}
