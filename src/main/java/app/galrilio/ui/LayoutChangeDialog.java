/*
 * Lets the user pick a page layout from categories loaded for the book's product type. onCreate
 * sets up the window and starts LayoutLoadTask, which fills categories in the background.
 * widthHandler then waits for listLayout to have a width. categoryHandler hides the list, builds
 * the category tabs and one category's thumbnails, and shows everything again through hideHandler.
 * Tapping a thumbnail stores its file name in selectedName, downloads the file when it is absent
 * or empty, and dismisses the dialog.
 */
package app.galrilio.ui;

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

import util.PathUtil;
import common.LayoutInfo;
import imagerequest.ImageRequestManager;
import imagetarget.ImageViewTarget;
import app.network.ColorProfileUtil;
import app.printpreview.ViewUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import calc.MathUtils;

import java.io.File;

import fenralix.app.R;
import fenralix.app.galrilio.PageLayout;
import fenralix.app.galrilio.GalriLioXmlLoader;

public class LayoutChangeDialog extends Dialog {
	public Context context;
	public PageLayout bookData;
	/**
	 * Stays empty until a thumbnail is tapped, so a dialog closed any other way leaves it "".
	 */
	public String selectedName = "";
	/**
	 * The number of thumbnails per row. addThumbnails uses it for row breaks, tile width and
	 * margins.
	 */
	public int columnCount = 3;
	public LinearLayout listLayout;
	public LinearLayout topLayout;

	/**
	 * Replaced by the loader's result in doInBackground.
	 */
	public LayoutInfo categories = new LayoutInfo();


	public LayoutChangeDialog(Context context, PageLayout book) {
		super(context);		

		this.context = context;
		this.bookData = book;
	}

    /** Called when the dialog is created. */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {        
        super.onCreate(savedInstanceState);
        
        // ########################
        // 다이얼로그 생성 및 화면 설정
        // ########################
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_layout_change);
        setCanceledOnTouchOutside(true);
        
        TextView txtLoading = findViewById(R.id.txtLoading);
        txtLoading.setText("\uc778\ud654\ud3ec\ud1a0\ubd81 \ub808\uc774\uc544\uc6c3\uc744 \ubd88\ub7ec\uc624\ub294 \uc911\uc785\ub2c8\ub2e4");
        
