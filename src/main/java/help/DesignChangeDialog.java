/*
 * Shows photobook design previews in a dialog, grouped under category tabs, and fetches the files
 * of the design the user taps. onCreate starts a message chain: layoutWaitHandler polls until the
 * list container has a width. Then uiHandler step 0 hides the content, step 1 builds the tabs and
 * the first category's thumbnails, and step 2, queued through showHandler, reveals the content and
 * stops the loading animation. categories and groups are read as parallel lists, groups.get(i)
 * holding the design groups of tab i, and nothing here adds to them. A thumbnail tap stores
 * selectedGroup and selectedItem, then DesignDownloadTask downloads the missing files and closes
 * the dialog.
 */
package help;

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

import imageloader.DisplayOptions;
import imageloader.DisplayOptions.DisplayOptionsBuilder;
import imageloader.ImageLoader;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.UrlAndPrefixNames;

import app.galrilio.ui.BookInfo;
import app.network.ColorProfileUtil;
import app.printpreview.ViewUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;

import util.PathUtil;

import calc.MathUtils;

import imagetarget.ImageViewTarget;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.newphotobook.PhotoBookPage;

import imagerequest.ImageRequestManager;

import java.io.File;
import java.util.ArrayList;

public class DesignChangeDialog extends Dialog {
	public Context context;
	public PhotoBookData project;
	public PhotoBookPage photoBook;
	public DisplayOptions imageOptions;
	/**
	 * Thumbnails per row; the row break in showCategory and the right margin in addThumbnail both
	 * depend on it.
	 */
	public int columns = 3;
	public ImageLoader imageLoader;
	/**
	 * Set by a thumbnail click; DesignDownloadTask reads attrKey, attrName, attrLabel and
	 * attrImage of selectedItem, and both fields stay set after the dialog closes.
	 */
	public BookData.BookAttribute selectedItem;
	public BookData selectedGroup;
	public DesignChangeDialog(Context context, PhotoBookData project, PhotoBookPage photoBook) {
		super(context);
		this.context = context;
		this.project = project;
		this.photoBook = photoBook;
		imageLoader = ImageLoader.getInstance();
		// A stub drawable shows while a preview loads, and no_image_camera shows for an empty URI
		// or a failed load; results are cached in memory and on disk.
		DisplayOptionsBuilder builder = new DisplayOptionsBuilder();
		builder.imageResOnLoading = R.drawable.stub;
		builder.imageResForEmptyUri = R.drawable.no_image_camera;
		builder.imageResOnFail = R.drawable.no_image_camera;
		builder.cacheInMemory = true;
		builder.cacheOnDisk = true;
		builder.decodeForDisplay = true;
		builder.considerExifParams = true;
		imageOptions = builder.build();
	}

	@Override
	public void onBackPressed() {
		// Back closes the dialog without starting a download.
		dismiss();
	}

