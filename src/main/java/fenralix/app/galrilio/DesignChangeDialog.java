/*
 * Dialog that lets the user pick a new page design from thumbnails grouped by category, then
 * downloads that design's files and closes. After the content view is set, a chain of handlers on
 * one looper waits until the list area has a width and hides the scroll area and header. It then
 * builds the category strip, shows the first category, reveals the content and stops the loading
 * animation. Tapping a thumbnail stores the chosen group and item in shared fields and starts a
 * background task. That task fetches the background, layout, decoration and preview files into
 * local folders and then dismisses the dialog.
 */
package fenralix.app.galrilio;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.CartAndText;
import androidx.lifecycle.NodeAndFile;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookInfo;
import app.galrilio.ui.CategoryPanelClickHandler;

import app.network.ColorProfileUtil;

import app.printpreview.ViewUtils;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;

import util.PathUtil;

import calc.MathUtils;

import imagetarget.ImageViewTarget;

import imagerequest.ImageRequestManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import fenralix.app.R;

public class DesignChangeDialog extends Dialog{

	public Context context;
	public Book paperInfo;
	public PageLayout editMode;
	/**
	 * Set by a thumbnail tap just before ResourceDownloadTask runs; doInBackground reads its four
	 * file names from here.
	 */
	public BookData.BookAttribute selectedItem;
	public BookData selectedGroup;
	public LinearLayout listLayout;
	public LinearLayout categoryLayout;
	/**
	 * Thumbnails per row; it also divides the usable screen width in addThumbnail and decides
	 * which thumbnail is last in its row and gets no right margin.
	 */
	public int columnCount = 3;
	
	public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
	/**
	 * Index-aligned with categories: the groups of category i are groups.get(i), and showCategory
	 * reads them by the same index the category strip uses.
	 */
	public ArrayList<ArrayList<BookData>> groups = new ArrayList<ArrayList<BookData>>();
	
	public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayOptions imageOptions;
	
	public DesignChangeDialog(Context context, Book paperInfo, PageLayout editMode) {
		super(context);
		this.context = context;
		this.paperInfo = paperInfo;
		this.editMode = editMode;
		// Loading, empty-URI and failure placeholders for thumbnails, with memory and disk caching
		// and EXIF orientation taken into account.
		DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
        builder.imageResOnLoading = R.drawable.stub;
        builder.imageResForEmptyUri = R.drawable.no_image_camera;
        builder.imageResOnFail = R.drawable.no_image_camera;
        builder.cacheInMemory = true;
        builder.cacheOnDisk = true;
        builder.considerExifParams = true;
        builder.resetViewBeforeLoading = true; 
        imageOptions = builder.build();

	}

