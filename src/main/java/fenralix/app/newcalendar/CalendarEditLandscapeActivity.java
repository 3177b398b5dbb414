package fenralix.app.newcalendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import common.LayoutInfo;
import util.PathUtil;
import facedetect.DetectedFace;
import facedetect.FaceScanner;
import imaging.BitmapFrame;

import fenralix.app.FenralixBaseActivity;
import app.model.BookmarkStore;
import app.model.Bounds;
import app.model.FaceHistory;
import app.model.OrderItem;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.cart.CartStore;
import app.calendar.BackgroundChangeDialog;
import app.calendar.BackgroundItem;
import app.calendar.CalendarLoader;
import app.calendar.CalendarOptionDialog;
import app.calendar.DesignChangeDialog;
import app.calendar.GridChangeDialog;
import app.calendar.LayoutChangeDialog;
import app.calendar.ui.CalendarAutoAlertDialog;
import app.calendar.ui.CalendarDraft;
import app.calendar.ui.CalendarEditLandscapeHandler;
import app.calendar.ui.CalendarPageChoiceDialog;
import app.calendar.ui.CalendarPagerAdapter;
import app.calendar.ui.CalendarProject;
import app.calendar.ui.TwoColumnLayoutChangeDialog;
import app.calendar.ui.LayoutItem;
import app.calendar.ui.PhotoEdit;
import help.InputTextBoxGuideDialog;
import help.InputTextGuideDialog;
import app.printpreview.CouponHelper;
import app.printpreview.ViewUtils;
import app.upload.CartMoveConfirmDialog;
import app.upload.CompleteDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LandscapePhotoCheckDialog;
import app.upload.LoadingDialog;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.general.InputTextLandActivity;
import fenralix.app.general.InputTextPortraitActivity;
import fenralix.app.general.LandOnePhotoSelectActivity;
import fenralix.app.general.PortOnePhotoSelectActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_DesignSelectActivity;

/**
 * Registered as the click listener on every toolbar view and as the pager's page-change listener.
 * onPageSelected keeps pageNo equal to the pager position, and onTouch returns false so the
 * touches it receives pass on.
 */
