/*
 * Runs the photobook editor. A ViewPager shows one PageLayout per entry of the static pages
 * vector, which must be filled before launch, next to the Book in galriLio. The save, reorder and
 * download code treats entry 0 as the cover, and galriLio.pageImageGrid mirrors each page's images
 * index for index. Toolbar buttons open dialogs or child activities; their dismiss listeners and
 * onActivityResult write the chosen photo, layout, design, text or page order back into both pages
 * and galriLio, then call refreshAdapter, which re-runs onPageSelected to relabel the spread and
 * enable buttons for its page type. Layout, design and background changes go through
 * DownloadAssetsTask before redrawing, face-based cropping runs in autoLayoutPhotos, and
 * SaveBookTask renders the cover and writes the book to the cart.
 */
package fenralix.app.olddicabook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.FileDownloader;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.google.firebase.ListFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.FenralixBaseActivity;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookInfo;
import app.galrilio.ui.PageImage;

import app.cart.CartStore;

import common.LayoutInfo;
import util.PathUtil;

import app.upload.CartMoveConfirmDialog;
import app.upload.CompleteDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.ResolutionCheckDialog;

import app.galrilio.layoutchange.AutoAdvanceHandler;
import app.galrilio.layoutchange.BackgroundChangeDialog;
import fenralix.app.galrilio.GalriLioPageFragment;
import app.galrilio.layoutchange.DesignChangeDialog;
import app.galrilio.layoutchange.FaceAutoAlertDialog;
import app.galrilio.layoutchange.FaceAutoDialog;
import app.galrilio.layoutchange.LayoutChangeDialog;
import app.galrilio.layoutchange.PhotoPagerAdapter;
import app.galrilio.layoutchange.PhotobookLayoutDialog;

import vision.FaceDetector;

import help.InputTextGuideDialog;

import app.model.BookmarkStore;
import app.model.Bounds;
import app.model.OrderItem;
import app.model.PageSpec;

import app.print.PhotoInfo;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.GalriLioDesignSelectActivity;
import fenralix.app.galrilio.PageLayout;
import fenralix.app.general.InputTextLandActivity;
import fenralix.app.general.LandOnePhotoSelectActivity;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

/**
 * Acts as its own click, touch and page-change listener. Every toolbar button goes to onClick, and
 * every pager move goes to onPageSelected, which keeps currentPage in step with the pager.
 */
public class GalriLioEditActivity extends FenralixBaseActivity implements OnClickListener, OnTouchListener, OnPageChangeListener {
	/**
	 * Index into pages of the spread on screen. It changes through onPageSelected, and also
	 * directly when a page reorder leaves fewer pages than this index.
	 */
	public int currentPage = 0;
	/**
	 * Index into the current page's images where autoLayoutPhotos resumes. It rises by one for
	 * each non-empty image handled and is not reset anywhere in this class.
	 */
	public int processedCount;
	public ViewPager viewPager;
	public Button photoChangeButton;
	public Button photoEditButton;
	public Button layoutButton;
	public Button backgroundButton;
	public Button pageManageButton;
	public Button designButton;
	public Button settingButton;
	public Button textWriteButton;
	/**
	 * Shared statically with the screen that launches the editor. onCreate finishes at once when
	 * it is null or empty. Reordering replaces the whole vector, not its contents.
	 */
	public static Vector<PageLayout> pages;
	/**
	 * Book being edited. Each photo change, edit and layout change updates its pageImageGrid row
	 * together with the matching page's images, so both keep the same length and order.
	 */
	public Book galriLio;
	public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
	/**
	 * Passed together with categories to the background and design dialogs as their choices.
	 */
	public ArrayList<ArrayList<BookData>> designByCategory = new ArrayList<ArrayList<BookData>>();
	/**
	 * Read only by SaveBookTask to work out galriLio.ratio for the book's paper size.
	 */
	public ArrayList<BookElement> coverRanges;
	public PhotoPagerAdapter pagerAdapter;
	// the text box that openTextInputScreen added; removed again when its input is cancelled
	private PageLayout.TextFrame newTextFrame;
	/**
	 * Cart entry that SaveBookTask updates when the editor was opened from the cart.
	 */
	public static OrderItem orderItem;
	/**
	 * Face detector built at the end of onCreate.
	 */
	public FaceDetector imageOptions;
	public RelativeLayout autoEditLayout;
	public TextView autoEditPageText;
	public TextView pageCountText;
	/**
	 * Debounce for the previous and next buttons: cleared on each press and set again by
	 * pageUnlockHandler 100 ms later.
	 */
	public boolean pageChangeUnlocked = true;
	/**
	 * Cleared after the first text write, so the writing guide shows at most once per activity
	 * instance.
	 */
	public boolean showTextHelp = true;
	/**
	 * When true, autoLayoutPhotos skips the warning about faces outside the crop; nothing in this
	 * class sets it.
	 */
	public boolean designChanged = false;
	/**
	 * autoEditing and autoEditStopped together mark a running whole-book auto edit. While
	 * autoEditStopped is true, onClick ignores every button except the stop button.
	 * autoLayoutPhotos moves on to the next page only when both flags are true.
	 */
	public boolean autoEditing = false;
	public boolean autoEditStopped = false;
	public boolean showAutoEditGuide = true;
	public boolean fromCart;

	/**
	 * Re-opens page navigation; the next and previous buttons post an empty message here 100 ms
	 * after each press.
	 */
	public Handler pageUnlockHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			pageChangeUnlocked = true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.galrilio_edit_old);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		// Extras from the launching screen; the Book and the three design lists arrive serialized.
		galriLio = (Book) getIntent().getSerializableExtra("GalriLio");
		fromCart = getIntent().getBooleanExtra("fromcart", false);
		coverRanges = (ArrayList<BookElement>) getIntent().getSerializableExtra("CoverRange");
		categories = (ArrayList<BookInfo>) getIntent().getSerializableExtra("Category");
		designByCategory = (ArrayList<ArrayList<BookData>>) getIntent().getSerializableExtra("DesignByCategory");
		LayoutInfo baseLayout;
		if (fromCart)
			baseLayout = null;
		else
			baseLayout = (LayoutInfo) getIntent().getSerializableExtra("Layout");
		viewPager = findViewById(R.id.viewpager);
		// Without pages or a book there is nothing to edit, so the screen closes before any view
		// is wired up.
		if (pages == null || pages.size() < 1 || galriLio == null) {
			finishOnError();
			return;
		}
		// The adapter is built with the page count and the book; refreshAdapter pushes new values
		// into it after each edit.
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), pages.size(), this, galriLio, viewPager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(currentPage);

		photoChangeButton = findViewById(R.id.btnPhotoChange);
		photoEditButton = findViewById(R.id.btnPhotoEdit);
		layoutButton = findViewById(R.id.btnLayout);
		backgroundButton = findViewById(R.id.btnBackgroundChange);
		pageManageButton = findViewById(R.id.btnPageManage);
		// These four buttons are made visible here; pageTitleHandler later hides or greys some of
		// them per page type.
		pageManageButton.setVisibility(View.VISIBLE);
		designButton = findViewById(R.id.btnDesign);
		designButton.setVisibility(View.VISIBLE);
		settingButton = findViewById(R.id.btnSetting);
		settingButton.setVisibility(View.VISIBLE);
		textWriteButton = findViewById(R.id.btnTextWrite);
		textWriteButton.setVisibility(View.VISIBLE);

		// 자동수정
		findViewById(R.id.imgFaceAuto).setVisibility(View.VISIBLE);
		autoEditLayout = findViewById(R.id.autoEditTopLayout);
		autoEditPageText = findViewById(R.id.txtAutoEditPage);
		pageCountText = findViewById(R.id.txtPageCount);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		photoChangeButton.setOnClickListener(this);
		photoEditButton.setOnClickListener(this);
		layoutButton.setOnClickListener(this);
		backgroundButton.setOnClickListener(this);
		pageManageButton.setOnClickListener(this);
		designButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
		textWriteButton.setOnClickListener(this);
		findViewById(R.id.imgFaceAuto).setOnClickListener(this);
		findViewById(R.id.btnAutoEditStop).setOnClickListener(this);

		// 	최초로 페이지가 셀렉션되면,  onPageSelected함수가 호출되게 되고, 이렇게 하여 현재 페이지제목이 설정되며
