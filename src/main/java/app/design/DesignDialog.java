/*
 * Shows design previews from designItems as a grid and downloads the files for the one the user
 * taps. Once the list has a width, a chain of UI-thread handlers builds one cell per cover item
 * that has a preview name, loading each preview remotely through imageLoader. A tap sets
 * selectedItem and selectedPage and runs DownloadDesignTask. That task fetches the cover's
 * background, XML and icon into local storage when they are missing, then dismisses the dialog.
 * designItems is read when the grid is built, so it must be filled by then.
 */
package app.design;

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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.UrlAndPrefixNames;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;

import app.network.ColorProfileUtil;

import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;

import util.PathUtil;

import calc.MathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import imagetarget.ImageViewTarget;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.sticker.StickerPage;
import imagerequest.ImageRequestManager;

public class DesignDialog extends Dialog {
	/**
	 * Design groups; each cover item becomes at most one cell, and the click tags index back into
	 * this list.
	 */
	public ArrayList<BookData> designItems = new ArrayList<>();
	public int columnCount = 1;
	public Context context;
	public LinearLayout layoutList;
	public BookData designItem;
	/**
	 * The tapped cover item; DownloadDesignTask reads its attrKey, attrName and attrLabel.
	 */
	public BookData.BookAttribute selectedPage;
	public BookData selectedItem;

	/**
	 * Built once in the constructor and shared by every preview load.
	 */
	public DisplayOptions displayOptions;

	public ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Back closes the dialog directly.
	 */
	@Override
	public void onBackPressed() {
		dismiss();
	}

