/*
 * Lets the user pick sticker designs for a product type read from the launching intent, up to a
 * sheet count taken from the loaded catalog. onCreate builds an empty StickerProject and the grid
 * adapter, then LoadDesignsTask fills the catalog lists off the UI thread and, when designs exist,
 * runs StickerDesignButtonUpdater on the UI thread. updateDesignList draws the category tabs and
 * copies matching catalog entries into filteredItems, the same list object the adapter reads. Grid
 * taps and the minus and plus buttons add or remove entries in design.photos, keep selectedCount
 * in step and redraw the title counter. The next button, or a pick when only one sheet is allowed,
 * puts the project in StickerDesignUpdateActivity.currentSticker and opens that screen.
 */
package fenralix.app.sticker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.model.BookmarkStore;
import app.model.IndexedLabel;

import app.upload.LoadingDialog;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;
import app.galrilio.ui.BookInfo;

import app.render.AppUtils;
import app.render.PageRenderer;

import app.sticker2.StickerCatalog;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Handles the back, next and information buttons itself; grid rows and category tabs get their own
 * listeners.
 */
public class StickerDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener
{
	public GridView gridView;
	public TextView titleView;
	
	public DesignAdapter gridAdapter = null;
	/**
	 * Project being built. Its photos list holds one entry per chosen sheet, so the same design
	 * may appear several times.
	 */
	public StickerProject design;
	
