/*
 * Shows one photo for adjustment before it is applied. onCreate reads the PhotoInfo and
 * minimum-size extras, derives a minimum scale for the image cell, and wires the toolbar buttons
 * to listener objects that each receive this activity. It then starts resizeHandler, which polls
 * every 100 ms until the container has a usable width, sizes the container to the crop rectangle's
 * aspect ratio, and only then hands the image file to photoCell. rotate swaps the cell's bitmap
 * for a rotated copy and keeps the running angle in the cell, which other code reaches through the
 * public photoCell and photoInfo fields.
 */
package fenralix.app.photoprint.id;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.print.FinishClickListener;
import app.print.SaveButtonListener;
import app.print.RotateRightListener;
import app.print.ZoomInListener;
import app.print.ZoomOutListener;
import app.print.FormatButtonListener;
import app.print.PhotoInfo;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.drag.PrintPhotoImageCell;

import app.render.AppUtils;

public class PhotoEditActivity extends FenralixBaseActivity {

    public static final int DEFAULT_VALUE = 0;

    public int minWidth;
    public float scale=1.0f;

    public PrintPhotoImageCell photoCell;
    public PhotoInfo photoInfo;

    /**
     * Created while the activity is being built, so it runs on that thread's looper; message
     * contents are ignored and any message triggers one layout pass.
     */
    public Handler resizeHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {

            View view = findViewById(R.id.captured_layout);
            float ratio;

            float width, height;
            int paddingLR = AppUtils.dipToPx(PhotoEditActivity.this, 36);
            int paddingTB = AppUtils.dipToPx(PhotoEditActivity.this, 36);

            width = view.getWidth() - paddingLR;
            height = view.getHeight() - paddingTB;
            if(width > 0){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Crop aspect as height over width; photoInfo is non-null here because onCreate
                // finishes before posting the first message when it is missing.
                ratio = (photoInfo.cropBottom - photoInfo.cropTop) /
                        (photoInfo.cropRight - photoInfo.cropLeft);


                // When the free space is relatively taller than the crop, width limits the box.
                // For example, 928x1528 free with ratio 1.5 gives 1.65 >= 1.5, so the box becomes
                // 928x1392. Otherwise height limits and width becomes height / ratio.
                if((height/width) >= ratio){
                    params.width = (int) width;
                    params.height = (int)((width * ratio));
                } else{

                    params.height = (int) height;
                    params.width = (int) (height / ratio);

                }

                view.setLayoutParams(params);

                photoCell.setImageFile(photoInfo);

            } else{
                // The layout has not been measured yet, try again shortly
                resizeHandler.sendEmptyMessageDelayed(0, 100);
            }

        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.print_photo_edit);

        photoInfo = (PhotoInfo) getIntent().getSerializableExtra("key_param1");
        minWidth = getIntent().getIntExtra("MIN_WIDTH", DEFAULT_VALUE);
        int minHeight = getIntent().getIntExtra("MIN_HEIGHT", DEFAULT_VALUE);
        if(minWidth==DEFAULT_VALUE || minHeight==DEFAULT_VALUE){
            scale = 3f;
        } else if(photoInfo != null){
            // The smaller of the two factors becomes the minimum scale.
            if((float) photoInfo.width / minWidth > (float) photoInfo.height / minHeight){
                scale = photoInfo.height / (float) minHeight;
            } else{
                // Example: a 2000x3600 photo with 200x300 minimums gives factors 10 and 12; 10 >
                // 12 is false, so this branch sets scale to 10.
                scale = photoInfo.width / (float) minWidth;
            }
        }

        // A missing photo ends the screen here, before the rest of onCreate uses it.
        if(photoInfo==null){
            finish();
            return;
        }

        Button button = findViewById(R.id.btn_save);
        button.setText("적용");



        photoCell = findViewById(R.id.icImage);
        photoCell.mFitScale = scale;


        findViewById(R.id.btn_back).setOnClickListener(new FinishClickListener(this));
        findViewById(R.id.btn_save).setOnClickListener(new SaveButtonListener(this));
        findViewById(R.id.btn_rotate_right).setOnClickListener(new RotateRightListener(this));
        findViewById(R.id.btn_zoomin).setOnClickListener(new ZoomInListener(this));
        findViewById(R.id.btn_zoomout).setOnClickListener(new ZoomOutListener(this));

        findViewById(R.id.btn_format).setOnClickListener(new FormatButtonListener(this));

        // First resize attempt; the handler re-posts itself until the padded width is positive.
        resizeHandler.sendEmptyMessageDelayed(0, 100);
    }

    public void rotate(int degree) {

        BitmapDrawable drawable = (BitmapDrawable) photoCell.getDrawable();
        android.graphics.Bitmap bmp = drawable.getBitmap();
        if (bmp == null) {
            return;
        }
        Matrix matrix = new Matrix();
        int w = bmp.getWidth(), h = bmp.getHeight();
        matrix.postRotate(degree);

        try{
            // The rotated bitmap's size follows the rotation, so 800x600 turned by 90 becomes
            // 600x800, which is why mImgWidth and mImgHeight are re-read from it below.
            android.graphics.Bitmap rotated = android.graphics.Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
            // The source is recycled only after the copy exists, so an OutOfMemoryError in
            // createBitmap leaves the original image displayed.
            drawable.getBitmap().recycle();
            drawable.setCallback(null);

            Matrix m = photoCell.getImageMatrix();

            photoCell.setImageBitmap(rotated);
            photoCell.setImageMatrix(m);
            photoCell.mImgWidth = rotated.getWidth();
            photoCell.mImgHeight = rotated.getHeight();

        } catch(OutOfMemoryError e){
            Toast.makeText(this, "메모리 부족으로 인해 사진을 회전할수 없습니다.", Toast.LENGTH_SHORT).show();
        }

        photoCell.fitImage();

        // Java's % keeps the sign, so 270 + 90 wraps to 0 while a negative running total stays
        // negative.
        photoCell.mRotatedValue += degree;
        photoCell.mRotatedValue %= 360;
    }


    @Override
    public void onBackPressed() {
        finish();
    }
}