	public DesignDialog(Context context, BookData designItem, StickerPage prevActivity, int column) {
		super(context);
		this.context = context;
		this.designItem = designItem;
		this.columnCount = column;

		// Previews fall back to the same placeholder when the URI is empty or loading fails, are
		// cached in memory and on disk, and each view is reset before its load starts.
		DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
		builder.imageResForEmptyUri = R.drawable.no_image_camera;
		builder.imageResOnFail = R.drawable.no_image_camera;
		builder.cacheInMemory = true;
		builder.cacheOnDisk = true;
		builder.considerExifParams = true;
		builder.resetViewBeforeLoading = true;
		builder.imageScaleType = 5;
		displayOptions = builder.build();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_portrait_layout_change_designid);
		setCanceledOnTouchOutside(true);
		((TextView)findViewById(R.id.txtTitle)).setText("디자인변경");
		((TextView)findViewById(R.id.txtLoading)).setText("디자인목록을 불러오는 중입니다");
		findViewById(R.id.btnClose).setVisibility(View.GONE);
		findViewById(R.id.imageClose).setVisibility(View.VISIBLE);

		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DesignDialog.this.dismiss();
			}
		});
		
		findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DesignDialog.this.dismiss();
			}
		});

		// Posting before layoutList is assigned works because the message is handled on a later
		// loop pass, after onCreate has returned.
		widthCheckHandler.sendEmptyMessage(0);
		layoutList = findViewById(R.id.layoutList);
		((LinearLayout)findViewById(R.id.layoutTop)).setVisibility(View.GONE);
	}

	// Waits until the list has been laid out before building it
	public final Handler widthCheckHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Re-checks every 50 ms until window layout gives the list a positive width.
			if (layoutList.getWidth() <= 0) {
				widthCheckHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				showHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});
	public final Handler showHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				findViewById(R.id.scrollView).setVisibility(View.GONE);
				findViewById(R.id.dlg_header).setVisibility(View.GONE);
				showHandler.sendEmptyMessage(1);
			} else if (msg.what == 1) {
				// Queued first, so the reveal step runs after this message has built the whole
				// grid.
				hideHandler.sendEmptyMessage(0);
				
				layoutList.removeAllViews();
				layoutList.removeAllViews();
				LinearLayout currentTableRow = null;
				// k counts the cells actually shown and decides where rows start; i and j remain
				// the indexes stored in the tags.
				int k = 0;
				for (int i = 0;i < designItems.size() ; i++) {
					for (int j = 0; j < designItems.get(i).coverItems.size(); j++) {
						if (k % columnCount == 0) {
							currentTableRow = new LinearLayout(context);
							currentTableRow.setOrientation(LinearLayout.HORIZONTAL);
							layoutList.addView(currentTableRow);
						}
						
						String icon = designItems.get(i).coverItems.get(j).attrImage;

						// Cover items with no preview name get no cell and do not advance k.
						if(icon == null || icon.equals(""))
							continue;
						k++;

						DisplayMetrics metrics = new DisplayMetrics();
						WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						windowManager.getDefaultDisplay().getMetrics(metrics);
						// Cell size is recomputed for each cell from the same inputs: for example,
						// a roundDivideOffset result of 301 with two columns gives 150 dp. The
						// height comes from designItem.fontColorName as in BackgroundDialog.
						int itemWidth = ColorProfileUtil.roundDivideOffset(metrics.widthPixels, metrics.density, -80) / columnCount;
						String[] laySize = designItem.fontColorName.split("x");
						int itemHeight = itemWidth;
						if (!laySize[0].equals(laySize[1])) {
							float layoutRatio = Float.parseFloat(laySize[1]);
							itemHeight = (int) MathUtils.scaleByRatio(laySize[0], layoutRatio, itemWidth);
						}
						StringBuilder sb = new StringBuilder();

					    // The preview address is built into a fresh builder by
					    // UrlAndPrefixNames.appendUrl from the given parts and the icon name; it
					    // is remote, not a local file.
					    String filePath = UrlAndPrefixNames.appendUrl(context, sb, "https://files.example/", "/download/magnet_s1/preview/", icon);
						ImageView image = new ImageView(context);
						image.setScaleType(ImageView.ScaleType.FIT_XY);
						// Loads asynchronously through the shared ImageLoader with the dialog's
						// displayOptions.
						imageLoader.displayImage(filePath, image, displayOptions);
						// Group index and cover index, read back by DesignClickListener.
						image.setTag(R.string.KEY_PARAM_1, i);
						image.setTag(R.string.KEY_PARAM_2, j);
						image.setOnClickListener(new DesignClickListener(DesignDialog.this));

						TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(PageRenderer.dpToPx(context, itemWidth), PageRenderer.dpToPx(context, itemHeight));
						layoutParams.topMargin = PageRenderer.dpToPx(context, 10);
						if ((i % columnCount) != 0) {
							layoutParams.leftMargin = PageRenderer.dpToPx(context, 10);
						}
						RelativeLayout root = new RelativeLayout(context);
						root.setBackgroundColor(Color.parseColor("#000000"));
						RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(PageRenderer.dpToPx(context, itemWidth), PageRenderer.dpToPx(context, itemHeight));
						rootParams.setMargins(1, 1, 1, 1);
						// The white image background fills the cell while the preview loads; the
						// black parent shows only through the 1-pixel margins.
						image.setBackgroundColor(Color.WHITE);
						root.addView(image, rootParams);
						currentTableRow.addView(root, layoutParams);
					}
				}

			} else if (msg.what == 2) {
				// Reveals the grid and header, hides the loading view and stops the loading
				// animation loop.
				findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
				findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				loadingHandler.removeMessages(0);
			}

			return true;
		}
	});
	public final Handler hideHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Only forwards to the reveal step of showHandler.
			showHandler.sendEmptyMessage(2);
			return false;
		}
	});
	/**
	 * Reloads the loading animation every 100 ms until the reveal step removes its pending
	 * message.
	 */
	public Handler loadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				ImageView imageView = findViewById(R.id.imgLoading);
				ImageViewTarget swipeImageTarget = new ImageViewTarget(imageView);
				ImageRequestManager.with(getContext())
						.load(R.raw.loading_icon)
						.into(swipeImageTarget);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e("LoadingImageHandler", "Cur Image index = 0");
			loadingHandler.sendEmptyMessageDelayed(0, 100);
		}
	};

	/**
	 * A new task is created for each tap, so progressDialog starts null on every run. The task
	 * shows a blocking progress dialog, downloads on a worker thread, then closes both dialogs.
	 */
	public class DownloadDesignTask extends AsyncTask<Void, Void, Void> {

		public LoadingDialog progressDialog = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Any earlier progress dialog held by this task instance is closed before a new one is
			// shown.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			progressDialog = new LoadingDialog(context);
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			StringBuilder url = new StringBuilder();

			String imagePath = StoragePaths.magnetBackgroundPath;
			String xmlPath = StoragePaths.magnetXmlPath;
			String iconPath = StoragePaths.magnetIconPath;
			
			// All three storage directories are ensured before any download writes into them.
			PageRenderer.ensureDirectory(imagePath);
			PageRenderer.ensureDirectory(xmlPath);
			PageRenderer.ensureDirectory(iconPath);

			String backgroundFile = selectedPage.attrKey;			
			File background = new File(PathUtil.join(imagePath, backgroundFile));
			// Each file is downloaded only when its name is non-null, resolves inside its
			// directory, is non-empty and is not already stored; existing files are never
			// refreshed.
			if (backgroundFile != null && isWithin(imagePath, PathUtil.join(imagePath, backgroundFile))
					&& (!backgroundFile.isEmpty() && !background.exists())) {
				String backgroundUrl = UrlAndPrefixNames.appendUrl(context, url,  "https://files.example/", "/download/magnet_s1/background/", backgroundFile);
				DownloadAndMeasure.download(imagePath, backgroundFile, backgroundUrl);
				// Clears the shared builder so the next address does not start with this one.
				url.setLength(0);
			}

			String xmlFile = selectedPage.attrName;
			File xml = new File(PathUtil.join(xmlPath, xmlFile));
			if (xmlFile != null && isWithin(xmlPath, PathUtil.join(xmlPath, xmlFile))
					&& (!xmlFile.isEmpty() && !xml.exists())) {
				String xmlUrl = UrlAndPrefixNames.appendUrl(context, url, "https://files.example/", "/download/magnet_s1/xml/", xmlFile);
				DownloadAndMeasure.download(xmlPath, xmlFile, xmlUrl);
				url.setLength(0);
			}
			
			// attrLabel names the icon file, stored under magnetIconPath.
			String icon = selectedPage.attrLabel;
			File iconFile = new File(PathUtil.join(iconPath, icon));
			if (icon != null && isWithin(iconPath, PathUtil.join(iconPath, icon))
					&& (!icon.isEmpty() && !iconFile.exists())) {
				String iconUrl = UrlAndPrefixNames.appendUrl(context, url, "https://files.example/", "/download/magnet_s1/icon/", icon);
				DownloadAndMeasure.download(iconPath, icon, iconUrl);
				url.setLength(0);
			}	
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismissal is tried only while the dialog is showing, and an IllegalArgumentException
			// from it is ignored so the design dialog still closes.
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					try{
						progressDialog.dismiss();
						progressDialog = null;
					} catch(IllegalArgumentException ignored){
					}
				}
			}
			// Closes the design dialog after every download attempt, whether or not any file was
			// fetched.
			DesignDialog.this.dismiss();
		}
	}

	/**
	 * Works the same way as in BackgroundDialog: both paths are made canonical and the target must
	 * start with the base plus one separator. A .. escape, a sibling such as a base2 directory and
	 * the base itself are all rejected, and an IOException counts as outside.
	 */
	private static boolean isWithin(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
