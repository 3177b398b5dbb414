/*
 * Shows a dialog for choosing a page layout. It loads layout groups in the background, then builds
 * one tab for each group that is displayed and matches the book's paper size, and fills a
 * scrolling grid with thumbnails of the chosen group. Tapping a thumbnail stores that item's xml
 * key in selectedKey and dismisses the dialog; closing it any other way leaves selectedKey empty.
 * Control runs through handlers in order. The task's completion triggers handleLoadedHandler,
 * which waits for the list to have a width. renderHandler then handles steps 0, 1 and 2: hide the
 * content, build the tabs, reveal the content.
 */
package app.layoutchange;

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

import common.LayoutInfo;

import imagerequest.ImageRequestManager;

import imagetarget.ImageViewTarget;

import app.network.ColorProfileUtil;

import app.printpreview.ViewUtils;

import fenralix.app.R;
import fenralix.app.output.OutputBookPage;

import app.render.PageRenderer;
import app.render.StoragePaths;

import ui.DesignXmlLoader;

import calc.MathUtils;

public class LayoutChangeDialog extends Dialog {
	public DesignState designState;
	public OutputBookPage outputDesign;
	public String selectedKey ="";
	public Context context;
	public LinearLayout list;
	public LinearLayout topLayout;
	public Integer selectedCategory;
	/**
	 * Thumbnails per row: the constructor sets 1 for the slogan cutline type and 2 otherwise.
	 */
	public int columns = 2;

	public LayoutChangeDialog(Context context, DesignState designState,
			OutputBookPage outputDesign, Integer selectedCategory) {
		super(context);
		this.context = context;
		this.outputDesign = outputDesign;
		this.designState= designState;
		this.outputDesign = outputDesign;
		this.selectedCategory = selectedCategory;
		if (PageRenderer.getCutlineType(designState.designType).equals("slogan")) {
			this.columns = 1;
		} else {
			this.columns = 2;
		}
	}

	/**
	 * LoadLayoutTask replaces this in the background, and the main-thread handlers read it after
	 * loading completes.
	 */
	public LayoutInfo designData = new LayoutInfo();