public class CalendarEditLandscapeActivity extends FenralixBaseActivity
        implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener {
	/**
	 * Cart entry that SaveCalendarTask hands to saveCart when the editor was opened from the cart.
	 */
	public static OrderItem sharedBook;
	/**
	 * Pages of the calendar being edited, replaced by calendar.buildPages in onCreate. Being
	 * static, it is reached as CalendarEditLandscapeActivity.pages from the inner handlers and
	 * listeners, and holds whatever the most recent onCreate built; pageNo indexes it.
	 */
	public static Vector<CalendarPage> pages;
	public Button btnTextEdit;
	public ImageView imgFaceAuto;
	/**
	 * Enabled state of the portrait bottom-menu entries, written by pageTitleHandler for each page
	 * type. The layoutPhotoChange, layoutPhotoEdit, layoutDesignChange, layoutLayoutChange,
	 * layoutBackgroundChange and layoutText clicks return at once while their flag is false.
	 */
	public boolean photoBtnVisible;
	public boolean photoEditVisible;
	public boolean designBtnVisible;
	public boolean layoutBtnVisible;
	public boolean backgroundBtnVisible;
	public boolean textBtnVisible;
	/**
	 * Built at the end of onCreate with tracking off. In this class it runs only on a reduced copy
	 * of each photo returned under request 15, giving runAutoEdit face boxes to crop around later.
	 */
	public FaceScanner detector;
	/**
	 * Next photo slot on the current page that runAutoEdit examines. The loop starts here and
	 * counts it up for each slot holding a photo with a file. When the method returns early for an
	 * overlap alert and is called again, it therefore resumes at that same photo.
	 */
	public int faceAutoIndex;
	public RelativeLayout layoutAutoEdit;
	public TextView lblAutoEdit;
	public TextView lblPages;
	/**
	 * Configuration loaded by AutoEditTask from CalendarLoader and handed to CalendarOptionDialog;
	 * null until that task has run.
	 */
	public CalendarDraft calendarConfig;
	/**
	 * Theme passed to CalendarOptionDialog. onCreate sets it from calendar.settings for S8
	 * calendars, and AutoEditTask overwrites it with the last theme matching the selected size and
	 * designCode.
	 */
	public CalendarTheme selectedTheme;
	public CalendarProject calendar;
	public CalendarPagerAdapter pageAdapter;
	public ViewPager pager;
	public boolean fromCart;
	/**
	 * Index of the page being edited. onPageSelected sets it and setupPagerAdapter restores it
	 * into the pager. DownloadAssetsTask pulls it back to the last page when it points past the
	 * end.
	 */
	public int pageNo = 0;
	// The text frame that addTextBox added for the open text input, -1 when an existing frame is edited.
	public int newTextFrame = -1;
	/**
	 * Debounce for the next and previous buttons. A tap clears it and pageTurnHandler sets it back
	 * 100 ms later, so a second tap inside that window is dropped.
	 */
	public boolean pageTurnable = true;
	/**
	 * True until the first text box is added in this activity. While it is true and the
	 * HELP_WRITETEXT1 preference is true, adding text shows InputTextGuideDialog first.
	 */
	public boolean textGuideShown = true;
	/**
	 * Cleared once the first confirmed text input has shown InputTextBoxGuideDialog, so that guide
	 * appears at most once per activity even while HELP_WRITETEXT2 stays true.
	 */
	public boolean photoGuideShown = true;
	/**
	 * Categories offered by the design and background pickers. designItemList runs parallel to it:
	 * entry i holds the themes for category i. Both arrive in the intent and are rebuilt by
	 * AutoEditTask for S8 calendars.
	 */
	public ArrayList<LayoutItem> layoutItemList = new ArrayList<>();
	public ArrayList<ArrayList<CalendarTheme>> designItemList = new ArrayList<>();
	/**
	 * When false, runAutoEdit stops at the first photo whose crop would cut off a face and shows
	 * CalendarAutoAlertDialog instead of marking the photo cropped.
	 */
	public boolean allowOverlap = false;
	/**
	 * faceAutoEdit marks a run across pages: an empty first page ends it, and runAutoEdit
	 * schedules the next page only while it is set. faceAutoActive makes onClick ignore every view
	 * except btnAutoEditStop. Both are cleared by the stop button and by showAutoEditDone.
	 */
	public boolean faceAutoEdit = false;
	public boolean faceAutoActive = false;
	public boolean calendarGuideShown = true;
	/**
	 * Products and background configurations loaded by AutoEditTask. onResume starts that task
	 * again on every resume of an S8 calendar while calendarConfigList is still empty.
	 */
	public ArrayList<CalendarTheme> productList = new ArrayList<>();
	public ArrayList<BackgroundItem> calendarConfigList = new ArrayList<>();
	/**
	 * Size name from PageRenderer.lookupName(cardType), set for S8 calendars. AutoEditTask keeps
	 * only the categories whose calType contains it and picks the first config whose size equals
	 * it.
	 */
	public String selectedCategory = "";
	/**
	 * Starts out empty. AutoEditTask treats an empty name as "no size chosen yet" and picks
	 * the first config whose size matches selectedCategory.
	 */
	public BackgroundItem selectedConfig = new BackgroundItem();
	/**
	 * Copy of calendarConfigList, rebuilt in order at the end of each AutoEditTask run.
	 */
	public ArrayList<BackgroundItem> calendarConfigs = new ArrayList<>();
	/**
	 * productCode is the cardType of an S8 calendar and designCode the colorName of its settings.
	 * AutoEditTask matches themes against both, and productCode 33 takes its own path there.
	 */
	public int productCode = 0;
	public String designCode = "";

	/**
	 * Takes results from three launches: 15 is the photo picker (btnPhotoChange,
	 * layoutPhotoChange), 17 the photo editor (btnPhotoEdit, layoutPhotoEdit) and 21 the text
	 * input opened by addTextBox. For 15 and 17 the target frame is page.pageId, chosen before
	 * launch. A result under any other code, or a 15 or 17 result that is not OK, changes nothing.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 15) { // photo selection.
				PhotoInfo photo = (PhotoInfo) data.getSerializableExtra("SelFile");
				if (photo != null) {
					CalendarPage page = pages.get(pageNo);
					PhotoEdit f = new PhotoEdit();
					f.timestamp = photo.timestamp;
					f.filePath = photo.path;
					f.exifRotation = AppUtils.getExifRotation(f.filePath);
					f.imageWidth = photo.width;
					f.imageHeight = photo.height;
					// Face detection runs on a bitmap loaded through loadBitmapRotated with 512
					// and the EXIF rotation, not on the full image, so its coordinates are scaled
					// up below.
					if (f.filePath != null && !f.filePath.isEmpty()) {
						Bitmap bitmap = AppUtils.loadBitmapRotated(f.filePath, 512,
								f.exifRotation);
						BitmapFrame frame = new BitmapFrame(null);
						int dataWidth = bitmap.getWidth();
						int dataHeight = bitmap.getHeight();
						frame.bitmap = bitmap;
						BitmapFrame.Metadata meta = frame.metadata;
						meta.width = dataWidth;
						meta.height = dataHeight;
						SparseArray<DetectedFace> faces = detector.detect(frame);
						int width;
						int height;
						// Width and height are taken in the upright orientation. A 4000x3000 file
						// with rotation 90 or 270 counts as 3000 wide and 4000 high; rotation 0 or
						// 180 keeps the stored order.
						if (f.exifRotation % 180 == 0) {
							width = f.imageWidth;
							height = f.imageHeight;
						} else {
							width = f.imageHeight;
							height = f.imageWidth;
						}
						// Factor from detector pixels to upright image pixels. An upright width of
						// 3000 and a bitmap 384 wide give 7.8125, so a face detected at x=100 is
						// stored at 781.25.
						float ratio = (float) width / bitmap.getWidth();
						if (faces.size() > 0) {
							FaceHistory history = f.history;
							history.width = width;
							history.height = height;

							for (int i = 0; i < faces.size(); ++i) {
								DetectedFace face = faces.valueAt(i);
								float x = face.getPosition().x * ratio;
								float y = face.getPosition().y * ratio;
								// Negative positions are moved to the image edge. The scaled width
								// and height are kept as they are.
								if (x < 0.0F) {
									x = 0.0F;
								}
								if (y < 0.0F) {
									y = 0.0F;
								}

								// Each Bounds is built as (left, top, width, height). Its right
								// and bottom fields carry the size, which is how runAutoEdit reads
								// them.
								f.history.items.add(new Bounds(x, y, face.width * ratio, face.height * ratio));
							}
						}
					}

					// The photo goes into the frame only when one was chosen (pageId not -1).
					// photoGroups at pageNo is pointed at the same photos list, and pageId returns
					// to -1, so on a page with several frames the next photo action needs a fresh
					// frame choice.
					if (page.pageId.intValue() != -1) {
						page.photos.set(page.pageId, f);

						calendar.photoGroups.set(pageNo, page.photos);
						page.pageId = -1;
						refreshPages();
					}
				}
			} else if (requestCode == 17) {
				// cropped is cleared on the returned photo. runAutoEdit skips photos marked
				// cropped, so a photo coming back from the editor can be auto-cropped again.
				PhotoEdit photo = (PhotoEdit) data.getSerializableExtra("CALENDAR_FILE");
				if (photo != null) {
					photo.cropped = false;
					CalendarPage page = pages.get(pageNo);
					// pageId was set by the photo-edit click handler before the editor was
					// launched, so it names the frame the edited photo belongs to.
					page.photos.set(page.pageId, photo);

					calendar.photoGroups.set(pageNo, page.photos);
					page.pageId = -1;
					refreshPages();
				}
			}
		}

		// Text results are handled for every result code. OK writes the entered text and style
		// into the frame; anything else may remove the frame. newTextFrame and the fragment flag
		// are reset at the end either way.
		if (requestCode == 21) { // text input.
			try {
				if (resultCode == Activity.RESULT_OK) {
					CalendarPage page = pages.get(pageNo);
					int idx = data.getIntExtra("idx", 0);
					String text = data.getStringExtra("title");
					// On page 0, frame 0's text is also kept as calendar.memo, while any other
					// frame there gets styleCode -1. On later pages styleCode is left alone.
					if (pageNo == 0) {
						if (idx != 0) {
							page.textFrames.get(idx).styleCode = -1;
						} else {
							calendar.memo = text;
						}
					}

					page.textFrames.get(idx).text = text;
					page.textFrames.get(idx).fontFamily = data.getStringExtra("font");
					page.textFrames.get(idx).fontSize = data.getIntExtra("size", 10);
					// The align extra maps 0 to CENTER, 1 to LEFT and any other value to RIGHT.
					// Only right-aligned text is trimmed of leading and trailing spaces. A missing
					// extra reads as 0, so the text is centred.
					if (data.getIntExtra("align", 0) == 0) {
						page.textFrames.get(idx).textAlign = Paint.Align.CENTER;
					} else if (data.getIntExtra("align", 0) != 1) {
						page.textFrames.get(idx).textAlign = Paint.Align.RIGHT;
						page.textFrames.get(idx).text = text.trim();
					} else {
						page.textFrames.get(idx).textAlign = Paint.Align.LEFT;
					}

					// The colour defaults to -16777216, which is opaque black (0xFF000000). The
					// three channels are read from the same int, and alpha is not stored.
					page.textFrames.get(idx).red = Color.red(data.getIntExtra("color", -16777216));
					page.textFrames.get(idx).green = Color.green(data.getIntExtra("color", -16777216));
					page.textFrames.get(idx).blue = Color.blue(data.getIntExtra("color", -16777216));
					// Side margins per cardType, used for the width presets below. Types 21 and 27
					// give 18.5; 22 and 23 give 6.6; 25 gives 36.9; 29 and 30 give 7.1; 24, 26,
					// 28, 31, 34 and every other type give 0. On top of these, a fixed 45.2 (22.6
					// per side) is taken from the page width.
					float leftPad = 0.0F;
					float rightPad = 0.0F;
					int type = calendar.cardType;
					if (type == 24) {
						leftPad = 0.0F;
						rightPad = 0.0F;
					} else if (type != 23 && type != 22) {
						if (type == 21 || type == 27) {
							leftPad = 18.5F;
							rightPad = 18.5F;
						} else if (type != 26 && type != 28 && type != 31 && type != 34) {
							if (type == 30) {
								leftPad = 7.1F;
								rightPad = 7.1F;
							} else if (type == 25) {
								leftPad = 36.9F;
								rightPad = 36.9F;
							} else if (type == 29) {
								leftPad = 7.1F;
								rightPad = 7.1F;
							} else {
								leftPad = 0.0F;
								rightPad = 0.0F;
							}
						} else {
							leftPad = 0.0F;
							rightPad = 0.0F;
						}
					} else {
						leftPad = 6.6F;
						rightPad = 6.6F;
					}

					// The "width" extra is kept in kerning and picks the frame width: 1 is full, 2
					// is three quarters, 3 is half, and any other value leaves the width as it
					// was. For cardType 22 on a 300-wide page the usable width is 300 −
					// (6.6+45.2+6.6) = 241.6, so 2 gives 181.2 and 3 gives 120.8.
					page.textFrames.get(idx).kerning = data.getIntExtra(
							"width", 0);
					if (page.textFrames.get(idx).kerning == 1) {
						CalendarPage.Frame tf = page.textFrames.get(idx);
						float pageWidth = page.getPageWidth();
						float padding = rightPad + 45.2F + leftPad;
						tf.width = pageWidth - padding;
						if (page.layoutCode == 26 || page.layoutCode == 28) {
							page.textFrames.get(idx).width = page.getPageWidth() - padding;
						}
					} else if (page.textFrames.get(idx).kerning == 2) {
						page.textFrames.get(idx).width = (page.getPageWidth() - (rightPad + 45.2F + leftPad)) * 0.75F;
					} else if (page.textFrames.get(idx).kerning == 3) {
						page.textFrames.get(idx).width = (page.getPageWidth() - (rightPad + 45.2F + leftPad)) * 0.5F;
					}

					// Editing any frame on a non-cover page (index not 1) copies its font, size,
					// align, colour and width preset into the textTemplate of every page, so text
					// boxes added later start from it. Cover edits leave the templates alone.
					if (page.index != 1) {
						for (CalendarPage p : pages) {
							p.textTemplate.fontFamily = page.textFrames.get(idx).fontFamily;
							p.textTemplate.fontSize = page.textFrames.get(idx).fontSize;
							p.textTemplate.textAlign = page.textFrames.get(idx).textAlign;
							p.textTemplate.red = page.textFrames.get(idx).red;
							p.textTemplate.green = page.textFrames.get(idx).green;
							p.textTemplate.blue = page.textFrames.get(idx).blue;
							p.textTemplate.kerning = page.textFrames.get(idx).kerning;
						}
					}

					refreshPages();
					if (photoGuideShown && getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("HELP_WRITETEXT2", true)) {
						new InputTextBoxGuideDialog(this).show();
						photoGuideShown = false;
					}
				} else {
					CalendarPage page = pages.get(pageNo);
					// Cancelled with data: an empty returned title removes that frame. The
					// exception is frame 0 on the cover (index 1), which stays even when empty.
					if (data != null) {
						int targetIdx = data.getIntExtra("idx", 0);
						String returnedStr = data.getStringExtra("title");
						if (returnedStr != null
								&& returnedStr.length() == 0
								&& (page.index != 1 || targetIdx != 0)) {
							page.textFrames.remove(targetIdx);
						}
					} else if (newTextFrame >= 0 && (page.index != 1 || newTextFrame != 0)) {
						// Left with the back key (no data): the frame that addTextBox added goes.
						page.textFrames.remove(newTextFrame);
					}
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			// Cleared after every text result, so a later cancel cannot remove a frame that
			// belonged to an earlier input. CalendarPageFragment.autoPromptEnabled is set back to
			// true on every path.
			newTextFrame = -1;
			CalendarPageFragment.autoPromptEnabled = true;
		}
	}

	/**
	 * The calendar or its pages could not be read: says so and closes the editor.
	 */
	public void finishWithoutData() {
		showToast("달력 정보를 불러오지 못했습니다.");
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Reads the CalendarProject from the "Calendar" extra, picks the S8 or standard layout, builds
	 * the pages and wires the toolbar. With no pages it closes through finishWithoutData;
	 * otherwise it selects page 0 and builds the face detector last.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		calendar = (CalendarProject) getIntent().getSerializableExtra("Calendar");
		// S8 calendars get the layout that registers the settings button. They also fill
		// selectedCategory, productCode, designCode and selectedTheme, which AutoEditTask and
		// CalendarOptionDialog use later.
		if (calendar.templateCode != null && calendar.templateCode.equals("S8")) {
			this.setContentView(R.layout.newcalendar_s8_edit);
			findViewById(R.id.btnSetting).setOnClickListener(this);
			this.selectedCategory = PageRenderer.lookupName(calendar.cardType);
			this.productCode = calendar.cardType;
			int sizeGroup = PageRenderer.sizeGroup(this.productCode);
			int designRows = (calendar.pageCount - 2) / sizeGroup;
			CalendarTheme settings = calendar.settings;
			this.designCode = settings.colorName;
			this.selectedTheme = settings;
		} else {
			this.setContentView(R.layout.newcalendar_edit);
		}

		// Stops the screen turning off
		// during a long edit session.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.fromCart = this.getIntent().getBooleanExtra("fromcart", false);
		if (!this.fromCart) {
			LayoutInfo layoutInfo = (LayoutInfo) this.getIntent().getSerializableExtra(
					"Layout");
		}

		// The second argument is true when the editor was opened from design selection rather than
		// from the cart.
		pages = calendar.buildPages(this, !this.fromCart);
		// Picker categories and their per-category themes arrive from the previous screen. For S8
		// calendars, AutoEditTask clears and refills them once onResume starts it.
		this.layoutItemList = (ArrayList) this.getIntent().getSerializableExtra("Category");
		this.designItemList = (ArrayList) this.getIntent().getSerializableExtra("DesignByCategory");
		this.imgFaceAuto = this.findViewById(R.id.imgFaceAuto);
		this.imgFaceAuto.setVisibility(View.VISIBLE);
		this.imgFaceAuto.setOnClickListener(this);
		this.layoutAutoEdit = this.findViewById(R.id.autoEditTopLayout);
		this.lblAutoEdit = this.findViewById(R.id.txtAutoEditPage);
		this.lblPages = this.findViewById(R.id.txtPageCount);
		this.pager = this.findViewById(R.id.viewpager);
		// At least one page is required. With none, no toolbar listener is set and the editor
		// closes.
		if (pages != null && pages.size() >= 1 && calendar != null) {
			this.setupPagerAdapter();

			this.findViewById(R.id.btnBack).setOnClickListener(this);
			this.findViewById(R.id.btnSave).setOnClickListener(this);
			this.findViewById(R.id.btnGoNextPage).setOnClickListener(this);
			this.findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
			this.findViewById(R.id.btnPhotoChange).setOnClickListener(this);
			this.findViewById(R.id.btnPhotoEdit).setOnClickListener(this);
			this.findViewById(R.id.btnLayout).setOnClickListener(this);
			this.findViewById(R.id.btnBackgroundChange).setOnClickListener(this);
			this.findViewById(R.id.btnGridChange).setOnClickListener(this);
			this.findViewById(R.id.btnDesign).setOnClickListener(this);
			this.findViewById(R.id.btnAutoEditStop).setOnClickListener(this);
			this.btnTextEdit = this.findViewById(R.id.btnTextWrite);
			this.btnTextEdit.setVisibility(View.VISIBLE);
			this.btnTextEdit.setOnClickListener(this);
			// Portrait card types show the bottom menu with its photo and change popups and
			// register its entries. Landscape types show the other toolbar, whose buttons were
			// registered above.
			if (PageRenderer.orientationName(calendar.cardType).equals("portrait")) {
				this.findViewById(R.id.layoutPortrait).setVisibility(View.VISIBLE);
				this.findViewById(R.id.layoutLandscape).setVisibility(View.GONE);
				this.findViewById(R.id.layoutPhotoMenu).setOnClickListener(this);
				this.findViewById(R.id.layoutChangeMenu).setOnClickListener(this);
				this.findViewById(R.id.layoutText).setOnClickListener(this);
				this.findViewById(R.id.layoutPhotoChange).setOnClickListener(this);
				this.findViewById(R.id.layoutPhotoEdit).setOnClickListener(this);
				this.findViewById(R.id.layoutDesignChange).setOnClickListener(this);
				this.findViewById(R.id.layoutLayoutChange).setOnClickListener(this);
				this.findViewById(R.id.layoutBackgroundChange).setOnClickListener(this);
				this.findViewById(R.id.btnGoNextPage)
						.setPadding(0, 20, 5, 20);
				this.findViewById(R.id.btnGoPrevPage)
						.setPadding(5, 20, 0, 20);
			} else {
				this.findViewById(R.id.layoutPortrait).setVisibility(View.GONE);
				this.findViewById(R.id.layoutLandscape).setVisibility(View.VISIBLE);
			}

			// ViewPager does not report its initial page through onPageSelected, so this direct
			// call sets pageNo and fills the title and button states for the first page.
			this.onPageSelected(0);
			((TextView) this.findViewById(R.id.txtDetailTitle)).setText("포토달력 편집");
			// The detector is used only by the request-15 result; mode and landmark mode are both
			// set to 1.
			FaceScanner.Builder builder = new FaceScanner.Builder(this);
			builder.tracking = false;
			builder.setMode(1);
			builder.setLandmarkMode(1);
			this.detector = builder.build();
			return;
		}
		this.finishWithoutData();
	}

	/**
	 * pageListener is reassigned before each refresh because the settings dialog can replace
	 * this.calendar with a new object; without this step the adapter would keep the old project.
	 * Does nothing until setupPagerAdapter has created the adapter.
	 */
	public final void refreshPages() {
		if (this.pageAdapter != null) {
			this.pageAdapter.pageListener = this.calendar;
			this.pageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Saves the calendar on a background thread behind a blocking loading dialog. Page 0 is
	 * rendered at scale 2.0 and written as a PNG thumbnail, the editor pages are copied into
	 * calendar.pages, and the project goes to the cart store. A failing thumbnail is printed and
	 * the save still goes on.
	 */
	public class SaveCalendarTask extends AsyncTask<Void, Void, Void> {
		public final CalendarEditLandscapeActivity activity = CalendarEditLandscapeActivity.this;
		public LoadingDialog progressDialog = null;

		@Override
		public Void doInBackground(Void ... params) {
			try {
				Bitmap bitmap = PageRenderer.drawCalendarPage(CalendarEditLandscapeActivity.this, calendar, pages.get(0),
						2.0f);
				// The file is named after calendar.createdAt inside photobookPath: a createdAt of
				// 12345 gives photobookPath + "12345.png", so saving again overwrites the same
				// file.
				File f = new File(String.format("%s%s.png", StoragePaths.photobookPath,
						String.valueOf(calendar.createdAt)));
				FileOutputStream out = new FileOutputStream(f);
				// PNG is lossless, so compress ignores the quality 100. The bitmap is recycled
				// once written.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				bitmap.recycle();
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// the saved pages as the editor shows them: their text boxes, design, layout and photos
			calendar.pages.clear();
			// calendar.pages is cleared first so that a repeated save, from the button or from
			// onTrimMemory, does not append the pages a second time.
			for (CalendarPage page : pages) calendar.pages.add(page.toPageData());

			// A new store is opened for each save, and its dbHelper is closed once the entry is
			// written.
			CartStore store = new CartStore(CalendarEditLandscapeActivity.this);
			store.open();
			// Opened from the cart: the existing entry is saved again together with sharedBook.
			// Otherwise the new calendar is put in the cart.
			if (fromCart) {
				store.saveCart(CalendarEditLandscapeActivity.this, sharedBook, calendar, false);
			} else {
				store.insertOrder(calendar, false);
			}
			store.dbHelper.close();
			return null;
		}

		/**
		 * Any earlier dialog held by this task is dismissed first. The new one cannot be
		 * cancelled, which blocks input until onPostExecute.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) progressDialog.dismiss();
			progressDialog = new LoadingDialog(CalendarEditLandscapeActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismiss can throw IllegalArgumentException when the dialog's window is no longer
			// attached. That is ignored, so the result dialog below still shows.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (IllegalArgumentException ie) {
				}
			}
			// CartMoveConfirmDialog reports the finished save; what happens when it closes is left
			// to LandscapePageJumpDismissListener.
			if (!isCancelled()) {
				Dialog dialog = new CartMoveConfirmDialog(CalendarEditLandscapeActivity.this,
						"장바구니에 저장이 완료되었습니다");
				dialog.show();
				dialog.setOnDismissListener(new LandscapePageJumpDismissListener(this));
			}

		}
	}

	/**
	 * Asks before leaving. Confirming opens the cart when the editor came from the cart; otherwise
	 * it opens the design selection for the calendar's template, with its cardType as "Product".
	 * Declining keeps the editor open.
	 */
	@Override
	public void onBackPressed() {
		String message;

		if (fromCart) {
			message = "편집을 취소하고\n장바구니로 이동하시겠습니까?";
		} else {
			message = "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?";
		}

		final Dialog dialog = new LabeledConfirmDialog(this, message, "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener((dialogum) -> {
            if (((LabeledConfirmDialog)dialogum).confirmed) {
                Intent intent;
                if (fromCart) {
                	intent = new Intent(CalendarEditLandscapeActivity.this, CartActivity.class);
					CalendarEditLandscapeActivity.this.startActivity(intent);
					CalendarEditLandscapeActivity.this.finish();
					overridePendingTransition(0, 0);
				} else {
					if (calendar.templateCode != null && calendar.templateCode.equals("S8")) {
						intent = new Intent(CalendarEditLandscapeActivity.this, CalendarS8_DesignSelectActivity.class);
					} else {
						intent = new Intent(CalendarEditLandscapeActivity.this, CalendarDesignSelectActivity.class);
					}
					intent.putExtra("Product", calendar.cardType);
					CalendarEditLandscapeActivity.this.startActivity(intent);
					CalendarEditLandscapeActivity.this.finish();
					overridePendingTransition(0, 0);
					// Bookmarks are cleared only on the way back to design selection.
					BookmarkStore.bookmarks.clear();
				}
            }});
	}

	/**
	 * Crops the current page's photos around their detected faces. The crop fits the frame's
	 * aspect ratio, is centred on the mean face centre and is clamped inside the image. It is
	 * stored in photo.history, and the photo is marked cropped and autoEdited. During a multi-page
	 * run the method then schedules the next page through CalendarEditLandscapeHandler; otherwise
	 * it ends with showAutoEditDone.
	 */
	public final void runAutoEdit() {
		CalendarPage page = pages.get(this.pageNo);
		int photoCount = 0;

		for (int i = 0; i < page.photos.size(); ++i) {
			PhotoEdit photo = page.photos.get(i);
			if (photo != null && !photo.filePath.isEmpty()) {
				++photoCount;
			}
		}

		// When the page has no photos, a multi-page run stops only if this is page 0; on later
		// pages it carries on to the end-of-page step. A single-page run stops here with the
		// toast.
		if (this.faceAutoEdit) {
			if (this.pageNo == 0 && photoCount == 0) {
				this.faceAutoEdit = false;
				this.faceAutoActive = false;
				this.layoutAutoEdit.setVisibility(View.GONE);
				Toast.makeText(this, "사진이 없습니다.", Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (photoCount == 0) {
			this.faceAutoActive = false;
			Toast.makeText(this, "사진이 없습니다.", Toast.LENGTH_SHORT).show();
			return;
		}

		for (int i = this.faceAutoIndex; i < page.photos.size(); ++i) {
			PhotoEdit photo = page.photos.get(i);
			if (photo != null && !photo.filePath.isEmpty()) {
				// Flipped photos, photos already cropped and photos without faces are left
				// unchanged but still advance faceAutoIndex.
				if (!photo.flipped && !photo.cropped && photo.history.items.size() > 0) {
					float frameWidth = page.imageFrames.get(i).width;
					float frameHeight = page.imageFrames.get(i).height;
					if (photo.filePath != null && !photo.filePath.isEmpty()) {
						int width;
						int height;
						if (photo.exifRotation % 180 == 0) {
							width = photo.imageWidth;
							height = photo.imageHeight;
						} else {
							width = photo.imageHeight;
							height = photo.imageWidth;
						}

						FaceHistory history = photo.history;
						float imageWidth = width;
						history.width = imageWidth;
						float imageHeight = height;
						history.height = imageHeight;
						float centerX;
						float centerY;
						if (history.items.size() > 0) {
							float sumX = 0.0F;
							float sumY = 0.0F;

							for (int j = 0; j < photo.history.items.size(); ++j) {
								Bounds face = photo.history.items.get(j);
								float faceLeft = face.left;
								// right and bottom hold the face size, so the centre is left +
								// width/2. Bounds(1000, 800, 400, 400) has its centre at (1200,
								// 1000). The crop centre is the mean of all face centres.
								float faceCenterX = face.right / 2.0F + faceLeft;
								float faceTop = face.top;
								float faceCenterY = face.bottom / 2.0F + faceTop;
								sumX += faceCenterX;
								sumY += faceCenterY;
							}

							centerX = sumX / photo.history.items.size();
							centerY = sumY / photo.history.items.size();
						} else {
							centerX = 0.0F;
							centerY = 0.0F;
						}

						float frameRatio = frameWidth / frameHeight;
						// A frame narrower than the image keeps the full image height and trims
						// the sides. For an image of 4000x3000 and a frame of 100x100, cropWidth
						// is 3000. A centre at x=500 gives left −1000, moved to 0..3000; a centre
						// at x=3800 gives right 5300, moved to 1000..4000.
						if (frameRatio < imageWidth / imageHeight) {
							FaceHistory crop = photo.history;
							crop.top = 0.0F;
							crop.bottom = imageHeight;
							float cropWidth = imageHeight * frameRatio;
							float left = centerX - cropWidth / 2.0F;
							crop.left = left;
							float right = crop.right = left + cropWidth;
							if (left < 0.0F) {
								crop.left = 0.0F;
								crop.right = cropWidth;
							} else if (right > imageWidth) {
								crop.right = imageWidth;
								crop.left = imageWidth - cropWidth;
							}
						} else {
							// A frame at least as wide as the image keeps the full width and trims
							// top and bottom. For an image of 3000x4000 and a frame of 200x100,
							// cropHeight is 1500, and a centre at y=1000 gives 250..1750.
							FaceHistory crop = photo.history;
							crop.left = 0.0F;
							crop.right = imageWidth;
							float cropHeight = imageWidth / frameRatio;
							float top = centerY - cropHeight / 2.0F;
							crop.top = top;
							float bottom = crop.bottom = top + cropHeight;
							if (top < 0.0F) {
								crop.top = 0.0F;
								crop.bottom = cropHeight;
							} else if (bottom > imageHeight) {
								crop.bottom = imageHeight;
								crop.top = imageHeight - cropHeight;
							}
						}
					}

					if (!this.allowOverlap) {
						int j = 0;
						while (j < photo.history.items.size()) {
							Bounds face = photo.history.items.get(j);
							float faceLeft = face.left;
							FaceHistory crop = photo.history;
							// Every face must lie fully inside the crop, edges included. The first
							// face that sticks out shows the alert and returns: faceAutoIndex is
							// not advanced and the photo is not marked cropped, although its crop
							// values in history are already written.
							if (!(faceLeft < crop.left) && !(faceLeft + face.right > crop.right)) {
								float faceTop = face.top;
								if (!(faceTop < crop.top) && !(faceTop + face.bottom > crop.bottom)) {
									j++;
									continue;
								}
							}
							new CalendarAutoAlertDialog(this, null, this, photo, 0).show();
							return;
						}
					}

					// The photo is marked only once. photoGroups is pointed at the page's list
					// again and pageId is reset to -1.
					if (!photo.cropped) {
						photo.cropped = true;
						photo.autoEdited = true;
						page.photos.set(i, photo);
						this.calendar.photoGroups.set(this.pageNo, page.photos);
						page.pageId = -1;
					}
				}

				// Empty slots do not count, so on a page with gaps the index can trail the slot
				// position.
				++this.faceAutoIndex;
			}
		}

		CalendarPage current = pages.get(this.pageNo);
		int faceTotal = 0;
		int autoEditedCount = 0;

		// Faces and auto-edited photos are counted over slots 0 to faceAutoIndex−1. The page is
		// redrawn only if any of those photos had faces.
		for (int i = 0; i < this.faceAutoIndex; ++i) {
			PhotoEdit photo = current.photos.get(i);
			if (photo != null && photo.history.items.size() > 0) {
				faceTotal += photo.history.items.size();
				if (photo.autoEdited) {
					++autoEditedCount;
				}
			}
		}

		if (faceTotal > 0) {
			this.refreshPages();
		}

		// The delay is 1500 ms when at least one counted photo was auto-edited and 1000 ms
		// otherwise. The same delay is used for the next-page message and for the completion
		// dialog.
		int delay;
		if (autoEditedCount > 0) {
			delay = 1500;
		} else {
			delay = 1000;
		}
		// The run continues only while both flags are set and a later page holds at least one
		// photo with a file; otherwise the done dialog follows after the delay.
		if (this.faceAutoEdit && this.faceAutoActive) {
			int remaining = 0;
			for (int p = this.pageNo + 1; p < pages.size(); ++p) {
				CalendarPage next = pages.get(p);
				for (int i = 0; i < next.photos.size(); ++i) {
					PhotoEdit photo = next.photos.get(i);
					if (photo != null && !photo.filePath.isEmpty()) {
						++remaining;
					}
				}
			}

			if (remaining > 0) {
				new CalendarEditLandscapeHandler(this).sendEmptyMessageDelayed(0, delay);
				return;
			}
		}
		this.showAutoEditDone(delay);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
		// pageNo is updated first because pageTitleHandler reads it. The title update is posted as
		// a message rather than run inline.
		this.pageNo = position;
		this.pageTitleHandler.sendEmptyMessage(0);
	}

	/**
	 * Starts AutoEditTask once the display reports a width above 0, checking again every 100 ms
	 * until then. removeMessages drops queued copies, so one trigger gives one task.
	 */
	public Handler autoEditHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (CalendarEditLandscapeActivity.this.getWindowManager().getDefaultDisplay().getWidth() > 0) {
				CalendarEditLandscapeActivity.this.autoEditHandler.removeMessages(0);
				new AutoEditTask(null).execute(new Void[0]);
			} else {
				CalendarEditLandscapeActivity.this.autoEditHandler.sendEmptyMessageDelayed(0, 100L);
			}
		}
	};
	/**
	 * Clears the 100 ms page-turn debounce.
	 */
	public Handler pageTurnHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CalendarEditLandscapeActivity.this.pageTurnable = true;
		}
	};
	/**
	 * Sets the right-hand page title and the enabled look of every toolbar button for the current
	 * page type: page.index 1 is the cover, 3 the yearly page, 8 a month front, and 9 a month back
	 * or single month page. Enabled buttons use #000000 text and disabled ones #dddddd, and the
	 * portrait menu flags are updated alongside. An index other than these four leaves the title
	 * and buttons as the previous page set them.
	 */
	public Handler pageTitleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			TextView leftTitle = CalendarEditLandscapeActivity.this.findViewById(R.id.txtLeftPageTitle);
			TextView rightTitle = CalendarEditLandscapeActivity.this.findViewById(R.id.txtRightPageTitle);
			if (leftTitle != null && rightTitle != null) {
				leftTitle.setVisibility(View.INVISIBLE);
				rightTitle.setVisibility(View.VISIBLE);
				final CalendarPage page = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
				switch (page.index) {
					case 1:
						rightTitle.setText("커버");
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoChange))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoChange))
								.setTextColor(Color.parseColor("#000000"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoEdit))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoEdit))
								.setTextColor(Color.parseColor("#000000"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnDesign))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnDesign))
								.setTextColor(Color.parseColor("#000000"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
								.setClickable(false);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
								.setTextColor(Color.parseColor("#dddddd"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnGridChange))
								.setClickable(false);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnGridChange))
								.setTextColor(Color.parseColor("#dddddd"));
						// On S8 covers, background change is enabled and the calendar-form switch
						// is hidden. Other covers disable background change.
						if (CalendarEditLandscapeActivity.this.calendar.templateCode != null && CalendarEditLandscapeActivity.this.calendar.templateCode.equals("S8")) {
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnBackgroundChange))
									.setClickable(true);
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnBackgroundChange))
									.setTextColor(Color.parseColor("#000000"));
							((LinearLayout) CalendarEditLandscapeActivity.this.findViewById(R.id.btnForm))
									.setVisibility(View.GONE);
						} else {
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnBackgroundChange))
									.setClickable(false);
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnBackgroundChange))
									.setTextColor(Color.parseColor("#dddddd"));
						}

						CalendarEditLandscapeActivity.this.btnTextEdit.setVisibility(View.VISIBLE);
						CalendarEditLandscapeActivity.this.btnTextEdit.setClickable(true);
						CalendarEditLandscapeActivity.this.btnTextEdit.setTextColor(Color.parseColor("#000000"));
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imagePhotoChange))
								.setImageResource(R.drawable.ic_multi_photo_change);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtPhotoChange))
								.setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.photoBtnVisible = true;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imagePhotoEdit))
								.setImageResource(R.drawable.ic_photo_edit);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtPhotoEdit))
								.setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.photoEditVisible = true;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageDesignChange))
								.setImageResource(R.drawable.ic_design_change);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtDesignChange))
								.setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.designBtnVisible = true;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageLayoutChange))
								.setImageResource(R.drawable.ic_layout_change_disable);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtLayoutChange))
								.setTextColor(Color.parseColor("#dddddd"));
						CalendarEditLandscapeActivity.this.layoutBtnVisible = false;
						// In the portrait menu, background change is enabled on the cover only for
						// cardType 33.
						if (CalendarEditLandscapeActivity.this.calendar.cardType != 33) {
							((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageBackgroundChange))
									.setImageResource(R.drawable.ic_background_change);
							((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtBackgroundChange))
									.setTextColor(Color.parseColor("#dddddd"));
							CalendarEditLandscapeActivity.this.backgroundBtnVisible = false;
						} else {
							((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageBackgroundChange))
									.setImageResource(R.drawable.ic_background_change);
							((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtBackgroundChange))
									.setTextColor(Color.parseColor("#000000"));
							CalendarEditLandscapeActivity.this.backgroundBtnVisible = true;
						}
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageText))
								.setImageResource(R.drawable.ic_text);
						CalendarEditLandscapeActivity.this.textBtnVisible = true;
						break;
					case 3:
						rightTitle.setText("연간달력");
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoChange))
								.setClickable(false);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoChange))
								.setTextColor(Color.parseColor("#dddddd"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoEdit))
								.setClickable(false);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoEdit))
								.setTextColor(Color.parseColor("#dddddd"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnDesign))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnDesign))
								.setTextColor(Color.parseColor("#000000"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
								.setClickable(false);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
								.setTextColor(Color.parseColor("#dddddd"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnBackgroundChange))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnBackgroundChange))
								.setTextColor(Color.parseColor("#000000"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnGridChange))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnGridChange))
								.setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.btnTextEdit.setVisibility(View.VISIBLE);
						CalendarEditLandscapeActivity.this.btnTextEdit.setClickable(true);
						CalendarEditLandscapeActivity.this.btnTextEdit.setTextColor(Color.parseColor("#000000"));
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imagePhotoChange))
								.setImageResource(R.drawable.ic_multi_photo_change_disable);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtPhotoChange))
								.setTextColor(Color.parseColor("#dddddd"));
						CalendarEditLandscapeActivity.this.photoBtnVisible = false;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imagePhotoEdit))
								.setImageResource(R.drawable.ic_photo_edit_disable);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtPhotoEdit))
								.setTextColor(Color.parseColor("#dddddd"));
						CalendarEditLandscapeActivity.this.photoEditVisible = false;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageDesignChange))
								.setImageResource(R.drawable.ic_design_change);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtDesignChange))
								.setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.designBtnVisible = true;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageLayoutChange))
								.setImageResource(R.drawable.ic_layout_change_disable);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtLayoutChange))
								.setTextColor(Color.parseColor("#dddddd"));
						CalendarEditLandscapeActivity.this.layoutBtnVisible = false;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageBackgroundChange))
								.setImageResource(R.drawable.ic_background_change);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtBackgroundChange))
								.setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.backgroundBtnVisible = true;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageText))
								.setImageResource(R.drawable.ic_text_disable);
						CalendarEditLandscapeActivity.this.textBtnVisible = false;
						// S8 yearly pages enable layout change and show the calendar-form switch
						// for this page's showControls. The click listener is replaced on each
						// page selection and captures this page, so a tap toggles showControls on
						// it, writes the page back at pageNo and redraws.
						if (CalendarEditLandscapeActivity.this.calendar.templateCode != null && CalendarEditLandscapeActivity.this.calendar.templateCode.equals("S8")) {
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
									.setClickable(true);
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
									.setTextColor(Color.parseColor("#000000"));
							((LinearLayout) CalendarEditLandscapeActivity.this.findViewById(R.id.btnForm))
									.setVisibility(View.VISIBLE);
							if (page.showControls) {
								((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imgForm))
										.setImageResource(R.drawable.switch_on_calendar);
							} else {
								((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imgForm))
										.setImageResource(R.drawable.switch_off_calendar);
							}

							((LinearLayout) CalendarEditLandscapeActivity.this.findViewById(R.id.btnForm))
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											page.showControls = !page.showControls;
											if (page.showControls) {
												((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imgForm))
														.setImageResource(R.drawable.switch_on_calendar);
											} else {
												((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imgForm))
														.setImageResource(R.drawable.switch_off_calendar);
											}

											CalendarEditLandscapeActivity.pages.set(CalendarEditLandscapeActivity.this.pageNo, page);
											CalendarEditLandscapeActivity.this.refreshPages();
										}
									});
						}
						break;
					case 8: {
						// Pages after the cover come in front/back pairs per month, so
						// (pageNo−1)/2 counts months from currentMonth. With currentMonth 3,
						// pageNo 5 gives (2+3)%12 = 5; with currentMonth 11, pageNo 3 gives 0,
						// which is shown as 12.
						int month = ((CalendarEditLandscapeActivity.this.pageNo - 1) / 2 + CalendarEditLandscapeActivity.this.calendar.currentMonth) % 12;
						rightTitle.setText((month == 0 ? 12 : month) + "월 앞면");
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoChange))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoChange))
								.setTextColor(Color.parseColor("#000000"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoEdit))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoEdit))
								.setTextColor(Color.parseColor("#000000"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnDesign))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnDesign))
								.setTextColor(Color.parseColor("#000000"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
								.setTextColor(Color.parseColor("#000000"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnBackgroundChange))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnBackgroundChange))
								.setTextColor(Color.parseColor("#000000"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnGridChange))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnGridChange))
								.setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.btnTextEdit.setVisibility(View.VISIBLE);
						CalendarEditLandscapeActivity.this.btnTextEdit.setClickable(true);
						CalendarEditLandscapeActivity.this.btnTextEdit.setTextColor(Color.parseColor("#000000"));
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imagePhotoChange))
								.setImageResource(R.drawable.ic_multi_photo_change);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtPhotoChange))
								.setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.photoBtnVisible = true;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imagePhotoEdit))
								.setImageResource(R.drawable.ic_photo_edit);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtPhotoEdit))
								.setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.photoEditVisible = true;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageDesignChange))
								.setImageResource(R.drawable.ic_design_change);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtDesignChange))
								.setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.designBtnVisible = true;
						if (CalendarEditLandscapeActivity.this.calendar.cardType != 33) {
							((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageLayoutChange))
									.setImageResource(R.drawable.ic_layout_change);
							((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtLayoutChange))
									.setTextColor(Color.parseColor("#000000"));
							CalendarEditLandscapeActivity.this.layoutBtnVisible = true;
						} else {
							((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageLayoutChange))
									.setImageResource(R.drawable.ic_layout_change_disable);
							((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtLayoutChange))
									.setTextColor(Color.parseColor("#dddddd"));
							CalendarEditLandscapeActivity.this.layoutBtnVisible = false;
						}
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageBackgroundChange))
								.setImageResource(R.drawable.ic_background_change);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtBackgroundChange))
								.setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.backgroundBtnVisible = true;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageText))
								.setImageResource(R.drawable.ic_text);
						CalendarEditLandscapeActivity.this.textBtnVisible = true;
						if (CalendarEditLandscapeActivity.this.calendar.templateCode != null && CalendarEditLandscapeActivity.this.calendar.templateCode.equals("S8")) {
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
									.setClickable(true);
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
									.setTextColor(Color.parseColor("#000000"));
							((LinearLayout) CalendarEditLandscapeActivity.this.findViewById(R.id.btnForm))
									.setVisibility(View.VISIBLE);
							if (page.showControls) {
								((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imgForm))
										.setImageResource(R.drawable.switch_on_calendar);
							} else {
								((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imgForm))
										.setImageResource(R.drawable.switch_off_calendar);
							}

							((LinearLayout) CalendarEditLandscapeActivity.this.findViewById(R.id.btnForm))
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											page.showControls = !page.showControls;
											if (page.showControls) {
												((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imgForm))
														.setImageResource(R.drawable.switch_on_calendar);
											} else {
												((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imgForm))
														.setImageResource(R.drawable.switch_off_calendar);
											}

											CalendarEditLandscapeActivity.pages.set(CalendarEditLandscapeActivity.this.pageNo, page);
											CalendarEditLandscapeActivity.this.refreshPages();
										}
									});
							((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageText))
									.setImageResource(R.drawable.ic_text_disable);
							CalendarEditLandscapeActivity.this.textBtnVisible = true;
							CalendarEditLandscapeActivity.this.btnTextEdit.setVisibility(View.VISIBLE);
							CalendarEditLandscapeActivity.this.btnTextEdit.setClickable(true);
							CalendarEditLandscapeActivity.this.btnTextEdit.setTextColor(Color.parseColor("#000000"));
						}
						break;
					}
					case 9: {
						int monthIndex = (CalendarEditLandscapeActivity.this.pageNo - 1) / 2;
						int month = (monthIndex + CalendarEditLandscapeActivity.this.calendar.currentMonth) % 12;
						String title;
						// Months are two-sided unless getEditorPage for the cardType contains "S"
						// or the selected config's pageFormation is "single". Two-sided with
						// currentMonth 1, pageNo 4 gives (1+1)%12 = 2. Single-sided means one page
						// per month, so pageNo 4 gives (3+1)%12 = 4.
						if (!PageRenderer.getEditorPage(CalendarEditLandscapeActivity.this, CalendarEditLandscapeActivity.this.calendar.cardType).contains("S")
								&& !CalendarEditLandscapeActivity.this.selectedConfig.pageFormation.equals("single")) {
							title = (month == 0 ? 12 : month) + "월 뒷면";
						} else {
							int singleMonth = (CalendarEditLandscapeActivity.this.pageNo - 1 + CalendarEditLandscapeActivity.this.calendar.currentMonth) % 12;
							title = (singleMonth == 0 ? 12 : singleMonth) + "월";
						}
						rightTitle.setText(title);
						// On month pages, photo change, photo edit and layout change are clickable
						// only when the page has image frames.
						if (CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).imageFrames.size() > 0) {
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoChange))
									.setClickable(true);
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoChange))
									.setTextColor(Color.parseColor("#000000"));
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoEdit))
									.setClickable(true);
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoEdit))
									.setTextColor(Color.parseColor("#000000"));
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
									.setClickable(true);
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
									.setTextColor(Color.parseColor("#000000"));
						} else {
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoChange))
									.setClickable(false);
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoChange))
									.setTextColor(Color.parseColor("#dddddd"));
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoEdit))
									.setClickable(false);
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoEdit))
									.setTextColor(Color.parseColor("#dddddd"));
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
									.setClickable(false);
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
									.setTextColor(Color.parseColor("#dddddd"));
						}
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnDesign))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnDesign))
								.setTextColor(Color.parseColor("#000000"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnBackgroundChange))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnBackgroundChange))
								.setTextColor(Color.parseColor("#000000"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnGridChange))
								.setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnGridChange))
								.setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.btnTextEdit.setVisibility(View.VISIBLE);
						CalendarEditLandscapeActivity.this.btnTextEdit.setClickable(true);
						CalendarEditLandscapeActivity.this.btnTextEdit.setTextColor(Color.parseColor("#000000"));
						// cardType 33 greys out the portrait photo and layout entries on these
						// pages.
						if (CalendarEditLandscapeActivity.this.calendar.cardType != 33) {
							((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imagePhotoChange))
									.setImageResource(R.drawable.ic_multi_photo_change);
							((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtPhotoChange))
									.setTextColor(Color.parseColor("#000000"));
							CalendarEditLandscapeActivity.this.photoBtnVisible = true;
							((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imagePhotoEdit))
									.setImageResource(R.drawable.ic_photo_edit);
							((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtPhotoEdit))
									.setTextColor(Color.parseColor("#000000"));
							CalendarEditLandscapeActivity.this.photoEditVisible = true;
							((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageLayoutChange))
									.setImageResource(R.drawable.ic_layout_change);
							((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtLayoutChange))
									.setTextColor(Color.parseColor("#000000"));
							CalendarEditLandscapeActivity.this.layoutBtnVisible = true;
						} else {
							((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imagePhotoChange))
									.setImageResource(R.drawable.ic_multi_photo_change_disable);
							((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtPhotoChange))
									.setTextColor(Color.parseColor("#dddddd"));
							CalendarEditLandscapeActivity.this.photoBtnVisible = false;
							((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imagePhotoEdit))
									.setImageResource(R.drawable.ic_photo_edit_disable);
							((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtPhotoEdit))
									.setTextColor(Color.parseColor("#dddddd"));
							CalendarEditLandscapeActivity.this.photoEditVisible = false;
							((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageLayoutChange))
									.setImageResource(R.drawable.ic_layout_change_disable);
							((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtLayoutChange))
									.setTextColor(Color.parseColor("#dddddd"));
							CalendarEditLandscapeActivity.this.layoutBtnVisible = false;
						}
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageDesignChange))
								.setImageResource(R.drawable.ic_design_change);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtDesignChange))
								.setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.designBtnVisible = true;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageBackgroundChange))
								.setImageResource(R.drawable.ic_background_change);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtBackgroundChange))
								.setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.backgroundBtnVisible = true;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imageText))
								.setImageResource(R.drawable.ic_text);
						CalendarEditLandscapeActivity.this.textBtnVisible = true;
						if (CalendarEditLandscapeActivity.this.calendar.templateCode != null && CalendarEditLandscapeActivity.this.calendar.templateCode.equals("S8")) {
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
									.setClickable(true);
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
									.setTextColor(Color.parseColor("#000000"));
							((LinearLayout) CalendarEditLandscapeActivity.this.findViewById(R.id.btnForm))
									.setVisibility(View.VISIBLE);
							if (page.showControls) {
								((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imgForm))
										.setImageResource(R.drawable.switch_on_calendar);
							} else {
								((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imgForm))
										.setImageResource(R.drawable.switch_off_calendar);
							}

							((LinearLayout) CalendarEditLandscapeActivity.this.findViewById(R.id.btnForm))
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											page.showControls = !page.showControls;
											if (page.showControls) {
												((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imgForm))
														.setImageResource(R.drawable.switch_on_calendar);
											} else {
												((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imgForm))
														.setImageResource(R.drawable.switch_off_calendar);
											}

											CalendarEditLandscapeActivity.pages.set(CalendarEditLandscapeActivity.this.pageNo, page);
											CalendarEditLandscapeActivity.this.refreshPages();
										}
									});
							CalendarEditLandscapeActivity.this.textBtnVisible = true;
							CalendarEditLandscapeActivity.this.btnTextEdit.setVisibility(View.VISIBLE);
							CalendarEditLandscapeActivity.this.btnTextEdit.setClickable(true);
							CalendarEditLandscapeActivity.this.btnTextEdit.setTextColor(Color.parseColor("#000000"));
						}
						break;
					}
				}

				// For S8 calendars, the photo buttons and their portrait entries are set again
				// from whether the page has image frames, overriding what the case above chose.
				if (CalendarEditLandscapeActivity.this.calendar.templateCode != null && CalendarEditLandscapeActivity.this.calendar.templateCode.equals("S8")) {
					if (page.imageFrames.size() > 0) {
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoChange)).setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoChange)).setTextColor(Color.parseColor("#000000"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoEdit)).setClickable(true);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoEdit)).setTextColor(Color.parseColor("#000000"));
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imagePhotoChange)).setImageResource(R.drawable.ic_multi_photo_change);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtPhotoChange)).setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.photoBtnVisible = true;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imagePhotoEdit)).setImageResource(R.drawable.ic_photo_edit);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtPhotoEdit)).setTextColor(Color.parseColor("#000000"));
						CalendarEditLandscapeActivity.this.photoEditVisible = true;
					} else {
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoChange)).setClickable(false);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoChange)).setTextColor(Color.parseColor("#dddddd"));
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoEdit)).setClickable(false);
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnPhotoEdit)).setTextColor(Color.parseColor("#dddddd"));
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imagePhotoChange)).setImageResource(R.drawable.ic_multi_photo_change_disable);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtPhotoChange)).setTextColor(Color.parseColor("#dddddd"));
						CalendarEditLandscapeActivity.this.photoBtnVisible = false;
						((ImageView) CalendarEditLandscapeActivity.this.findViewById(R.id.imagePhotoEdit)).setImageResource(R.drawable.ic_photo_edit_disable);
						((TextView) CalendarEditLandscapeActivity.this.findViewById(R.id.txtPhotoEdit)).setTextColor(Color.parseColor("#dddddd"));
						CalendarEditLandscapeActivity.this.photoEditVisible = false;
					}
				}

				// refreshable is false only for this one notification and is set back to true
				// right after it.
				CalendarPagerAdapter adapter = CalendarEditLandscapeActivity.this.pageAdapter;
				adapter.refreshable = false;
				adapter.notifyDataSetChanged();
				CalendarEditLandscapeActivity.this.pageAdapter.refreshable = true;
			}

		}
	};

	/**
	 * Appends a copy of the page's textTemplate, records its index in newTextFrame and places it
	 * with margins chosen by cardType. It then opens the text input with request code 21, and
	 * onActivityResult either fills the frame or, on cancel, removes it again.
	 */
	public void addTextBox() {

		CalendarPage page = pages.get(pageNo);
		int pageIndex = page.textFrames.size();
		newTextFrame = pageIndex;
		page.textFrames.add(page.textTemplate.copy());
		CalendarPage.TextFrame frame = page.textFrames.get(pageIndex);
		int option = calendar.cardType;
		float leftPad = -10.0F;
		float topPad = 53.6F;
		float rightPad = 7.1F;

		// Margins per cardType, starting from left −10, top 53.6, right 7.1. Types 24 and 26 zero
		// all three; 22 and 23 give 6.6/15/6.6; 21 gives 18.5/41.4/18.5; 27 gives 18.5/−9.9/18.5;
		// 28 gives 0/−28.4/0; 34 gives 0/28.3/0; 29 and 30 give 7.1/53.6/7.1; 25 gives
		// 36.9/83/36.9; 33 gives −10/15/−10; any other type zeroes all three.
		if (option != 24) {
			if (option == 23 || option == 22) {
				leftPad = 6.6F;
				topPad = 15.0F;
				rightPad = 6.6F;
			} else if (option == 21) {
				topPad = 41.4F;
				leftPad = 18.5F;
				rightPad = 18.5F;
			} else if (option != 27) {
				if (option == 26) {
					leftPad = 0.0F;
					topPad = 0.0F;
					rightPad = 0.0F;
				} else if (option == 28) {
					topPad = -28.4F;
					leftPad = 0.0F;
					rightPad = 0.0F;
				} else if (option != 34) {
					if (option != 30) {
						if (option == 25) {
							topPad = 83.0F;
							leftPad = 36.9F;
							rightPad = 36.9F;
						} else if (option != 29) {
							if (option == 33) {
								topPad = 15.0F;
								rightPad = -10.0F;
							} else {
								leftPad = 0.0F;
								topPad = 0.0F;
								rightPad = 0.0F;
							}
						} else {
							leftPad = 7.1F;
						}
					} else {
						leftPad = 7.1F;
					}
				} else {
					topPad = 28.3F;
					leftPad = 0.0F;
					rightPad = 0.0F;
				}
			} else {
				topPad = -9.9F;
				leftPad = 18.5F;
				rightPad = 18.5F;
			}
		} else {
			leftPad = 0.0F;
			topPad = 0.0F;
			rightPad = 0.0F;
		}

		// For cardType 21 the frame starts at left 22.6+18.5 = 41.1 and top 41.4+51 = 92.4, with
		// width pageWidth − 82.2. An unlisted type gets left 22.6, top 51 and width pageWidth −
		// 45.2. Height starts at 0.
		frame.left = 22.6F + leftPad;
		frame.top = topPad + 51.0F;
		frame.width = page.getPageWidth() - (leftPad + 45.2F + rightPad);
		frame.height = 0.0F;
		// kerning 1 is the full-width preset. It matches the width just computed and the "width"
		// extra of 1 sent below.
		frame.kerning = 1;
		Intent intent;
		if (PageRenderer.orientationName(calendar.cardType).equals("portrait")) {
			intent = new Intent(this, InputTextPortraitActivity.class);
		} else {
			intent = new Intent(this, InputTextLandActivity.class);
		}

		// idx tells onActivityResult which frame to write; the other extras are the input screen's
		// starting values.
		intent.putExtra("isWidth", true);
		intent.putExtra("width", 1);
		intent.putExtra("enter", true);
		intent.putExtra("idx", pageIndex);
		intent.putExtra("strText", "");
		intent.putExtra("strFont", "nanumgothic");
		intent.putExtra("fontSize", 14);
		intent.putExtra("textAlign", 1);
		intent.putExtra("fontColor", Color.rgb(0, 0, 0));
		this.startActivityForResult(intent, 21);

	}

	/**
	 * Dispatches toolbar and portrait-menu taps for the current page. Picker dialogs tint their
	 * button #009ce1 while open and set it back to black on dismiss, and an empty choice in any
	 * picker leaves the page unchanged.
	 */
	@Override
	public void onClick(View view) {
		// During face auto-edit, every tap except the stop button is ignored.
		if (this.faceAutoActive && view.getId() != R.id.btnAutoEditStop) {
			return;
		}

		CalendarPage page = pages.get(this.pageNo);
		switch (view.getId()) {
			case R.id.btnAutoEditStop:
				this.faceAutoActive = false;
				this.faceAutoEdit = false;
				this.layoutAutoEdit.setVisibility(View.GONE);
				return;
			case R.id.btnBack:
				this.onBackPressed();
				return;
			// Background change. S8 calendars use BackgroundChangeDialog with itemsByCategory;
			// others use the newcalendar dialog with categoryPages. A chosen file is loaded as the
			// page background, and DownloadAssetsTask fetches anything missing and then refreshes.
			case R.id.btnBackgroundChange: {
				((Button) this.findViewById(R.id.btnBackgroundChange)).setTextColor(Color.parseColor("#009ce1"));
				CalendarPage current = pages.get(this.pageNo);
				String templateCode = this.calendar.templateCode;
				// Same as templateCode != null. The S8 branch uses BackgroundChangeDialog and the
				// other branch uses fenralix.app.newcalendar.BackgroundChangeDialog. In both, an empty selectedFileName
				// means nothing was chosen.
				boolean hasCode = templateCode == null ? false : true;
				if (hasCode && templateCode.equals("S8")) {
					BackgroundChangeDialog bgDialog = new BackgroundChangeDialog(this,
							this.calendar.cardType, current, "landscape");
					bgDialog.categories = this.layoutItemList;
					bgDialog.itemsByCategory = this.designItemList;
					Window window = bgDialog.getWindow();
					window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					WindowManager.LayoutParams attributes = window.getAttributes();
					// The dialog sits at the bottom centre, raised by 40 dp converted to pixels.
					attributes.y = PageRenderer.dpToPx(this, 40.0F);
					window.setAttributes(attributes);
					bgDialog.show();
					bgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface di) {
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnBackgroundChange))
									.setTextColor(Color.parseColor("#000000"));
							BackgroundChangeDialog dialog = (BackgroundChangeDialog) di;
							if (dialog.selectedFileName.equals("")) {
								return;
							}
							CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadPageFile(dialog.selectedFileName);
							new DownloadAssetsTask(null).execute(new Void[0]);
						}
					});
					return;
				}
				fenralix.app.newcalendar.BackgroundChangeDialog bgDialog = new fenralix.app.newcalendar.BackgroundChangeDialog(this,
						this.calendar.cardType, current, "landscape");
				bgDialog.categories = this.layoutItemList;
				bgDialog.categoryPages = this.designItemList;
				Window window = bgDialog.getWindow();
				window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				WindowManager.LayoutParams attributes = window.getAttributes();
				attributes.y = PageRenderer.dpToPx(this, 40.0F);
				window.setAttributes(attributes);
				bgDialog.show();
				bgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface di) {
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnBackgroundChange))
								.setTextColor(Color.parseColor("#000000"));
						fenralix.app.newcalendar.BackgroundChangeDialog dialog = (fenralix.app.newcalendar.BackgroundChangeDialog) di;
						if (dialog.selectedFileName.equals("")) {
							return;
						}
						CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadPageFile(dialog.selectedFileName);
						new DownloadAssetsTask(null).execute(new Void[0]);
					}
				});
				return;
			}
			// Design change. In the S8 path, an item with an empty fileName but a thumbFile swaps
			// background and icon, sets the page index to the dialog's typeCode and calls
			// loadOverlayFile with the empty name. An item with a fileName also replaces the
			// overlay: the photo check below runs first, then the text is carried over, the photos
			// re-fitted and the assets downloaded.
			case R.id.btnDesign: {
				((Button) this.findViewById(R.id.btnDesign)).setTextColor(Color.parseColor("#009ce1"));
				String templateCode = this.calendar.templateCode;
				if (templateCode != null && templateCode.equals("S8")) {
					DesignChangeDialog designDialog = new DesignChangeDialog(this,
							this.calendar.cardType, page, "landscape");
					designDialog.categories = this.layoutItemList;
					designDialog.pages = this.designItemList;
					Window window = designDialog.getWindow();
					window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					WindowManager.LayoutParams attributes = window.getAttributes();
					attributes.y = PageRenderer.dpToPx(this, 40.0F);
					window.setAttributes(attributes);
					designDialog.show();
					designDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface di) {
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnDesign))
									.setTextColor(Color.parseColor("#000000"));
							DesignChangeDialog dialog = (DesignChangeDialog) di;
							CalendarTheme.CalendarThemePage item = dialog.selectedItem;
							if (item == null) {
								return;
							}
							// fileName is the new overlay and previewFile the icon set; both are
							// final so the nested check-dialog listener can use them.
							final String fileName = item.fileName;
							final String previewFile = item.previewFile;
							// An item with neither a fileName nor a thumbFile is ignored.
							if (fileName.equals("")) {
								if (item.thumbFile.length() <= 0) {
									return;
								}
								CalendarPage current = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
								current.index = dialog.typeCode;
								current.loadPageFile(item.thumbFile);
								current.loadIconFile(previewFile);
								new DownloadAssetsTask(null).execute(new Void[0]);
								current.loadOverlayFile(fileName);
							} else {
								CalendarPage current = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
								current.index = dialog.typeCode;
								// The new background is loaded before the photo check, so it
								// remains even if the user declines the check dialog.
								current.loadPageFile(item.thumbFile);
								// A throwaway page with the current index, layoutCode and crop
								// size loads the new overlay, so its frame sizes can be measured
								// without touching the page being edited.
								CalendarPage probe = new CalendarPage(CalendarEditLandscapeActivity.this, current.index,
										CalendarEditLandscapeActivity.this.calendar.settings, current.layoutCode, current.cropWidth, current.cropHeight);
								probe.loadOverlayFile(fileName);
								LandscapePhotoCheckDialog checkDialog = new LandscapePhotoCheckDialog(CalendarEditLandscapeActivity.this);
								// Only slots present both in the current photos and in the new
								// frames are checked; empty slots are skipped.
								for (int i = 0; i < current.photos.size() && i < probe.imageFrames.size(); i++) {
									if (current.photos.get(i) != null) {
										float layoutWidth = probe.getOverlayWidth();
										float layoutHeight = probe.getOverlayHeight();
										float frameWidth = probe.imageFrames.get(i).width;
										float frameHeight = probe.imageFrames.get(i).height;
										// Minimum pixel size for slot i in the new frame, computed
										// from the overlay size, the frame size and the print size
										// of the cardType. The 150 and "15x10" arguments are the
										// same in every such call in this class.
										int minWidth = PageRenderer.computeScaledWidth(150, layoutWidth, layoutHeight, "15x10", frameWidth,
												PageRenderer.codeToPrintSize(CalendarEditLandscapeActivity.this.calendar.cardType));
										float layoutWidth2 = probe.getOverlayWidth();
										float layoutHeight2 = probe.getOverlayHeight();
										float frameWidth2 = probe.imageFrames.get(i).width;
										int minHeight = PageRenderer.computeScaledHeight(150, layoutWidth2, layoutHeight2, "15x10", probe.imageFrames.get(i).height,
												PageRenderer.codeToPrintSize(CalendarEditLandscapeActivity.this.calendar.cardType));
										int w = current.photos.get(i).imageWidth;
										int h = current.photos.get(i).imageHeight;
										// A photo short in either dimension is listed with its own
										// size and the recommended size. If any photo is listed,
										// the user must confirm before the new overlay is applied.
										if (w < minWidth || h < minHeight) {
											checkDialog.photoPaths.add(current.photos.get(i).filePath);
											checkDialog.photoWidths.add(Integer.valueOf(w));
											checkDialog.photoHeights.add(Integer.valueOf(h));
											checkDialog.recommendWidths.add(Integer.valueOf(minWidth));
											checkDialog.recommendHeights.add(Integer.valueOf(minHeight));
										}
									}
								}
								if (checkDialog.photoPaths.size() > 0) {
									checkDialog.show();
									checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface di1) {
											if (((LandscapePhotoCheckDialog) di1).confirmed) {
												// The list holds the page's TextFrame objects as
												// they are before loadOverlayFile, and
												// applyDesignItems writes their text and style onto
												// the page's frames after it.
												ArrayList textList = com.google.firebase.LayoutHelpers.newList();
												for (CalendarPage.TextFrame frame : CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).textFrames) {
													textList.add(frame);
												}
												// Design changes set layoutApplied to false; the
												// layout-change paths set it to true.
												CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).layoutApplied = false;
												CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadOverlayFile(fileName);
												CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadIconFile(previewFile);
												CalendarEditLandscapeActivity.this.applyDesignItems(textList, CalendarEditLandscapeActivity.this.pageNo);
												new DownloadAssetsTask(null).execute(new Void[0]);
											}
										}
									});
								} else {
									ArrayList textList = com.google.firebase.LayoutHelpers.newList();
									for (CalendarPage.TextFrame frame : CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).textFrames) {
										textList.add(frame);
									}
									CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).layoutApplied = false;
									CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadOverlayFile(fileName);
									CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadIconFile(previewFile);
									CalendarEditLandscapeActivity.this.applyDesignItems(textList, CalendarEditLandscapeActivity.this.pageNo);
									new DownloadAssetsTask(null).execute(new Void[0]);
								}
							}
							// Redraws titles and buttons because the page index may have changed.
							CalendarEditLandscapeActivity.this.pageTitleHandler.sendEmptyMessage(0);
						}
					});
					return;
				}
				// The non-S8 design change uses the newcalendar LayoutChangeDialog with
				// itemsByCategory. It follows the same steps but keeps the page index, leaves out
				// the overlay call in the thumbFile-only case and does not refresh the title.
				fenralix.app.newcalendar.LayoutChangeDialog designDialog = new fenralix.app.newcalendar.LayoutChangeDialog(this,
						this.calendar.cardType, page, "landscape");
				designDialog.categories = this.layoutItemList;
				designDialog.itemsByCategory = this.designItemList;
				Window window = designDialog.getWindow();
				window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				WindowManager.LayoutParams attributes = window.getAttributes();
				attributes.y = PageRenderer.dpToPx(this, 40.0F);
				window.setAttributes(attributes);
				designDialog.show();
				designDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface di) {
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnDesign))
								.setTextColor(Color.parseColor("#000000"));
						CalendarTheme.CalendarThemePage item = ((fenralix.app.newcalendar.LayoutChangeDialog) di).selectedItem;
						if (item == null) {
							return;
						}
						final String fileName = item.fileName;
						final String previewFile = item.previewFile;
						if (fileName.equals("")) {
							if (item.thumbFile.length() > 0) {
								CalendarPage current = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
								current.loadPageFile(item.thumbFile);
								current.loadIconFile(previewFile);
								new DownloadAssetsTask(null).execute(new Void[0]);
							}
							return;
						}
						CalendarPage current = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
						current.loadPageFile(item.thumbFile);
						CalendarPage probe = new CalendarPage(CalendarEditLandscapeActivity.this, current.index,
								CalendarEditLandscapeActivity.this.calendar.settings, current.layoutCode, current.cropWidth, current.cropHeight);
						probe.loadOverlayFile(fileName);
						LandscapePhotoCheckDialog checkDialog = new LandscapePhotoCheckDialog(CalendarEditLandscapeActivity.this);
						for (int i = 0; i < current.photos.size() && i < probe.imageFrames.size(); i++) {
							if (current.photos.get(i) != null) {
								float layoutWidth = probe.getOverlayWidth();
								float layoutHeight = probe.getOverlayHeight();
								float frameWidth = probe.imageFrames.get(i).width;
								float frameHeight = probe.imageFrames.get(i).height;
								int minWidth = PageRenderer.computeScaledWidth(150, layoutWidth, layoutHeight, "15x10", frameWidth,
										PageRenderer.codeToPrintSize(CalendarEditLandscapeActivity.this.calendar.cardType));
								float layoutWidth2 = probe.getOverlayWidth();
								float layoutHeight2 = probe.getOverlayHeight();
								float frameWidth2 = probe.imageFrames.get(i).width;
								int minHeight = PageRenderer.computeScaledHeight(150, layoutWidth2, layoutHeight2, "15x10", probe.imageFrames.get(i).height,
										PageRenderer.codeToPrintSize(CalendarEditLandscapeActivity.this.calendar.cardType));
								int w = current.photos.get(i).imageWidth;
								int h = current.photos.get(i).imageHeight;
								if (w < minWidth || h < minHeight) {
									checkDialog.photoPaths.add(current.photos.get(i).filePath);
									checkDialog.photoWidths.add(Integer.valueOf(w));
									checkDialog.photoHeights.add(Integer.valueOf(h));
									checkDialog.recommendWidths.add(Integer.valueOf(minWidth));
									checkDialog.recommendHeights.add(Integer.valueOf(minHeight));
								}
							}
						}
						if (checkDialog.photoPaths.size() > 0) {
							checkDialog.show();
							checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface di1) {
									if (((LandscapePhotoCheckDialog) di1).confirmed) {
										ArrayList textList = com.google.firebase.LayoutHelpers.newList();
										for (CalendarPage.TextFrame frame : CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).textFrames) {
											textList.add(frame);
										}
										CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).layoutApplied = false;
										CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadOverlayFile(fileName);
										CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadIconFile(previewFile);
										CalendarEditLandscapeActivity.this.applyDesignItems(textList, CalendarEditLandscapeActivity.this.pageNo);
										new DownloadAssetsTask(null).execute(new Void[0]);
									}
								}
							});
						} else {
							ArrayList textList = com.google.firebase.LayoutHelpers.newList();
							for (CalendarPage.TextFrame frame : CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).textFrames) {
								textList.add(frame);
							}
							CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).layoutApplied = false;
							CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadOverlayFile(fileName);
							CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadIconFile(previewFile);
							CalendarEditLandscapeActivity.this.applyDesignItems(textList, CalendarEditLandscapeActivity.this.pageNo);
							new DownloadAssetsTask(null).execute(new Void[0]);
						}
					}
				});
				return;
			}
			// Next page: the debounce flag blocks repeats, and the last page shows a message
			// instead of moving. setCurrentItem triggers onPageSelected, which updates pageNo.
			case R.id.btnGoNextPage:
				if (!this.pageTurnable) {
					return;
				}

				this.pageTurnable = false;
				if (this.pageNo == pages.size() - 1) {
					this.showMessage("마지막 페이지 입니다");
					this.pageTurnHandler.sendEmptyMessageDelayed(0, 100L);
					return;
				}
				if (this.pageNo < pages.size() - 1) {
					this.pager.setCurrentItem(this.pageNo + 1);
				}

				this.pageTurnHandler.sendEmptyMessageDelayed(0, 100L);
				return;
			case R.id.btnGoPrevPage: {
				if (!this.pageTurnable) {
					return;
				}
				this.pageTurnable = false;
				int current = this.pageNo;
				if (current == 0) {
					this.showMessage("첫 페이지 입니다");
					this.pageTurnHandler.sendEmptyMessageDelayed(0, 100L);
					return;
				}
				if (current > 0) {
					this.pager.setCurrentItem(current - 1);
				}

				this.pageTurnHandler.sendEmptyMessageDelayed(0, 100L);
				return;
			}
			// Grid change opens a dialog only for S8 calendars.
			case R.id.btnGridChange: {
				((Button) this.findViewById(R.id.btnGridChange)).setTextColor(Color.parseColor("#009ce1"));
				String templateCode = this.calendar.templateCode;
				boolean hasCode = templateCode == null ? false : true;
				if (hasCode && templateCode.equals("S8")) {
					Dialog gridDialog = new GridChangeDialog(this,
							this.calendar.cardType, page, "landscape");
					gridDialog.show();
					gridDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface di) {
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnGridChange))
									.setTextColor(Color.parseColor("#000000"));
							GridChangeDialog dialog = (GridChangeDialog) di;
							if (dialog.resultFile.equals("")) {
								return;
							}

							// Without allChecked, only the current page takes the grid file. With
							// it, every page whose index equals the dialog's page type (the cover
							// excluded) gets the grid, with its last "_" part rebuilt from that
							// page's crop size.
							if (!dialog.allChecked) {
								CalendarPage current = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
								current.loadIconFile(dialog.resultFile);
								current.tag = dialog.resultFile;
							} else {
								for (int i = 0; i < CalendarEditLandscapeActivity.pages.size(); ++i) {
									if (dialog.calendarSettings.index != 1) {
										CalendarPage target = CalendarEditLandscapeActivity.pages.get(i);
										if (target.index == dialog.calendarSettings.index) {
											String gridFile = dialog.resultFile;
											// For type 8 with cropWidth 5 and cropHeight 7,
											// "a_b_x.png" becomes "a_b_507A.png". Type 9 uses B
											// instead of A, and type 3 uses only the width, as in
											// "5E.png". Other types keep the file name as is.
											String[] parts = gridFile.split("_");
											String lastPart = parts[parts.length - 1];
											int type = dialog.calendarSettings.index;
											String replacement;
											if (type == 8) {
												replacement = String.format("%d%02d%s.png", Integer.valueOf(target.cropWidth),
														Integer.valueOf(target.cropHeight), "A");
												gridFile = gridFile.replaceAll(lastPart, replacement);
											} else if (type == 9) {
												replacement = String.format("%d%02d%s.png", Integer.valueOf(target.cropWidth),
														Integer.valueOf(target.cropHeight), "B");
												gridFile = gridFile.replaceAll(lastPart, replacement);
											} else if (type == 3) {
												replacement = String.format("%d%s.png", Integer.valueOf(target.cropWidth), "E");
												gridFile = gridFile.replaceAll(lastPart, replacement);
											}

											target.loadIconFile(gridFile);
											target.tag = gridFile;
										}
									}
								}
							}

							new DownloadAssetsTask(null).execute(new Void[0]);
						}
					});
				}
				return;
			}
			// Layout change. The S8 path uses app.calendar's LayoutChangeDialog and
			// selectedImageName; the other path uses app.calendar.ui.LayoutChangeDialog and
			// selectedItem. After the same photo check as design change, the overlay is loaded
			// with layoutApplied true, applyLayoutName receives the page's frameName, text and
			// photos are re-fitted and the pager is refreshed. No assets are downloaded.
			case R.id.btnLayout: {
				((Button) this.findViewById(R.id.btnLayout)).setTextColor(Color.parseColor("#009ce1"));
				String templateCode = this.calendar.templateCode;
				if (templateCode != null && templateCode.equals("S8")) {
					Dialog layoutDialog = new LayoutChangeDialog(this, page,
							PageRenderer.codeToPrintSize(this.calendar.cardType));
					Window window = layoutDialog.getWindow();
					window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					WindowManager.LayoutParams attributes = window.getAttributes();
					attributes.y = PageRenderer.dpToPx(this, 40.0F);
					window.setAttributes(attributes);
					layoutDialog.show();
					layoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface di) {
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
									.setTextColor(Color.parseColor("#000000"));
							final String filePath = ((LayoutChangeDialog) di).selectedImageName;
							if (filePath.equals("")) {
								return;
							}
							CalendarPage current = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
							CalendarPage probe = new CalendarPage(CalendarEditLandscapeActivity.this, current.index,
									CalendarEditLandscapeActivity.this.calendar.settings, current.layoutCode, current.cropWidth, current.cropHeight);
							probe.loadOverlayFile(filePath);
							LandscapePhotoCheckDialog checkDialog = new LandscapePhotoCheckDialog(CalendarEditLandscapeActivity.this);
							for (int i = 0; i < current.photos.size() && i < probe.imageFrames.size(); i++) {
								if (current.photos.get(i) != null) {
									float layoutWidth = probe.getOverlayWidth();
									float layoutHeight = probe.getOverlayHeight();
									float frameWidth = probe.imageFrames.get(i).width;
									float frameHeight = probe.imageFrames.get(i).height;
									int minWidth = PageRenderer.computeScaledWidth(150, layoutWidth, layoutHeight, "15x10", frameWidth,
											PageRenderer.codeToPrintSize(CalendarEditLandscapeActivity.this.calendar.cardType));
									float layoutWidth2 = probe.getOverlayWidth();
									float layoutHeight2 = probe.getOverlayHeight();
									float frameWidth2 = probe.imageFrames.get(i).width;
									int minHeight = PageRenderer.computeScaledHeight(150, layoutWidth2, layoutHeight2, "15x10", probe.imageFrames.get(i).height,
											PageRenderer.codeToPrintSize(CalendarEditLandscapeActivity.this.calendar.cardType));
									int w = current.photos.get(i).imageWidth;
									int h = current.photos.get(i).imageHeight;
									if (w < minWidth || h < minHeight) {
										checkDialog.photoPaths.add(current.photos.get(i).filePath);
										checkDialog.photoWidths.add(Integer.valueOf(w));
										checkDialog.photoHeights.add(Integer.valueOf(h));
										checkDialog.recommendWidths.add(Integer.valueOf(minWidth));
										checkDialog.recommendHeights.add(Integer.valueOf(minHeight));
									}
								}
							}
							if (checkDialog.photoPaths.size() > 0) {
								checkDialog.show();
								checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface di1) {
										if (((LandscapePhotoCheckDialog) di1).confirmed) {
											ArrayList textList = com.google.firebase.LayoutHelpers.newList();
											for (CalendarPage.TextFrame frame : CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).textFrames) {
												textList.add(frame);
											}
											CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).layoutApplied = true;
											CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadOverlayFile(filePath);
											CalendarPage target = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
											// applyLayoutName is passed the page's frameName as it
											// stands after loadOverlayFile.
											target.applyLayoutName(CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).frameName);
											CalendarEditLandscapeActivity.this.applyDesignItems(textList, CalendarEditLandscapeActivity.this.pageNo);
											CalendarEditLandscapeActivity.this.refreshPages();
										}
									}
								});
							} else {
								ArrayList textList = com.google.firebase.LayoutHelpers.newList();
								for (CalendarPage.TextFrame frame : CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).textFrames) {
									textList.add(frame);
								}
								CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).layoutApplied = true;
								CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadOverlayFile(filePath);
								CalendarPage target = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
								target.applyLayoutName(CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).frameName);
								CalendarEditLandscapeActivity.this.applyDesignItems(textList, CalendarEditLandscapeActivity.this.pageNo);
								CalendarEditLandscapeActivity.this.refreshPages();
							}
							CalendarEditLandscapeActivity.this.pageTitleHandler.sendEmptyMessage(0);
						}
					});
					return;
				}
				Dialog layoutDialog = new app.calendar.ui.LayoutChangeDialog(this, page,
						PageRenderer.codeToPrintSize(this.calendar.cardType));
				Window window = layoutDialog.getWindow();
				window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				WindowManager.LayoutParams attributes = window.getAttributes();
				attributes.y = PageRenderer.dpToPx(this, 40.0F);
				window.setAttributes(attributes);
				layoutDialog.show();
				layoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface di) {
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
								.setTextColor(Color.parseColor("#000000"));
						final String filePath = ((app.calendar.ui.LayoutChangeDialog) di).selectedItem;
						if (filePath.equals("")) {
							return;
						}
						CalendarPage current = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
						CalendarPage probe = new CalendarPage(CalendarEditLandscapeActivity.this, current.index,
								CalendarEditLandscapeActivity.this.calendar.settings, current.layoutCode, current.cropWidth, current.cropHeight);
						probe.loadOverlayFile(filePath);
						LandscapePhotoCheckDialog checkDialog = new LandscapePhotoCheckDialog(CalendarEditLandscapeActivity.this);
						for (int i = 0; i < current.photos.size() && i < probe.imageFrames.size(); i++) {
							if (current.photos.get(i) != null) {
								float layoutWidth = probe.getOverlayWidth();
								float layoutHeight = probe.getOverlayHeight();
								float frameWidth = probe.imageFrames.get(i).width;
								float frameHeight = probe.imageFrames.get(i).height;
								int minWidth = PageRenderer.computeScaledWidth(150, layoutWidth, layoutHeight, "15x10", frameWidth,
										PageRenderer.codeToPrintSize(CalendarEditLandscapeActivity.this.calendar.cardType));
								float layoutWidth2 = probe.getOverlayWidth();
								float layoutHeight2 = probe.getOverlayHeight();
								float frameWidth2 = probe.imageFrames.get(i).width;
								int minHeight = PageRenderer.computeScaledHeight(150, layoutWidth2, layoutHeight2, "15x10", probe.imageFrames.get(i).height,
										PageRenderer.codeToPrintSize(CalendarEditLandscapeActivity.this.calendar.cardType));
								int w = current.photos.get(i).imageWidth;
								int h = current.photos.get(i).imageHeight;
								if (w < minWidth || h < minHeight) {
									checkDialog.photoPaths.add(current.photos.get(i).filePath);
									checkDialog.photoWidths.add(Integer.valueOf(w));
									checkDialog.photoHeights.add(Integer.valueOf(h));
									checkDialog.recommendWidths.add(Integer.valueOf(minWidth));
									checkDialog.recommendHeights.add(Integer.valueOf(minHeight));
								}
							}
						}
						if (checkDialog.photoPaths.size() > 0) {
							checkDialog.show();
							checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface di1) {
									if (((LandscapePhotoCheckDialog) di1).confirmed) {
										ArrayList textList = com.google.firebase.LayoutHelpers.newList();
										for (CalendarPage.TextFrame frame : CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).textFrames) {
											textList.add(frame);
										}
										CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).layoutApplied = true;
										CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadOverlayFile(filePath);
										CalendarPage target = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
										target.applyLayoutName(CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).frameName);
										CalendarEditLandscapeActivity.this.applyDesignItems(textList, CalendarEditLandscapeActivity.this.pageNo);
										CalendarEditLandscapeActivity.this.refreshPages();
									}
								}
							});
						} else {
							ArrayList textList = com.google.firebase.LayoutHelpers.newList();
							for (CalendarPage.TextFrame frame : CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).textFrames) {
								textList.add(frame);
							}
							CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).layoutApplied = true;
							CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadOverlayFile(filePath);
							CalendarPage target = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
							target.applyLayoutName(CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).frameName);
							CalendarEditLandscapeActivity.this.applyDesignItems(textList, CalendarEditLandscapeActivity.this.pageNo);
							CalendarEditLandscapeActivity.this.refreshPages();
						}
						CalendarEditLandscapeActivity.this.pageTitleHandler.sendEmptyMessage(0);
					}
				});
				return;
			}
			// Photo change needs a frame. A page with one frame selects slot 0 by itself; a page
			// with more needs a frame chosen first (pageId not −1). The minimum size here comes
			// from the page dimensions rather than from an overlay.
			case R.id.btnPhotoChange: {
				if (page.imageFrames.size() == 0) {
					return;
				}

				if (page.imageFrames.size() != 1 && page.pageId.intValue() == -1) {
					Toast.makeText(this, "사진을 선택해주세요", Toast.LENGTH_LONG).show();
					return;
				}

				if (page.imageFrames.size() == 1) {
					page.pageId = 0;
				}

				float pageWidth = page.getPageWidth();
				float pageHeight = page.getPageHeight();
				float frameWidth = page.imageFrames.get(page.pageId).width;
				float frameHeight = page.imageFrames.get(page.pageId).height;
				int minWidth = PageRenderer.computeScaledWidth(150, pageWidth, pageHeight, "15x10", frameWidth, PageRenderer.codeToPrintSize(this.calendar.cardType));
				float pageWidth2 = page.getPageWidth();
				float pageHeight2 = page.getPageHeight();
				float frameWidth2 = page.imageFrames.get(page.pageId).width;
				int minHeight = PageRenderer.computeScaledHeight(150, pageWidth2, pageHeight2, "15x10", page.imageFrames.get(page.pageId).height, PageRenderer.codeToPrintSize(this.calendar.cardType));
				// Bookmarks are cleared before the picker opens; its result arrives under request
				// 15.
				BookmarkStore.bookmarks.clear();
				Intent intent = new Intent(this, LandOnePhotoSelectActivity.class);
				intent.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
				intent.putExtra("MIN_WIDTH", minWidth);
				intent.putExtra("MIN_HEIGHT", minHeight);
				startActivityForResult(intent, 15);
				return;
			}
			// Photo edit follows the same frame rules and also needs a photo in that slot. The
			// photo and its frame rectangle go to the editor, whose result arrives under request
			// 17.
			case R.id.btnPhotoEdit: {
				if (page.imageFrames.size() == 0) {
					return;
				}

				if (page.imageFrames.size() != 1 && page.pageId.intValue() == -1) {
					Toast.makeText(this, "사진을 선택해주세요", Toast.LENGTH_LONG).show();
					return;
				}

				if (page.imageFrames.size() == 1) {
					page.pageId = 0;
				}

				// A frame without a photo cannot be edited; the toast asks for a photo first.
				if (page.photos.get(page.pageId) == null) {
					Toast.makeText(this, "사진을 입력한후 이용해주세요", Toast.LENGTH_LONG).show();
					return;
				}

				float pageWidth = page.getPageWidth();
				float pageHeight = page.getPageHeight();
				float frameWidth = page.imageFrames.get(page.pageId).width;
				float frameHeight = page.imageFrames.get(page.pageId).height;
				int minWidth = PageRenderer.computeScaledWidth(150, pageWidth, pageHeight, "15x10", frameWidth, PageRenderer.codeToPrintSize(this.calendar.cardType));
				float pageWidth2 = page.getPageWidth();
				float pageHeight2 = page.getPageHeight();
				float frameWidth2 = page.imageFrames.get(page.pageId).width;
				int minHeight = PageRenderer.computeScaledHeight(150, pageWidth2, pageHeight2, "15x10", page.imageFrames.get(page.pageId).height, PageRenderer.codeToPrintSize(this.calendar.cardType));
				Intent intent = new Intent(this, CalendarPhotoEditActivity.class);
				intent.putExtra("CALENDAR_FILE", page.photos.get(page.pageId.intValue()));
				intent.putExtra("FRAME_LEFT", page.imageFrames.get(page.pageId.intValue()).left);
				intent.putExtra("FRAME_TOP", page.imageFrames.get(page.pageId.intValue()).top);
				intent.putExtra("FRAME_WIDTH", page.imageFrames.get(page.pageId.intValue()).width);
				intent.putExtra("FRAME_HEIGHT", page.imageFrames.get(page.pageId.intValue()).height);
				intent.putExtra("MIN_WIDTH", minWidth);
				intent.putExtra("MIN_HEIGHT", minHeight);
				intent.putExtra("IMAGE_MODE", 1);
				startActivityForResult(intent, 17);
				return;
			}
			// S8 calendars are checked for non-cover pages with showControls off before saving;
			// other calendars are saved at once.
			case R.id.btnSave: {
				String templateCode = this.calendar.templateCode;
				if (templateCode != null && templateCode.equals("S8")) {
					int missingPage = 0;
					// Finds the first such page, or −1 if there is none. For pages with index 1, 8
					// and 9, with showControls on for the second and off for the third,
					// missingPage is 2. Confirming saves anyway; declining moves the pager to that
					// page.
					while (true) {
						if (missingPage >= pages.size()) {
							missingPage = -1;
							break;
						}
						if (!pages.get(missingPage).showControls && pages.get(missingPage).index != 1) {
							break;
						}
						missingPage++;
					}

					if (missingPage != -1) {
						Dialog confirmDialog = new LabeledConfirmDialog(this,
								"달력폼이 없는 페이지가 존재합니다.\n저장하시겠습니까?", "장바구니 저장",
								"페이지로 이동");
						final int finalPageNo = missingPage;
						confirmDialog.setOnDismissListener(
								(dia) -> {
									if (((LabeledConfirmDialog) dia).confirmed) {
										new SaveCalendarTask().execute(new Void[0]);
									} else {
										pager.setCurrentItem(finalPageNo);
									}
								});
						confirmDialog.show();
						return;
					}
					new SaveCalendarTask().execute(new Void[0]);
					return;
				}
				new SaveCalendarTask().execute(new Void[0]);
				return;
			}
			// Calendar options; this button is registered only for S8. A changed result replaces
			// this.calendar. A changed form also takes the new size, downloads its files and
			// rebuilds the adapter, and refreshPages then points the adapter at the new project.
			case R.id.btnSetting: {
				CalendarProject current = this.calendar;
				Dialog dlg = new CalendarOptionDialog(this, this.calendarConfig, this.calendarConfigList, this.layoutItemList, this.productList, this.selectedConfig, current.highlight, current.layout, this.selectedTheme, current);
				dlg.show();
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface di) {
						CalendarOptionDialog optionDialog = (CalendarOptionDialog) di;
						// changed false means the dialog made no edits, and nothing is touched.
						if (optionDialog.changed) {
							CalendarEditLandscapeActivity.this.calendar = optionDialog.calendarData;
							if (optionDialog.formEdited) {
								CalendarEditLandscapeActivity.this.selectedConfig = optionDialog.selectedSize;
								new DownloadAssetsTask(null).execute(new Void[0]);
								CalendarEditLandscapeActivity.this.setupPagerAdapter();
							}

							CalendarEditLandscapeActivity.this.refreshPages();
						}

					}
				});
				return;
			}
			// Text entry. The first time, while HELP_WRITETEXT1 is true, InputTextGuideDialog is
			// shown and the same three steps run when it closes. beginFakeDrag is called on the
			// pager before the new box is added.
			case R.id.btnTextWrite:
				if (this.textGuideShown && this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("HELP_WRITETEXT1", true)) {
					Dialog dialog = new InputTextGuideDialog(this);
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface di) {
							CalendarEditLandscapeActivity.this.pager.beginFakeDrag();
							CalendarEditLandscapeActivity.this.textGuideShown = false;
							CalendarEditLandscapeActivity.this.addTextBox();
						}
					});
					return;
				}

				this.pager.beginFakeDrag();
				this.textGuideShown = false;
				this.addTextBox();
				return;
			// Opens the page-choice dialog with mode 1; onResume opens it with 0.
			case R.id.imgFaceAuto:
				new CalendarPageChoiceDialog(this, null, this, 1).show();
				return;
			// Portrait background entry: ignored while disabled. It closes both popups and opens
			// the same dialogs as btnBackgroundChange, with "portrait" and no window placement.
			case R.id.layoutBackgroundChange: {
				if (!this.backgroundBtnVisible) {
					return;
				}

				this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
				this.findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
				((ImageView) this.findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
				((ImageView) this.findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
				String templateCode = this.calendar.templateCode;
				if (templateCode != null && templateCode.equals("S8")) {
					BackgroundChangeDialog bgDialog = new BackgroundChangeDialog(this,
							this.calendar.cardType, page, "portrait");
					bgDialog.categories = this.layoutItemList;
					bgDialog.itemsByCategory = this.designItemList;
					bgDialog.show();
					bgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface di) {
							((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnBackgroundChange))
									.setTextColor(Color.parseColor("#000000"));
							BackgroundChangeDialog dialog = (BackgroundChangeDialog) di;
							if (dialog.selectedFileName.equals("")) {
								return;
							}
							CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadPageFile(dialog.selectedFileName);
							new DownloadAssetsTask(null).execute(new Void[0]);
						}
					});
					return;
				}
				fenralix.app.newcalendar.BackgroundChangeDialog bgDialog = new fenralix.app.newcalendar.BackgroundChangeDialog(this,
						this.calendar.cardType, page, "portrait");
				bgDialog.categories = this.layoutItemList;
				bgDialog.categoryPages = this.designItemList;
				bgDialog.show();
				bgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface di) {
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnBackgroundChange))
								.setTextColor(Color.parseColor("#000000"));
						fenralix.app.newcalendar.BackgroundChangeDialog dialog = (fenralix.app.newcalendar.BackgroundChangeDialog) di;
						if (dialog.selectedFileName.equals("")) {
							return;
						}
						CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadPageFile(dialog.selectedFileName);
						new DownloadAssetsTask(null).execute(new Void[0]);
					}
				});
				return;
			}
			// Toggles the change popup. Opening it hides the photo popup and shows the close icon
			// in the menu's place.
			case R.id.layoutChangeMenu:
				if (this.findViewById(R.id.layoutChangePopup).getVisibility() == View.VISIBLE) {
					this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
					this.findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
					((ImageView) this.findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
					((ImageView) this.findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
				} else {
					this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
					this.findViewById(R.id.layoutChangePopup).setVisibility(View.VISIBLE);
					((ImageView) this.findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
					((ImageView) this.findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_circle_close);
				}
				return;
			// The portrait design entry uses DesignChangeDialog for every template. A
			// thumbFile-only item loads background and icon; otherwise the photo check runs, then
			// overlay, icon, text and assets are applied. The page index and layoutApplied stay as
			// they were, and the titles are not refreshed.
			case R.id.layoutDesignChange: {
				if (!this.designBtnVisible) {
					return;
				}

				this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
				this.findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
				((ImageView) this.findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
				((ImageView) this.findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
				DesignChangeDialog designDialog = new DesignChangeDialog(this,
						this.calendar.cardType, page, "portrait");
				designDialog.categories = this.layoutItemList;
				designDialog.pages = this.designItemList;
				designDialog.show();
				designDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface di) {
						CalendarTheme.CalendarThemePage item = ((DesignChangeDialog) di).selectedItem;
						if (item == null) {
							return;
						}

						final String fileName = item.fileName;
						final String previewFile = item.previewFile;
						// Without a fileName, only the thumbFile change is applied; an item
						// lacking both does nothing.
						if (fileName.equals("")) {
							if (item.thumbFile.length() > 0) {
								CalendarPage current = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
								current.loadPageFile(item.thumbFile);
								current.loadIconFile(item.previewFile);
								new DownloadAssetsTask(null).execute(new Void[0]);
							}
							return;
						}
						CalendarPage current = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
						current.loadPageFile(item.thumbFile);
						CalendarPage probe = new CalendarPage(CalendarEditLandscapeActivity.this, current.index,
								CalendarEditLandscapeActivity.this.calendar.settings, current.layoutCode, current.cropWidth, current.cropHeight);
						probe.loadOverlayFile(fileName);
						LandscapePhotoCheckDialog checkDialog = new LandscapePhotoCheckDialog(CalendarEditLandscapeActivity.this);
						for (int i = 0; i < current.photos.size() && i < probe.imageFrames.size(); i++) {
							if (current.photos.get(i) != null) {
								float layoutWidth = probe.getOverlayWidth();
								float layoutHeight = probe.getOverlayHeight();
								float frameWidth = probe.imageFrames.get(i).width;
								float frameHeight = probe.imageFrames.get(i).height;
								int minWidth = PageRenderer.computeScaledWidth(150, layoutWidth, layoutHeight, "15x10", frameWidth,
										PageRenderer.codeToPrintSize(CalendarEditLandscapeActivity.this.calendar.cardType));
								float layoutWidth2 = probe.getOverlayWidth();
								float layoutHeight2 = probe.getOverlayHeight();
								float frameWidth2 = probe.imageFrames.get(i).width;
								int minHeight = PageRenderer.computeScaledHeight(150, layoutWidth2, layoutHeight2, "15x10", probe.imageFrames.get(i).height,
										PageRenderer.codeToPrintSize(CalendarEditLandscapeActivity.this.calendar.cardType));
								int w = current.photos.get(i).imageWidth;
								int h = current.photos.get(i).imageHeight;
								if (w < minWidth || h < minHeight) {
									checkDialog.photoPaths.add(current.photos.get(i).filePath);
									checkDialog.photoWidths.add(Integer.valueOf(w));
									checkDialog.photoHeights.add(Integer.valueOf(h));
									checkDialog.recommendWidths.add(Integer.valueOf(minWidth));
									checkDialog.recommendHeights.add(Integer.valueOf(minHeight));
								}
							}
						}
						if (checkDialog.photoPaths.size() > 0) {
							checkDialog.show();
							checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface di1) {
									if (((LandscapePhotoCheckDialog) di1).confirmed) {
										ArrayList textList = com.google.firebase.LayoutHelpers.newList();
										for (CalendarPage.TextFrame frame : CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).textFrames) {
											textList.add(frame);
										}
										CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadOverlayFile(fileName);
										CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadIconFile(previewFile);
										CalendarEditLandscapeActivity.this.applyDesignItems(textList, CalendarEditLandscapeActivity.this.pageNo);
										new DownloadAssetsTask(null).execute(new Void[0]);
									}
								}
							});
						} else {
							ArrayList textList = com.google.firebase.LayoutHelpers.newList();
							for (CalendarPage.TextFrame frame : CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).textFrames) {
								textList.add(frame);
							}
							CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadOverlayFile(fileName);
							CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadIconFile(previewFile);
							CalendarEditLandscapeActivity.this.applyDesignItems(textList, CalendarEditLandscapeActivity.this.pageNo);
							new DownloadAssetsTask(null).execute(new Void[0]);
						}
					}
				});
				return;
			}
			// The portrait layout entry uses TwoColumnLayoutChangeDialog. After the photo check it
			// loads the overlay and re-fits text and photos, without setting layoutApplied or
			// calling applyLayoutName.
			case R.id.layoutLayoutChange: {
				if (!this.layoutBtnVisible) {
					return;
				}

				this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
				this.findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
				((ImageView) this.findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
				((ImageView) this.findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
				Dialog layoutDialog = new TwoColumnLayoutChangeDialog(this, page,
						PageRenderer.codeToPrintSize(this.calendar.cardType));
				layoutDialog.show();
				layoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface di) {
						((Button) CalendarEditLandscapeActivity.this.findViewById(R.id.btnLayout))
								.setTextColor(Color.parseColor("#000000"));
						final String filePath = ((TwoColumnLayoutChangeDialog) di).selectedItem;
						if (filePath.equals("")) {
							return;
						}

						CalendarPage current = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo);
						CalendarPage probe = new CalendarPage(CalendarEditLandscapeActivity.this, current.index,
								CalendarEditLandscapeActivity.this.calendar.settings, current.layoutCode, current.cropWidth, current.cropHeight);
						probe.loadOverlayFile(filePath);
						LandscapePhotoCheckDialog checkDialog = new LandscapePhotoCheckDialog(CalendarEditLandscapeActivity.this);
						for (int i = 0; i < current.photos.size() && i < probe.imageFrames.size(); i++) {
							if (current.photos.get(i) != null) {
								float layoutWidth = probe.getOverlayWidth();
								float layoutHeight = probe.getOverlayHeight();
								float frameWidth = probe.imageFrames.get(i).width;
								float frameHeight = probe.imageFrames.get(i).height;
								int minWidth = PageRenderer.computeScaledWidth(150, layoutWidth, layoutHeight, "15x10", frameWidth,
										PageRenderer.codeToPrintSize(CalendarEditLandscapeActivity.this.calendar.cardType));
								float layoutWidth2 = probe.getOverlayWidth();
								float layoutHeight2 = probe.getOverlayHeight();
								float frameWidth2 = probe.imageFrames.get(i).width;
								int minHeight = PageRenderer.computeScaledHeight(150, layoutWidth2, layoutHeight2, "15x10", probe.imageFrames.get(i).height,
										PageRenderer.codeToPrintSize(CalendarEditLandscapeActivity.this.calendar.cardType));
								int w = current.photos.get(i).imageWidth;
								int h = current.photos.get(i).imageHeight;
								if (w < minWidth || h < minHeight) {
									checkDialog.photoPaths.add(current.photos.get(i).filePath);
									checkDialog.photoWidths.add(Integer.valueOf(w));
									checkDialog.photoHeights.add(Integer.valueOf(h));
									checkDialog.recommendWidths.add(Integer.valueOf(minWidth));
									checkDialog.recommendHeights.add(Integer.valueOf(minHeight));
								}
							}
						}
						if (checkDialog.photoPaths.size() > 0) {
							checkDialog.show();
							checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface di1) {
									if (((LandscapePhotoCheckDialog) di1).confirmed) {
										ArrayList textList = com.google.firebase.LayoutHelpers.newList();
										for (CalendarPage.TextFrame frame : CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).textFrames) {
											textList.add(frame);
										}
										CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadOverlayFile(filePath);
										CalendarEditLandscapeActivity.this.applyDesignItems(textList, CalendarEditLandscapeActivity.this.pageNo);
										CalendarEditLandscapeActivity.this.refreshPages();
									}
								}
							});
						} else {
							ArrayList textList = com.google.firebase.LayoutHelpers.newList();
							for (CalendarPage.TextFrame frame : CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).textFrames) {
								textList.add(frame);
							}
							CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.this.pageNo).loadOverlayFile(filePath);
							CalendarEditLandscapeActivity.this.applyDesignItems(textList, CalendarEditLandscapeActivity.this.pageNo);
							CalendarEditLandscapeActivity.this.refreshPages();
						}
					}
				});
				return;
			}
			// Portrait photo change: the same frame rules and minimum size as btnPhotoChange, but
			// with the portrait picker; every branch closes the popups.
			case R.id.layoutPhotoChange:
				if (!this.photoBtnVisible) {
					return;
				}

				if (page.imageFrames.size() == 0) {
					this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
					this.findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
					((ImageView) this.findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
					((ImageView) this.findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
				} else if (page.imageFrames.size() != 1 && page.pageId.intValue() == -1) {
					Toast.makeText(this, "사진을 선택해주세요", Toast.LENGTH_LONG).show();
					this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
					this.findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
					((ImageView) this.findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
					((ImageView) this.findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
				} else {
					if (page.imageFrames.size() == 1) {
						page.pageId = 0;
					}

					float pageWidth = page.getPageWidth();
					float pageHeight = page.getPageHeight();
					float frameWidth = page.imageFrames.get(page.pageId).width;
					float frameHeight = page.imageFrames.get(page.pageId).height;
					int minWidth = PageRenderer.computeScaledWidth(150, pageWidth, pageHeight, "15x10", frameWidth, PageRenderer.codeToPrintSize(this.calendar.cardType));
					float pageWidth2 = page.getPageWidth();
					float pageHeight2 = page.getPageHeight();
					float frameWidth2 = page.imageFrames.get(page.pageId).width;
					int minHeight = PageRenderer.computeScaledHeight(150, pageWidth2, pageHeight2, "15x10", page.imageFrames.get(page.pageId).height, PageRenderer.codeToPrintSize(this.calendar.cardType));
					BookmarkStore.bookmarks.clear();
					Intent intent = new Intent(this, PortOnePhotoSelectActivity.class);
					intent.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
					intent.putExtra("MIN_WIDTH", minWidth);
					intent.putExtra("MIN_HEIGHT", minHeight);
					startActivityForResult(intent, 15);

					this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
					this.findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
					((ImageView) this.findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
					((ImageView) this.findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
				}
				return;
			// Portrait photo edit: the same rules as btnPhotoEdit, using
			// CalendarPortraitPhotoEditActivity. An empty slot returns after the toast with the
			// popups still open.
			case R.id.layoutPhotoEdit:
				if (!this.photoEditVisible) {
					return;
				}

				if (page.imageFrames.size() == 0) {
					this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
					this.findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
					((ImageView) this.findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
					((ImageView) this.findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
				} else if (page.imageFrames.size() != 1 && page.pageId.intValue() == -1) {
					Toast.makeText(this, "사진을 선택해주세요", Toast.LENGTH_LONG).show();
					this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
					this.findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
					((ImageView) this.findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
					((ImageView) this.findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
				} else {
					if (page.imageFrames.size() == 1) {
						page.pageId = 0;
					}

					if (page.photos.get(page.pageId) == null) {
						Toast.makeText(this, "사진을 입력한후 이용해주세요", Toast.LENGTH_LONG).show();
						return;
					}

					float pageWidth = page.getPageWidth();
					float pageHeight = page.getPageHeight();
					float frameWidth = page.imageFrames.get(page.pageId).width;
					float frameHeight = page.imageFrames.get(page.pageId).height;
					int minWidth = PageRenderer.computeScaledWidth(150, pageWidth, pageHeight, "15x10", frameWidth, PageRenderer.codeToPrintSize(this.calendar.cardType));
					float pageWidth2 = page.getPageWidth();
					float pageHeight2 = page.getPageHeight();
					float frameWidth2 = page.imageFrames.get(page.pageId).width;
					int minHeight = PageRenderer.computeScaledHeight(150, pageWidth2, pageHeight2, "15x10", page.imageFrames.get(page.pageId).height, PageRenderer.codeToPrintSize(this.calendar.cardType));
					Intent intent = new Intent(this, CalendarPortraitPhotoEditActivity.class);
					intent.putExtra("CALENDAR_FILE", page.photos.get(page.pageId.intValue()));
					intent.putExtra("FRAME_LEFT", page.imageFrames.get(page.pageId.intValue()).left);
					intent.putExtra("FRAME_TOP", page.imageFrames.get(page.pageId.intValue()).top);
					intent.putExtra("FRAME_WIDTH", page.imageFrames.get(page.pageId.intValue()).width);
					intent.putExtra("FRAME_HEIGHT", page.imageFrames.get(page.pageId.intValue()).height);
					intent.putExtra("MIN_WIDTH", minWidth);
					intent.putExtra("MIN_HEIGHT", minHeight);
					intent.putExtra("IMAGE_MODE", 1);
					startActivityForResult(intent, 17);

					this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
					this.findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
					((ImageView) this.findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
					((ImageView) this.findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
				}
				return;
			// Toggles the photo popup; opening it hides the change popup.
			case R.id.layoutPhotoMenu:
				if (this.findViewById(R.id.layoutPhotoPopup).getVisibility() == View.VISIBLE) {
					this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
					this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
					((ImageView) this.findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
					((ImageView) this.findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
				} else {
					this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.VISIBLE);
					this.findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
					((ImageView) this.findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_circle_close);
					((ImageView) this.findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
				}
				return;
			// Portrait text entry: closes the popups, then runs the same guide and addTextBox
			// steps as btnTextWrite.
			case R.id.layoutText:
				if (!this.textBtnVisible) {
					return;
				}

				this.findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
				this.findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
				((ImageView) this.findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
				((ImageView) this.findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
				if (this.textGuideShown && this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("HELP_WRITETEXT1", true)) {
					Dialog dialog = new InputTextGuideDialog(this);
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface di) {
							CalendarEditLandscapeActivity.this.pager.beginFakeDrag();
							CalendarEditLandscapeActivity.this.textGuideShown = false;
							CalendarEditLandscapeActivity.this.addTextBox();
						}
					});
					return;
				}

				this.pager.beginFakeDrag();
				this.textGuideShown = false;
				this.addTextBox();
				return;
			default:
				return;
		}

	}

	/**
	 * Fetches whatever the current page needs that is not yet on disk: its background, each grid
	 * icon and, for S8, the selected config's file. It then refreshes the pager.
	 */
	public class DownloadAssetsTask extends AsyncTask<Void, Void, Void> {
		public LoadingDialog progressDialog = null;

		public DownloadAssetsTask(ViewUtils viewUtils) {
		}

		@Override
		public Void doInBackground(Void ... params) {
			// The grid folder is created if needed; the background folder is used as it is.
			String backgroundDir = StoragePaths.calendarBackgroundPath;
			String gridsDir = StoragePaths.calendarGridPath;
			PageRenderer.ensureDirectory(gridsDir);

			String urlprefix;
			String gridUrlPrefix;
			// Server folders differ for S8 and other templates; the file names come from the page.
			if (calendar.templateCode != null && calendar.templateCode.equals("S8")) {
				AppUtils.getServerUrl(CalendarEditLandscapeActivity.this);
				AppUtils.getServerUrl(CalendarEditLandscapeActivity.this);
				urlprefix = "https://files.photo-calendar.example/download/calendar_s9/background/";
				gridUrlPrefix = "https://files.photo-calendar.example/download/calendar_s9/grid/";
			} else {
				AppUtils.getServerUrl(CalendarEditLandscapeActivity.this);
				AppUtils.getServerUrl(CalendarEditLandscapeActivity.this);
				urlprefix = "https://files.photo-calendar.example/download/2018_carlendar_s2/background/";
				gridUrlPrefix = "https://files.photo-calendar.example/download/2018_carlendar_s2/grid/";
			}

			// A pageNo past the end is pulled back to the last page: with 13 pages and pageNo 15,
			// the task works on page 12.
			if (pageNo >= pages.size()) pageNo = pages.size() - 1;
			CalendarPage page = pages.get(pageNo);

			String fname = page.getBackgroundFilename();
			// A background already in the local folder is not downloaded again.
			if (!new File(PathUtil.combinePath(backgroundDir, fname)).exists()) {
				DownloadAndMeasure.download(backgroundDir, fname, PathUtil.combinePath(urlprefix, fname));
			}

			// Each icon of the page is a grid image, fetched into the grid folder under the same
			// existence check.
			for (int idx = 0; idx < page.icons.size(); idx++) {
				String iconName = page.icons.get(idx).fileName;
				if (!new File(PathUtil.combinePath(gridsDir, iconName)).exists()) {
					DownloadAndMeasure.download(gridsDir, iconName, PathUtil.combinePath(gridUrlPrefix, iconName));
				}
			}
			String templateCode = calendar.templateCode;
			// S8 calendars also fetch the selected config's file into the grid folder and record
			// its name as calendar.outputName, without an existence check.
			if (templateCode != null && templateCode.equals("S8")) {
				AppUtils.getServerUrl(getApplicationContext());
				String downloadUrl = "https://files.photo-calendar.example/download/calendar_s9/download/"
						+ selectedConfig.fileName;
				calendar.outputName = selectedConfig.fileName;
				PathUtil.downloadTo(android.support.v4.media.TextAndTotals.newBuilder(gridsDir), selectedConfig.fileName, downloadUrl);
			}
			return null;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null) progressDialog.dismiss();
			progressDialog = new LoadingDialog(CalendarEditLandscapeActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (IllegalArgumentException ie) {
				}
			}

			// Runs on the UI thread after the downloads, so the pages redraw with the new files.
			refreshPages();
		}
	}

	/**
	 * Loads the S8 catalogue in the background: the categories matching the calendar's size, the
	 * themes per category, the theme matching the selected size and designCode, and the
	 * configuration list, from which a default configuration is picked and downloaded. For non-S8
	 * calendars the background step does nothing and only the loading dialog shows.
	 */
	public class AutoEditTask extends AsyncTask<Void, Void, Void> {
		public LoadingDialog progressDialog;

		public AutoEditTask(CouponHelper helper) {
		}

		@Override
		public Void doInBackground(Void ... params) {
			String templateCode = calendar.templateCode;
			if (templateCode != null && templateCode.equals("S8")) {
				CalendarLoader loader = new CalendarLoader(CalendarEditLandscapeActivity.this);
				calendarConfig = loader.calendarConfig;
				productList = loader.products;
				calendarConfigList = loader.bookConfigs;
				designItemList.clear();
				layoutItemList.clear();

				// setting layouts.
				for (LayoutItem item : loader.categories) {
					if (item.calType.contains(CalendarEditLandscapeActivity.this.selectedCategory)) {
						layoutItemList.add(item);
					}
				}

				// designItemList gets one list per kept category, in the same order. Each list
				// holds the themes whose previewFile equals the category name and whose
				// backgroundFile contains the size name.
				for (LayoutItem item : layoutItemList) {
					ArrayList<CalendarTheme> itemList = new ArrayList<>();
					for (CalendarTheme product : loader.products) {
						if (calendar.templateCode != null && calendar.templateCode.equals("S8")) {
							if (!item.name.equals(product.previewFile)
									|| !product.backgroundFile.contains(PageRenderer.lookupName(calendar.cardType))) {
								continue;
							}
							for (CalendarTheme.CalendarThemeLayer l : product.layers) {
								// wrappedPaperSizeCodes is indexed from cardType 21, so cardType
								// 25 reads index 4. A layer whose key matches sets the theme's
								// category.
								if (StoragePaths.wrappedPaperSizeCodes[calendar.cardType - 21].equals(l.key)) {
									product.category = l.value;
								}
							}
						} else {
							if (!item.name.equals(product.previewFile)
									|| !product.backgroundFile.contains(PageRenderer.getCoverName(calendar.cardType))) {
								continue;
							}
							for (CalendarTheme.CalendarThemeLayer l : product.layers) {
								if (StoragePaths.wrappedPaperSizeCodes[calendar.cardType - 21].equals(l.key)) {
									product.category = l.value;
								}
							}
						}
						itemList.add(product);
					}

					designItemList.add(itemList);
				}

				// Runs only once a configuration has been chosen, for example through the options
				// dialog.
				if (!CalendarEditLandscapeActivity.this.selectedConfig.name.equals("")) {
					ArrayList tempLayouts = new ArrayList<>();
					for (LayoutItem layoutItem : CalendarEditLandscapeActivity.this.layoutItemList) {
						if (layoutItem.calType.contains(CalendarEditLandscapeActivity.this.selectedConfig.size)) {
							tempLayouts.add(layoutItem);
						}
					}

					Iterator iterator = tempLayouts.iterator();
					// For productCode 33 the do-while ends after the first category; otherwise it
					// walks every category. Each matching theme overwrites selectedTheme, so the
					// last match wins.
					do {
						if (!iterator.hasNext()) {
							break;
						}
						LayoutItem layoutItem = (LayoutItem) iterator.next();
						new ArrayList<>();
						for (CalendarTheme design : CalendarEditLandscapeActivity.this.productList) {
							if (CalendarEditLandscapeActivity.this.productCode != 33) {
								if (!layoutItem.name.equals(design.previewFile)
										|| !design.backgroundFile.contains(CalendarEditLandscapeActivity.this.selectedConfig.size)
										|| !design.colorName.equals(CalendarEditLandscapeActivity.this.designCode)) {
									continue;
								}
								for (CalendarTheme.CalendarThemeLayer l : design.layers) {
									// Here the index comes from the selected size rather than the
									// cardType.
									int index = PageRenderer.indexOfCode(CalendarEditLandscapeActivity.this.selectedConfig.size);
									if (StoragePaths.wrappedPaperSizeCodes[index].equals(l.key)) {
										design.category = l.value;
									}
								}
							} else {
								if (!design.backgroundFile.contains(CalendarEditLandscapeActivity.this.selectedConfig.size)
										|| !design.colorName.equals(CalendarEditLandscapeActivity.this.designCode)) {
									continue;
								}
								for (CalendarTheme.CalendarThemeLayer l : design.layers) {
									if (StoragePaths.wrappedPaperSizeCodes[CalendarEditLandscapeActivity.this.productCode - 21].equals(l.key)) {
										design.category = l.value;
									}
								}
							}
							CalendarEditLandscapeActivity.this.selectedTheme = design;
						}
					} while (CalendarEditLandscapeActivity.this.productCode != 33);
				}

				CalendarEditLandscapeActivity.this.calendarConfigs.clear();
				for (BackgroundItem cfg : CalendarEditLandscapeActivity.this.calendarConfigList) {
					CalendarEditLandscapeActivity.this.calendarConfigs.add(cfg);
					// Only the first config matching the size is picked. Once it is set,
					// name is no longer empty and later matches are ignored.
					if (CalendarEditLandscapeActivity.this.selectedConfig.name.equals("") && cfg.size.equals(CalendarEditLandscapeActivity.this.selectedCategory)) {
						CalendarEditLandscapeActivity.this.selectedConfig = cfg;
						String gridsDir = StoragePaths.calendarGridPath;
						AppUtils.getServerUrl(CalendarEditLandscapeActivity.this.getApplicationContext());
						String downloadUrl = "https://files.photo-calendar.example/download/calendar_s9/download/" + CalendarEditLandscapeActivity.this.selectedConfig.fileName;
						CalendarEditLandscapeActivity.this.calendar.outputName = CalendarEditLandscapeActivity.this.selectedConfig.fileName;
						PathUtil.downloadTo(android.support.v4.media.TextAndTotals.newBuilder(gridsDir), CalendarEditLandscapeActivity.this.selectedConfig.fileName, downloadUrl);
					}
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Dismisses the loading dialog and posts EmptyLandscapeRunnable to the UI thread.
			if (!this.isCancelled()) {
				this.progressDialog.dismiss();
				CalendarEditLandscapeActivity.this.runOnUiThread(new EmptyLandscapeRunnable(this));
			}
		}

		@Override
		public void onPreExecute() {
			this.progressDialog = new LoadingDialog(CalendarEditLandscapeActivity.this);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}
	}

    /**
     * Creates the adapter for the current page count, attaches it and the page listener, and
     * returns to pageNo. onCreate calls it once, and the options dialog calls it again after a
     * form change.
     */
    public final void setupPagerAdapter() {
        pageAdapter = new CalendarPagerAdapter(
                this.getSupportFragmentManager(), pages.size(), this, calendar, pager);

        pager.setAdapter(pageAdapter);
        pager.setOnPageChangeListener(this);
        pager.setCurrentItem(pageNo);
    }

    /**
     * Step 0 auto-edits the current page. Step 1 first moves the pager to pageNo with animation,
     * then auto-edits. Other steps do nothing.
     */
    public void onAutoEditStep(int step) {
        switch (step) {
            case 0:
                runAutoEdit();
                break;
            case 1:
                pager.setCurrentItem(pageNo, true);
                runAutoEdit();
                break;
            default:
                break;
        }
    }

    /**
     * After the delay, clears both auto-edit flags, hides the banner and shows CompleteDialog.
     */
    public final void showAutoEditDone(int delay) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                faceAutoEdit = false;
                faceAutoActive = false;
                layoutAutoEdit.setVisibility(View.GONE);
                new CompleteDialog(CalendarEditLandscapeActivity.this).show();
            }
        };
        handler.sendEmptyMessageDelayed(0, delay);
    }

    @Override
    public void onResume()  {
        super.onResume();
        // The page-choice guide is shown once per activity, one second after resume, while the
        // galrilio_calendar_guide pref is 0.
        if (this.calendarGuideShown && AppUtils.getPrefInt(this, "galrilio_calendar_guide") == 0) {
            this.calendarGuideShown = false;
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    new CalendarPageChoiceDialog(CalendarEditLandscapeActivity.this, null, CalendarEditLandscapeActivity.this, 0).show();
                }
            };

            handler.sendEmptyMessageDelayed(0, 1000L);
        }

        // For S8 calendars, the catalogue is loaded through autoEditHandler on each resume until
        // calendarConfigList holds entries.
        String templateCode = calendar.templateCode;
        if (templateCode != null && templateCode.equals("S8") && this.calendarConfigList.size() == 0) {
            this.autoEditHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * When the UI is hidden and edit_auto_save_check is on (true when unset), the calendar is
     * saved as if the save button had been pressed, including the cart message.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN
                && Boolean.valueOf(getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean(
                    "edit_auto_save_check", true)) ) {

            new SaveCalendarTask().execute(new Void[0]) ;
        }
    }

    /**
     * Re-fits a page after its overlay changed. The photo list and calendar.photoGroups are padded
     * with nulls or trimmed to the frame count, each remaining photo is reset, and the saved text
     * frames are written onto the page's frames.
     */
    public void applyDesignItems(ArrayList<CalendarPage.TextFrame> frames, int pageIndex) {
        int photoCount = pages.get(pageIndex).photos.size();
        int frameCount = pages.get(pageIndex).imageFrames.size();
        int textIndex = 0;
        // With fewer photos than frames, nulls are appended to both lists: 1 photo and 3 frames
        // add 2.
        if (photoCount < frameCount) {
            int missing = pages.get(pageIndex).imageFrames.size() - pages.get(pageIndex).photos.size();

            for (int i = 0; i < missing; ++i) {
                pages.get(pageIndex).photos.add(null);
                calendar.photoGroups.get(pageIndex).add(null);
            }
        } else if (pages.get(pageIndex).photos.size() > pages.get(pageIndex).imageFrames.size()) {
            // With more photos than frames, slots are removed from the end down to the frame
            // count: 3 photos and 2 frames remove slot 2. A photoGroups entry is removed only when
            // it exists and is not null.
            for (int i = pages.get(pageIndex).photos.size() - 1; i >= pages.get(pageIndex).imageFrames.size(); --i) {
                if (pages.get(pageIndex).photos.size() > i) {
                    pages.get(pageIndex).photos.remove(i);
                }

                if (calendar.photoGroups.get(pageIndex).size() > i && calendar.photoGroups.get(pageIndex).get(i) != null) {
                    calendar.photoGroups.get(pageIndex).remove(i);
                }
            }
        }

        // Photos are reset even when their frame kept its slot; null slots are skipped.
        for (int i = 0; i < pages.get(pageIndex).photos.size(); ++i) {
            if (pages.get(pageIndex).photos.get(i) != null) {
                pages.get(pageIndex).photos.get(i).reset();
                if (calendar.photoGroups.get(pageIndex).size() > i && calendar.photoGroups.get(pageIndex).get(i) != null) {
                    calendar.photoGroups.get(pageIndex).get(i).reset();
                }
            }
        }

        // On the cover, the new frames keep their position and take text and style from the saved
        // frames in order, and saved frames beyond the new count are dropped. A cover without
        // frames takes the saved frames themselves.
        if (pages.get(pageIndex).index == 1) {
            if (pages.get(pageIndex).textFrames.size() > 0 && frames.size() > 0) {
                for (CalendarPage.TextFrame frame : pages.get(pageIndex).textFrames) {
                    if (textIndex < frames.size()) {
                        frame.text = frames.get(textIndex).text;
                        frame.red = frames.get(textIndex).red;
                        frame.green = frames.get(textIndex).green;
                        frame.blue = frames.get(textIndex).blue;
                        frame.fontFamily = frames.get(textIndex).fontFamily;
                        frame.fontSize = frames.get(textIndex).fontSize;
                        frame.textAlign = frames.get(textIndex).textAlign;
                        frame.extraStyle = frames.get(textIndex).extraStyle;
                        frame.lineSpacing = frames.get(textIndex).lineSpacing;
                        frame.styleCode = frames.get(textIndex).styleCode;
                        frame.verticalAlign = frames.get(textIndex).verticalAlign;
                        ++textIndex;
                    }
                }
            } else if (frames.size() > 0) {
                for (CalendarPage.TextFrame frame : frames) {
                    pages.get(pageIndex).textFrames.add(frame);
                }
            }
        } else {
            // Other pages map saved frame i onto frame i, including position, size and width
            // preset, and missing frames are made from textTemplate. With 3 saved frames and an
            // overlay giving 1, two template copies are added.
            for (; textIndex < frames.size(); ++textIndex) {
                if (textIndex >= pages.get(pageIndex).textFrames.size()) {
                    pages.get(pageIndex).textFrames.add(pages.get(pageIndex).textTemplate.copy());
                }

                CalendarPage.TextFrame frame = pages.get(pageIndex).textFrames.get(textIndex);
                frame.text = frames.get(textIndex).text;
                frame.red = frames.get(textIndex).red;
                frame.green = frames.get(textIndex).green;
                frame.blue = frames.get(textIndex).blue;
                frame.fontFamily = frames.get(textIndex).fontFamily;
                frame.fontSize = frames.get(textIndex).fontSize;
                frame.textAlign = frames.get(textIndex).textAlign;
                frame.extraStyle = frames.get(textIndex).extraStyle;
                frame.lineSpacing = frames.get(textIndex).lineSpacing;
                frame.styleCode = frames.get(textIndex).styleCode;
                frame.verticalAlign = frames.get(textIndex).verticalAlign;
                frame.left = frames.get(textIndex).left;
                frame.top = frames.get(textIndex).top;
                frame.width = frames.get(textIndex).width;
                frame.height = frames.get(textIndex).height;
                frame.kerning = frames.get(textIndex).kerning;
            }
        }

    }
}
