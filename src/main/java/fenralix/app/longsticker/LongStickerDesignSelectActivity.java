/*
 * Lets the user pick one long-sticker design from a grid of remote previews. onCreate hides the
 * next and info buttons, makes an empty ProjectState and starts DesignLoadTask, which fills
 * designs, allDesigns and the sticker's page count from ProductConfigLoader while a non-cancelable
 * loading dialog is shown. Once the list is non-empty the adapter is refreshed. Tapping a preview
 * fills the sticker with that design and hands it to LongStickerDesignUpdateActivity, which
 * replaces this screen; the bookmark store is cleared on each hand-off.
 */
package fenralix.app.longsticker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

import java.util.ArrayList;

import app.model.BookmarkStore;
import app.model.IndexedLabel;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;

import app.render.AppUtils;

import app.sticker.ui.ProductConfigLoader;
import app.sticker.ui.ProjectState;

import app.upload.LoadingDialog;

public class LongStickerDesignSelectActivity extends fenralix.app.FenralixBaseActivity implements View.OnClickListener {

	public GridView gridView;
	public DesignAdapter adapter;
	
	public ArrayList<BookData> designs = new ArrayList<BookData>();
	public ArrayList<BookData> allDesigns = new ArrayList<BookData>();
	
	// 업로드할 스티커 정보
	public ProjectState sticker;
	public TextView	 titleView;
	
	
	/**
	 * Scales each preview so its height is 75% of the screen width and its width keeps the image's
	 * aspect ratio, e.g. a 1080-px-wide screen gives height 810, so a 400×600 image becomes
	 * 540×810.
	 */
	public ImageTransformation transformation = new ImageTransformation() {
		@Override
		public Bitmap transform(Bitmap image) {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = (int) (size.x * 0.75);
			int height = width;
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, (int) (((float)width / image.getHeight()) * image.getWidth()), height, false);
			// The source bitmap is recycled only when a new one was made, since createScaledBitmap
			// may return the same instance.
			if (scaledBitmap != image) {
				image.recycle();
			}
			return scaledBitmap;
		}

