/*
 * Shows magnet designs grouped under a horizontal row of category tabs, with a vertical list of
 * the designs in the selected category. onCreate reads the product and category codes from the
 * intent, attaches an empty DesignAdapter to the list, and starts LoadDataTask. That task loads
 * designs and categories in the background behind a non-cancelable dialog, then hands off to
 * DesignSelectRefreshTask on the UI thread. refreshViews builds the tab row and copies matching
 * designs into filteredDesigns. selectedCategory is shared state: refreshViews sets it, and both
 * scaleTransform and the adapter read its layoutName to size images and rows.
 */
package fenralix.app.magnet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.design.MagnetConfigLoader;
import app.design.ScrollToPositionRunnable;

import app.upload.LoadingDialog;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookData.BookAttribute;
import fenralix.app.sticker.StickerProject;

import app.render.AppUtils;
import app.render.PageRenderer;

import app.galrilio.ui.BookInfo;

public class MagnetDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener {

	/**
	 * designs holds the full loaded list and is replaced wholesale in doInBackground;
	 * filteredDesigns holds copies of the designs that belong to the current category.
	 */
	public ArrayList<BookData> designs = new ArrayList<BookData>();
	public ArrayList<BookData> filteredDesigns = new ArrayList<BookData>();
	public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
	public DesignAdapter adapter;
	
	/**
	 * Index of the tab that matches selectedCategoryCode; refreshViews updates it only while
	 * autoScroll is true.
	 */
	public int selectedIndex = 0;
	public Boolean autoScroll = true;
	public BookInfo selectedCategory;
	
	public String productCode;
	public String selectedCategoryCode = "";
	
	public StickerProject stickerSettings;
	public HorizontalScrollView categoryScroll;
	
