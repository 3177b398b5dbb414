/*
 * Shows a dialog of calendar design previews grouped by category, lets the user tap one, downloads
 * that design's files and then closes. The categories and pages lists are read here but not filled
 * by this class, so they must hold matching data before the dialog is built. onCreate picks a
 * layout by orientation and starts resizeHandler, which polls until the list container has a width
 * and then drives stepHandler through steps 0 to 2. Step 1 fills the pickers and renders category
 * 0. showCategory lays previews in rows, and each preview's PreviewClickListener sets selectedItem
 * and runs DownloadTask, which dismisses the dialog when done.
 */
package app.calendar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.FileDownloader;
import androidx.fragment.app.UrlBuilder;

import app.calendar.ui.LayoutItem;
import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;
import util.PathUtil;
import calc.MathUtils;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.R;
import fenralix.app.newcalendar.CalendarPage;
import fenralix.app.newcalendar.CalendarTheme;

public class DesignChangeDialog extends Dialog {

	/**
	 * Runs the build sequence on the UI thread, with the message's what field as the step number:
	 * 0, then 1, then 2.
	 */
	public final Handler stepHandler;
	/**
	 * Re-posts itself every 50 ms until listLayout has a measured width, because preview widths
	 * are computed from the screen size and the list must be laid out first.
	 */
	public final Handler resizeHandler;
	public ImageLoader imageLoader;
	public DisplayOptions displayOptions;
	
	public Context context;
	public LinearLayout listLayout;

	/**
	 * Index-aligned with pages: pages.get(i) holds the themes drawn when categories.get(i) is
	 * selected, and categories.get(i).type is its name.
	 */
	public ArrayList<LayoutItem> categories = new ArrayList<LayoutItem>();
	public ArrayList<ArrayList<CalendarTheme>> pages = new ArrayList<ArrayList<CalendarTheme>>();
	
