/*
 * Runs the mask editing screen: it loads the mask page and its background image, lays out one
 * tappable frame view per photo slot over a scaled preview, and re-renders that preview off the
 * main thread after every change. Photos are chosen and edited in other activities. Their results
 * come back through onActivityResult and are stored in maskInfo.selectedItems at selectedIndex, a
 * list kept parallel to maskData.frames by index. LoadMaskTask must finish before the buttons are
 * wired and refreshLayout builds the frame views. Saving checks that every frame is filled, writes
 * the cart rows and stores a PNG thumbnail.
 */
package fenralix.app.mask;

import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.RowsAndBitmaps;
import androidx.lifecycle.NodeAndFile;

import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.OkMessageDialog;

import util.PathUtil;

import mask.CartRedirectListener;
import mask.MaskGuideDialog;

import util.ContentValuesHelper;
import measure.MeasureFormatter;


import app.model.BookmarkStore;
import app.model.OrderItem;

import app.print.PhotoInfo;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.cart.CartStore;

import app.network.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.PhotoEditActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

/**
 * Acts as the click listener for the bottom menu buttons, which are attached only once
 * LoadMaskTask has finished loading.
 */
public class MaskEditActivity extends FenralixBaseActivity implements View.OnClickListener
{
	/**
	 * Read by SaveMaskTask when it updates an existing cart row; it goes through
	 * PageRenderer.sanitizeSettings before its fields are written.
	 */
	public static OrderItem orderItem;
	/**
	 * Static page model shared by the tasks below: its frames hold each photo slot's x, y, width
	 * and height in design units, and it also carries the icon nodes and the saved item data.
	 * LoadMaskTask replaces it when editing from the cart, and LoadLayoutTask refills it in place.
	 */
	public static MaskPage maskData;
	public ImageView previewView;
	public RelativeLayout frameLayout;
	/**
	 * Comes from the "maskinfo" intent extra. Its selectedItems index matches maskData.frames, and
	 * an empty frame is shown by a null entry or by an index past the end of the list.
	 */
	public MaskData maskInfo;
	/**
	 * Caret-separated editor values from MaskXmlLoader.findEditorPoint. refreshLayout sets it, and
	 * both renderers read it, so refreshLayout has to run before the first preview render.
	 */
	public String maskSpec;
	/**
	 * Background image file name under StoragePaths.maskDownloadPath, set in LoadMaskTask and
	 * passed to both renderers.
	 */
	public String fileName;
	public boolean fromCart;
	/**
	 * Zero means the mask has no cart entry yet. It is seeded from maskInfo.timestamp when opened
	 * from the cart and replaced by the index that SaveMaskTask produces.
	 */
	public long cartIdx = 0;
	/**
	 * Preview pixels per design unit, derived in refreshLayout.
	 */
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	/**
	 * -1 means no frame is selected. itemSelected records whether the frame at selectedIndex
	 * currently shows the highlighted border, so that a second tap on it can clear the selection.
	 */
	public int selectedIndex = -1;
	public boolean itemSelected = false;
	/**
	 * Design-unit gap that refreshLayout uses in place of one margin, chosen by whether the frame
	 * is "L"; it is also passed to renderMaskPage.
	 */
	public float gapSize = 30;


	/**
	 * Attached to every frame view. Tapping an empty frame opens the photo picker for that frame,
	 * but only when the tap left the frame selected. A second tap on the same frame toggles
	 * selectedIndex back to -1, so the picker does not open.
	 */
	public View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// refreshLayout stores the frame index as an Integer tag, so the unboxing cast holds.
			int index = (Integer) v.getTag();

			highlightItem(MaskEditActivity.this, index);