//		설정된 페이지 제목에 기초하여 다른 버튼들이 설정해줘야 한다.
		onPageSelected(0);

		TextView txtDetailTitle = findViewById(R.id.txtDetailTitle);
		txtDetailTitle.setText("인화포토북 편집");

		// Configures and builds the face detector kept in imageOptions; tracking is switched off.
		FaceDetector.Builder builder = new FaceDetector.Builder(this);
		builder.trackingEnabled = false;
		builder.setMode(1);
		builder.setClassificationType(1);
		imageOptions = builder.build();
	}

	/**
	 * Called from onCreate when the pages or the book are missing: the editor closes at once.
	 */
	public void finishOnError() {
		// Passing 0 and 0 to overridePendingTransition removes the closing animation.
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Pushes the current book and page count into the adapter, redraws it, and re-runs
	 * onPageSelected so titles and buttons match the page. It does nothing when onCreate stopped
	 * before the adapter was made.
	 */
	public final void refreshAdapter()
	{
		if (pagerAdapter != null)
		{
			pagerAdapter.layoutInfo = galriLio;
			pagerAdapter.pageCount = pages.size();
			pagerAdapter.notifyDataSetChanged();
			onPageSelected(currentPage);
		}
	}

	// 얼굴위치에 맞추어 현재 페이지 사진들의 잘라내기 영역을 자동으로 설정한다.
	public final void autoLayoutPhotos() {
		PageLayout page = pages.get(currentPage);
		int photoCount = 0;
		// Counts the frames on the current page that hold a named photo before any cropping is
		// done.
		for (int k = 0; k < page.images.size(); k++) {
			PageImage image = page.images.get(k);
			if (image != null && !image.name.isEmpty())
				photoCount++;
		}
		// During a whole-book run, an empty cover ends the run at once, while an empty later page
		// falls through so the run can continue past it. Outside a run, an empty page only shows a
		// toast.
		if (autoEditing) {
			if (currentPage == 0 && photoCount == 0) {
				autoEditing = false;
				autoEditStopped = false;
				autoEditLayout.setVisibility(View.GONE);
				Toast.makeText(this, "사진이 없습니다.", Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (photoCount == 0) {
			autoEditStopped = false;
			Toast.makeText(this, "사진이 없습니다.", Toast.LENGTH_SHORT).show();
			return;
		}

		// Resumes at processedCount, so images handled by an earlier call on this page are not
		// cropped twice.
		for (int k = processedCount; k < page.images.size(); k++) {
			PageImage image = page.images.get(k);
			if (image == null || image.name.isEmpty())
				continue;
			// Only photos with detected faces (filter.items) are reframed, and only when they are
			// neither marked manualEdit nor already cropped here (flipped). Other photos just
			// advance processedCount.
			if (!image.manualEdit && !image.flipped && image.filter.items.size() > 0) {
				float frameWidth = page.imageFrames.get(k).width;
				float frameHeight = page.imageFrames.get(k).height;
				String name = image.name;
				if (name != null && !name.isEmpty()) {
					// 회전을 반영한 실제크기
					int realWidth;
					int realHeight;
					// type2 holds the EXIF rotation set in onActivityResult. At 90 or 270 degrees
					// the stored width and height are swapped, so a 4000×3000 photo turned 90
					// degrees is cropped as 3000×4000.
					if (image.type2 % 180 == 0) {
						realWidth = image.imageWidth;
						realHeight = image.imageHeight;
					} else {
						realWidth = image.imageHeight;
						realHeight = image.imageWidth;
					}
					PageSpec bounds = image.filter;
					float imageWidth = realWidth;
					// The face list's width and height are overwritten with the rotated size
					// before the crop is computed.
					bounds.width = imageWidth;
					float imageHeight = realHeight;
					bounds.height = imageHeight;

					// 얼굴들의 중심점
					float centerX;
					float centerY;
					if (bounds.items.size() > 0) {
						float sumX = 0.0f;
						float sumY = 0.0f;
						for (int f = 0; f < image.filter.items.size(); f++) {
							Bounds face = image.filter.items.get(f);
							// Each face is read as left/top plus an extent in right/bottom, the
							// same reading the bounds check below uses. So left + right / 2 is a
							// face's horizontal centre. Two faces centred at x 400 and 800 give
							// centerX 600.
							sumX += face.right / 2.0f + face.left;
							sumY += face.bottom / 2.0f + face.top;
						}
						centerX = sumX / image.filter.items.size();
						centerY = sumY / image.filter.items.size();
					} else {
						centerX = 0.0f;
						centerY = 0.0f;
					}

					// When the frame is relatively narrower than the photo, the crop keeps the
					// full height and takes a strip of width height × frameRatio centred on the
					// faces, then slides it back inside the photo. Example: frame 300×200 (ratio
					// 1.5) and photo 4000×2000 give a crop width of 3000. A centerX of 500 gives a
					// left of −1000, clamped to 0…3000. A centerX of 3800 reaches 5300, clamped to
					// 1000…4000.
					float frameRatio = frameWidth / frameHeight;
					if (frameRatio < imageWidth / imageHeight) {
						PageImage crop = image;
						crop.cropTop = 0.0f;
						crop.cropBottom = imageHeight;
						float cropWidth = imageHeight * frameRatio;
						float left = centerX - cropWidth / 2.0f;
						crop.cropLeft = left;
						float right = crop.cropRight = left + cropWidth;
						if (left < 0.0f) {
							crop.cropLeft = 0.0f;
							crop.cropRight = cropWidth;
						} else if (right > imageWidth) {
							crop.cropRight = imageWidth;
							crop.cropLeft = imageWidth - cropWidth;
						}
					} else {
						// Otherwise the crop keeps the full width and takes height width /
						// frameRatio around centerY, clamped the same way. Example: frame 300×100
						// (ratio 3) and photo 3000×2000 give a crop height of 1000. A centerY of
						// 300 gives a top of −200, clamped to 0…1000.
						PageImage crop = image;
						crop.cropLeft = 0.0f;
						crop.cropRight = imageWidth;
						float cropHeight = imageWidth / frameRatio;
						float top = centerY - cropHeight / 2.0f;
						crop.cropTop = top;
						float bottom = crop.cropBottom = top + cropHeight;
						if (top < 0.0f) {
							crop.cropTop = 0.0f;
							crop.cropBottom = cropHeight;
						} else if (bottom > imageHeight) {
							crop.cropBottom = imageHeight;
							crop.cropTop = imageHeight - cropHeight;
						}
					}
				}
				// 잘라내기 영역 밖으로 나간 얼굴이 있으면 알린다.
				if (!designChanged) {
					// The first face whose box crosses a crop edge opens FaceAutoAlertDialog for
					// that image and ends the call. processedCount still points at this image, so
					// a later call starts from it again.
					for (int f = 0; f < image.filter.items.size(); f++) {
						Bounds face = image.filter.items.get(f);
						PageImage crop = image;
						if (face.left < crop.cropLeft || face.left + face.right > crop.cropRight
								|| face.top < crop.cropTop || face.top + face.bottom > crop.cropBottom) {
							new FaceAutoAlertDialog(this, this, image, 0).show();
							return;
						}
					}
				}
				// flipped is used here as a "crop already applied" mark. The image is written back
				// both to the page and to galriLio.imageLists so the two copies stay the same.
				// Clearing anchorIndex drops the current frame selection.
				if (!image.flipped) {
					image.flipped = true;
					image.cropChanged = true;
					page.images.set(k, image);
					galriLio.pageImageGrid.get(currentPage).set(k, image);
					page.anchorIndex = -1;
				}
			}
			processedCount++;
		}

		// Tallies faces and changed crops over the images handled so far. A page with no faces is
		// not redrawn.
		PageLayout processedPage = pages.get(currentPage);
		int faceCount = 0;
		int changedCount = 0;
		for (int k = 0; k < processedCount; k++) {
			PageImage image = processedPage.images.get(k);
			if (image != null && image.filter.items.size() > 0) {
				faceCount = image.filter.items.size() + faceCount;
				if (image.cropChanged)
					changedCount++;
			}
		}
		if (faceCount > 0)
			refreshAdapter();
		// The pause before moving on is longer when a crop actually changed: 1500 ms instead of
		// 1000 ms.
		int delay;
		if (changedCount > 0)
			delay = 1500;
		else
			delay = 1000;
		// 전체자동편집중이면 사진이 남은 다음 페이지로 넘어간다.
		if (autoEditing && autoEditStopped) {
			// Counts the photos on all later pages. If there is at least one, AutoAdvanceHandler
			// receives a message after the pause. Otherwise the run ends through
			// finishAutoEditAfter.
			int remainCount = 0;
			for (int p = currentPage + 1; p < pages.size(); p++) {
				PageLayout nextPage = pages.get(p);
				for (int k = 0; k < nextPage.images.size(); k++) {
					PageImage image = nextPage.images.get(k);
					if (image != null && !image.name.isEmpty())
						remainCount++;
				}
			}
			if (remainCount > 0) {
				new AutoAdvanceHandler(this).sendEmptyMessageDelayed(0, delay);
				return;
			}
		}
		finishAutoEditAfter(delay);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PageLayout page;
		// Request 15 comes from the photo change button. The picked file becomes a new PageImage
		// with its EXIF rotation in type2, placed in the selected frame in both pages and the
		// grid. With no frame selected (anchorIndex −1) the pick is dropped.
		if (resultCode == RESULT_OK && requestCode == 15) {
			PhotoInfo photoFile = (PhotoInfo) data.getSerializableExtra("SelFile");
			if (photoFile != null) {
				page = pages.get(currentPage);
				PageImage image = new PageImage();
				image.timestamp = photoFile.timestamp;
				image.name = photoFile.path;
				image.type2 = AppUtils.getExifRotation(image.name);
				image.imageWidth = photoFile.width;
				image.imageHeight = photoFile.height;
				if (page.anchorIndex != -1)
				{
					page.images.set(page.anchorIndex, image);
					galriLio.pageImageGrid.get(currentPage).set(page.anchorIndex, image);
					// Clearing anchorIndex drops the frame selection, so the next photo action on
					// a multi-frame page asks for a frame again.
					page.anchorIndex = -1;
					refreshAdapter();
				}
			}
		}
		else if (resultCode == RESULT_OK && requestCode == 11) {
			galriLio = (Book) data.getSerializableExtra("GalriLio");
			boolean paperSizeChanged = data.getBooleanExtra("SizeChange", false);
			if (paperSizeChanged) {
				for (int i = 0; i < pages.size(); i++)
					pages.get(i).productType = galriLio.version;
				if (PageRenderer.getCoverTypeCode(galriLio.version).equals("H")) {
					BookData.BookAttribute attr = (BookData.BookAttribute) data.getSerializableExtra("Item");
					applyDesign(galriLio.bookData, attr, 0);
					return;
				}
			}
			refreshAdapter();
		}
		else if (resultCode == RESULT_OK && requestCode == 17) {
			PageImage newImage = (PageImage) data.getSerializableExtra("GALRILIO_FILE");
			if (newImage != null)
			{
				newImage.flipped = false;
				page = pages.get(currentPage);
				// anchorIndex is expected to be set here, because btnPhotoEdit only starts the
				// editor after it points at a frame with a photo.
				page.images.set(page.anchorIndex, newImage);
				galriLio.pageImageGrid.get(currentPage).set(page.anchorIndex, newImage);
				page.anchorIndex = -1;
				refreshAdapter();
			}
		}
		// 텍스트입력
		if(requestCode == 21) {
			if (resultCode == RESULT_OK) {
				page = pages.get(currentPage);
				// idx is the text frame index that openTextInputScreen sent out; it defaults to 0
				// if the extra is missing.
				int idx = data.getIntExtra("idx", 0);
				String str = data.getStringExtra("title");

				// The "book_textbox_seneca" frame also holds the book title, so editing its text
				// updates galriLio.bookTitle too.
				if (page.textFrames.get(idx).frameId.equals("book_textbox_seneca"))
					galriLio.bookName = str;
				// Text, font and size replace the frame's values; the size falls back to 11 when
				// no size comes back.
				page.textFrames.get(idx).text = str;
				page.textFrames.get(idx).fontFamily = data.getStringExtra("font");
				page.textFrames.get(idx).fontSize = data.getIntExtra("size", 11);
				// Alignment code 0 means centre, 1 means left and anything else means right,
				// matching how openTextInputScreen encodes it.
				if (data.getIntExtra("align", 0) == 0)
					page.textFrames.get(idx).textAlign = Paint.Align.CENTER;
				else if (data.getIntExtra("align", 0) == 1)
					page.textFrames.get(idx).textAlign = Paint.Align.LEFT;
				else
					page.textFrames.get(idx).textAlign = Paint.Align.RIGHT;
				// The colour defaults to opaque black and is split into separate red, green and
				// blue channels on the frame.
				page.textFrames.get(idx).colorRed = Color.red(data.getIntExtra("color", 0xff000000));
				page.textFrames.get(idx).colorGreen = Color.green(data.getIntExtra("color", 0xff000000));
				page.textFrames.get(idx).colorBlue = Color.blue(data.getIntExtra("color", 0xff000000));
				// The width choice is stored in layerOrder and sets the box width. With a page
				// width of 1200, choice 1 gives 1200 / 2 − 102 = 498, choice 2 gives 373.5 and
				// choice 3 gives 249. Any other value leaves the width unchanged.
				page.textFrames.get(idx).layerOrder = data.getIntExtra("width", 0);
				if (page.textFrames.get(idx).layerOrder == 1)
					page.textFrames.get(idx).width = page.getPageWidth() / 2.0f - 102;
				else if (page.textFrames.get(idx).layerOrder == 2)
					page.textFrames.get(idx).width = (page.getPageWidth() / 2.0f - 102) * 0.75f;
				else if (page.textFrames.get(idx).layerOrder == 3)
					page.textFrames.get(idx).width = (page.getPageWidth() / 2.0f - 102) * 0.5f;

				// On non-cover pages, the chosen style becomes every page's templateFrame, so the
				// next box that openTextInputScreen adds on any page starts with it.
				if (page.pageType != 1) {
					for (PageLayout p : pages) {
						p.templateFrame.fontFamily = page.textFrames.get(idx).fontFamily;
						p.templateFrame.fontSize = page.textFrames.get(idx).fontSize;
						p.templateFrame.textAlign = page.textFrames.get(idx).textAlign;
						p.templateFrame.colorRed = page.textFrames.get(idx).colorRed;
						p.templateFrame.colorGreen = page.textFrames.get(idx).colorGreen;
						p.templateFrame.colorBlue = page.textFrames.get(idx).colorBlue;
						p.templateFrame.layerOrder = page.textFrames.get(idx).layerOrder;
					}
				}


				refreshAdapter();
			} else {
				// On cancel, the provisional frame added by openTextInputScreen is taken off the
				// page again.
				pages.get(currentPage).textFrames.remove(newTextFrame);
				refreshAdapter();
			}
			newTextFrame = null;
	        // Ends the fake drag begun by the text write button before the input screen opened.
	        viewPager.endFakeDrag();
			GalriLioPageFragment.helpPending = true;
		}

		if (requestCode == 10 && resultCode == RESULT_OK) {
			ArrayList<Integer>  intList = data.getIntegerArrayListExtra("REORDER_LIST");
			if (intList == null || intList.size() == 0)
				return;
			//  페지지순서가 갱신된것을 반영
			for (int i = 0; i  < pages.size(); i++)
				pages.get(i).orderIndex = i;

			// orderIndex has just been reset to each page's current position, so REORDER_LIST
			// holds old positions in their new order. If the list has no more entries than
			// currentPage, the pager moves to index intList.size() − 1.
			if (intList.size() <= currentPage)
				viewPager.setCurrentItem(currentPage = intList.size() - 1);
			// Rebuilds the book from scratch. The cover stays first and its own images list
			// becomes the first grid row, while each listed page gets a copied row. A page whose
			// position is missing from the list is dropped, and a position listed twice adds that
			// page twice.
			Vector<PageLayout> arrangedPages = new Vector<PageLayout>();
			Vector<PageImage> arrangedImages = new Vector<PageImage>();
			ArrayList<ArrayList<PageImage>> arrangedImageLists = ListFactory.newArrayList();
			arrangedPages.add(pages.get(0));
			arrangedImages.addAll(pages.get(0).images);
			arrangedImageLists.add(pages.get(0).images);
			for (int i = 0; i < intList.size(); i++)
				for (int j = 1; j < pages.size(); j++) {
					ArrayList<PageImage> pi = ListFactory.newArrayList();
					page = pages.get(j);
					if (intList.get(i) == page.orderIndex) {
						arrangedPages.add(page);
						arrangedImages.addAll(page.images);
						pi.addAll(page.images);
						arrangedImageLists.add(pi);
					}
				}
			pages = arrangedPages;
			galriLio.pageImages = arrangedImages;
			galriLio.pageImageGrid = arrangedImageLists;
			// Each entry after the cover is a spread of two pages, so 11 entries give maxPages 20.
			galriLio.maxPages = (pages.size() - 1) * 2;
			refreshAdapter();
		}
	}

	@Override
	public void onBackPressed() {
		String message;

		// The prompt names where a confirmed cancel leads: back to the cart when the editor came
		// from it, otherwise back to design selection.
		if (fromCart)
			message = "편집을 취소하고\n장바구니로 이동하시겠습니까?";
		else
			message = "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?";
		LabeledConfirmDialog confirm = new LabeledConfirmDialog(this, message, "예", "아니오");
		confirm.show();
		confirm.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Nothing happens unless the user confirmed; both exits finish this screen without
				// a transition animation.
				if (((LabeledConfirmDialog)dialog).confirmed) {
					if (fromCart) {
						Intent intent = new Intent(GalriLioEditActivity.this, CartActivity.class);
						startActivity(intent);
				        finish();
				        overridePendingTransition(0, 0);
					}
					else {
						Intent intent = new Intent(GalriLioEditActivity.this, GalriLioDesignSelectActivity.class);
						// The design screen gets a product id built from the book's paper size
						// name joined to "H" with "^".
						intent.putExtra("Product", PageRenderer.sizeCodeToId(PageRenderer.getPaperSizeName2(galriLio.version) + "^" + "H"));
						startActivity(intent);
				        finish();
				        overridePendingTransition(0, 0);
						BookmarkStore.bookmarks.clear();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// While autoEditStopped is set, every tap except the stop button is ignored, so the page
		// cannot change under a running auto edit.
		if (autoEditStopped && v.getId() != R.id.btnAutoEditStop)
			return;

		// The page is captured at click time; the layout and design dismiss listeners below still
		// use this object.
		final PageLayout page = pages.get(currentPage);
		Intent intent;
		int minWidth, minHeight;
		Dialog dialog;
		String paperSizeStr;
		Window window;
		WindowManager.LayoutParams wlp;

		switch (v.getId()) {
			case R.id.btnBack:
				onBackPressed();
				break;

			case R.id.btnSave:
				new SaveBookTask().execute();
				break;

			case R.id.btnPhotoChange:		// 사진교체
				// With no frames nothing happens. With several frames, one must be selected first.
				// A single frame is selected automatically.
				if (page.imageFrames.size() == 0)
					break;
				if (page.imageFrames.size() != 1 && page.anchorIndex == -1) {
					Toast.makeText(GalriLioEditActivity.this, "사진을 선택해주세요", Toast.LENGTH_LONG).show();
					break;
				}
				if (page.imageFrames.size() == 1)
					page.anchorIndex = 0;

				// 최소크기 계산
				paperSizeStr = "10x10";
				// Cover pages measure against the book's paper size name and spreads against
				// "10x10". Both pass half the page width, the page height and the frame size to
				// get the minimum pixel size the picker should accept.
				if (page.pageType == 1)
					paperSizeStr = PageRenderer.getPaperSizeName2(galriLio.version);
				minWidth = PageRenderer.computeScaledWidth(150, page.getPageWidth() / 2.0f, page.getPageHeight(), 
						paperSizeStr, page.imageFrames.get(page.anchorIndex).width, PageRenderer.getPaperSizeName2(galriLio.version));
				minHeight = PageRenderer.computeScaledHeight(150, page.getPageWidth() / 2.0f, page.getPageHeight(), 
						paperSizeStr, page.imageFrames.get(page.anchorIndex).height, PageRenderer.getPaperSizeName2(galriLio.version));

				// Bookmarks are cleared before the picker opens.
				BookmarkStore.bookmarks.clear();
				intent = new Intent(GalriLioEditActivity.this, LandOnePhotoSelectActivity.class);
				intent.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
				intent.putExtra("MIN_WIDTH", minWidth);
				intent.putExtra("MIN_HEIGHT", minHeight);
				startActivityForResult(intent, 15);
				break;

			case R.id.btnPhotoEdit:			// 사진편집
				if (page.imageFrames.size() == 0)
					break;
				if (page.imageFrames.size() != 1 && page.anchorIndex == -1) {
					Toast.makeText(GalriLioEditActivity.this, "사진을 선택해주세요", Toast.LENGTH_LONG).show();
					break;
				}
				if (page.imageFrames.size() == 1)
					page.anchorIndex = 0;
				// Photo editing also needs a photo in the selected frame, not just a frame.
				if (page.images.get(page.anchorIndex) == null) {
					Toast.makeText(GalriLioEditActivity.this, "사진을 입력한후 이용해주세요", Toast.LENGTH_LONG).show();
					break;
				}
				// 최소크기 계산
				paperSizeStr = "10x10";
				if (page.pageType == 1)
					paperSizeStr = PageRenderer.getPaperSizeName2(galriLio.version);
				minWidth = PageRenderer.computeScaledWidth(150, page.getPageWidth() / 2.0f, page.getPageHeight(), 
						paperSizeStr, page.imageFrames.get(page.anchorIndex).width, PageRenderer.getPaperSizeName2(galriLio.version));
				minHeight = PageRenderer.computeScaledHeight(150, page.getPageWidth() / 2.0f, page.getPageHeight(), 
						paperSizeStr, page.imageFrames.get(page.anchorIndex).height, PageRenderer.getPaperSizeName2(galriLio.version));

				// The edit screen gets the photo plus its frame's position and size, and the
				// result returns as request 17.
				intent = new Intent(GalriLioEditActivity.this, GalriLioPhotoEditActivity.class);
				intent.putExtra("GALRILIO_FILE", page.images.get(page.anchorIndex));
				intent.putExtra("FRAME_LEFT", page.imageFrames.get(page.anchorIndex).left);
				intent.putExtra("FRAME_TOP", page.imageFrames.get(page.anchorIndex).top);
				intent.putExtra("FRAME_WIDTH", page.imageFrames.get(page.anchorIndex).width);
				intent.putExtra("FRAME_HEIGHT", page.imageFrames.get(page.anchorIndex).height);

				intent.putExtra("MIN_WIDTH", minWidth);
				intent.putExtra("MIN_HEIGHT", minHeight);
				intent.putExtra("IMAGE_MODE", 1);
				startActivityForResult(intent, 17);
				break;

			case R.id.btnLayout:			// 레이아웃변경,  커버변경
				// The button turns blue while its dialog is open and black again on dismiss.
				Button btn = GalriLioEditActivity.this.findViewById(R.id.btnLayout);
				btn.setTextColor(Color.parseColor("#009ce1"));
				switch (page.pageType) {
					// Page type 1 (cover) opens the cover choice dialog; type 7 (spread) opens the
					// spread layout dialog. Any other type opens nothing.
					case 1:
						dialog = new LayoutChangeDialog(this, page);
						window = dialog.getWindow();
						window.setGravity(Gravity.BOTTOM
								| Gravity.CENTER_HORIZONTAL);
						wlp = window.getAttributes();
						wlp.y = PageRenderer.dpToPx(this, 40);
						window.setAttributes(wlp);
						dialog.show();
						dialog.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								Button btn = GalriLioEditActivity.this.findViewById(R.id.btnLayout);
								btn.setTextColor(Color.parseColor("#000000"));
								LayoutChangeDialog _dialog = (LayoutChangeDialog) dialog;
								// An empty title or layout name means the dialog closed without a
								// choice.
								if (_dialog.title.equals("") || _dialog.layoutName.equals(""))
									return;
								// The cover choice is copied to the book, and its title and
								// subtitle to every page.
								galriLio.bookId = _dialog.selectedIndex;
								galriLio.templateName = _dialog.title;
								galriLio.coverSubtitle = _dialog.subtitle;
								galriLio.extraInfo = _dialog.layoutName;
								for (PageLayout _page : pages) {
									_page.title = _dialog.title;
									_page.subtitle = _dialog.subtitle;
								}
								page.selectedLayout = _dialog.selectedLayout;
								PageLayout change_page = null;
								// The cover image name is built from the expanded colour code of
								// the title, followed by "_10x10.jpg" when isSupportedType holds
								// for the book version, or by the page's paper size name
								// otherwise.
								if (PageRenderer.isSupportedType(galriLio.version)) {
									change_page = page;
									change_page.backgroundFile = "leather_cover_" + PageRenderer.expandColorCode(page.title) + "_10x10.jpg";
								} else {
									change_page = page;
									change_page.backgroundFile = "leather_cover_" + PageRenderer.expandColorCode(page.title) + "_" +
											PageRenderer.getPaperSizeName2(page.productType) + ".jpg";
								}
								refreshAdapter();
							}
						});
						break;

					case 7:
						dialog = new PhotobookLayoutDialog(this, page);
						window = dialog.getWindow();
						window.setGravity(Gravity.BOTTOM
								| Gravity.CENTER_HORIZONTAL);
						wlp = window.getAttributes();
						wlp.y = PageRenderer.dpToPx(this, 40);
						window.setAttributes(wlp);
						dialog.show();

						dialog.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								Button btn = GalriLioEditActivity.this.findViewById(R.id.btnLayout);
								btn.setTextColor(Color.parseColor("#000000"));
								PhotobookLayoutDialog _dialog = (PhotobookLayoutDialog) dialog;
								final String selectLayout = _dialog.selectedLayout;
								if (selectLayout.equals(""))
									return;

								final PageLayout curPage = pages.get(GalriLioEditActivity.this.currentPage);
								// A temporary page loaded with the chosen layout supplies the new
								// frame sizes without touching the real page.
								PageLayout tempPage = new PageLayout(GalriLioEditActivity.this, curPage.pageType, galriLio.bookData,
										curPage.productType, curPage.pageNumber, true, galriLio.columnCount);
								tempPage.loadFrames(selectLayout, "");
								final ResolutionCheckDialog photoCheckDialog = new ResolutionCheckDialog(GalriLioEditActivity.this);
								for (int idx = 0; idx < curPage.images.size(); idx++)
									if (idx < tempPage.imageFrames.size() && curPage.images.get(idx) != null) {
										String paperSizeStr = "10x10";
										if (curPage.pageType == 1)
											paperSizeStr = PageRenderer.getPaperSizeName2(galriLio.version);

										// 인화가능크기 계산
										int minWidth = PageRenderer.computeScaledWidth(150, tempPage.getFrameWidth() / 2.0f, tempPage.getFrameHeight(), 
												paperSizeStr, tempPage.imageFrames.get(idx).width, PageRenderer.getPaperSizeName2(galriLio.version));
										int minHeight = PageRenderer.computeScaledHeight(150, tempPage.getFrameWidth() / 2.0f, tempPage.getFrameHeight(), 
												paperSizeStr, tempPage.imageFrames.get(idx).height, PageRenderer.getPaperSizeName2(galriLio.version));
										// 실제크기
										int realWidth = curPage.images.get(idx).imageWidth;
										int realHeight = curPage.images.get(idx).imageHeight;
										// A photo is flagged when either side is smaller than the
										// minimum for its new frame. All flagged photos are listed
										// together in one dialog.
										if (realWidth < minWidth || realHeight < minHeight) {
											photoCheckDialog.photoPaths.add(curPage.images.get(idx).name);
											photoCheckDialog.photoWidths.add(realWidth);
											photoCheckDialog.photoHeights.add(realHeight);
											photoCheckDialog.recommendWidths.add(minWidth);
											photoCheckDialog.recommendHeights.add(minHeight);
										}
									}
								// With flagged photos, the layout is applied only if the user
								// confirms the warning; with none, it is applied at once.
								if (photoCheckDialog.photoPaths.size() > 0) {
									photoCheckDialog.show();
									photoCheckDialog.setOnDismissListener(new OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog) {
											if (((ResolutionCheckDialog)dialog).confirmed) {
												// The title frame's text is kept apart and the other
												// frames are passed on, all collected before
												// loadFrames replaces the page's frames.
												ArrayList<PageLayout.TextFrame> original_tfs = ListFactory.newArrayList();
												String title = "";
												for (PageLayout.TextFrame tf: pages.get(currentPage).textFrames)
													if (tf.frameId.equals("book_textbox_seneca")) {
														title = tf.text != null ? tf.text : "";
													} else
														original_tfs.add(tf);
												pages.get(currentPage).loadFrames(selectLayout, "");
												applyTextBoxes(title, original_tfs, currentPage);
												refreshAdapter();
											}
										}
									});
								}
								else {
									ArrayList<PageLayout.TextFrame> original_tfs = ListFactory.newArrayList();
									String title = "";
									for (PageLayout.TextFrame tf: pages.get(currentPage).textFrames)
										if (tf.frameId.equals("book_textbox_seneca")) {
											title = tf.text != null ? tf.text : "";
										} else
											original_tfs.add(tf);
									pages.get(currentPage).loadFrames(selectLayout, "");
									applyTextBoxes(title, original_tfs, currentPage);
									refreshAdapter();
								}
							}
						});
				}
				break;

			case R.id.btnBackgroundChange:		// 배경이미지변경
				btn = GalriLioEditActivity.this.findViewById(R.id.btnBackgroundChange);
				btn.setTextColor(Color.parseColor("#009ce1"));
				// The background dialog gets the book, the page and the same category lists as the
				// design dialog.
				dialog = new BackgroundChangeDialog(this, galriLio, page);
				((BackgroundChangeDialog)dialog).categories = categories;
				((BackgroundChangeDialog)dialog).sections = designByCategory;
				window = dialog.getWindow();
				window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				wlp = window.getAttributes();
				wlp.y = PageRenderer.dpToPx(this, 40);
				window.setAttributes(wlp);
				dialog.show();
				dialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Button btn = GalriLioEditActivity.this.findViewById(R.id.btnBackgroundChange);
						btn.setTextColor(Color.parseColor("#000000"));
						BackgroundChangeDialog _dialog = (BackgroundChangeDialog) dialog;
						// An empty file name means nothing was chosen. Otherwise the page's cover
						// image is set and its files are fetched, and the redraw waits for
						// DownloadAssetsTask to finish.
						if (!_dialog.selectedFileName.equals("")) {
							pages.get(currentPage).loadCoverPage(_dialog.selectedFileName);
							new DownloadAssetsTask().execute();
						}
					}
				});
				break;

			case R.id.btnPageManage:		// 페이지관리
				// The page manager returns as request 10 with the new page order.
				intent = new Intent(this, fenralix.app.olddicabook.GalriLioPageManageActivity.class);
				intent.putExtra("GALRILIO", galriLio);
				startActivityForResult(intent, 10);
				break;

			case R.id.btnDesign:		// 디자인교체
				designButton.setTextColor(Color.parseColor("#009ce1"));
				// The design dialog follows the same highlight, resolution check and confirm flow
				// as the spread layout change.
				dialog = new DesignChangeDialog(this, galriLio, page);
				window = dialog.getWindow();
				window.setGravity(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL);
				wlp = window.getAttributes();
				wlp.y = PageRenderer.dpToPx(this, 40);
				window.setAttributes(wlp);
				((DesignChangeDialog)dialog).categories = categories;
				((DesignChangeDialog)dialog).groups = designByCategory;
				dialog.show();
				dialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						designButton.setTextColor(Color.parseColor("#000000"));
						DesignChangeDialog _dialog = (DesignChangeDialog) dialog;
						final BookData.BookAttribute bookAttr = _dialog.selectedItem;
						final BookData bookData = _dialog.selectedPage;
						// A null item means the dialog closed without a choice.
						if (bookAttr == null)
							return;

						// The temporary page is built with the book's design catalog and the
						// current titles, so the new frames measure as they will appear.
						PageLayout tempPage = new PageLayout(GalriLioEditActivity.this, page.pageType, page.productType,
								galriLio.bookData, galriLio.designCatalog, page.title, page.subtitle, false, galriLio.columnCount);
						tempPage.loadFrames(bookAttr.attrName, bookAttr.attrLabel);
						final ResolutionCheckDialog photoCheckDialog = new ResolutionCheckDialog(GalriLioEditActivity.this);
						for (int idx = 0; idx < page.images.size(); idx++)
							if (idx < tempPage.imageFrames.size() && page.images.get(idx) != null) {
								String paperSizeStr = "10x10";
								if (page.pageType == 1)
									paperSizeStr = PageRenderer.getPaperSizeName2(galriLio.version);

								// 인화가능크기 계산
								int minWidth = PageRenderer.computeScaledWidth(150, tempPage.getFrameWidth() / 2.0f, tempPage.getFrameHeight(), 
										paperSizeStr, tempPage.imageFrames.get(idx).width, PageRenderer.getPaperSizeName2(galriLio.version));
								int minHeight = PageRenderer.computeScaledHeight(150, tempPage.getFrameWidth() / 2.0f, tempPage.getFrameHeight(), 
										paperSizeStr, tempPage.imageFrames.get(idx).height, PageRenderer.getPaperSizeName2(galriLio.version));
								// 실제크기
								int realWidth = page.images.get(idx).imageWidth;
								int realHeight = page.images.get(idx).imageHeight;
								if (realWidth < minWidth || realHeight < minHeight) {
									photoCheckDialog.photoPaths.add(page.images.get(idx).name);
									photoCheckDialog.photoWidths.add(realWidth);
									photoCheckDialog.photoHeights.add(realHeight);
									photoCheckDialog.recommendWidths.add(minWidth);
									photoCheckDialog.recommendHeights.add(minHeight);
								}
							}
						if (photoCheckDialog.photoPaths.size() > 0) {
							photoCheckDialog.show();
							photoCheckDialog.setOnDismissListener(new OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									if (((ResolutionCheckDialog)dialog).confirmed) {
										applyDesign(bookData, bookAttr, currentPage);
									}
								}
							});
						}
						else {
							applyDesign(bookData, bookAttr, currentPage);
						}
					}
				});
				break;

			case R.id.btnSetting:
				// The settings screen returns as request 11 with a possibly changed Book.
				intent = new Intent(this, GalriLioSettingActivity.class);
				intent.putExtra("GalriLio", galriLio);
				startActivityForResult(intent, 11);
				break;

			case R.id.btnTextWrite:	// 글쓰기
				if (showTextHelp) {
					SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
					// The guide appears while the HELP_WRITETEXT1 preference is true, which is
					// also its default; this class does not write that preference.
					boolean help = prefs.getBoolean("HELP_WRITETEXT1", true);
					if (help) {
						dialog = new InputTextGuideDialog(this);
						dialog.show();
						dialog.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// After the guide closes, writing continues exactly as in the path
								// below.
								viewPager.beginFakeDrag();
								showTextHelp = false;
								openTextInputScreen();
							}
						});
						return;
					}
				}
				viewPager.beginFakeDrag();
				showTextHelp = false;
				openTextInputScreen();
				break;

			case R.id.imgFaceAuto:	// 얼골인식 - 전체자동편집
				// Opens the auto edit dialog with 1 here, while onResume opens it with 0.
				dialog = new FaceAutoDialog(this, this, 1);
				dialog.show();
				break;

			case R.id.btnAutoEditStop:
				// Ends any whole-book run: both flags are cleared and the progress banner is
				// hidden.
				autoEditStopped = false;
				autoEditing = false;
				autoEditLayout.setVisibility(View.GONE);
				break;

			case R.id.btnGoNextPage:	// 다음페지지
				// A second tap within 100 ms of the first is ignored; every path through this case
				// re-opens navigation after that delay.
				if (!pageChangeUnlocked)
					return;
				pageChangeUnlocked = false;
				// The last page shows a toast and does not move.
				if (currentPage == pages.size() - 1) {
					showToast("마지막 페이지 입니다");
					pageUnlockHandler.sendEmptyMessageDelayed(0, 100);
					return;
				}
				if (currentPage < pages.size() - 1)
					viewPager.setCurrentItem(currentPage + 1);
				pageUnlockHandler.sendEmptyMessageDelayed(0, 100);
				break;

			case R.id.btnGoPrevPage:	// 앞페지지
				if (!pageChangeUnlocked)
					return;
				pageChangeUnlocked = false;
				// The first page shows a toast and does not move.
				if (currentPage == 0) {
					showToast("첫 페이지 입니다");
					pageUnlockHandler.sendEmptyMessageDelayed(0, 100);
					return;
				}
				if (currentPage > 0)
					viewPager.setCurrentItem(currentPage - 1);
				pageUnlockHandler.sendEmptyMessageDelayed(0, 100);
				break;
		}
	}

	public void applyDesign(BookData bookData, BookData.BookAttribute bookAttr, int pageIdx) {
		// A design applied to page 0 also replaces the book-wide bookData and fontStyle.
		if (pageIdx == 0) {
			galriLio.bookData = bookData;
			galriLio.fontStyle = bookData.fontStyle;
		}
		// The title frame and the other text frames are taken before the reload below replaces the
		// page's frames.
		ArrayList<PageLayout.TextFrame> original_tfs = ListFactory.newArrayList();
		String title = "";
		for (PageLayout.TextFrame tf: pages.get(pageIdx).textFrames)
			if (tf.frameId.equals("book_textbox_seneca")) {
				title = tf.text != null ? tf.text : "";
			} else
				original_tfs.add(tf);
		// The order matters: the cover image is loaded first, then the frames, then the saved text
		// is poured back. The downloads run last and redraw the page when they finish.
		pages.get(pageIdx).loadCoverPage(bookAttr.attrKey);
		pages.get(pageIdx).loadFrames(bookAttr.attrName, bookAttr.attrLabel);
		applyTextBoxes(title, original_tfs, pageIdx);
		new DownloadAssetsTask().execute();
	}

	public void applyTextBoxes(String title, ArrayList<PageLayout.TextFrame> templateTextFrames, int pageIdx) {
		//입력된 사진개수에 따라 새 액자수 다시 설정
		// 입력된 사진수가 액자수보다 작은 경우
		if (pages.get(pageIdx).images.size() < pages.get(pageIdx).imageFrames.size()) {
			// Pads with nulls or trims from the end, so the images list and the grid row match the
			// new frame count. With 3 photos and 5 frames, 2 empty slots are added; with 5 photos
			// and 3 frames, indexes 4 and then 3 are removed.
			int addImagesCount = pages.get(pageIdx).imageFrames.size() - pages.get(pageIdx).images.size();
			for (int k = 0; k < addImagesCount; k++) {
				pages.get(pageIdx).images.add(null);
				galriLio.pageImageGrid.get(pageIdx).add(null);
			}
		}
		else if (pages.get(pageIdx).images.size() > pages.get(pageIdx).imageFrames.size()) {
			for (int k = pages.get(pageIdx).images.size() - 1; k >= pages.get(pageIdx).imageFrames.size(); k--) {
				pages.get(pageIdx).images.remove(k);
				galriLio.pageImageGrid.get(pageIdx).remove(k);
			}
		}

		// 디자인을 바꾸었으니 현재까지 입력된 사진들의 위치정보를 초기화한다.
		for (int k = 0; k < pages.get(pageIdx).images.size(); k++)
			if (pages.get(pageIdx).images.get(k) != null) {
				{
					// Each kept photo is reset in both the page list and the grid row.
					pages.get(pageIdx).images.get(k).reset();
					galriLio.pageImageGrid.get(pageIdx).get(k).reset();
				}
			}

		// 글틀은×
		if (pages.get(pageIdx).pageType == 1) {
			// 원래 글틀에 제목이 있고 템플리트우로부터 추출한 템플리트글틀도 있으면 원래의 글틀들에
			// 템플리트글틀정보를 복사하고 텍스트를 설정한다.
			if (pages.get(pageIdx).textFrames.size() > 0 && templateTextFrames.size() > 0) {

				//  원래 글틀들에 템플리트글틀정보를 설정한다.
				int origIdx = 0;
				// On the cover, only existing frames are filled. The title frame gets the saved
				// title, the others take text and style from the old frames in order, and
				// positions stay as the new layout set them. If either list is empty, nothing is
				// copied.
				for (int k = 0; k < pages.get(pageIdx).textFrames.size(); k++) {
					PageLayout.TextFrame tf = pages.get(pageIdx).textFrames.get(k);
					if (tf.frameId.equals("book_textbox_seneca"))
						tf.text = title;
					else if (origIdx < templateTextFrames.size()) {
						tf.text = templateTextFrames.get(origIdx).text;
						tf.colorRed = templateTextFrames.get(origIdx).colorRed;
						tf.colorGreen = templateTextFrames.get(origIdx).colorGreen;
						tf.colorBlue = templateTextFrames.get(origIdx).colorBlue;
						tf.fontFamily = templateTextFrames.get(origIdx).fontFamily;
						tf.fontSize = templateTextFrames.get(origIdx).fontSize;
						tf.textAlign = templateTextFrames.get(origIdx).textAlign;
						tf.extraStyle = templateTextFrames.get(origIdx).extraStyle;
						tf.locked = templateTextFrames.get(origIdx).locked;
						tf.letterSpacing = templateTextFrames.get(origIdx).letterSpacing;
						tf.frameType = templateTextFrames.get(origIdx).frameType;
						tf.verticalAlign = templateTextFrames.get(origIdx).verticalAlign;
						origIdx++;
					}
				}
			}

			// 글틀은 ○
		} else {
			// 원래 글틀수가 템플리트글틀보다 많아도 템플리트글틀정보를 복사한다.
			for (int k = 0; k < templateTextFrames.size(); k++) {
				// 받아온 추가글틀이 원래 글틀보다 많은것인가
				if (k >= pages.get(pageIdx).textFrames.size())
					pages.get(pageIdx).textFrames.add(pages.get(pageIdx).templateFrame.copy());
				// On spreads, each old frame's text, style and position go onto the frame at the
				// same index. Missing frames are created from templateFrame, and frames of the new
				// layout beyond the old count keep their own values.
				PageLayout.TextFrame tf = pages.get(pageIdx).textFrames.get(k);
				tf.text = templateTextFrames.get(k).text;
				tf.colorRed = templateTextFrames.get(k).colorRed;
				tf.colorGreen = templateTextFrames.get(k).colorGreen;
				tf.colorBlue = templateTextFrames.get(k).colorBlue;
				tf.fontFamily = templateTextFrames.get(k).fontFamily;
				tf.fontSize = templateTextFrames.get(k).fontSize;
				tf.textAlign = templateTextFrames.get(k).textAlign;
				tf.extraStyle = templateTextFrames.get(k).extraStyle;
				tf.locked = templateTextFrames.get(k).locked;
				tf.letterSpacing = templateTextFrames.get(k).letterSpacing;
				tf.frameType = templateTextFrames.get(k).frameType;
				tf.verticalAlign = templateTextFrames.get(k).verticalAlign;
				// 글자열위치도 복사
				tf.left = templateTextFrames.get(k).left;
				tf.top = templateTextFrames.get(k).top;
				tf.width = templateTextFrames.get(k).width;
				tf.height = templateTextFrames.get(k).height;
				tf.layerOrder = templateTextFrames.get(k).layerOrder;
			}
		}
	}

	/**
	 * Scroll callbacks are not used; only onPageSelected matters to this screen.
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	/**
	 * Runs as a message posted by onPageSelected, so labels and buttons update on the main
	 * looper's next turn and not inside the pager callback.
	 */
	public Handler pageTitleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			TextView left = GalriLioEditActivity.this.findViewById(R.id.txtLeftPageTitle);
			TextView right = GalriLioEditActivity.this.findViewById(R.id.txtRightPageTitle);
			// If the layout lacks either title view, nothing is updated, including the adapter.
			if (left == null | right == null)
				return;
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.VISIBLE);
			switch (pages.get(currentPage).pageType) {
				// The cover shows its back on the left and its front on the right.
				case 1:
					right.setText("커버 앞");
					left.setText("커버 뒤");
					photoChangeButton.setClickable(true);
					photoChangeButton.setTextColor(Color.parseColor("#000000"));
					photoEditButton.setClickable(true);
					photoEditButton.setTextColor(Color.parseColor("#000000"));
					layoutButton.setText("커버변경");
					// 하드커버인 경우에는 레이아웃변경(커버변경)이 불가능하다
					if (PageRenderer.getCoverTypeCode(galriLio.version).equals("H")) {
						layoutButton.setClickable(false);
						layoutButton.setTextColor(Color.parseColor("#dddddd"));
					}
					else {
						// Other cover types allow layout changes but disable photo change and
						// photo edit on the cover.
						layoutButton.setClickable(true);
						layoutButton.setTextColor(Color.parseColor("#000000"));
						photoChangeButton.setClickable(false);
						photoChangeButton.setTextColor(Color.parseColor("#dddddd"));
						photoEditButton.setClickable(false);
						photoEditButton.setTextColor(Color.parseColor("#dddddd"));
					}
					// Background change is disabled and text writing is hidden on every cover
					// type.
					backgroundButton.setClickable(false);
					backgroundButton.setTextColor(Color.parseColor("#dddddd"));
					textWriteButton.setVisibility(View.GONE);
					// 레더커버인 경우에는 디자인변경이 불가능하다.
					if (PageRenderer.getCoverTypeCode(galriLio.version).equals("L")) {
						designButton.setClickable(false);
						designButton.setTextColor(Color.parseColor("#dddddd"));
					}
					else {
						designButton.setClickable(true);
						designButton.setTextColor(Color.parseColor("#000000"));
					}
					break;

				case 7:
					// Spread n is labelled as pages 2n − 1 and 2n, so spread 3 shows 5 and 6.
					left.setText((currentPage * 2 - 1) + "페이지");
					right.setText((currentPage * 2) + "페이지");
					photoChangeButton.setClickable(true);
					photoChangeButton.setTextColor(Color.parseColor("#000000"));
					photoEditButton.setClickable(true);
					photoEditButton.setTextColor(Color.parseColor("#000000"));
					layoutButton.setClickable(true);
					layoutButton.setTextColor(Color.parseColor("#000000"));
					layoutButton.setText("레이아웃변경");
					backgroundButton.setClickable(true);
					backgroundButton.setTextColor(Color.parseColor("#000000"));
					designButton.setClickable(true);
					designButton.setTextColor(Color.parseColor("#000000"));
					textWriteButton.setVisibility(View.VISIBLE);
					break;
			}

			// clearOnDestroy is false only for the length of this notifyDataSetChanged call.
			pagerAdapter.clearOnDestroy = false;
			pagerAdapter.notifyDataSetChanged();
			pagerAdapter.clearOnDestroy = true;
		}
	};

	@Override
	public void onPageSelected(int page) {
		// currentPage must be set before the message is posted, because the handler reads it to
		// pick the page type.
		currentPage = page;
		pageTitleHandler.sendEmptyMessage(0);
	}

	public void openTextInputScreen() {
		// Adds a copy of templateFrame as a provisional box at 51, 51 whose width is 70% of half
		// the page width minus 102; for a page width of 1200 that is 348.6. newTextFrame remembers
		// it so a cancel can remove it, and idx tells the input screen which frame it fills.
		PageLayout page = pages.get(currentPage);
		int idx = page.textFrames.size();
		PageLayout.TextFrame textFrame = page.templateFrame.copy();
		page.textFrames.add(textFrame);
		textFrame = page.textFrames.get(idx);
		newTextFrame = textFrame;
		textFrame.left = 51;
		textFrame.top = 51;
		textFrame.width = page.getPageWidth() / 2.0f - 102;
		textFrame.width *= 0.7f;
		textFrame.height = 0;
		textFrame.layerOrder = 1;
		Intent intent = new Intent(GalriLioEditActivity.this, InputTextLandActivity.class);
		intent.putExtra("isWidth", true);
		// The starting width choice sent out is the layerOrder of 1 set above; it comes back as
		// "width" in onActivityResult.
		intent.putExtra("width", textFrame.layerOrder);
		intent.putExtra("enter", true);
		intent.putExtra("idx", idx);
		intent.putExtra("strText", textFrame.text);
		intent.putExtra("strFont", textFrame.fontFamily);
		intent.putExtra("fontSize", textFrame.fontSize);
		// Alignment is encoded as 0 for centre, 1 for left and 2 for anything else, the same codes
		// onActivityResult decodes.
		int align = 1;
		if (textFrame.textAlign == Paint.Align.CENTER)
			align = 0;
		else if (textFrame.textAlign == Paint.Align.LEFT)
			align = 1;
		else
			align = 2;
		intent.putExtra("textAlign", align);
		intent.putExtra("fontColor", Color.rgb(textFrame.colorRed, textFrame.colorGreen, textFrame.colorBlue));
		// The result arrives as request 21.
		startActivityForResult(intent, 21);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The auto edit dialog appears 1 s after resume while the galrilio_autoedit_guide
		// preference reads 0, and at most once per activity instance.
		if (showAutoEditGuide) {
			if (AppUtils.getPrefInt(this, "galrilio_autoedit_guide") == 0) {
				showAutoEditGuide = false;
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						new FaceAutoDialog(GalriLioEditActivity.this, GalriLioEditActivity.this, 0).show();
					}
				}.sendEmptyMessageDelayed(0, 1000);
			}
		}
	}

	public void runAutoEditStep(int sequence) {
		// Sequence 0 crops the current page directly. Sequence 1 first scrolls the pager to
		// currentPage with animation. Any other value returns without cropping.
		switch (sequence) {
			case 0:
				break;
			case 1:
				this.viewPager.setCurrentItem(this.currentPage, true);
				break;
			default:
				return;
		}
		this.autoLayoutPhotos();
	}

	/**
	 * After the delay, ends the auto edit run: both flags are cleared, the banner is hidden and
	 * the completion dialog is shown.
	 */
	public final void finishAutoEditAfter(int delayMillis) {
		(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				autoEditing = false;
				autoEditStopped = false;
				autoEditLayout.setVisibility(View.GONE);
				new CompleteDialog(GalriLioEditActivity.this).show();
			}
		}).sendEmptyMessageDelayed(0, delayMillis);
	}

	/**
	 * 커버 미리보기 이미지를 저장하고 책을 장바구니에 저장한다.
	 */
	public class SaveBookTask extends AsyncTask<Void, Void, Void> {

		public final GalriLioEditActivity activity = GalriLioEditActivity.this;

		public LoadingDialog progressDialog = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// A non-cancelable loading dialog blocks input while the book is saved.
			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = new LoadingDialog(GalriLioEditActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			try
			{
				// 커버화면을 비트맵파일로 저장한다. (200%)
				Bitmap bmp = PageRenderer.createCoverBitmap(GalriLioEditActivity.this, galriLio, pages.get(0), 2);
				// The cover, rendered at scale 2, is saved as a PNG in the photobook folder, named
				// after the book's creation time.
				File outputFile = new File(String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(galriLio.createdAt)));
				FileOutputStream fout = new FileOutputStream(outputFile);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fout);
				bmp.recycle();
				fout.flush();
				fout.close();
			}
			catch (Exception e)
			{
				// A failed cover image is only logged; the cart save below still runs.
				e.printStackTrace();
			}

			// For the entry whose kind matches the book's paper size code, ratio is the offset at
			// maxPages minus the offset at index 16, or minus the first point's offset when no
			// index 16 comes first. Example: offset 10 at index 16 and offset 14 at index 40, with
			// maxPages 40, give a ratio of 4.
			for (BookElement element: coverRanges)
				if (element.kind.equals(PageRenderer.paperSizeCode(galriLio.version))) {
					float beginPos = element.points.get(0).offsetX;
					for (int i = 0; i < element.points.size(); i++) {
						if (element.points.get(i).index == 16)
							beginPos = element.points.get(i).offsetX;
						if (element.points.get(i).index == galriLio.maxPages) {
							galriLio.ratio = element.points.get(i).offsetX - beginPos;
							break;
						}
					}
				}

			// For an "L" cover type, a book name that is null, empty or a single space is replaced
			// with extraInfo, which the cover dialog sets to its layout name.
			if (PageRenderer.getCoverTypeCode(galriLio.version).equals("L"))
				if (galriLio.bookName == null || galriLio.bookName.equals("") || galriLio.bookName.equals(" "))
					galriLio.bookName = galriLio.extraInfo;

			// the pages as edited (their files, photos and text boxes) are the book's spreads that the cart keeps
			galriLio.pageSpreads.clear();
			for (PageLayout page : pages)
				galriLio.pageSpreads.add(page.toPageSpread());

			// The cart entry is updated in place when the editor came from the cart, and added as
			// new otherwise.
			CartStore cartStore = new CartStore(GalriLioEditActivity.this);
			cartStore.open();
			if (fromCart)
				cartStore.updateCart(GalriLioEditActivity.this, orderItem, galriLio);
			else
				cartStore.addGalrilioToCart(galriLio);
			cartStore.dbHelper.close();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A dismiss that throws IllegalArgumentException is ignored so the result dialog can
			// still open.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				}
				catch (IllegalArgumentException iae) {
				}
			}
			// A task that was not cancelled ends with the cart confirmation dialog.
			if (!isCancelled()) {
				CartMoveConfirmDialog dialog = new CartMoveConfirmDialog(GalriLioEditActivity.this, "장바구니에 저장이 완료되었습니다");
				dialog.show();
				dialog.setOnDismissListener(new CartOrBlankPageListener(this));
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets every touch pass on to the view's normal handling.
		return false;
	}

	/**
	 * 현재 페이지와 커버 페이지의 배경, 꾸미기 파일을 다운로드한다.
	 */
	public class DownloadAssetsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Fetches the background image and decoration icons of the current page and the cover,
		 * then redraws.
		 */
		public LoadingDialog progressDialog = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = new LoadingDialog(GalriLioEditActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			// Backgrounds and decorations go to separate folders, and only the decoration folder
			// is created here.
			String targetPath = StoragePaths.galrilioBackgroundPath;
			String asset_path = StoragePaths.galrilioDecoPath;
			PageRenderer.ensureDirectory(asset_path);
			AppUtils.getServerUrl(GalriLioEditActivity.this);
			AppUtils.getServerUrl(GalriLioEditActivity.this);

			// 배경파일다운로드
			String backgroundServerPath = "https://files.example/download/galrilio/background_s5/";
			String decoServerPath = "https://files.example/download/galrilio/deco/";
			PageLayout _page = pages.get(currentPage);
			String fileName = _page.getBackgroundFile();
			// Each file is downloaded only when it is not already in its folder, so repeated edits
			// do not fetch it again.
			if (!new File(PathUtil.join(targetPath, fileName)).exists())
				FileDownloader.download(targetPath, fileName, PathUtil.join(backgroundServerPath, fileName));
			// 꾸미기파일다운로드
			for (int k = 0; k < _page.iconFrames.size(); k++) {
				fileName = _page.iconFrames.get(k).iconFile;
				if (!new File(PathUtil.join(asset_path, fileName)).exists())
					FileDownloader.download(asset_path, fileName, PathUtil.join(decoServerPath, fileName));
			}
			for (int k = 0; k < _page.frameIcons.size(); k++) {
				fileName = _page.frameIcons.get(k).iconFile;
				if (!new File(PathUtil.join(asset_path, fileName)).exists())
					FileDownloader.download(asset_path, fileName, PathUtil.join(decoServerPath, fileName));
			}
			for (int k = 0; k < _page.overlayIcons.size(); k++) {
				fileName = _page.overlayIcons.get(k).iconFile;
				if (!new File(PathUtil.join(asset_path, fileName)).exists())
					FileDownloader.download(asset_path, fileName, PathUtil.join(decoServerPath, fileName));
			}

			// 첫페지지인 커버의 파일들도 다운로드한다.
			_page = pages.get(0);
			// When currentPage is 0 this pass checks the same files again, but any already fetched
			// are skipped by the exists check.
			fileName = _page.getBackgroundFile();
			if (!new File(PathUtil.join(targetPath, fileName)).exists())
				FileDownloader.download(targetPath, fileName, PathUtil.join(backgroundServerPath, fileName));
			for (int k = 0; k < _page.iconFrames.size(); k++) {
				fileName = _page.iconFrames.get(k).iconFile;
				if (!new File(PathUtil.join(asset_path, fileName)).exists())
					FileDownloader.download(asset_path, fileName, PathUtil.join(decoServerPath, fileName));
			}
			for (int k = 0; k < _page.frameIcons.size(); k++) {
				fileName = _page.frameIcons.get(k).iconFile;
				if (!new File(PathUtil.join(asset_path, fileName)).exists())
					FileDownloader.download(asset_path, fileName, PathUtil.join(decoServerPath, fileName));
			}
			for (int k = 0; k < _page.overlayIcons.size(); k++) {
				fileName = _page.overlayIcons.get(k).iconFile;
				if (!new File(PathUtil.join(asset_path, fileName)).exists())
					FileDownloader.download(asset_path, fileName, PathUtil.join(decoServerPath, fileName));
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (IllegalArgumentException iae) {
				}
			}
			// The redraw waits until the downloads finish, so the page shows its new background
			// and icons.
			refreshAdapter();
		}
	}
}
