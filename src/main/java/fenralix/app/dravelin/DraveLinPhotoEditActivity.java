/*
 * Shows one photo inside a crop frame whose position, size, fill mode and minimum source size come
 * from the intent, and lets the user rotate, zoom, reset and recolour the frame before leaving.
 * onCreate cancels and closes at once when the file is missing; otherwise it computes maxScale for
 * the touch view and hands it the frame. onClick routes the buttons: view edits return and keep
 * the screen open, while back and apply set a result and fall through to finish, apply returning
 * the same PageImage under GALRILIO_FILE.
 */
package fenralix.app.dravelin;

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

import app.galrilio.ui.PageImage;
import app.background.ColorPickerDialog;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.GalriLioImageTouchView;
import app.render.PageRenderer;

public class DraveLinPhotoEditActivity extends FenralixBaseActivity implements View.OnClickListener
{
	public GalriLioImageTouchView imageView;
	public PageImage dicaFile;
	public float frameWidth = 0.0f, frameHeight = 0.0f;
	public float frameLeft = 0.0f, frameTop = 0.0f;
	public int imageMode = 0;
	public int minWidth, minHeight;

	// Activity 생성 시 호출
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.galrilio_photo_edit);

		dicaFile = (PageImage)getIntent().getSerializableExtra("GALRILIO_FILE");
		// Returning right after finish stops the rest of setup from running on a missing file.
		if (!dicaFile.exists())
		{
			Toast.makeText(this, "원본 사진파일을 찾을수 없습니다.\n사진 바꾸기를 사용하여 새 사진을 추가해 주십시오.", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		frameWidth = getIntent().getFloatExtra("FRAME_WIDTH", 0.0f);
		frameHeight = getIntent().getFloatExtra("FRAME_HEIGHT", 0.0f);
		frameLeft = getIntent().getFloatExtra("FRAME_LEFT", 0.0f);
		frameTop = getIntent().getFloatExtra("FRAME_TOP", 0.0f);
		imageMode = getIntent().getIntExtra("IMAGE_MODE", 0);
		// minWidth and minHeight default to 0; a caller that omits them gets a division by zero
		// below.
		minWidth = getIntent().getIntExtra("MIN_WIDTH", 0);
		minHeight = getIntent().getIntExtra("MIN_HEIGHT", 0);
		String title = getIntent().getStringExtra("TITLE");

		// 비교와 배율 모두 실수 나눗셈
		float maxScale;
		// Takes the smaller of the width and height ratios: a 3000x2000 image with minimum 600x500
		// gives 5 and 4, so maxScale is 4.
		if ((float) dicaFile.imageWidth / minWidth > (float) dicaFile.imageHeight / minHeight)
			maxScale = (float) dicaFile.imageHeight / minHeight;
		else
			maxScale = (float) dicaFile.imageWidth / minWidth;

		imageView = findViewById(R.id.image_view);
		imageView.maxScale = maxScale;
		imageView.fillMode = imageMode;
		imageView.setCropFrame(frameLeft, frameTop, frameWidth, frameHeight, dicaFile);

		// 버튼들에 이벤트 등록
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_rotate_right).setOnClickListener(this);
		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_format).setOnClickListener(this);
		findViewById(R.id.layoutbtnSetBorder).setOnClickListener(this);
		((Button)(findViewById(R.id.btn_save))).setText("적용");
		// The layout's own title stays unless a non-empty one is passed.
		if(title!=null && !title.equals("")){
			((TextView)findViewById(R.id.txtDetailTitle)).setText(title);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	@Override
	public void onClick(View v) {
        // 클릭 이벤트에 따른 분기
        if (v.getId() == R.id.btn_back) {
        	// Back only sets the cancel result; the finish call at the end closes the screen.
        	setResult(RESULT_CANCELED);
        	
        } else if(v.getId() == R.id.btn_rotate_right) {
        	// View-only edits return early so the screen stays open.
        	imageView.rotate90();
        	return;
        	
        } else if(v.getId() == R.id.btn_zoomin) {
        	imageView.zoomIn();
        	return;
        	
        } else if(v.getId() == R.id.btn_zoomout) {
        	imageView.zoomOut();
        	return;
        	
        } else if(v.getId() == R.id.btn_save) {
    		// Crop state is saved before dicaFile is placed in the result with RESULT_OK.
    		imageView.saveCropState();

			Intent resultData = new Intent();
			resultData.putExtra("GALRILIO_FILE", dicaFile);
			setResult(RESULT_OK, resultData);
			
        } else if(v.getId() == R.id.btn_format) {
        	imageView.resetState();
        	return;
        } else if(v.getId() == R.id.layoutbtnSetBorder){
        	ColorPickerDialog dialog = new ColorPickerDialog(this);
        	Window window = dialog.getWindow();
        	window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        	WindowManager.LayoutParams wl = window.getAttributes();
        	wl.y = PageRenderer.dpToPx(DraveLinPhotoEditActivity.this, 40.0f);
        	// Anchors the picker bottom-left, 40dp above the bottom edge and 70dp left of the
        	// border button's x position.
        	wl.x = (int) (((RelativeLayout)(findViewById(R.id.layoutbtnSetBorder))).getX() - (2 * PageRenderer.dpToPx(DraveLinPhotoEditActivity.this, 35.0f)));
        	window.setAttributes(wl);
        	
        	dialog.show();
        	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					ColorPickerDialog mDialog = (ColorPickerDialog) arg0;
					int color = mDialog.selectedColor;
					// A negative selection means nothing was picked and leaves the file alone; 100
					// stores cropIndex -1 and any other value is stored as is, while the view gets
					// the raw value in both cases.
					if(color>-1){
						if(color==100){
							dicaFile.cropIndex = -1;
						}else{
							dicaFile.cropIndex = color;
						}
						imageView.setHandleColor(color);
					}
				}
			});
        	return;
        } else {
        	// Unknown ids return without finishing.
        	return;
        }

		// Reached only from back and apply, after their result has been set.
		finish();
	}
}
