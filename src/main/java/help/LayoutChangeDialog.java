/*
 * Lets the user pick a photobook page layout from thumbnails grouped under category tabs. onCreate
 * starts LayoutLoadTask, which fills layoutData off the UI thread, and its completion starts
 * layoutWaitHandler. That handler polls until the list container has a width. Then uiHandler step
 * 0 hides the content, step 1 builds the tabs and thumbnails, and step 2, queued through
 * showHandler, reveals them and stops the loading animation. A thumbnail tap stores the layout's
 * xml file name in selectedFileName, downloads the file if it is missing or empty, then closes the
 * dialog.
 */
package help;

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
import androidx.fragment.app.UrlAndDownload;
import androidx.fragment.app.RowsAndBitmaps;
import androidx.fragment.app.WeekdaysAndRows;

import app.network.ColorProfileUtil;
import app.printpreview.ViewUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import common.LayoutInfo;
import util.PathUtil;

import calc.MathUtils;

import imagetarget.ImageViewTarget;

import fenralix.app.R;
import fenralix.app.newphotobook.PhotoBookPage;

import imagerequest.ImageRequestManager;

import java.io.File;

public class LayoutChangeDialog extends Dialog {
	public Context context;
	public PhotoBookPage photoBook;
	/**
	 * Stays empty unless a thumbnail is tapped; after a tap it holds the chosen layout's xml file
	 * name, not a full path.
	 */
	public String selectedFileName = "";

	public LayoutChangeDialog(Context context, PhotoBookPage pageInfo) {
		super(context);
		this.context = context;
		this.photoBook = pageInfo;
	}

	@Override
	public void onBackPressed() {
		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_layout_change);
		setCanceledOnTouchOutside(true);
		TextView txtLoading = findViewById(R.id.txtLoading);
		txtLoading.setText("포토북 레이아웃을 불러오는 중입니다");
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		// Assigned before the load task starts, since layoutWaitHandler reads listLayout's width.
		listLayout = findViewById(R.id.layoutList);
		categoryLayout = findViewById(R.id.layoutTop);

