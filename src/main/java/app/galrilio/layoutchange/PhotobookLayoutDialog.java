/*
 * Loads the print photobook layout configuration for the project's product type and lets the user
 * pick one layout, whose xml name is left in selectedLayout. onCreate starts LoadLayoutTask, which
 * fills layoutData off the main thread and then starts sizeHandler. Once the list has a width,
 * renderHandler builds one tab per group that fits the page type and paper size, preselects a tab
 * by the project's frame count, and reveals the list. Tapping a tab goes through
 * PhotobookCategoryClickListener into addLayoutThumbnails; tapping a thumbnail sets selectedLayout
 * and dismisses the dialog.
 */
package app.galrilio.layoutchange;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.RowsAndBitmaps;
import androidx.fragment.app.WeekdaysAndRows;

import calc.MathUtils;

import app.network.ColorProfileUtil;

import app.printpreview.ViewUtils;

import app.render.PageRenderer;
import app.render.StoragePaths;

import common.LayoutInfo;

import imagetarget.ImageTarget;
import imagerequest.ImageRequestManager;

import fenralix.app.R;
import fenralix.app.galrilio.PageLayout;

//fetch the layout configuration of pages and show it to user
//selectedLayout : return selected layout name
public class PhotobookLayoutDialog extends Dialog{

	public Context context;
	public PageLayout	project;
	/**
	 * Stays empty when the dialog is closed with the close button or by an outside tap, so callers
	 * can tell "no choice" from a choice.
	 */
	public String	selectedLayout = "";
	public LinearLayout	categoryLayout;
	public LinearLayout	layoutListView;
	public int				columns = 3;
	/**
	 * Starts as an empty LayoutInfo and is replaced before any rendering, since sizeHandler only
	 * starts from onPostExecute.
	 */
	public LayoutInfo	layoutData = new LayoutInfo();

	public PhotobookLayoutDialog(Context context, PageLayout project){
		super(context);
		this.context = context;
		this.project = project;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_layout_change);
		setCanceledOnTouchOutside(true);

