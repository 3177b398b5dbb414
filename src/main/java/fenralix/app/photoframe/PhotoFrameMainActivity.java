/*
 * Lists frame categories as full-width images and routes the result of the next screen either back
 * to this screen's caller or on to PhotoFrameSelectActivity. onCreate reads changePhoto and an
 * optional FRAME_TYPE, then runs LoadFramesTask, which constructs a PhotoFrameLibrary off the main
 * thread and, back on it, adds one clickable image per entry in PhotoFrameLibrary.categories.
 * changePhoto decides both the back behaviour and whether a result is returned instead of opening
 * the select screen.
 */
package fenralix.app.photoframe;

import util.FrameClickListener;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.model.ItemRef;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import app.catalog3.PhotoFrameLibrary;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class PhotoFrameMainActivity extends FenralixBaseActivity implements View.OnClickListener {

	public boolean changePhoto = false;
	public final static int DEFAULT_RESULT = 0;
	/**
	 * Default frame type, replaced by the FRAME_TYPE extra when present and forwarded to the
	 * select screen.
	 */
	public String frameType = "frame_photo_make";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoframe_main);
		
		Intent i = getIntent();
		changePhoto = i.getBooleanExtra("ChangePhoto", false);
		if (getIntent().hasExtra("FRAME_TYPE")) {
			frameType = getIntent().getStringExtra("FRAME_TYPE");
		}
		
		findViewById(R.id.btnBack).setOnClickListener(this);

		new LoadFramesTask().execute();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) { 
		super.onActivityResult(requestCode, resultCode, intent); 
	
		// Only successful results are handled; request code 10 forwards no index, while 11
		// forwards the returned flid.
		if (resultCode != Activity.RESULT_OK)
			return;
		else if (requestCode == 10)
		{
			if (changePhoto) {
				Intent sintent = new Intent();
				setResult(Activity.RESULT_OK, sintent);
				finish();
			} else {
				Intent selectIntent = new Intent(this, PhotoFrameSelectActivity.class);
				selectIntent.putExtra("FRAME_TYPE", frameType);
				startActivity(selectIntent);
				finish();			
				overridePendingTransition(0, 0);
			}
		}
		else if (requestCode == 11)
		{
			// flid is 0 when the returned intent lacks the extra.
			int flid = intent.getIntExtra("flid", 0);
			if (changePhoto) {
				Intent sintent = new Intent();
				sintent.putExtra("flid", flid);
				setResult(Activity.RESULT_OK, sintent);
				finish();
			} else {
				Intent selectIntent = new Intent(this, PhotoFrameSelectActivity.class);
				selectIntent.putExtra("FRAME_TYPE", frameType);
				selectIntent.putExtra("flid", flid);
				startActivity(selectIntent);				
				finish();						
				overridePendingTransition(0, 0);
			}
		}
	}

	@Override
    public void onBackPressed() {
    	// When started for a change, finishing returns to the caller; otherwise restartHome(2) is
    	// called.
    	if (changePhoto) {
    		finish();
    	} else {
    		restartHome(2);
    	}
    }

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnBack) {
    		if (changePhoto) {
    			finish();
    		} else {
    			restartHome(2);
    		}
		}
	}
	
	public class LoadFramesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			@SuppressWarnings("unused")
			PhotoFrameLibrary library = new PhotoFrameLibrary(PhotoFrameMainActivity.this);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			final PhotoFrameMainActivity activity = PhotoFrameMainActivity.this;
			LinearLayout layout = activity.findViewById(R.id.listLayout);
			layout.removeAllViews();
			// Runs on the main thread after the background step has finished, so views can be
			// added here.
			for (int i = 0; i < PhotoFrameLibrary.categories.size(); i++) {
				ItemRef item = PhotoFrameLibrary.categories.get(i);
				ImageView view = new ImageView(activity);
				RequestCreator request = Picasso.get().load(item.path);
				request.transform(activity.scaleTransformation);
				request.into(view, null);
				layout.addView(view);
				// The plain tag holds the category's count and the keyed tag its name, for the
				// click listener.
				view.setTag(item.count);
				view.setTag(R.string.KEY_PARAM_1, item.name);
				view.setOnClickListener(new FrameClickListener(activity));
			}			
		}
	}
	
	// Scales the image to the display width, keeping its aspect ratio
	public Transformation scaleTransformation = new Transformation() {
		
		@Override
		public Bitmap transform(Bitmap source) {
			int width = getWindowManager().getDefaultDisplay().getWidth();
			// Height keeps the aspect ratio: a 540x300 source on a 1080 px wide display becomes
			// 1080x600.
			int height = (int) ((float)width / source.getWidth() * source.getHeight());
			Bitmap img = Bitmap.createScaledBitmap(source, width, height, false);
			// Picasso expects the source to be recycled when a different bitmap is returned; if
			// createScaledBitmap returns the same instance it must stay usable.
			if (img != source) {
				source.recycle();
			}
			return img;
		}
		
		@Override
		public String key() {
			// Constant key identifying this transformation in Picasso's cache.
			return "transformation desiredWidth";
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
	}
}