        View view = findViewById(R.id.btnClose);
		view.setOnClickListener (
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {	
					dismiss();
				}
			}
		);

		listLayout = findViewById(R.id.layoutList);
		topLayout = findViewById(R.id.layoutTop);

		LayoutLoadTask task = new LayoutLoadTask();
		task.execute();			
    }   

	public class LayoutLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() { 
			super.onPreExecute();

		}

		@Override
		public Void doInBackground(Void... arg0) {

			GalriLioXmlLoader parser = new GalriLioXmlLoader(context, bookData.productType, "10");
			// The field is assigned on the background thread. The UI reads it only after
			// onPostExecute posts to widthHandler.
			categories = parser.layoutInfo;		

			return null;
		}
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			widthHandler.sendEmptyMessage(0);
		}
	}

	public final Handler widthHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// Polls every 50 ms until listLayout has been laid out with a positive width.
			if (listLayout.getWidth() <= 0) {
				widthHandler.sendEmptyMessageDelayed(0, 50);
			} else {
				categoryHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});
	
	public final Handler categoryHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				findViewById(R.id.scrollView).setVisibility(View.GONE);
				findViewById(R.id.dlg_header).setVisibility(View.GONE);
				// Message 0 hides the list and header, then queues message 1 to build the content.
				categoryHandler.sendEmptyMessage(1);
			} else if (msg.what == 1) {
				// hideHandler is posted before the build. Because the build runs inside this
				// message, the resulting message 2 arrives only after all tabs and thumbnails are
				// added.
				hideHandler.sendEmptyMessage(0);

				topLayout.removeAllViews();
				listLayout.removeAllViews();

				for (int i=0;i<categories.groups.size();i++) {
					// A group is listed only if it is enabled, its type fits the page type
					// ("cover" for 1, "page" for 7), and its sizeSpec contains the book's paper
					// size name.
					if (!categories.groups.get(i).enabled) {
						continue;
					}
					if ((bookData.pageType == 1 && categories.groups.get(i).type.equals("cover")) || 
							(bookData.pageType == 7 && categories.groups.get(i).type.equals("page"))) {										
						if (categories.groups.get(i).sizeSpec.contains(PageRenderer.getPaperSizeName2(bookData.productType)) ) {

							LayoutInflater mInflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View listItem = mInflater.inflate(R.layout.dlg_layout_change_category_item, null);

							TextView nameView = listItem.findViewById(R.id.txtCategoryName);
							nameView = (TextView) ViewUtils.setColorAndFindView("#000000", nameView, listItem, R.id.txtCategoryName);
							nameView.setText(categories.groups.get(i).name);

							RelativeLayout layoutSelect = listItem.findViewById(R.id.layoutSelect);
							layoutSelect.setVisibility(View.INVISIBLE);

							topLayout.addView(listItem);
							// The tag holds the group's index in categories.groups, which the
							// click listener passes to addThumbnails.
							listItem.setTag(i);

							listItem.setOnClickListener(new CategoryItemClickListener(LayoutChangeDialog.this));

							// Preselects the group whose index is one less than the frame count,
							// and also group 5 once there are 6 or more frames. For example, 3
							// frames select group 2.
							if (bookData.imageFrames.size() == i+1 || (bookData.imageFrames.size() >= 6 && i == 5)) {
								nameView = listItem.findViewById(R.id.txtCategoryName);
								layoutSelect = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", nameView, listItem, R.id.layoutSelect);
								layoutSelect.setVisibility(View.VISIBLE);
								addThumbnails(i);
							}
						}							
					}

				}
			} else if (msg.what == 2) {
				findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
				findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				loadingHandler.removeMessages(0);
			}

			return true;
		}
	});
	
	public final Handler hideHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {			
			categoryHandler.sendEmptyMessage(2);
			return false;
		}
	});    

	public void addThumbnails(int currentCategory) {
		
		LinearLayout addLayout = null;
		

		for (int i=0;i<categories.groups.get(currentCategory).layouts.size();i++) {			
			
			// A new horizontal row starts every columnCount items. With 7 layouts and 3 columns,
			// rows begin at items 0, 3 and 6.
			if (i % columnCount == 0) {
				addLayout = new LinearLayout(context);
				addLayout.setOrientation(LinearLayout.HORIZONTAL);
				listLayout.addView(addLayout);
			}

			String lname = categories.groups.get(currentCategory).layouts.get(i).thumbnail;
			ImageView img = new ImageView(context);

			Bitmap bitmap = RowsAndBitmaps.decodeFile(WeekdaysAndRows.setScaleTypeAndNewBuilder(img, ImageView.ScaleType.FIT_XY), 
					StoragePaths.galrilioV2LayoutPath, lname);
			// When the stored thumbnail cannot be decoded, a placeholder drawable is shown
			// instead.
			if (bitmap != null) {
				img.setImageBitmap(bitmap);
			} else {
				CartAndText.setDrawable(context, R.drawable.no_image_camera, img);
			}			

			// Category and index travel in the view's tags, so the shared click code reads them
			// from the tapped view.
			img.setTag(R.string.KEY_PARAM_1, currentCategory);
			img.setTag(R.string.KEY_PARAM_2, i);

			img.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View view) {
					int cate = (Integer)view.getTag(R.string.KEY_PARAM_1);
					int index = (Integer)view.getTag(R.string.KEY_PARAM_2);

					selectedName = categories.groups.get(cate).layouts.get(index).fileName;

					String LayoutPath = StoragePaths.galrilioV2LayoutPath + selectedName;
					boolean expired = false;
					
					File fin = new File(LayoutPath);
					// The layout file counts as present only if it exists and is non-empty.
					// Otherwise it is downloaded on a new thread and the dialog closes after the
					// download call returns.
					if (fin.exists() && fin.length() != 0) {
						
					} else {
						expired = true;
					}

					if (expired == true) {	
						new Thread (new Runnable() {
							@Override
							public void run() {
								StringBuilder builder = new StringBuilder();
								UrlAndDownload.appendTwo(context, builder, "https://files.example/", "download/galrilio_v2/layout/");
								String url = builder.append(selectedName).toString();

								PathUtil.downloadTo(new StringBuilder().append(StoragePaths.galrilioV2LayoutPath), selectedName, url);
								dismiss();
							}
						}).start();
					} else {
						dismiss();
					}
				}
			});

			DisplayMetrics disp = new DisplayMetrics();	
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(disp);

			// 이미지의 상하좌우 여백
			int imgMargin = 2;

			// Width comes from display metrics, not from listLayout, and is split across the
			// columns. Height starts at half the width.
			int width = ColorProfileUtil.roundDivideOffset(disp.widthPixels, disp.density, -60)/columnCount;
			int height = width/2;

			// 페이지 비율에 따른 높이 조절
			String size = PageRenderer.getPaperSizeName2(bookData.productType);		
			String[] sizes = size.split("x");				
			// When the paper size's two parts differ, the height is rescaled by the size ratio.
			// Square sizes keep width / 2.
			if (!sizes[0].equals(sizes[1])) {
				float div = Float.parseFloat(sizes[1]);
				height = (int)MathUtils.scaleByRatio(sizes[0], div, height);
			}

			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();		
			layoutParams.width = PageRenderer.dpToPx(context, width);
			layoutParams.height = PageRenderer.dpToPx(context, height);

			// 오른쪽 여백 생성
			if (i % columnCount != columnCount-1) {
				layoutParams.rightMargin = PageRenderer.dpToPx(context,10);
			}

			// 아래쪽 여백 생성
			if (i/columnCount != (categories.groups.get(currentCategory).layouts.size()/columnCount) &&
					((i/columnCount+1) != categories.groups.get(currentCategory).layouts.size()/columnCount ||
					(categories.groups.get(currentCategory).layouts.size()%columnCount) != 0)) {
				layoutParams.bottomMargin = PageRenderer.dpToPx(context, 10);
			} else {
				layoutParams.bottomMargin = PageRenderer.dpToPx(context,0);
			}

			RelativeLayout layout = new RelativeLayout(context);
			layout.setBackgroundColor(Color.parseColor("#dddddd"));

			// The image is inset by imgMargin dp on each side, so the grey box shows as a 2 dp
			// border.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					PageRenderer.dpToPx(context,width-imgMargin*2), PageRenderer.dpToPx(context,height-imgMargin*2));
			params.setMargins(PageRenderer.dpToPx(context,imgMargin), PageRenderer.dpToPx(context,imgMargin), PageRenderer.dpToPx(context,imgMargin), PageRenderer.dpToPx(context,imgMargin));

			img.setScaleType(ImageView.ScaleType.FIT_XY);
			layout.addView(img, params);

			addLayout.addView(layout, layoutParams);

		}			

	}
		
	/**
	 * Reloads the loading animation every 100 ms until categoryHandler's message 2 removes its
	 * pending message.
	 */
	public Handler loadingHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			try {			
				ImageViewTarget imageViewTarget = new ImageViewTarget(findViewById(R.id.imgLoading));
				ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(imageViewTarget);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e("LoadingImageHandler", "Cur Image index = 0");
			
			loadingHandler.sendEmptyMessageDelayed(0, 100);
		}
	};

	@Override
	public void onBackPressed() {
		dismiss();
	}
}
