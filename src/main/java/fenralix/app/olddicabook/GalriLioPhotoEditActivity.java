/*
 * Lets the user rotate, zoom and reset a photo inside a crop frame whose size and position come
 * from intent extras, and pick a handle colour that is stored as the photo's cropIndex. The
 * rotate, zoom and reset buttons act on GalriLioImageTouchView and leave the screen open, while
 * Back and Save both fall through to finish().
 */
package fenralix.app.olddicabook;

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
import app.render.PageRenderer;
import app.galrilio.ui.PageImage;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.GalriLioImageTouchView;

/**
 * Crop editor for one photo. The edited PageImage is sent back under GALRILIO_FILE only when Save
 * is pressed.
 */
public class GalriLioPhotoEditActivity extends FenralixBaseActivity implements View.OnClickListener{
	public GalriLioImageTouchView imageView;
	
	/**
	 * Read from IMAGE_MODE and handed to the view as its fillMode.
	 */
	public int imageMode = 0;
	public float frameWidth = 0.0f;
	public float frameHeight = 0.0f;
	public float frameLeft = 0.0f;
	public float frameTop = 0.0f;
	
	public PageImage dicaFile;
	
	/**
	 * Read from MIN_WIDTH and MIN_HEIGHT; together they bound maxScale in onCreate.
	 */
	public int minWidth;
	public int minHeight;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			setResult(RESULT_CANCELED);
		} 
		else if (v.getId() == R.id.btn_rotate_right) {
			imageView.rotate90();
			return;
		}
		else if (v.getId() == R.id.btn_zoomin) {
			imageView.zoomIn();
			return;
		}
		else if (v.getId() == R.id.btn_zoomout) {
			imageView.zoomOut();
			return;
		}
		else if (v.getId() == R.id.btn_save) {
			// The crop state is saved before dicaFile is placed in the result intent, which is
			// returned with RESULT_OK.
			imageView.saveCropState();
			Intent result = new Intent();
			result.putExtra("GALRILIO_FILE", dicaFile);
			setResult(RESULT_OK, result);
		} 
		else if (v.getId() == R.id.btn_format) {
			imageView.resetState();
			return;
		} 
		else if(v.getId() == R.id.layoutbtnSetBorder){
			// Anchors the colour picker at the bottom left, 40 dp up and 70 dp (twice 35 dp) left
			// of the border button's x position.
			Dialog d = new ColorPickerDialog(this);
			Window w = d.getWindow();
			w.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			WindowManager.LayoutParams p = w.getAttributes();
			p.y = PageRenderer.dpToPx(this, 40.0f);
			p.x = (int) (((RelativeLayout) findViewById(R.id.layoutbtnSetBorder)).getX() - PageRenderer.dpToPx(this, 35.0f)*2);
			w.setAttributes(p);
			d.show();
			
			d.setOnDismissListener( new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					int color = ((ColorPickerDialog)dialog).selectedColor;
					
					// A negative selection leaves cropIndex unchanged. The value 100 is stored as
					// cropIndex -1 and any other value is stored as is, while the handle colour
					// always gets the raw value, including 100.
					if(color>-1){
						if(color == 100)
							dicaFile.cropIndex = -1;
						else
							dicaFile.cropIndex = color;
						
						imageView.setHandleColor( color );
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

		setContentView(R.layout.galrilio_photo_edit);

		// If dicaFile.exists() is false, the user is asked to replace the photo and the activity
		// finishes with RESULT_CANCELED before any view or listener is set up.
		dicaFile = (PageImage) getIntent().getSerializableExtra("GALRILIO_FILE");
		
		if(!dicaFile.exists()){
			Toast.makeText(this, "원본 사진파일을 찾을수 없습니다.\n사진 바꾸기를 사용하여 새 사진을 추가해 주십시오."
					, Toast.LENGTH_SHORT).show();
			
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		// Frame extras that are absent default to 0.
		frameWidth = getIntent().getFloatExtra("FRAME_WIDTH", 0.0f);
		frameHeight = getIntent().getFloatExtra("FRAME_HEIGHT", 0.0f);
		frameLeft = getIntent().getFloatExtra("FRAME_LEFT", 0.0f);
		frameTop = getIntent().getFloatExtra("FRAME_TOP", 0.0f);
		imageMode = getIntent().getIntExtra("IMAGE_MODE", 0);
		minWidth = getIntent().getIntExtra("MIN_WIDTH", 0);
		minHeight = getIntent().getIntExtra("MIN_HEIGHT", 0);
		String title = getIntent().getStringExtra("TITLE");
		
		float maxScale;
		// Zoom is capped so the shorter fit still covers the minimum size. For example, a
		// 4000x3000 image with a 1000x1000 minimum compares 4 > 3 and gets a maxScale of 3.0.
		// MIN_WIDTH and MIN_HEIGHT must not be zero.
		if((float) dicaFile.imageWidth / minWidth > (float) dicaFile.imageHeight / minHeight){
			maxScale = (dicaFile.imageHeight ) / (float) (minHeight);
		}
		else {
			maxScale = (dicaFile.imageWidth ) / (float) (minWidth);
		}
		
		imageView = findViewById(R.id.image_view);
		imageView.maxScale = maxScale;
		imageView.fillMode = imageMode;
		imageView.setCropFrame(frameLeft, frameTop, frameWidth, frameHeight, dicaFile);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_rotate_right).setOnClickListener(this);
		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_format).setOnClickListener(this);
		findViewById(R.id.layoutbtnSetBorder).setOnClickListener(this);
		
		((Button)findViewById(R.id.btn_save)).setText("적용");

		// The title replaces the layout's text only when it is non-null and non-empty.
		if(title != null && !title.equals(""))
		{
			((TextView)findViewById(R.id.txtDetailTitle)).setText( title );
		}
    }


	@Override
	public void onStart() {
		super.onStart();
	}
}