	public class LoadLayoutTask extends
			AsyncTask<Void, Void, Void> {
		@Override
		public Void doInBackground(Void... params) {

			// Type 22 loads layouts filtered by the book's thumbnail value. Other types read the
			// layout config of a paper config loader built for the book type with a fixed code
			// argument.
			if (designState.designType == 22) {
				designData = DesignXmlLoader.loadLayoutFiltered(
						context, designState.galriLio.thumbnail, false);
			} else {
				PaperConfigLoader loader = new PaperConfigLoader(
						context, outputDesign.bookType, "010");
				designData = loader.layoutConfig;
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Starts the handler chain that renders the loaded groups.
			handleLoadedHandler.sendEmptyMessage(0);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
	}

	@Override
	public void onBackPressed() {
		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_portrait_layout_change);
		setCanceledOnTouchOutside(true);
		
		((TextView) findViewById(R.id.txtLoading)).setText("출력 레이아웃을 불러오는 중입니다");
		((TextView) findViewById(R.id.txtLoading)).setText("레이아웃을 불러오는 중입니다");
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		// Both containers must be assigned before the task starts, because its completion path
		// reads the list's width and fills both.
		this.list = findViewById(R.id.layoutList);
		this.topLayout = findViewById(R.id.layoutTop);

		(new LoadLayoutTask()).execute();

	}

	// Waits until the list has been laid out before rendering the categories.
	public final Handler handleLoadedHandler = new Handler(
			new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// The list has no width until its first layout pass. This polls every 50 ms
					// until it does and only then starts rendering.
					if (list.getWidth() <= 0) {
						handleLoadedHandler.sendEmptyMessageDelayed(0, 50);
					} else {
						renderHandler.sendEmptyMessage(0);
					}
					return true;
				}
			});

	// 0: hide content, 1: build the category tabs, 2: show content.
	public final Handler renderHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Step 0 hides the scroll view and header, then queues step 1.
			if (msg.what == 0) {
				findViewById(R.id.scrollView).setVisibility(View.GONE);
				findViewById(R.id.dlg_header).setVisibility(View.GONE);
				renderHandler.sendEmptyMessage(1);
			} else if (msg.what == 1) {

				// Step 2 is queued through another handler, so the content is revealed only after
				// this step has built every tab.
				showContentHandler.sendEmptyMessage(0);

				topLayout.removeAllViews();
				list.removeAllViews();
				for (int i = 0; i < designData.groups.size(); i++) {
					// A group becomes a tab only when it is flagged for display and its sizeFilter
					// contains the paper-size name of the current book type.
					if (designData.groups.get(i).display == true && designData.groups.get(i).sizeFilter.contains(PageRenderer.getPaperSizeName3(outputDesign.bookType))) {
						View cell = new View(context);
						LayoutInflater mInflater = (LayoutInflater) context
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						cell = mInflater.inflate(
								R.layout.dlg_layout_change_category_item, null);
						((TextView) ViewUtils.setColorAndFindView("#000000",
								cell
										.findViewById(R.id.txtCategoryName),
								cell, R.id.txtCategoryName))
								.setText(designData.groups.get(i).name);
						// The tag is the index into designData.groups, not the tab position,
						// so it can differ from the child index when earlier categories are
						// skipped.
						final int ii = i;
						cell.findViewById(R.id.layoutSelect).setVisibility(
								View.INVISIBLE);
						topLayout.addView(cell);
						cell.setTag(ii);
						cell.setOnClickListener(new CategoryClickListener(
								LayoutChangeDialog.this));

						// A tab is preselected and its thumbnails shown when its group index
						// equals the frame count minus one, when there are six or more frames and
						// the index is 5, when there are no frames and the index is 0, or when it
						// equals selectedCategory. For example, with 3 frames group 2 is chosen.
						// Each matching tab calls showCategory, which appends to the list.
						if (outputDesign.frames.size() == ii + 1
								|| (outputDesign.frames.size() >= 6 && ii == 5)
								|| (outputDesign.frames.size() == 0 && ii == 0)
								|| ii == LayoutChangeDialog.this.selectedCategory) {
							((RelativeLayout) ViewUtils.setColorAndFindView(
									"#f04124",
									cell
											.findViewById(R.id.txtCategoryName),
									cell, R.id.layoutSelect))
									.setVisibility(View.VISIBLE);
							showCategory(ii);
						}
					}
				}
			} else if (msg.what == 2) {
				// Step 2 reveals the content, hides the loading overlay, and cancels the pending
				// loading-animation message.
				findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
				findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);

				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				loadingHandler.removeMessages(0);
			}
			return true;
		}
	});

	public void showCategory(int category) {

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager mgr = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mgr.getDefaultDisplay().getMetrics(metrics);

		int screenWidth = metrics.widthPixels;
		// Cell width is the helper's result from the screen pixels, the density and -60, divided
		// by the number of columns, so two columns each get half.
		int width = ColorProfileUtil.roundDivideOffset(screenWidth, metrics.density, -60) / columns;

		String size = PageRenderer.getSizeDimensions(outputDesign.bookType);
		// For type 22 the size comes from the thumbnail with every "did" removed. Either source is
		// split on "x", and both parts are used, so a string without an "x" fails on the second
		// part.
		if (outputDesign.bookType == 22) {
			size = designState.galriLio.thumbnail
					.replaceAll("did", "");
		}

		String splitSize[] = size.split("x");
		int itemHeight;
		// A non-square size gets its height from the helper using the width part, the height and
		// the cell width. A square size keeps the cell square.
		if (!splitSize[0].equals(splitSize[1])) {
			float bookHeight = Float.parseFloat(splitSize[1]);
			itemHeight = (int) MathUtils.scaleByRatio(splitSize[0], bookHeight, width);
		} else {
			itemHeight = width;
		}
		// For type 22 the height becomes the main height-to-width ratio times the cell width. For
		// example, a 300 by 600 main area with a cell width of 150 gives 300.
		if (outputDesign.bookType == 22) {
			itemHeight = (int) (outputDesign.getMainHeight()
					/ outputDesign.getMainWidth() * width);
		}

		LinearLayout layoutView = null;
		for (int i = 0; i < designData.groups.get(category).items.size(); i++) {

			// A new horizontal row starts at every multiple of columns: with 2 columns, items 0
			// and 1 share a row and items 2 and 3 share the next. Item 0 always creates a row, so
			// layoutView is never null when it is used.
			if (i % columns == 0) {
				layoutView = new LinearLayout(context);
				layoutView.setOrientation(LinearLayout.HORIZONTAL);
				list.addView(layoutView);
			}
			String name = designData.groups.get(category).items.get(i)
					.thumb;

			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			Bitmap bmp = null;
			// Type 22 thumbnails are decoded from the design-id layout folder and others from the
			// output layout folder. If decoding returns null, a placeholder drawable is shown
			// instead.
			if (outputDesign.bookType == 22) {
				bmp = RowsAndBitmaps.decodeFile(new StringBuilder(),
						StoragePaths.designIdLayoutPath, name);
			} else {
				bmp = RowsAndBitmaps.decodeFile(new StringBuilder(),
						StoragePaths.outputLayoutPath, name);
			}
			if (bmp != null) {
				image.setImageBitmap(bmp);
			} else {
				CartAndText.setDrawable(context,
						R.drawable.no_image_camera, image);
			}
			// The group and item indices are stored as tags, so the click handler can find the
			// item's xml key.
			image.setTag(R.string.KEY_PARAM_1, category);
			image.setTag(R.string.KEY_PARAM_2, i);

			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int category = (Integer) v.getTag(R.string.KEY_PARAM_1);
					int number = (Integer) v.getTag(R.string.KEY_PARAM_2);
					selectedKey = designData.groups.get(category).items
							.get(number).xml;
					LayoutChangeDialog.this.dismiss();
				}
			});

			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
					PageRenderer.dpToPx(context, width),
					PageRenderer.dpToPx(context, itemHeight));
			layoutParams.topMargin = PageRenderer.dpToPx(context, 10);
			// Only cells after the first in a row get a left gap, so each row starts flush.
			if (i % columns != 0) {
				layoutParams.leftMargin = PageRenderer
						.dpToPx(context, 10);
			}

			// The black background shows through the image's 1-pixel margins as a thin border.
			RelativeLayout margin = new RelativeLayout(context);
			margin.setBackgroundColor(Color.parseColor("#000000"));

			RelativeLayout.LayoutParams layoutMargin = new RelativeLayout.LayoutParams(
					PageRenderer.dpToPx(context, width),
					PageRenderer.dpToPx(context, itemHeight));
			layoutMargin.setMargins(1, 1, 1, 1);

			margin.addView(image, layoutMargin);

			layoutView.addView(margin, layoutParams);

		}

	}


	/**
	 * Forwards to step 2 of renderHandler, adding one message hop so the reveal runs after the
	 * current step.
	 */
	public final Handler showContentHandler = new Handler(
			new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					renderHandler.sendEmptyMessage(2);
					return false;
				}
			});
	/**
	 * Each message reloads the animated loading image into imgLoading and schedules itself again
	 * 100 ms later. This repeats until step 2 removes the pending message.
	 */
	public Handler loadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				ImageViewTarget target = new ImageViewTarget(
						((ImageView) LayoutChangeDialog.this
								.findViewById(R.id.imgLoading)));
				ImageRequestManager.from(LayoutChangeDialog.this.getContext())
						.load(R.raw.loading_icon)
						.into(target);

			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.e("LoadingImageHandler", "Cur Image index = " + 0);
			loadingHandler.sendEmptyMessageDelayed(0, 100);
		}
	};

}
