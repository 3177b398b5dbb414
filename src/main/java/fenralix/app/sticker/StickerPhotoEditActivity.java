/*
 * Runs a crop and adjust screen for a single sticker photo. It reads the photo, crop frame, fill
 * mode and minimum output size from the launching intent. It caps zoom so the crop never falls
 * below that minimum, and configures the touch view. Rotate, zoom and reset act on the view and
 * keep the screen open. Back finishes with RESULT_CANCELED; apply saves the crop state into the
 * photo object and returns it under STICKER_FILE with RESULT_OK.
 */
package fenralix.app.sticker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.background.ColorPickerDialog;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.GalriLioImageTouchView;
import app.render.PageRenderer;
import app.galrilio.ui.PageImage;

/**
 * Handles every button click itself through onClick, dispatching on view id.
 */
public class StickerPhotoEditActivity extends FenralixBaseActivity implements View.OnClickListener {

    /**
     * The photo being edited; saveCropState updates it and it is returned whole in the result
     * intent.
     */
    public PageImage stickerFile;
    /**
     * The crop frame geometry comes from the intent and is passed to the touch view's
     * setCropFrame.
     */
    public float frameWidth = 0;
    public float frameHeight = 0;
    public float frameLeft = 0;
    public float frameTop = 0;

    /**
     * The minimum output size; these values are divisors in the zoom limit calculation.
     */
    public int minWidth = 0;
    public int minHeight = 0;

    /**
     * Forwarded unchanged to the touch view as its fill mode.
     */
    public int mode = 0;

    public GalriLioImageTouchView imageTouchView;

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.output_photo_edit);

        // Load sticker file and check file existence
        stickerFile = (PageImage) getIntent().getSerializableExtra("STICKER_FILE");

        // If the photo file is gone, the screen cancels and closes at once, before any view setup.
        if ( stickerFile != null && !stickerFile.exists() ) {
            Toast.makeText(this, "원본 사진파일을 찾을수 없습니다.\n사진 바꾸기를 사용하여 새 사진을 추가해 주십시오.", Toast.LENGTH_SHORT).show();

            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // Get crop frame and input parameters
        frameWidth = getIntent().getFloatExtra("FRAME_WIDTH", 0);
        frameHeight = getIntent().getFloatExtra("FRAME_HEIGHT", 0);
        frameLeft = getIntent().getFloatExtra("FRAME_LEFT", 0);
        frameTop = getIntent().getFloatExtra("FRAME_TOP", 0);

        mode = getIntent().getIntExtra("IMAGE_MODE", 0);

        minWidth = getIntent().getIntExtra("MIN_WIDTH", 0);
        minHeight = getIntent().getIntExtra("MIN_HEIGHT", 0);

        // Get optional page title
        String pageTitle = getIntent().getStringExtra("TITLE");

        // Calculate maximum zoom (image size / minimum size)
        PageImage stickerFile = this.stickerFile;
        float maxScale;
        // MIN_WIDTH and MIN_HEIGHT must be non-zero; e.g. 3000x2000 with minimum 600x400 gives 5
        // and 5, so maxScale is 3000/600 = 5.0.
        if((float)stickerFile.imageWidth / minWidth > (float)stickerFile.imageHeight / minHeight){
            // The smaller of the two ratios wins. For example, 3000x2000 with a 600x500 minimum
            // gives 5 against 4, so maxScale is 4, keeping both cropped sides at or above the
            // minimum.
            maxScale = (float)stickerFile.imageHeight / minHeight;
        }else{
            maxScale = (float)stickerFile.imageWidth / minWidth;
        }

        // Initialize the custom image crop view
        imageTouchView = ((GalriLioImageTouchView)findViewById(R.id.image_view));
        imageTouchView.maxScale = maxScale;
        imageTouchView.fillMode = mode;
        // maxScale and fillMode are set before setCropFrame, so the view has both when it lays out
        // the frame.
        imageTouchView.setCropFrame(frameLeft, frameTop, frameWidth, frameHeight, this.stickerFile);

        // Set button click listeners
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_rotate_right).setOnClickListener(this);
        findViewById(R.id.btn_zoomin).setOnClickListener(this);
        findViewById(R.id.btn_zoomout).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_format).setOnClickListener(this);

        findViewById(R.id.layoutbtnSetBorder).setOnClickListener(this);
        // The border button gets a listener but is hidden, along with imageView12, so its color
        // branch runs only if it is shown again.
        findViewById(R.id.layoutbtnSetBorder).setVisibility(View.GONE);
        findViewById(R.id.imageView12).setVisibility(View.GONE);
        ((Button)findViewById(R.id.btn_save)).setText("적용");

        // Set title if provided
        if(pageTitle != null && !pageTitle.equals("")) {
            TextView title = findViewById(R.id.txtDetailTitle);
            title.setText(pageTitle);
        }
    }

    // ========== Click event handlers via onClick ==========

    @Override
    public void onClick(View sender) {
        // Back sets a cancelled result and falls through to finish below.
        if (sender.getId() == R.id.btn_back) {
            setResult(Activity.RESULT_CANCELED);
        } else if (sender.getId() == R.id.btn_rotate_right) {
            // Rotate, zoom and reset each return early so the screen stays open.
            imageTouchView.rotate90();
            return;
        } else if (sender.getId() == R.id.btn_zoomin) {
            imageTouchView.zoomIn();
            return;
        } else if (sender.getId() == R.id.btn_zoomout) {
            imageTouchView.zoomOut();
            return;
        } else if (sender.getId() == R.id.btn_save) {

            // The crop state is saved into the view's photo before that photo is packed into the
            // result.
            imageTouchView.saveCropState();
            Intent intent = new Intent();
            intent.putExtra("STICKER_FILE", this.stickerFile);

            setResult(RESULT_OK, intent);
        } else if (sender.getId() == R.id.btn_format) {
            imageTouchView.resetState();
            return;
        }else if(sender.getId() == R.id.layoutbtnSetBorder){

            // 색상 선택 다이얼로그 표시
            ColorPickerDialog colorPicker = new ColorPickerDialog(this);
            Window window = colorPicker.getWindow();
            window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
            windowLayoutParams.y = PageRenderer.dpToPx(this, 40.0F);
            // The picker is placed 40dp above the bottom, shifted left of the border button by
            // twice 35dp.
            windowLayoutParams.x = (int) (((RelativeLayout)findViewById(R.id.layoutbtnSetBorder)).getX() - PageRenderer.dpToPx(this, 35.0F)*2);
            window.setAttributes(windowLayoutParams);
            colorPicker.show();
            colorPicker.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog){
                    ColorPickerDialog colorPickerDialog = (ColorPickerDialog) dialog;
                    int index = colorPickerDialog.selectedColor;
                    // A negative selection means no color was chosen. The value 100 sets cropIndex
                    // to -1 while still passing 100 to the handle color.
                    if(index > -1){

                        if(index == 100){
                            stickerFile.cropIndex = -1;
                            imageTouchView.setHandleColor(index);
                        }else{
                            stickerFile.cropIndex = index;
                            imageTouchView.setHandleColor(index);
                        }
                    }
                }
            });
            return;
        } else {
            return;
        }

        // Only back and apply reach this line; every other branch returns first.
        this.finish();
    }
}
