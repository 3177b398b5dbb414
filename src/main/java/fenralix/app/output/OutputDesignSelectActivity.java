/*
 * Lists the available designs for one product so the user can pick one to edit or open its detail
 * screen. On resume, when no designs or themes are loaded yet, the handler waits until the display
 * reports a width and then starts DesignLoadTask, which builds a DesignLoader in the background
 * and copies its designs, themes and page sets into this activity. DesignAdapter renders one row
 * per design with a preview scaled to two thirds of the screen width, a select button that builds
 * a DesignState and opens OutputDesignUpdateActivity, and a detail button that opens
 * OutputDesignDetailViewActivity with the same Product, Pet and page-set data.
 */
package fenralix.app.output;

import android.app.Activity;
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
import app.layoutchange.DesignLoader;
import app.layoutchange.DesignState;
import app.layoutchange.ItemInfo;
import app.model.BookmarkStore;
import app.network.MiscUtils;
import app.render.PageRenderer;
import app.upload.LoadingDialog;

import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

public class OutputDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener {

	/**
	 * These three lists are replaced wholesale by DesignLoadTask, so any reference taken before
	 * loading keeps pointing at the old empty list.
	 */
	public ArrayList<BookData> designs = new ArrayList<BookData>();
	public ArrayList<BookInfo> themes = new ArrayList<BookInfo>();
	public ArrayList<ItemInfo> pageSets = new ArrayList<ItemInfo>();
	
	public int product;
	public boolean pet;
	
	public LinearLayout categoryLayout;
	public ListView listView;
	public DesignAdapter adapter;
	
