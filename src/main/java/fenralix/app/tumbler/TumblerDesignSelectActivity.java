/*
 * Lists the tumbler designs of one category and opens the chosen one for editing or in a detail
 * view. While no categories exist, onResume starts refreshHandler, which runs LoadDesignsTask once
 * the display reports a width. That task loads all designs in the background and splits them into
 * two categories by matching each design's thumbnail with a size from StoragePaths. DesignAdapter
 * shows the group at selectedCategory, and each row's select button runs OpenDesignTask, which
 * builds a TumblerBook from a cached or downloaded book file and passes it to
 * SinglePageSelectImageActivity. The detail button opens TumblerDesignDetailActivity with the
 * row's design instead.
 */
package fenralix.app.tumbler;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.galrilio.ui.BookInfo;

import app.model.BookmarkStore;
import app.model.TumblerBook;

import app.network.MiscUtils;

import app.render.AppUtils;
import app.render.StoragePaths;

import app.upload.LoadingDialog;

import book.BookUtil;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.general.SinglePageSelectImageActivity;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

public class TumblerDesignSelectActivity extends FenralixBaseActivity
implements View.OnClickListener {
	public LinearLayout categoryLayout;
	/**
	 * Index into designsByCategory, read from the selected_category extra; it must be 0 or 1
	 * because only two groups are built.
	 */
	public int selectedCategory = 0;
	public ListView listView;

	/**
	 * One list per entry of categories, in the same order, filled by LoadDesignsTask.
	 */
	public ArrayList<ArrayList<BookData>> designsByCategory;
	public ArrayList<BookInfo> categories;
	public ArrayList<BookData> designs;
	public BookData selectedDesign;
	public DesignAdapter adapter;

	public TumblerBook tumblerBook;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tumbler_design_select);

        categories = new ArrayList<BookInfo>();
        designs = new ArrayList<BookData>();
        designsByCategory = new ArrayList<ArrayList<BookData>>();
		Intent intent = getIntent();
		selectedCategory = intent.getIntExtra("selected_category", 0);

		categoryLayout = findViewById(R.id.layoutCategory);
		listView = findViewById(R.id.layoutList);
		adapter = new DesignAdapter();
		listView.setAdapter(adapter);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		}
	}

	// waits until the display reports a width before loading the designs
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int width = getWindowManager().getDefaultDisplay().getWidth();
			boolean readyForRefresh = (width > 0);
			
			// Polls again every 100 ms until the width is positive; once it is, removing queued
			// messages means that two polls queued by repeated onResume calls start only one load.
			if (readyForRefresh) {
				refreshHandler.removeMessages(0);
				new LoadDesignsTask().execute();
			} else
				refreshHandler.sendEmptyMessageDelayed(0, 100);
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();

		// categories stays empty after a failed load, so each return to the screen retries; after
		// a successful load it holds two entries and nothing is reloaded.
		if (categories.size() == 0) {
			refreshHandler.sendEmptyMessage(0);
		}
	}
	
	public class LoadDesignsTask extends AsyncTask<Void, Void, Void> {
		public final TumblerDesignSelectActivity outer = TumblerDesignSelectActivity.this;
		public LoadingDialog dialog;

		@Override
		public void onPreExecute() {
			dialog = new LoadingDialog(TumblerDesignSelectActivity.this);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			// designs is replaced even when the loader returns null, and the grouping is cleared
			// before the null check, so a failed load leaves no groups.
			designs = BookUtil.loadDesigns(TumblerDesignSelectActivity.this);
			designsByCategory.clear();
			if (designs == null)
				return null;
			// Exactly two categories are built from the first two entries of
			// StoragePaths.velroViaSizes and velroViaTypes, both with cover path NU.
			categories = new ArrayList<BookInfo>();
			BookInfo c = new BookInfo();
			c.coverPath = "NU";
			c.fontName = StoragePaths.velroViaSizes[0];
			c.title = StoragePaths.velroViaTypes[0];
			categories.add(c);
			c = new BookInfo();
			c.coverPath = "NU";
			c.fontName = StoragePaths.velroViaSizes[1];
			c.title = StoragePaths.velroViaTypes[1];
			categories.add(c);
			
			for (BookInfo category : categories) {
				ArrayList<BookData> designsInCategory = new ArrayList<BookData>();
				for (BookData design : designs) {
					// A design joins a category when its thumbnail equals the category's size
					// value and is stamped with that category's title; a design matching neither
					// size is in no group, and a category with no match gets an empty list.
					if (category.fontName.equals(design.thumbnail)) {
						design.fontColorName = category.title;
						designsInCategory.add(design);
					}
				}
				designsByCategory.add(designsInCategory);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (isCancelled())
				return;

			dialog.dismiss();

			boolean hasDesigns = true;
			// A null or empty design list shows the network toast.
			if(designs == null || designs.size() == 0) {
				hasDesigns = false;
			}

			if (hasDesigns == false) {			
				Toast.makeText(TumblerDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// On success the adapter re-reads designsByCategory through getCount.
			runOnUiThread(new CategoryListRefresher());
		}
	}
	
	private class CategoryListRefresher implements Runnable {
		@Override
		public void run() {
			adapter.notifyDataSetChanged();
		}
	}

	public class DesignAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public ArrayList<BookData> currentDesigns;

		public DesignAdapter() {
			currentDesigns = new ArrayList<BookData>();
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Before the groups exist, currentDesigns is the empty list made in the constructor,
			// so the list shows no rows; afterwards it switches to the selected group.
			if (designsByCategory.size() != 0)
				currentDesigns = designsByCategory.get(selectedCategory);
			return currentDesigns.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.tumbler_theme_main_item, null);

			// Re-read on every bind so currentDesigns matches the group whose size getCount
			// reported.
			currentDesigns = designsByCategory.get(selectedCategory);
			BookData design = currentDesigns.get(position);
			
			TextView theme_name = convertView.findViewById(R.id.txtTitle);
			theme_name.setText(design.fontFace);

            View imgCount = convertView.findViewById(R.id.txtImgCnt);
            imgCount.setVisibility(View.GONE);
	            
            View themeDelete = convertView.findViewById(R.id.theme_delete);
            themeDelete.setVisibility(View.GONE);

            // The first cover item's attrImage is the preview URL, scaled to the screen width by
            // imageTransform.
            String themeUrl = design.coverItems.get(0).attrImage;
			ImageView imageView = convertView.findViewById(R.id.imgTheme);
			ImageRequest request = ImageLoader.getInstance().load(themeUrl);
			request.setTransformation(imageTransform);
			request.into(imageView, null);
			
			Button button = convertView.findViewById(R.id.btnTheme);
			button.setText("선택하기");
    		button.setVisibility(View.VISIBLE);
    		button.setTextColor(Color.WHITE);
    		View downloadLayout = convertView.findViewById(R.id.layoutDownload);
    		downloadLayout.setVisibility(View.GONE);
    		// The click reads the row position from the button's tag, which is set on every bind,
    		// so a reused view always points at its current row.
    		button.setTag(position);
    		button.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				int position = (Integer)v.getTag();
					// Kept in a field because OpenDesignTask reads it on its background thread.
					selectedDesign = currentDesigns.get(position);
	                new OpenDesignTask().execute();
    			}
    		});
    		
    		// The click handler below casts this view's tag to an Integer row position.
    		View detailButton = MiscUtils.tagAndFindView(position
                    , convertView.findViewById(R.id.btnThemeDetail)
                    , convertView
                    , R.id.btnThemeDetail);
    		detailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer)v.getTag();
					Intent intent = null;
					BookData tumblerDesignInfo = currentDesigns.get(position);
                	intent = new Intent(TumblerDesignSelectActivity.this, TumblerDesignDetailActivity.class);
            		// Read back by TumblerDesignDetailActivity with getSerializableExtra under the
            		// designInfo key.
            		intent.putExtra("designInfo", tumblerDesignInfo);
                	startActivity(intent);
				}
			});

			return convertView;
		}
	}

	public class OpenDesignTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if(photoLoader != null)
				photoLoader.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				String bookPath = BookUtil.getLocalPath(selectedDesign.coverItems.get(0).attrValue);
				File bookFile = new File(bookPath);
				
				// A file already at the local path is reused as it is, so a design is downloaded
				// only when no local copy exists.
				if (bookFile.exists() == false) {
					AppUtils.downloadFile(selectedDesign.coverItems.get(0).attrValue, bookPath);
				}
				// Any exception or out-of-memory error during download or parsing leaves
				// tumblerBook unchanged.
				tumblerBook = new TumblerBook(bookPath, TumblerDesignSelectActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError ofme) {
				ofme.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(photoLoader != null)
				photoLoader.dismiss();

			// A failed download or parse leaves tumblerBook null, so nothing is opened.
			if (tumblerBook == null)
				return;

			// Bookmarks from an earlier editing session are cleared before the new book is opened.
			BookmarkStore.bookmarks.clear();

			// The chosen design travels with the book as its settings, and this screen is finished
			// after the editor starts.
			tumblerBook.settings = selectedDesign;
			
        	Intent intent = new Intent(TumblerDesignSelectActivity.this, SinglePageSelectImageActivity.class);
        	intent.putExtra("product_name", "tumbler");
        	intent.putExtra("tumbler", tumblerBook);
        	startActivity(intent);
        	finish();
		}
	}
	
	// scales images to the screen width minus 20dp, keeping the aspect ratio
	public ImageTransformation imageTransform = new ImageTransformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            // With a 720-pixel display and 20dp equal to 40 pixels, a 360 by 240 image becomes 680
            // by 453, the height truncated from 453.33.
            int desiredWidth = getWindowManager().getDefaultDisplay().getWidth() - AppUtils.dipToPx(TumblerDesignSelectActivity.this, 20.0F);
            int width = source.getWidth();
            int height = source.getHeight();
            float widthProportion = (float)desiredWidth / width;
            int desiredHeight = (int)(widthProportion * height);

            Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, desiredHeight, false);
            // Recycles the source only when createScaledBitmap returned a new bitmap rather than
            // the source itself.
            if (result != source)
                source.recycle();
            return result;
        }

        @Override
        public String key() {
            return "transformation desiredWidth";
        }
	};
}
