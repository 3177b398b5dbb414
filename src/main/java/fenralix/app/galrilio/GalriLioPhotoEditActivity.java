/*
 * Lets the user adjust one photo's crop inside its frame and returns it to the caller. onCreate
 * reads the PageImage plus the earlier frame size, position, fill mode and minimum size from the
 * intent, derives a zoom limit and hands all of it to GalriLioImageTouchView. Rotate, zoom, reset
 * and the border colour picker act on the view in place and leave the activity open. Only back and
 * save reach finish(): back with RESULT_CANCELED, save with RESULT_OK and the file.
 */
package fenralix.app.galrilio;

import android.app.Dialog;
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
import app.galrilio.ui.PageImage;
import app.render.PageRenderer;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

/**
 * 인화포토북 사진 편집화면 액티비티
 *
 */
public class GalriLioPhotoEditActivity extends FenralixBaseActivity implements
		View.OnClickListener {

	/** 전달된 포토파일 */
	public PageImage file;

	/** 기존에 적용된 좌표 */
	public float frameWidth = 0, frameHeight = 0;

	/** 기존에 적용된 좌측, 상단 */
	public float frameLeft = 0, frameTop = 0;

	/** 기존에 적용된 크롭 모드 */
	public int imageMode = 0;

	/** 인화포토북 한장의 가로 세로 길이 */
	public int minWidth, minHeight;

	/** 이미지 터치 뷰 */
	public GalriLioImageTouchView imageView;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.galrilio_photo_edit);

		this.file = (PageImage) getIntent().getSerializableExtra("GALRILIO_FILE");

		// 파일이 존재하지 않으면 종료
		if (!file.exists()) {
			Toast.makeText(this, "원본 사진파일을 찾을수 없습니다.\n사진 바꾸기를 사용하여 새 사진을 추가해 주십시오.",
					Toast.LENGTH_SHORT).show();
			// Returning here stops the rest of onCreate from running once exists() has reported
			// false.
			setResult(RESULT_CANCELED);
			finish();

			return;
		}

		// Each of these extras defaults to 0 when the caller did not send it.
		this.frameWidth = getIntent().getFloatExtra("FRAME_WIDTH", 0);
		this.frameHeight = getIntent().getFloatExtra("FRAME_HEIGHT", 0);

		this.frameLeft = getIntent().getFloatExtra("FRAME_LEFT", 0);
		this.frameTop = getIntent().getFloatExtra("FRAME_TOP", 0);

		this.imageMode = getIntent().getIntExtra("IMAGE_MODE", 0);

		this.minWidth = getIntent().getIntExtra("MIN_WIDTH", 0);
		this.minHeight = getIntent().getIntExtra("MIN_HEIGHT", 0);


		String title = getIntent().getStringExtra("TITLE");

		// The scale limit is the smaller of the image-to-frame ratios. A 4000x3000 image in a
		// 1000x1000 frame gives 3.0. A MIN_WIDTH or MIN_HEIGHT of 0 gives an unlimited scale.
		float maxScale = (float) file.imageWidth / minWidth > (float) file.imageHeight
				/ minHeight ? file.imageHeight / (float) minHeight
				: file.imageWidth / (float) minWidth;

		imageView = findViewById(R.id.image_view);
		imageView.maxScale = maxScale;
		imageView.fillMode = this.imageMode;
		imageView.setCropFrame(this.frameLeft, this.frameTop, this.frameWidth, this.frameHeight, file);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_rotate_right).setOnClickListener(this);
		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_format).setOnClickListener(this);

		findViewById(R.id.layoutbtnSetBorder).setOnClickListener(this);

		((Button) findViewById(R.id.btn_save)).setText("적용");

		// The layout's own title stays when TITLE is missing or empty.
		if(title != null && !title.equals(""))
			((TextView) findViewById(R.id.txtDetailTitle)).setText(title);
	}

    @Override
    public void onStart() {
        super.onStart();
    }


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			setResult(RESULT_CANCELED);
		} else if (v.getId() == R.id.btn_rotate_right) {
			imageView.rotate90();

			return ;
		} else if (v.getId() == R.id.btn_zoomin) {
			imageView.zoomIn();

			return ;
		} else if (v.getId() == R.id.btn_zoomout) {
			imageView.zoomOut();

			return ;
		} else if (v.getId() == R.id.btn_save) {
			// saveCropState runs before the result is built, and the same file object that was
			// passed to setCropFrame goes back under GALRILIO_FILE.
			imageView.saveCropState();

			Intent result = new Intent();

			result.putExtra("GALRILIO_FILE", this.file);
			setResult(RESULT_OK, result);
		} else if(v.getId() == R.id.btn_format) {
			imageView.resetState();

			return ;
		} else if(v.getId() == R.id.layoutbtnSetBorder) {
			final ColorPickerDialog dialog = new ColorPickerDialog(this);
		    Window window = dialog.getWindow();

		    window.setGravity(Gravity.BOTTOM | Gravity.LEFT);

		    WindowManager.LayoutParams wlmp = window.getAttributes();

		    // The picker sits at the bottom-left, 40 dp up and 70 dp left of the border button;
		    // with the button at x = 300 px and 35 dp = 70 px, x is 300 - 140 = 160.
		    wlmp.y = PageRenderer.dpToPx(this, 40);
		    wlmp.x = (int)(((RelativeLayout)findViewById(R.id.layoutbtnSetBorder)).getX()
		    		- (PageRenderer.dpToPx(this, 35)*2));

		    window.setAttributes(wlmp);

		    dialog.show();
		    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ColorPickerDialog colorPickerDialog = (ColorPickerDialog)dialog;

					// A selectedColor above -1 means a pick was made. A pick of 100 sets cropIndex
					// to -1, while the handle colour still receives 100 itself.
					if(colorPickerDialog.selectedColor > -1) {
						if(colorPickerDialog.selectedColor == 100)
							file.cropIndex = -1;
						else
							file.cropIndex = colorPickerDialog.selectedColor;
						imageView.setHandleColor(colorPickerDialog.selectedColor);
					}
				}
			});

			return ;
		} else {
			return ;
		}

		// Only the back and save branches reach this line.
		finish();
	}

}