	/**
	 * Index of the first theme whose fontName equals the paper size name of product; stays 0 when
	 * none matches.
	 */
	public int selectedIndex = 0;
	public BookData selectedDesign;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.calendar_theme_main);
		((TextView)findViewById(R.id.txtDetailTitle)).setText("디자인선택");
		((Button)findViewById(R.id.btn_setting)).setVisibility(View.GONE);
		((Button)findViewById(R.id.btnNext)).setVisibility(View.GONE);
		
		// A missing "Product" extra falls back to 1 and a missing "Pet" extra to false; both
		// travel on to the update and detail screens.
		product = getIntent().getIntExtra("Product", 1);
		pet = getIntent().getBooleanExtra("Pet", false);
		
		((Button)findViewById(R.id.btnBack)).setOnClickListener(this);
		((Button)findViewById(R.id.btnNext)).setOnClickListener(this);	
		
		categoryLayout = findViewById(R.id.layoutCategory);
		listView = findViewById(R.id.layoutList);		
		adapter = new DesignAdapter();
		listView.setAdapter(adapter);

	}
	
	public void onResume() {
		super.onResume();
		
		// Loading starts only while either list is still empty, so returning from the detail
		// screen does not reload.
		if (designs.size() == 0 || themes.size() == 0)
			handler.sendEmptyMessage(0);
		
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack)
			onBackPressed();
	}
	
	/**
	 * Polls every 100 ms until the display reports a positive width, then clears pending polls and
	 * starts exactly one DesignLoadTask for that round.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			int width = getWindowManager().getDefaultDisplay().getWidth();
			
			if (width > 0) {
				// Removing queued what=0 messages first stops an earlier delayed poll from
				// starting a second load.
				handler.removeMessages(0);
				
				(new DesignLoadTask()).execute();
			}
			else
				handler.sendEmptyMessageDelayed(0, 100);
		}
	};
	
	public class DesignLoadTask extends AsyncTask<Void, Void, Void> {
		public final OutputDesignSelectActivity activity = OutputDesignSelectActivity.this;
		
		public LoadingDialog progressDialog;
	
		@Override
		public void onPreExecute() {

			progressDialog = new LoadingDialog(OutputDesignSelectActivity.this);
			// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			
			// Creating the loader does its loading on this background thread; its lists are then
			// assigned to the activity fields read later on the main thread.
			DesignLoader loader = new DesignLoader(OutputDesignSelectActivity.this, product);
			designs = loader.designs;
			themes = loader.themes;
			pageSets = loader.pageSets;
			
			for (int i = 0; i < themes.size(); i++) {
				BookInfo theme = themes.get(i);
				// Breaks at the first match, so a later theme with the same fontName never becomes
				// selected.
				if (theme.fontName.equals(PageRenderer.getPaperSizeName3(product))) {
					selectedIndex = i;
					break;
				}
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			if (!this.isCancelled()) {
					
				progressDialog.dismiss();
				
				Boolean success = true;
				// A null or empty design list counts as a failed load and only a toast is shown;
				// the list stays empty, so the next resume retries.
				if (designs == null || designs.size() == 0)
					success = false;
				
				if (success) {					
					// The row contents come from the loaded lists through CategoryViewsUpdater,
					// run on the UI thread with this task passed in.
					OutputDesignSelectActivity.this.runOnUiThread(new CategoryViewsUpdater(this));
				}
				else {
					Toast.makeText(OutputDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	 

	    public class DesignAdapter extends BaseAdapter {
	    	public LayoutInflater inflater;
	    	public ArrayList<BookData> designs = new ArrayList<BookData>();
	    	
	    	public DesignAdapter() {
	    		inflater =
	                    (LayoutInflater)OutputDesignSelectActivity.this.getSystemService(
	                            Activity.LAYOUT_INFLATER_SERVICE);
	    		
	    		// At construction this copies the activity's initial empty list, which the load
	    		// later replaces with a new one.
	    		designs = OutputDesignSelectActivity.this.designs;
	    	}
	 
	        public int getCount() {
	        	// While the adapter's own list is empty it re-reads the activity field, which is
	        	// how rows appear once DesignLoadTask has swapped in the loaded list.
	        	if (designs.size() == 0)
					designs = OutputDesignSelectActivity.this.designs;
	        	
	        	return designs.size();
	        }
	 
	        public Object getItem(int position) {
	        	return null;
	        }
	 
	        public long getItemId(int position) {
	        	return position;
	        }
	 
	        public View getView(int position, View convertView, ViewGroup parent) {
	 
	        	View row = convertView;
	        	// Recycled rows are reused and every field below is reset, so no value leaks from
	        	// the row's previous position.
	        	if (row == null) {
	            //비트맵 레이아웃에 대한 인플레이션 작업. 아이템 하나를 구성하게 된다.
	        		row = inflater.inflate(R.layout.xbanner_theme_main_item, null);
	        	}
	 
	            // 각각의 객체를 얻어오고 데이터 설정

	        	BookData design = designs.get(position);
	        	((TextView)row.findViewById(R.id.txtTitle)).setText(design.fontFace);
	        	((TextView)row.findViewById(R.id.txtImgCnt)).setText(design.backgroundFile);
	        	row.findViewById(R.id.theme_delete).setVisibility(View.GONE);
	        	
	        	String imgUrl = ""; 
	        	// Takes the value of the last nameValues entry whose name equals the paper size
	        	// name of product; with no match imgUrl stays empty.
	        	for (int i = 0; i < design.nameValues.size(); i++)
	        	{
	        		if (design.nameValues.get(i).name.equals(PageRenderer.getPaperSizeName3(product)))
	        		{
	        			imgUrl = design.nameValues.get(i).value;
	        		}
	        	}
	        	ImageRequest imgReq = ImageLoader.getInstance().load(imgUrl);
			
				imgReq.transform(imageTransform);
				imgReq.into(row.findViewById(R.id.imgTheme), null);
				
	            Button btnDesign = row.findViewById(R.id.btnTheme);
				btnDesign.setText("선택하기");
				btnDesign.setVisibility(View.VISIBLE);
				btnDesign.setTextColor(Color.WHITE);
				
				row.findViewById(R.id.layoutDownload).setVisibility(View.GONE);

				// Storing the position in the tag lets the single handler read the row's current
				// position even after the row is recycled.
				btnDesign.setTag(position);
				btnDesign.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						int index = (Integer)v.getTag();
						selectedDesign = designs.get(index);

						DesignState state = new DesignState();
						state.designType = product;
						state.dualPage = pet;
						state.galriLio = selectedDesign;
						state.title = selectedDesign.fontStyle;
					
						// setup number of pages
						for (int i = 0; i < pageSets.size(); i++)
						{
							ItemInfo iInfo = pageSets.get(i);
							// Same page-count rule as the detail screen: the last matching entry
							// wins and a single-page layout doubles it, so number 15 with pet
							// false gives 30.
							if (iInfo.label.equals(PageRenderer.getPaperSizeName3(product)))
							{
								state.pageCount = iInfo.number;
								if (!state.dualPage)
									state.pageCount *= 2; // single-page layout doubles the count
							}
						}
						
						// open design edit using the design
						Intent intent = new Intent(OutputDesignSelectActivity.this, OutputDesignUpdateActivity.class);
						intent.putExtra("Output", state);
						startActivity(intent);
						
						finish();
						BookmarkStore.bookmarks.clear();
					}
				});
				
				View btnDetail = row.findViewById(R.id.btnThemeDetail);
				// The handler expects the returned view to carry the row position as an Integer
				// tag.
				btnDetail = MiscUtils.tagAndFindView(position, btnDetail, row, R.id.btnThemeDetail);
				btnDetail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						int index = (Integer)v.getTag();
						BookData data = OutputDesignSelectActivity.this.designs.get(index);
						
						Intent intent = new Intent(OutputDesignSelectActivity.this, OutputDesignDetailViewActivity.class);
						intent.putExtra("Product", product);
						intent.putExtra("Pet", pet);
						intent.putExtra("Design", data);
						intent.putExtra("PageSet", pageSets);
						// Passes the same Product, Pet and page-set data that the select button
						// uses, so both paths build the same DesignState.
						startActivityForResult(intent, 10);
						overridePendingTransition(0, 0);
					}
				});
	 
	        	return row;
	        }
	 
	    }
	    
	    @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		}
	    
	public ImageTransformation imageTransform = new ImageTransformation() {
		
		@Override
		public String getName() {
			return "transformation desiredWidth";
		}
		
		@Override
		public Bitmap transform(Bitmap arg0) {
			
			// Example: a 1080 px display gives 1080 * 2 / 3 = 720, so a 360 x 480 preview becomes
			// 720 x 960.
			int desiredWidth = (int)((getWindowManager().getDefaultDisplay().getWidth() * 2.0f) / 3);
				
			int newHeight = (int) ((float)desiredWidth / arg0.getWidth() * arg0.getHeight()); // compute corresponding height so image doesn't get distorted
			Bitmap resized = Bitmap.createScaledBitmap(arg0, desiredWidth, newHeight, false);
			if (resized != arg0)
				arg0.recycle();
			
			return resized;
		}
	};
}