	public final Handler layoutWaitHandler = new Handler(new Handler.Callback() {
		
		public boolean handleMessage(Message msg) {
			// The build only starts once listLayout has been laid out with a positive width; until
			// then the same check is re-posted every 50 ms. listLayout must already be assigned
			// when the first message arrives, which onCreate ensures.
			if(listLayout.getWidth() <= 0) {
				layoutWaitHandler.sendEmptyMessageDelayed(0, 50);
			}else {
				viewHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});
	
	public final Handler viewHandler = new Handler(new Handler.Callback() {
		
		// what 0 hides the scroll area and header and moves on to 1; what 1 rebuilds the category
		// strip and the first category's list; what 2 shows the content, hides the loading view
		// and stops loadingHandler.
		public boolean handleMessage(Message msg) {
			if(msg.what == 0) {
				findViewById(R.id.scrollView).setVisibility(View.GONE);
				findViewById(R.id.dlg_header).setVisibility(View.GONE);
				viewHandler.sendEmptyMessage(1);	
			}
			else if(msg.what == 1) {
				// Queued before the build but handled only after this handleMessage returns,
				// because all these handlers share the looper of the thread that created the
				// dialog; the reveal (what 2) therefore always follows the complete build.
				finishHandler.sendEmptyMessage(0);
				
				categoryLayout.removeAllViews();
				listLayout.removeAllViews();
				
				// One inflated entry per category: the first is drawn in the highlight colour with
				// its marker shown and its thumbnails listed, and every other entry is drawn in
				// black with the marker hidden.
				for(int i = 0 ; i < categories.size() ; i++) {
					View itemView = new View(context);
					LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					itemView = li.inflate(R.layout.dlg_layout_change_category_item, null);

					TextView category = itemView.findViewById(R.id.txtCategoryName);
					category.setText(categories.get(i).title);
					
					category = itemView.findViewById(R.id.txtCategoryName);
					if(i == 0) {
						RelativeLayout layout = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", category, itemView, R.id.layoutSelect);
						layout.setVisibility(View.VISIBLE);
						showCategory(i);
					}else {
						RelativeLayout layout = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", category, itemView, R.id.layoutSelect);
						layout.setVisibility(View.INVISIBLE);
					}
					
					categoryLayout.addView(itemView);
					// The tag carries the category index that the shared category click handler
					// reads back.
					itemView.setTag(i);
					itemView.setOnClickListener(new CategoryPanelClickHandler(DesignChangeDialog.this));
				}
				
			}else if(msg.what == 2) {
				findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
				findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				loadingHandler.removeMessages(0);
			}
			
			return true;
		}
	});
	
	public final Handler finishHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message message) {
			viewHandler.sendEmptyMessage(2);
			return false;
		}
	});
	
	/**
	 * Adds one framed thumbnail to rowLayout. catIndex, categorIndex and subIndex locate the item
	 * in groups (category, group, cover item) and are stored on the view for the tap handler;
	 * index is the thumbnail's running position, used only for the right-margin rule.
	 */
	public void addThumbnail(int catIndex, int categorIndex, int subIndex, String imgFile, LinearLayout rowLayout, int index) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		int width = dm.widthPixels;
		// The screen width in pixels is reduced by the helper using the display density and an
		// offset of -60, then divided by columnCount; height starts at half the column width, e.g.
		// a helper result of 330 gives 110 wide and 55 high.
		width = ColorProfileUtil.roundDivideOffset(width, density, -60);
		width = (width) / columnCount;
		int height = width / 2;
		
		String editorSize = PageRenderer.getPaperSizeName(paperInfo.version);
		// B5 and A4 are replaced by width-x-height strings; any other size name must already be in
		// that form, because the split on "x" below must yield two parts.
		if(editorSize.equals("B5")) {
			editorSize = "6.9x9.8";
		}else if(editorSize.equals("A4"))  {
			editorSize = "8.3x11.7";  
		}

		String[] sizeE = editorSize.split("x");
		
		// Equal sides keep the half-width height; otherwise the height is recomputed by
		// MathUtils.scaleByRatio from the width string, the parsed height and the current height,
		// e.g. for A4 it receives "8.3", 11.7 and 55.
		if(sizeE[0].equals(sizeE[1])) {
			
		}else {
			float heigCal = Float.parseFloat(sizeE[1]);
			height = (int)MathUtils.scaleByRatio(sizeE[0], heigCal, height);
		}
		
		String imgU, imgU2;
		
		// The local preview is used only when the name resolves inside the preview folder and the
		// file exists there; otherwise the image is loaded from the server's preview download
		// path.
		if (isInsideFolder(StoragePaths.galrilioV2PreviewPath, imgFile)
				&& NodeAndFile.exists(CartAndText.append(new StringBuilder(), StoragePaths.galrilioV2PreviewPath, imgFile))) {
			imgU2 = StoragePaths.galrilioV2PreviewPath;
			imgU = "file://"+imgU2+imgFile;
		} else {
			imgU2 = "download/galrilio_v2/preview/";
			AppUtils.getServerUrl(context);
			imgU = "https://content.example/"+imgU2+imgFile;
		}
		
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
		imageLoader.displayImage(imgU, imageView, imageOptions);
		
		imageView.setAdjustViewBounds(true);
		// width and height are dp values throughout this method; dpToPx converts them at each use.
		Gallery.LayoutParams ImageViewLayoutParams = new Gallery.LayoutParams(PageRenderer.dpToPx(context, width), PageRenderer.dpToPx(context, height));
		imageView.setLayoutParams(ImageViewLayoutParams);
		
		// The click listener reads these three tags back to resolve the tapped group and cover
		// item.
		imageView.setTag(R.string.KEY_PARAM_1, catIndex);
		imageView.setTag(R.string.KEY_PARAM_2, categorIndex);
		imageView.setTag(R.string.KEY_PARAM_3, subIndex);
		
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int ca = (Integer) view.getTag(R.string.KEY_PARAM_1);
				int da = (Integer) view.getTag(R.string.KEY_PARAM_2);
				int db = (Integer) view.getTag(R.string.KEY_PARAM_3);

				selectedGroup = groups.get(ca).get(da);
				selectedItem = groups.get(ca).get(da).coverItems.get(db);
				
				// The task's onPostExecute closes this dialog once the downloads have finished.
				new ResourceDownloadTask().execute();
			}
		});
		
		TableRow.LayoutParams imageLayout = new TableRow.LayoutParams(PageRenderer.dpToPx(context, width), PageRenderer.dpToPx(context, height));
		// Every thumbnail except the last in its row gets a 10 dp right gap; with 3 columns,
		// indexes 2, 5 and 8 get none because index % 3 == 2 there.
		if((index % columnCount) != (columnCount - 1)) {
			imageLayout.rightMargin = PageRenderer.dpToPx(context, 10);
		}
		imageLayout.bottomMargin = PageRenderer.dpToPx(context, 10);
		
		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(Color.parseColor("#dddddd"));
		// The grey RelativeLayout keeps the full cell size while the image is 4 dp smaller with 2
		// dp margins on every side, which leaves a 2 dp grey border.
		width -= 4;
		height -= 4;
		RelativeLayout.LayoutParams imageViewLayout = new RelativeLayout.LayoutParams(PageRenderer.dpToPx(context, width), PageRenderer.dpToPx(context, height));
		imageViewLayout.setMargins(PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2));
		imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
		layout.addView(imageView, imageViewLayout);
		
		rowLayout.addView(layout, imageLayout);
	}
	
	/**
	 * Rebuilds listLayout with the thumbnails of category catIndex that suit the current page
	 * type. It resets every other category entry to black with its marker hidden but leaves the
	 * entry at catIndex untouched, so the caller has to highlight that one.
	 */
	public void showCategory(int catIndex) {
		for(int i = 0 ; i < categoryLayout.getChildCount() ; i++) {
			if(i != catIndex) {
				View itemView = categoryLayout.getChildAt(i);
				TextView category = itemView.findViewById(R.id.txtCategoryName);
				RelativeLayout layout = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", category, itemView, R.id.layoutSelect);
				layout.setVisibility(View.INVISIBLE);
			}
		}
		
		listLayout.removeAllViews();
		
		// index counts only thumbnails actually added, so filtered-out items leave no gaps and
		// rows fill left to right.
		int index = 0;
		LinearLayout row = null;
		for(int b_b = 0 ; b_b < groups.get(catIndex).size() ; b_b ++) {
			// Page type 7 adds a heading line per group showing its fontFace value and restarts
			// index at 0, so each group's thumbnails begin on a fresh row.
			if(editMode.pageType == 7) {
				LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View itemView = li.inflate(R.layout.dlg_background_change_group_line, null);
				TextView groupText = itemView.findViewById(R.id.txtGroupName);
				groupText.setText(groups.get(catIndex).get(b_b).fontFace);
				listLayout.addView(itemView);
				index = 0;
			}
			
			for(int c_c = 0 ; c_c < groups.get(catIndex).get(b_b).coverItems.size() ; c_c++) {
				// A new horizontal row starts whenever index reaches a multiple of columnCount.
				if(index%columnCount == 0) {
					row = new LinearLayout(context);
					row.setOrientation(LinearLayout.HORIZONTAL);
					listLayout.addView(row);
				}
				
				// Page type 1 shows at most one item per group: the first whose attrValue equals
				// the paper size code for the book's version, after which the inner loop stops.
				if(editMode.pageType == 1) {
					if(PageRenderer.paperSizeCode(paperInfo.version).equals(groups.get(catIndex).get(b_b).coverItems.get(c_c).attrValue)) {
						addThumbnail(catIndex, b_b, c_c, groups.get(catIndex).get(b_b).coverItems.get(c_c).attrImage, row, index++);
						break;
					}
				}else {
					// Other page types keep items whose attrType matches: "prolog" for 2, "page"
					// for 7, "epilog" for 3; any other page type shows nothing.
					if((groups.get(catIndex).get(b_b).coverItems.get(c_c).attrType.equals("prolog") && editMode.pageType==2)
						|| (groups.get(catIndex).get(b_b).coverItems.get(c_c).attrType.equals("page") && editMode.pageType==7)
						|| (groups.get(catIndex).get(b_b).coverItems.get(c_c).attrType.equals("epilog") && editMode.pageType==3)) {
						
						// Matching items without an image name are skipped and do not advance
						// index.
						String filename = groups.get(catIndex).get(b_b).coverItems.get(c_c).attrImage;
						if(filename == null || filename.equals(""))
							continue;
						
						addThumbnail(catIndex, b_b, c_c, filename, row, index++);
					}
				}
			}
		}
	}
	
	/**
	 * Restarts the loading animation on imgLoading and reschedules itself every 100 ms; it only
	 * stops when viewHandler's what 2 removes the pending message. Load failures are printed and
	 * the loop continues.
	 */
	public Handler loadingHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            try {
                ImageViewTarget target = new ImageViewTarget(findViewById(R.id.imgLoading));

                ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(target);

            	
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("LoadingImageHandler", "Cur Image index = 0");
            loadingHandler.sendEmptyMessageDelayed(0, 100);
        }
    };
	
	/**
	 * Back closes the dialog directly without starting any download.
	 */
	@Override
	public void onBackPressed() {
		dismiss();
	}
	
	/**
	 * True when base joined with name, after canonical resolution of ".." and links, lies strictly
	 * below base. The trailing separator makes base "/d/prev" reject "/d/preview/x", and a name
	 * resolving to base itself also fails; an IOException yields false.
	 */
	private static boolean isInsideFolder(String base, String name) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String filePath = new File(PathUtil.join(base, name)).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, which is why this precedes
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		ColorDrawable cd = new ColorDrawable(android.graphics.Color.TRANSPARENT);
		getWindow().setBackgroundDrawable(cd);
		setContentView(R.layout.dlg_layout_change);
		setCanceledOnTouchOutside(true);
	
		( (TextView)findViewById(R.id.txtTitle)).setText("디자인변경");
		
		( (TextView)findViewById(R.id.txtLoading)).setText("디자인목록을 불러오는 중입니다"); 
		
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Both layouts are looked up before layoutWaitHandler starts, since its first message
		// already reads listLayout.
		listLayout = findViewById(R.id.layoutList);
		categoryLayout = findViewById(R.id.layoutTop);
		layoutWaitHandler.sendEmptyMessage(0);
	}
	
	
	//리소스 다운로드 작업태스크
	public class ResourceDownloadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Shown in onPreExecute as a non-cancelable loading dialog so the user cannot act while
		 * files download, and cleared in onPostExecute.
		 */
		public LoadingDialog progressDialog = null;
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = new LoadingDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			String backgroundPath = StoragePaths.galrilioV2BackgroundPath;
            String layoutPath = StoragePaths.galrilioV2LayoutPath;
            String decoPath = StoragePaths.galrilioV2DecoPath;
            String previewPath = StoragePaths.galrilioV2PreviewPath;


            // The decoration folder is created before any download writes into it.
            PageRenderer.ensureDirectory(decoPath);

			AppUtils.getServerUrl(context);
			String bgURL  = "https://content.example/";
			bgURL += "download/galrilio_v2/background/";
			
			AppUtils.getServerUrl(context);
			String layoutURL  = "https://content.example/";
			layoutURL += "download/galrilio_v2/layout/";
			
			AppUtils.getServerUrl(context);
			String decoURL = "https://content.example/";
            decoURL += "download/galrilio_v2/deco/";

			AppUtils.getServerUrl(context);
			String prevURL = "https://content.example/";
            prevURL += "download/galrilio_v2/preview/";
            
            //배경다운로드
            String data = selectedItem.attrKey;
			File file = new File(PathUtil.join(backgroundPath, data));
            // A download is attempted only if the name resolves inside its target folder, so a
            // name containing ".." cannot place a file outside that folder.
            if (isInsideFolder(backgroundPath, data) && (!data.isEmpty() || !file.exists())) {
            	bgURL += data;
            	DownloadAndMeasure.download(backgroundPath, data, bgURL);
            }

            //레이아웃 다운로드
            data = selectedItem.attrName;
            file = new File(PathUtil.join(layoutPath, data));
            if (isInsideFolder(layoutPath, data) && (!data.isEmpty() || !file.exists())) {
            	layoutURL += data;
            	DownloadAndMeasure.download(layoutPath, data, layoutURL);
            }
            
            //데코아트 다운로드
            data = selectedItem.attrLabel;
            file = new File(PathUtil.join(layoutPath, data));
            if (isInsideFolder(decoPath, data) && (!data.isEmpty() || !file.exists())) {
            	decoURL += data;
            	DownloadAndMeasure.download(decoPath, data, decoURL);
            }

            //프리뷰 다운로드
            data = selectedItem.attrImage;
            file = new File(PathUtil.join(layoutPath, data));
            if (isInsideFolder(previewPath, data) && (!data.isEmpty() || !file.exists())) {
            	prevURL += data;
            	DownloadAndMeasure.download(previewPath, data, prevURL);
            }
			
			return null;
		}
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (progressDialog != null && progressDialog.isShowing()) {
		    	// dismiss throws IllegalArgumentException when the dialog's window is no longer
		    	// attached; it is ignored so the design dialog still closes.
		    	try {
		        	progressDialog.dismiss();
		        	progressDialog = null;
		    	} catch (IllegalArgumentException e) {
		    		
		    	}
		    }
			
			dismiss();
		}
	}
	
	
	
}
