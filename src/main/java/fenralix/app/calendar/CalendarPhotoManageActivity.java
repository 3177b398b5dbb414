/*
 * Builds a reorderable grid of page thumbnails for the calendar passed in the launching intent.
 * onCreate adds one 50dp ImageView per page to a DraggableGridView and appends the page to the
 * photos vector in the same order. For each view it starts a PhotoLoadTask, which renders a
 * 200x200 thumbnail off the UI thread: the cropped page photo above a grey caption bar.
 * onPostExecute then puts that thumbnail, or a placeholder, into the view. Save, back, cancel and
 * rearrange events go to listener objects that are given this activity.
 */
package fenralix.app.calendar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.morako.ui.dragablegrid.DraggableGridView;

import java.lang.ref.WeakReference;
import java.util.Vector;

import app.calendar.theme.BackClickListener;
import app.calendar.theme.CancelClickListener;
import app.calendar.theme.RearrangeListener;

import app.model.AppSettings;
import app.model.PlacedImage;

import app.render.AppUtils;
import app.render.PageRenderer;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class CalendarPhotoManageActivity extends FenralixBaseActivity {
	public DraggableGridView dragGrid;
	/**
	 * Filled in onCreate in the same order as the grid's children, so index i and child i describe
	 * the same page.
	 */
	public Vector<PlacedImage> photos = new Vector<PlacedImage>();
	public AppSettings calendar = null;
	
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.photobook_photomanage);
		((TextView)findViewById(R.id.txtDetailTitle)).setText(R.string.photo_order_title);
		// The intent must carry an AppSettings under "CALENDAR"; the loop below reads its pages
		// and texts lists directly.
		calendar = (AppSettings) getIntent().getSerializableExtra("CALENDAR");
		
		dragGrid = findViewById(R.id.dragableGrid);
		// A static flag shared by every DraggableGridView, set before any child view is added.
		DraggableGridView.libraryFlag = false;
		for(int i=0;i < calendar.pages.size();i ++){
			ImageView photoView = new ImageView(this);
			photoView.setLayoutParams(new ViewGroup.LayoutParams(PageRenderer.dpToPx(this, 50.0F), PageRenderer.dpToPx(this, 50.0F)));
			dragGrid.addView(photoView);
			
			// The task receives the file path plus the width and height of one texts entry as
			// strings; for example page 0 reads texts[0], page 2 reads texts[3] and page 3 reads
			// texts[5].
			String pageFile = calendar.pages.get(i).filePath;
			// the first two pages map one-to-one to text entries, later pages use every second entry
			new PhotoLoadTask(photoView, i).execute(pageFile, (i <= 1) ? calendar.texts.get(i).width + "" : calendar.texts.get(i*2 - 1).width + "", (i <= 1) ? calendar.texts.get(i).height + "" : calendar.texts.get(i*2 - 1).height + "");
			photos.add(calendar.pages.get(i));
		}
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new BackClickListener(this));
		((Button)findViewById(R.id.btnSave)).setOnClickListener(new CalendarPhotoReorderClickListener(this));
		findViewById(R.id.btnCancel).setOnClickListener(new CancelClickListener(this));
		dragGrid.setOnRearrangeListener(new RearrangeListener(this));
	} 
	
	/**
	 * Renders one thumbnail in the background and keeps only a weak reference to its ImageView, so
	 * the view can be collected while the task is still running.
	 */
	public class PhotoLoadTask extends AsyncTask<String, Integer, Bitmap> {
		
		public final WeakReference<ImageView> imageRef;
		public int position;

		public PhotoLoadTask(ImageView imageView, int pos) {
			imageRef = new WeakReference<ImageView>(imageView);
			position = pos;
		}
		
		@Override
		public Bitmap doInBackground(String... params) {
			Bitmap result = null;
			Activity context = CalendarPhotoManageActivity.this;
			context.getContentResolver();
			String pageFilePath			= params[0];
			int pos						= position;
			String text					= params[1];
			String month				= params[2];
			
			try {
				// A null path yields a null bitmap, which onPostExecute replaces with the no_image
				// drawable.
				if(pageFilePath == null){
					result = null;
				}
				else{
					Paint textPaint = new Paint();
					textPaint.setStrokeWidth(1);
					textPaint.setTextAlign(Paint.Align.CENTER);
					textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					textPaint.setAntiAlias(true);
					textPaint.setTextSize(15);
					textPaint.setColor(Color.WHITE);
				
					// Layout inside the 200x200 bitmap: photo at x 15..185, y 0..170; grey bar at
					// x 15..185, y 180..200; caption centred at x 100 with its baseline at y 195.
					result = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
					Canvas photoCanvas = new Canvas(result);
					Bitmap photoImage = AppUtils.loadBitmapCropped(pageFilePath, 200, 1.0F, 1.0F);
					BitmapDrawable photoDrawable = new BitmapDrawable(context.getResources(), photoImage);
					photoDrawable.setBounds(15, 0, 200-15, 200-30);
					// The loaded photo is recycled right after drawing, because the canvas already
					// holds its pixels.
					photoDrawable.draw(photoCanvas);
					photoImage.recycle();
					Rect rectangle = new Rect(15, 200-20, 200-15, 200);
					Paint rectPaint = new Paint();
					rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					rectPaint.setColor(Color.rgb(171, 171, 171));
					photoCanvas.drawRect(rectangle, rectPaint);
					// Page 0 gets a fixed cover label. Every other page joins params[1] and
					// params[2], each followed by a fixed Korean suffix.
					photoCanvas.drawText((pos == 0) ? "커버 사진" : text +  "년 " + month + "월", 200/2, 195.0F, textPaint);
				}
			} catch (Exception e) {
				// On any failure the plain cropped photo is returned without a caption. If that
				// load throws too, the exception leaves doInBackground.
				result = AppUtils.loadBitmapCropped(pageFilePath, 200, 1.0F, 1.0F);
			}
			
			return result;
		}
		
		@Override
		public void onPostExecute(Bitmap bitmap){
			// A cancelled result is treated like a failed load and gets the placeholder.
			if (isCancelled()) {
				bitmap = null;
			}
			if (imageRef != null) {
				ImageView imageView = imageRef.get();
				// If the view has already been collected, the result is dropped.
				if (imageView != null) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						Drawable replacementColorDrawable = imageView.getContext().getResources().getDrawable(R.drawable.no_image);
						imageView.setImageDrawable(replacementColorDrawable);
					}
				}
			}
		}
	}
}
