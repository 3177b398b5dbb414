/*
 * Lists the designs for one product as category tabs over a list, then forwards the chosen design
 * to the option screen. Each resume with no loaded data posts to reloadHandler, which waits for a
 * real window width and then runs DesignLoadTask. That task reads a CatalogConfig in the
 * background and copies its lists into the activity's fields. It also groups designs by category
 * and by the product's paper size code. When it finishes, it publishes the groups and draws the
 * tabs. DesignAdapter shows designsByCategory at selectedCategory. A design is picked either from
 * its row button or through the detail screen with request code 10, and both paths start
 * GalriLioOptionSelectActivity and finish this screen.
 */
package fenralix.app.galrilio.simplebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.network.MiscUtils;

import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.DesignCatalog;

import app.render.AppUtils;
import app.render.PageRenderer;

import app.catalog2.CatalogConfig;

import app.galrilio.ui.BookBundle;
import app.galrilio.ui.BookInfo;
import app.galrilio.ui.PageItem;

import app.upload.LoadingDialog;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class GalriLioDesignSelectActivity extends FenralixBaseActivity implements
		OnClickListener {
	/**
	 * Set from the "Product" extra, 22 when missing; used for the catalog, the paper size code and
	 * every forwarded intent.
	 */
	public int productId;
	public String categoryUrl;

	/**
	 * Index shared by categories and designsByCategory, which are built in the same order, so one
	 * index selects both a tab and its design list.
	 */
	public int selectedCategory = 0;
	public ArrayList<BookData> cachedDesigns = new ArrayList<BookData>();
	public ArrayList<BookData> designList = new ArrayList<BookData>();
	/**
	 * Holds the catalog's full design list and is forwarded, with optionList, in a BookBundle
	 * rather than used for display.
	 */
	public ArrayList<BookData> filteredDesigns = new ArrayList<BookData>();
	public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
	/**
	 * One list per category, in the order of categories; it stays empty until a load finishes, and
	 * getCount relies on that.
	 */
	public ArrayList<ArrayList<BookData>> designsByCategory =

	new ArrayList<ArrayList<BookData>>();
	public ArrayList<PageItem> optionList = new ArrayList<PageItem>();
	public ArrayList<BookElement> coverRanges = new ArrayList<BookElement>();
	public DesignCatalog leatherOptions = new DesignCatalog();
	

	public ListView listView;
	public LinearLayout categoryLayout;
	public DesignAdapter designAdapter;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 10) {
				BookData design = (BookData) data
						.getSerializableExtra("Design");

				BookBundle dataList = new BookBundle(filteredDesigns, optionList);

				Intent intent = new Intent(GalriLioDesignSelectActivity.this,
						GalriLioOptionSelectActivity.class);
				intent.putExtra("Product", productId);
				intent.putExtra("Design", design);
				intent.putExtra("CoverRange", coverRanges);
				intent.putExtra("Leather", leatherOptions);

				intent.putExtra("Category_URL", categoryUrl);
				// The "DesingList" key is used exactly as spelled, the same as in the row button's
				// intent.
				intent.putExtra("DesingList", dataList);

				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// No result is set; this screen is started with startActivity, not for a result.
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			onBackPressed();
		}

		else if (v.getId() == R.id.btnInformation) {
			Intent intent = new Intent(GalriLioDesignSelectActivity.this,
					WebViewActivity.class);
			intent.putExtra("TITLE", "상품안내");
			intent.putExtra("URL", categoryUrl);
			startActivity(intent);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is shared, so its unused controls (settings, next, information) are hidden
		// just below.
		setContentView(R.layout.calendar_theme_main);

		TextView detailTitle = findViewById(R.id.txtDetailTitle);
		detailTitle.setText("디자인선택");

		((Button) findViewById(R.id.btn_setting)).setVisibility(View.GONE);

		((Button) findViewById(R.id.btnNext)).setVisibility(View.GONE);
		findViewById(R.id.btnInformation).setVisibility(View.GONE);

		Intent intent = getIntent();
		// Default product 22 when the caller gives none.
		productId = intent.getIntExtra("Product", 22);

		String productOption = intent.getStringExtra("OptionCode");

		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
		((Button) findViewById(R.id.btnNext)).setOnClickListener(this);
		findViewById(R.id.btnInformation).setOnClickListener(this);
		categoryLayout = findViewById(R.id.layoutCategory);

		AppUtils.getServerUrl(this);
		// The product information page address; it feeds the information button and is forwarded
		// as "Category_URL".
		categoryUrl = "https://app.photobook.example//service/menu/detail_galrilio_v2.asp";

		listView = findViewById(R.id.layoutList);
		// The adapter is attached while empty; getCount returns zero until the load fills
		// designsByCategory.
		designAdapter = new DesignAdapter();
		listView.setAdapter(designAdapter);

	}

	@Override
	public void onResume() {

		super.onResume();
		// A load is queued whenever either cachedDesigns or categories is empty, so a resume after
		// a failed load tries again.
		if ((cachedDesigns.size() == 0) || (categories.size() == 0))
			reloadHandler.sendEmptyMessage(0);

	}

	public Handler reloadHandler = new Handler() {
		public void handleMessage(Message message) {
			// If the window has no width yet, the message is posted again every 100 ms. Clearing
			// pending messages first keeps a second queued message from starting another task in
			// the same pass.
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			if (screenWidth > 0) {
				reloadHandler.removeMessages(0);

				DesignLoadTask task = new DesignLoadTask();
				task.execute();
			} else
				reloadHandler.sendEmptyMessageDelayed(0, 100);
		}
	};

	/**
	 * 디자인 정보를 서버로부터 로딩하는 비동기 작업
	 */
	public class DesignLoadTask extends AsyncTask<Void, Void, Void> {
		public final GalriLioDesignSelectActivity activity = GalriLioDesignSelectActivity.this;
		public LoadingDialog loadingDialog;
		/**
		 * Groups are built into this private list and only assigned to designsByCategory in
		 * onPostExecute, so the adapter does not read a half-built grouping.
		 */
		private ArrayList<ArrayList<BookData>> loadedGroups = new ArrayList<ArrayList<BookData>>();

		@Override
		public Void doInBackground(Void... params) {

			CatalogConfig catalogConfig = new CatalogConfig(GalriLioDesignSelectActivity.this, productId);
			designList = catalogConfig.matchingBooks;
			filteredDesigns = catalogConfig.allBooks;
			optionList = catalogConfig.coverCrops;
			
			
			// A design goes into a category's list when its fontColorName equals the category id
			// and its frontImage contains the paper size code. For example, a design whose
			// frontImage lacks the code lands in no group even if its category matches.
			loadedGroups.clear();
			categories = catalogConfig.categories;
			
			for (final BookInfo divider : categories) {
				ArrayList<BookData> selectDesignList = new ArrayList<BookData>();
				for (BookData design : designList) {
					if (divider.id.equals(design.fontColorName)) {
						
					String modelCode = PageRenderer.paperSizeCode(productId);
					if (!design.frontImage.contains(modelCode)) continue;
						selectDesignList.add(design);
					}
				}

				// Categories with no matching design still get an empty list, keeping each list at
				// the same index as its tab.
				loadedGroups.add(selectDesignList);
			}
			coverRanges = catalogConfig.coverRanges;
			leatherOptions = catalogConfig.leatherCover;

			return null;
		}

		public void onPreExecute() {
			// The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
			// dismisses it.
			loadingDialog = new LoadingDialog(GalriLioDesignSelectActivity.this);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}

		public void onPostExecute(Void result) {
			// The groups are published and the list refreshed before the cancellation check.
			designsByCategory = loadedGroups;
			designAdapter.notifyDataSetChanged();
			if (isCancelled() == false) {
				loadingDialog.dismiss();

				Boolean success = true;

				// Loading counts as failed when either the design list or the category list is
				// null or empty; then only a toast appears and no tabs are drawn.
				if ((designList == null) || (designList.size() == 0)) {
					success = false;
				}

				if ((categories == null) || (categories.size() == 0)) {
					success = false;
				}

				if (success == false) {
					Toast.makeText(
							GalriLioDesignSelectActivity.this,
							"네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.",
							Toast.LENGTH_SHORT).show();
				} else {
					// onPostExecute already runs on the main thread, so runOnUiThread runs the
					// refresh right away.
					runOnUiThread(new DesignRefreshTask());
				}
			}
		}
	}

	/**
	 * 비동기 작업이 완료되어 UI를 재구성하는 함수입니다.
	 */
	class DesignRefreshTask implements Runnable {
		public void run() {
			renderCategories();
			// Setting the adapter again makes the list rebuild its rows for the current category.
			listView.setAdapter(designAdapter);
		}
	}

	/**
	 * Removes and rebuilds every tab on each call, so selection styling comes only from
	 * selectedCategory.
	 */
	public void renderCategories() {

		categoryLayout.removeAllViews();

		for (int i = 0; i < categories.size(); i++) {
			View view = new View(GalriLioDesignSelectActivity.this);

			LayoutInflater inflater = (LayoutInflater) (getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			view = inflater.inflate(R.layout.photobook_category_item, null);

			final BookInfo info = categories.get(i);
			((TextView) view.findViewById(R.id.txtCategory)).setText(info.title);

			RelativeLayout categoryItem = view
					.findViewById(R.id.layoutItem);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) categoryItem
					.getLayoutParams();
			// Tabs split the screen width evenly up to a cap of width/4.5: on a 1080 px screen, 3
			// categories give 360, capped to 240, while 6 give 180.
			params.width = AppUtils.getScreenWidth(this)
					/ categories.size();

			if (params.width > (int) (AppUtils.getScreenWidth(this) / 4.5))
				params.width = (int) (AppUtils.getScreenWidth(this) / 4.5);

			categoryItem.setLayoutParams(params);

			// The selected tab gets the dark text colour and a visible underline; the others get
			// grey text and no underline.
			if (i == selectedCategory) {
				((TextView) view.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
				((TextView) view.findViewById(R.id.txtCategory))
						.setTextColor(Color.parseColor("#222450"));
				view.findViewById(R.id.layoutUnder).setVisibility(
						View.VISIBLE);
			} else {
				((TextView) view.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
				((TextView) view.findViewById(R.id.txtCategory))
						.setTextColor(Color.parseColor("#797979"));
				view.findViewById(R.id.layoutUnder)
						.setVisibility(View.GONE);
			}

			// The tab's position is stored as its tag so the shared click code knows which
			// category was tapped.
			view.setTag(i);
			final ViewGroup categoryContainer = categoryLayout;

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int selectedTag = (Integer) v.getTag();
					// A tap stores the new index, then redraws the tabs and resets the list so
					// both show the new category.
					selectedCategory = selectedTag;
					BookInfo selectedCategoryInfo = categories
							.get(selectedTag);

					for (int j = 0; j < categoryContainer.getChildCount(); j++) {
						if (selectedTag != j) {
							View childView = categoryContainer.getChildAt(j);
							BookInfo categoryInfo = categories.get(j);
						}
					}

					renderCategories();
					designAdapter.notifyDataSetChanged();
					listView.setAdapter(designAdapter);
				}
			});

			categoryLayout.addView(view);

		}
	}

	/**
	 * 디자인 정보를 보여주는 어댑터입니다.
	 */
	public class DesignAdapter extends BaseAdapter {
		public ArrayList<BookData> designs = new ArrayList<BookData>();
		public LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		/**
		 * Before a load it returns the size of the initially empty list. After that, it first
		 * points designs at the selected group, which the row click handlers then index into.
		 */
		public int getCount() {
			if (designsByCategory.size() == 0)
				return designs.size();

			designs = designsByCategory.get(selectedCategory);
			return designs.size();
		}

		public Object getItem(int position) {
			// Rows are bound by position, not by item, so no item object is returned.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int index, View view, ViewGroup parent) {

			View convertView = view;

			// A recycled row view is reused; a new row is inflated only when none is given.
			if (view == null)
				convertView = inflater
						.inflate(R.layout.calendar_s8_design_item, null);

			BookData design = (designs = designsByCategory.get(selectedCategory)).get(index);

			((TextView) convertView.findViewById(R.id.txtTitle)).setText(design.fontFace);
			((TextView) convertView.findViewById(R.id.txtImgCnt)).setText(design.backgroundFile);
			convertView.findViewById(R.id.theme_delete).setVisibility(View.GONE);

			String image = design.commentText;
			try {
				// The image at the design's commentText is scaled to the screen width by
				// imageTransformation; any exception is only logged, and the row is still bound.
				RequestCreator request = Picasso.get().load(image);
				
				request.transform(imageTransformation);
				request.into(convertView.findViewById(R.id.imgTheme), null);

			}

			catch (Exception e) {

				Log.d(logTag, "getView: loading Error.");
			}

			Button applyButton = convertView
					.findViewById(R.id.btnTheme);

			applyButton.setText("선택하기");
			applyButton.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.layoutDownload)
					.setVisibility(View.GONE);

			// The row position is stored on the button so the click reads the index at click time
			// rather than holding this design.
			applyButton.setTag(index);
			applyButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					BookBundle dataList = new BookBundle(filteredDesigns, optionList);

					// The tag position is looked up in designs, which getView has just set to the
					// selected category's list.
					int designIndex = (Integer) view.getTag();
					BookData design = designs.get(designIndex);

					Intent intent = new Intent(GalriLioDesignSelectActivity.this,
							GalriLioOptionSelectActivity.class);
					intent.putExtra("Product", productId);
					intent.putExtra("CoverRange", coverRanges);
					intent.putExtra("Leather", leatherOptions);
					intent.putExtra("Design", design);

					intent.putExtra("Category_URL", categoryUrl);
					intent.putExtra("DesingList", dataList);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
				}
			});

			View previewButton = MiscUtils.tagAndFindView(index,
					convertView.findViewById(R.id.btnThemeDetail),
					convertView, R.id.btnThemeDetail);

			previewButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					// The tag read here is the row index, resolved against the selected category's
					// designs.
					int designIndex = (Integer) view.getTag();
					BookData design = designs.get(designIndex);

					Intent selectIntent = new Intent(GalriLioDesignSelectActivity.this,
							GalriLioDesignDetailViewActivity.class);
					selectIntent.putExtra("Product", productId);
					selectIntent.putExtra("Design", design);
					// Request code 10 is the one onActivityResult acts on when the detail screen
					// returns RESULT_OK.
					startActivityForResult(selectIntent, 10);
					overridePendingTransition(0, 0);
				}
			});

			return convertView;
		}
	}

	public Transformation imageTransformation = new Transformation() {
		@Override
		public Bitmap transform(Bitmap image) {
			// Scales to the screen width less 20 dp, keeping the aspect ratio. For example, with a
			// 1080 px screen and dpToPx giving 60, a 510x300 image has ratio 2 and becomes
			// 1020x600.
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			int desiredWidth = screenWidth - PageRenderer.dpToPx(GalriLioDesignSelectActivity.this, 20);

			float sourceWidth = image.getWidth();
			float sourceHeight = image.getHeight();

			float ratio = ((float) desiredWidth) / sourceWidth;
			float desiredHeight = ratio * sourceHeight;

			Bitmap scaledImage = Bitmap.createScaledBitmap(image, desiredWidth,
					(int) desiredHeight, false);

			// createScaledBitmap can return the same bitmap when the size already matches, so the
			// source is recycled only when a new one was made.
			if (scaledImage != image) {
				image.recycle();
			}
			return scaledImage;
		}

		// The key is fixed, so every image shares one transformation cache key whatever the screen
		// width.
		public String key() {
			return "transformation desiredWidth";
		}
	};

}
