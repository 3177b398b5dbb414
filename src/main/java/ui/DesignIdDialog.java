/*
 * Shows a grid of design previews for the current book and, once one is picked, downloads its
 * background, layout and decoration files before closing. After onCreate, layoutCheckHandler polls
 * every 50 ms until the list has a width. contentHandler then hides the list and builds the grid
 * from categories, and through selectHandler it posts a final message that reveals the grid and
 * hides the loading view. Each preview carries its category and item index as tags, which
 * DesignIdClickListener uses to set selectedItem and start DownloadTask. Book type 22 switches
 * both preview URLs and download folders to the designid set, while other types use the
 * paper_fancy_s2 set.
 */
package ui;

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
import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndPrefixNames;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;

import app.layoutchange.DesignState;
import app.network.ColorProfileUtil;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;

import util.PathUtil;

import calc.MathUtils;

import imagetarget.ImageViewTarget;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.output.OutputBookPage;

import imagerequest.ImageRequestManager;

import java.io.File;
import java.util.ArrayList;

public class DesignIdDialog extends Dialog {

	/**
	 * Supplies the book type and, for type 22, the main width and height used to size tiles.
	 */
	public OutputBookPage output = null;
	/**
	 * Set by DesignIdClickListener just before DownloadTask runs; the task calls isEmpty on its
	 * three file names, so none may be null.
	 */
	public BookData.BookAttribute selectedItem;
	public Context context;
	public DesignState request;
	/**
	 * Source of the grid; only entries whose thumbnail matches request.galriLio.thumbnail are
	 * shown, and tile tags index into this list.
	 */
	public ArrayList<BookData> categories = new ArrayList<BookData>();
	public LinearLayout listLayout;
	/**
	 * Tiles per row, overwritten in the constructor: one for a slogan cutline type, two otherwise.
	 */
	public int columns = 1;

	public ImageLoader imageLoader = ImageLoader.getInstance();
	public DisplayOptions displayOptions;

	public DesignIdDialog(Context context, DesignState request, OutputBookPage output, Integer originalIndex) {
		super(context);
		this.context = context;
		this.request = request;
		this.output = output;


		if (PageRenderer.getCutlineType(request.designType).equals("slogan")) {
			columns = 1;
		} else {
			columns = 2;
		}

		// Previews show the camera placeholder while loading and on failure, are cached in memory
		// and on disk, and are retried up to five times.
		DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
		builder.imageResOnLoading = R.drawable.no_image_camera;
		builder.imageResOnFail = R.drawable.no_image_camera;
		builder.cacheInMemory = true;
		builder.cacheOnDisk = true;
		builder.considerExifParams = true;
		builder.resetViewBeforeLoading = true;
		builder.retryCount = 5;
		displayOptions = builder.build();
	}

