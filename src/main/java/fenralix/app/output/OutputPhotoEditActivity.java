/*
 * Lets the user reposition, zoom and rotate a page photo inside a crop frame and pick a border
 * color, returning the edited PageImage to the caller. onCreate reads the image and frame geometry
 * from the intent, ends with RESULT_CANCELED if the photo file is gone, and sets the touch view's
 * maxScale from the image size and the required minimum. Rotate, zoom, reset and the color picker
 * act on the view and keep the screen open; back finishes with RESULT_CANCELED, and save stores
 * the crop state and finishes with RESULT_OK and the image under OUTPUT_FILE.
 */
package fenralix.app.output;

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

import app.render.PageRenderer;
import app.background.ColorPickerDialog;
import app.galrilio.ui.PageImage;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.GalriLioImageTouchView;

public class OutputPhotoEditActivity extends FenralixBaseActivity implements View.OnClickListener {
    public GalriLioImageTouchView imageView;

    public PageImage pageImage;

    /**
     * Crop frame position and size as passed by the caller; zero when an extra is missing.
     */
    public float frameWidth = 0;
    public float frameHeight = 0;
    public float frameLeft = 0;
    public float frameTop = 0;

    public int imageMode = 0;
    /**
     * Minimum width and height from the caller; maxScale is derived from them.
     */
    public int minWidth;
    public int minHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.output_photo_edit);
        pageImage = (PageImage) getIntent().getSerializableExtra("OUTPUT_FILE");
        if (!pageImage.exists()) {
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
        int imageWidth = pageImage.imageWidth;
        int imageHeight = pageImage.imageHeight;
        // the smaller of the two image-to-minimum ratios
        float maxScale;
        // Example: a 4000x3000 image with a 1000x1000 minimum gives ratios 4 and 3; the width
        // ratio is larger, so maxScale is 3000 / 1000 = 3, taken from the limiting axis.
        if ((float) imageWidth / minWidth > (float) imageHeight / minHeight) {
            maxScale = imageHeight / (float) minHeight;
        } else {
            maxScale = imageWidth / (float) minWidth;
        }
        imageView = findViewById(R.id.image_view);
        imageView.maxScale = maxScale;
        imageView.fillMode = imageMode;
        imageView.setCropFrame(frameLeft, frameTop, frameWidth, frameHeight, pageImage);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_rotate_right).setOnClickListener(this);
        findViewById(R.id.btn_zoomin).setOnClickListener(this);
        findViewById(R.id.btn_zoomout).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_format).setOnClickListener(this);
        findViewById(R.id.layoutbtnSetBorder).setOnClickListener(this);

        ((Button) findViewById(R.id.btn_save)).setText("적용");
        // The title extra replaces the header text only when it is non-empty.
        if (title != null && !title.equals("")) {
            ((TextView) findViewById(R.id.txtDetailTitle)).setText(title);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        // Branches that return keep the activity open; back and save fall through to finish()
        // below after setting their result.
        if (v.getId() == R.id.btn_back) {
            setResult(RESULT_CANCELED);
        } else if (v.getId() == R.id.btn_rotate_right) {
            imageView.rotate90();
            return;
        } else if (v.getId() == R.id.btn_zoomin) {
            imageView.zoomIn();
            return;
        } else if (v.getId() == R.id.btn_zoomout) {
            imageView.zoomOut();
            return;
        } else if (v.getId() == R.id.btn_save) {
            // 저장
            imageView.saveCropState();
            // The crop state is saved before the PageImage is placed in the result intent.
            Intent i = new Intent();
            i.putExtra("OUTPUT_FILE", pageImage);
            setResult(RESULT_OK, i);
        } else if (v.getId() == R.id.btn_format) {
            imageView.resetState();
            return;
        } else if (v.getId() == R.id.layoutbtnSetBorder) {
            final ColorPickerDialog dialog = new ColorPickerDialog(this);
            final Window wnd = dialog.getWindow();
            // The picker is anchored bottom-left, raised 40 dp and shifted to the border button's
            // x minus 70 dp, so it sits near that button.
            wnd.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            WindowManager.LayoutParams param = wnd.getAttributes();
            param.y = PageRenderer.dpToPx(this, 40);
            param.x = (int) (((RelativeLayout) this.findViewById(R.id.layoutbtnSetBorder)).getX() - PageRenderer.dpToPx(this, 35) * 2);
            wnd.setAttributes(param);
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog2) {
                    int resultBorder = ((ColorPickerDialog) dialog2).selectedColor;
                    // A negative selectedColor means nothing was picked; 100 sets the crop index
                    // to -1, any other value is stored as the index, and the handle color follows
                    // the choice in both cases.
                    if (resultBorder > -1) {
                        if (resultBorder == 100)
                            pageImage.cropIndex = -1;
                        else
                            pageImage.cropIndex = resultBorder;
                        imageView.setHandleColor(resultBorder);
                    }
                }
            });
            return;
        } else {
            return;
        }
        finish();
    }
}
