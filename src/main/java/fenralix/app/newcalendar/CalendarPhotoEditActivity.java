/*
 * Lets the user crop a single calendar photo inside a frame, with rotation, zoom, reset and a
 * border color. onCreate receives a PhotoEdit and the frame geometry through intent extras, limits
 * the zoom using the minimum size, and sets up the touch view with them. Rotate, zoom, reset and
 * border buttons act on the view and keep the screen open. Save writes the crop state and returns
 * the file with RESULT_OK; back returns RESULT_CANCELED. A photo whose source file is missing
 * closes the screen at once with a cancelled result.
 */
package fenralix.app.newcalendar;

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
import app.calendar.ui.PhotoEdit;
import app.render.PageRenderer;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class CalendarPhotoEditActivity extends FenralixBaseActivity implements View.OnClickListener {	
	public CalendarImageTouchView imageView;
	public PhotoEdit calendarFile;
	/**
	 * Frame position and size in the order setupCrop takes them; each defaults to 0 when its extra
	 * is absent.
	 */
	public float frameWidth = 0;
	public float frameHeight = 0;
	public float frameLeft = 0;
	public float frameTop = 0;
	/**
	 * Passed unchanged to the view's mScaleMode.
	 */
	public int imageMode = 0;
	/**
	 * Used only to derive the view's maximum scale.
	 */
	public int minWidth, minHeight;
	
	/**
	 * Back and save fall through to the finish at the end; every other button returns early and
	 * keeps the screen open.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			this.setResult(RESULT_CANCELED);
		} else if (v.getId() == R.id.btn_rotate_right) {			
			this.imageView.rotate();						
			return;
		} else if (v.getId() == R.id.btn_zoomin) {	
			this.imageView.zoomIn();						
			return;
		}else if (v.getId() == R.id.btn_zoomout) {		
			this.imageView.zoomOut();						
			return;
		} else if (v.getId() == R.id.btn_save) {		
			// The crop is stored before the file is placed in the result intent.
			this.imageView.saveCropState();			
			Intent intent = new Intent();
			intent.putExtra("CALENDAR_FILE", calendarFile);			
			this.setResult(RESULT_OK, intent);
		}else if(v.getId() == R.id.btn_format){			
			imageView.initCrop();	
			return;			
		}else if(v.getId() == R.id.layoutbtnSetBorder){			
			Dialog dlg = new ColorPickerDialog(this);
			Window window = dlg.getWindow();
			window.setGravity(Gravity.BOTTOM|Gravity.LEFT);
			WindowManager.LayoutParams lpWindow = window.getAttributes();
	        lpWindow.y = PageRenderer.dpToPx(this, 40.0F);
	        
	        // Positions the color picker 70dp to the left of the border button's x position, 40dp
	        // up from the bottom.
	        lpWindow.x = (int)(((RelativeLayout)findViewById(R.id.layoutbtnSetBorder)).getX() - PageRenderer.dpToPx(this, 35.0F) * 2);	
			window.setAttributes(lpWindow);
			dlg.show();
			
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {				
					ColorPickerDialog dlg = (ColorPickerDialog)dialog;
					// A negative color means nothing was chosen; choice 100 is stored as
					// selectedIndex -1, while the view still receives 100.
					if(dlg.selectedColor > -1){
						if(dlg.selectedColor == 100)
							calendarFile.selectedIndex = -1;
						else
							calendarFile.selectedIndex = dlg.selectedColor;
						imageView.setCropColor(dlg.selectedColor);
					}
				}
			});
			return;
		} else {
			return;
		}
		
		this.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_photo_edit);
		
		calendarFile = (PhotoEdit)getIntent().getSerializableExtra("CALENDAR_FILE");
		// Checked before any frame extras are read, so a missing file skips the crop setup
		// entirely.
		if(!calendarFile.fileExists()){
			Toast.makeText(this, "원본 사진파일을 찾을수 없습니다.\n사진 바꾸기를 사용하여 새 사진을 추가해 주십시오.", Toast.LENGTH_SHORT).show();
			this.setResult(RESULT_CANCELED);
			this.finish(); 
			return;
		}
		frameWidth = getIntent().getFloatExtra("FRAME_WIDTH", 0);
		frameHeight = getIntent().getFloatExtra("FRAME_HEIGHT", 0);
		frameLeft = getIntent().getFloatExtra("FRAME_LEFT", 0);
		frameTop = getIntent().getFloatExtra("FRAME_TOP", 0);
		imageMode  = getIntent().getIntExtra("IMAGE_MODE", 0);		
		minWidth = getIntent().getIntExtra("MIN_WIDTH",  0);
		minHeight = getIntent().getIntExtra("MIN_HEIGHT",  0);
		
		String title = getIntent().getStringExtra("TITLE");
		float _maxScale = 1.0F;
		// A MIN_WIDTH or MIN_HEIGHT of 0 (the default) gives an unlimited scale here. The max
		// scale is the smaller of the two dimension ratios, so zooming never drops below the
		// minimum size on either axis. For example, 4000x3000 with minimums of 1000x1000 gives
		// ratios of 4 and 3, so the max scale is 3.
		if((float)calendarFile.imageWidth / minWidth > (float)calendarFile.imageHeight / minHeight) 
			_maxScale = (float)calendarFile.imageHeight / minHeight;
		else
			_maxScale = (float)calendarFile.imageWidth / minWidth;

		
		imageView = findViewById(R.id.image_view);
		// The scale limit and mode are set before setupCrop so the crop starts under them.
		imageView.maxScale = _maxScale;
		imageView.mScaleMode = imageMode;
		imageView.setupCrop(frameLeft, frameTop, frameWidth, frameHeight, calendarFile);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_rotate_right).setOnClickListener(this);
		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_format).setOnClickListener(this);
		findViewById(R.id.layoutbtnSetBorder).setOnClickListener(this);
		((Button)findViewById(R.id.btn_save)).setText("적용");
		
		// The header keeps its layout text when TITLE is absent or empty.
		if(title != null && !title.equals(""))
			((TextView)findViewById(R.id.txtDetailTitle)).setText(title);
	}

	/**
	 * Only defers to the base class.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

}
