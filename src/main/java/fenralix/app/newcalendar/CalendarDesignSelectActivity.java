/*
 * Lists the calendar designs for one product and passes the chosen one on. While the lists are
 * empty, onResume triggers reloadHandler, which waits until the display has a width and then
 * starts DesignLoadTask. The task reads CalendarConfigLoader on a worker thread, keeps the
 * categories whose calType contains the product keyword, and builds one design list per category.
 * onPostExecute publishes products and groupedDesigns and refreshes the categories, and
 * DesignAdapter shows the group at selectedIndex. A design chosen directly, or through the detail
 * screen with request code 10, opens CalendarOptionSelectActivity with the product, design and
 * startSetting, and this screen then finishes.
 */
package fenralix.app.newcalendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;

import app.upload.LoadingDialog;

import app.calendar.ui.CalendarDraft;
import app.calendar.ui.LayoutItem;

import app.network.MiscUtils;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class CalendarDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
	/**
	 * Product code from the "Product" extra, defaulting to 21; it selects the info page URL and
	 * indexes woodPaperSizeCodes at productId-21.
	 */
	public int productId = 21;
	public CalendarDraft startSetting;
	/**
	 * Cover name for the product; categories are kept when their calType contains it, and designs
	 * when their colorName contains it.
	 */
	public String keyword = "";
	/**
	 * Index into groupedDesigns of the category that DesignAdapter shows.
	 */
	public int selectedIndex = 0;
	public ArrayList<CalendarTheme> designs = new ArrayList<>();
	public ArrayList<CalendarTheme> filteredDesigns = new ArrayList<>();
	public ArrayList<LayoutItem> products = new ArrayList<>();
	/**
	 * Holds one design list per entry of products, in the same order; for product 33 only one list
	 * is built.
	 */
	public ArrayList<ArrayList<CalendarTheme>> groupedDesigns = new ArrayList<>();
	public LinearLayout categoryLayout;
	public ListView listView;
	public DesignAdapter adapter;
	public String detailTableUrl;
	public String detailWoodUrl;
	public String detailWallUrl;
	public String detailWall2Url;
	public String detailMiniUrl;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 is the detail screen, whose RESULT_OK data carries the design to
		// continue with; any other result is ignored.
		if (resultCode != Activity.RESULT_OK) return;
		if (requestCode == 10) {
			CalendarTheme design = (CalendarTheme) data.getSerializableExtra("Design");
			
			Intent nextIntent;
			nextIntent = new Intent(CalendarDesignSelectActivity.this, CalendarOptionSelectActivity.class);
			nextIntent.putExtra("Product", productId);
			nextIntent.putExtra("Design", design);
			nextIntent.putExtra("StartSetting", startSetting);
			startActivity(nextIntent);			
			
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			onBackPressed();
		} else if(v.getId() == R.id.btnInformation) {
			
			String url = "";
			// Maps product codes to detail pages: for example, 24 opens the wall2 page and 33 the
			// mini page. A code not listed here, such as 32, leaves url as an empty string.
			switch(productId) {
			case 21:
			case 22:
			case 25:
			case 26:
				url = detailTableUrl;
				break;
			case 23:
			case 24:
				url = detailWall2Url;
				break;
			case 27:
			case 28:
			case 29:
				url = detailWoodUrl;
				break;
			case 30:
			case 31:
			case 34:
				url = detailWallUrl;
				break;
			case 33:
				url = detailMiniUrl;
				break;
			}
			
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("TITLE", "상품안내");
			i.putExtra("URL", url);
			startActivity(i);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_theme_main);
		((TextView) findViewById(R.id.txtDetailTitle)).setText("디자인선택");
		((Button) findViewById(R.id.btn_setting)).setVisibility(View.GONE);
		((Button) findViewById(R.id.btnNext)).setVisibility(View.GONE);
		findViewById(R.id.btnInformation).setVisibility(View.VISIBLE);
		
		productId = getIntent().getIntExtra("Product", 21);
		// Must be set before loading, because DesignLoadTask filters both categories and designs
		// on it.
		keyword = PageRenderer.getCoverName(productId);
		int pageSize = PageRenderer.DEFAULT_SIZE;
		

		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
		((Button) findViewById(R.id.btnNext)).setOnClickListener(this);
		findViewById(R.id.btnInformation).setOnClickListener(this);
		categoryLayout = findViewById(R.id.layoutCategory);
		
		AppUtils.getServerUrl(this);
		detailTableUrl = "https://app100.photo.example/service/menu/main/detail/detail_clndr_table_app.asp";
		AppUtils.getServerUrl(this);
		detailWoodUrl = "https://app100.photo.example/service/menu/main/detail/detail_clndr_wood_app.asp";
		AppUtils.getServerUrl(this);
		detailWallUrl = "https://app100.photo.example/service/menu/main/detail/detail_clndr_wall_app.asp";
		AppUtils.getServerUrl(this);
		detailWall2Url = "https://app100.photo.example/service/menu/main/detail/detail_clndr_wall2_app.asp";
		AppUtils.getServerUrl(this);
		detailMiniUrl = "https://app100.photo.example/service/menu/main/detail/detail_clndr_mini_app.asp";
	
		listView =  findViewById(R.id.layoutList);
		adapter = new DesignAdapter();
		listView.setAdapter(adapter);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only while nothing is loaded, so returning to this screen does not rebuild the
		// lists.
		if (filteredDesigns.size() == 0 || products.size() == 0) {
			reloadHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Created on the main thread, so messages are handled there and DesignLoadTask is started from
	 * the main thread.
	 */
	public Handler reloadHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// 화면 너비가 정해진 뒤에 로드
			if (getWindowManager().getDefaultDisplay().getWidth() > 0) {
				reloadHandler.removeMessages(0);
				(new DesignLoadTask()).execute();
			} else {
				// Retries every 100 ms while the display width is still 0; the thumbnail
				// transformation scales to that width.
				reloadHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
	
	public class DesignLoadTask extends AsyncTask<Void, Integer, Void> {
		public final CalendarDesignSelectActivity activity = CalendarDesignSelectActivity.this;
		public LoadingDialog progressDialog;
		public ArrayList<LayoutItem> loadedProducts = new ArrayList<LayoutItem>();
		public ArrayList<ArrayList<CalendarTheme>> loadedGroups = new ArrayList<ArrayList<CalendarTheme>>();
		
		@Override
		public Void doInBackground(Void... params) {
			CalendarConfigLoader loader = new CalendarConfigLoader(CalendarDesignSelectActivity.this);
			// startSetting comes from the loader and is passed to CalendarOptionSelectActivity
			// along with the chosen design.
			startSetting = loader.startSetting;
			// Replaces the field with the loader's list; groups and products are built in the
			// task's own lists and handed to the fields on the main thread.
			filteredDesigns = loader.products;
			
			// 상품 키워드에 맞는 카테고리별로 디자인 목록 구성
			for (LayoutItem item : loader.themeCategories) {
				if(!item.calType.contains(keyword)) continue;
				loadedProducts.add(item);
			}
			for (LayoutItem item : loadedProducts) {
				ArrayList<CalendarTheme> list = new ArrayList<CalendarTheme>();
				for (CalendarTheme d : filteredDesigns) {
					
					// For a category named A, a design is kept when its previewFile equals A and
					// its colorName contains keyword. Product 33 skips the category match, so the
					// first category collects every design whose colorName contains keyword, and
					// the outer loop stops after it.
					if(productId != 33) {
						if(!item.name.equals(d.previewFile)) continue;
						if(!d.colorName.contains(keyword)) continue;
						
						for (CalendarTheme.CalendarThemeLayer l : d.layers) {
							// Sets the design's fontName, which the adapter loads as its
							// thumbnail, to the value of the layer whose key is this product's
							// paper size code; if several layers match, the last one wins. Product
							// 25, for example, reads woodPaperSizeCodes[4].
							if(StoragePaths.woodPaperSizeCodes[productId-21].equals(l.key)) {
								d.fontName = l.value;
							}
						}
					} else {
						if(!d.colorName.contains(keyword)) continue;
						
						for (CalendarTheme.CalendarThemeLayer l : d.layers) {
							if(StoragePaths.woodPaperSizeCodes[productId-21].equals(l.key)) {
								d.fontName = l.value;
							}
						}
					}
					list.add(d);
				}
				loadedGroups.add(list);
				if (productId == 33) break;
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (!isCancelled()) {
				progressDialog.dismiss();
				products = loadedProducts;
				groupedDesigns = loadedGroups;
				// CategoryRefreshTask receives this task; because onPostExecute already runs on
				// the main thread, runOnUiThread runs it at once.
				runOnUiThread(new CategoryRefreshTask(this));
			}
		}
		
		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(CalendarDesignSelectActivity.this);
			// Not cancelable, so the user cannot dismiss the dialog while loading runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	public Transformation transformation = new Transformation() {
		@Override
		public String key() {
			// Picasso adds this key to the cache key of each transformed request.
			return "transformation desiredWidth";
		}

		@Override
		public Bitmap transform(Bitmap source) {
			// Scales each thumbnail to the screen width minus 20 dp while keeping its aspect
			// ratio. If dpToPx gives 60 px on a 1080 px wide screen, desiredWidth is 1020, and a
			// 500x700 source becomes 1020x1428.
			int desiredWidth = getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(CalendarDesignSelectActivity.this, 20.0F);
			int desiredHeight = (int) ((float) desiredWidth / source.getWidth() * source.getHeight());
			Bitmap bitmap = Bitmap.createScaledBitmap(source, desiredWidth, desiredHeight, false);
			if (bitmap != source) {
				// Picasso expects the source to be recycled when a new bitmap is returned;
				// createScaledBitmap can return the source itself when the size is unchanged, and
				// that bitmap must not be recycled.
				source.recycle();
			}
			return bitmap;
		}
	};
	
	public class DesignAdapter extends BaseAdapter
	{
		public LayoutInflater inflater;
		
		public DesignAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public ArrayList<CalendarTheme> items = new ArrayList<CalendarTheme>();
		@Override
		public int getCount() {
			// Refreshes items from the selected group; until a load finishes, groupedDesigns is
			// empty and the list shows nothing.
			if(groupedDesigns.size() != 0) items = groupedDesigns.get(selectedIndex);
			return items.size();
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
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.photobook_theme_main_item, null);
			}
			
			// Reassigned for each row so the click listeners below read the list of the current
			// category.
			items = groupedDesigns.get(selectedIndex);
			
			final CalendarTheme design = items.get(position);
			
	        ((TextView) view.findViewById(R.id.txtTitle)).setText(design.thumbFile);
	        ((TextView) view.findViewById(R.id.txtImgCnt)).setText(design.title);
			View btnDelete = view.findViewById(R.id.theme_delete);
			btnDelete.setVisibility(View.GONE);
	        
	        RequestCreator request = Picasso.get().load(design.fontName);
	        request.transform(transformation);
	        request.into(view.findViewById(R.id.imgTheme), null);
			
	        Button btnTheme = ((Button) view.findViewById(R.id.btnTheme));
			btnTheme.setText("선택하기");
			btnTheme.setVisibility(View.VISIBLE);
			btnTheme.setTextColor(0xffffffff);
	        view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
	        // The tag carries the row position, which the click handler reads back to pick the
	        // design, including on recycled rows.
	        btnTheme.setTag(position);
	        btnTheme.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					CalendarTheme design = items.get(position);
					
					Intent nextIntent;
					nextIntent = new Intent(CalendarDesignSelectActivity.this, CalendarOptionSelectActivity.class);
					
					nextIntent.putExtra("Product", productId);
					nextIntent.putExtra("Design", design);
					nextIntent.putExtra("StartSetting", startSetting);
					startActivity(nextIntent);
					// Finishing here means that going back from the option screen skips this list.
					finish();
					overridePendingTransition(0, 0);
				}
	        });
	        // The returned view's listener reads the row position from the clicked view's tag and
	        // opens the detail screen with request code 10, which onActivityResult handles.
	        MiscUtils.tagAndFindView(position, view.findViewById(R.id.btnThemeDetail), view, R.id.btnThemeDetail)
			  .setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						CalendarTheme design = items.get(position);
						
						Intent nextIntent;
						nextIntent = new Intent(CalendarDesignSelectActivity.this, CalendarDesignDetailViewActivity.class);
						
						nextIntent.putExtra("Product", productId);
						nextIntent.putExtra("Design", design);
						startActivityForResult(nextIntent, 10);
						overridePendingTransition(0, 0);
					}
		        });
			return view;
		}
		
	}
}
