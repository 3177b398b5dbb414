/*
 * Shows a dialog for picking a calendar grid layout. It waits until its list is measured, loads a
 * catalog of categories in the background, and draws the matching categories as tabs with the
 * chosen category's icons as a grid. When an icon is tapped, it downloads the icon file, and
 * optionally many variants, before closing. Two Handlers drive startup: layoutHandler polls for
 * layout, then uiHandler steps through loading, building and revealing the lists. The catalog,
 * selected item, checkbox state and result name are fields shared with the background tasks and
 * the click listeners.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.UrlAndPrefixNames;
import androidx.lifecycle.NodeAndFile;

import common.LayoutInfo;
import util.PathUtil;
import imageloader.DisplayOptions;
import imageloader.ImageLoader;
import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import fenralix.app.R;
import fenralix.app.newcalendar.CalendarPage;

public class GridChangeDialog extends Dialog {
	public int gridType;
	public CalendarPage calendarSettings;
	public Context context;
	public String orientation;
	/**
	 * Replaced wholesale by CategoryLoadTask; the tab-building code only reads it after that task
	 * has finished.
	 */
	public LayoutInfo formCatalog = new LayoutInfo();
	List<String> formImages = new ArrayList();
	List<String> imageFiles = new ArrayList();

	/**
	 * Icons per grid row; onCreate resets it to 2 in portrait and 4 otherwise before any grid is
	 * drawn.
	 */
	public int columns = 4;
	/**
	 * Set by GridItemClickListener just before DownloadGridTask runs; the task reads its fileName
	 * both in the background and on completion.
	 */
	public LayoutInfo.LayoutItem selectedItem;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Icon file name from the last completed download, written just before the dialog dismisses
	 * itself; it stays empty if the dialog closes any other way.
	 */
	public String resultFile = "";
	public LinearLayout layoutTop;
	public LinearLayout layoutList;
	public String selectedCategory = "";
	/**
	 * Mirrors the check_All box; when true, DownloadGridTask also fetches the month and size
	 * variants of the chosen icon.
	 */
	public Boolean allChecked = false;

	public DisplayOptions displayOptions;
	/**
	 * Message codes: 0 starts the catalog load, 1 rebuilds the category tabs and item grid, and 2
	 * reveals the list and hides the loading view.
	 */
	public final Handler uiHandler;

	public GridChangeDialog(final Context context, int gridType, CalendarPage calendarSettings, String orientation) {
		super(context);


		// The field is declared final further down, so it must be assigned here, before onCreate
		// posts its first message to it.
		layoutHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// wait until the list layout has been measured
				if(layoutList.getWidth() <= 0) {
					// Re-polls every 50 ms, so category loading starts only once the list has a
					// real width.
					layoutHandler.sendEmptyMessageDelayed(0, 50);
				} else {
					uiHandler.sendEmptyMessage(0);
				}

				return true;
			}
		});

		uiHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				switch (msg.what) {
					// Hides the list while the catalog loads; the background task answers with
					// message 1.
					case 0:
						findViewById(R.id.scrollView).setVisibility(View.GONE);
						findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
						new CategoryLoadTask().execute();

						break;

					case 1:
						// Queued rather than run inline, so the reveal in case 2 happens only
						// after this case has finished rebuilding the views.
						uiHandler.sendEmptyMessage(2);

						layoutTop.removeAllViews();
						layoutList.removeAllViews();

						String code = "";
						// Maps the page index to a category code: 8 to A, 9 to B, 3 to E and 1 to
						// C; any other index matches only categories whose code is empty.
						if(calendarSettings.index == 8)
							code = "A";
						else if(calendarSettings.index == 9)
							code = "B";
						else if(calendarSettings.index == 3)
							code = "E";
						else
							code = calendarSettings.index == 1 ? "C" : "";
						// A category gets a tab only when it is enabled, its sizes contain the
						// name for gridType, and its code matches, so filtered-out categories
						// leave gaps in tag values.
						for (int x = 0; x < formCatalog.categories.size(); x++) {
							if(formCatalog.categories.get(x).enabled){
								if (formCatalog.categories.get(x).sizes.contains(PageRenderer.lookupName(gridType)) && formCatalog.categories.get(x).code.equals(code)) {
								View layoutRow = new View(GridChangeDialog.this.context);
								LayoutInflater inflater = (LayoutInflater) GridChangeDialog.this.context
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								layoutRow = inflater.inflate(R.layout.dlg_layout_change_category_item_s8, null);
								TextView categoriName = layoutRow.findViewById(R.id.txtCategoryName);
								categoriName.setText(formCatalog.categories.get(x).name);
								TextView txtCategoryName = layoutRow.findViewById(R.id.txtCategoryName);
								RelativeLayout layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", txtCategoryName, layoutRow, R.id.layoutSelect);
								layoutSelect.setVisibility(View.INVISIBLE);

								// The loader's selected category is highlighted and drawn at once.
								// showCategoryItems runs before this row is added and tagged, so
								// its reset loop sees only earlier tabs and never an untagged row.
								if (selectedCategory.equals(formCatalog.categories.get(x).name)) {
									TextView txtCategoryName1 = layoutRow.findViewById(R.id.txtCategoryName);
									layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView("#222450", txtCategoryName1, layoutRow, R.id.layoutSelect);
									layoutSelect.setVisibility(View.VISIBLE);
									showCategoryItems(x);
								}
								else{
									TextView txtCategoryName1 = layoutRow.findViewById(R.id.txtCategoryName);
									layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", txtCategoryName1, layoutRow, R.id.layoutSelect);
									layoutSelect.setVisibility(View.INVISIBLE);
								}



								layoutTop.addView(layoutRow);
								// The tag holds the category's index in formCatalog.categories,
								// not its row position. showCategoryItems and
								// GridCategoryClickListener rely on this.
								layoutRow.setTag(x);
								layoutRow.setOnClickListener(new GridCategoryClickListener(GridChangeDialog.this));
							}
							}
						}
						// Grid type 33 hides the tab bar in portrait and every other type shows
						// it; in landscape the tab bar keeps its layout state.
						if(gridType==33){
							if(orientation.equals("portrait")) {
								findViewById(R.id.layoutTab).setVisibility(View.GONE);
							}
						}
						else{
							if(orientation.equals("portrait")) {
								findViewById(R.id.layoutTab).setVisibility(View.VISIBLE);
							}
						}

						break;

					case 2:
						findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
						findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
						findViewById(R.id.layoutLoading).setVisibility(View.GONE);
						break;

				}

				return true;
			}
		});



		this.context = context;
		this.gridType = gridType;
		this.calendarSettings = calendarSettings;
		this.orientation = orientation;

		// Images show a stub while loading and a camera placeholder when the URI is empty or the
		// load fails; they are cached in memory and on disk.
		DisplayOptions.DisplayOptionsBuilder b = new DisplayOptions.DisplayOptionsBuilder();
		b.imageResOnLoading = R.drawable.stub;
		b.imageResForEmptyUri = R.drawable.no_image_camera;
		b.imageResOnFail = R.drawable.no_image_camera;
		b.cacheInMemory = true;
		b.cacheOnDisk = true;
		b.considerExifParams = true;
		b.resetViewBeforeLoading = true;
		displayOptions = b.build();
	}

	/**
	 * Polls until layoutList is measured, then posts message 0 to uiHandler; the message code it
	 * receives is ignored.
	 */
	public final Handler layoutHandler;

	/**
	 * Fills layoutList with the icons of category index, columns per row, after clearing the
	 * highlight of every other tab.
	 */
	public void showCategoryItems(int index) {
		List<String> formImages = com.google.firebase.LayoutHelpers.newList();

		// Tab tags are catalog indexes, so this compares against index, not y; the cast unboxes
		// the Integer tag.
		for (int y = 0; y < layoutTop.getChildCount(); y++) {
			if((int)layoutTop.getChildAt(y).getTag() != index){
				View child = layoutTop.getChildAt(y);
				TextView txtCategoryName1 = child.findViewById(R.id.txtCategoryName);
				final RelativeLayout layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", txtCategoryName1, child, R.id.layoutSelect);
				layoutSelect.setVisibility(View.INVISIBLE);
			}
		}

		layoutList.removeAllViews();

		LinearLayout tr = null;
		LayoutInfo.LayoutItem catalogItem = null;

		// An empty category shows one centered placeholder line, 480 dp tall in portrait and 280
		// dp otherwise, and the loop below adds nothing.
		if (formCatalog.categories.get(index).items.size() == 0) {

			final TextView txtLoading = new TextView(context);
			final int dpHeight = orientation.equals("portrait") ? 480 : 280;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					PageRenderer.dpToPx(context, dpHeight));
			params.gravity = Gravity.CENTER;

			txtLoading.setLayoutParams(params);
			txtLoading.setTextColor(Color.parseColor("#000000"));
			txtLoading.setTextSize(20);
			txtLoading.setText("준비중입니다.");
			txtLoading.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
			txtLoading.setGravity(Gravity.CENTER);
			layoutList.addView(txtLoading);
			txtLoading.setVisibility(View.VISIBLE);
		}
		int i = 0;
		for (int j = 0; j < formCatalog.categories.get(index).items.size(); j++) {
			catalogItem = formCatalog.categories.get(index).items.get(j);
			// i counts only icons actually placed, so skipped items leave no holes; with 2 columns
			// a new row starts at i = 0, 2, 4 and so on.
			if (i % this.columns == 0) {
				tr = new LinearLayout(GridChangeDialog.this.context);
				tr.setOrientation(LinearLayout.HORIZONTAL);
				layoutList.addView(tr);
			}
			String gridIcon = catalogItem.fileName;
			// k is the text after the last underscore: "abc_def.png" gives "def.png". For index 8
			// with cropWidth 12 and cropHeight 3 the new name is "1203A.png", so the icon becomes
			// "abc_1203A.png". replaceAll treats k as a regular expression.
			String[] a = gridIcon.split("_");
			String k = a[a.length-1];
			if(calendarSettings.index == 8) {
				gridIcon = String.format("%d%02d%s.png", this.calendarSettings.cropWidth, this.calendarSettings.cropHeight, "A");
				gridIcon = catalogItem.fileName.replaceAll(k, gridIcon);
			}else if(calendarSettings.index == 9){
				gridIcon = String.format("%d%02d%s.png", this.calendarSettings.cropWidth, this.calendarSettings.cropHeight, "B");
				gridIcon = catalogItem.fileName.replaceAll(k, gridIcon);
			}
			else if(calendarSettings.index ==3){
				// Index 3 builds the name from cropY alone, so cropY 5 gives "5E.png"; other
				// indexes keep fileName unchanged.
				gridIcon = String.format("%d%s.png",this.calendarSettings.cropY, "E");
				gridIcon = catalogItem.fileName.replaceAll(k, gridIcon);
			}


			// Skipped names continue before i++, so they take no grid slot.
			if((gridIcon == null) || gridIcon.equals("")) {
				continue;
			}
			// This formImages is a local list, separate from the field, so duplicate names are
			// filtered only within one call; each name is drawn once.
			boolean check = false;
			for(String str : formImages)
				if(str.equals(gridIcon)) {
					check = true;
					break;
				}

			if(!check) {
				formImages.add(gridIcon);
			}
			else {
				continue;
			}
			// Cell width is screen width less 60 dp, split evenly: on a 1080 px screen where 60 dp
			// is 180 px, 900 px remain, giving 450 px per cell with 2 columns.
			int screen_width = AppUtils.getScreenWidth(context) - PageRenderer.dpToPx(context, 60f);
			int width = screen_width / this.columns;

			String size = PageRenderer.codeToPrintSize(gridType);
			String[] printSize = size.split("x");
			int height = 95;
			try {
				// Height starts at 95. For each icon frame whose id contains gridicon, it is
				// recomputed to keep that frame's aspect ratio at the cell width, so the last such
				// frame wins. An exception keeps the last height computed.
				for(CalendarPage.IconFrame icon : calendarSettings.icons) {
					if(icon.iconId.contains("gridicon")) {

						// Width 450 with a 200 x 100 frame gives 225.
						height = (int)((float)width * icon.height / icon.width);
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}


			String path = StoragePaths.calendarGridPath + gridIcon;


			String imageUri;
			// A locally stored icon loads from a file URI; otherwise the URL is built from the
			// remote base and the grid folder.
			if(!NodeAndFile.exists(path)) {
				String gridPath = "download/calendar_s9/grid/";

				StringBuilder sb = new StringBuilder();
				imageUri = UrlAndPrefixNames.appendUrl(context, sb, "https://files.photo-calendar.example/", gridPath, gridIcon);
			} else {

				imageUri = PathUtil.concat("file://", path);
			}


			ImageView gridPreview = new ImageView(context);
			gridPreview.setScaleType(ImageView.ScaleType.FIT_XY);
			imageLoader.displayImage(imageUri, gridPreview, displayOptions);

			gridPreview.setAdjustViewBounds(true);

			gridPreview.setLayoutParams(new RelativeLayout.LayoutParams(PageRenderer.dpToPx(context, width), PageRenderer.dpToPx(this.context, height)));

			// The catalog index and item position j let GridItemClickListener look up the item
			// again; j is the position in items, not the grid slot.
			gridPreview.setTag(R.string.KEY_PARAM_1, index);
			gridPreview.setTag(R.string.KEY_PARAM_2, j);
			gridPreview.setOnClickListener(new GridItemClickListener(GridChangeDialog.this));

			TableRow.LayoutParams p = new TableRow.LayoutParams(width, height);
			// Every cell but the first in a row gets a 10 dp left gap, and every cell gets a 10 dp
			// bottom gap.
			if (i % this.columns != 0) {
				p.leftMargin = PageRenderer.dpToPx(context, 10f);
			}
			p.bottomMargin = PageRenderer.dpToPx(this.context, 10f);

			RelativeLayout imageLayout = new RelativeLayout(context);
			imageLayout.setBackgroundColor(Color.parseColor("#dddddd"));

			// The image sits 4 px inside the grey cell on each side, hence the size 8 px smaller.
			RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(width - 8, height - 8);
			imageParam.setMargins(4, 4, 4, 4);

			gridPreview.setScaleType(ImageView.ScaleType.FIT_XY);
			imageLayout.addView(gridPreview, imageParam);
			tr.addView(imageLayout, p);
			i++;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		boolean isPortrait = orientation.equals("portrait");
		if(isPortrait){
			setContentView(R.layout.dlg_portrait_grid_change);
		}
		else{
			setContentView(R.layout.dlg_portrait_grid_change);
		}

		// Both orientations inflate the same layout, so orientation changes only this column count
		// and, in uiHandler, the tab bar.
		columns = (isPortrait ? 2 : 4);

		setCanceledOnTouchOutside(true);

		((TextView) findViewById(R.id.txtTitle)).setText("달력폼 변경");
		((TextView) findViewById(R.id.txtLoading)).setText("포토달력 달력폼목록을 불러오는 중입니다");

		this.layoutList = ((LinearLayout)findViewById(R.id.layoutList));
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				GridChangeDialog.this.dismiss();
			}
		});

		final CheckBox checkAll = findViewById(R.id.check_All);
		// 체크 박스 눌렀을 때 이벤트
		checkAll.setOnClickListener(new View.OnClickListener() {

			@Override

			public void onClick(View v) {

				// Read only when a DownloadGridTask reaches its background check.
				allChecked = checkAll.isChecked();

			}

		});

		layoutList = findViewById(R.id.layoutList);
		layoutTop = findViewById(R.id.layoutTop);

		// Starts the startup chain; layoutList and layoutTop must already be found because both
		// handlers dereference them.
		layoutHandler.sendEmptyMessage(1);
	}

	/**
	 * Runs GridConfigLoader off the main thread and posts message 1 when done; the catalog and
	 * selected category fields are replaced from the background thread.
	 */
	public class CategoryLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {

		}

		@Override
		public Void doInBackground(Void... params) {
			GridConfigLoader loader = new GridConfigLoader(context);
			formCatalog = loader.config;
			selectedCategory = loader.selectedName;

			return null;
		}

		@Override
		public void onPostExecute(Void result) {

			uiHandler.sendEmptyMessage(1);
		}

	}

	/**
	 * Downloads the selected icon into the calendar grid folder behind a non-cancelable loading
	 * dialog, then records its name in resultFile and closes the grid dialog.
	 */
	public class DownloadGridTask extends AsyncTask<Void, Void, Void> {

		public LoadingDialog progressDialog = null;

		@Override
		public Void doInBackground(Void... params) {

			String downloadUrl = "https://files.photo-calendar.example/";
			String path = "download/calendar_s9/grid/";
			// The name is rewritten exactly as in showCategoryItems, so the downloaded file
			// matches the previewed one.
			String gridIcon = selectedItem.fileName;
			String gridIcon2 = "";
			String downPath = StoragePaths.calendarGridPath;
			String[] a = gridIcon.split("_");
			String k = a[a.length - 1];
			if(calendarSettings.index == 8) {
				gridIcon2 = selectedItem.fileName;
				gridIcon = String.format("%d%02d%s.png", calendarSettings.cropWidth, calendarSettings.cropHeight, "A");
				gridIcon = gridIcon2.replaceAll(k, gridIcon);
			}else if(calendarSettings.index == 9){
				gridIcon2 = selectedItem.fileName;
				gridIcon = String.format("%d%02d%s.png", calendarSettings.cropWidth, calendarSettings.cropHeight, "B");
				gridIcon = gridIcon2.replaceAll(k, gridIcon);
			}
			else if(calendarSettings.index==3){
				gridIcon2 = selectedItem.fileName;
				gridIcon = String.format("%d%s.png", calendarSettings.cropY, "E");
				gridIcon = gridIcon2.replaceAll(k, gridIcon);
			}
			File file = new File(PathUtil.concat(downPath, gridIcon));

			if(!gridIcon.isEmpty() || !file.exists()) {
				StringBuilder sb = new StringBuilder();
				String url = UrlAndPrefixNames.appendUrl(context, sb, downloadUrl, path, gridIcon);

				DownloadAndMeasure.download(downPath, gridIcon, url);
			}

			// With the box checked, four loops fetch 12 names each: A and B at cropWidth and at
			// cropWidth + 1. cropWidth 12 gives 1201A.png to 1212A.png and 1301A.png to 1312A.png;
			// the E names follow.
			if(allChecked == true) {
				gridIcon = selectedItem.fileName;
				for (int i = 1; i <= 12; i++) {
					gridIcon = selectedItem.fileName;
					gridIcon = gridIcon.replaceAll(k, String.format("%d%02d%s.png", calendarSettings.cropWidth, i, "A"));
					file = new File(PathUtil.concat(downPath, gridIcon));
					if (!gridIcon.isEmpty() || !file.exists()) {
						StringBuilder sb = new StringBuilder();
						String url = UrlAndPrefixNames.appendUrl(context, sb, downloadUrl, path, gridIcon);
						DownloadAndMeasure.download(downPath, gridIcon, url);
					}
				}
				for (int i = 1; i <= 12; i++) {
					gridIcon = selectedItem.fileName;
					gridIcon = gridIcon.replaceAll(k, String.format("%d%02d%s.png", calendarSettings.cropWidth + 1, i, "A"));
					file = new File(PathUtil.concat(downPath, gridIcon));
					if (!gridIcon.isEmpty() || !file.exists()) {
						StringBuilder sb = new StringBuilder();
						String url = UrlAndPrefixNames.appendUrl(context, sb, downloadUrl, path, gridIcon);
						DownloadAndMeasure.download(downPath, gridIcon, url);
					}
				}
				for (int i = 1; i <= 12; i++) {
					gridIcon = selectedItem.fileName;
					gridIcon = gridIcon.replaceAll(k, String.format("%d%02d%s.png", calendarSettings.cropWidth, i, "B"));
					file = new File(PathUtil.concat(downPath, gridIcon));
					if (!gridIcon.isEmpty() || !file.exists()) {
						StringBuilder sb = new StringBuilder();
						String url = UrlAndPrefixNames.appendUrl(context, sb, downloadUrl, path, gridIcon);
						DownloadAndMeasure.download(downPath, gridIcon, url);
					}
				}
				for (int i = 1; i <= 12; i++) {
					gridIcon = selectedItem.fileName;
					gridIcon = gridIcon.replaceAll(k, String.format("%d%02d%s.png", calendarSettings.cropWidth + 1, i, "B"));
					file = new File(PathUtil.concat(downPath, gridIcon));
					if (!gridIcon.isEmpty() || !file.exists()) {
						StringBuilder sb = new StringBuilder();
						String url = UrlAndPrefixNames.appendUrl(context, sb, downloadUrl, path, gridIcon);
						DownloadAndMeasure.download(downPath, gridIcon, url);
					}
				}
				// The trailing download below uses whatever gridIcon holds: the cropY-based E
				// name, or, when cropY is 0, the cropWidth + 1 E name from that branch.
				gridIcon = selectedItem.fileName;
				gridIcon = gridIcon.replaceAll(k, String.format("%d%s.png", calendarSettings.cropY, "E"));
				file = new File(PathUtil.concat(downPath, gridIcon));
				if(calendarSettings.cropY == 0){
					gridIcon = selectedItem.fileName;
					gridIcon = gridIcon.replaceAll(k, String.format("%d%s.png", calendarSettings.cropWidth, "E"));
					file = new File(PathUtil.concat(downPath, gridIcon));
					if (!gridIcon.isEmpty() || !file.exists()) {
						StringBuilder sb = new StringBuilder();
						String url = UrlAndPrefixNames.appendUrl(context, sb, downloadUrl, path, gridIcon);
						DownloadAndMeasure.download(downPath, gridIcon, url);
					}
					gridIcon = selectedItem.fileName;
					gridIcon = gridIcon.replaceAll(k, String.format("%d%s.png", calendarSettings.cropWidth + 1, "E"));
					file = new File(PathUtil.concat(downPath, gridIcon));
					if (!gridIcon.isEmpty() || !file.exists()) {
						StringBuilder sb = new StringBuilder();
						String url = UrlAndPrefixNames.appendUrl(context, sb, downloadUrl, path, gridIcon);
						DownloadAndMeasure.download(downPath, gridIcon, url);
					}

				}
				file = new File(PathUtil.concat(downPath, gridIcon));
				if (!gridIcon.isEmpty() || !file.exists()) {
					StringBuilder sb = new StringBuilder();
					String url = UrlAndPrefixNames.appendUrl(context, sb, downloadUrl, path, gridIcon);
					DownloadAndMeasure.download(downPath, gridIcon, url);
				}
			}
			return null;
		}



		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Dismissal can throw IllegalArgumentException if the loading dialog's window is no
			// longer attached; it is ignored so the result is still recorded.
			if(progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				}
					catch(IllegalArgumentException e) {

				}
			}

			// Recomputes the same name as doInBackground, so resultFile matches the file just
			// fetched; indexes other than 8, 9 and 3 leave fileName as is.
			String gridIcon2 = selectedItem.fileName;
			String[] a = gridIcon2.split("_");
			String k = a[a.length-1];
			if(calendarSettings.index == 8){
				gridIcon2 = String.format("%d%02d%s.png", calendarSettings.cropWidth, calendarSettings.cropHeight, "A");
				gridIcon2 = selectedItem.fileName.replaceAll(k, gridIcon2);
			}
			else if (calendarSettings.index == 9){
				gridIcon2 = String.format("%d%02d%s.png", calendarSettings.cropWidth, calendarSettings.cropHeight, "B");
				gridIcon2 = selectedItem.fileName.replaceAll(k, gridIcon2);
			}
			else if (calendarSettings.index == 3){
				gridIcon2 = String.format("%d%s.png",calendarSettings.cropY, "E");
				gridIcon2 = selectedItem.fileName.replaceAll(k, gridIcon2);
			}
			resultFile = gridIcon2;
			dismiss();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			if(progressDialog != null) {
				progressDialog.dismiss();
			}

			// Shown before the background work and closed in onPostExecute; setCancelable(false)
			// keeps the back key from closing it during the download.
			progressDialog = new LoadingDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

}