		TextView t1 = findViewById(R.id.txtLoading);
		t1.setText("인화포토북 레이아웃을 불러오는 중입니다");

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Here layoutList holds the thumbnails and layoutTop the tabs, the same two views that
		// DesignChangeDialog uses.
		layoutListView = findViewById(R.id.layoutList);
		categoryLayout = findViewById(R.id.layoutTop);
		new LoadLayoutTask().execute();
	}

	public class LoadLayoutTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(Void... param) {
			//인화포토북 레이아웃설정을 가져온다.
			LayoutDownloadConfig downloader = new LayoutDownloadConfig(context, project.productType, "10");
			// Only the downloader's config field is kept; it is read right after construction on
			// the worker thread.
			layoutData = downloader.config;
			return null;
		}

		@Override
		public void onPostExecute(Void param) {
			super.onPostExecute(param);
			// Rendering starts only after layoutData has been replaced.
			sizeHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Appends the thumbnails of group groupIndex to layoutListView, opening a new horizontal row
	 * every columns items. The caller clears the list first. Each bitmap is decoded from local
	 * storage on the calling thread.
	 */
	public void addLayoutThumbnails(int groupIndex){
		LinearLayout layout = null;
		for(int i = 0; i < layoutData.groups.get(groupIndex).items.size(); i ++){
			if((i % columns) == 0){
				layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				layoutListView.addView(layout);
			}

			String imageFile = layoutData.groups.get(groupIndex).items.get(i).thumb;
			ImageView imgView = new ImageView(context);

			// Loads the thumbnail from galrilioLayoutPath. If no bitmap comes back, the no-image
			// drawable is shown instead.
			Bitmap bitmap = RowsAndBitmaps.decodeFile(WeekdaysAndRows.setScaleTypeAndNewBuilder(imgView, ImageView.ScaleType.FIT_XY), StoragePaths.galrilioLayoutPath, imageFile);
			if(bitmap != null)
				imgView.setImageBitmap(bitmap);
			else
				CartAndText.setDrawable(context, R.drawable.no_image_camera, imgView);

			imgView.setTag(R.string.KEY_PARAM_1, groupIndex);
			imgView.setTag(R.string.KEY_PARAM_2, i);
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int groupIndex = (int)v.getTag(R.string.KEY_PARAM_1);
					int selectedIndex = (int)v.getTag(R.string.KEY_PARAM_2);
					// The tapped item's xml name becomes the result that callers read after
					// dismiss.
					selectedLayout = layoutData.groups.get(groupIndex).items.get(selectedIndex).xml;
					dismiss();
				}
			});
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(metrics);

			// Cell size in dp, worked out as in DesignChangeDialog but from project.productType.
			// The width is the roundDivideOffset result divided by columns, and the height is half
			// of that, rescaled when the paper is not square. It is recomputed for every item.
			int imageWidth = ColorProfileUtil.roundDivideOffset(metrics.widthPixels, metrics.density, -60) / columns;
			int imageHeight = imageWidth / 2;
			String[] paperSize = PageRenderer.getPaperSizeName2(project.productType).split("x");

			if (!paperSize[0].equals(paperSize[1])){
				imageHeight = (int)MathUtils.scaleByRatio(paperSize[0], Float.parseFloat(paperSize[1]), imageHeight);
			}

			TableRow.LayoutParams param = new TableRow.LayoutParams(PageRenderer.dpToPx(context, imageWidth), PageRenderer.dpToPx(context, imageHeight));
			// Only the last column of each row drops the right margin: index 0 and 1 of every
			// three.
			if((i % columns) != columns - 1)	param.rightMargin = PageRenderer.dpToPx(context, 10);
			//no bottom margin on the last row
			int layoutCount = layoutData.groups.get(groupIndex).items.size();
			// Example with columns 3 and 7 items: layoutCount / columns is 2, so rows 0 and 1 get
			// 10 dp and row 2 (item 6) gets 0. With 6 items the quotient is still 2 but the last
			// row is 1; the second test catches it because 6 % 3 is 0.
			param.bottomMargin = ((i / columns) != layoutCount / columns
					&& ((i / columns) + 1 != layoutCount / columns || layoutCount % columns != 0))
					? PageRenderer.dpToPx(context, 10) : PageRenderer.dpToPx(context, 0);

			RelativeLayout relayout = new RelativeLayout(context);
			relayout.setBackgroundColor(Color.parseColor("#dddddd"));

			// The image is 4 dp smaller than the cell and inset 2 dp, leaving a 2 dp #dddddd
			// frame.
			RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(PageRenderer.dpToPx(context, imageWidth - 4), PageRenderer.dpToPx(context, (imageHeight - 4 )));
			relativeParam.setMargins(PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2));
			imgView.setScaleType(ImageView.ScaleType.FIT_XY);
			relayout.addView(imgView, relativeParam);
			layout.addView(relayout, param);
		}
	}

	//Waits until the list view has been laid out, then starts rendering
	public final Handler sizeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (layoutListView.getWidth() <= 0)  sizeHandler.sendEmptyMessageDelayed(0, 50);
			else                                      renderHandler.sendEmptyMessage(0);
			return true;
		}
	});
	//로딩화면을 닫고 목록을 현시하도록 한다.
	public final Handler scrollHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Forwards to renderHandler step 2 once the rebuild message has finished.
			renderHandler.sendEmptyMessage(2);
			return false;
		}
	});

	/**
	 * Same three steps as in DesignChangeDialog. Step 0 hides the list, step 1 rebuilds the tabs
	 * and the preselected grid, and step 2 reveals the list and stops loadingHandler.
	 */
	public final Handler renderHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == 0){
				findViewById(R.id.scrollView).setVisibility(View.GONE);
				findViewById(R.id.dlg_header).setVisibility(View.GONE);
				renderHandler.sendEmptyMessage(1);
			}
			else if (msg.what == 1) {
				scrollHandler.sendEmptyMessage(0);
				categoryLayout.removeAllViews();
				layoutListView.removeAllViews();
				for(int i = 0; i < layoutData.groups.size(); i ++){
					// Hidden groups are skipped. Only cover groups for pageType 1 and page groups
					// for pageType 7 get a tab; any other pageType leaves the tab row empty.
					if(!layoutData.groups.get(i).displayed)	continue;
					if((project.pageType == 1 && layoutData.groups.get(i).type.equals("cover")) ||
							(project.pageType == 7 && layoutData.groups.get(i).type.equals("page")) ){
						// The group's size must contain the project's paper size name, so groups
						// for other paper sizes get no tab.
						if(!layoutData.groups.get(i).size.contains(PageRenderer.getPaperSizeName2(project.productType)))	continue;
						new View(context);

						LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View groupLay = inflater.inflate(R.layout.dlg_layout_change_category_item, null);
						TextView titleTxt = groupLay.findViewById(R.id.txtCategoryName);
						titleTxt = (TextView)ViewUtils.setColorAndFindView("#000000", titleTxt, groupLay, R.id.txtCategoryName);
						titleTxt.setText(layoutData.groups.get(i).name);
						RelativeLayout categoryLine = groupLay.findViewById(R.id.layoutSelect);
						categoryLine.setVisibility(View.INVISIBLE);
						categoryLayout.addView(groupLay);

						// The tag is the index into layoutData.groups, which can exceed the tab's
						// position when earlier groups were skipped.
						groupLay.setTag(i);
						groupLay.setOnClickListener(new PhotobookCategoryClickListener(PhotobookLayoutDialog.this));

						// Preselects a tab by the number of image frames. With 3 frames it picks
						// group index 2, and with 6 or more it picks group index 5. If that group
						// failed the filters above, no tab starts selected and the grid stays
						// empty.
						if((project.imageFrames.size() < 6 && project.imageFrames.size() == (i + 1)) ||
								(project.imageFrames.size() >= 6) && (i == 5)){
							TextView txtCategoryName = groupLay.findViewById(R.id.txtCategoryName);
							RelativeLayout relayout = (RelativeLayout)ViewUtils.setColorAndFindView("#f04124", txtCategoryName, groupLay, R.id.layoutSelect);
							relayout.setVisibility(View.VISIBLE);
							addLayoutThumbnails(i);
						}
					}
				}
			}
			else if (msg.what == 2){
				findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
				findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				loadingHandler.removeMessages(0);
			}
			return true;
		}
	});

	/**
	 * Reposts itself every 100 ms to reload the loading icon, until renderHandler step 2 removes
	 * the pending message 0.
	 */
	public Handler loadingHandler = new Handler(){ //목록을 불러오는 동안 로딩아이콘을 현시한다.
		public void handleMessage(Message msg){

			try {
				ImageTarget loadingView = new ImageTarget(findViewById(R.id.imgLoading));
				ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(loadingView);

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			Log.e("LoadingImageHandler", "Cur Image index = " + 0 );
			loadingHandler.sendEmptyMessageDelayed(0, 100);
		}
	};
}
