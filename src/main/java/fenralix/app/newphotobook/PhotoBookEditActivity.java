/*
 * Edits a multi-page photo book one spread at a time in a ViewPager. The book lives in static
 * fields (photoBookConfig, pageList, photoCharInfo and the category lists), which other screens
 * read and write directly. Toolbar taps open child screens with request codes 15, 17, 21, 10 and
 * 11. onActivityResult writes their results into the current page and into
 * photoBookConfig.pageItemGroups, then calls refreshPages so the adapter redraws. Design, layout
 * and background dialogs reload the page, carry its texts over through applyTextBoxes, and fetch
 * missing artwork with ResourceDownloadTask. Face-based auto-edit and the cart save run through
 * runAutoEdit and PhotoBookSaveTask.
 */
package fenralix.app.newphotobook;

import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import app.model.Bounds;
import app.model.BookmarkStore;
import app.model.PlacedImage;

import app.cart.CartStore;
import app.galrilio.ui.BookInfo;
import fenralix.app.FenralixBaseActivity;
import app.print.PhotoInfo;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import fenralix.app.general.InputTextLandActivity;
import fenralix.app.general.LandOnePhotoSelectActivity;

import help.BackgroundChangeDialog;
import help.DesignChangeDialog;
import help.InputTextBoxGuideDialog;
import help.InputTextGuideDialog;
import help.LayoutChangeDialog;
import help.PageFlipHandler;
import help.PhotoBookData;
import help.PhotoPagerAdapter;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import util.PathUtil;

import app.upload.CompleteDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.FaceAutoAlertDialog;
import app.upload.FaceAutoDialog;
import app.upload.LandscapePhotoCheckDialog;
import app.upload.LoadingDialog;
import app.upload.CartMoveConfirmDialog;

public class PhotoBookEditActivity extends FenralixBaseActivity implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener {
	public ViewPager viewPager;
	public static ArrayList<BookInfo> categoryList = new ArrayList<BookInfo>();							// 배경등록 카테고리
	public static ArrayList<ArrayList<BookData>> categoryPhoto = new ArrayList<ArrayList<BookData>>();	// 배경, 레이아웃, 스티커 등록
	public static PhotoBookData photoBookConfig;												// 포토북 설정값
	public static ArrayList<BookSpec> entries = new ArrayList<BookSpec>();							// 포토북 여러권 설정값
	/**
	 * Positions 0 and 1 are the fixed front spreads and the final element is the closing spread.
	 * The page-manage result rebuilds only the spreads in between.
	 */
	public static Vector<PhotoBookPage> pageList;										// 포토북 페이지 리스트 (배경, 레이아웃 등)
	/**
	 * Searched by kind, using the card spec name with an optional ^LF suffix. The settings result
	 * takes marginLeft and marginTop from the match, and saving takes the spine width and paper
	 * size from it.
	 */
	public static ArrayList<BookElement> photoCharInfo;
	/**
	 * Index into pageList that every toolbar action and child-screen result acts on.
	 * onPageSelected keeps it in step with the pager.
	 */
	public int currentPage = 0;
	public Button btnPhotoChagne;				// 사진교체
	public Button btnPhotoEdit;				// 사진편집
	public Button btnDeco;						// 꾸미기
	public Button btnPageManage;				// 페이지관리
	public Button btnSetting;					// 판형
	public Button btnLayout;					// 레이아웃
	public Button btnBackground;				// 배경
	public Button textWriteBut;					// 글쓰기
	public RelativeLayout autoEditLayout;	// 자동보정 레이아웃
	public TextView autoEditTitle;			// 자동보정 제목(n페이지)
	public TextView txt_page_count;
	/**
	 * Holds its own copy of the config and page count, so refreshPages must push new values after
	 * any change to pageList.
	 */
	public PhotoPagerAdapter pead;
	/**
	 * Built once in onCreate. Used only when a replaced photo arrives under request 15, to store
	 * face boxes for auto-edit.
	 */
	public vision.FaceDetector faceDetector;

	/**
	 * Debounce for the next and previous buttons. A tap clears it and tmpHandler sets it again 100
	 * ms later, so a double tap moves only one spread.
	 */
	public boolean btnState = true;
	/**
	 * Once false, the text button skips the first-time guide for the rest of this activity
	 * instance.
	 */
	public boolean showHelpGuide = true;
	/**
	 * Limits the text-box guide after a text result to one showing per activity instance.
	 */
	public boolean showHelpDialog = true;