	/**
	 * categories gives the tab titles, and groups must hold an entry at each tab index, because
	 * showCategory and the thumbnail click both index groups by tab position.
	 */
	public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
	public ArrayList<ArrayList<BookData>> groups = new ArrayList<ArrayList<BookData>>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_layout_change);
		// Tapping outside closes the dialog, just as the close button and Back do.
		setCanceledOnTouchOutside(true);
		TextView txtTitle = findViewById(R.id.txtTitle);
		txtTitle.setText("디자인변경");
		TextView txtLoading = findViewById(R.id.txtLoading);
		txtLoading.setText("포토북 디자인목록을 불러오는 중입니다");
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		// Both containers must be assigned before the first layoutWaitHandler message, because
		// that handler reads listLayout's width.
		listLayout = findViewById(R.id.layoutList);
		categoryLayout = findViewById(R.id.layoutTop);

		layoutWaitHandler.sendEmptyMessage(0);
	}

	public LinearLayout categoryLayout;
	public LinearLayout listLayout;
	/**
	 * Adds one framed preview of originFileName to the given row. category, group and pos are
	 * stored as view tags so the click can find the design in groups. cnt is the item's position
	 * in the current run of rows and sets only the right margin.
	 */
	public void addThumbnail(final int category, final int group, final int pos, String originFileName,  final LinearLayout layout, int cnt) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		final int PADDING = -60;
		// Thumbnail width comes from the screen width and density with a -60 offset, split across
		// the columns. Height starts at half of it, so a width of 100 gives 50.
		int filewidth = (ColorProfileUtil.roundDivideOffset(dm.widthPixels, dm.density, PADDING) / columns);
		int fileheight =  filewidth / 2;

		// The size label must hold two values joined by x, or strSize[1] fails. When the two sides
		// differ, the half-width height is replaced by MathUtils.scaleByRatio.
		String[] strSize = PageRenderer.getSizeLabel4(project.pagesPerSpread).split("x");
		if(!strSize[0].equals(strSize[1])) {
			fileheight = (int)(MathUtils.scaleByRatio(strSize[0], Float.parseFloat(strSize[1]), fileheight));
		}

		// Previews are fetched by file name from the preview folder of the file server.
		String strURL = UrlAndPrefixNames.appendUrl(
				context,
				new StringBuilder(),
				"https://files.photobook.example/",
				"/download/photobook_s8/preview/",
				originFileName
		);

		final ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		imageLoader.displayImage(strURL, imageView, imageOptions);

		imageView.setAdjustViewBounds(true);

		imageView.setLayoutParams(new Gallery.LayoutParams(PageRenderer.dpToPx(context, filewidth), PageRenderer.dpToPx(context, fileheight)));
		imageView.setTag(R.string.KEY_PARAM_1, category);
		imageView.setTag(R.string.KEY_PARAM_2, group);
		imageView.setTag(R.string.KEY_PARAM_3, pos);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tags are read back from the tapped view; they hold the same values as the
				// captured parameters.
				int category = (Integer)view.getTag(R.string.KEY_PARAM_1);
				int groupId = (Integer)view.getTag(R.string.KEY_PARAM_2);
				int itemId = (Integer)view.getTag(R.string.KEY_PARAM_3);

				selectedGroup = groups.get(category).get(groupId);
				// itemId is the raw index into coverItems, including items showCategory skipped,
				// because pos is the loop index i.
				selectedItem = groups.get(category).get(groupId).coverItems.get(itemId);

				// A new task is made on each tap, since an AsyncTask instance can execute only
				// once.
				DesignDownloadTask task = new DesignDownloadTask();
				task.execute();
			}
		});

		TableRow.LayoutParams param = new TableRow.LayoutParams(PageRenderer.dpToPx(context, filewidth), PageRenderer.dpToPx(context, fileheight));
		// With 3 columns, cnt 0 and 1 get a 10 dp right gap and cnt 2, the last in its row, gets
		// none. Every thumbnail gets a 10 dp bottom gap.
		if(cnt % columns != (columns - 1))
			param.rightMargin = PageRenderer.dpToPx(context, 10);
		param.bottomMargin = PageRenderer.dpToPx(context, 10);

		// The grey background shows as a 2 dp border, because the image is 4 dp smaller than its
		// frame and inset 2 dp on each side.
		RelativeLayout layout1 = new RelativeLayout(context);
		layout1.setBackgroundColor(Color.parseColor("#dddddd"));

		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(PageRenderer.dpToPx(context, filewidth - 4), PageRenderer.dpToPx(context, fileheight - 4));
		param2.setMargins(
				PageRenderer.dpToPx(context, 2),
				PageRenderer.dpToPx(context, 2),
				PageRenderer.dpToPx(context, 2),
				PageRenderer.dpToPx(context, 2));

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		layout1.addView(imageView, param2);
		layout.addView(layout1, param);
	}

	/**
	 * Reposts itself every 50 ms while listLayout still has no width, so tabs and thumbnails are
	 * built only after the dialog's layout pass.
	 */
	public final Handler layoutWaitHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if(listLayout.getWidth() <= 0)
				layoutWaitHandler.sendEmptyMessageDelayed(0, 50);
			else uiHandler.sendEmptyMessage(0);
			return true;
		}
	});

	public final Handler uiHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// Step 0 hides the scroll view and header so only the loading area shows while step 1
			// builds.
			if(message.what == 0) {
				findViewById(R.id.scrollView).setVisibility(View.GONE);
				findViewById(R.id.dlg_header).setVisibility(View.GONE);
				uiHandler.sendEmptyMessage(1);
			} else if(message.what == 1) {
				// The reveal is queued before the build. Messages on this looper run one at a
				// time, so showHandler and then step 2 run only after this build returns.
				showHandler.sendEmptyMessage(0);
				categoryLayout.removeAllViews();
				listLayout.removeAllViews();
				for (int iLayer = 0; iLayer < categories.size(); iLayer++) {
					// Each tab is tagged with its index for DesignCategoryClickListener. The first
					// tab is drawn in the accent colour with a visible marker and its thumbnails
					// shown at once; the other tabs are black with hidden markers.
					View view = new View(context);
					LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = layoutInflater.inflate(R.layout.dlg_layout_change_category_item, null);
					TextView txtCategoryName = view.findViewById(R.id.txtCategoryName);
					txtCategoryName.setText(categories.get(iLayer).title);

					TextView txtCategoryName2 = view.findViewById(R.id.txtCategoryName);
					if (iLayer == 0) {
						RelativeLayout layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", txtCategoryName2, view, R.id.layoutSelect);
						layoutSelect.setVisibility(View.VISIBLE);
						// showCategory(0) runs before this tab view is added, so its loop over
						// categoryLayout finds no tabs to reset.
						showCategory(iLayer);
					} else {
						RelativeLayout layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", txtCategoryName2, view, R.id.layoutSelect);
						layoutSelect.setVisibility(View.INVISIBLE);
					}
					categoryLayout.addView(view);
					view.setTag(iLayer);
					view.setOnClickListener(new DesignCategoryClickListener(DesignChangeDialog.this));
				}
			} else if(message.what == 2) {
				findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
				findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				loadingAnimHandler.removeMessages(0);
			}
			return  true;
		}
	});
	/**
	 * Returning false also lets the Handler's own empty handleMessage run.
	 */
	public final Handler showHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			uiHandler.sendEmptyMessage(2);
			return false;
		}
	});

	/**
	 * Clears the thumbnail list and refills it with the designs of groups.get(index). Every other
	 * tab is reset to black with a hidden marker; the tab at index keeps whatever state the caller
	 * gave it.
	 */
	public void showCategory(int index) {
		for (int iCategory = 0; iCategory < categoryLayout.getChildCount(); iCategory++) {
			if(iCategory == index) continue;
			View view = categoryLayout.getChildAt(iCategory);
			TextView txtCategoryName = view.findViewById(R.id.txtCategoryName);
			RelativeLayout layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", txtCategoryName, view, R.id.layoutSelect);
			layoutSelect.setVisibility(View.INVISIBLE);
		}
		listLayout.removeAllViews();
		int cnt = 0;
		LinearLayout layout = null;
		for (int iItem = 0; iItem < groups.get(index).size(); iItem++) {
			// For layoutType 7 each group gets a heading showing its fontFace, and cnt restarts at
			// 0, so each group begins on a new row.
			if(photoBook.layoutType == 7) {
				LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = layoutInflater.inflate(R.layout.dlg_background_change_group_line, null);
				TextView txtGroup = view.findViewById(R.id.txtGroupName);
				txtGroup.setText(groups.get(index).get(iItem).fontFace);
				listLayout.addView(view);
				cnt = 0;
			}

			for (int i = 0; i < groups.get(index).get(iItem).coverItems.size(); i++) {
				String originFileName = "";
				// A new horizontal row starts whenever cnt is a multiple of columns; with 3
				// columns and 5 matching items, the rows hold 3 and 2.
				if (cnt % columns == 0) {
					layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					listLayout.addView(layout);
				}

				// For layoutType 1 only the first cover item whose attrValue equals the card spec
				// name is shown, and break ends the scan. So each group adds at most one
				// thumbnail, and cnt counts groups.
				if(photoBook.layoutType == 1) {
					String cardSpecName = PageRenderer.getCardSpecName(project.pagesPerSpread);
					if(cardSpecName.equals(groups.get(index).get(iItem).coverItems.get(i).attrValue)) {
						originFileName = groups.get(index).get(iItem).coverItems.get(i).attrImage;
						addThumbnail(index, iItem, i, originFileName, layout, cnt);
						cnt++; break;
					}
				} else if (groups.get(index).get(iItem).coverItems.get(i).attrType.equals("prolog") &&
						photoBook.layoutType == 2 ||
						groups.get(index).get(iItem).coverItems.get(i).attrType.equals("page") &&
								photoBook.layoutType == 7 ||
						groups.get(index).get(iItem).coverItems.get(i).attrType.equals("epilog") &&
								photoBook.layoutType == 3) {
					// Reached when attrType fits the page kind: prolog for type 2, page for 7 and
					// epilog for 3, since && binds tighter than ||. Items with no image file are
					// skipped and do not advance cnt.
					originFileName = groups.get(index).get(iItem).coverItems.get(i).attrImage;
					if (originFileName == null || originFileName.equals(""))
						continue;
					addThumbnail(index, iItem, i, originFileName, layout, cnt);
					cnt++;
				}
			}
		}
	}

	/**
	 * Each message loads the animated loading icon into imgLoading and posts the next one 100 ms
	 * later. The loop ends only when uiHandler step 2 removes the pending messages.
	 */
	public Handler loadingAnimHandler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			try {

				ImageView imgLoading = findViewById(R.id.imgLoading);
				ImageViewTarget imageViewTarget = new ImageViewTarget(imgLoading);
				ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(imageViewTarget);
			}catch(Exception e) {
				e.printStackTrace();
			}
			Log.e("LoadingImageHandler", "Cur Image index = 0");
			loadingAnimHandler.sendEmptyMessageDelayed(0, 100);
		}
	};

	/**
	 * Runs after a thumbnail tap: it shows a blocking progress dialog, downloads the selected
	 * design's files off the UI thread, then closes both dialogs.
	 */
	public class DesignDownloadTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Closes any progress dialog this task still holds before showing a new,
			// non-cancelable one.
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = new LoadingDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		public LoadingDialog progressDialog = null;
		@Override
		public Void doInBackground(Void... voids) {
			// Backgrounds and layout files go to separate storage folders; the deco folder is
			// created too, but nothing is downloaded into it here.
			String backgroundPath = StoragePaths.photobookBackgroundPath;
			String layoutPath = StoragePaths.photobookLayoutPath;

			PageRenderer.ensureDirectory(StoragePaths.photobookDecoPath);
			// Each of the four attributes must be non-null, since isEmpty is called on it.
			String name = selectedItem.attrKey ;
			// A file is downloaded only when it is named and not stored yet.
			if(!name.isEmpty() && !new File(PathUtil.resolvePath(backgroundPath, name)).exists()) {
				String url = UrlAndPrefixNames.appendUrl(
					context,
						new StringBuilder(),
						"https://files.photobook.example/",
						"/download/photobook_s8/background/",
						name
				);
				DownloadAndMeasure.download(
					backgroundPath, name,
					url
				);
			}

			// attrName, attrLabel and attrImage are all fetched from the layout download path into
			// the layout folder.
			name = selectedItem.attrName;
			if(!name.isEmpty() && !new File(PathUtil.resolvePath(layoutPath, name)).exists()) {
				String url = UrlAndPrefixNames.appendUrl(
					context,
						new StringBuilder(),
						"https://files.photobook.example/",
						"/download/photobook_s8/layout/",
						name
				);
				DownloadAndMeasure.download(
					layoutPath, name,
					url
				);
			}

			name = selectedItem.attrLabel;
			if(!name.isEmpty() && !new File(PathUtil.resolvePath(layoutPath, name)).exists()) {
				String url = UrlAndPrefixNames.appendUrl(
					context,
						new StringBuilder(),
						"https://files.photobook.example/",
						"/download/photobook_s8/layout/",
						name
				);
				DownloadAndMeasure.download(
					layoutPath, name,
					url
				);
			}

			name = selectedItem.attrImage;
			if(!name.isEmpty() && !new File(PathUtil.resolvePath(layoutPath, name)).exists()) {
				String url = UrlAndPrefixNames.appendUrl(
					context,
						new StringBuilder(),
						"https://files.photobook.example/",
						"/download/photobook_s8/layout/",
						name
				);
				DownloadAndMeasure.download(
					layoutPath, name,
					url
				);
			}		return null;
		}

		/**
		 * An IllegalArgumentException from dismissing the progress dialog is ignored, so the
		 * design dialog still closes; selectedGroup and selectedItem stay set.
		 */
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
					progressDialog=null;
				} catch (final IllegalArgumentException e) {

				}
			}
			dismiss();
			return;
		}
	}
}
