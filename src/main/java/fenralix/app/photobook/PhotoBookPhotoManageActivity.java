/*
 * Shows every image of the Project passed under "PHOTO_BOOK" as a 50dp tile in a
 * DraggableGridView, in the project's order. photos is kept as a parallel list of the same items.
 * Each tile's bitmap comes from its own PhotoLoadTask, which renders a numbered thumbnail off the
 * UI thread and sets it when done. Save, back, cancel and reordering go to listener objects that
 * receive this activity, giving them its public gridView, photos and photoBook fields.
 */
package fenralix.app.photobook;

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

import app.model.PlacedImage;
import app.model.Project;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import app.render.AppUtils;
import app.render.PageRenderer;

import app.background.PhotoManageCancelListener;
import app.background.PhotoManageDismissListener;
import app.background.PhotoReorderCallbackB;

public class PhotoBookPhotoManageActivity extends FenralixBaseActivity {
	
	public DraggableGridView gridView;
	
	/**
	 * Photo Item List
	 */
	public Vector<PlacedImage> photos = new Vector<PlacedImage>();
	
	/**
	 * PhotoBook
	 */
	public Project photoBook = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		
        setContentView(R.layout.photobook_photomanage);
        
        ((TextView) findViewById(R.id.txtDetailTitle)).setText(R.string.photo_order_title);
        
		photoBook = (Project) getIntent().getSerializableExtra("PHOTO_BOOK");
        
		gridView = findViewById(R.id.dragableGrid);
		
		// This field is static on DraggableGridView, so the value set here is shared by all of its
		// instances.
		DraggableGridView.libraryFlag = false;
		
		for (int i = 0; i < photoBook.images.size(); i++) {

			ImageView imageView = new ImageView(PhotoBookPhotoManageActivity.this);
			
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(PageRenderer.dpToPx(PhotoBookPhotoManageActivity.this, 50), 
					PageRenderer.dpToPx(PhotoBookPhotoManageActivity.this, 50));

			imageView.setLayoutParams(layoutParams);
			
			gridView.addView(imageView);
			
			// A null entry still gets a tile: the empty path makes the task return null, and the
			// tile then shows the blank drawable.
			if (photoBook.images.get(i) == null)
			{
				new PhotoLoadTask(imageView, i).execute(new String[] { "" });
			}
			else 
			{
				new PhotoLoadTask(imageView, i).execute(new String[] { photoBook.images.get(i).filePath });
			}			

			// photos receives the same entry, null included, so its indexes match the grid's
			// children.
			photos.add(photoBook.images.get(i));
		}	        
		
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new PhotoManageCancelListener(this));
		
		((Button) findViewById(R.id.btnSave)).setOnClickListener(new ManageClickListener(this));
		findViewById(R.id.btnCancel).setOnClickListener(new PhotoManageDismissListener(this));
		
		gridView.setOnRearrangeListener(new PhotoReorderCallbackB(this));
    }
    
    @Override
    public void onStart() {
    	
		super.onStart();
    }
    
    /**
     * AsyncTask subclass to resize and load the selected images from the card as
     * bitmaps in a background thread (so the UI thread isn't locked)
     */
	public class PhotoLoadTask extends AsyncTask<Object, Void, Object> {

		/**
		 * The reference is weak so a pending task does not keep the ImageView alive; if the view
		 * is gone when the task ends, nothing is set.
		 */
		public final WeakReference<ImageView> imageRef;
		
		public int position;
		
        public PhotoLoadTask(ImageView imageView, int pos) {
        	
            imageRef = new WeakReference<ImageView>(imageView);
            position = pos;
        }

        @Override
        public Object doInBackground(Object... param) {
        	
        	// execute() receives the String[] as the Object... array itself, which is why param
        	// can be cast straight back to String[].
        	String[] paths = (String[]) param;
        	
        	Bitmap bitmap = null;
        	
			if (!paths[0].equals("")) {
				
				Activity activity = PhotoBookPhotoManageActivity.this;
				activity.getContentResolver();
				
				String path = paths[0];
				int number = position;
				
				if (path != null) {
					try {
						Paint paint = new Paint();
						paint.setStrokeWidth(1.0F);
						paint.setTextAlign(Paint.Align.CENTER);
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
						paint.setAntiAlias(true);
						paint.setTextSize(15.0F);
						paint.setColor(Color.WHITE);
						
						// The 200x200 tile holds the photo in the box 15..185 by 0..170, plus a
						// grey strip from y 180 to 200 for the label.
						bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						
						Bitmap photo = AppUtils.loadBitmapCropped(path, 200, 1.0F, 1.0F);
						Drawable drawable = new BitmapDrawable(activity.getResources(), photo);
						drawable.setBounds(15, 0, 185, 170);
						drawable.draw(canvas);
						photo.recycle();
						
						// grey label strip with the photo number under the thumbnail
						Rect rect = new Rect(15, 180, 185, 200);
						Paint labelPaint = new Paint();
						labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
						labelPaint.setColor(Color.rgb(171, 171, 171));
						canvas.drawRect(rect, labelPaint);
						// The label is the zero-based position padded to two digits, centred at x
						// 100 on baseline 195; the first photo shows "00" and position 7 shows
						// "07".
						canvas.drawText(String.format("%02d", Integer.valueOf(number)), 100.0F, 195.0F, paint);
					} catch (Exception e) {
						// Any failure while composing the tile falls back to the plain cropped
						// photo, with no label.
						bitmap = AppUtils.loadBitmapCropped(path, 200, 1.0F, 1.0F);
					}
				}
			}

			return bitmap;
        }

        @Override
        public void onPostExecute(Object result) {
        	
        	// A cancelled task is treated like a failed load and shows the blank drawable.
        	if (isCancelled()) {
        		
        		result = null;
        	}
        	
            if (imageRef != null) {
            	
                ImageView imageView = imageRef.get();
                
                if (imageView != null) {
                    if (result != null) {
                        
                        imageView.setImageBitmap((Bitmap)result);
                    } else {
                        
                    	imageView.setImageDrawable(imageView.getContext().getResources()
                                .getDrawable(R.drawable.blank));
                    }
                }
            }
        }
    }

}