		// Constant cache key for this transformation; it does not include the screen size.
		@Override
		public String key() {
			return "transformation desiredWidth";
		}
	};

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.btnBack) {
			onBackPressed();
		}
		else if(id == R.id.btnNext) {
			
			// The next step is allowed only when maxPages is 0; otherwise a toast asks for that
			// many designs and nothing changes.
			if (sticker.maxPages != 0) {
				Toast.makeText(this, "디자인을 총 " + sticker.maxPages + "매 선택해 주세요.", Toast.LENGTH_LONG).show();
				return;
			}
			
			Intent iNext = new Intent(LongStickerDesignSelectActivity.this, LongStickerDesignUpdateActivity.class);
			iNext.putExtra("LongSticker", sticker);
			startActivity(iNext);
			finish();
			
			BookmarkStore.bookmarks.clear();
		}
		
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker_design_main);
		
		titleView = findViewById(R.id.txtTitle);
		
		gridView = ((GridView) findViewById(R.id.layoutGrid));
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnInformation).setOnClickListener(this);
		
		findViewById(R.id.btnInformation).setVisibility(View.GONE);
		findViewById(R.id.btnNext).setVisibility(View.GONE);
		
		
		findViewById(R.id.layoutCategory).setVisibility(View.GONE);
				
		sticker = new ProjectState();
		
		// The adapter is attached before loading finishes, so at first it points at the initial
		// empty allDesigns list.
		adapter = new DesignAdapter(); 
		gridView.setAdapter(adapter);
		new DesignLoadTask().execute();
	}
	
	public class DesignLoadTask extends AsyncTask<Void, Void, Void> {
		
		public LoadingDialog progressDialog;
		
		public DesignLoadTask() {
			super();
		}
		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(LongStickerDesignSelectActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				ProductConfigLoader loader = new ProductConfigLoader(LongStickerDesignSelectActivity.this);
				// Both fields are replaced by the loader's list, so the adapter's items still
				// refer to the old empty list until getCount swaps them.
				designs = allDesigns = loader.products;
				
				ArrayList<IndexedLabel> options = loader.options;
				// The first option's index becomes the page count; an empty option list throws
				// here, the catch leaves maxPages unchanged, and designs keeps the list already
				// assigned.
				sticker.maxPages = options.get(0).index;
				
			} catch(Exception e) {
				// Any load failure is only printed; onPostExecute then decides from whatever
				// designs holds.
				e.printStackTrace();
			} 
			
			return null;
		}

		@Override
		public void onPostExecute(Void nothing) {
			if (isCancelled()) {
				return;
			}
			progressDialog.dismiss();
			// A null or empty list counts as a failure and leaves the grid as it is.
			boolean success = designs != null && designs.size() != 0;
			if (!success) {
				Toast.makeText(LongStickerDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.",
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			// onPostExecute already runs on the UI thread, so runOnUiThread performs this refresh
			// at once.
			runOnUiThread(new Runnable()
	        {
	            public void run()
	            {
	                adapter.notifyDataSetChanged();
	            }
	        });
		}
	}
	
	public class DesignAdapter extends BaseAdapter {
		public ArrayList<BookData> items = new ArrayList<BookData>();
		public LayoutInflater inflater;
		
		public DesignAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			items = allDesigns;
		}

		@Override
		public int getCount() {
			// While items is still the initial empty list, it is re-pointed at the current
			// allDesigns, which is how the loaded designs reach the grid after
			// notifyDataSetChanged.
			if(items.size() == 0){
				items = allDesigns;
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Always null; item data is read from items by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			if (view == null) {
				view = inflater.inflate(R.layout.sticker_design_item, gridView, false);
			}
			
			BookData design = items.get(position);
			
			((TextView) view.findViewById(R.id.txtTitle)).setText(design.fontFace);
			
			view.findViewById(R.id.layoutControl).setVisibility(View.GONE);
			AppUtils.getServerUrl(LongStickerDesignSelectActivity.this);
			String url;
			// The preview URL comes from the first cover item's image name, so each design needs
			// at least one cover item.
			url = "https://files.example//download/longsticker_s1/preview/" + design.coverItems.get(0).attrImage;
			
			
			view.findViewById(R.id.layoutBorder).setVisibility(View.VISIBLE);
			ImageRequest request = ImageLoader.getInstance().load(url);

			request.transform(transformation);
			request.into(view.findViewById(R.id.img_design), null);
			ImageView design_image = view.findViewById(R.id.img_design);
			// The first tag carries the design's fontStyle key and the second keeps the cell view,
			// both read back by the click handler.
			design_image.setTag(design.fontStyle);
			design_image.setTag(R.string.KEY_PARAM_1, view);
			design_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String selected = (String) v.getTag();
					View design_view = (View) v.getTag(R.string.KEY_PARAM_1);
					
					BookData design_find = null;
					// Linear search over designs; with duplicate fontStyle keys the last match
					// wins, and no match leaves design_find null.
					for(int i=0; i<designs.size(); i++){
						if(designs.get(i).fontStyle.equals(selected)) design_find = designs.get(i);
					}
					sticker.products.clear();
					// The sticker gets maxPages references to the same design, e.g. maxPages 3
					// gives three identical entries.
					for(int i=0; i<sticker.maxPages; i++){
						sticker.products.add(design_find);
					}
					
					sticker.selectedContent = selected;
					
					Intent iNext = new Intent(LongStickerDesignSelectActivity.this, LongStickerDesignUpdateActivity.class);
					iNext.putExtra("LongSticker", sticker);
					startActivity(iNext);
					finish();
					
					BookmarkStore.bookmarks.clear();
					
				}
			});

			titleView.setText("디자인 선택");
			
			return view;
		}
	}
}
