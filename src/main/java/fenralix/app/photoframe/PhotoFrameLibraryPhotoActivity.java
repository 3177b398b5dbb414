/*
 * Shows the frame library items of one category in a swipeable gallery with a strip of thumbnails,
 * lets the user mark items as liked in a local SQLite table, and passes the chosen item's index
 * on. onCreate loads the category list and the liked ids, then posts to a handler that waits for a
 * positive display width before building the adapter, the selection listener and the thumbnail
 * strip. The fields items, position and likedIds are shared by the selection listener and onClick.
 * The liked and search buttons replace items and the adapter's list together, then rebuild the
 * thumbnails. With changePhoto set, selecting returns the item's index as the activity result;
 * otherwise it opens PhotoFrameSelectActivity.
 */
package fenralix.app.photoframe;

import util.GalleryAdapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.model.LayerInfo;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.utils.OneFlingGallery;

import app.cart.LibraryLikeDb;

import app.catalog3.PhotoFrameLibrary;

import app.render.PageRenderer;

import com.squareup.picasso.Picasso;

public class PhotoFrameLibraryPhotoActivity extends FenralixBaseActivity implements View.OnClickListener {

	public OneFlingGallery gallery;
	public GalleryAdapter adapter;
	public ImageView likeImage;
	public String catName;
	/**
	 * Current list shown by both the gallery adapter and the thumbnail strip; the liked and search
	 * actions replace it whole rather than editing it.
	 */
	public ArrayList<LayerInfo> items = new ArrayList<LayerInfo>();
	/**
	 * Index of the gallery selection, set by the selection listener and read by the prev, next,
	 * select and like actions.
	 */
	public int position = 0;
	/**
	 * Indices of liked items, loaded from LIBRARY_LIKE in onCreate and kept in step with the table
	 * by the like toggle.
	 */
	public ArrayList<Integer> likedIds = null;
	public boolean changePhoto = false;
	/**
	 * True while items holds only liked entries; decides which query search runs and which way the
	 * liked button switches.
	 */
	public boolean showingLiked = false;
	public EditText searchEdit;
	/**
	 * Last submitted search text, reused when the liked button switches lists so the filter stays
	 * applied.
	 */
	public String searchText = "";
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoframe_libraryphoto);

		Intent i = getIntent();		
		catName = i.getStringExtra("catname");
		changePhoto = i.getBooleanExtra("ChangePhoto", false);
		i.getIntExtra("selflid", 0);
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnPrev).setOnClickListener(this);
		findViewById(R.id.btnSelect).setOnClickListener(this);
		findViewById(R.id.btnTopSelect).setOnClickListener(this);
		findViewById(R.id.imgLike).setOnClickListener(this);
		findViewById(R.id.btnLibraryLike).setOnClickListener(this);
		
		findViewById(R.id.btnSearch).setOnClickListener(this);
		searchEdit = findViewById(R.id.editSearch);
		likeImage = findViewById(R.id.imgLike);
			
		// An empty search string loads the whole category.
		items = PhotoFrameLibrary.getLibrariesByCategory(catName, "");
		gallery = findViewById(R.id.gallery);

		// Must run before the handler installs the selection listener, which calls contains on
		// likedIds.
		loadLikedList();
	
		// Gallery setup is deferred through the handler so the item width can be taken from the
		// display once it reports one.
		handler.sendEmptyMessageDelayed(0, 50);
	}

	// 좋아용 리스트 받아오기(flid 매핑)
	private void loadLikedList() {
		LibraryLikeDb libDb = new LibraryLikeDb(this);
		SQLiteDatabase db = libDb.getWritableDatabase();
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		// Reads every row's flid in ascending idx order.
		Cursor recent = db.query("LIBRARY_LIKE", new String[]{ "flid"}, "", null, null, null, " idx asc");
		if (recent != null) {
			recent.moveToFirst();
			// Loops by row count; a row whose flid cannot be read is logged and skipped, and the
			// cursor still advances.
			for (int i = 0; i < recent.getCount(); i++) {
				try {
					int flid = recent.getInt(recent.getColumnIndex("flid"));
					result.add(flid);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				recent.moveToNext();
			}
		}
		likedIds = result;
		
		libDb.close();
	}
	
	// Retries until the display reports a width, then sets up the gallery
	public final Handler handler = new Handler(new Handler.Callback() {		
		@Override
		public boolean handleMessage(Message msg) {
			Display display = getWindowManager().getDefaultDisplay();
			// Reschedules itself every 50 ms while the width is zero or less; the first positive
			// width builds the gallery once.
			if (display.getWidth() <= 0) {
				handler.sendEmptyMessageDelayed(0, 50);
			} else {
				adapter = new GalleryAdapter(PhotoFrameLibraryPhotoActivity.this, items);
				// Each gallery page is as wide as the display.
				adapter.itemWidth = display.getWidth();
				gallery.setAdapter(adapter);
				gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View selectedView, int index, long id) {
						position = index;
						View prevButton = findViewById(R.id.btnPrev);
						// Hides prev at the first position and next at the last; with a single
						// item both are hidden.
						if (index == 0) {
							prevButton.setVisibility(View.GONE);
						} else {
							prevButton.setVisibility(View.VISIBLE);
						}
						
						if (position == adapter.getCount() - 1) {
							findViewById(R.id.btnNext).setVisibility(View.GONE);
						} else {
							findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
						}
						
						// Guards against a selection index beyond the current list, e.g. after
						// items is replaced with a shorter list.
						if (items.size() > position) {
							LayerInfo info = items.get(position);
							((TextView)findViewById(R.id.txtLibraryTitle)).setText(info.type);
							// A positive width field is shown as a price with grouping separators,
							// e.g. 12000 becomes 12,000; zero or less shows the free label.
							if (info.width > 0) {
								((TextView)findViewById(R.id.txtLibraryPrice)).setText("라이브러리 판매가격: " + String.format("%,d", info.width) + "원");
							} else {
								((TextView)findViewById(R.id.txtLibraryPrice)).setText("무료");
							}
							
							// 좋아요
							if (likedIds.contains(info.index)) {
								likeImage.setImageResource(R.drawable.hart_on);
							}
							else {
								likeImage.setImageResource(R.drawable.hart_of);
							}
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				populateThumbnails();
			}
			return true;
		}
	});
	
	public void populateThumbnails() {
		Display display = getWindowManager().getDefaultDisplay();
		LinearLayout selectedLayout = findViewById(R.id.selPhotoList);
		selectedLayout.removeAllViews();
		// Thumbnails are 90 dp square, shrunk to 60 dp when the display height is under 1000 px;
		// each is followed by a 5 dp spacer view, so 3 items add 6 children.
		int size = PageRenderer.dpToPx(this, 90.0f);
		if (display.getHeight() < 1000) {
			size = PageRenderer.dpToPx(this, 60.0f);
		}
		int margin = PageRenderer.dpToPx(this, 5.0f);
		for (int i = 0; i < items.size(); i++) {
			LayerInfo info = items.get(i);
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(new ViewGroup.LayoutParams(size,size));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// An OutOfMemoryError while starting the load is logged and that thumbnail stays
			// empty.
			try {
				String path = PhotoFrameLibrary.thumbUrl + info.source;
				Picasso.get().load(path).into(iv, null);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			// The tag holds the item's position so the click handler can select the matching
			// gallery page.
			iv.setTag(i);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					gallery.setSelection(pos);
				}
			});
			selectedLayout.addView(iv);
			
			// make margin
			View view = new View(this);
			view.setLayoutParams(new ViewGroup.LayoutParams(margin, ViewGroup.LayoutParams.MATCH_PARENT));
			selectedLayout.addView(view);
		}
	}
	
	@Override
    public void onBackPressed() {
		// Returns to the category screen with changePhoto and the category name, the same as the
		// back button.
		Intent intent = new Intent(this, PhotoFrameMainActivity.class);
		intent.putExtra("ChangePhoto", changePhoto);
		intent.putExtra("catname", catName);
		this.startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
    }

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			Intent intent = new Intent(this, PhotoFrameMainActivity.class);
			intent.putExtra("ChangePhoto", changePhoto);
			intent.putExtra("catname", catName);
			this.startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			return;
		} else if (v.getId() == R.id.btnPrev) {
			if (position > 0)
				gallery.setSelection(position - 1);
			return;
		} else if (v.getId() == R.id.btnNext) {
			// The bounds checks keep the selection between 0 and the last index.
			if (position < gallery.getCount() - 1)
				gallery.setSelection(position + 1);
			return;
		} else if (v.getId() == R.id.btnSelect || v.getId() == R.id.btnTopSelect) {
			// Select does nothing on an empty list, since position would not index an item.
			if (items.isEmpty()) return;
			LayerInfo info = items.get(position);
			// changePhoto means this screen was started for a result, so the item's index goes
			// back to the caller; otherwise the select screen opens with it.
			if (changePhoto) {
				Intent intent = new Intent();
				intent.putExtra("flid", info.index);
				setResult(Activity.RESULT_OK, intent);
				finish();
				return;
			} else {
				Intent intent = new Intent(this, PhotoFrameSelectActivity.class);
				intent.putExtra("flid", info.index);
				this.startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
				return;
			}
		} else if (v.getId() == R.id.imgLike) {
			// 좋아요 추가 또는 삭제
			if (items.isEmpty()) return;
			LayerInfo info = items.get(position);
			
			Toast like = null;
			
			if (likedIds.contains(info.index)) {
				LibraryLikeDb libDb = new LibraryLikeDb(this);
				SQLiteDatabase db = libDb.getWritableDatabase();		

				// Removes every row with this flid from the table.
				db.delete("LIBRARY_LIKE", "flid=" + info.index, null);
				libDb.close();
				
				// Finds the list index of the flid so remove(int) drops by index, not by value;
				// contains above ensures a match, so the default 0 is not used.
				int pos = 0;
				for (int i = 0; i < likedIds.size(); i++) {
					if (likedIds.get(i).equals(info.index))
					{
						pos = i; 
						break;
					}
				}
				
				likedIds.remove(pos);
				likeImage.setImageResource(R.drawable.hart_of);
				like = Toast.makeText(this, "즐겨찾기목록에서 삭제되었습니다.", Toast.LENGTH_SHORT);
			
			}
			else {
				LibraryLikeDb libDb = new LibraryLikeDb(this);
				SQLiteDatabase db = libDb.getWritableDatabase();			
				// Deleting first keeps at most one row per flid before the new row is inserted.
				db.delete("LIBRARY_LIKE", "flid=" + info.index, null);
				
				// LIBRARY_LIKE
				ContentValues values1 = new ContentValues(); 
				values1.put("flid", info.index);
				db.insert("LIBRARY_LIKE", null, values1);
				libDb.close();
				
				likedIds.add(info.index);
				likeImage.setImageResource(R.drawable.hart_on);
				like = Toast.makeText(this, "즐겨찾기목록에 등록되었습니다.", Toast.LENGTH_SHORT);	
			}
			like.show();
			return;

		} else if (v.getId() == R.id.btnLibraryLike)	{
			ArrayList<LayerInfo> libs;
			// The mode switches only when the other list is non-empty; an empty result keeps the
			// current list and falls through to the no-results toast.
			if (showingLiked) {
				libs = PhotoFrameLibrary.getLibrariesByCategory(catName, searchText);
				if (libs.size() > 0) {
					showingLiked = false;
					((Button) findViewById(R.id.btnLibraryLike)).setText("  즐겨찾기  ");
					items = libs;
					// adapter.items must be replaced together with items, since the listener reads
					// items while the gallery counts through the adapter.
					adapter.items = libs;
					adapter.notifyDataSetChanged();
					populateThumbnails();
					return;
				}
			}
			else {
				libs = PhotoFrameLibrary.getLibrariesByIds(catName, likedIds, searchText);
				if (libs.size() > 0) {
					items = libs;
					showingLiked = true;
					((Button) findViewById(R.id.btnLibraryLike)).setText("  전체목록  ");
					adapter.items = libs;
					adapter.notifyDataSetChanged();
					populateThumbnails();
					return;
				}
			}
		} else if (v.getId() == R.id.btnSearch) {
			// 검색하기
			InputMethodManager imm= (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	
			ArrayList<LayerInfo> libs;
			// The search runs within the current mode, liked-only or full category.
			searchText = searchEdit.getText().toString();
			
			if (showingLiked) {
				libs = PhotoFrameLibrary.getLibrariesByIds(catName, likedIds, searchText);
			}
			else {
				libs = PhotoFrameLibrary.getLibrariesByCategory(catName, searchText);
			}
		
			// An empty result keeps the current list and falls through to the toast.
			if (libs.size() > 0) {
				items = libs;
				adapter.items = libs;
				adapter.notifyDataSetChanged();

				populateThumbnails();
				return;
			}
		}
		else
		{
			// Clicks on other views return before the toast.
			return;
		}
		
		// Reached only when the liked-list switch or the search found nothing.
		Toast like = Toast.makeText(this, "검색조건에 맞는 라이브러리가 없습니다.", Toast.LENGTH_SHORT);
		like.show();		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
}
