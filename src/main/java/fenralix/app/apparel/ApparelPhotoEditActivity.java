/*
 * Lets the user adjust how a PageImage sits inside a crop frame, then hands the image back to the
 * activity that launched it. onCreate reads the image, frame geometry, fill mode, minimum size and
 * title from the launching Intent, finishes with RESULT_CANCELED if the image file is gone, and
 * configures the touch view. onClick sends button taps to the view: rotate, zoom and reset only
 * change the view and leave the screen open, while back and save set a result and fall through to
 * finish(). The same stickerFile instance is given to the view through setCropFrame and returned
 * under "STICKER_FILE" on save.
 */
package fenralix.app.apparel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.galrilio.ui.PageImage;
import app.background.ColorPickerDialog;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.GalriLioImageTouchView;
import app.render.PageRenderer;

public class ApparelPhotoEditActivity extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * Image being edited, received and returned under the "STICKER_FILE" extra; the border dialog
     * writes its cropIndex.
     */
    public PageImage stickerFile;

    public GalriLioImageTouchView imageView;

    /**
     * Crop frame geometry copied from the FRAME_* extras, each 0 when the extra is absent.
     */
    public float frameWidth = 0, frameHeight = 0, frameLeft= 0, frameTop= 0;
    /**
     * From "IMAGE_MODE"; it is passed to the view as its fillMode.
     */
    public int imageMode = 0;
    /**
     * Minimum size from "MIN_WIDTH" and "MIN_HEIGHT", used only to work out the view's maxScale in
     * onCreate.
     */
    public int minWidth, minHeight;

    @Override
    public void onClick(View v) {
        // Back sets RESULT_CANCELED and does not return, so it reaches the finish() at the end of
        // the method.
        if (v.getId() == R.id.btn_back) {
            this.setResult(Activity.RESULT_CANCELED);
        } else if (v.getId() == R.id.btn_rotate_right) {
            // View-only actions return early so the activity stays open.
            imageView.rotate90();
            return;
        } else if (v.getId() == R.id.btn_zoomin) {
            imageView.zoomIn();
            return;
        } else if (v.getId() == R.id.btn_zoomout) {
            imageView.zoomOut();
            return;
        } else if (v.getId() == R.id.btn_save) {
            // Crop state goes to the view before the result Intent is built and the activity
            // finishes.
            imageView.saveCropState();

            Intent data = new Intent();
            data.putExtra("STICKER_FILE", stickerFile);

            setResult(Activity.RESULT_OK, data);
        } else if (v.getId() == R.id.btn_format) {
            imageView.resetState();
            return;
        } else if (v.getId() == R.id.layoutbtnSetBorder) {

            // Color picker placed near the border button; the chosen value is only read once the
            // dialog is dismissed.
            final ColorPickerDialog dlg = new ColorPickerDialog(this);
            Window window = dlg.getWindow();
            window.setGravity(Gravity.LEFT | Gravity.BOTTOM);

            LayoutParams wlp = window.getAttributes();

            // Gravity is LEFT|BOTTOM, so y lifts the dialog 40dp from the bottom edge and x is the
            // button's x minus 70dp (two times 35dp).
            wlp.y = PageRenderer.dpToPx(this, 40.0F);
            wlp.x = (int) (((RelativeLayout) this.findViewById(R.id.layoutbtnSetBorder)).getX() - PageRenderer.dpToPx(this, 35.0F) * 2);

            window.setAttributes(wlp);
            dlg.show();
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    // selectedColor is used as a border index; -1 or lower leaves everything
                    // unchanged. Picking 3 sets cropIndex to 3 and the handle color to 3, while
                    // 100 sets cropIndex to -1 but still passes 100 to setHandleColor.
                    int borderSize = dlg.selectedColor;
                    if (borderSize > -1) {
                        if (borderSize == 100) stickerFile.cropIndex = -1;
                        else stickerFile.cropIndex = borderSize;

                        imageView.setHandleColor(borderSize);
                    }
                }
            });
            return;
        } else {
            return;
        }

        // Reached only by the back and save branches; every other branch returns first.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galrilio_photo_edit);

        // The launcher must put a PageImage under "STICKER_FILE"; it is read back as a
        // Serializable.
        stickerFile = (PageImage) this.getIntent().getSerializableExtra("STICKER_FILE");

        // Missing source file: show a toast, cancel and return before any view setup happens.
        if (stickerFile.exists() == false) {
            Toast.makeText(this, "원본 사진파일을 찾을수 없습니다.\n사진 바꾸기를 사용하여 새 사진을 추가해 주십시오.", Toast.LENGTH_SHORT).show();
            this.setResult(Activity.RESULT_CANCELED);
            this.finish();
            return;
        }

        // Frame extras are read as floats, while the minimum size extras below are read as ints.
        float cellWidth = this.getIntent().getFloatExtra("FRAME_WIDTH", 0);
        float cellHeight = this.getIntent().getFloatExtra("FRAME_HEIGHT", 0);
        float cellLeft = this.getIntent().getFloatExtra("FRAME_LEFT", 0);
        float cellTop = this.getIntent().getFloatExtra("FRAME_TOP", 0);
        imageMode = this.getIntent().getIntExtra("IMAGE_MODE", 0);

        frameWidth = cellWidth;
        frameHeight = cellHeight;
        frameLeft = cellLeft;
        frameTop = cellTop;

        minWidth = this.getIntent().getIntExtra("MIN_WIDTH", 0);
        minHeight = this.getIntent().getIntExtra("MIN_HEIGHT", 0);

        String title = this.getIntent().getStringExtra("TITLE");

        // The lesser of the width and height ratios of image size to minimum size. For a 3000x2000
        // image with a 1000x1000 minimum, the ratios are 3.0 and 2.0, so minScale is 2.0.
        float minScale = (float) stickerFile.imageWidth / (float) minWidth > (float) stickerFile.imageHeight / (float) minHeight ? (float) stickerFile.imageHeight / (float) minHeight : (float) stickerFile.imageWidth / (float) minWidth;

        imageView = this.findViewById(R.id.image_view);

        // maxScale and fillMode are set on the view before setCropFrame is called.
        imageView.maxScale = minScale;
        imageView.fillMode = imageMode;
        imageView.setCropFrame(frameLeft, frameTop, frameWidth, frameHeight, this.stickerFile);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_rotate_right).setOnClickListener(this);
        findViewById(R.id.btn_zoomin).setOnClickListener(this);
        findViewById(R.id.btn_zoomout).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_format).setOnClickListener(this);
        findViewById(R.id.layoutbtnSetBorder).setOnClickListener(this);

        // The border button keeps its listener but starts hidden, together with imageView12.
        findViewById(R.id.layoutbtnSetBorder).setVisibility(View.GONE);
        findViewById(R.id.imageView12).setVisibility(View.GONE);

        Button btnSave = this.findViewById(R.id.btn_save);
        // The save button's label is replaced here at runtime.
        btnSave.setText("적용");

        // The title replaces the layout's text only when it is non-null and non-empty.
        if (title != null && title.equals("") == false) {
            TextView txtDetailTitle = this.findViewById(R.id.txtDetailTitle);
            txtDetailTitle.setText(title);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }
}
