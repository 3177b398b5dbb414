/*
 * Loads the PlacedImage passed in and hands it to an ImageTouchView, together with the frame
 * rectangle and crop mode taken from the intent. The buttons rotate by quarter turns, zoom about
 * the view centre, reset, cancel or apply. Applying converts the view's current 3x3 matrix and
 * crop rectangle back into frame units and source-bitmap pixels. It writes those, the rotation and
 * the raw matrix into the item, then returns it.
 */
package fenralix.app.photobook;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.model.PlacedImage;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import app.render.AppUtils;

/**
 * Screen for repositioning one photo inside its frame: the result carries the edited PlacedImage
 * back under "BOOK_FILE" with RESULT_OK, or RESULT_CANCELED when nothing is applied.
 */
public class PhotoBookPhotoEditActivity extends FenralixBaseActivity implements View.OnClickListener{
	
	public ImageTouchView imageTouchView;

	public PlacedImage photoBook;
	
	public float frameWidth = 0;

	public float frameHeight = 0;

	public float frameLeft = 0;

	public float frameTop = 0;

	public int imageMode = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.photobook_photoedit);

		photoBook = (PlacedImage) getIntent().getSerializableExtra("BOOK_FILE");
		
        // A missing source file ends the screen with RESULT_CANCELED and a toast before any frame
        // extra is read or any view is set up.
        if (!photoBook.exists()) {
        	
        	Toast.makeText(this, "원본 사진파일을 찾을수 없습니다.\n사진 바꾸기를 사용하여 새 사진을 추가해 주십시오.", Toast.LENGTH_SHORT).show();
        	
        	setResult(RESULT_CANCELED);
    		
    		finish();
    		
        	return;
        }
        
        // Absent frame extras default to 0, which gives a zero-sized frame.
        frameWidth = getIntent().getFloatExtra("FRAME_WIDTH", 0);
        frameHeight = getIntent().getFloatExtra("FRAME_HEIGHT", 0);
        
        frameLeft = getIntent().getFloatExtra("FRAME_LEFT", 0);
        frameTop = getIntent().getFloatExtra("FRAME_TOP", 0);
        
        imageMode = getIntent().getIntExtra("IMAGE_MODE", 0);
        
        String title = getIntent().getStringExtra("TITLE");
		
        imageTouchView = findViewById(R.id.image_view);
        
        imageTouchView.cropMode = imageMode;
        imageTouchView.fitWidth = frameWidth;
        imageTouchView.fitHeight = frameHeight;
        imageTouchView.frameLeft = frameLeft;
        // The view keeps the frame as edges rather than origin and size; for example, left 20 and
        // width 300 give right 320.
        imageTouchView.frameRight = frameLeft + frameWidth;
        imageTouchView.frameTop = frameTop;
        imageTouchView.frameBottom = frameTop + frameHeight;
        // Rotation is truncated to whole degrees; the rotate and reset buttons both work with this
        // int.
        imageTouchView.imageRotation = (int) photoBook.rotation;
        imageTouchView.item = photoBook;
        imageTouchView.loadBitmap();
        imageTouchView.initialized = false;
		
		findViewById(R.id.btn_back).setOnClickListener(this);			
		findViewById(R.id.btn_rotate_right).setOnClickListener(this);	
		findViewById(R.id.btn_zoomin).setOnClickListener(this);	
		findViewById(R.id.btn_zoomout).setOnClickListener(this);		
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_format).setOnClickListener(this);
		((Button) findViewById(R.id.btn_save)).setText("적용");
		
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
		
		if (v.getId() == R.id.btn_back)
    	{
    		setResult(RESULT_CANCELED);
    		
    		finish();
    	}
    	else 
    	if (v.getId() == R.id.btn_rotate_right)
    	{
    		// Adds a quarter turn and wraps only when the sum is exactly 360, so 270 becomes 0 on
    		// the next tap.
    		if ((imageTouchView.imageRotation += 90) == 360) {
    			imageTouchView.imageRotation = 0;
    		}
    		
    		// The old display bitmap is recycled before the rotated copy is decoded, so only one
    		// is held at a time.
    		if (imageTouchView.displayBitmap != null) {
    			imageTouchView.displayBitmap.recycle();
    			imageTouchView.displayBitmap = null;
    		}
    		
    		// Decodes the file again with a size argument of 800 and the new rotation. bitmapWidth
    		// and bitmapHeight are refreshed because a quarter turn swaps them, and fitImage()
    		// then refits the result to the frame.
    		imageTouchView.displayBitmap = AppUtils.loadBitmapRotated(imageTouchView.item.filePath, 800, imageTouchView.imageRotation);
    		
    		BitmapDrawable drawable = new BitmapDrawable(imageTouchView.getResources(), imageTouchView.displayBitmap);
    		imageTouchView.bitmapWidth = imageTouchView.displayBitmap.getWidth();
    		imageTouchView.bitmapHeight = imageTouchView.displayBitmap.getHeight();
    		imageTouchView.setImageDrawable(drawable);
    		imageTouchView.postInvalidate();
    		imageTouchView.fitImage();
    	}
    	else 
    	if (v.getId() == R.id.btn_zoomin)
    	{
    		// Hides the view while it scales the matrix by 1.2 about the view centre, passes the
    		// result through clampMatrix and applies it, then shows the view again.
    		imageTouchView.setVisibility(View.INVISIBLE);
    		imageTouchView.matrix.postScale(1.2f, 1.2f, imageTouchView.viewWidth / 2, imageTouchView.viewHeight / 2);
    		imageTouchView.clampMatrix(imageTouchView.matrix);
    		imageTouchView.setImageMatrix(imageTouchView.matrix);
    		imageTouchView.setVisibility(View.VISIBLE);
    	}
    	else 
    	if (v.getId() == R.id.btn_zoomout)
    	{
    		imageTouchView.setVisibility(View.INVISIBLE);
    		
    		// Each pass scales the current matrix by ratio about the view centre. When clampMatrix
    		// returns false, the ratio is raised by 0.1% (0.8, then 0.8008, then about 0.8016) and
    		// the loop repeats. It returns only once clampMatrix returns true.
    		float ratio = 0.8f;
    		
    		// shrink step by step until the matrix is accepted
    		while (true) {
    			
    			imageTouchView.matrix.postScale(ratio, ratio, imageTouchView.viewWidth / 2, imageTouchView.viewHeight / 2);
    			
    			if (imageTouchView.clampMatrix(imageTouchView.matrix)) {
    				imageTouchView.setImageMatrix(imageTouchView.matrix);
    				imageTouchView.setVisibility(View.VISIBLE);
    				return;
    			}
    			
    			ratio *= 1.001f;
    		}
    	}
    	else 
    	if (v.getId() == R.id.btn_save)
    	{
    		// convert the on-screen matrix back into frame and image coordinates
    		float[] values = new float[9];
    		// In an Android Matrix, entries 0 and 4 are the X and Y scale and entries 2 and 5 the
    		// X and Y translation, so scaledWidth and scaledHeight are the bitmap's on-screen
    		// size.
    		imageTouchView.matrix.getValues(values);
    		
    		float imageWidth = imageTouchView.bitmapWidth;
    		float scaledWidth = values[0] * imageWidth;
    		float imageHeight = imageTouchView.bitmapHeight;
    		float scaledHeight = values[4] * imageHeight;
    		
    		PlacedImage item = imageTouchView.item;
    		float scale = imageTouchView.fitScale;
    		
    		// Screen positions are made relative to the fitted rectangle, divided by fitScale and
    		// shifted to the frame origin. For example, translation 80, fitLeft 100, fitScale 2
    		// and frameLeft 10 give imageLeft (80 - 100) / 2 + 10 = 0.
    		item.imageLeft = (values[2] - imageTouchView.fitLeft) / scale + imageTouchView.frameLeft;
    		item.imageTop = (values[5] - imageTouchView.fitTop) / scale + imageTouchView.frameTop;
    		item.imageBottom = (values[5] + scaledHeight - imageTouchView.fitBottom) / scale + imageTouchView.frameBottom;
    		item.imageRight = (values[2] + scaledWidth - imageTouchView.fitRight) / scale + imageTouchView.frameRight;
    		item.frameLeft = (imageTouchView.cropLeft - imageTouchView.fitLeft) / scale + imageTouchView.frameLeft;
    		item.frameTop = (imageTouchView.cropTop - imageTouchView.fitTop) / scale + imageTouchView.frameTop;
    		// The right and bottom frame edges move inward from the frame's own edges by the
    		// scaled gap between the fitted edge and the crop edge.
    		item.frameBottom = imageTouchView.frameBottom - (imageTouchView.fitBottom - imageTouchView.cropBottom) / scale;
    		item.frameRight = imageTouchView.frameRight - (imageTouchView.fitRight - imageTouchView.cropRight) / scale;
    		// Crop edges are in source-bitmap pixels: the screen offset from the bitmap's
    		// translated origin divided by its scale. For example, screen crop 120, translation 80
    		// and scale 0.5 give cropLeft 80. Right and bottom count back from the bitmap width
    		// and height.
    		item.cropLeft = (imageTouchView.cropLeft - values[2]) / values[0];
    		item.cropTop = (imageTouchView.cropTop - values[5]) / values[4];
    		item.cropRight = imageWidth - (scaledWidth + values[2] - imageTouchView.cropRight) / values[0];
    		item.cropBottom = imageHeight - (scaledHeight + values[5] - imageTouchView.cropBottom) / values[4];
    		
    		Log.e("ImageTouchView", "Image Width =" + imageTouchView.bitmapWidth);
    		Log.e("ImageTouchView", "Image Height =" + imageTouchView.bitmapHeight);
    		Log.e("ImageTouchView", "mCropLeft=" + imageTouchView.item.cropLeft);
    		Log.e("ImageTouchView", "mCropTop=" + imageTouchView.item.cropTop);
    		Log.e("ImageTouchView", "mCropRight=" + imageTouchView.item.cropRight);
    		Log.e("ImageTouchView", "mCropBottom=" + imageTouchView.item.cropBottom);
    		Log.e("ImageTouchView", "mFrameLeft=" + imageTouchView.item.frameLeft);
    		Log.e("ImageTouchView", "mFrameTop=" + imageTouchView.item.frameTop);
    		Log.e("ImageTouchView", "mFrameRight=" + imageTouchView.item.frameRight);
    		Log.e("ImageTouchView", "mFrameBottom=" + imageTouchView.item.frameBottom);
    		Log.e("ImageTouchView", "mImageLeft=" + imageTouchView.item.imageLeft);
    		Log.e("ImageTouchView", "mImageTop=" + imageTouchView.item.imageTop);
    		Log.e("ImageTouchView", "mImageRight=" + imageTouchView.item.imageRight);
    		Log.e("ImageTouchView", "mImageBottom=" + imageTouchView.item.imageBottom);
    		
    		// The item's rotation is written only here, and it is the value btn_format restores
    		// from.
    		imageTouchView.item.rotation = imageTouchView.imageRotation;
    		
    		for (int i = 0; i < 9; i++) {
    			// Copies all nine entries so the item keeps the view matrix exactly as it was.
    			imageTouchView.item.matrix[i] = values[i];
    		}
    		
    		imageTouchView.item.edited = true;
            
    		Intent intent = new Intent();

    		// imageTouchView.item was assigned photoBook in onCreate, so the fields written above
    		// reach the caller through this extra.
    		intent.putExtra("BOOK_FILE", photoBook);
    		
    		setResult(RESULT_OK, intent);
    		
    		finish();
    	}
    	else 
    	if (v.getId() == R.id.btn_format)
    	{
    		// Discards unsaved rotation and zoom by restoring the item's stored rotation,
    		// reloading the bitmap and refitting it.
    		imageTouchView.imageRotation = (int) imageTouchView.item.rotation;
    		imageTouchView.loadBitmap();
    		imageTouchView.fitImage();
    	}
	}
}
