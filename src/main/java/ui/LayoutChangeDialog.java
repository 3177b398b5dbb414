/*
 * Lets the user pick a page layout from category tabs across the top and a grid of layout images
 * for the chosen category below. onCreate starts LayoutLoadTask, which fills categoryData off the
 * UI thread; its completion starts the same chain of width polling, then hide, build and reveal
 * messages. Tapping a tab goes through CategoryClickListener back into loadCategoryItems, and
 * tapping a tile stores that item's id in selectedId and dismisses the dialog. Book type 22 reads
 * layout images from the designid layout folder, other types from the fancy layout folder.
 */
package ui;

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
import androidx.fragment.app.RowsAndBitmaps;

import app.layoutchange.DesignState;
import app.layoutchange.PaperConfigLoader;
import app.network.ColorProfileUtil;
import app.printpreview.ViewUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import common.LayoutInfo;

import calc.MathUtils;

import imagetarget.ImageViewTarget;

import fenralix.app.R;
import fenralix.app.output.OutputBookPage;

import imagerequest.ImageRequestManager;

public class LayoutChangeDialog extends Dialog {

	public OutputBookPage output = null;
	public Context context;
	public DesignState request;
	/**
	 * Stays empty unless a layout tile is tapped, so an empty value after dismissal means nothing
	 * was picked.
	 */
	public String selectedId = "";
	/**
	 * Starts as originalIndex, may be null, and is updated by CategoryClickListener; a non-null
	 * value marks that category as selected when the tabs are built.
	 */
	public Integer selectedIndex;
	public LinearLayout listLayout;
	public LinearLayout topLayout;
	/**
	 * Replaced by LayoutLoadTask; until then it is an empty LayoutInfo.
	 */
	public LayoutInfo categoryData = new LayoutInfo();
	public int columns = 2;