	/**
	 * True during a multi-page auto-edit run. runAutoEdit then flips on to later pages instead of
	 * finishing after the current one.
	 */
	public boolean getAutoFlag = false;
	/**
	 * Index of the first item on the current page that runAutoEdit has not yet handled. It is not
	 * advanced when the face-cut alert stops a pass, so the next call starts again at that same
	 * item.
	 */
	public int dlIndex = 0;
	/**
	 * While true, onBackPressed and every click except the stop button are ignored.
	 */
	public boolean canAutoEdit = false;
	/**
	 * When false, runAutoEdit checks whether the crop would cut a face and stops with an alert.
	 * When true, that check is skipped.
	 */
	public boolean autoEditFlag = false;
	/**
	 * Makes onResume offer the auto-edit dialog at most once per activity instance.
	 */
	public boolean waitAutoEdit = true;
	/**
	 * Chooses where a confirmed back press goes: the cart or design selection.
	 */
	public boolean fromCart;
	/**
	 * Captured as the last pageList index just before page management opens. The reorder result
	 * uses it to re-append the closing spread.
	 */
	public int lastPage = 0;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Codes 15 and 17 are read only on RESULT_OK. Codes 21, 10 and 11 are checked separately
		// below, and code 21 ends its fake drag even when input was cancelled.
		if(resultCode == RESULT_OK){	
			//사진 교체
			if (requestCode == 15) {
				// Every accepted edit in this activity sets this flag before changing the page.
				photoBookConfig.bindingEnabled = true;
				PhotoInfo photoFile = (PhotoInfo) data.getSerializableExtra("SelFile");
				if (photoFile != null) {
					PhotoBookPage photoBookPage = pageList.get(currentPage);
					PlacedImage imgFiles = null;
					imgFiles = new PlacedImage();
					imgFiles.timestamp = photoFile.timestamp;
					imgFiles.filePath = photoFile.path;
					// The rotation value drives both how the bitmap is loaded and whether width
					// and height are swapped below.
					imgFiles.mode = AppUtils.getExifRotation(photoFile.path);
					imgFiles.width = photoFile.width;
					imgFiles.height = photoFile.height;
					if(imgFiles.filePath != null && !imgFiles.filePath.isEmpty()) {
						// Faces are detected on this smaller rotated bitmap, and their coordinates
						// are scaled back up to the full photo size.
						Bitmap bmp = AppUtils.loadBitmapRotated(imgFiles.filePath, 512, imgFiles.mode);
						vision.Frame frame = new vision.Frame(null);
						int nw = bmp.getWidth();
						int nh = bmp.getHeight();
						frame.b = bmp;
						frame.a.a = nw;
						frame.a.b = nh;
						SparseArray<vision.Face> blocks = faceDetector.detect(frame);
						int w = 0;
						int h = 0;
						// A mode divisible by 180 keeps the stored size. Any other mode swaps it,
						// so a 3000x4000 file with mode 90 gives w 4000 and h 3000, matching the
						// rotated bitmap.
						if (imgFiles.mode % 180 == 0) {
							w = imgFiles.width;
							h = imgFiles.height;
						} else {
							w = imgFiles.height;
							h = imgFiles.width;
						}
						// Ratio from bitmap pixels to full-size pixels. For example, w 4000 over a
						// 500-wide bitmap gives 8, so a face at x 60 is stored at 480.
						float scale = w / (float) bmp.getWidth();
						if (blocks.size() > 0) {
							// Records the oriented full size that the face boxes refer to.
							// runAutoEdit sets the same values again before cropping.
							imgFiles.filter.left = w; imgFiles.filter.top = h;
							for (int i = 0; i < blocks.size(); i++) {
								vision.Face textBlock = blocks.valueAt(i);
								float x = textBlock.getPosition().x * scale;
								float y = textBlock.getPosition().y * scale;
								// A face partly outside the image can report a negative position,
								// so it is clamped to the edge.
								if (x < 0) x = 0;
								if (y < 0) y = 0;
								// Stored as x, y, width and height. runAutoEdit reads the third
								// and fourth values as a size, not as right and bottom edges.
								imgFiles.filter.items.add(new Bounds(x, y, textBlock.width * scale, textBlock.height * scale));
							}
						}
					}
					// A photo is placed only when a frame is selected. onClick sets index 0 for
					// single-frame pages; otherwise the picked photo is dropped.
					if(photoBookPage.mSrcFileIndex != -1) {
						photoBookPage.items.set(photoBookPage.mSrcFileIndex, imgFiles);
						
						// The selection is cleared only when the page has a matching group. Both
						// copies must hold the same item so that saving and auto-edit see the
						// replacement.
						if (currentPage < photoBookConfig.pageItemGroups.size()) {
							photoBookConfig.pageItemGroups.get(currentPage).set(photoBookPage.mSrcFileIndex, imgFiles);
							photoBookPage.mSrcFileIndex = -1;
						}
		
						refreshPages();
					}
				}
			} else if (requestCode == 17) {	//사진 편집
				//편집된 파일 받기
				try {
					photoBookConfig.bindingEnabled = true;
					PlacedImage imgFiles = (PlacedImage) data.getSerializableExtra("PHOTOBOOK_FILE");
					if (imgFiles != null) {
						// Auto-edit skips items whose mirrored flag is set, so clearing it lets a
						// manually edited photo be auto-cropped again.
						imgFiles.mirrored = false;
						PhotoBookPage photoBookPage = pageList.get(currentPage);
						photoBookPage.items.set(photoBookPage.mSrcFileIndex, imgFiles);
						photoBookConfig.pageItemGroups.get(currentPage).set(photoBookPage.mSrcFileIndex, imgFiles);
						photoBookPage.mSrcFileIndex = -1;
						refreshPages();
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}
		if (requestCode == 21) {	//글자쓰기
			if(resultCode == RESULT_OK){	
				photoBookConfig.bindingEnabled = true;
				PhotoBookPage photoBookPage = pageList.get(currentPage);
				// idx is the position startTextInput gave the text frame it appended before
				// opening the input screen.
				int idx = data.getIntExtra("idx", 0);
				String title = data.getStringExtra("title");
				if(idx < photoBookPage.textFrames.size()){
					// The two frames with these ids also feed the book-level title and subtitle in
					// the config.
					if(photoBookPage.textFrames.get(idx).id.equals("book_textbox_seneca")) {
						photoBookConfig.title = title;
					}
					if(photoBookPage.textFrames.get(idx).id.equals("book_textbox_writer")) {
						photoBookConfig.subtitle = title;
					}
					photoBookPage.textFrames.get(idx).text = title;
					photoBookPage.textFrames.get(idx).fontName = data.getStringExtra("font");
					photoBookPage.textFrames.get(idx).fontSize = data.getIntExtra("size", 10);
					// Decodes the same 0/1/other encoding that startTextInput sends: 0 is centre,
					// 1 is left, anything else is right.
					if (data.getIntExtra("align", 0) == 0) {
						photoBookPage.textFrames.get(idx).textAlign = Paint.Align.CENTER;
					} else if (data.getIntExtra("align", 0) == 1) {
						photoBookPage.textFrames.get(idx).textAlign = Paint.Align.LEFT;
					} else {
						photoBookPage.textFrames.get(idx).textAlign = Paint.Align.RIGHT;
					}
					// Height is set back to 0, the same value startTextInput gives a new frame.
					photoBookPage.textFrames.get(idx).height = 0;
					try {
						// The colour extra defaults to black, and it is split into channels
						// because text frames store red, green and blue separately.
						photoBookPage.textFrames.get(idx).red = Color.red(data.getIntExtra("color", Color.BLACK));
						photoBookPage.textFrames.get(idx).green = Color.green(data.getIntExtra("color", Color.BLACK));
						photoBookPage.textFrames.get(idx).blue = Color.blue(data.getIntExtra("color", Color.BLACK));
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
					// The "width" extra carries a frame type. For example, a 2000-wide spread
					// gives 1000 - 102 = 898 for type 1, 673.5 for type 2 and 449 for type 3. Any
					// other type keeps the current width.
					photoBookPage.textFrames.get(idx).frameType = data.getIntExtra("width", 0);
					if (photoBookPage.textFrames.get(idx).frameType == 1) {
						photoBookPage.textFrames.get(idx).width = (photoBookPage.getPageWidth()/2 - 102);
					} else if (photoBookPage.textFrames.get(idx).frameType == 2) {
						photoBookPage.textFrames.get(idx).width = (photoBookPage.getPageWidth()/2 - 102) * 0.75f;
					} else if (photoBookPage.textFrames.get(idx).frameType == 3) {
						photoBookPage.textFrames.get(idx).width = (photoBookPage.getPageWidth()/2 - 102) * 0.5f;
					}
					
					// On any page other than the cover, the new style is copied to every page's
					// titleFrame. startTextInput clones titleFrame, so later text boxes on any
					// page start with this style.
					if(photoBookPage.layoutType != 1) {
						for(PhotoBookPage pbp : pageList) {
							pbp.titleFrame.fontName = photoBookPage.textFrames.get(idx).fontName;
							pbp.titleFrame.fontSize = photoBookPage.textFrames.get(idx).fontSize;
							pbp.titleFrame.textAlign = photoBookPage.textFrames.get(idx).textAlign;
							pbp.titleFrame.red = photoBookPage.textFrames.get(idx).red;
							pbp.titleFrame.green = photoBookPage.textFrames.get(idx).green;
							pbp.titleFrame.blue = photoBookPage.textFrames.get(idx).blue;
							pbp.titleFrame.frameType = photoBookPage.textFrames.get(idx).frameType;
						}
					}
					refreshPages();
					// The guide appears only while the shared preference is still true, and only
					// once per activity instance.
					if (showHelpDialog && getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("HELP_WRITETEXT2", true)) {
						InputTextBoxGuideDialog inputTextBoxGuideDialog = new InputTextBoxGuideDialog(this);
						inputTextBoxGuideDialog.show();
						showHelpDialog = false;
					}
				}
			}
			try {

				// The fake drag begun for text input is ended here, only while it is running, and
				// any failure is logged rather than interrupting the result.
				if(viewPager.isFakeDragging()) {	
					viewPager.endFakeDrag();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Set again after every text result, OK or not.
			PhotoBookPageFragment.showTextHelp = true;
		}
		
		// Page-management result. REORDER_LIST holds the old positions of the inner spreads in
		// their new order.
		if (requestCode == 10) {
			if (RESULT_OK == resultCode) {
				photoBookConfig.bindingEnabled = true;
				final ArrayList<Integer> reorderPageList = data.getIntegerArrayListExtra("REORDER_LIST");
				// An empty or missing list leaves the book as it was, although the change flag
				// above is already set.
				if(reorderPageList == null || reorderPageList.size() == 0) {
					return;
				}

				// Renumbering first makes each page's pageNumber equal its current index, so the
				// values in REORDER_LIST can be matched against it.
				for (int i = 0; i < pageList.size(); i++) {
					pageList.get(i).pageNumber = i;
				}
				
				// Keeps currentPage from pointing past the inner spreads after pages were removed.
				// It is set to the list size and the pager is moved there.
				if(reorderPageList.size() <= currentPage) {
					currentPage = reorderPageList.size();
					viewPager.setCurrentItem(currentPage);
				}
				// The pages, the flat image list and the per-page image groups are rebuilt
				// together so their indices stay aligned.
				Vector<PhotoBookPage> newList = new Vector<PhotoBookPage>();
				Vector<PlacedImage> newImageList = new Vector<PlacedImage>();
				ArrayList<ArrayList<PlacedImage>> pageGroupList = com.google.firebase.LayoutHelpers.newList();
				newList.add(pageList.get(0));
				newImageList.addAll(pageList.get(0).items);
				pageGroupList.add(pageList.get(0).items);
				
				newList.add(pageList.get(1));
				newImageList.addAll(pageList.get(1).items);
				pageGroupList.add(pageList.get(1).items);
				
				// Example: six spreads with lastPage 5 and a list of [3, 2] give [p0, p1, p3, p2,
				// p5]. Any inner spread missing from the list is dropped.
				for(int index = 0; index < reorderPageList.size(); index++) {
					for(int oldList = 0; oldList < pageList.size(); oldList++) {
						// A new list is made on every pass, but it is added only when a page
						// matches, so each inner page's group becomes a copy of its items.
						ArrayList<PlacedImage> tempImgList = com.google.firebase.LayoutHelpers.newList();
						PhotoBookPage page = pageList.get(oldList);
						int reorderIndex = reorderPageList.get(index);
						if(reorderIndex == page.pageNumber) {
							newList.add(page);
							newImageList.addAll(page.items);
							tempImgList.addAll(page.items);
							pageGroupList.add(tempImgList);
						}
					}
				}
				// lastPage was read before page management opened, so the closing spread is taken
				// from the old list.
				newList.add(pageList.get(lastPage));
				newImageList.addAll(pageList.get(lastPage).items);
				pageGroupList.add(pageList.get(lastPage).items);
				
				pageList = newList;
				photoBookConfig.imageItems = newImageList;
				photoBookConfig.pageItemGroups = pageGroupList;
				// Counts two pages per inner spread. For example, 12 spreads minus the 2 front
				// ones gives 20.
				photoBookConfig.maxPages = (pageList.size() - 2) * 2;
				refreshPages();
			}
		}
		
		// Settings result. Only a size change rebuilds the pages; otherwise the pages are just
		// redrawn.
		if (requestCode == 11) {
			if (RESULT_OK == resultCode) {
				photoBookConfig.bindingEnabled = true;
				boolean checkSizeChanged = data.getBooleanExtra("SizeChange", false);
				if (checkSizeChanged) {
					// Only for pattern "H" books, the first photoCharInfo entry whose kind matches
					// the spec name supplies the new left and top margins. The name gains a ^LF
					// suffix when fileName is "LF".
					if (PageRenderer.getPatternLetter(photoBookConfig.pagesPerSpread).equals("H")) {
						for(BookElement bi : photoCharInfo) {
							String photoLeft = PageRenderer.getCardSpecName(photoBookConfig.pagesPerSpread);
							if(photoBookConfig.fileName.equals("LF")) {
								photoLeft = PathUtil.appendSuffix(photoLeft, "^LF");
							}
							if(photoLeft.equals(bi.kind)) {
								photoBookConfig.marginLeft = bi.posX;
								photoBookConfig.marginTop = bi.posY;
								break;
							}
						}
					}
					
					// Drops spreads from just before the closing one until the book fits. For
					// example, maxPages 20 with 14 spreads gives (14-2)*2 = 24 > 20, so chkSize =
					// 12 - 10 = 2 spreads are removed.
					if(photoBookConfig.maxPages < (pageList.size() - 2) * 2) {
						int chkSize = (pageList.size() - 2) - photoBookConfig.maxPages / 2;
						for (int i = 0; i < chkSize; i++) {
							pageList.remove(pageList.size() - 2);
						}
					}
					
					// Every page takes the new pagesPerSpread so that later layout and size
					// lookups use the new format.
					for(int i = 0; i < pageList.size(); i++) {
						pageList.get(i).bookPage = photoBookConfig.pagesPerSpread;
					}
					BookData.BookAttribute bookAttr = (BookData.BookAttribute) data.getSerializableExtra("Item");
					// Index 0 also stores the inner style and font in the config. The download
					// task refreshes the pages when it finishes.
					applyDesign(photoBookConfig.innerStyle, bookAttr, 0);
				} else {	
					refreshPages();
				}
			}
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newphotobook_edit);	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Read before the guard below so that onBackPressed knows whether to return to the cart.
		fromCart = getIntent().getBooleanExtra("fromcart", false);
		getIntent().getBooleanExtra("isfromairo", false);

		// The book configs are loaded only when the static list is null. A list left over from an
		// earlier instance is reused.
		if (entries == null) {
			PhotobookConfigLoader pbcLoader = new PhotobookConfigLoader(PhotoBookEditActivity.this);	
			entries = pbcLoader.bookConfigs;
		}
		// A config without a file name gets the cover code for its format and current page index.
		if(photoBookConfig != null) {
			if(photoBookConfig.fileName == null || photoBookConfig.fileName.equals("")) {
				photoBookConfig.fileName = PageRenderer.getCoverCode(photoBookConfig.pagesPerSpread, photoBookConfig.currentPageIndex);
			}
		}
		viewPager = findViewById(R.id.viewpager);
		// Without pages or a config there is nothing to edit, so the user is sent home and the
		// rest of setup is skipped.
		if (pageList == null || pageList.size() < 1 || photoBookConfig == null) {
			Toast.makeText(this, "pageList is null", Toast.LENGTH_SHORT).show();
			returnToHome();
			return;
		}
		pead = new PhotoPagerAdapter(getSupportFragmentManager(), pageList.size(), PhotoBookEditActivity.this, photoBookConfig, viewPager);
		viewPager.setAdapter(pead);
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(currentPage);
		
		btnPhotoChagne = findViewById(R.id.btnPhotoChange);
		btnPhotoChagne.setOnClickListener(this);
		btnPhotoEdit = findViewById(R.id.btnPhotoEdit);
		btnPhotoEdit.setOnClickListener(this);
		btnDeco = findViewById(R.id.btnDesign);
		btnDeco.setVisibility(View.VISIBLE);
		btnDeco.setOnClickListener(this);
		btnLayout = findViewById(R.id.btnLayout);
		btnLayout.setOnClickListener(this);
		btnBackground = findViewById(R.id.btnBackgroundChange);
		btnBackground.setOnClickListener(this);
		btnPageManage = findViewById(R.id.btnPageManage);
		btnPageManage.setVisibility(View.VISIBLE);
		btnPageManage.setOnClickListener(this);
		btnSetting = findViewById(R.id.btnSetting);
		btnSetting.setVisibility(View.VISIBLE);
		btnSetting.setOnClickListener(this);
		ImageView autoEdit = findViewById(R.id.imgFaceAuto);
		autoEdit.setVisibility(View.VISIBLE);
		autoEdit.setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		autoEditLayout = findViewById(R.id.autoEditTopLayout);
		autoEditTitle = findViewById(R.id.txtAutoEditPage);
		txt_page_count = findViewById(R.id.txtPageCount);
	
		textWriteBut = findViewById(R.id.btnTextWrite);
		textWriteBut.setVisibility(View.VISIBLE);
		textWriteBut.setOnClickListener(this);
		findViewById(R.id.btnAutoEditStop).setOnClickListener(this);		
		// Runs the page-change logic once so the titles and button states match the first spread.
		// It also resets currentPage to 0.
		onPageSelected(0);
		((TextView)findViewById(R.id.txtDetailTitle)).setText("포토북 편집");
		
		// The detector is built after the views so it is ready by the time a replaced photo comes
		// back under request 15.
		vision.FaceDetector.Builder builder = new vision.FaceDetector.Builder(this);
		builder.trackingEnabled = false;
		builder.setMode(1);
		builder.setLandmarkType(1);
		faceDetector = builder.build();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// Only for books that are not double-sided, and only while the guide preference is 0,
			// the auto-edit dialog is shown one second after resuming, once per instance. A null
			// config after an early return from onCreate ends up in the catch below.
			if (!photoBookConfig.doubleSided && waitAutoEdit) {
				if (AppUtils.getPrefInt(this, "photobook_autoedit_guide") == 0) {
					waitAutoEdit = false;
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							FaceAutoDialog faceAutoDialog = new FaceAutoDialog(PhotoBookEditActivity.this, PhotoBookEditActivity.this, 0);
							faceAutoDialog.show();
						}
					};
					handler.sendEmptyMessageDelayed(0, 1000);
				}
			}
		} catch (NullPointerException e1) {
				e1.printStackTrace();
		}
	}
	
	/**
	 * Must run after any change to pageList or photoBookConfig. The adapter keeps its own config
	 * reference and page count, and isFirstLoad makes it rebuild the pages on notify.
	 */
	public final void refreshPages() {
		if(pead != null) {
			pead.bookData = photoBookConfig;
			pead.pageCount = pageList.size();
			pead.isFirstLoad = true;
			pead.notifyDataSetChanged();
		}
	}
	
	/**
	 * Counts the real photos on the current page, skipping null slots and empty paths, before
	 * deciding whether there is anything to crop.
	 */
	public final void runAutoEdit() {
		PhotoBookPage page = pageList.get(currentPage);
		int pageSize = 0;
		for (int i = 0; i < page.items.size(); i++) {
			PlacedImage f = page.items.get(i);
			if ((f == null || f.filePath.isEmpty())) {
				continue;
			}
			pageSize++;
		}
		// In a multi-page run, an empty first spread stops the whole run. An empty later spread
		// falls through, crops nothing and flips on.
		if (getAutoFlag) {
			if (currentPage == 0 && pageSize == 0) {
				getAutoFlag = false;
				canAutoEdit = false;
				autoEditLayout.setVisibility(View.GONE);
				Toast.makeText(PhotoBookEditActivity.this, "사진이 없습니다.", Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			if (pageSize == 0) {
				canAutoEdit = false;
				Toast.makeText(PhotoBookEditActivity.this, "사진이 없습니다.", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Starting at dlIndex lets a pass stopped by the face alert resume on the same item once
		// the user answers.
		for (int i = dlIndex; i < page.items.size(); i++) {
			PlacedImage f = page.items.get(i);
			if ((f == null || f.filePath.isEmpty())) {
				continue;
			}
			// Only unflipped, not yet auto-edited photos with at least one face box are cropped.
			// All other items are just counted past.
			if (!f.flipped && !f.mirrored && f.filter.items.size() > 0) {
				float dw = page.imageFrames.get(i).width;
				float dh = page.imageFrames.get(i).height;
				if(f.filePath != null && !f.filePath.isEmpty()) {
					int w = 0;
					int h = 0;
					if (f.mode % 180 == 0) {
						w = f.width;
						h = f.height;
					} else {
						w = f.height;
						h = f.width;
					}
					float vertical = 0;
					float horizon = 0;
					// w and h are the displayed size, swapped for rotations not divisible by 180
					// just as in the photo-replace result.
					f.filter.left = w; f.filter.top = h;
					if (f.filter.items.size() > 0) {
						// centre of all detected faces
						float x = 0;
						float y = 0;
						for (int j = 0; j < f.filter.items.size(); j++) {
							Bounds b = f.filter.items.get(j);
							// The crop is centred on the mean centre of all face boxes, each taken
							// as left plus half its width. Two faces centred at x 1000 and 3000
							// give 2000.
							x += b.left + (b.right / 2f);
							y += b.top + (b.bottom / 2f);
						}
						x /= f.filter.items.size(); y /= f.filter.items.size();
						horizon = x; vertical = y;
					}
					// diff is the frame's aspect ratio. A frame narrower than the photo keeps full
					// height and crops horizontally; otherwise it keeps full width and crops
					// vertically.
					float diff = dw / dh;
					if (diff < w / (float)h) {
						f.filter.height = 0;
						f.filter.alpha = h;
						// Example: a 4000x3000 photo in a 300x400 frame gives diff 0.75 and sel
						// 2250. A face centre at x 1000 gives a start of -125, which is clamped to
						// 0 to 2250; a centre at x 3500 is shifted back to 1750 to 4000.
						float sel = h * diff;
						f.filter.width = horizon - sel / 2f;
						f.filter.rotation = f.filter.width + sel;
						if (f.filter.width < 0) {
							f.filter.width = 0;
							f.filter.rotation = sel;
						} else {
							if (f.filter.rotation > w) {
								f.filter.rotation = w;
								f.filter.width = w - sel;
							}
						}
					} else {
						f.filter.width = 0;
						f.filter.rotation = w;
						// Example: a 3000x4000 photo in a 400x300 frame gives sel 2250. A face
						// centre at y 500 clamps to 0 to 2250, so the window never leaves the
						// photo.
						float sel = w / diff;
						f.filter.height = vertical - sel / 2f;
						f.filter.alpha = f.filter.height + sel;
						if (f.filter.height < 0) {
							f.filter.height = 0;
							f.filter.alpha = sel;
						} else {
							if (f.filter.alpha > h) {
								f.filter.alpha = h;
								f.filter.height = h - sel;
							}
						}
					}
				}
				// Any face box reaching outside the window opens the alert and returns without
				// advancing dlIndex. The dialog decides whether the run continues.
				if (!autoEditFlag) {
					boolean selected = false;
					for (int j = 0; j < f.filter.items.size(); j++) {
						Bounds b = f.filter.items.get(j);
						if (b.left < f.filter.width || b.left + b.right > f.filter.rotation ||
							b.top < f.filter.height || b.top + b.bottom > f.filter.alpha) {
							selected = true;
							break;
						}
					}
					if (selected) {
						FaceAutoAlertDialog faceAutoAlertDialog = new FaceAutoAlertDialog(this, this, f, 0);
						faceAutoAlertDialog.show();
						return;
					}
				}
				// The mirrored flag marks the photo as auto-cropped so later passes skip it. The
				// change is written to both the page and pageItemGroups.
				if (!f.mirrored) {
					f.mirrored = true;
					f.mirrored = true;
					page.items.set(i, f);
					
					photoBookConfig.pageItemGroups.get(currentPage).set(i, f);
					page.mSrcFileIndex = -1;
				}
			}	
			// Advanced for skipped items too, so dlIndex ends equal to the page's item count after
			// a full pass.
			dlIndex++;
		}
		PhotoBookPage tempPage = pageList.get(currentPage);
		int faceCount = 0;
		int cropCount = 0;
		// Only the items handled so far are counted. Cropped photos get a longer pause (1500 ms
		// instead of 1000) so the user can see the change.
		for (int i = 0; i < dlIndex; i++) {
			PlacedImage f = tempPage.items.get(i);
			if (f == null || f.filter.items.size() <= 0) {
				continue;
			}
			faceCount += f.filter.items.size();
			if (f.mirrored) {
				cropCount++;
			}
		}
		if (faceCount > 0) refreshPages();
		int delay = cropCount > 0 ? 1500 : 1000;
		// The run flips to the next spread only when some later spread still holds a photo. On the
		// last spread photoCount is 0, so it finishes.
		if (getAutoFlag && canAutoEdit) {
			int photoCount = 0;
			for (int i = currentPage + 1; i < pageList.size(); i++) {
				PhotoBookPage tPage = pageList.get(i);
				for (int j = 0; j < tPage.items.size(); j++) {
					PlacedImage f = tPage.items.get(j);
					if (f != null && !f.filePath.isEmpty()) {
						photoCount++;
					}
				}
			}
			if (photoCount > 0) {
				new PageFlipHandler(this).sendEmptyMessageDelayed(0, delay);
				return;
			}
		}
		finishAutoEdit(delay);
	}

	/**
	 * Required by the pager listener. Only page selection is acted on.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	
	}

	@Override
	public void onPageScrolled(int state, float w, int h) {
		
	}
	
	/**
	 * Turns the next and previous buttons back on after the 100 ms debounce.
	 */
	public Handler tmpHandler = new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			btnState = true;
		}
	};
	
	/**
	 * Run through a message so the toolbar updates after the pager finishes its selection call. It
	 * reads currentPage at the time the message is handled.
	 */
	public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	TextView txtLeftTitle = findViewById(R.id.txtLeftPageTitle);
			TextView txtRightTitle = findViewById(R.id.txtRightPageTitle);

			if(txtLeftTitle == null || txtRightTitle == null)
				return;
			
        	txtLeftTitle.setVisibility(View.VISIBLE);
			txtRightTitle.setVisibility(View.VISIBLE);
			
			// Type 2 and 3 spreads show prologue or epilogue titles with page management disabled.
			// Type 1 is the cover, with layout and background hidden. Type 7 is a numbered inner
			// spread. Any other type leaves the buttons as they were.
			switch (pageList.get(currentPage).layoutType) {
			case 2:
			case 3:
				String title = "";
				
				switch (pageList.get(currentPage).layoutType) {
				case 2:
					title = "프롤로그";
					break;
				case 3:
					title = "에필로그";
					break;
				}
				
				txtLeftTitle.setText(title);
				txtRightTitle.setText(title);

				btnPhotoChagne.setClickable(true);
				btnPhotoChagne.setTextColor(Color.parseColor("#000000"));
				btnPhotoEdit.setClickable(true);
				btnPhotoEdit.setTextColor(Color.parseColor("#000000"));
				btnDeco.setClickable(true);
				btnDeco.setTextColor(Color.parseColor("#000000"));
				btnLayout.setVisibility(View.VISIBLE);
				btnLayout.setClickable(true);
				btnLayout.setTextColor(Color.parseColor("#000000"));
				btnBackground.setVisibility(View.VISIBLE);
				btnBackground.setClickable(true);
				btnBackground.setTextColor(Color.parseColor("#000000"));
				textWriteBut.setVisibility(View.GONE);
				btnPageManage.setClickable(false);
				btnPageManage.setTextColor(Color.parseColor("#dddddd"));
				
				break;
			case 1:
				txtLeftTitle.setText("커버 뒤");
				txtRightTitle.setText("커버 앞");
				
				btnPhotoChagne.setClickable(true);
				btnPhotoChagne.setTextColor(Color.parseColor("#000000"));
				btnPhotoEdit.setClickable(true);
				btnPhotoEdit.setTextColor(Color.parseColor("#000000"));
				btnDeco.setClickable(true);
				btnDeco.setTextColor(Color.parseColor("#000000"));
				btnLayout.setVisibility(View.GONE);
				btnLayout.setClickable(false);
				btnLayout.setTextColor(Color.parseColor("#dddddd"));
				btnBackground.setVisibility(View.GONE);
				btnBackground.setClickable(false);
				btnBackground.setTextColor(Color.parseColor("#dddddd"));
				textWriteBut.setVisibility(View.GONE);
				btnPageManage.setClickable(false);
				btnPageManage.setTextColor(Color.parseColor("#dddddd"));
				break;
			case 7:
					// currentPage 3 is labelled as pages 4 and 5, because the two front spreads
					// are not numbered.
					txtLeftTitle.setText((currentPage * 2 - 2) + "페이지");
					txtRightTitle.setText((currentPage * 2 - 1) + "페이지");
					btnPhotoChagne.setClickable(true);
					btnPhotoChagne.setTextColor(Color.parseColor("#000000"));
					btnPhotoEdit.setClickable(true);
					btnPhotoEdit.setTextColor(Color.parseColor("#000000"));
					btnLayout.setVisibility(View.VISIBLE);
					btnLayout.setClickable(true);
					btnLayout.setTextColor(Color.parseColor("#000000"));
					btnBackground.setVisibility(View.VISIBLE);
					btnBackground.setClickable(true);
					btnBackground.setTextColor(Color.parseColor("#000000"));
					textWriteBut.setVisibility(View.VISIBLE);
					btnPageManage.setClickable(true);
					btnPageManage.setTextColor(Color.parseColor("#000000"));
					break;
			default:
					break;
			}
				
			// Every page change makes the adapter reload its pages.
			pead.isFirstLoad = true;
			pead.notifyDataSetChanged();
        }
	};
	
	/**
	 * Page changes from swipes, the next and previous buttons, and onCreate all arrive here.
	 */
	@Override
	public void onPageSelected(int arg0) {
		currentPage = arg0;
		handler.sendEmptyMessage(0);
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored during auto-edit, so the page list is never cleared while runAutoEdit is
		// still using it.
		if(canAutoEdit) return;
		String message = "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?";
		if(fromCart) message = "편집을 취소하고\n장바구니로 이동하시겠습니까?";
		LabeledConfirmDialog confirmDialog = new LabeledConfirmDialog(PhotoBookEditActivity.this, message, "예", "아니오");
		confirmDialog.show();
		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {		
			@Override
			public void onDismiss(DialogInterface arg0) {
				LabeledConfirmDialog confirmDialog = (LabeledConfirmDialog) arg0;
				if (confirmDialog.confirmed == true) {
					// Clearing the shared pageList and setting the config to null discards the
					// edit. A new instance of this activity would then find no pages in onCreate
					// and go home.
					BookmarkStore.bookmarks.clear();

					pageList.clear();
					
					if(fromCart) {
						Intent mainIntent = new Intent(PhotoBookEditActivity.this, CartActivity.class);
						startActivity(mainIntent);
					} else if(photoBookConfig != null) {
						Intent mainIntent = new Intent(PhotoBookEditActivity.this, PhotoBookDesignSelectActivity.class);

						mainIntent.putExtra("Product", photoBookConfig.pagesPerSpread);
						mainIntent.putExtra("Product_Name", String.format("makebook_%s^%s^%s", PageRenderer.getSizeLabel4(photoBookConfig.pagesPerSpread), PageRenderer.getPatternLetter(photoBookConfig.pagesPerSpread), photoBookConfig.fileName));

						startActivity(mainIntent);
					}
					photoBookConfig = null;
					PhotoBookEditActivity.this.finish();
					// A transition of 0, 0 closes the screen without animation.
					PhotoBookEditActivity.this.overridePendingTransition(0, 0);
				
				}
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		// During auto-edit only the stop button responds. The page is fetched before the switch,
		// so every case acts on the spread current at the time of the tap.
		if(canAutoEdit && view.getId() != R.id.btnAutoEditStop) return;
		final PhotoBookPage page = pageList.get(currentPage);
		Dialog designChangeDialog;
		switch (view.getId()) {
		case R.id.btnPhotoChange:
			if (page.imageFrames.size() == 0) return;
			// A single-frame page selects its only frame. A page with more frames needs a frame
			// already marked in mSrcFileIndex.
			if ((page.imageFrames.size() == 1) || (page.mSrcFileIndex != -1)) {
				if (page.imageFrames.size() == 1) {
					page.mSrcFileIndex = 0;
				}
				// Cover spreads (type 1) measure against the book's own size label, and other
				// spreads against the fixed one.
				String sizeLabel = "10x10";
				if (page.layoutType == 1) {
					sizeLabel = PageRenderer.getSizeLabel4(photoBookConfig.pagesPerSpread);
				}
				// The minimum photo size for the selected frame is computed from the frame size
				// and sent to the picker, so it can warn about photos that are too small.
				int min_w = PageRenderer.computeScaledWidth(150, 
						page.getPageWidth()/2f, page.getPageHeight(), sizeLabel,
						page.imageFrames.get(page.mSrcFileIndex).width, PageRenderer.getSizeLabel4(photoBookConfig.pagesPerSpread));
				int min_h = PageRenderer.computeScaledHeight(150,
						page.getPageWidth()/2f, page.getPageHeight(), sizeLabel,
						page.imageFrames.get(page.mSrcFileIndex).height, PageRenderer.getSizeLabel4(photoBookConfig.pagesPerSpread));
				
				// Bookmarks are cleared so the picker starts with no marked photos.
				BookmarkStore.bookmarks.clear();
				Intent intent = new Intent(PhotoBookEditActivity.this, LandOnePhotoSelectActivity.class);
				intent.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
                intent.putExtra("MIN_WIDTH", min_w);
                intent.putExtra("MIN_HEIGHT", min_h);
				startActivityForResult(intent, 15);
			} else {
				Toast.makeText(PhotoBookEditActivity.this, "사진을 선택해주세요", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btnPhotoEdit:
			if (page.imageFrames.size() == 0) return;
			if ((page.imageFrames.size() == 1) || (page.mSrcFileIndex != -1)) {
				if (page.imageFrames.size() == 1) {
					page.mSrcFileIndex = 0;
				}
				// An empty slot has nothing to edit, so the user is asked to add a photo first.
				if (page.items.get(page.mSrcFileIndex) == null) {
					Toast.makeText(PhotoBookEditActivity.this, "사진을 입력한후 이용해주세요", Toast.LENGTH_LONG).show();
				} else {
					String sizeLabel = "10x10";
					if (page.layoutType == 1) {
						sizeLabel = PageRenderer.getSizeLabel4(photoBookConfig.pagesPerSpread);
					}
					int min_w = PageRenderer.computeScaledWidth(150, 
							page.getPageWidth()/2f, page.getPageHeight(), sizeLabel,
							page.imageFrames.get(page.mSrcFileIndex).width, PageRenderer.getSizeLabel4(photoBookConfig.pagesPerSpread));
					int min_h = PageRenderer.computeScaledHeight(150,
							page.getPageWidth()/2f, page.getPageHeight(), sizeLabel,
							page.imageFrames.get(page.mSrcFileIndex).height, PageRenderer.getSizeLabel4(photoBookConfig.pagesPerSpread));
					
					// The frame's position and size travel with the photo so the editor can crop
					// to the frame's shape. The result comes back as request 17.
					Intent intent = new Intent(this, PhotoBookPhotoEditActivity.class);
					intent.putExtra("PHOTOBOOK_FILE", page.items.get(page.mSrcFileIndex));
					intent.putExtra("FRAME_LEFT", page.imageFrames.get(page.mSrcFileIndex).posX);
					intent.putExtra("FRAME_TOP", page.imageFrames.get(page.mSrcFileIndex).posY);
					intent.putExtra("FRAME_WIDTH", page.imageFrames.get(page.mSrcFileIndex).width);
					intent.putExtra("FRAME_HEIGHT", page.imageFrames.get(page.mSrcFileIndex).height);
					intent.putExtra("MIN_WIDTH", min_w);
		        	intent.putExtra("MIN_HEIGHT", min_h);
					intent.putExtra("IMAGE_MODE", 1);
					startActivityForResult(intent, 17);
				}
			} else {
				Toast.makeText(PhotoBookEditActivity.this, "사진을 선택해주세요", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btnDesign:
			btnDeco.setTextColor(Color.parseColor("#009ce1")) ;
			designChangeDialog = new DesignChangeDialog(PhotoBookEditActivity.this, photoBookConfig, page);
			Window window2 = designChangeDialog.getWindow();
			// Each bottom sheet is anchored 40 dp above the bottom edge.
			window2.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
			WindowManager.LayoutParams params2 = window2.getAttributes();
			params2.y = PageRenderer.dpToPx(PhotoBookEditActivity.this, 40);
			window2.setAttributes(params2);
			((DesignChangeDialog) designChangeDialog).categories = categoryList;
			((DesignChangeDialog) designChangeDialog).groups = categoryPhoto;
			designChangeDialog.show();
			designChangeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					btnDeco.setTextColor(Color.parseColor("#000000")) ;
					DesignChangeDialog designChangeDialog = (DesignChangeDialog) dialog;
					final BookData.BookAttribute bookAttr = designChangeDialog.selectedItem;
					final BookData selectedDesign = designChangeDialog.selectedGroup;		
					
					// A dismissal without a choice leaves the page untouched.
					if(bookAttr == null)
						return;		
					
					// A scratch page is built with the new layout only to measure its frames. The
					// real page changes later, in applyDesign.
					final PhotoBookPage newPage = new PhotoBookPage(PhotoBookEditActivity.this, page.layoutType, page.bookPage, photoBookConfig.coverStyle);

					newPage.loadLayoutPage(bookAttr.attrName, bookAttr.attrLabel);

					// Check whether changed bookframe has too large pixelated photos.
					LandscapePhotoCheckDialog landPhotoDialog = new LandscapePhotoCheckDialog(PhotoBookEditActivity.this);
					// Only slots that exist in both the old items and the new frames are checked,
					// and empty slots are skipped.
					for (int i = 0; i < page.items.size() && i < newPage.imageFrames.size(); i++) {
						PlacedImage src = page.items.get(i);
						if(src == null)	continue;
						String sizeLabel = "10x10";

						if (page.layoutType == 1) {
							sizeLabel = PageRenderer.getSizeLabel4(photoBookConfig.pagesPerSpread);
						}
						int min_w = PageRenderer.computeScaledWidth(150, 
								newPage.getLayoutWidth()/2f, newPage.getLayoutHeight(), sizeLabel, 
								newPage.imageFrames.get(i).width, PageRenderer.getSizeLabel4(photoBookConfig.pagesPerSpread));
						int min_h = PageRenderer.computeScaledHeight(150,
								newPage.getLayoutWidth()/2f, newPage.getLayoutHeight(), sizeLabel, 
								newPage.imageFrames.get(i).height, PageRenderer.getSizeLabel4(photoBookConfig.pagesPerSpread));

						int image_w = src.width;
						int image_h = src.height;
						
						// A photo smaller than the new frame's minimum in either dimension is
						// listed with its recommended size. Any entry in the list means the design
						// is applied only after the user confirms.
						if (image_w < min_w || image_h < min_h) {
							landPhotoDialog.photoPaths.add(src.filePath);
							landPhotoDialog.photoWidths.add(Integer.valueOf(image_w));
							landPhotoDialog.photoHeights.add(Integer.valueOf(image_h));
							landPhotoDialog.recommendWidths.add(Integer.valueOf(min_w));
							landPhotoDialog.recommendHeights.add(Integer.valueOf(min_h));
						}
					}
					
					// 큰 이미지 체크창이 필요한경우 (ApplyDesign 를 묶어서 경고창이 끝나면 실행.)
					if (landPhotoDialog.photoPaths.size() > 0) {
						landPhotoDialog.show();
						landPhotoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
	
							@Override
							public void onDismiss(DialogInterface dialog) {
								LandscapePhotoCheckDialog landPhotoDialog = (LandscapePhotoCheckDialog) dialog;
								if (landPhotoDialog.confirmed == true) {
									applyDesign(selectedDesign, bookAttr, currentPage);
								}
							}
						});
					} else {
						applyDesign(selectedDesign, bookAttr, currentPage);
					}
					
					// Set as soon as a design is chosen, before the warning dialog, if any, is
					// answered.
					photoBookConfig.bindingEnabled = true;
				}
			});
			break;
		case R.id.btnLayout:
			btnLayout.setTextColor(Color.parseColor("#009ce1")) ;
			LayoutChangeDialog designDialog = new LayoutChangeDialog(PhotoBookEditActivity.this, page);
			Window window3 = designDialog.getWindow();
			window3.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
			WindowManager.LayoutParams params3 = window3.getAttributes();
			params3.y = PageRenderer.dpToPx(PhotoBookEditActivity.this, 40);
			window3.setAttributes(params3);						
			designDialog.show();
			designDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dialog) {
					try {			
						btnLayout.setTextColor(Color.parseColor("#000000")) ;
						LayoutChangeDialog ldialog = (LayoutChangeDialog) dialog;
						final String layoutFile = ldialog.selectedFileName;
						
						// An empty selection means the dialog was closed without choosing a
						// layout.
						if (layoutFile.isEmpty())
							return;
						
						final PhotoBookPage oldPage = pageList.get(currentPage);
						// As with design changes, the scratch page only provides frame sizes for
						// the resolution check.
						final PhotoBookPage newPage = new PhotoBookPage(PhotoBookEditActivity.this, oldPage.layoutType, photoBookConfig.coverStyle, oldPage.bookPage, oldPage.rotation);	
						newPage.loadLayout(layoutFile, "");

						// Check whether changed bookframe has too large pixelated photos.
						LandscapePhotoCheckDialog landPhotoDialog = new LandscapePhotoCheckDialog(PhotoBookEditActivity.this);
						for (int i = 0; i < oldPage.items.size() && i < newPage.imageFrames.size(); i++) {
							PlacedImage src = oldPage.items.get(i);
							if(src == null)	continue;
							String sizeLabel = "10x10";
							
							if (oldPage.layoutType == 1) {
								sizeLabel = PageRenderer.getSizeLabel4(photoBookConfig.pagesPerSpread);
							}
							int min_w = PageRenderer.computeScaledWidth(150, 
									newPage.getLayoutWidth()/2f, newPage.getLayoutHeight(), sizeLabel, 
									newPage.imageFrames.get(i).width, PageRenderer.getSizeLabel4(photoBookConfig.pagesPerSpread));
							int min_h = PageRenderer.computeScaledHeight(150,
									newPage.getLayoutWidth()/2f, newPage.getLayoutHeight(), sizeLabel, 
									newPage.imageFrames.get(i).height, PageRenderer.getSizeLabel4(photoBookConfig.pagesPerSpread));
							
							int image_w = src.width;
							int image_h = src.height;
							
							if (image_w < min_w || image_h < min_h) {
								landPhotoDialog.photoPaths.add(src.filePath);
								landPhotoDialog.photoWidths.add(Integer.valueOf(image_w));
								landPhotoDialog.photoHeights.add(Integer.valueOf(image_h));
								landPhotoDialog.recommendWidths.add(Integer.valueOf(min_w));
								landPhotoDialog.recommendHeights.add(Integer.valueOf(min_h));
							}
						}
						
						// 큰 이미지 체크창이 필요한경우 (ApplyDesign 를 묶어서 경고창이 끝나면 실행.)
						if (landPhotoDialog.photoPaths.size() > 0) {
							landPhotoDialog.show();
							landPhotoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		
								@Override
								public void onDismiss(DialogInterface dialog) {
									LandscapePhotoCheckDialog landPhotoDialog = (LandscapePhotoCheckDialog) dialog;
									if (landPhotoDialog.confirmed == true) {
										// Keeps the title text separately, carries over every
										// other frame except the writer and option frames, and
										// blanks the text of those two before reloading the
										// layout.
										ArrayList<PhotoBookPage.TextFrame> tList = com.google.firebase.LayoutHelpers.newList();
										String sentence = "";
										Iterator<PhotoBookPage.TextFrame> tItr = pageList.get(currentPage).textFrames.iterator();
										while(tItr.hasNext()) {
											PhotoBookPage.TextFrame tFrame = tItr.next();
											if(tFrame.id.equals("book_textbox_seneca")) {
												sentence = tFrame.text;
												if(sentence == null) {
													sentence = "";
												}
											} else if(!tFrame.id.equals("book_textbox_writer") && !tFrame.id.equals("publogapp_option")) {
												tList.add(tFrame);
											} else {
												tFrame.text = "";
											}
										}	
										int pOrder = currentPage;
										// The real page is reloaded in place. applyTextBoxes then
										// resizes its item slots and restores the carried texts.
										pageList.get(currentPage).loadLayout(layoutFile, "");
										applyTextBoxes(sentence, tList, pOrder);
										refreshPages();
									}
								}
							});
						} else {
							// Without the warning, every frame other than the title frame is
							// carried over as is, including the writer and option frames.
							ArrayList<PhotoBookPage.TextFrame> tList = new ArrayList<PhotoBookPage.TextFrame>();
							String sentence = "";
							Iterator<PhotoBookPage.TextFrame> tItr = pageList.get(currentPage).textFrames.iterator();
							while(tItr.hasNext()) {
								PhotoBookPage.TextFrame tFrame = tItr.next();
								if(tFrame.id.equals("book_textbox_seneca")) {
									sentence = tFrame.text;
									if(sentence == null) {
										sentence = "";
									}
								} else {
									tList.add(tFrame);
								} 
							}	
							int pOrder = currentPage;
							pageList.get(currentPage).loadLayout(layoutFile, "");
							applyTextBoxes(sentence, tList, pOrder);
							refreshPages();
						}
						
						photoBookConfig.bindingEnabled = true;
					} catch (NullPointerException e) {
						e.printStackTrace();
					}				
				}
			});
			break;
		case R.id.btnBackgroundChange:
			btnBackground.setTextColor(Color.parseColor("#009ce1"));
			designChangeDialog = new BackgroundChangeDialog(PhotoBookEditActivity.this, photoBookConfig, page);
			((BackgroundChangeDialog) designChangeDialog).categories = categoryList;
			((BackgroundChangeDialog) designChangeDialog).categoryPhotos = categoryPhoto;
			Window window4 = designChangeDialog.getWindow();
			window4.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
			WindowManager.LayoutParams params4 = window4.getAttributes();
			params4.y = PageRenderer.dpToPx(PhotoBookEditActivity.this, 40);
			window4.setAttributes(params4);						
			designChangeDialog.show();
			designChangeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dialog) {
					btnBackground.setTextColor(Color.parseColor("#000000"));
					BackgroundChangeDialog checkDialog = (BackgroundChangeDialog) dialog;
					
					String selectedBackground = checkDialog.currentBackground;
					// An empty background name means nothing was chosen.
					if (selectedBackground.isEmpty())
						return;
					
					// The download task also refreshes the pages when it finishes, so the new
					// background appears once its file is on disk.
					pageList.get(currentPage).loadPage(selectedBackground);
					ResourceDownloadTask downloadTask = new ResourceDownloadTask();
										
					 downloadTask.execute();
					photoBookConfig.bindingEnabled = true;
				}
			});
			break;
		case R.id.btnPageManage: {
			Intent mainIntent = new Intent(PhotoBookEditActivity.this, PhotoBookPageManageActivity.class);
			// The config is handed over through a static field rather than the intent. lastPage is
			// captured here for the reorder result.
			PhotoBookPageManageActivity.photoBook = photoBookConfig;
			mainIntent.putExtra("Bookconfiges", PhotoBookEditActivity.entries);
			lastPage = (pageList.size() - 1);
			startActivityForResult(mainIntent, 10);
			break;
		}
		case R.id.btnSetting:
			Intent mainIntent = new Intent(PhotoBookEditActivity.this, PhotoBookSettingActivity.class);
			// The settings screen edits the same config object, so the result handler only has to
			// rebuild the pages.
			PhotoBookSettingActivity.sharedConfig = photoBookConfig;
			mainIntent.putExtra("Bookconfiges", PhotoBookEditActivity.entries);
			startActivityForResult(mainIntent, 11);
			break;
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnSave:
			PhotoBookSaveTask photoBookSaveTask = new PhotoBookSaveTask();
			photoBookSaveTask.execute();

			break;
		case R.id.btnGoNextPage:			
			if (!btnState)					
				return;
			
			btnState = false;					
			
			// On the last spread a message is shown instead. The button is still re-enabled after
			// 100 ms.
			if(currentPage == pageList.size() - 1) {
				showMessage("마지막 페이지 입니다");
				tmpHandler.sendEmptyMessageDelayed(0, 100);
				return;
			} 
			
			if(currentPage < pageList.size()-1)
				viewPager.setCurrentItem(currentPage + 1);
			
			tmpHandler.sendEmptyMessageDelayed(0, 100);
			
			break;
		case R.id.btnGoPrevPage:			
			if (!btnState)					
				return;
			
			btnState = false;
			
			if(currentPage == 0) {
				showMessage("첫 페이지 입니다");
				tmpHandler.sendEmptyMessageDelayed(0, 100);
				return;
			} 

			if(currentPage > 0)
				viewPager.setCurrentItem(currentPage - 1);
			
			tmpHandler.sendEmptyMessageDelayed(0, 100);
			
			break;
		case R.id.btnAutoEditStop:
			// Clears both flags, so a pending PageFlipHandler finds no run to continue and back
			// and clicks work again.
			canAutoEdit = getAutoFlag = false;
			autoEditLayout.setVisibility(View.GONE);
			break;
		case R.id.imgFaceAuto:
			new FaceAutoDialog(this, this, 1).show();
			break;
		case R.id.btnTextWrite:
			// The first time (per activity instance and while the preference allows it), the guide
			// dialog runs before input opens. Every path starts a fake drag, which the request 21
			// result ends.
			if (PhotoBookEditActivity.this.showHelpGuide == true) {
				SharedPreferences getPref = this.getSharedPreferences("fenralix_photo", MODE_PRIVATE);
				Boolean chkTxt1 = getPref.getBoolean("HELP_WRITETEXT1", true);
				if (chkTxt1) {
					InputTextGuideDialog inputTextGuideDialog = new InputTextGuideDialog(this);
					inputTextGuideDialog.show();
					inputTextGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							viewPager.beginFakeDrag();
							showHelpGuide = false;
							startTextInput();
						}
					});
				} else {
					viewPager.beginFakeDrag();
					showHelpGuide = false;
					startTextInput();
				}
			} else {
				viewPager.beginFakeDrag();
				showHelpGuide = false;
				startTextInput();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Appends a copy of the page's titleFrame and sends its index as "idx", which the request 21
	 * result uses to write the text back.
	 */
	public void startTextInput() {
		PhotoBookPage page = pageList.get(currentPage);
		
		int idx = page.textFrames.size();
		page.textFrames.add(page.titleFrame.copy());

		PhotoBookPage.TextFrame textFrame = null;
		textFrame = page.textFrames.get(idx);
		textFrame.posX = 51f;
		textFrame.posY = 51f;
		// Starts at 70% of the text area. For example, a 2000-wide spread gives (1000 - 102) * 0.7
		// = 628.6, placed at 51, 51.
		textFrame.width = (page.getPageWidth()/2 - 102);
		textFrame.width = textFrame.width * 0.7f;
		textFrame.height = 0;
		textFrame.frameType = 1;
		
		Intent intent = new Intent(PhotoBookEditActivity.this,InputTextLandActivity.class);
		intent.putExtra("isWidth", true);
		intent.putExtra("width", textFrame.frameType);
		intent.putExtra("enter", true);
		intent.putExtra("idx", idx);
		intent.putExtra("strText", textFrame.text);
		intent.putExtra("strFont", textFrame.fontName);
		intent.putExtra("fontSize", textFrame.fontSize);
		// Align is encoded as 0 for centre, 1 for left and 2 for anything else, the inverse of the
		// decoding in onActivityResult.
		int iAlign = 1;	
		if (textFrame.textAlign == Paint.Align.CENTER){
			iAlign = 0;
		} else if (textFrame.textAlign == Paint.Align.LEFT) {
			iAlign = 1;
		} else {
			iAlign = 2;
		}
		intent.putExtra("textAlign", iAlign);
		intent.putExtra("fontColor", Color.rgb(textFrame.red, textFrame.green, textFrame.blue));
		startActivityForResult(intent, 21);
	}
	
	/**
	 * Matches the page's item slots to its frame count and resets each photo's placement, then
	 * refills the text frames, so it must run after the new layout is loaded.
	 */
	public void applyTextBoxes(String mTilte, ArrayList<PhotoBookPage.TextFrame> mSubTitle, int index) {
		PhotoBookPage tPage = pageList.get(index);
		// Missing slots are padded with null in both the page and pageItemGroups. For example, 2
		// items and 4 frames add 2 nulls.
		if (tPage.items.size() < tPage.imageFrames.size()) {
			int plus = tPage.imageFrames.size() - tPage.items.size();
			for(int k = 0;k < plus;k++) {
				tPage.items.add(null);
				photoBookConfig.pageItemGroups.get(index).add(null);
			}
		} else if (tPage.items.size() > tPage.imageFrames.size()) {
			// Extra slots are removed from the end. For example, 5 items and 3 frames remove
			// indices 4 and then 3, in the page and its group alike.
			for(int k = tPage.items.size() - 1;k >= tPage.imageFrames.size();k--) {
				try {
					tPage.items.remove(k);
					photoBookConfig.pageItemGroups.get(index).remove(k);
				} catch(IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}
		// Every remaining photo's placement is reset, because the old crop no longer fits the new
		// frame.
		for (int i = 0; i < tPage.items.size(); i++) {
			PlacedImage imgItem = tPage.items.get(i);
			if(imgItem != null){
				imgItem.reset();
				if(photoBookConfig.pageItemGroups.get(index).size() > i) {
					photoBookConfig.pageItemGroups.get(index).get(i).reset();
				}
			}
		}
		// On the cover the title frame takes the title text, and the other frames take the carried
		// styles in order until they run out. A cover with no text frames is left alone.
		if (tPage.layoutType == 1) {
			if (tPage.textFrames.size() <= 0)
				return;
			int subCount = 0;
			for (PhotoBookPage.TextFrame frame : tPage.textFrames) {
				if ( frame.id.equals("book_textbox_seneca")) {
					frame.text = mTilte;
					continue;
				}
				if (subCount < mSubTitle.size()) {
					frame.text = mSubTitle.get(subCount).text;
					frame.red = mSubTitle.get(subCount).red;
					frame.green = mSubTitle.get(subCount).green;
					frame.blue = mSubTitle.get(subCount).blue;
					frame.fontName = mSubTitle.get(subCount).fontName;
					frame.fontSize = mSubTitle.get(subCount).fontSize;
					frame.textAlign = mSubTitle.get(subCount).textAlign;
					frame.maxSize = mSubTitle.get(subCount).maxSize;
					frame.extraText = mSubTitle.get(subCount).extraText;
					frame.locked = mSubTitle.get(subCount).locked;
					frame.frameType = mSubTitle.get(subCount).frameType;
					frame.verticalAlign = mSubTitle.get(subCount).verticalAlign;
					subCount++;
				}
			}
		} else if (tPage.layoutType == 2 || tPage.layoutType == 3) {
			// On prologue and epilogue spreads a carried frame fills the first frame with the same
			// id and frameType. Unmatched ones are dropped.
			for (int j = 0; j < mSubTitle.size(); j++) {
				for(int i = 0; i < tPage.textFrames.size(); i++) {
					PhotoBookPage.TextFrame frame = tPage.textFrames.get(i);
					if (mSubTitle.get(j).id.equals(frame.id) && mSubTitle.get(j).frameType == frame.frameType) {
						frame.text = mSubTitle.get(j).text;
						frame.red = mSubTitle.get(j).red;
						frame.green = mSubTitle.get(j).green;
						frame.blue = mSubTitle.get(j).blue;
						frame.fontName = mSubTitle.get(j).fontName;
						frame.fontSize = mSubTitle.get(j).fontSize;
						frame.textAlign = mSubTitle.get(j).textAlign;
						frame.maxSize = mSubTitle.get(j).maxSize;
						frame.extraText = mSubTitle.get(j).extraText;
						frame.locked = mSubTitle.get(j).locked;
						frame.frameType = mSubTitle.get(j).frameType;
						frame.verticalAlign = mSubTitle.get(j).verticalAlign;
						break;
					}
				}
			}
		} else {
			// On other spreads frames are filled by position, including their geometry. For
			// example, 3 carried frames on a layout with 1 add 2 copies of titleFrame first.
			for (int i = 0; i < mSubTitle.size(); i++) {
				if(i >= tPage.textFrames.size()) {
					tPage.textFrames.add(tPage.titleFrame.copy());
				}
				PhotoBookPage.TextFrame frame = tPage.textFrames.get(i);
				frame.text = mSubTitle.get(i).text;
				frame.red = mSubTitle.get(i).red;
				frame.green = mSubTitle.get(i).green;
				frame.blue = mSubTitle.get(i).blue;
				frame.fontName = mSubTitle.get(i).fontName;
				frame.fontSize = mSubTitle.get(i).fontSize;
				frame.textAlign = mSubTitle.get(i).textAlign;
				frame.maxSize = mSubTitle.get(i).maxSize;
				frame.extraText = mSubTitle.get(i).extraText;
				frame.locked = mSubTitle.get(i).locked;
				frame.frameType = mSubTitle.get(i).frameType;
				frame.verticalAlign = mSubTitle.get(i).verticalAlign;
				frame.posX = mSubTitle.get(i).posX;
				frame.posY = mSubTitle.get(i).posY;
				frame.width = mSubTitle.get(i).width;
				frame.height= mSubTitle.get(i).height;
				frame.frameType = mSubTitle.get(i).frameType;
			}					
		}
	}

	public void applyDesign(BookData bookStyle, BookData.BookAttribute bookAttr, int index) {
		// Index 0 also stores the style and its font as book-wide defaults.
		if (index == 0) {
			photoBookConfig.innerStyle = bookStyle;
			photoBookConfig.fontName = bookStyle.fontStyle;
		}
		
		// Text is collected from the page before it is reloaded, because the reload replaces its
		// text frames.
		String sentence = "";
		ArrayList<PhotoBookPage.TextFrame> tList = com.google.firebase.LayoutHelpers.newList();
		Iterator<PhotoBookPage.TextFrame> tItr = pageList.get(index).textFrames.iterator();
		while(tItr.hasNext()) {
			PhotoBookPage.TextFrame tFrame = tItr.next();
			if(tFrame.id.equals("book_textbox_seneca")) {
				sentence = tFrame.text;
				if(sentence == null) {
					sentence = "";
				}
			} else if(!tFrame.id.equals("book_textbox_writer") && !tFrame.id.equals("publogapp_option")) {
				tList.add(tFrame);
			} else {
				tFrame.text = "";
			}
		}	
		int pOrder = index;
		
		// The background is loaded first and then the layout, and only then are the collected
		// texts put back.
		pageList.get(index).loadPage(bookAttr.attrKey);
		pageList.get(index).loadLayoutPage(bookAttr.attrName, bookAttr.attrLabel);
		applyTextBoxes(sentence, tList, pOrder);
		
		// Refreshing is left to the task's onPostExecute, after any missing files have been
		// downloaded.
		ResourceDownloadTask downloadTask = new ResourceDownloadTask();
		downloadTask.execute();
	}
	
	public class PhotoBookSaveTask extends AsyncTask<Void, Void, Void> {	
		public final PhotoBookEditActivity activity = PhotoBookEditActivity.this;
		public LoadingDialog progressDialog = null;
		@Override
		public Void doInBackground(Void... params) {
			try {
				// Page 0 is rendered at scale 2.0 as a PNG thumbnail named after the config's
				// createTime. Any failure is logged and saving continues without the thumbnail.
				Bitmap bmpPhotobook = PageRenderer.renderPage(PhotoBookEditActivity.this, photoBookConfig, pageList.get(0), 2.0f);
	            File tempThumb_File;
	            File fileTempThumb;

				fileTempThumb = new File(String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(photoBookConfig.createTime)));
				tempThumb_File = fileTempThumb;

				FileOutputStream out = new FileOutputStream(tempThumb_File);
                bmpPhotobook.compress(Bitmap.CompressFormat.PNG, 100, out);
                if (!bmpPhotobook.isRecycled()) bmpPhotobook.recycle();
	            out.flush();
	            out.close();
			} catch(Exception e) {
				e.printStackTrace();
			}

			// Finds the photoCharInfo entry for this format to set the right and bottom margins,
			// the sizeWidth (a point's offsetX minus the page width) and the paper size.
			for(BookElement bi : photoCharInfo) {
				String photoLeft = PageRenderer.getCardSpecName(photoBookConfig.pagesPerSpread);
				if(photoBookConfig.fileName.equals("LF")) {
					photoLeft = PathUtil.appendSuffix(photoLeft, "^LF");
				}
				if(bi.kind.equals(photoLeft)) {
					int lastIdx = bi.points.size() - 1;
									
					float mLeft = bi.points.get(0).offsetX;
					float mRight = pageList.get(0).getPageWidth();
					photoBookConfig.marginRight = mRight;
					photoBookConfig.marginBottom = bi.points.get(0).offsetY;
					// If the inner page count exceeds the last point's index, the last point is
					// used; otherwise the first point whose index reaches it. For example,
					// maxPages 20 gives 18; with indices 10, 20, 30 the point at 20 is used, and
					// with maxPages 40 the point at 30.
					if(photoBookConfig.maxPages - 2 > bi.points.get(lastIdx).index) {
						photoBookConfig.sizeWidth = bi.points.get(lastIdx).offsetX - mRight;
						photoBookConfig.paperSize =  bi.points.get(lastIdx).tag;
						break;
					}
					for(int i = 0;i < bi.points.size();i++) {
						if(photoBookConfig.maxPages - 2 <= bi.points.get(i).index) {
							photoBookConfig.sizeWidth = bi.points.get(i).offsetX - mRight;
							photoBookConfig.paperSize = bi.points.get(i).tag;
							break;
						}
					}
				}
			}
			photoBookConfig.bindingEnabled = true;
			// The store is opened, saved to and closed on the background thread, together with the
			// product data held by PhotoBookMakeProductActivity.
			CartStore cartStore = new CartStore(PhotoBookEditActivity.this);
			cartStore.open();
			cartStore.saveBook(photoBookConfig, PhotoBookMakeProductActivity.photoBookData , PhotoBookEditActivity.this);
			cartStore.dbHelper.close();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if(progressDialog != null) {
				if(progressDialog.isShowing()) {
					try {
				       progressDialog.dismiss(); 
				       progressDialog = null;
				    } catch (IllegalArgumentException e) {
				    }
				   }
			}
			
			if(!isCancelled()) {
				Dialog dialog = new CartMoveConfirmDialog(PhotoBookEditActivity.this, "장바구니에 저장이 완료되었습니다");
				// The confirm dialog is skipped if the activity is already finishing, for example
				// after a save started by onTrimMemory.
				dialog.setOnDismissListener(new EmptyPageCheckListener(this));
				if(!PhotoBookEditActivity.this.isFinishing()) {
					dialog.show();
				}
				super.onPostExecute(result);
			}
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The loading dialog is not cancelable, so no other action can start while saving.
			if(progressDialog != null) progressDialog.dismiss();
			progressDialog = new LoadingDialog(PhotoBookEditActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	// Downloads missing background and decoration files of the current and the first page.
	public class ResourceDownloadTask extends AsyncTask<Void, Void, Void> {	
		public LoadingDialog progressDialog = null;
		@Override	
		public Void doInBackground(Void... params) {
			try {
				// Clamps a currentPage left beyond the list, for example after spreads were
				// removed. An empty list makes it -1, and the task then does nothing.
				if (currentPage >= pageList.size()) {
					currentPage = pageList.size() - 1;  
				}
				if (currentPage < 0)
					return null;
						
				String sBackPath = "";
				String sDecoPath = "";
				sBackPath = StoragePaths.photobookBackgroundPath;
				sDecoPath = StoragePaths.photobookDecoPath;
				PageRenderer.ensureDirectory(sDecoPath);
				
				PhotoBookPage page = pageList.get(currentPage);
				String bPath = page.getBackgroundName(), bURL = "";
				File fBack = new File(sBackPath + bPath);
				
				// Each file is downloaded only when it is missing on disk, from the server folder
				// for its kind under the same file name.
				if(!fBack.exists()) {
					AppUtils.getServerUrl(PhotoBookEditActivity.this);
					bURL = "https://files.photobook.example//download/photobook_s8/background/" + bPath;
					AppUtils.downloadFile(bURL, sBackPath + bPath );
				}
				
				// Page icons, layout icons and decoration icons all go to the deco folder, checked
				// one by one.
				for (int i = 0; i < page.pageIcons.size(); i++) {
					String iPath = page.pageIcons.get(i).filename, iURL = "";
					File fSticker = new File(sDecoPath + iPath);
					
					if(!fSticker.exists()) {
						AppUtils.getServerUrl(PhotoBookEditActivity.this);
						iURL = "https://files.photobook.example//download/photobook_s8/deco/" + iPath;
						AppUtils.downloadFile(iURL, sDecoPath + iPath );
					}
				}

				for (int i = 0; i < page.layoutIcons.size(); i++) {
					String iPath = page.layoutIcons.get(i).filename, iURL = "";
					File fSticker = new File(sDecoPath + iPath);
					
					if(!fSticker.exists()) {
						AppUtils.getServerUrl(PhotoBookEditActivity.this);
						iURL = "https://files.photobook.example//download/photobook_s8/deco/" + iPath;
						AppUtils.downloadFile(iURL, sDecoPath + iPath );
					}
				}
				
				for (int i = 0; i < page.decoIcons.size(); i++) {
					String iPath = page.decoIcons.get(i).filename;
					File fSticker = new File(sDecoPath + iPath);
					
					if(!fSticker.exists()) {
						AppUtils.getServerUrl(PhotoBookEditActivity.this);
						String iURL = "https://files.photobook.example//download/photobook_s8/deco/" + iPath;
						AppUtils.downloadFile(iURL, sDecoPath + iPath );
					}
				}
				
				// The first spread's files are checked as well, since the save thumbnail is
				// rendered from it.
				PhotoBookPage first = pageList.get(0);
				bPath = first.getBackgroundName(); bURL = "";
				fBack = new File(sBackPath + bPath);
				
				if(!fBack.exists()) {
					AppUtils.getServerUrl(PhotoBookEditActivity.this);
					bURL = "https://files.photobook.example//download/photobook_s8/background/" + bPath;
					AppUtils.downloadFile(bURL, sBackPath + bPath );
				}
				
				for (int i = 0; i < first.pageIcons.size(); i++) {
					String iPath = first.pageIcons.get(i).filename, iURL = "";
					File fSticker = new File(sDecoPath + iPath);
					
					if(!fSticker.exists()) {
						AppUtils.getServerUrl(PhotoBookEditActivity.this);
						iURL = "https://files.photobook.example//download/photobook_s8/deco/" + iPath;
						AppUtils.downloadFile(iURL, sDecoPath + iPath );
					}
				}

				for (int i = 0; i < first.layoutIcons.size(); i++) {
					String iPath = first.layoutIcons.get(i).filename, iURL = "";
					File fSticker = new File(sDecoPath + iPath);
					
					if(!fSticker.exists()) {
						AppUtils.getServerUrl(PhotoBookEditActivity.this);
						iURL = "https://files.photobook.example//download/photobook_s8/deco/" + iPath;
						AppUtils.downloadFile(iURL, sDecoPath + iPath );
					}
				}
				
				for (int i = 0; i < first.decoIcons.size(); i++) {
					String iPath = first.decoIcons.get(i).filename;
					File fSticker = new File(sDecoPath + iPath);
					
					if(!fSticker.exists()) {
						AppUtils.getServerUrl(PhotoBookEditActivity.this);
						String iURL = "https://files.photobook.example//download/photobook_s8/deco/" + iPath;
						AppUtils.downloadFile(iURL, sDecoPath + iPath );
					}
				}
			} catch (Exception e) {
				// Any failure stops the remaining downloads, is logged and is recorded in
				// Crashlytics. The pages are still refreshed afterwards.
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(progressDialog != null) {
				if(progressDialog.isShowing()) {
					try {
				       progressDialog.dismiss(); 
				       progressDialog = null;
				    } catch (IllegalArgumentException e) {
				    }
				}
			}
			// Redraws with whatever files are now on disk, so design, background and settings
			// changes become visible here.
			refreshPages();
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();

			if(progressDialog != null) progressDialog.dismiss();
			progressDialog = new LoadingDialog(PhotoBookEditActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}
	
	/**
	 * State 0 crops the current spread in place. State 1 first scrolls smoothly to currentPage,
	 * for when a run has moved on. Index errors from a changed page list are logged and swallowed.
	 */
	public void autoEditPage(int state) {
		try {
			switch(state) {
			case 0:
				runAutoEdit();
				break;
			case 1:
				viewPager.setCurrentItem(currentPage, true);
				runAutoEdit();
				break;
			}
		} catch(IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The flags are cleared only after the delay, so the last refresh is visible before the
	 * completion dialog.
	 */
	public final void finishAutoEdit(int delay) {
		Handler completeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				getAutoFlag = false;
				canAutoEdit = false;
				autoEditLayout.setVisibility(View.GONE);
				CompleteDialog completeDialog = new CompleteDialog(PhotoBookEditActivity.this);
				completeDialog.show();
			}
		};
		completeHandler.sendEmptyMessageDelayed(0, delay);
	}

	/**
	 * Returning false lets every touch pass through to the views.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}
	
	@Override
	public void onTrimMemory(int level) {
		// When the UI is hidden, the book is saved to the cart unless auto-save is turned off. The
		// preference defaults to on.
		if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			SharedPreferences getPref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
			if (getPref.getBoolean("edit_auto_save_check", true)) {
				PhotoBookSaveTask photoBookSaveTask = new PhotoBookSaveTask();
				photoBookSaveTask.execute();
			}
		}
	}
}