	/**
	 * Kept equal to design.photos.size() after each add or remove, and compared with
	 * design.maxCount to block over-selection.
	 */
	public int selectedCount = 0;
	/**
	 * Empty until updateDesignList selects the first category; "all" shows every item, any other
	 * value is matched against each item's fontColorName.
	 */
	public String selectedCategory = "";
	public ArrayList<BookInfo> categories = new ArrayList<>();
	public ArrayList<BookData> allItems = new ArrayList<>();
	public ArrayList<BookData> filteredItems = new ArrayList<>();
	/**
	 * Chooses the button layout and the preview folder; 1 is used when the intent has no "Product"
	 * extra.
	 */
	public int productType = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker_design_main);
		design = null;
		
		Intent intent = getIntent();
		productType = intent.getIntExtra("Product",1);
		
		titleView = findViewById(R.id.txtTitle);
		gridView = findViewById(R.id.layoutGrid);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnInformation).setOnClickListener(this);
		
		// Type 7 shows the information button instead of next, so its only way forward is the
		// single-sheet shortcut in the grid click handler.
		if (productType == 7)
		{
			findViewById(R.id.btnInformation).setVisibility(View.VISIBLE);
			findViewById(R.id.btnNext).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.btnInformation).setVisibility(View.GONE);
			findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
		}

		// Created before the adapter because getView reads design.photos and design.maxCount for
		// every row.
		design = new StickerProject();
		design.mode = productType;
		gridAdapter = new DesignAdapter();
		gridView.setAdapter(gridAdapter);
		
		new LoadDesignsTask().execute();
	}

	@Override
	public void onBackPressed()
	{
		finish();
		// Zero animation ids make the screen close without a transition.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		
		if(id == R.id.btnBack)
		{
			onBackPressed();
		}
		else if(id == R.id.btnInformation)
		{
			if(productType == 7)
			{
				// Opens an information page in WebViewActivity, passing the title and address as
				// extras.
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("TITLE", "상품안내");
				AppUtils.getServerUrl(this);
				intent.putExtra("URL", "https://app100.sample.example//service/menu/main/detail/detail_sticker_tattoo.asp");
				startActivity(intent);
			}
		}		
		else if(id == R.id.btnNext)
		{
			// Requires exactly maxCount sheets, not at most; with maxCount 4 and 3 chosen, a toast
			// is shown and nothing else happens.
			if(selectedCount != design.maxCount)
			{
				String message = "디자인을 총 " + design.maxCount + "매 선택해 주세요.";
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}
			
			// photoNames receives each photo's fontStyle in selection order, repeats included.
			for (int i = 0; i < design.photos.size(); i++)
				design.photoNames.add(design.photos.get(i).fontStyle);
			
			Intent intent = new Intent(this, StickerDesignUpdateActivity.class);
			intent.putExtra("Sticker", design);
			// The project is handed over both as an intent extra and through the static field.
			StickerDesignUpdateActivity.currentSticker = design;
			startActivity(intent);
			finish();
			BookmarkStore.bookmarks.clear();
		}
	}
	
	/**
	 * Shows a blocking dialog, loads the catalog in the background, then either continues on the
	 * UI thread or reports failure.
	 */
	public class LoadDesignsTask extends AsyncTask<Void, Void, Void>
	{
		public final StickerDesignSelectActivity activity = StickerDesignSelectActivity.this;
		public LoadingDialog progressDialog;
		
		@Override
		public void onPreExecute()
		{
			progressDialog = new LoadingDialog(StickerDesignSelectActivity.this);
			// Not cancelable, so the user cannot interact with the grid before the lists are
			// filled.
			progressDialog.setCancelable(false);				
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... args)
		{
			// Built on the worker thread; its products, categories and options lists replace the
			// activity's fields wholesale.
			StickerCatalog catalog = new StickerCatalog(productType, StickerDesignSelectActivity.this);
			allItems = catalog.products;
			categories = catalog.categories;
			
			ArrayList<IndexedLabel> options = catalog.options;
			// The maximum sheet count comes from the first option in the catalog. Without options
			// (a failed or empty load) it keeps its value, and onPostExecute reports the failure.
			if (options.size() > 0)
				design.maxCount = options.get(0).index;
			
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			if(isCancelled())
				return;

			progressDialog.dismiss();
			
			Boolean hasDesigns = true;
			// A null or empty product list is treated as a failed load.
			if (allItems == null || allItems.size() == 0)
				hasDesigns = false;

			if (hasDesigns)
			{
				// Only reached with at least one design; the runnable receives this task.
				runOnUiThread(new StickerDesignButtonUpdater(this));
			}
			else
			{
				String message = "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.";
				Toast.makeText(StickerDesignSelectActivity.this, message, Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}

	/**
	 * Without categories, hides the category bar and copies every item into filteredItems. With
	 * categories, rebuilds the tab row, defaults the selection to the first category, highlights
	 * the selected tab and fills filteredItems from the matching items.
	 */
	public static void updateDesignList(StickerDesignSelectActivity activity) {
		if(activity.categories.size() == 0)
		{
			// 카테고리가 없으면 그냥 다 뿌림
			activity.findViewById(R.id.layoutCategory).setVisibility(View.GONE);

			for(int i=0; i<activity.allItems.size(); i++)
			{
				// Copies field by field, including fresh cover attribute objects, so filteredItems
				// entries are distinct from allItems entries; selections made in the grid are
				// looked up in allItems instead.
				BookData book = new BookData();
				book.version = activity.allItems.get(i).version;
				book.thumbnail = activity.allItems.get(i).thumbnail;
				book.pageCount = activity.allItems.get(i).pageCount;
				book.scale = activity.allItems.get(i).scale;
				book.fontFace = activity.allItems.get(i).fontFace;
				book.fontStyle = activity.allItems.get(i).fontStyle;
				book.sizeName = activity.allItems.get(i).sizeName;
				book.coverType = activity.allItems.get(i).coverType;
				book.backgroundFile = activity.allItems.get(i).backgroundFile;
				book.fontColorName = activity.allItems.get(i).fontColorName;

				for (int j = 0; j < activity.allItems.get(i).coverItems.size(); j++)
				{
					BookData.BookAttribute bookAttr = new BookData.BookAttribute();
					bookAttr.attrType		= activity.allItems.get(i).coverItems.get(j).attrType;
					bookAttr.attrName		= activity.allItems.get(i).coverItems.get(j).attrName;
					bookAttr.attrImage			= activity.allItems.get(i).coverItems.get(j).attrImage;
					book.coverItems.add(bookAttr);
				}

				activity.filteredItems.add(book);
			}
		}
		else
		{
			try
			{
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout layoutParent = activity.findViewById(R.id.layoutCategoryList);
				// Cleared first so a redraw after a category change does not stack a second row of
				// tabs.
				layoutParent.removeAllViews();

				// 카테고리 그리기
				for(int i=0; i <activity. categories.size(); i++)
				{
					// Only fills an empty selection, so later redraws keep the category the user
					// tapped.
					if(i == 0 && activity.selectedCategory.isEmpty())
					{
						activity.selectedCategory = activity.categories.get(i).id;
					}

					View v = inflater.inflate(R.layout.item_category, layoutParent, false);
					if(v != null) {
						((TextView)v.findViewById(R.id.txtCategory)).setText(activity.categories.get(i).title);
						// The selected tab is bold, colored and underlined; the rest are normal
						// weight and their underline is removed from layout.
						if(activity.selectedCategory.equals(activity.categories.get(i).id))
						{
							((TextView)v.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.BOLD);
							((TextView)v.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#FF5014")); // COrange
							v.findViewById(R.id.layoutUnder).setVisibility(View.VISIBLE);
						}
						else
						{
							((TextView)v.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
							((TextView)v.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#313431")); // CBlack
							v.findViewById(R.id.layoutUnder).setVisibility(View.GONE);
						}

						// 카테고리 클릭 이벤트 인식 추가요
						v.findViewById(R.id.txtCategory).setTag(activity.categories.get(i).id);
						v.findViewById(R.id.txtCategory).setOnClickListener(new StickerDesignTagListener(activity));

						layoutParent.addView(v);
					}
				}


				// 디자인 뿌려줌
				activity.filteredItems.clear();
				// Example: with selectedCategory "A", only items whose fontColorName equals "A"
				// are copied; "all" copies every item.
				if(activity.selectedCategory.equals("all"))
				{
					for(int i=0; i<activity.allItems.size(); i++)
					{
						BookData book = new BookData();
						book.version = activity.allItems.get(i).version;
						book.thumbnail = activity.allItems.get(i).thumbnail;
						book.pageCount = activity.allItems.get(i).pageCount;
						book.scale = activity.allItems.get(i).scale;
						book.fontFace = activity.allItems.get(i).fontFace;
						book.fontStyle = activity.allItems.get(i).fontStyle;
						book.sizeName = activity.allItems.get(i).sizeName;
						book.coverType = activity.allItems.get(i).coverType;
						book.backgroundFile = activity.allItems.get(i).backgroundFile;
						book.fontColorName = activity.allItems.get(i).fontColorName;

						for (int j = 0; j < activity.allItems.get(i).coverItems.size(); j++)
						{
							BookData.BookAttribute bookAttr = new BookData.BookAttribute();
							bookAttr.attrType		= activity.allItems.get(i).coverItems.get(j).attrType;
							bookAttr.attrName		= activity.allItems.get(i).coverItems.get(j).attrName;
							bookAttr.attrImage			= activity.allItems.get(i).coverItems.get(j).attrImage;
							book.coverItems.add(bookAttr);
						}

						activity.filteredItems.add(book);
					}
				}
				else
				{
					for(int i=0; i<activity.allItems.size(); i++)
					{
						if(activity.allItems.get(i).fontColorName.equals(activity.selectedCategory))
						{
							BookData book = new BookData();
							book.version = activity.allItems.get(i).version;
							book.thumbnail = activity.allItems.get(i).thumbnail;
							book.pageCount = activity.allItems.get(i).pageCount;
							book.scale = activity.allItems.get(i).scale;
							book.fontFace = activity.allItems.get(i).fontFace;
							book.fontStyle = activity.allItems.get(i).fontStyle;
							book.sizeName = activity.allItems.get(i).sizeName;
							book.coverType = activity.allItems.get(i).coverType;
							book.backgroundFile = activity.allItems.get(i).backgroundFile;
							book.fontColorName = activity.allItems.get(i).fontColorName;

							for (int j = 0; j < activity.allItems.get(i).coverItems.size(); j++)
							{
								BookData.BookAttribute bookAttr = new BookData.BookAttribute();
								bookAttr.attrType		= activity.allItems.get(i).coverItems.get(j).attrType;
								bookAttr.attrName		= activity.allItems.get(i).coverItems.get(j).attrName;
								bookAttr.attrImage			= activity.allItems.get(i).coverItems.get(j).attrImage;
								book.coverItems.add(bookAttr);
							}

							activity.filteredItems.add(book);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception is printed and whatever was copied so far stays in filteredItems.
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Binds each filtered design to a row with its preview, its pick count and its minus and plus
	 * controls.
	 */
	public class DesignAdapter extends BaseAdapter
	{
		public ArrayList<BookData> items =  new ArrayList<>();
		public LayoutInflater inflater;
		
		public DesignAdapter()
		{
			// Holds the activity's list object itself, so later additions to filteredItems show up
			// in the grid.
			items = filteredItems;
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}


		@Override
		public int getCount()
		{
			// An empty list is swapped for the current filteredItems before the count is returned.
			if (items.size() == 0)
			{
				items = filteredItems;
			}

			return items.size();
		}

		
		@Override
		public Object getItem(int position)
		{
			// Rows are bound straight from items in getView, so no item object is returned here.
			return null;
		}

		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if(v == null)
				v = inflater.inflate(R.layout.sticker_design_item, gridView, false);
			
			// This local shadows the activity's design field; the project is reached through
			// StickerDesignSelectActivity.this.design below.
			final BookData design = items.get(position);
			
			int textViewId = R.id.txtTitle;
			((TextView) v.findViewById(textViewId)).setText(design.fontFace);			
			
			// The preview address uses the first cover item's image, so each item needs at least
			// one cover item. Types 5 and 8 share one folder; types 5 to 8 show the border, any
			// other type hides it.
			String serverUrl = "";
			// 썸네일 - 스티커 타입별로 다르게 처리할 수 있어요 
			if(productType == 5)
			{
				AppUtils.getServerUrl(StickerDesignSelectActivity.this);
				serverUrl = "https://app100.sample.example/" + "/download/custom_sticker_s1/preview/" + design.coverItems.get(0).attrImage;
				v.findViewById(R.id.layoutBorder).setVisibility(View.VISIBLE);
			}
			else if(productType == 6)
			{
				AppUtils.getServerUrl(StickerDesignSelectActivity.this);
				serverUrl = "https://app100.sample.example/" + "/download/sticker_s2/preview/" + design.coverItems.get(0).attrImage;
				v.findViewById(R.id.layoutBorder).setVisibility(View.VISIBLE);
			}
			else if(productType == 7)
			{
				AppUtils.getServerUrl(StickerDesignSelectActivity.this);
				serverUrl = "https://app100.sample.example/" + "/download/tattoo_sticker_s1/preview/" + design.coverItems.get(0).attrImage;
				v.findViewById(R.id.layoutBorder).setVisibility(View.VISIBLE);
			}
			else if (productType == 8)
			{
				AppUtils.getServerUrl(StickerDesignSelectActivity.this);
				serverUrl = "https://app100.sample.example/" + "/download/custom_sticker_s1/preview/" + design.coverItems.get(0).attrImage;
				v.findViewById(R.id.layoutBorder).setVisibility(View.VISIBLE);
			}

			else
			{
				AppUtils.getServerUrl(StickerDesignSelectActivity.this);
				serverUrl = "https://app100.sample.example//download/sticker_s1/preview/" + design.coverItems.get(0).attrImage;
				v.findViewById(R.id.layoutBorder).setVisibility(View.GONE);
			}
			
			String url = serverUrl;
			
			int count = 0;
					
			// Counts how often this design's fontStyle appears among the picks, since one design
			// may be chosen several times.
			for(int i=0; i<StickerDesignSelectActivity.this.design.photos.size(); i++)
			{
				if(StickerDesignSelectActivity.this.design.photos.get(i).fontStyle.equals(design.fontStyle))
				{
					count++;
				}
			}
						
			((TextView)v.findViewById(R.id.txtCount)).setText("" + count);
			
			// The selection overlay and the minus and plus controls appear only for designs picked
			// at least once.
			if (count > 0)
			{
				v.findViewById(R.id.layoutSelect).setVisibility(View.VISIBLE);
				v.findViewById(R.id.layoutControl).setVisibility(View.VISIBLE);
			}
			else
			{
				v.findViewById(R.id.layoutSelect).setVisibility(View.GONE);
				v.findViewById(R.id.layoutControl).setVisibility(View.GONE);
			}
			
			Picasso loader = Picasso.get();
			RequestCreator request = loader.load(url);
			request.transform(imageTransformation);
			request.into(v.findViewById(R.id.img_design), null);
			
			ImageView designView = v.findViewById(R.id.img_design);
			// The fontStyle and the row view ride on the image's tags so the listener can update
			// the right row without a position.
			designView.setTag(design.fontStyle);
			designView.setTag(R.string.KEY_PARAM_1, v);

			// 디자인 선택 - 클릭
			designView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view)
				{
					// Acts as a toggle: an unpicked design gains one copy, a picked design loses
					// every copy.
					BookData selectedDesign = null;
					String fontStyle = (String) view.getTag();
					View design = (View) view.getTag(R.string.KEY_PARAM_1);
					int count = 0;

					// The last allItems entry with this fontStyle wins, and that instance is what
					// goes into photos.
					for(int i=0; i<allItems.size(); i++)
					{
						if(allItems.get(i).fontStyle.equals(fontStyle))
						{
							selectedDesign = allItems.get(i);
						}
					}
					
					for(int i=0; i<StickerDesignSelectActivity.this.design.photos.size(); i++)
					{
						if(StickerDesignSelectActivity.this.design.photos.get(i).fontStyle.equals(fontStyle))
						{
							count++;
						}
					}
					
					
					// 카운트 추가 && 디자인 추가
					if(count <= 0)
					{
						// 꽉차면 넘어가야죠
						if (selectedCount == StickerDesignSelectActivity.this.design.maxCount)
						{
							Toast.makeText(StickerDesignSelectActivity.this, "총"+ StickerDesignSelectActivity.this.design.maxCount + "매까지만 선택가능합니다.", Toast.LENGTH_LONG).show();
							return;
						}
						
						// selectedCount is re-read from the list size rather than incremented.
						StickerDesignSelectActivity.this.design.photos.add(selectedDesign);
						selectedCount = StickerDesignSelectActivity.this.design.photos.size();
						
						// 1매만 선택하는 경우 디자인을 고르면 바로 편집 화면으로 넘어가요
						if (StickerDesignSelectActivity.this.design.maxCount == 1 && selectedCount == 1)
						{
							// Unlike the next button, this path passes no intent extra; the editor
							// gets the project only through the static field.
							for (int i = 0; i < StickerDesignSelectActivity.this.design.photos.size(); i++)
								StickerDesignSelectActivity.this.design.photoNames.add(StickerDesignSelectActivity.this.design.photos.get(i).fontStyle);
							
							Intent intent = new Intent(StickerDesignSelectActivity.this, StickerDesignUpdateActivity.class);					
							StickerDesignUpdateActivity.currentSticker = StickerDesignSelectActivity.this.design;
							startActivity(intent);
							finish();
							BookmarkStore.bookmarks.clear();							
						}
						else
						{							
							// Marks the tapped row as picked once.
							design.findViewById(R.id.layoutSelect).setVisibility(View.VISIBLE);
							design.findViewById(R.id.layoutControl).setVisibility(View.VISIBLE);
							((TextView)design.findViewById(R.id.txtCount)).setText("1");
						}
					}
					else
					{						
						// Each remove call drops the first equal element, so repeating it count
						// times clears every copy. Example: photos [A, B, A], tap A gives count 2,
						// two removals leave [B] and selectedCount 1.
						for (int i = 0; i < count; i++)
							StickerDesignSelectActivity.this.design.photos.remove(selectedDesign);
						
						selectedCount = StickerDesignSelectActivity.this.design.photos.size();
						
						design.findViewById(R.id.layoutSelect).setVisibility(View.GONE);
						design.findViewById(R.id.layoutControl).setVisibility(View.GONE);
						((TextView)design.findViewById(R.id.txtCount)).setText("0");
					}

					String title = "";
					
					// With one sheet the title has no counter; otherwise it shows picks in red
					// over the limit, e.g. 2/4.
					if (StickerDesignSelectActivity.this.design.maxCount == 1)
						title = "디자인선택";
					else
						title = "디자인선택(<font color='#ff0000'>" + selectedCount + "</font><font color='#000000'>/" + StickerDesignSelectActivity.this.design.maxCount + ")";

					titleView.setText(Html.fromHtml(title));					
				}});
			
			
			// 타이틀
			String title = "";
			
			// Redrawn on every bind as well, so the title reflects the current count once rows are
			// first shown.
			if (StickerDesignSelectActivity.this.design.maxCount == 1)
				title = "디자인선택";
			else
				title = "디자인선택(<font color='#ff0000'>" + selectedCount + "</font><font color='#000000'>/" + StickerDesignSelectActivity.this.design.maxCount + ")";
			
			titleView.setText(Html.fromHtml(title));					
			
			// - 클릭
			((ImageButton)v.findViewById(R.id.btnMinus)).setTag(design.fontStyle);
			((ImageButton)v.findViewById(R.id.btnMinus)).setTag(R.string.KEY_PARAM_1, v);
			((ImageButton)v.findViewById(R.id.btnMinus)).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view)
				{
					// 선택한 디자인 중 하나를 빼요
					if(selectedCount == 0)
						return;
					
					// Counts this design's copies and removes only the last one found. Example:
					// photos [A, B, A], minus on A gives count 2, removes index 2, leaves [A, B]
					// and shows 1 on the row.
					int count = 0;
					String fontStyle = (String) view.getTag();
					
					int removedIndex=-1;
					for(int i=0; i<StickerDesignSelectActivity.this.design.photos.size(); i++)
					{
						if(StickerDesignSelectActivity.this.design.photos.get(i).fontStyle.equals(fontStyle))
						{
							count++;
							removedIndex=i;
						}
					}

					// 선택된 디자인 삭제
					if(removedIndex >= 0)
						StickerDesignSelectActivity.this.design.photos.remove(removedIndex);
					
					// No copy of this design was found, so nothing was removed and the row stays
					// as it is.
					if(count <= 0)
						return;
					
					count--;
					selectedCount = StickerDesignSelectActivity.this.design.photos.size();
					
					View design = (View)view.getTag(R.string.KEY_PARAM_1);
					((TextView)design.findViewById(R.id.txtCount)).setText(""+count);
					// Both overlays hide once the row's last copy is removed.
					design.findViewById(R.id.layoutSelect).setVisibility(count > 0 ? View.VISIBLE : View.GONE);					
					
					design.findViewById(R.id.layoutControl).setVisibility(count > 0 ? View.VISIBLE : View.GONE);

					// 마이너스 버튼: 몇장 선택했는지 표출 부분
					String title = "";
					
					if (StickerDesignSelectActivity.this.design.maxCount == 1)
						title = "디자인선택";
					else
						title = "디자인선택(<font color='#ff0000'>" + selectedCount + "</font><font color='#000000'>/" + StickerDesignSelectActivity.this.design.maxCount + ")";
					
					titleView.setText(Html.fromHtml(title));
				}});
			
			// + 클릭
			((ImageButton)v.findViewById(R.id.btnPlus)).setTag(design.fontStyle);
			((ImageButton)v.findViewById(R.id.btnPlus)).setTag(R.string.KEY_PARAM_1, v);
			((ImageButton)v.findViewById(R.id.btnPlus)).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view)
				{
					// 꽉차면 넘어가야죠
					if (selectedCount == StickerDesignSelectActivity.this.design.maxCount)
					{
						
						Toast.makeText(StickerDesignSelectActivity.this, "총"+ StickerDesignSelectActivity.this.design.maxCount +"매까지만 선택가능합니다.", Toast.LENGTH_LONG).show();
						return;
					}
										
					String fontStyle = (String) view.getTag();
					BookData selectedDesign = null;
					
					for(int i=0; i<allItems.size(); i++)
					{
						if(allItems.get(i).fontStyle.equals(fontStyle))
						{
							selectedDesign = allItems.get(i);
						}
					}

					int count = 0;
					for(int i=0; i<StickerDesignSelectActivity.this.design.photos.size(); i++)
					{
						if(StickerDesignSelectActivity.this.design.photos.get(i).fontStyle.equals(fontStyle))
						{
							count++;
						}
					}
					
					// Appends another copy of the allItems instance. Example: a row showing 2 with
					// selectedCount 3 and maxCount 4 goes to 3 and 4.
					StickerDesignSelectActivity.this.design.photos.add(selectedDesign);
					count++;
					selectedCount++;

					View design = (View)view.getTag(R.string.KEY_PARAM_1);
					((TextView)design.findViewById(R.id.txtCount)).setText(""+count);
					design.findViewById(R.id.layoutSelect).setVisibility(count > 0 ? View.VISIBLE : View.GONE);

					String title = "";
					
					if (StickerDesignSelectActivity.this.design.maxCount == 1)
						title = "디자인선택";
					else
						title = "디자인선택(<font color='#ff0000'>" + selectedCount + "</font><font color='#000000'>/" + StickerDesignSelectActivity.this.design.maxCount + ")";
					
					titleView.setText(Html.fromHtml(title));

				}});
			
			return v;
		}
	}
	
	// 화면 너비의 절반(좌우 여백 제외)에 맞게 썸네일 크기 조정
	public Transformation imageTransformation = new Transformation() {
		@Override 
		public Bitmap transform(Bitmap photo) {
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			// Target width is half of the screen width less 20dp, and height keeps the aspect
			// ratio. Example: a 1080 px screen where 20dp is 60 px gives (1080 - 60) / 2 = 510; an
			// 800x600 image becomes 510x382.
			int desiredWidth = (int)((size.x - PageRenderer.dpToPx(StickerDesignSelectActivity.this, 20.0f)) / 2.0f);
			int desiredHeight = (int)((desiredWidth / (float)photo.getWidth()) * photo.getHeight());
			Bitmap result = Bitmap.createScaledBitmap(photo, desiredWidth, desiredHeight, false);
			// Picasso expects a transformation to recycle its input when it returns a different
			// bitmap; when the sizes already match, the same bitmap may come back and must stay
			// alive.
			if (result != photo)
				photo.recycle();
			return result;
		}

		@Override 
		public String key() {
			// A fixed key, so every image run through this transformation shares one cache key for
			// it.
			return "transformation desiredWidth";
		}
	};
}