	public LayoutChangeDialog(Context context, DesignState request, OutputBookPage m, Integer originalIndex) {
		super(context);
		this.context = context;
		this.request = request;
		this.output = m;
		this.output = m;

		selectedIndex = originalIndex;

		if (PageRenderer.getCutlineType(request.designType).equals("slogan")) {
			columns = 1;
		} else {
			columns = 2;
		}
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
		((TextView)this.findViewById(R.id.txtLoading)).setText("출력 레이아웃을 불러오는 중입니다");
		((TextView)this.findViewById(R.id.txtLoading)).setText("레이아웃을 불러오는 중입니다");
		this.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutChangeDialog.this.dismiss();
			}
		});

		this.listLayout = this.findViewById(R.id.layoutList);
		this.topLayout = this.findViewById(R.id.layoutTop);

		new LayoutLoadTask().execute();
	}

	public class LayoutLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... params) {
			// Design type 22 loads categories filtered by the request's thumbnail; other types
			// read the paper configuration for the book type with the fixed code "010".
			if (request.designType == 22) {
				categoryData = DesignXmlLoader.loadLayoutFiltered(context, request.galriLio.thumbnail, false);
			} else {
				PaperConfigLoader paperConfigLoader = new PaperConfigLoader(context, output.bookType, "010");
				categoryData = paperConfigLoader.layoutConfig;
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread after categoryData is set, so the grid is built only from
			// loaded data.
			layoutCheckHandler.sendEmptyMessage(0);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

		}
	}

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
			if (msg.what == 0) {
				// 콘텐츠 출력전 표시숨기기
				LayoutChangeDialog.this.findViewById(R.id.scrollView).setVisibility(View.GONE);
				LayoutChangeDialog.this.findViewById(R.id.dlg_header).setVisibility(View.GONE);

				contentHandler.sendEmptyMessage(1);
			} else if (msg.what == 1) {
				showContentHandler.sendEmptyMessage(0);
				topLayout.removeAllViews();
				listLayout.removeAllViews();
				for (int i = 0; i < categoryData.categories.size(); i++) {
					// A tab is made only for a visible category whose paper codes include the
					// paper size name for the book type; its tag is the category index i, not the
					// tab position.
					if (categoryData.categories.get(i).visible && categoryData.categories.get(i).paperCodes.contains(PageRenderer.getPaperSizeName3(output.bookType))) {
						View v = new View(context);
						LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = layoutInflater.inflate(R.layout.dlg_layout_change_category_item, null);
						TextView tvCategoryName = v.findViewById(R.id.txtCategoryName);
						tvCategoryName = (TextView)ViewUtils.setColorAndFindView("#000000", tvCategoryName, v, R.id.txtCategoryName);
						tvCategoryName.setText(categoryData.categories.get(i).name);

						((RelativeLayout)v.findViewById(R.id.layoutSelect)).setVisibility(View.INVISIBLE);
						topLayout.addView(v);
						v.setTag(Integer.valueOf(i));
						v.setOnClickListener(new CategoryClickListener(LayoutChangeDialog.this));

						// A category is preselected when the frame count equals i + 1, when there
						// are six or more frames and i is 5, when there are no frames and i is 0,
						// or when i equals selectedIndex; for example, three frames select i = 2.
						// Several conditions can match different categories, and each match
						// appends its items to the same grid.
						if (output.frames.size() == i + 1
								|| (output.frames.size() >= 6 && i == 5)
								|| (output.frames.size() == 0 && i == 0)
								|| (selectedIndex != null && i == selectedIndex)) {
							TextView tv = v.findViewById(R.id.txtCategoryName);
							((RelativeLayout)ViewUtils.setColorAndFindView("#f04124", tv, v, R.id.layoutSelect)).setVisibility(View.VISIBLE);
							loadCategoryItems(i);
						}
					}
				}
			} else if (msg.what == 2) {
				LayoutChangeDialog.this.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
				LayoutChangeDialog.this.findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
				LayoutChangeDialog.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				loadingAnimHandler.removeMessages(0);
			}
			return true;
		}
	});

	/**
	 * Appends one category's layout tiles to listLayout without clearing it, so callers clear the
	 * list first when replacing the grid; tiles are sized from screen width, columns and the page
	 * ratio.
	 */
	public void loadCategoryItems(int i) {
		LinearLayout ll = null;
		int WIDTH_PX;

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		WIDTH_PX = ColorProfileUtil.roundDivideOffset(metrics.widthPixels, metrics.density, -60);
		WIDTH_PX = WIDTH_PX / columns;

		String sizes = PageRenderer.getSizeDimensions(output.bookType);
		if (output.bookType == 22) {
			// For book type 22 the size string is the request thumbnail with every "did" removed,
			// and it must still split into two parts on x.
			sizes = request.galriLio.thumbnail.replaceAll("did", "");
		}
		int HEIGHT_PX;
		String[] size = sizes.split("x");

		if (!size[0].equals(size[1])) { // 사각형
			float calc = Float.parseFloat(size[1]);
			HEIGHT_PX = (int)MathUtils.scaleByRatio(size[0], calc, WIDTH_PX);
		} else { // 정사각형
			HEIGHT_PX = WIDTH_PX;
		}


		if (output.bookType == 22) {
			HEIGHT_PX = (int) ((float) WIDTH_PX * (output.getMainHeight() / output.getMainWidth()));
		}

		// Rows are counted per category by k, so with two columns items 0 and 1 share a row and
		// item 2 starts the next.
		for (int k = 0; k < categoryData.categories.get(i).items.size(); k++) {
			if (k % columns == 0) {
				ll = new LinearLayout(context);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				listLayout.addView(ll);
			}
			String imgFileName = categoryData.categories.get(i).items.get(k).fileName;
			ImageView iv = new ImageView(context);

			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			String fileAddr;
			if (output.bookType == 22) {
				fileAddr = StoragePaths.DESIGNID_LAYOUT_DIR;
			} else {
				fileAddr = StoragePaths.FANCY_LAYOUT_DIR;
			}

			// Layout images are decoded from local storage, falling back to the camera placeholder
			// when decoding returns null.
			Bitmap myBitmap = RowsAndBitmaps.decodeFile(new StringBuilder(), fileAddr, imgFileName);
			if (myBitmap != null) {
				iv.setImageBitmap(myBitmap);
			} else {
				CartAndText.setDrawable(context, R.drawable.no_image_camera, iv);
			}

			iv.setTag(R.string.KEY_PARAM_1, i);
			iv.setTag(R.string.KEY_PARAM_2, k);
			// The listener reads the indices back from the tags, so it needs no captured loop
			// variables.
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = (Integer)v.getTag(R.string.KEY_PARAM_1);
					int k = (Integer)v.getTag(R.string.KEY_PARAM_2);
					// The chosen item's id is stored before dismissal so it can be read once the
					// dialog closes.
					selectedId = categoryData.categories.get(i).items.get(k).id;
					LayoutChangeDialog.this.dismiss();
				}
			});

			TableRow.LayoutParams tlp = new TableRow.LayoutParams(
					PageRenderer.dpToPx(context, WIDTH_PX),
					PageRenderer.dpToPx(context, HEIGHT_PX));
			tlp.topMargin = PageRenderer.dpToPx(context, 10);
			// Every tile except the first in its row gets a 10 dp left gap, and each sits in a
			// black frame with 1 pixel margins as a border.
			if (k % columns != 0) {
				tlp.leftMargin = PageRenderer.dpToPx(context, 10);
			}
			RelativeLayout rl = new RelativeLayout(context);
			rl.setBackgroundColor(Color.parseColor("#000000"));
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					PageRenderer.dpToPx(context, WIDTH_PX),
					PageRenderer.dpToPx(context, HEIGHT_PX));
			rlp.setMargins(1, 1, 1, 1);
			rl.addView(iv, rlp);
			ll.addView(rl, tlp);
		}
	}

	/**
	 * Posted while message 1 is being handled, so its message 2 reveals the list only after the
	 * tabs and grid are built.
	 */
	public final Handler showContentHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			contentHandler.sendEmptyMessage(2);
			return false;
		}
	});

	/**
	 * Reloads the loading icon every 100 ms until message 2 of contentHandler removes its pending
	 * message.
	 */
	public Handler loadingAnimHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				ImageViewTarget imageViewTarget = new ImageViewTarget(LayoutChangeDialog.this.findViewById(R.id.imgLoading));
				ImageRequestManager.with(LayoutChangeDialog.this.getContext()).load(R.raw.loading_icon).into(imageViewTarget);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e("LoadingImageHandler", "Cur Image index = " + 0);
			loadingAnimHandler.sendEmptyMessageDelayed(0, 100);
		}
	};
}
