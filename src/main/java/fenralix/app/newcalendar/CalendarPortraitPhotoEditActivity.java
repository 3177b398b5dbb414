/*
 * Lets the user crop, rotate, zoom and choose a border colour for the photo of a PhotoEdit passed
 * in the "CALENDAR_FILE" extra, shown in a CalendarImageTouchView. onCreate reads the frame
 * geometry, minimum size, mode and title extras, derives the zoom limit and calls setupCrop.
 * onClick then sends each toolbar button to the view. Save stores the crop state and returns the
 * same PhotoEdit with RESULT_OK. Back returns RESULT_CANCELED.
 */
package fenralix.app.newcalendar;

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
import app.calendar.ui.PhotoEdit;
import app.render.PageRenderer;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class CalendarPortraitPhotoEditActivity extends FenralixBaseActivity implements View.OnClickListener {
    public CalendarImageTouchView imageView;
    public PhotoEdit calendarFile;
    /**
     * Crop frame geometry taken from the FRAME_* extras. Each defaults to 0 when the extra is
     * absent, and all four are passed unchanged to setupCrop.
     */
    public float frameWidth = 0;
    public float frameHeight = 0;
    public float frameLeft = 0;
    public float frameTop = 0;
    /**
     * Smallest allowed size, taken from the extras. It is used only to derive maxScale.
     */
    public int minWidth;
    public int minHeight;
    public int imageMode = 0;

    @Override
    public void onClick(View view) {
        // Only back and save fall through to finish() at the end. Every other branch returns so
        // the activity stays open.
        if( view.getId() == R.id.btn_back ) {
            setResult(RESULT_CANCELED);
        }
        else if( view.getId() == R.id.btn_rotate_right ) {
            imageView.rotate();
            return;
        }
        else if( view.getId() == R.id.btn_zoomin ) {
            imageView.zoomIn();
            return;
        }
        else if( view.getId() == R.id.btn_zoomout ) {
            imageView.zoomOut();
            return;
        }
        else if( view.getId() == R.id.btn_save ) {
            // The crop state is stored on the view before calendarFile is put into the result, so
            // the caller receives the edited object.
            imageView.saveCropState();
            Intent i = new Intent();
            i.putExtra("CALENDAR_FILE", calendarFile);
            setResult(RESULT_OK, i);
        }
        else if( view.getId() == R.id.btn_format ) {
            imageView.initCrop();
            return;
        }
        else if (view.getId() == R.id.btnSetBorder) {
            ColorPickerDialog dlg = new ColorPickerDialog(this);
            Window window = dlg.getWindow();
            // With BOTTOM gravity, y is an offset up from the bottom edge. With LEFT gravity, x is
            // an offset from the left edge.
            window.setGravity(Gravity.BOTTOM | Gravity.LEFT);

            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.y = PageRenderer.dpToPx(this, 40);
            RelativeLayout btn = findViewById(R.id.layoutbtnSetBorder);
            // The dialog's left edge goes 70dp left of the border button. For example, a button at
            // x=500px with 35dp=70px gives x=500-140=360.
            wlp.x = (int)(btn.getX() - PageRenderer.dpToPx(this, 35)*2);

            window.setAttributes(wlp);

            dlg.show();

            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ColorPickerDialog dlg = (ColorPickerDialog)dialog;
                    // Any value above -1 counts as a choice. The value 100 clears selectedIndex to
                    // -1, but setCropColor still receives 100 unchanged.
                    if( dlg.selectedColor > -1 ) {
                        if( dlg.selectedColor == 100 ) {
                            calendarFile.selectedIndex = -1;
                        }
                        else {
                            calendarFile.selectedIndex = dlg.selectedColor;
                        }
                        imageView.setCropColor(dlg.selectedColor);
                    }
                }
            });

            return;
        }
        else {
            return;
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_portrait_photo_edit);

        calendarFile = (PhotoEdit)getIntent().getSerializableExtra("CALENDAR_FILE");

        // If the photo file is missing, a toast is shown and the activity closes with
        // RESULT_CANCELED before any view setup happens.
        if( !calendarFile.fileExists() ) {
            Toast.makeText(this, "원본 사진파일을 찾을수 없습니다.\n사진 바꾸기를 사용하여 새 사진을 추가해 주십시오.", Toast.LENGTH_SHORT).show();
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

        // Maximum zoom from the image size relative to the minimum size
        float maxScale;

        // The smaller of the two image-to-minimum ratios becomes the limit. For example, a
        // 4000x3000 image with a 1000x1000 minimum compares 4.0 with 3.0, so maxScale is 3.0.
        if ((float) calendarFile.imageWidth / minWidth > (float) calendarFile.imageHeight / minHeight)
            maxScale = (float) calendarFile.imageHeight / minHeight;
        else
            maxScale = (float) calendarFile.imageWidth / minWidth;

        imageView = findViewById(R.id.image_view);
        // maxScale and mScaleMode are assigned before setupCrop is called.
        imageView.maxScale = maxScale;
        imageView.mScaleMode = imageMode;
        imageView.setupCrop(frameLeft, frameTop, frameWidth, frameHeight, calendarFile);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_rotate_right).setOnClickListener(this);
        findViewById(R.id.btn_zoomin).setOnClickListener(this);
        findViewById(R.id.btn_zoomout).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_format).setOnClickListener(this);
        findViewById(R.id.btnSetBorder).setOnClickListener(this);

        Button saveButton = findViewById(R.id.btn_save);

        saveButton.setText("적용");

        // The layout's default title is replaced only when TITLE is present and non-empty.
        if( title != null && !title.equals("") ) {
            ((TextView) findViewById(R.id.txtDetailTitle)).setText(title);
        }


    }


    /**
     * Adds nothing beyond the superclass behaviour.
     */
    @Override
    public void onStart() {
        super.onStart();
    }
}
