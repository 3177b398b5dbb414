/*
 * Lets the user pan, zoom and rotate one photo inside a box shaped like its crop, then returns the
 * visible area as a crop rectangle in original-image pixels. onCreate reads the PhotoInfo and the
 * frame and minimum sizes from the intent and caps the zoom, then updateHandler polls every 100 ms
 * until the layout is measured before sizing the box and loading the image into the touch view.
 * Zoom buttons rescale from the touch view's saved matrix about the view center, and rotation
 * replaces the displayed bitmap. Save converts the view matrix into crop edges and hands the
 * updated PhotoInfo back through the activity result.
 */
package fenralix.app.diagonal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import fenralix.app.R;
import fenralix.app.FenralixBaseActivity;

import app.print.PhotoInfo;

import app.render.AppUtils;

public class DiagonalPhotoEditActivity extends FenralixBaseActivity implements View.OnClickListener {
	
	public DiagonalFrameImageTouchView imageView;
	public PhotoInfo cropData;
	/**
	 * Minimum photo size in pixels from the intent; 0 means no minimum, which turns off the zoom
	 * cap and the box scaling below.
	 */
	public int minWidth, minHeight;
	/**
	 * Size of the frame slot, used to scale the available screen area by minWidth/frameWidth and
	 * minHeight/frameHeight.
	 */
	public float frameWidth, frameHeight;
	/**
	 * Highest allowed zoom factor, copied to the touch view's maxScale.
	 */
	public float scale = 1.0f;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diagonal_photo_edit);
		
		this.cropData = (PhotoInfo) getIntent().getSerializableExtra("key_param1");
		minWidth = getIntent().getIntExtra("MIN_WIDTH", 0);
		minHeight = getIntent().getIntExtra("MIN_HEIGHT", 0);
		getIntent().getFloatExtra("FRAME_LEFT", 0);
		getIntent().getFloatExtra("FRAME_TOP", 0);
		frameWidth = getIntent().getFloatExtra("FRAME_WIDTH", 0);
		frameHeight = getIntent().getFloatExtra("FRAME_HEIGHT", 0);
		
		String frametype = getIntent().getStringExtra("FRAME_TYPE");
		// The maximum zoom is the photo-to-minimum size ratio on the tighter side. For example, a 3000x2000 photo against a 1000x1000
		// minimum compares 3 > 2, giving scale 2.0. Without minimum sizes the limit is a fixed 3.
		if (cropData != null && 0 != minWidth && 0 != minHeight) {
			if ((float) cropData.width/minWidth > (float) cropData.height/minHeight) {
				scale = (float) cropData.height / (float) minHeight;
			} else {
				scale = (float) cropData.width / (float) minWidth;
			}
		} else {
			scale = 3.0f;
		}
		
		// The zoom cap is computed first, but a missing photo closes the screen before any view is
		// touched.
		if (cropData == null) {
			finish();
			return;
		}
		
		((Button) findViewById(R.id.btn_save)).setText("적용");
		
		imageView = findViewById(R.id.icImage);
		imageView.maxScale = scale;
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_rotate_right).setOnClickListener(this);
		findViewById(R.id.btn_zoomin).setOnClickListener(this);
		findViewById(R.id.btn_zoomout).setOnClickListener(this);
		findViewById(R.id.btn_format).setOnClickListener(this);
		
		// The first try runs after 100 ms so the layout has a chance to be measured.
		updateHandler.sendEmptyMessageDelayed(0, 100);
	}
	
	public Handler updateHandler = new Handler() {

		public void handleMessage(final Message msg) {
			int width, height;
			View priceLayout = findViewById(R.id.captured_layout);
			// Available area is the capture layout minus 36 dp on each axis; with a minimum set it
			// is scaled, for example 1000 px * 600 / 1200 gives 500.
			width = priceLayout.getWidth() - AppUtils.dipToPx(DiagonalPhotoEditActivity.this, 36);
			height = priceLayout.getHeight() - AppUtils.dipToPx(DiagonalPhotoEditActivity.this, 36);
			int destWidth = 0 != minWidth ? (int) (width * minWidth / frameWidth) : width;
			int destHeight = 0 != minHeight ? (int) (height * minHeight / frameHeight) : height;
			
			// Zero width means the layout is not measured yet, so the message is posted again for
			// another try 100 ms later.
			if (destWidth > 0) {
				float destRatio;
				RelativeLayout.LayoutParams capLayoutParams = (RelativeLayout.LayoutParams) priceLayout.getLayoutParams();
				// destRatio is the crop's height over width; the box fits inside the available
				// area with that shape, for example area 500x600 and ratio 1.5 give 1.2 < 1.5, so
				// height 600 and width 400.
				destRatio = ((cropData.cropBottom - cropData.cropTop) / (cropData.cropRight - cropData.cropLeft));
				if (destHeight / (float) destWidth >= destRatio) {
					capLayoutParams.width = destWidth;
					capLayoutParams.height = (int) (destWidth * destRatio);
				} else {
					capLayoutParams.height = destHeight;
					capLayoutParams.width = (int) (destHeight / destRatio);
				}
				priceLayout.setLayoutParams(capLayoutParams);
				
				findViewById(R.id.matLayout).setVisibility(View.GONE);
				imageView.setImageFile(cropData);
			} else {
				updateHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
	
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save: {
			Intent intent = new Intent();
			float[] matrixValues = new float[9];
			imageView.imageMatrix.getValues(matrixValues);
			PhotoInfo imageInfo = imageView.imageInfo;
			imageInfo.rotation = imageView.rotation;
			// matrixValues[0] is the x scale and [2] and [5] the x and y translations, so left and
			// top are the image pixels scrolled off past the view's edges.
			int scaledWidth = (int) (imageView.imageWidth * matrixValues[0]);
			int left = (int) Math.abs(matrixValues[2]);
			int right = imageView.getWidth() + left;
			int top = (int) Math.abs(matrixValues[5]);
			int bottom = imageView.getHeight() + top;
			// 화면 좌표를 원본 이미지 좌표로 환산
			float ratio = (float) imageInfo.getWidth() / scaledWidth;
			imageInfo.cropLeft = left * ratio;
			imageInfo.cropRight = right * ratio;
			imageInfo.cropTop = top * ratio;
			imageInfo.cropBottom = ratio * bottom;
			for (int i = 0; i < matrixValues.length; i++) {
				imageInfo.matrix[i] = matrixValues[i];
			}
			imageInfo.flipped = true;
			intent.putExtra("key_param1", imageInfo);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
		case R.id.btn_zoomin: {
			float[] values = new float[9];
			imageView.imageMatrix.getValues(values);
			// Zooming in by 1.2 is refused once it would pass maxScale, for example current scale
			// 1.8 against a cap of 2.0 gives 2.16.
			if (values[0] * 1.2f <= imageView.maxScale) {
				imageView.imageMatrix.set(imageView.savedMatrix);
				imageView.imageMatrix.postScale(1.2f, 1.2f, imageView.getWidth() / 2, imageView.getHeight() / 2);
				imageView.constrainMatrix(imageView.imageMatrix);
				imageView.setImageMatrix(imageView.imageMatrix);
				imageView.savedMatrix.set(imageView.imageMatrix);
			} else {
				Toast.makeText(imageView.context, "더이상 확대할수 없습니다.", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case R.id.btn_zoomout: {
			float[] values = new float[9];
			imageView.imageMatrix.getValues(values);
			float scaledWidth = (int) (imageView.imageWidth * values[0]);
			float scaledHeight = (int) (imageView.imageHeight * values[4]);
			// Zooming out by 0.8 is allowed only while the scaled image is still larger than the
			// view on both axes.
			if (scaledWidth > imageView.getWidth() && scaledHeight > imageView.getHeight()) {
				imageView.imageMatrix.set(imageView.savedMatrix);
				imageView.imageMatrix.postScale(0.8f, 0.8f, imageView.getWidth() / 2, imageView.getHeight() / 2);
				imageView.constrainMatrix(imageView.imageMatrix);
				imageView.setImageMatrix(imageView.imageMatrix);
				imageView.savedMatrix.set(imageView.imageMatrix);
			} else {
				Toast.makeText(imageView.context, "더이상 축소할수 없습니다.", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case R.id.btn_rotate_right: {
			rotateImage(90);
			break;
		}
		case R.id.btn_format: {
			// Reset rotates back to the rotation the photo arrived with, for example view rotation
			// 270 and stored rotation 0 rotate by 90, which brings it to (270 + 90) % 360 = 0.
			if (imageView.rotation != 0) {
				PhotoInfo imageInfo = imageView.imageInfo;
				rotateImage(360 - imageView.rotation + imageInfo.rotation);
			} else {
				imageView.fitImageToView();
			}
			
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Replaces the displayed bitmap with a rotated copy, recycles the old one, keeps the view
	 * matrix and records the new size so zoom limits use the rotated dimensions.
	 */
	public void rotateImage(int degrees) {
		BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
		Bitmap bitmap = drawable.getBitmap();
		if (null == bitmap)
			return;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		
		try {
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			drawable.getBitmap().recycle();
			drawable.setCallback(null);
			
			Matrix saved = imageView.getImageMatrix();
			imageView.setImageBitmap(rotatedBitmap);
			imageView.setImageMatrix(saved);
			imageView.imageWidth = rotatedBitmap.getWidth();
			imageView.imageHeight = rotatedBitmap.getHeight();
		} catch (OutOfMemoryError e) {
			Toast.makeText(DiagonalPhotoEditActivity.this, "메모리 부족으로 인해 사진을 회전할수 없습니다.", Toast.LENGTH_SHORT).show();
		}
		
		imageView.fitImageToView();
		// The modulo keeps rotation within 0 to 359 degrees.
		imageView.rotation = (imageView.rotation + degrees) % 360;
	}
}