	@Override
	public void onBackPressed() {
		this.dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setContentView(R.layout.dlg_portrait_layout_change_designid);

		this.setCanceledOnTouchOutside(true);
		((TextView)this.findViewById(R.id.txtTitle)).setText("디자인변경");
		((TextView)this.findViewById(R.id.txtLoading)).setText("디자인목록을 불러오는 중입니다");
		this.findViewById(R.id.btnClose).setVisibility(View.GONE);

		this.findViewById(R.id.imageClose).setVisibility(View.VISIBLE);
		this.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DesignIdDialog.this.dismiss();
			}
		});
		this.findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DesignIdDialog.this.dismiss();
			}
		});

		this.listLayout = this.findViewById(R.id.layoutList);
		((LinearLayout)this.findViewById(R.id.layoutTop)).setVisibility(View.GONE);
		// listLayout has no width until it is laid out, so content building starts through the
		// polling handler rather than here.
		layoutCheckHandler.sendEmptyMessage(0);
	}

	/**
	 * Runs after a design is picked: onPreExecute shows a non-cancelable loading dialog,
	 * doInBackground fetches the files, and onPostExecute closes both the loading dialog and this
	 * dialog.
	 */
	public class DownloadTask extends AsyncTask<Void, Void, Void> {

		public LoadingDialog progressDialog = null;

		@Override
		public Void doInBackground(Void... params) {

			String downURL = "https://files.photoapp.example/";
			String localURL = StoragePaths.FANCY_BACKGROUND_DIR;
			String serverLocalURL = StoragePaths.FANCY_LAYOUT_DIR;
			String decoLocalURL = StoragePaths.FANCY_DECO_DIR;
			String serverURL = "/download/paper_fancy_s2/background/";
			String serverFileURL = "/download/paper_fancy_s2/layout/";
			String serverDecoURL = "/download/paper_fancy_s2/deco/";
			// Book type 22 switches all three local folders and server paths from the
			// paper_fancy_s2 set to the designid set.
			if (output.bookType == 22) {
				localURL = StoragePaths.DESIGNID_BACKGROUND_DIR;
				serverLocalURL = StoragePaths.DESIGNID_LAYOUT_DIR;
				decoLocalURL = StoragePaths.DESIGNID_DECO_DIR;
				serverURL = "/download/designid/background/";
				serverFileURL = "/download/designid/layout/";
				serverDecoURL = "/download/designid/deco/";
			}
			File shared;


			String filePath = selectedItem.attrKey;
			shared = new File(PathUtil.buildPath(localURL, filePath));

			// A file is downloaded only when it is named and not stored yet.
			if (!filePath.isEmpty() && !shared.exists()) {
				DownloadAndMeasure.download(localURL, filePath, UrlAndPrefixNames.appendUrl(context, new StringBuilder(), downURL, serverURL, filePath));
			}

			// The same skip rule applies to the layout and decoration files, each saved under its
			// own folder.
			String fileName = selectedItem.attrName;
			shared = new File(PathUtil.buildPath(serverLocalURL, fileName));
			if (!fileName.isEmpty() && !shared.exists()) {
				DownloadAndMeasure.download(serverLocalURL, fileName, UrlAndPrefixNames.appendUrl(context, new StringBuilder(), downURL, serverFileURL, fileName));
			}

			String decoName = selectedItem.attrLabel;
			shared = new File(PathUtil.buildPath(decoLocalURL, decoName));
			if (!decoName.isEmpty() && !shared.exists()) {
				DownloadAndMeasure.download(decoLocalURL, decoName, UrlAndPrefixNames.appendUrl(context, new StringBuilder(), downURL, serverDecoURL, decoName));
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					// dismiss can throw IllegalArgumentException when the window is no longer
					// attached, so that case is ignored and this dialog still closes below.
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch (IllegalArgumentException e) {

					}
				}
			}
			DesignIdDialog.this.dismiss();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// A loading dialog left from an earlier run is closed before a new one replaces it.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = new LoadingDialog(context);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Reposts itself every 50 ms while listLayout has zero width, then hands over to
	 * contentHandler once a width is known.
	 */
	public final Handler layoutCheckHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (listLayout.getWidth() <= 0) {
				layoutCheckHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				contentHandler.sendEmptyMessage(0);
			}
			return true;
		}

	});

	// 콘텐츠 표시 핸들러
	public final Handler contentHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Message 0 hides the list, 1 builds the grid, and 2 reveals it; 1 posts to
			// selectHandler first, but all three handlers were created on the same thread and
			// share its looper, so the reveal runs only after the grid is built.
			if (msg.what == 0) {
				// 콘텐츠 출력전 표시숨기기
				DesignIdDialog.this.findViewById(R.id.scrollView).setVisibility(View.GONE);
				DesignIdDialog.this.findViewById(R.id.dlg_header).setVisibility(View.GONE);
				contentHandler.sendEmptyMessage(1);
			} else if (msg.what == 1) {
				selectHandler.sendEmptyMessage(0);
				listLayout.removeAllViews();
				listLayout.removeAllViews();
				LinearLayout ll = null;
				int cnt = 0;
				for (int i = 0; i < categories.size(); i++) {
					if (!categories.get(i).thumbnail.equals(request.galriLio.thumbnail)) {
						continue;
					}
					if (categories.get(i).fontStyle.equals("slogan00") || categories.get(i).fontStyle.equals("postcard00")) { // 전단지, 엽서 제외
						continue;
					}

					// cnt counts placed tiles across all categories, so rows continue across
					// category boundaries; with two columns, tiles 0 and 1 share the first row and
					// tile 2 starts a new one.
					for (int k = 0; k < categories.get(i).coverItems.size(); k++) {
						if (cnt % columns == 0) {
							ll = new LinearLayout(context);
							ll.setOrientation(LinearLayout.HORIZONTAL);
							listLayout.addView(ll);
						}

						int WIDTH_PX;
						String thumbName = categories.get(i).coverItems.get(k).attrImage;
						// Items without a preview image name are skipped and do not advance cnt.
						if (thumbName == null || thumbName.equals("")) {
							continue;
						}
						DisplayMetrics metrics = new DisplayMetrics();
						((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
						// The value from roundDivideOffset is divided among the columns, so 300
						// with two columns gives 150 per tile; the result is later passed to
						// dpToPx.
						WIDTH_PX = ColorProfileUtil.roundDivideOffset(metrics.widthPixels, metrics.density, -60);
						WIDTH_PX = WIDTH_PX/columns;


						String sizes;
						sizes = PageRenderer.getSizeDimensions(output.bookType);
						if (output.bookType == 22) {
							String t = request.galriLio.thumbnail.replaceAll("did", "");
							sizes = t;
						}
						// sizes must hold two parts joined by x; with differing parts the height
						// is scaled from the width by MathUtils.scaleByRatio, with equal parts the
						// tile is square.
						String[] size = sizes.split("x");
						int HEIGHT_PX;
						if (!size[0].equals(size[1])) { // 사각형
							float calc = Float.parseFloat(size[1]);
							HEIGHT_PX = (int)MathUtils.scaleByRatio(size[0], calc, WIDTH_PX);
						} else { // 정사각형
							HEIGHT_PX = WIDTH_PX;
						}
						// For book type 22 the height instead follows the main height-to-width
						// ratio of the output page, overriding the value above.
						if (output.bookType == 22) {
							HEIGHT_PX = (int) ((float) WIDTH_PX * (output.getMainHeight() / output.getMainWidth()));
						}

						// The preview URL is the file server base, a preview folder chosen by book
						// type, and the item's image name.
						String imageUrl = "";
						if (output.bookType == 22) {
							StringBuilder sb = new StringBuilder();
							AppUtils.getServerUrl(context);
							sb.append("https://files.photoapp.example/");
							imageUrl = CartAndText.append(sb, "/download/designid/preview/", thumbName);
						} else {
							StringBuilder sb = new StringBuilder();
							AppUtils.getServerUrl(context);
							sb.append("https://files.photoapp.example/");
							imageUrl = CartAndText.append(sb, "/download/paper_fancy_s2/preview/", thumbName);
						}
						ImageView iv = new ImageView(context);
						iv.setScaleType(ImageView.ScaleType.FIT_XY);

						imageLoader.displayImage(imageUrl, iv, displayOptions);
						// These two tags are the category and item indices DesignIdClickListener
						// reads to find the chosen cover item.
						iv.setTag(R.string.KEY_PARAM_1, i);
						iv.setTag(R.string.KEY_PARAM_2, k);
						iv.setOnClickListener(new DesignIdClickListener(DesignIdDialog.this));

						TableRow.LayoutParams tlp = new TableRow.LayoutParams(
								PageRenderer.dpToPx(context, WIDTH_PX),
								PageRenderer.dpToPx(context, HEIGHT_PX));
						tlp.topMargin = PageRenderer.dpToPx(context, 10);
						// Every tile except the first in a row gets a 10 dp left gap.
						if (cnt % columns != 0) {
							tlp.leftMargin = PageRenderer.dpToPx(context, 10);
						}
						// The black frame with 1 pixel margins around the white image draws a thin
						// border around each tile.
						RelativeLayout rl = new RelativeLayout(context);
						rl.setBackgroundColor(Color.parseColor("#000000"));
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
								PageRenderer.dpToPx(context, WIDTH_PX),
								PageRenderer.dpToPx(context, HEIGHT_PX));
						rlp.setMargins(1, 1, 1, 1);
						iv.setBackgroundColor(Color.WHITE);
						rl.addView(iv, rlp);
						ll.addView(rl, tlp);
						cnt++;
					}
				}
			} else if (msg.what == 2) {
				// Message 2 also stops the loading animation by removing its pending message.
				DesignIdDialog.this.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
				DesignIdDialog.this.findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
				DesignIdDialog.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				loadingAnimHandler.removeMessages(0);
			}
			return true;
		}
	});

	// 로딩 화면을 닫고 목록 표시
	public final Handler selectHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			contentHandler.sendEmptyMessage(2);
			return false;
		}
	});

	/**
	 * Each message loads the loading icon into imgLoading and schedules the next one 100 ms later,
	 * so it repeats until contentHandler removes its pending message.
	 */
	public Handler loadingAnimHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				ImageViewTarget imageViewTarget = new ImageViewTarget(DesignIdDialog.this.findViewById(R.id.imgLoading));
				ImageRequestManager.with(DesignIdDialog.this.getContext()).load(R.raw.loading_icon).into(imageViewTarget);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e("LoadingImageHandler", "Cur Image index = " + 0);
			loadingAnimHandler.sendEmptyMessageDelayed(0, 100);
		}
	};
}