			// The size check comes first so that get() is never called past the end of the list.
			if(index >= maskInfo.selectedItems.size()
					|| maskInfo.selectedItems.get(index) == null)
			{
				if(maskData.frames != null)
				{
					// 사진이 없으면서 + 선택된 사진있는경우
					if(selectedIndex != -1)
					{
						// The result is split on '^'. Fields 4 and 5 are parsed and formatted with
						// the factor 25.4 into the size string that PageRenderer receives.
						String sizeData = MaskXmlLoader.findEditorPoint(MaskEditActivity.this, maskInfo.background, maskInfo.frame);
						// split takes a regular expression, so the caret is escaped; a bare caret
						// would match only the start of the string.
						String[] a = sizeData.split("\\^");

						float A = Float.parseFloat(a[4]); // 사진영역의
						float C = Float.parseFloat(a[5]); // sizeY
						float B = Float.parseFloat(a[2]); // 밀푀영역 magrinX(left+rigth)
						float D = Float.parseFloat(a[3]); // 밀푀영역 magrinY(top+bottom)

						StringBuilder sizeBuf = new StringBuilder();
						MeasureFormatter.appendWithSeparator(A, 25.4, sizeBuf, "x");
						String sizeStr2 = MeasureFormatter.toSizeString(C, 25.4, sizeBuf);

						float deviceWidth = maskData.getWidth(); // 도안의 너비
						float deviceHeight = maskData.getHeight(); // 도안의 세로
						float cropWidth = maskData.frames.get(selectedIndex).width; // 도안의 사진영역 너비
						float cropHeight = maskData.frames.get(selectedIndex).height; // 도안의 사진영역 세로

                        // The two minimum pixel sizes come from PageRenderer using 150 and this
                        // frame's width or height. The picker receives them with ALLOW_LOW set to
                        // false.
                        int minWidth = PageRenderer.computeScaledWidth(150, deviceWidth, deviceHeight, sizeStr2, cropWidth, sizeStr2);
                        int minHeight = PageRenderer.computeScaledHeight(150, deviceWidth, deviceHeight, sizeStr2, cropHeight, sizeStr2);

						// 사진 다시가져와 선택
						BookmarkStore.bookmarks.clear();
						Intent nextIntent = new Intent(MaskEditActivity.this, SelectMainActivity.class);
						nextIntent.putExtra("IMG_COUNT", 1);
						nextIntent.putExtra("CHANGE_PHOTO", true);
						nextIntent.putExtra("MIN_WIDTH", minWidth);
						nextIntent.putExtra("MIN_HEIGHT", minHeight);
						nextIntent.putExtra("ALLOW_LOW", false);
						// Request code 11 returns to onActivityResult, which writes the picked
						// photo at selectedIndex, so the selection must still be set when the
						// result arrives.
						MaskEditActivity.this.startActivityForResult(nextIntent, 11);
						MaskEditActivity.this.hidePhotoPopup();
					}
				}
			}
		}

	};

	/**
	 * Walks every child of frameLayout, highlights the one at selectedIndex and resets the others.
	 * The same index alternates between states on each call. For example, tapping frame 2 with
	 * nothing selected sets selectedIndex to 2 and highlights it; tapping 2 again restores the
	 * plain border and sets selectedIndex to -1. Calling it with -1 clears the highlight on every
	 * child.
	 */
	public static void highlightItem(MaskEditActivity activity, int index)
	{
		// A different index, or none selected before, starts with itemSelected false so that the
		// loop highlights the new frame.
		if(index != activity.selectedIndex || activity.selectedIndex == -1)
		{
			activity.itemSelected = false;
			activity.selectedIndex = index;
		}
		// 선택된곳 선택하기
		for(int i = 0; i < activity.frameLayout.getChildCount(); i++)
		{
			if(i == activity.selectedIndex)
			{
				if(!activity.itemSelected)
				{
					activity.frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
					activity.itemSelected = true;
				}
				else
				{
					activity.frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
					activity.itemSelected = false;
					activity.selectedIndex = -1;
				}
			}
			else
			{
				activity.frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
			}
		}
	}

	/**
	 * Fits the design's aspect ratio into the free screen area and sizes the reFrame container to
	 * match. It then rebuilds one ImageView per frame at its scaled position. Every call clears
	 * the selection and replaces the frame views.
	 */
	public final void refreshLayout()
	{
		selectedIndex = -1;

		// 레이아웃정보
		String layoutDesc = maskInfo.overlayPath + " / " + maskInfo.iconImage + " " + maskInfo.frame + " " + maskInfo.bgImage;
		TextView txtOption = this.findViewById(R.id.txtOption);
		txtOption.setText(layoutDesc);

		TextView txtPrice = this.findViewById(R.id.txtPrice);
		txtPrice.setText(String.format("%,d", maskInfo.price)+"원");

		// Free area: the screen width less 48dp, and the screen height less the status bar, 180dp
		// and 48dp.
		float totalW = AppUtils.getScreenWidth(this) - AppUtils.dipToPx(this, 48);
		float totalH = AppUtils.getScreenHeight(this) - AppUtils.getStatusBarHeight(this) - AppUtils.dipToPx(this, 180) - AppUtils.dipToPx(this, 48);

		maskSpec = MaskXmlLoader.findEditorPoint(this, maskInfo.background, maskInfo.frame);
		String[] a = maskSpec.split("\\^");

		float A = Float.parseFloat(a[4]); // 사진영역의
		float C = Float.parseFloat(a[1]); // sizeY
		// For frame "L", B is gapSize and D is field 2. Otherwise B is field 0 minus fields 2 and
		// 4, and D is gapSize. Either way the design width is A + D + B.
		float B = (maskInfo.frame.equals("L")) ? gapSize : Float.parseFloat(a[0]) - Float.parseFloat(a[2]) - Float.parseFloat(a[4]);
		float D = (maskInfo.frame.equals("L")) ? Float.parseFloat(a[2]) : gapSize;
		float deviceWidth = A + D + B;
		float deviceHeight = C;

		float heightRatio = deviceHeight / deviceWidth; // 비율

		// When the free box is taller in proportion than the design, the height shrinks; otherwise
		// the width does. For example, a box of 1000x1500 px and a design of 200x100 give a ratio
		// of 0.5, so totalH becomes 500.
		if(totalH / totalW > heightRatio)
		{
			totalH = totalW * heightRatio; // 기기프리뷰 세로
		}
		else
		{
			totalW = totalH / heightRatio; // 기기프리뷰 너비
		}

		// Because one side was fitted to the other, the two scales come out equal, 5 each in that
		// example.
		scaleX = totalW / deviceWidth; // 도안 -> 기기위비율
		scaleY = totalH / deviceHeight;

		// Frames are offset by D horizontally and by field 3 vertically, and the photo area is
		// fields 4 and 5 scaled to pixels.
		float marginX = D * scaleX; // 여백
		float marginY = Float.parseFloat(a[3]) * scaleY;

		float pageWidth = Float.parseFloat(a[4]) * scaleX; // 크롭전의 사진영역 너비
		float pageHeight = Float.parseFloat(a[5]) * scaleY;

		// 레이아웃 부피
		RelativeLayout rel = this.findViewById(R.id.reFrame);
		RelativeLayout.LayoutParams reParam = (RelativeLayout.LayoutParams) rel.getLayoutParams();
		reParam.width = (int) totalW;
		reParam.height = (int) totalH;
		rel.setLayoutParams(reParam);

		// 앨범틀 추가
		frameLayout.removeAllViews();

		// Each frame's position and size are fractions of the page size mapped onto the photo
		// area. For example, x 50 and width 100 on a page 200 wide, with pageWidth 400, give
		// frameX 100 + marginX and frameWidth 200.
		for(int i = 0; i < maskData.frames.size(); i++)
		{
			MaskPage.BoundsInfo item = maskData.frames.get(i);
			float frameWidth = item.width / maskData.getWidth() * pageWidth;
			float frameHeight = item.height / maskData.getHeight() * pageHeight;
			float frameX = item.x / maskData.getWidth() * pageWidth + marginX;
			float frameY = item.y / maskData.getHeight() * pageHeight + marginY;
			// 이미지박스
			ImageView imageItem = new ImageView(this);
			// The view is added before its layout params are read, because RelativeLayout.addView
			// supplies default RelativeLayout.LayoutParams for a child that has none.
			frameLayout.addView(imageItem);
			RelativeLayout.LayoutParams pageParam = (RelativeLayout.LayoutParams) imageItem.getLayoutParams();
			pageParam.width = (int) frameWidth;
			pageParam.height = (int) frameHeight;
			pageParam.leftMargin = (int) frameX;
			pageParam.topMargin = (int) frameY;
			imageItem.setLayoutParams(pageParam);
			// removeAllViews above leaves only frame views, so the child position used by
			// highlightItem equals this tag and the frame index.
			imageItem.setTag(i);
			imageItem.setOnClickListener(itemClickListener);
		}
	}

	//결과값 가져오기
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker or editor leaves the photos and selection untouched.
		if(resultCode != RESULT_OK) return;

		switch(requestCode)
		{
			case 11: // 이미지선택
			{
				PhotoInfo item = (PhotoInfo) data.getSerializableExtra("SelFile");

				if(item != null)
				{
					item.updateRotationAndSize();
					// Normalises rotation and size, then fits the crop rectangle to the selected
					// frame's design width and height.
					item.computeCropRect(maskData.frames.get(selectedIndex).width, maskData.frames.get(selectedIndex).height);

					// set() requires the slot to already exist, so missing slots up to
					// selectedIndex are added as null first.
					while(maskInfo.selectedItems.size() <= selectedIndex) maskInfo.selectedItems.add(null);
					maskInfo.selectedItems.set(selectedIndex, item);

					// A new task instance is used every time, because an AsyncTask can run only
					// once.
					new RenderPreviewTask().execute();
				}
				break;
			}
			case 10: // 이미지 편집
			{
				PhotoInfo item = (PhotoInfo) data.getSerializableExtra("key_param1");

				if(item != null)
				{
					// The edit request is launched only for a slot that already holds a photo, so
					// set() has a position to replace.
					maskInfo.selectedItems.set(selectedIndex, item);
					new RenderPreviewTask().execute();
				}

				break;
			}
		}
	}

	/**
	 * Asks for confirmation before leaving. From the cart it returns to CartActivity; otherwise it
	 * reopens MaskSelectImageActivity for the same product.
	 */
	@Override
	public void onBackPressed()
	{
		String msg = "편집을 취소하시겠습니까?";

		if(fromCart) msg = "편집을 취소하고\n장바구니로 이동하시겠습니까?";

		LabeledConfirmDialog dialog = new LabeledConfirmDialog(this, msg, "예", "아니오");
		dialog.show();
		// The listener is attached after show(), but it reads confirmed only when the dialog
		// closes.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface e)
			{
				LabeledConfirmDialog dialog2 = (LabeledConfirmDialog) e;

				if(dialog2.confirmed)
				{
					if(fromCart)
					{
						Intent nextIntent = new Intent(MaskEditActivity.this, CartActivity.class);
						startActivity(nextIntent);
						MaskEditActivity.this.finish();
						// Passing 0 for both animations removes the transition when the screen is
						// swapped.
						MaskEditActivity.this.overridePendingTransition(0, 0);
					}
					else
					{
						Intent nextIntent = new Intent(MaskEditActivity.this, MaskSelectImageActivity.class);
						// Builds the same product code that LoadMaskTask hands to parseCode. For
						// example, background "B1", frame "L" and icon "I2" give
						// "makemask_B1^L^I2".
						nextIntent.putExtra("ProductCode", String.format("makemask_%s^%s^%s", maskInfo.background, maskInfo.frame, maskInfo.icon));
						startActivity(nextIntent);
						MaskEditActivity.this.finish();
						MaskEditActivity.this.overridePendingTransition(0, 0);
						BookmarkStore.bookmarks.clear();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btnBack:
				onBackPressed();
				break;
			case R.id.layoutChangeMenu: // 레이어아웃변경
				// Opens the layout chooser once the layout list has been loaded off the main
				// thread.
				new LayoutChooserTask("layout").execute(); // LayoutChooserTask
				hidePhotoPopup();
				break;
			case R.id.imageSave: // 저장버튼
			// Both save controls go through validateAndSave, so neither can save with empty
			// frames.
			case R.id.btnNext:
				validateAndSave();
				break;
			case R.id.layoutPhotoChangeMenu: // 사진변경 POPUP
			{
				// Toggles the photo popup and swaps its menu icon to match.
				if(findViewById(R.id.layoutPhotoPopup).getVisibility() == View.VISIBLE)
				{
					findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
					((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.bottom_photo2);
				}
				else
				{
					findViewById(R.id.layoutPhotoPopup).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.bottom_close2);
				}

				break;
			}
			case R.id.layoutPhotoChange: // 사진교체(선택)
			{
				if(maskData.frames == null) return;

				// A mask with a single frame needs no tap to select it.
				if(maskData.frames.size() == 1)
				{
					selectedIndex = 0;
				}
				else if(selectedIndex < 0 || selectedIndex > maskData.frames.size())
				{
					Toast toast = Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}

				// 밀푀판 사진교체
				String sizeData = MaskXmlLoader.findEditorPoint(this, maskInfo.background, maskInfo.frame);
				String[] a = sizeData.split("\\^");

				float A = Float.parseFloat(a[4]); // 사진영역의
				float C = Float.parseFloat(a[5]); // sizeY
				float B = Float.parseFloat(a[2]); // 밀푀영역 magrinX(left+rigth)
				float D = Float.parseFloat(a[3]); // 밀푀영역 magrinY(top+bottom)

				StringBuilder sizeBuf = new StringBuilder();
				MeasureFormatter.appendWithSeparator(A, 25.4, sizeBuf, "x");
				String sizeStr2 = MeasureFormatter.toSizeString(C, 25.4, sizeBuf);

				float deviceWidth = maskData.getWidth(); // 도안의 너비
				float deviceHeight = maskData.getHeight(); // 도안의 세로
				float cropWidth = maskData.frames.get(selectedIndex).width; // 도안의 사진영역 너비
				float cropHeight = maskData.frames.get(selectedIndex).height; // 도안의 사진영역 세로

                int minWidth = PageRenderer.computeScaledWidth(150, deviceWidth, deviceHeight, sizeStr2, cropWidth, sizeStr2);
                int minHeight = PageRenderer.computeScaledHeight(150, deviceWidth, deviceHeight, sizeStr2, cropHeight, sizeStr2);

				// 사진 다시가져와 선택
				BookmarkStore.bookmarks.clear();
				Intent nextIntent = new Intent(MaskEditActivity.this, SelectMainActivity.class);
				nextIntent.putExtra("IMG_COUNT", 1);
				nextIntent.putExtra("CHANGE_PHOTO", true);
				nextIntent.putExtra("MIN_WIDTH", minWidth);
				nextIntent.putExtra("MIN_HEIGHT", minHeight);
				nextIntent.putExtra("ALLOW_LOW", false);
				this.startActivityForResult(nextIntent, 11);
				hidePhotoPopup();
				break;
			}

			case R.id.layoutPhotoEdit: // 사진편집(면선택)
			{
				if(maskData.frames == null) return;

				if(maskData.frames.size() == 1)
				{
					selectedIndex = 0;
				}
				else if(selectedIndex < 0 || selectedIndex > maskData.frames.size())
				{
					Toast toast = Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT);
					toast.show();
					return;
				}

				// The editor opens only for a filled slot; it receives the PhotoInfo as
				// "key_param1" and returns it under request code 10.
				if(maskInfo.selectedItems.size() > selectedIndex && maskInfo.selectedItems.get(selectedIndex) != null)
				{
					String sizeData = MaskXmlLoader.findEditorPoint(this, maskInfo.background, maskInfo.frame);
					String[] a = sizeData.split("\\^");

					float A = Float.parseFloat(a[4]); // 사진영역의
					float C = Float.parseFloat(a[5]); // sizeY
					float B = Float.parseFloat(a[2]); // 밀푀영역 magrinX(left+rigth)
					float D = Float.parseFloat(a[3]); // 밀푀영역 magrinY(top+bottom)

					StringBuilder sizeBuf = new StringBuilder();
					MeasureFormatter.appendWithSeparator(A, 25.4, sizeBuf, "x");
					String sizeStr2 = MeasureFormatter.toSizeString(C, 25.4, sizeBuf);

					float deviceWidth = maskData.getWidth(); // 도안의 너비
					float deviceHeight = maskData.getHeight(); // 도안의 세로
					float cropWidth = maskData.frames.get(selectedIndex).width; // 도안의 사진영역 너비
					float cropHeight = maskData.frames.get(selectedIndex).height; // 도안의 사진영역 세로

                    int minWidth = PageRenderer.computeScaledWidth(150, deviceWidth, deviceHeight, sizeStr2, cropWidth, sizeStr2);
                    int minHeight = PageRenderer.computeScaledHeight(150, deviceWidth, deviceHeight, sizeStr2, cropHeight, sizeStr2);

					Intent intent = new Intent(this, PhotoEditActivity.class);
					intent.putExtra("key_param1", maskInfo.selectedItems.get(selectedIndex));
					intent.putExtra("MIN_WIDTH", minWidth);
					intent.putExtra("MIN_HEIGHT", minHeight);
					this.startActivityForResult(intent, 10);
				}
				else
				{
					Toast toast = Toast.makeText(this, "사진을 입력한후 이용해주세요", Toast.LENGTH_LONG);
					toast.show();
					// Returning here skips hidePhotoPopup, so the popup stays open after the
					// warning.
					return;
				}

				hidePhotoPopup();
				break;
			}
		}
	}

	/**
	 * Reads the mask and the cart flag from the intent, shows the guide dialog until the user
	 * confirms it, then starts loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mask_edit);

		//초기 데이터 가져오기
		maskInfo = (MaskData) getIntent().getSerializableExtra("maskinfo");
		fromCart = getIntent().getBooleanExtra("fromcart", false);

		if(fromCart)
		{
			cartIdx = maskInfo.timestamp;
		}

		SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
		// Defaults to true, so the guide appears until a confirmed dismissal stores false; commit
		// writes that value synchronously.
		boolean showGuide = prefs.getBoolean("HELP_MASK_GUIDE", true);

		if(showGuide)
		{
			MaskGuideDialog dialog = new MaskGuideDialog(this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface e)
				{
					MaskGuideDialog dialog2 = (MaskGuideDialog) e;

					if(dialog2.confirmed)
					{
						SharedPreferences prefs = MaskEditActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("HELP_MASK_GUIDE", false);
						editor.commit();
					}
				}
			});

			dialog.show();
		}

		// The buttons and the frame layout are set up only in this task's onPostExecute.
		new LoadMaskTask().execute();
	}

	/**
	 * Runs the slow setup off the main thread. From the cart it rebuilds maskInfo and maskData,
	 * and in every case it makes sure the background image file exists locally.
	 */
	public class LoadMaskTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			if(photoLoader != null) photoLoader.show();
		}

		@Override
		public Void doInBackground(Void... params)
		{
			if(fromCart)
			{
				// Takes the first loaded product as the code and rebuilds maskInfo from its
				// product string. layoutFile is saved before parseCode and put back afterwards,
				// and createPage then builds the shared page model.
				ArrayList<MaskInfo> proArrayList = MaskXmlLoader.loadProducts(MaskEditActivity.this, true);
				maskInfo.code = proArrayList.get(0);
				String layoutFile = maskInfo.layoutFile;
				String proCode = String.format("makemask_%s^%s^%s", maskInfo.background, maskInfo.frame, maskInfo.icon);
				maskInfo.parseCode(proCode);
				maskInfo.layoutFile = layoutFile;
				maskData = maskInfo.createPage(MaskEditActivity.this);
			}

			// 백그라운드 이미지 다운로드
			MaskXmlLoader.findBackgroundOption(MaskEditActivity.this, maskInfo.background, maskInfo.frame, maskInfo.icon);
			String fileName2 = MaskXmlLoader.optionName;
			String directory = MaskXmlLoader.optionDirection;
			fileName = fileName2;
			File file = new File(StoragePaths.maskDownloadPath + fileName);

			// Downloads the background only when it is not already cached; the address is built
			// from the option's directory and file name.
			if(!file.exists())
			{
				AppUtils.getServerUrl(MaskEditActivity.this);
				String url = "https://app.photoservice.example/" + directory + fileName;

				StringBuilder sb = new StringBuilder();
				sb.append(StoragePaths.maskDownloadPath);
				PathUtil.downloadTo(sb, fileName, url);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void param1)
		{
			super.onPostExecute(param1);
			if(photoLoader != null) photoLoader.dismiss();
			// The loader is dismissed before the cancel check, so it is never left on screen.
			if(isCancelled()) return;

			MaskEditActivity activity = MaskEditActivity.this;
			// Listeners are wired only now, so no button can act before maskData and fileName are
			// loaded.
			findViewById(R.id.btnBack).setOnClickListener(activity);
			findViewById(R.id.btnNext).setOnClickListener(activity);
			findViewById(R.id.imageSave).setOnClickListener(activity);
			findViewById(R.id.layoutPhotoChangeMenu).setOnClickListener(activity);
			findViewById(R.id.layoutChangeMenu).setOnClickListener(activity);
			findViewById(R.id.layoutSaveMenu).setOnClickListener(activity);
			findViewById(R.id.layoutPhotoChange).setOnClickListener(activity);
			findViewById(R.id.layoutPhotoEdit).setOnClickListener(activity);

			previewView = findViewById(R.id.ivPhoto);
			frameLayout = findViewById(R.id.reImageFrame);
			activity = MaskEditActivity.this;
			// refreshLayout must run first: it sets maskSpec and builds the frame views that the
			// render and the highlight depend on.
			activity.refreshLayout();

			// 장바구니
			if(activity.cartIdx > 0)
			{
				boolean emptyEdit = false;

				for(PhotoInfo item : activity.maskInfo.selectedItems)
				{
					if(!item.isTempFile())
					{
						emptyEdit = true;
						break;
					}
				}

				if(emptyEdit)
				{
					OkMessageDialog dialog = new OkMessageDialog(activity, "사용할 이미지가 삭제되었거나 이동되어 사용하실수 없습니다.\n장바구니에 있는 마스크를 삭제하시고 새롭게 편집해 주십시오.");
					dialog.setOnDismissListener(new CartRedirectListener(activity));
					dialog.show();
				}
			}
			else
			{
				// For a new mask, fits each chosen photo's crop to its frame.
				activity.applyPhotoEdits();
			}

			new RenderPreviewTask().execute();
		}
	}

	// MaskXmlLoader.loadLayouts
	public class LayoutChooserTask extends AsyncTask<Void, Void, Void>
	{
		public final MaskEditActivity activity = MaskEditActivity.this;
		public String layoutName = "";

		public LayoutChooserTask(String param1)
		{
			layoutName = param1;
		}

		@Override
		public void onPreExecute()
		{
			if(photoLoader != null) photoLoader.show();
		}

		@Override
		public Void doInBackground(Void... params)
		{
			MaskXmlLoader.loadLayouts(MaskEditActivity.this, false);

			return null;
		}

		@Override
		public void onPostExecute(Void param1)
		{
			if(isCancelled()) return;

			if(photoLoader != null) photoLoader.dismiss();

			// Height over width; for example, a page of 200x100 gives 0.5.
			float ratio = maskData.getHeight() / maskData.getWidth();

			Dialog dialog = new MaskSelectDialog(MaskEditActivity.this, ratio);

			dialog.setOnDismissListener(new MaskEditLayoutDismissListener(this));
			dialog.show();
		}
	}

	// PageRenderer.renderMaskPage
	public class RenderPreviewTask extends AsyncTask<Void, Void, Void>
	{
		public Bitmap previewBitmap = null;

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			if(photoLoader != null) photoLoader.show();
		}

		@Override
		public Void doInBackground(Void... params)
		{
			try
			{
				previewBitmap = PageRenderer.renderMaskPage(1, MaskEditActivity.this, maskData, maskInfo.selectedItems, maskSpec, fileName, maskInfo.frame, gapSize);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			catch(OutOfMemoryError e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if(photoLoader != null) photoLoader.dismiss();

			// Only a non-null, unrecycled bitmap replaces the preview.
			if(previewBitmap != null && !previewBitmap.isRecycled()) previewView.setImageBitmap(previewBitmap);

			// Passing -1 clears the selection and every highlight after each render.
			highlightItem(MaskEditActivity.this, -1);
		}
	}

	/**
	 * Writes the mask to the cart store and saves a thumbnail PNG. For the duration it rewrites
	 * each photo's crop fields into stored coordinates and restores them at the end, so the editor
	 * keeps working with its own values.
	 */
	public class SaveMaskTask extends AsyncTask<Void, Void, Void>
	{
		public final MaskEditActivity activity = MaskEditActivity.this;
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			if(photoLoader != null) photoLoader.show();
		}

		@Override
		public Void doInBackground(Void... params)
		{
			CartStore db = new CartStore(MaskEditActivity.this);
			db.open();

			// 편집좌표
			float[][] savedCrops = new float[maskInfo.selectedItems.size()][];
			for(int i = 0; i < maskInfo.selectedItems.size(); i++)
			{
				PhotoInfo item = maskInfo.selectedItems.get(i);
				savedCrops[i] = new float[]{item.cropLeft, item.cropTop, item.cropRight, item.cropBottom};
				float zoom1 = maskData.frames.get(i).width / (item.cropRight - item.cropLeft);
				float zoom2 = maskData.frames.get(i).height / (item.cropBottom - item.cropTop);

				item.cropLeft = maskData.frames.get(i).x - (item.cropLeft * zoom1);
				item.cropRight = (item.width * zoom1) + item.cropLeft;
				item.cropTop = maskData.frames.get(i).y - (item.cropTop * zoom2);
				item.cropBottom = (item.height * zoom2) + item.cropTop;
			}

			// This local shadows the field until it is copied back after the database work.
			long cartIdx = 0;

			if(fromCart)
			{
				OrderItem oi = orderItem;
				cartIdx = MaskEditActivity.this.cartIdx;
				MaskData maskInfo2 = MaskEditActivity.this.maskInfo;
				ArrayList<PhotoInfo> selectedItems2 = maskInfo2.selectedItems;

				// With no cart row yet, a CART_INFO row is inserted with count 1 and type 29, and
				// the insert's return value becomes cartIdx.
				if(cartIdx < 1)
				{
					ContentValues values = new ContentValues();
					ContentValuesHelper.putCountAndType(1, values, "count", 29, "type");
					cartIdx = db.db.insert("CART_INFO", null, values);
					db.logAddToCart(maskInfo2.price);
				}
				else
				{
					// An existing row is updated with the order fields taken from the sanitized
					// orderItem.
					oi = PageRenderer.sanitizeSettings(MaskEditActivity.this, oi);
					ContentValues updateVal = new ContentValues();
					updateVal.put("upload_status", oi.uploadStatus);
					updateVal.put("basket_no", oi.nameText);
					updateVal.put("server_no", oi.phoneText);
					updateVal.put("url_path", oi.addressText);
					db.db.update("CART_INFO", updateVal, StringUtils.concat("idx=", cartIdx), null);
				}

				// clearRows is called for the MASK_INFO rows of this cart index, and the
				// ContentValues it returns is filled as the new row.
				ContentValues values = RowsAndBitmaps.clearRows(db.db, "MASK_INFO", StringUtils.concat("cartidx =", cartIdx), null);
				values.put("cartidx", cartIdx);
				values.put("direction", maskInfo2.frame);
				values.put("direction_name", maskInfo2.frame);
				values.put("book_size", maskInfo2.background);
				values.put("book_size_name", maskInfo2.bgImage);
				values.put("xml", maskInfo2.layoutFile);
				values.put("layout_xml", (String) null);
				values.put("color", maskInfo2.icon);
				values.put("color_name", maskInfo2.iconImage);
				values.put("photocnt", maskInfo2.pageCount);
				values.put("price", maskInfo2.price);
				values.put("book_content", maskInfo2.layoutName);
				values.put("positionCode", maskInfo2.layoutCode);
				values.put("display_info", maskInfo2.overlayPath);
				values.put("book_type", maskInfo2.pageName);
				values.put("book_content", maskInfo2.maskPath);

				db.db.insert("MASK_INFO", null, values);

				// Deleting the MASK_FILE rows first and inserting one per photo means that saving
				// again replaces the photo rows instead of adding to them.
				db.db.delete("MASK_FILE", StringUtils.concat("cartidx =", cartIdx), null);

				for(int i = 0; i < selectedItems2.size(); i++)
				{
					values = new ContentValues();

					values.put("cartidx", cartIdx);
					values.put("thumbnailId", selectedItems2.get(i).timestamp);
					values.put("filepath", selectedItems2.get(i).path);
					values.put("rotation", selectedItems2.get(i).rotation);
					// The image and crop columns both receive the converted coordinates computed
					// above.
					values.put("imageleft", selectedItems2.get(i).cropLeft);
					values.put("imageright", selectedItems2.get(i).cropRight);
					values.put("imagetop", selectedItems2.get(i).cropTop);
					values.put("imagebottom", selectedItems2.get(i).cropBottom);
					values.put("cropleft", selectedItems2.get(i).cropLeft);
					values.put("cropright", selectedItems2.get(i).cropRight);
					values.put("croptop", selectedItems2.get(i).cropTop);
					values.put("cropbottom", selectedItems2.get(i).cropBottom);

					values.put("matrixvalue0", selectedItems2.get(i).matrix[0]);
					values.put("matrixvalue1", selectedItems2.get(i).matrix[1]);
					values.put("matrixvalue2", selectedItems2.get(i).matrix[2]);
					values.put("matrixvalue3", selectedItems2.get(i).matrix[3]);
					values.put("matrixvalue4", selectedItems2.get(i).matrix[4]);
					values.put("matrixvalue5", selectedItems2.get(i).matrix[5]);
					values.put("matrixvalue6", selectedItems2.get(i).matrix[6]);
					values.put("matrixvalue7", selectedItems2.get(i).matrix[7]);
					values.put("matrixvalue8", selectedItems2.get(i).matrix[8]);

					values.put("isedit", selectedItems2.get(i).flipped);

					db.db.insert("MASK_FILE", null, values);
				}
			}
			else
			{
				// Outside the cart flow, CartStore.saveCartItem writes the mask and its photos and
				// returns the cart index.
				cartIdx = db.saveCartItem(MaskEditActivity.this.cartIdx, maskInfo, maskInfo.selectedItems);
			}

			// Stored on the activity so that the thumbnail path below and any later save use this
			// index.
			MaskEditActivity.this.cartIdx = cartIdx;
			db.dbHelper.close();

			// 저장
			try
			{
				// The thumbnail is rendered while the converted coordinates are still in place,
				// which is why the restore loop comes after it.
				Bitmap bitmap = PageRenderer.renderMaskedImage(1, MaskEditActivity.this, maskData, maskInfo.selectedItems, maskSpec, fileName);

				// Caps the longer side at 800 px.
				if(Math.max(bitmap.getWidth(), bitmap.getHeight()) > 800)
				{
					bitmap = AppUtils.resizeBitmap(bitmap, 800);
				}

				String savePath = PageRenderer.getMaskPath(MaskEditActivity.this.cartIdx);
				File file = new File(savePath);
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// Puts the editor crop values back so that further editing and previews are unaffected
			// by the save.
			for(int i = 0; i < savedCrops.length; i++)
			{
				PhotoInfo item = maskInfo.selectedItems.get(i);
				item.cropLeft = savedCrops[i][0];
				item.cropTop = savedCrops[i][1];
				item.cropRight = savedCrops[i][2];
				item.cropBottom = savedCrops[i][3];
			}

			return null;
		}

		@Override
		public void onPostExecute(Void param1)
		{
			super.onPostExecute(param1);
			if(photoLoader != null) photoLoader.dismiss();
			if(isCancelled()) return;

			// The save is confirmed by CartMoveConfirmDialog, and what happens next is handled by
			// MaskEditCartDismissListener.
			Dialog dialog = new CartMoveConfirmDialog(MaskEditActivity.this, "장바구니에 저장이 완료되었습니다");
			dialog.show();
			dialog.setOnDismissListener(new MaskEditCartDismissListener(this));
		}
	}

	/**
	 * Does work only for the action "layout". It makes sure the layout XML is present, then
	 * rebuilds maskData's frames and icons from it. It resizes the photo list to the new frame
	 * count and downloads missing icons, and afterwards it refreshes the views and the preview.
	 */
	public class LoadLayoutTask extends AsyncTask<Void, Void, Void>
	{
		public String action;

		public LoadLayoutTask(String param1)
		{
			this.action = param1;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			if(photoLoader != null) photoLoader.show();
		}

		@Override
		public Void doInBackground(Void... params)
		{
			if(action.equals("layout"))
			{
				String editPageNode = StoragePaths.maskXmlPath;
				PageRenderer.ensureDirectory(editPageNode);
				String fileName = maskInfo.layoutFile;
				File file = new File(PathUtil.joinPath(editPageNode, fileName));

				if(!file.exists())
				{
					AppUtils.getServerUrl(MaskEditActivity.this);
					String downloadUrl = "https://app.photoservice.example/download/mask_s1/layout/" + fileName;
					DownloadAndMeasure.download(editPageNode, fileName, downloadUrl);
				}

				// 레이아웃 xml 읽기: 첫 book 의 첫 page 에서 사진틀과 아이콘을 모은다
				MaskPage page = maskData;
				String layoutFile = maskInfo.layoutFile;

				try
				{
					page.name = layoutFile;
					// The lists are cleared first so that switching layouts does not stack old
					// frames or icons onto the new ones.
					page.frames.clear();
					page.iconNodes.clear();
					DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

					// An empty layout name skips parsing, which leaves the page with no frames.
					if(!page.name.isEmpty())
					{
						page.document = builder.parse(new FileInputStream(StoragePaths.maskXmlPath + page.name));
						NodeList rootChildren = page.document.getDocumentElement().getChildNodes();

						for(int i = 0; i < rootChildren.getLength(); i++)
						{
							Node bookNode = rootChildren.item(i);

							// Only the first "book" element is read, and within it only the first
							// "page" element.
							if(bookNode.getNodeType() == Node.ELEMENT_NODE && bookNode.getNodeName().equals("book"))
							{
								NodeList bookChildren = bookNode.getChildNodes();

								for(int k = 0; k < bookChildren.getLength(); k++)
								{
									Node pageNode = bookChildren.item(k);

									if(pageNode.getNodeType() == Node.ELEMENT_NODE && pageNode.getNodeName().equals("page"))
									{
										page.pageNode = pageNode;
										break;
									}
								}

								break;
							}
						}

						NodeList pageChildren = page.pageNode.getChildNodes();

						for(int i = 0; i < pageChildren.getLength(); i++)
						{
							Node node = pageChildren.item(i);

							if(node.getNodeType() == Node.ELEMENT_NODE)
							{
								// imageFrame elements become photo slots, and image elements whose
								// src is "res:icon" become icon nodes.
								if(node.getNodeName().equals("imageFrame"))
								{
									page.frames.add(page.new FrameNode(node));
								}

								if(node.getNodeName().equals("image")
										&& node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon"))
								{
									page.iconNodes.add(page.new ImageNode(node));
								}
							}
						}
					}
				}
				catch(IOException e)
				{
					// A parse failure is only printed, and the code carries on with whatever
					// frames were collected before the failure.
					e.printStackTrace();
				}
				catch(ParserConfigurationException e)
				{
					e.printStackTrace();
				}
				catch(SAXException e)
				{
					e.printStackTrace();
				}

				// Resizes the photo list to the frame count. For example, 1 photo and 3 frames get
				// 2 null slots added, while 3 photos and 2 frames lose the last one. An empty list
				// is left empty.
				maskInfo.pageCount = maskData.frames.size();

				if(!maskInfo.selectedItems.isEmpty() && maskInfo.pageCount > maskInfo.selectedItems.size())
				{
					for(int i = maskInfo.selectedItems.size(); i < maskInfo.pageCount; i++)
					{
						maskInfo.selectedItems.add(null);
					}
				}
				else if(maskInfo.pageCount < maskInfo.selectedItems.size())
				{
					for(int i = maskInfo.selectedItems.size() - 1; i >= maskInfo.pageCount; i--)
					{
						maskInfo.selectedItems.remove(i);
					}
				}

				// Each non-null photo is added to the page's saved item data.
				for(PhotoInfo item : maskInfo.selectedItems)
				{
					if(item != null)
					{
						maskData.items.add(item.toSaveData());
					}
				}

				// 아이콘 다운로드
				for(int j = 0; j < maskData.iconNodes.size(); j++)
				{
					MaskPage.ImageNode imageNode = maskData.iconNodes.get(j);

					String iconSavePath = StoragePaths.maskDownloadPath + imageNode.fileName;
					AppUtils.getServerUrl(MaskEditActivity.this);
					String iconUrl = "https://app.photoservice.example/download/mask_s1/download/" + imageNode.fileName;

					if(!NodeAndFile.exists(iconSavePath))
					{
						AppUtils.downloadFile(iconUrl, iconSavePath);
					}
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void param1)
		{
			super.onPostExecute(param1);
			if(photoLoader != null) photoLoader.dismiss();

			// The order matters: the frame views are rebuilt for the new frames, then the crops
			// are refitted to them, and only then is the preview rendered.
			refreshLayout();
			applyPhotoEdits();

			new RenderPreviewTask().execute();
		}
	}

	/**
	 * When the app's UI leaves the screen, it saves automatically unless the
	 * "edit_auto_save_check" preference is false, which defaults to true. validateAndSave still
	 * blocks the save if a frame is empty.
	 */
	@Override
	public void onTrimMemory(int level)
	{
		if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
		{
			SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			Boolean isEditCheck = prefs.getBoolean("edit_auto_save_check", true);

			if(isEditCheck)
			{
				validateAndSave();
			}
		}
	}

	/**
	 * Closes the photo popup and resets the photo and layout menu icons.
	 */
	public final void hidePhotoPopup()
	{
		findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
		((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.bottom_photo2);
		((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.btn_layout_change);
	}

	/**
	 * The save goes ahead only when the photo list and the frame list are the same length and no
	 * slot is null. Otherwise it shows the same empty-frame toast.
	 */
	public final void validateAndSave()
	{
		if(maskInfo.selectedItems.size() != maskData.frames.size())
		{
			Toast.makeText(this, "빈 사진틀이  있습니다.\n사진을 모두 채워주세요.", Toast.LENGTH_SHORT).show();
			return;
		}

        for(int i = 0; i < maskInfo.selectedItems.size(); ++i)
        {
            if(maskInfo.selectedItems.get(i) == null)
            {
                Toast.makeText(this, "빈 사진틀이  있습니다.\n사진을 모두 채워주세요.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

		new SaveMaskTask().execute();
	}

	/**
	 * Loads the album cache if it is empty, then refits every non-null photo's crop to its frame's
	 * design size. A photo at index i needs a frame at index i.
	 */
	public final void applyPhotoEdits()
	{
		if(PhotoCache.items == null || PhotoCache.items.size() < 1)
		{
			PhotoCache.loadAlbums(this);
		}

		// 편집좌표
		for(int i = 0; i < maskInfo.selectedItems.size(); i++)
		{
			PhotoInfo item = maskInfo.selectedItems.get(i);

			if(item != null)
			{
				item.updateRotationAndSize();
				item.computeCropRect(maskData.frames.get(i).width, maskData.frames.get(i).height);
			}
		}
	}
}