	/**
	 * categoryNames is built in step 1 from categories, and typeLabels is set there from
	 * calendarPage.index. Both are handed to the picker dialogs.
	 */
	public String[] categoryNames, typeLabels;
	public CalendarPage calendarPage;
	public CalendarTheme.CalendarThemePage selectedItem;
	public int selectedCategoryIndex, selectedTypeIndex;
	/**
	 * typeCode selects which page kind showCategory matches: 1 cover, 3 epilog, 8 or 9 pages named
	 * with A or B. columnCount is 2 in portrait and 4 otherwise.
	 */
	public int productCode, typeCode, columnCount;
	public String orientation;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );
        // orientation must be non-null. Only the exact string "portrait" selects the two-column
        // layout and hides the tab strip, and any other value gets four columns.
        if (orientation.equals("portrait")) {
        	setContentView(R.layout.dlg_portrait_layout_change_s8);
        	columnCount = 2;
        	View layoutTab = findViewById(R.id.layoutTab);
        	((HorizontalScrollView)layoutTab).setVisibility(View.GONE);        	
        } else {
        	setContentView(R.layout.dlg_layout_change_s8);
        	columnCount = 4;
        }
             
        setCanceledOnTouchOutside(true);
        
		TextView title = findViewById(R.id.txtTitle);
		title.setText("디자인변경");
		
        TextView txtLoading = findViewById(R.id.txtLoading);
        txtLoading.setText("포토달력 디자인목록을 불러오는 중입니다");
        View closeBtn = findViewById(R.id.btnClose);
        closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	dismiss();
			}
		});
        
    	this.listLayout = findViewById(R.id.layoutList);
    	LinearLayout       layoutTop = findViewById(R.id.layoutTop);
        // The message value is ignored by resizeHandler. Sending it last means listLayout is
        // already assigned when the handler first reads its width.
        resizeHandler.sendEmptyMessage(1);
    }
    
    /**
     * Rebuilds listLayout for one category and assumes index is within pages. Each theme
     * contributes at most one preview: its first page that matches typeCode and has a non-empty
     * label.
     */
    public void showCategory(int index) {
    	this.listLayout.removeAllViews();
    	// An empty theme list gets a centred placeholder text instead, 480 dp tall in portrait and
    	// 280 dp otherwise, so the dialog does not collapse.
    	if (pages.get(index).size()==0){
    		TextView txt = new TextView(context);
    		int height = 480;
    		if (!orientation.equals("portrait"))
    			height = 280;
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, PageRenderer.dpToPx( this.context, height ));
    		params.gravity = Gravity.CENTER;
    		txt.setLayoutParams(params);
    		txt.setTextColor(Color.parseColor("#000000"));
    		txt.setTextSize(20);
    		txt.setText("준비중입니다.");
    		txt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    		txt.setGravity(Gravity.CENTER);
    		this.listLayout.addView(txt);
    		txt.setVisibility(View.VISIBLE);
    	}
    	LinearLayout rowLayout = null;
    	// counts only the previews actually added, so rows wrap after columnCount images
    	int nAdd = 0;
    	
    	for (int i=0; i<pages.get(index).size(); i++){
    		String label="";
    		View itemView = new View(context);
	        LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	        itemView = inflater.inflate(R.layout.dlg_layout_change_category_item, null);
	        TextView txtName = itemView.findViewById(R.id.txtCategoryName);
	        txtName.setText(categories.get(index).type);

	        // A new horizontal row starts whenever the added count is a multiple of columnCount.
	        // For example, with four columns previews 0 to 3 share row one and preview 4 opens row
	        // two.
	        if (nAdd % columnCount == 0){
				rowLayout = new LinearLayout(this.context);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);				
				this.listLayout.addView(rowLayout);
			}					
	        int kind_len = pages.get(index).get(i).pages.size();
	        for (int k=0; k<kind_len; k++){
	        	// cropHeight is formatted as two zero-padded digits, for example 5 becomes "05",
	        	// and type 8 or 9 pages match only if their name contains it.
	        	String page_no = String.format("%02d", calendarPage.cropHeight);	//페이지의 키값을 가져온다. 
    			CalendarTheme.CalendarThemePage theme_page = pages.get(index).get(i).pages.get(k);

    			if (   (typeCode==1 && theme_page.kind.equals("cover")) || (typeCode==3 && theme_page.kind.equals("epilog"))
    				|| (typeCode==8 && theme_page.kind.equals("page") && theme_page.name.contains("A") && theme_page.name.contains(page_no))
    				|| (typeCode==9 && theme_page.kind.equals("page") && theme_page.name.contains("B") && theme_page.name.contains(page_no)) ){
    	        	label = theme_page.label;
    			}
    	        	
				if (label!=null && !label.equals("")) {

					// Width is the screen width minus 60 dp, split evenly across the columns. For
					// example, 1080 px minus 180 px at density 3 gives 900, which is 225 per
					// column with four columns.
					int displayWidth = (AppUtils.getScreenWidth(this.context)-PageRenderer.dpToPx(this.context, 60.0F)) / columnCount;   					
					int displayHeight = 95;
					String side_size = PageRenderer.codeToPrintSize(productCode);
					String data[] = side_size.split("x");
					// The print size string is split on "x". A square size keeps the default
					// height of 95, and unequal sides derive the height from the width through
					// scaleByRatio.
					if (!data[0].equals(data[1])) {
						displayHeight = (int) MathUtils.scaleByRatio(data[0], Float.parseFloat(data[1]), displayWidth);
					}
					
					StringBuilder sb = new StringBuilder();
		        	String imgUrl = UrlBuilder.buildUrl(this.context, sb, "https://app100.calendar.example/", "download/calendar_s9/preview/", label);

					ImageView imgView = new ImageView(this.context);
			        imgView.setScaleType(ImageView.ScaleType.FIT_XY);   
			        imageLoader.displayImage(imgUrl, imgView, displayOptions);
					imgView.setAdjustViewBounds(true);
			        Gallery.LayoutParams paramsc = new Gallery.LayoutParams(
			        		PageRenderer.dpToPx(this.context, displayWidth), PageRenderer.dpToPx(this.context, displayHeight));
			        imgView.setLayoutParams(paramsc);
			        // The three tags carry the category, theme and page indices, so
			        // PreviewClickListener can find the exact page without other state.
			        imgView.setTag(R.string.KEY_PARAM_1, index);
			        imgView.setTag(R.string.KEY_PARAM_2, i);
			        imgView.setTag(R.string.KEY_PARAM_3, k);
					imgView.setOnClickListener(new PreviewClickListener(this));
					TableRow.LayoutParams params = new TableRow.LayoutParams(displayWidth, displayHeight);
					// Only previews after the first in a row get a 10 dp left gap, and every
					// preview gets a 10 dp bottom gap.
					if (nAdd % columnCount != 0)
						params.leftMargin = PageRenderer.dpToPx(this.context, 10.0F);
					params.bottomMargin = PageRenderer.dpToPx(this.context, 10.0F);
					RelativeLayout layout = new RelativeLayout(this.context);
					layout.setBackgroundColor(Color.parseColor("#dddddd"));
					// The image is 8 px smaller than its frame and inset 4 px on each side, so the
					// grey background shows as a 4 px border.
					RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(displayWidth-8, displayHeight-8);
					layout_params.setMargins(4, 4, 4, 4);
					imgView.setScaleType(ImageView.ScaleType.FIT_XY);
					layout.addView(imgView, layout_params);
					rowLayout.addView(layout,params);
					nAdd++;
					// Leaving the page loop after the first qualifying page caps each theme at one
					// preview and keeps nAdd in step with the images shown.
					break;
        		}
	        }
	        
    	}
    }
    
	/**
	 * Fetches the selected page's thumbnail, layout and preview files into local storage folders,
	 * each from its own server folder, while a modal loading dialog is shown.
	 */
	public class DownloadTask extends AsyncTask <Void, String, Void> {

	    public LoadingDialog progressDialog = null;

	    @Override
	    public void onPreExecute() {
	        super.onPreExecute();
	        
	        if (progressDialog != null) {
	        	progressDialog.dismiss();
	        }
	        progressDialog = new LoadingDialog(context);
	        // The loading dialog cannot be cancelled, so the user cannot interact with the design
	        // dialog while files are downloading.
	        progressDialog.setCancelable(false);
	        progressDialog.show();
	    }

		@Override
		public Void doInBackground(Void... params) {
	        String fileName = null;
			String imageUrl = null;
			String folderPath = null;


			folderPath = StoragePaths.calendarBackgroundPath;
			fileName = selectedItem.thumbFile;
			File downloadFile = new File(PathUtil.resolvePath(folderPath, fileName));
			if (!fileName.isEmpty() || !downloadFile.exists()) {
				StringBuilder sb = new StringBuilder();
				imageUrl = UrlBuilder.buildUrl(context, sb, "https://app100.calendar.example/", "download/calendar_s9/background/", fileName);
				FileDownloader.download(folderPath, fileName, imageUrl );
			}

			folderPath = StoragePaths.calendarLayoutPath;
			fileName = selectedItem.fileName;
			downloadFile = new File(PathUtil.resolvePath(folderPath, fileName));
			if (!fileName.isEmpty() || !downloadFile.exists()) {
				StringBuilder sb = new StringBuilder();
				imageUrl = UrlBuilder.buildUrl(context, sb, "https://app100.calendar.example/", "download/calendar_s9/layout/",fileName);
				FileDownloader.download(folderPath, fileName, imageUrl );
			}

			folderPath = StoragePaths.calendarLayoutPath;
			fileName = selectedItem.previewFile;
			downloadFile = new File(PathUtil.resolvePath(folderPath, fileName));
			if (!fileName.isEmpty() || !downloadFile.exists()) {
				folderPath = StoragePaths.calendarGridPath;
				StringBuilder sb = new StringBuilder();
				imageUrl = UrlBuilder.buildUrl(context, sb, "https://app100.calendar.example/", "download/calendar_s9/grid/", fileName);
				FileDownloader.download(folderPath, fileName, imageUrl );
			}
	        return null;
		}

		@Override
	    public void onPostExecute(Void param) {
			super.onPostExecute(param);
			// Dismissal can throw IllegalArgumentException once its window is detached. The
			// exception is swallowed so that the closing step below still runs.
			if (progressDialog != null && progressDialog.isShowing()) {
				try{
			    	progressDialog.dismiss();
					progressDialog = null;
				} catch(IllegalArgumentException e){

				}
			}
			// Closing the design dialog after the downloads is the end of the flow that a preview
			// tap starts.
			dismiss();
			
		}
	}
    
	@Override
	public void onBackPressed() {
		dismiss();
	}
	
	/// constructor
    public DesignChangeDialog(Context context, int productCode, CalendarPage calendarPage, String orientation) {
        super(context);		
        this.context = context;
        this.productCode = productCode;
        this.calendarPage = calendarPage;
        this.orientation = orientation;
        
		// A shared loader instance is used, and each preview is loaded with the same display
		// options.
		this.imageLoader = ImageLoader.getInstance();
		
		// A stub image shows while loading and the camera placeholder shows on failure or an empty
		// URL. Results are cached in memory and on disk, and the view is reset before each load so
		// no earlier image stays visible.
		DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
		builder.stubImageRes(R.drawable.stub)
		.imageOnFailRes(R.drawable.no_image_camera)
		.imageOnEmptyRes(R.drawable.no_image_camera)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExif(true)
		.resetViewBeforeLoading(true);		
		this.displayOptions = builder.build();
        
        // Callbacks here read listLayout, which is only set in onCreate, so this handler must not
        // be triggered before the dialog is created.
        resizeHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (listLayout.getWidth() > 0) {
					stepHandler.sendEmptyMessage(0);
				} else {
					resizeHandler.sendEmptyMessageDelayed(0, 50);
				}
				return true;
			}
		});
        
        stepHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				int nStep = msg.what;				
				if (nStep==0) {
					// Step 0 hides the list area and shows the header while the content is being
					// built.
					findViewById(R.id.scrollView).setVisibility(View.GONE);
					findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
					stepHandler.sendEmptyMessage(nStep+1);
				} else if (nStep==1) {
		            // Step 2 is queued before building starts, so it runs only after this step
		            // returns. It then reveals the finished list and hides the loading view.
		            stepHandler.sendEmptyMessage(nStep+1);	            	
		            listLayout.removeAllViews();
		            categoryNames = new String[categories.size()];
		            
			            for (int i=0; i<categories.size(); i++) {
			        		View itemView = new View(context);
			        		
			    	        LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			    	        itemView = inflater.inflate(R.layout.dlg_layout_change_category_item, null);
			    	        TextView txtName = itemView.findViewById(R.id.txtCategoryName);
			    	        txtName.setText(categories.get(i).type);
			    	        // categoryNames keeps the same order as categories, so a picker index
			    	        // can be used directly with pages and showCategory.
			    	        categoryNames[i] = categories.get(i).type;
			    	        
				        	// The first category starts highlighted with its marker visible, and
				        	// the other categories start in black with the marker hidden.
				        	if (i == 0){
				        		RelativeLayout layout = (RelativeLayout)ViewUtils.setColorAndFindView("#f04124",txtName,itemView,R.id.layoutSelect);
				        		layout.setVisibility(View.VISIBLE);
				        		showCategory(i);
				        	} else {
				        		RelativeLayout layout = (RelativeLayout)ViewUtils.setColorAndFindView("#000000",txtName,itemView,R.id.layoutSelect);
				        		layout.setVisibility(View.INVISIBLE);
				        	}
			    	        itemView.setTag(i);
			    	        itemView.setOnClickListener(new DesignCategoryClickListener(DesignChangeDialog.this));    	        
			        	}
						// Product code 33 hides the category picker in portrait, and other
						// products show it. In landscape the picker is left as the layout defines
						// it.
						if (productCode==33) {
							if (orientation.equals("portrait"))	{
				        		View cover = findViewById(R.id.layoutCategory);
				        		cover.setVisibility(View.INVISIBLE);
							}
						} else {
							if (orientation.equals("portrait"))	{
				        		View cover = findViewById(R.id.layoutCategory);
				        		cover.setVisibility(View.VISIBLE);
							}
						}												
					// Types 1 and 3 have a single fixed label and hide the dropdown arrow. Types 8
					// and 9 offer both labels and show the arrow, and type 9 starts on the second
					// label.
					switch (calendarPage.index) {
					case 1:
						TextView txtType = findViewById(R.id.txtType);
						txtType.setText("커버");
						
						ImageView img = findViewById(R.id.imgTypeDropdown);
						img.setVisibility(View.INVISIBLE);
						typeLabels = new String[1];
						typeLabels[0] = "커버";
						selectedTypeIndex = 0;
						selectedCategoryIndex = 0;
						break;
					case 3:
						txtType = findViewById(R.id.txtType);
						txtType.setText("연달력");
						
						img = findViewById(R.id.imgTypeDropdown);
						img.setVisibility(View.INVISIBLE);
						typeLabels = new String[1];
						typeLabels[0] = "연달력";
						selectedTypeIndex = 0;
						selectedCategoryIndex = 0;
						break;
					case 8:
						txtType = findViewById(R.id.txtType);
						txtType.setText("소달력");
						
						img = findViewById(R.id.imgTypeDropdown);
						img.setVisibility(View.VISIBLE);
						typeLabels = new String[2];
						typeLabels[0] = "소달력";
						typeLabels[1] = "대달력";
						selectedTypeIndex = 0;
						selectedCategoryIndex = 0;
						break;
					case 9:
						txtType = findViewById(R.id.txtType);
						txtType.setText("대달력");
						
						img = findViewById(R.id.imgTypeDropdown);
						img.setVisibility(View.VISIBLE);
						typeLabels = new String[2];
						
						typeLabels[0] = "소달력";
						typeLabels[1] = "대달력";
						selectedTypeIndex = 1;
						selectedCategoryIndex = 0;
						break;
					default:
						break;
					}
						
					selectedCategoryIndex = 0;
		            if (categoryNames.length > 0) {
		            	RelativeLayout layoutForm = findViewById(R.id.layoutCategory);
		            	layoutForm.setOnClickListener(new CategoryPickerListener(DesignChangeDialog.this));
		            }
		            // The type picker is wired only when there is more than one label, so
		            // single-label types do not respond to taps.
		            if (typeLabels.length > 1) {
		            	RelativeLayout layoutType = findViewById(R.id.layoutType);		            	
		            	layoutType.setOnClickListener(new TypePickerListener(DesignChangeDialog.this));
		            }
		            // typeCode starts as the page's own index, and TypePickerListener later
		            // switches it between 8 and 9.
		            typeCode = calendarPage.index;
		            showCategory(0);
				} else if (nStep==2) {
					findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
					findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
					
		        	View layout_loading = findViewById(R.id.layoutLoading);
		        	layout_loading.setVisibility(View.GONE);
				}
				return true;
			}
		});
    }	
}