		LayoutLoadTask task = new LayoutLoadTask();
		task.execute();
	}

	public int columns = 3;
	public LinearLayout categoryLayout;
	public LinearLayout listLayout;
	/**
	 * Starts as an empty LayoutInfo and is replaced off the UI thread; the UI chain reads it only
	 * after the load task completes.
	 */
	public LayoutInfo layoutData = new LayoutInfo();
	/**
	 * Appends a grid of thumbnails for group categoryId without clearing listLayout, so calls for
	 * several groups stack their grids. iLayout restarts at 0 on each call, so each group starts
	 * on a new row.
	 */
	public void addLayoutThumbnails(int categoryId) {
		LinearLayout layout = null;
		for (int iLayout = 0; iLayout < layoutData.groups.get(categoryId).items.size(); iLayout++) {
			if (iLayout % columns == 0) {
				layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				listLayout.addView(layout);
			}
			String fileName = layoutData.groups.get(categoryId).items.get(iLayout).thumbFile;
            final ImageView imageView = new ImageView(context);
            // Thumbnails are decoded from the layout folder; when decoding gives null, the
            // no_image_camera drawable is shown instead.
            Bitmap bitmap = RowsAndBitmaps.decodeFile(WeekdaysAndRows.setScaleTypeAndNewBuilder(imageView, ImageView.ScaleType.FIT_XY), StoragePaths.photobookLayoutPath, fileName);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                CartAndText.setDrawable(context, R.drawable.no_image_camera, imageView);
            }
			imageView.setTag(R.string.KEY_PARAM_1, categoryId);
			imageView.setTag(R.string.KEY_PARAM_2, iLayout);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int category= (int)view.getTag(R.string.KEY_PARAM_1);
					int id= (int)view.getTag(R.string.KEY_PARAM_2);

					// The tags give back the group and item index, which pick the layout's xml
					// file.
					selectedFileName = layoutData.groups.get(category).items.get(id).xmlFile;
					final String srcFileName = StoragePaths.photobookLayoutPath + selectedFileName;
					File file = new File(srcFileName);
					// A missing or zero-length file is downloaded on a new thread so the click
					// does not block the UI. The dialog closes once that download returns, or at
					// once when the file is already stored.
					if(!file.exists() || file.length() == 0) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								StringBuilder urlBuilder = new StringBuilder();
								UrlAndDownload.appendTwo(
										context,
										urlBuilder,
										"https://files.photobook.example/",
										"/download/photobook_s8/layout/"
								);
								String remoteUrl = urlBuilder.append(selectedFileName).toString();
								PathUtil.downloadTo(new StringBuilder().append(StoragePaths.photobookLayoutPath), selectedFileName, remoteUrl);

								// 레이아웃 파일 다운로드 완료
								dismiss();
							}
						}).start();
					} else {
						dismiss();
					}
				}
			});
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);

			int wdpPadding = -60;
			// Thumbnail width comes from the screen width and density with a -60 offset, split
			// across the columns. Height starts at half the width and is rescaled when the size
			// label's two sides differ. The label must contain x, or strSize[1] fails.
			int filewidth = (ColorProfileUtil.roundDivideOffset(dm.widthPixels, dm.density, wdpPadding) / columns);
			int fileheight =  filewidth / 2;

			String[] strSize = PageRenderer.getSizeLabel4(photoBook.bookPage).split("x");
			if(!strSize[0].equals(strSize[1])) {
				fileheight = (int)(MathUtils.scaleByRatio(strSize[0], Float.parseFloat(strSize[1]), fileheight));
			}

			TableRow.LayoutParams param = new TableRow.LayoutParams(PageRenderer.dpToPx(context, filewidth), PageRenderer.dpToPx(context, fileheight));
			// With 3 columns the first two thumbnails of a row get a 10 dp right gap and the third
			// none.
			if(iLayout % columns != (columns - 1))
				param.rightMargin = PageRenderer.dpToPx(context, 10);
			// The last row gets no bottom gap. With 6 items and 3 columns, 6/3 = 2: row 0 gets 10
			// dp, and row 1, full and last, gets 0. With 5 items, 5/3 = 1: row 0 gets 10 dp
			// because 5 % 3 is not 0, and row 1 gets 0.
			param.bottomMargin = iLayout / columns != layoutData.groups.get(categoryId).items.size() / columns
					&& (iLayout / columns + 1 != layoutData.groups.get(categoryId).items.size() / columns || layoutData.groups.get(categoryId).items.size() % columns != 0) ? PageRenderer.dpToPx(context, 10) : PageRenderer.dpToPx(context, 0);
			// The grey background shows as a 2 dp border, because the image is 4 dp smaller and
			// inset 2 dp on each side.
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
	}

	public class LayoutLoadTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(Void... voids) {
			// The loader is built with the book's page value and "10"; its layoutInfo replaces
			// layoutData before onPostExecute runs on the UI thread.
			FileListLoader layoutLoader = new FileListLoader(context, photoBook.bookPage, "10");
			layoutData = layoutLoader.layoutInfo;
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The UI chain starts only after loading, so the tabs are built from the loaded
			// groups.
			layoutWaitHandler.sendEmptyMessage(0);
		}
	}

	public final Handler layoutWaitHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// Reposts every 50 ms until listLayout has a width.
			if(listLayout.getWidth() <= 0)
				layoutWaitHandler.sendEmptyMessageDelayed(0, 50);
			else uiHandler.sendEmptyMessage(0);
			return true;
		}
	});

	public final Handler uiHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if(message.what == 0) {
				findViewById(R.id.scrollView).setVisibility(View.GONE);
				findViewById(R.id.dlg_header).setVisibility(View.GONE);
				uiHandler.sendEmptyMessage(1);
			} else if(message.what == 1) {
				// The reveal is queued first, but it runs only after this build returns, since
				// this looper handles one message at a time.
				showHandler.sendEmptyMessage(0);
				categoryLayout.removeAllViews();
				listLayout.removeAllViews();
				// A group gets a tab only if it is visible, its sizeSpec contains the book's size
				// label and its type fits the page kind: prolog for layoutType 2, page for 7,
				// epilog for 3. layoutType 1 gets no tabs, and other types are filtered only by
				// visibility and size.
				for (int iLayer = 0; iLayer < layoutData.groups.size(); iLayer++) {
					if (layoutData.groups.get(iLayer).visible == false)
						continue;
					if (photoBook.layoutType == 1)
						continue;
					if ((photoBook.layoutType == 2) &&
							layoutData.groups.get(iLayer).type.equals("prolog") == false)
						continue;
					if ((photoBook.layoutType == 7) &&
							layoutData.groups.get(iLayer).type.equals("page") == false)
						continue;
					if ((photoBook.layoutType == 3) &&
							layoutData.groups.get(iLayer).type.equals("epilog") == false)
						continue;

					if (layoutData.groups.get(iLayer).sizeSpec.contains(PageRenderer.getSizeLabel4(photoBook.bookPage)) == false)
						continue;

					View view = new View(context);
					LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = layoutInflater.inflate(R.layout.dlg_layout_change_category_item, null);

					TextView txtCategoryName = view.findViewById(R.id.txtCategoryName);
					((TextView) ViewUtils.setColorAndFindView("#000000", txtCategoryName, view, R.id.txtCategoryName)).setText(layoutData.groups.get(iLayer).name);
					RelativeLayout layoutSelect = view.findViewById(R.id.layoutSelect);
					layoutSelect.setVisibility(View.INVISIBLE);

					categoryLayout.addView(view);
					// Tag holds the index into layoutData.groups, not the tab position,
					// because skipped categories leave gaps.
					view.setTag(iLayer);
					view.setOnClickListener(new LayoutCategoryClickListener(LayoutChangeDialog.this));
					// shouldSelect compares against the raw group index: 3 image frames select the
					// group at index 2, and 6 or more select index 5. For layoutType 2 and 3,
					// every listed group is highlighted and its thumbnails are appended.
					boolean shouldSelect = photoBook.imageFrames.size() == iLayer + 1 ||
							(photoBook.imageFrames.size() >= 6 && iLayer == 5);
					if(shouldSelect ||
							photoBook.layoutType == 2 || photoBook.layoutType == 3) {
						RelativeLayout layoutSelect2 = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", txtCategoryName, view, R.id.layoutSelect);
						layoutSelect2.setVisibility(View.VISIBLE);
						addLayoutThumbnails(iLayer);
					}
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
	 * Each message reloads the loading icon into imgLoading and posts another 100 ms later, until
	 * step 2 removes the pending messages.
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
	 * Returning false also lets the Handler's own empty handleMessage run.
	 */
	public final Handler showHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			uiHandler.sendEmptyMessage(2);
			return false;
		}
	});
}
