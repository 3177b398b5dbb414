/*
 * Lets the user fit one photo into a frame's mask by rotating, zooming and panning, then saves the
 * placement back onto the photo item. onCreate reads the photo and frame info from the intent and
 * starts positionHandler, which waits for the image view to be laid out. The handler then sizes
 * the view to the frame's aspect ratio and hands the mask rectangle, rotation and photo to the
 * touch view. The buttons change the touch view's matrix or bitmap. Save turns that matrix into
 * crop and visible rectangles and returns the same photo object as the activity result.
 */
package fenralix.app.photoframe;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.SpanMath;

import java.io.FileInputStream;

import app.model.HeightMapInfo;
import app.model.MediaItem;
import app.model.SkinLoader;
import app.render.AppUtils;
import app.render.StoragePaths;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class PhotoFramePhotoEditActivity extends FenralixBaseActivity implements
		View.OnClickListener {
	
	public MediaItem photoFile;
	public SkinLoader frameLayout;
	public PhotoFrameImageTouchView imageView;

	/**
	 * Runs only after the view has a real size, since the margins and mask scaling depend on it.
	 */
	public Handler positionHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if( imageView.getWidth() > 0 ){

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
				int frameWidth;
				int frameHeight;
				int marginX=0;
				int marginY=0;

				frameWidth = imageView.getWidth();
				frameHeight = imageView.getHeight();

				float widthRatio = (float)frameWidth/frameLayout.foregroundWidth;
				float heightRatio = (float)frameHeight/frameLayout.foregroundHeight;

				// Example: a 1000x800 view and a 500x500 foreground give ratios 2 and 1.6. The
				// height ratio is smaller, so marginX = 1000 - 500*1.6 = 200, which becomes 100
				// per side after halving.
				if( widthRatio < heightRatio ){
					//가로 기준으로 맞추고 위아래 여백을 둡니다
					marginY = (int)( frameHeight - frameLayout.foregroundHeight*widthRatio );
				}
				else{
					//세로 기준으로 맞추고 좌우 여백을 둡니다
					marginX = (int)( frameWidth - frameLayout.foregroundWidth*heightRatio );
				}

				marginX /= 2;
				marginY /= 2;
				
				layoutParams.leftMargin = marginX;
				layoutParams.rightMargin = marginX;
				layoutParams.topMargin = marginY;
				layoutParams.bottomMargin = marginY;
				
				layoutParams.height=frameHeight;
				imageView.setLayoutParams(layoutParams);

				PhotoFrameImageTouchView touchView = imageView;
				touchView.frameWidth = frameLayout.maskWidth;
				touchView.frameHeight = frameLayout.maskHeight;
				touchView.frameLeft = frameLayout.maskX;
				touchView.frameRight = touchView.frameLeft + touchView.frameWidth;
				touchView.frameTop = frameLayout.maskY;
				touchView.frameBottom = touchView.frameTop + touchView.frameHeight;
				touchView.rotation = photoFile.rotate;
				// The touch view and the activity share one photo object, so the crop values
				// written on save reach the item sent back in the result.
				touchView.photoItem = photoFile;
				touchView.imageSize = frameLayout;
				try {
					FileInputStream stream = new FileInputStream(StoragePaths.basePath + touchView.imageSize.foregroundFile);
					touchView.drawnBitmap = new BitmapDrawable(stream).getBitmap();
				} catch (Exception e) {}
				touchView.loadPhoto();
				// The foreground bitmap must be set before loadPhoto, because loadPhoto prepares
				// the photo against the frame fields set above.
				touchView.initialized = false;

			}
			else {
				//뷰의 크기가 정해질 때까지 다시 시도
				positionHandler.sendEmptyMessageDelayed( 0, 100 );
			}
		}		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.photoframe_photoedit );
		
		photoFile = (MediaItem)getIntent().getSerializableExtra("PHOTO_FILE");
		HeightMapInfo frameInfo = (HeightMapInfo)getIntent().getSerializableExtra("FRAME_INFO");
		frameLayout = new SkinLoader( this, frameInfo );
		
		boolean photoExists = photoFile.existsOnDisk();
		// A missing source file cancels the screen before positionHandler starts, so the layout
		// code never runs for it.
		if( photoExists == false ){
			Toast.makeText(this, "원본 사진파일을 찾을수 없습니다.", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;	
		}
		String titleStr = getIntent().getStringExtra("TITLE");
		imageView = this.findViewById(R.id.image_view);

		// The first attempt is delayed, and the handler keeps re-posting itself until the view has
		// a width.
		positionHandler.sendEmptyMessageDelayed(0, 100);

		this.findViewById(R.id.btn_back).setOnClickListener(this);
		this.findViewById(R.id.btn_rotate_right).setOnClickListener(this);

		this.findViewById(R.id.btn_zoomin).setOnClickListener(this);
		
		this.findViewById(R.id.btn_zoomout).setOnClickListener(this);

		this.findViewById(R.id.btn_save).setOnClickListener(this);

		this.findViewById(R.id.btn_format).setOnClickListener(this);
		((Button)this.findViewById(R.id.btn_save)).setText("적용");

		if( titleStr != null && titleStr.equals("") == false )
			((TextView)this.findViewById(R.id.txtDetailTitle)).setText(titleStr);
	
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();

		if( imageView != null ){
			// Only the foreground bitmap is recycled here, and the field is cleared so that it is
			// never drawn after recycling.
			if( imageView.drawnBitmap != null ){
				
				imageView.drawnBitmap.recycle();
				imageView.drawnBitmap = null;
			}	
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {			
		if( view.getId() == R.id.btn_back ){
			// Cancel sets the result and then falls through to finish() at the end of the method.
			setResult( RESULT_CANCELED );
		}
		else if( view.getId() == R.id.btn_rotate_right ){
			PhotoFrameImageTouchView touchView = imageView;
			// Each press adds 90 degrees, and the value wraps to 0 when it reaches 360. The old
			// bitmap is recycled before the photo is reloaded at the new angle.
			touchView.rotation += 90;
			if( touchView.rotation == 360 )
				touchView.rotation = 0;
			if( touchView.loadedBitmap != null ){
				touchView.loadedBitmap.recycle();
				touchView.loadedBitmap = null;
			}
			touchView.loadedBitmap = AppUtils.loadBitmapRotated(touchView.photoItem.filePath, 800, touchView.rotation);
			BitmapDrawable drawable = new BitmapDrawable(touchView.getResources(), touchView.loadedBitmap);
			touchView.bitmapWidth = touchView.loadedBitmap.getWidth();
			touchView.bitmapHeight = touchView.loadedBitmap.getHeight();
			touchView.setImageDrawable(drawable);
			touchView.postInvalidate();
			touchView.updateImage();
			return;
		}
		else if( view.getId() == R.id.btn_zoomin ){
			PhotoFrameImageTouchView touchView = imageView;
			touchView.setVisibility(View.INVISIBLE);
			// Zoom-in scales by 1.2 about the view centre, and clampMatrix then adjusts the
			// matrix. The view is hidden during the change so that no in-between matrix is drawn.
			touchView.mMatrix.postScale(1.2f, 1.2f, touchView.viewWidth/2, touchView.viewHeight/2);
			touchView.clampMatrix(touchView.mMatrix);
			touchView.setImageMatrix(touchView.mMatrix);
			touchView.setVisibility(View.VISIBLE);
			return;
		}
		else if( view.getId() == R.id.btn_zoomout ){
			PhotoFrameImageTouchView touchView = imageView;
			touchView.setVisibility(View.INVISIBLE);
			float scale = 0.8f;
			//프레임에 맞을 때까지 축소 비율을 조금씩 키워 다시 적용합니다
			while( true ){
				// Each pass applies postScale to the matrix as left by the pass before. Only a
				// clampMatrix result of true ends the loop, and each retry raises the factor by
				// 0.1 percent.
				touchView.mMatrix.postScale(scale, scale, touchView.viewWidth/2, touchView.viewHeight/2);
				if( touchView.clampMatrix(touchView.mMatrix) ){
					touchView.setImageMatrix(touchView.mMatrix);
					touchView.setVisibility(View.VISIBLE);
					return;
				}
				scale *= 1.001f;
			}
		}
		else if( view.getId() == R.id.btn_save ){

			PhotoFrameImageTouchView touchView = imageView;
			float[] values = new float[9];
			touchView.mMatrix.getValues(values);

			float imageWidth = touchView.bitmapWidth;
			float bitmapScaledWidth = values[Matrix.MSCALE_X]*imageWidth;
			float imageHeight = touchView.bitmapHeight;
			float bitmapScaledHeight = values[Matrix.MSCALE_Y]*imageHeight;

			MediaItem photoItem = touchView.photoItem;
			// The crop edges are in frame coordinates. For example, translation 150,
			// scaledFrameLeft 50, fitScale 2 and frameLeft 10 give (150-50)/2+10 = 60.
			photoItem.cropLeft = (values[Matrix.MTRANS_X]-touchView.scaledFrameLeft)/touchView.fitScale + touchView.frameLeft;
			photoItem.cropTop = SpanMath.offset(values[Matrix.MTRANS_Y], touchView.scaledFrameTop, touchView.fitScale, touchView.frameTop);
			photoItem.cropBottom = SpanMath.offset(values[Matrix.MTRANS_Y] + bitmapScaledHeight, touchView.scaledFrameBottom, touchView.fitScale, touchView.frameBottom);
			photoItem.cropRight = SpanMath.offset(values[Matrix.MTRANS_X] + bitmapScaledWidth, touchView.scaledFrameRight, touchView.fitScale, touchView.frameRight);

			// The visible edges are in bitmap pixels. For example, maxTransX 100, translation 40
			// and scale 2 put the left edge at (100-40)/2 = 30 pixels into the image.
			photoItem.visibleLeft = (touchView.maxTransX-values[Matrix.MTRANS_X])/values[Matrix.MSCALE_X];
			photoItem.visibleTop = (touchView.maxTransY-values[Matrix.MTRANS_Y])/values[Matrix.MSCALE_Y];
			photoItem.visibleRight = imageWidth - (bitmapScaledWidth + values[Matrix.MTRANS_X] - touchView.minTransX)/values[Matrix.MSCALE_X];
			photoItem.visibleBottom = imageHeight - (bitmapScaledHeight + values[Matrix.MTRANS_Y] - touchView.minTransY)/values[Matrix.MSCALE_Y];
			photoItem.rotate = touchView.rotation;
			// The full 3x3 matrix is stored so that the placement can be restored later. isCut
			// marks the photo as edited.
			for( int i=0; i<9; i++ )
				touchView.photoItem.matrix[i] = values[i];
			touchView.photoItem.isCut = true;
			
			Intent intent = new Intent();
			intent.putExtra("PHOTO_FILE", photoFile);
			setResult( RESULT_OK, intent);
		}
		else {
			if( view.getId() == R.id.btn_format ){
				PhotoFrameImageTouchView touchView = imageView;
				// Reset restores the rotation stored on the photo and reloads it. Like any other
				// unmatched button, it returns without finishing the activity.
				touchView.rotation = touchView.photoItem.rotate;
				touchView.loadPhoto();
				touchView.updateImage();
			}
			return;
		}

		// Only back and save reach this point, so each one closes the screen after setting its
		// result.
		finish();
	}

}