	/**
	 * Scales each preview to a target width: 70% of the display width by default, 80% for the
	 * "wide" layout, or 200dp for "square". Height keeps the source aspect ratio.
	 */
	public ImageTransformation scaleTransform =  new ImageTransformation() {
		
		@Override
		public Bitmap transform(Bitmap source) {
			
			// fit width, keep aspect ratio
			Bitmap result;
			
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int desiredWidth = (int)(size.x * 0.7);
			// selectedCategory is assigned in refreshViews, which runs after loading finishes,
			// before the list gets items; without a selected category the default width is kept.
			if(selectedCategory != null && selectedCategory.layoutName.equals("wide")) {
				desiredWidth = (int)(size.x * 0.8);
			}
			else if (selectedCategory != null && selectedCategory.layoutName.equals("square")) {
				desiredWidth = PageRenderer.dpToPx(MagnetDesignSelectActivity.this, 200);
			}

			// Height follows the width ratio, e.g. display 1080 gives a desiredWidth of 756, so a
			// 1000x500 source becomes 756x378.
			int newHeight = (int)((float)desiredWidth/source.getWidth() * source.getHeight());
			
			result = Bitmap.createScaledBitmap(source, desiredWidth, newHeight, false);
			 
	        // createScaledBitmap can return the source itself when no scaling is needed, so the
	        // source is recycled only when a new bitmap was produced, keeping the returned bitmap
	        // usable.
	        if (result != source) {
	            source.recycle();
	        }
	        return result;
		}
		
		@Override
		public String key() {
			return "transformation desiredWidth";
		}
	};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tincase_design_select);
		
		// When no category code is passed, productCode must be non-null, because the fallback
		// strips "magnet_" from it, e.g. "magnet_3x3" becomes "3x3".
		productCode = getIntent().getStringExtra("ProductCode");

		selectedCategoryCode = getIntent().getStringExtra("selcategorycode");

		// 카테고리 코드가 없는 경우 제품 코드에서 가져온다
		if(selectedCategoryCode == null || selectedCategoryCode.equals("")){
			String Category = productCode.replaceAll("magnet_","");
			selectedCategoryCode = Category;
		}
	
		categoryScroll = findViewById(R.id.catScrollView);
		
		LinearLayout list = findViewById(R.id.layoutCategory);
		
		// maxCount on these settings is filled in later by doInBackground.
		stickerSettings = new StickerProject();
		stickerSettings.mode = 13;
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnInformation).setVisibility(View.GONE);
		
		adapter = new DesignAdapter();
		
		RecyclerView listView = findViewById(R.id.listDesign);
        LinearLayoutManager llm = new LinearLayoutManager( getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        // llm.setOrientation(VERTICAL) is applied to the layout manager before it is attached to the list.
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(llm);
        listView.setAdapter(adapter);
		
		// The adapter is still empty here; it only gets items after LoadDataTask finishes.
		adapter.notifyDataSetChanged();
		
		new LoadDataTask().execute();
	}
	
	public static void refreshViews(final MagnetDesignSelectActivity act)
	{
		// With no categories the tab row is hidden and every design is copied into filteredDesigns
		// without filtering.
		if(act.categories.size() == 0)
		{
			act.findViewById(R.id.layoutCategory).setVisibility(View.GONE);
			for(int i=0;i<act.designs.size();i++)
			{
				
				// Each design is copied field by field, and its cover items are copied into new
				// BookAttribute objects, so the filtered entries are separate objects from those
				// in designs.
				BookData bd = new BookData();
				bd.version = act.designs.get(i).version;
				bd.thumbnail =  act.designs.get(i).thumbnail;
				bd.pageCount = act.designs.get(i).pageCount;
				bd.scale = act.designs.get(i).scale;
				bd.fontFace = act.designs.get(i).fontFace;
				bd.fontStyle = act.designs.get(i).fontStyle;
				bd.coverType = act.designs.get(i).coverType;
				bd.sizeName = act.designs.get(i).sizeName;
				bd.backgroundFile = act.designs.get(i).backgroundFile;
				bd.fontColorName = act.designs.get(i).fontColorName;
				bd.layout = act.designs.get(i).layout;
				bd.sizeName = act.designs.get(i).sizeName;
				bd.sizeName = act.designs.get(i).sizeName;
				for(int k=0;k<act.designs.get(i).coverItems.size();k++)
				{
					BookAttribute ba = new BookAttribute();
					ba.attrType = act.designs.get(i).coverItems.get(k).attrType;
					ba.attrName = act.designs.get(i).coverItems.get(k).attrName;
					ba.attrImage = act.designs.get(i).coverItems.get(k).attrImage;
					bd.coverItems.add(ba);
				}
				act.filteredDesigns.add(bd);
				
			}
		}
		else
		{
			try {
				
				// Get LayoutInflater from System
				LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				LinearLayout list = act.findViewById(R.id.layoutCategory);
				list.removeAllViews();			
				
				int width = 0;
				for(int i=0;i<act.categories.size();i++){
					// If no category code reached this activity, the first category becomes the
					// selection.
					if(i == 0 && act.selectedCategoryCode.isEmpty())
					{
						act.selectedCategoryCode = act.categories.get(i).id;
						act.selectedCategory = act.categories.get(i);
					}
					
					View itemView = inflater.inflate(R.layout.item_category_sticker_tincase, list, false);
					
					
					
					if(itemView != null)
					{
						RelativeLayout relayout = itemView.findViewById( R.id.layoutItem);
						((TextView) itemView.findViewById( R.id.txtCategory)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) relayout.getLayoutParams();
						
						// Each tab gets screen width divided by the tab count, but never less than
						// screen/4.5, so the row scrolls once tabs would get narrower. Example at
						// 1080px: 3 tabs get 360 (≥240), while 6 tabs get 240 instead of 180.
						if(AppUtils.getScreenWidth(act)/act.categories.size() >= (int)(AppUtils.getScreenWidth(act)/4.5))
						{
							width = AppUtils.getScreenWidth(act)/act.categories.size();
						}
						else
						{
							width = (int)(AppUtils.getScreenWidth(act)/4.5);
						}
						
						relayout.setLayoutParams(lp);
						lp.width = width;
						
						((TextView) itemView.findViewById( R.id.txtCategory)).setText(act.categories.get(i).title);
						
						// Tabs are matched by id; the matching one is bold with its underline
						// shown. It also becomes selectedCategory, which the image transform and
						// row sizing read.
						if (act.selectedCategoryCode.equals(act.categories.get(i).id)) {
							((TextView) itemView.findViewById( R.id.txtCategory)).setTypeface(null, Typeface.BOLD);
							((TextView) itemView.findViewById( R.id.txtCategory)).setTextColor(Color.parseColor("#222450"));
							itemView.findViewById( R.id.layoutUnder).setVisibility(View.VISIBLE);
							
							act.selectedCategory = act.categories.get(i);
							
							if(act.autoScroll){
								act.selectedIndex = i;
							}
						} else {
							((TextView) itemView.findViewById( R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
							((TextView) itemView.findViewById( R.id.txtCategory)).setTextColor(Color.parseColor("#797979"));
							itemView.findViewById( R.id.layoutUnder).setVisibility(View.GONE);
						}
	
						itemView.findViewById( R.id.txtCategory).setTag(act.categories.get(i).id);
						// The tag carries the category id so the shared listener type can tell
						// which tab was tapped.
						itemView.findViewById( R.id.txtCategory).setOnClickListener(new CategoryClickListener(act));
						// 아이템 추가
						list.addView(itemView);
					}
				}
				
				// Every tab has the same width, so the last computed width is enough for the
				// runnable to work out the scroll offset from selectedIndex.
				if(act.autoScroll){
					// 초기 스크롤 위치 이동
					act.categoryScroll.post(new ScrollToPositionRunnable(act, width));
				}	
				
				// Cleared first so that choosing another category replaces the list instead of
				// appending to it.
				act.filteredDesigns.clear();
				
				for(int i=0;i<act.designs.size();i++)
				{
					// fontColorName holds caret-separated category codes, and a design is kept if
					// any token equals the selected code exactly, e.g. "3x3^5x5" matches "5x5" but
					// not "5".
					String fontColorNames[] = act.designs.get(i).fontColorName.split("\\^");
					
					Boolean bFind = false;
					for(String fontColorName : fontColorNames)
					{
						if(fontColorName.equals(act.selectedCategoryCode))
						{
							bFind = true; 
						}
					}
					
					if(bFind)
					{
						BookData bd = new BookData();
						bd.version = act.designs.get(i).version;
						bd.thumbnail =  act.designs.get(i).thumbnail;
						bd.pageCount = act.designs.get(i).pageCount;
						bd.scale = act.designs.get(i).scale;
						bd.fontFace = act.designs.get(i).fontFace;
						bd.fontStyle = act.designs.get(i).fontStyle;
						bd.coverType = act.designs.get(i).coverType;
						bd.sizeName = act.designs.get(i).sizeName;
						bd.backgroundFile = act.designs.get(i).backgroundFile;
						// The copy keeps only the selected code rather than the full caret list.
						bd.fontColorName = act.selectedCategoryCode;
						bd.layout = act.designs.get(i).layout;
						bd.sizeName = act.designs.get(i).sizeName;
						bd.sizeName = act.designs.get(i).sizeName;
						for(int k=0;k<act.designs.get(i).coverItems.size();k++)
						{
							BookAttribute ba = new BookAttribute();
							ba.attrType = act.designs.get(i).coverItems.get(k).attrType;
							ba.attrName = act.designs.get(i).coverItems.get(k).attrName;
							ba.attrImage = act.designs.get(i).coverItems.get(k).attrImage;
							bd.coverItems.add(ba);
						}
						
						act.filteredDesigns.add(bd);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public class LoadDataTask extends AsyncTask<Void, Void, Void> {
		public final MagnetDesignSelectActivity activity = MagnetDesignSelectActivity.this;
		
		public LoadingDialog progressDialog;

		@Override
		public void onPreExecute() {

			progressDialog = new LoadingDialog(MagnetDesignSelectActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		public Void doInBackground(Void... arg0) {
			// The loader is built on the worker thread, and designs and categories are replaced
			// here off the UI thread; the UI reads them only after onPostExecute.
			MagnetConfigLoader loader = new MagnetConfigLoader(MagnetDesignSelectActivity.this);
			designs = loader.books;
			categories = loader.sizeOptions;

			stickerSettings.maxCount = 1;
			
			
			return null;
		}

		@Override
		public void onPostExecute(Void ret) {

			// When the task was cancelled it returns before touching the dialog or the views.
			if(this.isCancelled()) {
				return;
			}
			
			progressDialog.dismiss();
			
			// 실패 처리
			if(designs == null || designs.size() == 0) {
				
				Toast.makeText(MagnetDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
	
			} else {
				
				// onPostExecute already runs on the UI thread, so runOnUiThread runs the refresh
				// task immediately rather than queueing it.
				runOnUiThread(new DesignSelectRefreshTask(LoadDataTask.this));
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.btnBack:
			
			onBackPressed();
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Binds from its own items list, not from filteredDesigns, so items must be filled and the
	 * adapter notified before rows appear.
	 */
	public class DesignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		public final MagnetDesignSelectActivity activity = MagnetDesignSelectActivity.this;

		public ArrayList<BookData> items = new ArrayList<BookData>();

		@Override
		public int getItemCount() {
			return items.size();
		}

		public class DesignViewHolder extends RecyclerView.ViewHolder {
			public TextView title;
			public TextView imageCount;
			public ImageView themeImage;
			public ImageView borderImage;
			public Button themeButton;
			public Button detailButton;
			public RelativeLayout imageLayout;
			
			public LinearLayout leftMargin;
			public LinearLayout rightMargin;

			public DesignViewHolder(View itemView) {
				super(itemView);

				title = itemView.findViewById(R.id.txtTitle);
				imageCount = itemView.findViewById(R.id.txtImgCnt);
				themeImage = itemView.findViewById(R.id.imgTheme);
				borderImage = itemView.findViewById(R.id.imgBorder);
				themeButton = itemView.findViewById(R.id.btnTheme);
				detailButton = itemView.findViewById(R.id.btnThemeDetail);
				
				leftMargin = itemView.findViewById(R.id.layoutMarginLeftbigprint);
				rightMargin= itemView.findViewById(R.id.layoutMarginRightbigprint);
				imageLayout = itemView.findViewById(R.id.imgRelayout);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(MagnetDesignSelectActivity.this).inflate(R.layout.item_magnet_design, parent, false);
			DesignViewHolder vh = new DesignViewHolder(view);
			
			return vh;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			DesignViewHolder designHolder = (DesignViewHolder) holder;
			BookData data = items.get(position);

			designHolder.title.setText(data.fontFace);
			designHolder.imageCount.setVisibility(View.GONE);
			designHolder.detailButton.setVisibility(View.GONE);
			
			String imgCtrl[] = data.fontStyle.split("_");
			
			ArrayList<BookAttribute> coverItems = data.coverItems;
			
			// A fresh attribute is the fallback when there are no cover items; otherwise the
			// preview name comes from the first cover item.
			BookAttribute myAttr = new BookAttribute();
			
			if (coverItems != null && coverItems.size() > 0) {
				myAttr = coverItems.get(0);
				}
			
			String PreviewName = myAttr.attrImage;

			ImageView imgView = designHolder.themeImage;
			
			String sSize [] = null;
			String sMagnetSize = "";
			// The category id is split on "x". With two parts each is scaled by ten, e.g. "3x3"
			// loads frame basket_30x30_magnet_form.png, and a non-numeric part makes
			// Float.parseFloat throw. With no selected category there is no frame image.
			sSize = selectedCategory != null ? selectedCategory.id.split("x") : new String[0];
			
			if(sSize.length > 1 )
			{
				sMagnetSize = "basket_" + String.format("%dx%d", (int)(Float.parseFloat(sSize[0])*10),(int)(Float.parseFloat(sSize[1])*10)) + "_magnet_form.png";
				
				ImageLoader imageLoader = ImageLoader.getInstance();
				AppUtils.getServerUrl(MagnetDesignSelectActivity.this);
				ImageRequest requestSquare = imageLoader.load("https://app100.photobook.example//download/magnet_s1/download/"+ sMagnetSize);
				requestSquare.into(designHolder.borderImage, null);
			}
			
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			AppUtils.getServerUrl(MagnetDesignSelectActivity.this);
			ImageRequest request = imageLoader.load("https://app100.photobook.example//download/magnet_s1/preview/"+PreviewName);
			// scaleTransform reads selectedCategory when the bitmap arrives, so it uses whatever
			// category is selected at that moment.
			request.transform(scaleTransform);
			// DesignImageSizer receives the holder and image view for adjusting the row once the
			// preview has loaded.
			request.into(designHolder.themeImage, new DesignImageSizer(this, imgView, designHolder));

			designHolder.themeButton.setTag( Integer.valueOf(position));
			// The button carries its adapter position as a tag, and its listener gets the bound
			// design directly.
			designHolder.themeButton.setOnClickListener(new DesignSelectClickListener(this, data));

			designHolder.themeButton.setBackgroundColor(getResources().getColor(R.color.primary_black));
		
			ViewGroup.LayoutParams lpButton = designHolder.themeButton.getLayoutParams();
			ViewGroup.LayoutParams lplayout1 = designHolder.leftMargin.getLayoutParams();
			ViewGroup.LayoutParams lplayout2 = designHolder.rightMargin.getLayoutParams();
			ViewGroup.LayoutParams lpLayout = designHolder.imageLayout.getLayoutParams();
			// The two side margins at 15% each plus the 70% button fill the full screen width.
			lplayout1.width = (int)(AppUtils.getScreenWidth(MagnetDesignSelectActivity.this)*0.15);
			lplayout2.width = (int)(AppUtils.getScreenWidth(MagnetDesignSelectActivity.this)*0.15);
			
			lpButton.width = (int)(AppUtils.getScreenWidth(MagnetDesignSelectActivity.this)*0.7);
			
			designHolder.leftMargin.setLayoutParams(lplayout1);
			designHolder.rightMargin.setLayoutParams(lplayout2);
			designHolder.themeButton.setLayoutParams(lpButton);
			
			ViewGroup.LayoutParams itemlayout = designHolder.itemView.getLayoutParams();
			// Row and image heights depend on the layout: square 350/200dp, rectangle 290/140dp,
			// wide 230/80dp. Any other layoutName, or no selected category, leaves the inflated
			// heights unchanged.
			if(selectedCategory != null && selectedCategory.layoutName.equals("square")){
				itemlayout.height = AppUtils.dipToPx(MagnetDesignSelectActivity.this, 350);
				lpLayout.height = AppUtils.dipToPx(MagnetDesignSelectActivity.this, 200);
				designHolder.imageLayout.setLayoutParams(lpLayout);
			}
			else if(selectedCategory != null && selectedCategory.layoutName.equals("rectangle")){
				itemlayout.height = AppUtils.dipToPx(MagnetDesignSelectActivity.this, 290);
				lpLayout.height = AppUtils.dipToPx(MagnetDesignSelectActivity.this, 140);
				designHolder.imageLayout.setLayoutParams(lpLayout);
			}
			else if(selectedCategory != null && selectedCategory.layoutName.equals("wide")){
				itemlayout.height = AppUtils.dipToPx(MagnetDesignSelectActivity.this, 230);
				lpLayout.height = AppUtils.dipToPx(MagnetDesignSelectActivity.this, 80);
				designHolder.imageLayout.setLayoutParams(lpLayout);
			}
			designHolder.itemView.setLayoutParams(itemlayout);
		}
		
	}
}
