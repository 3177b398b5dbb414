/*
 * Lets the user edit a photobook's cover (title, creator line, cover photo and print paper) and
 * previews the rendered cover before moving on to page view. onCreate reads the book from the
 * launching intent, may show a price intro dialog, wires the buttons, and starts ThemeCheckTask.
 * That task either offers a newer theme download or starts updateHandler, which waits for the
 * cover view to have a height and then runs CoverRenderTask. CoverRenderTask can rebuild the
 * shared static InstagramBookCurlActivity.pages from the book and always renders page 0 into
 * coverImage. Title edits and photo picks update the book and re-run CoverRenderTask.
 */
package fenralix.app.instagrambook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fenralix.app.instagrambook.BookPage;
import book.PageData;
import book.ThemeCatalog;
import book.ThemeInfo;

import app.catalog3.LayoutStore;
import app.background.FontDownloadConfirmDialog;
import app.cart.InstagramBookDb;
import app.model.BookmarkStore;
import app.model.OrderItem;
import app.model.ResourceInfo;
import app.print.PhotoInfo;
import app.render.PageRenderer;

import app.upload.LabeledConfirmDialog;
import app.upload.OkMessageDialog;
import app.upload.SnsIntroDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photobook.PhotoBookPrintPaperMainActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

public class InstagramBookCoverActivity extends FenralixBaseActivity implements View.OnClickListener {
	public InstagramBook book;
	/**
	 * Request code passed to startActivityForResult for the photo picker and matched again in
	 * onActivityResult.
	 */
	public int selectImageRequest = 3;
	/**
	 * Request code for the print-paper screen, matched in onActivityResult.
	 */
	public int printPaperRequest= 4;
	public boolean fromCart = false;
	public boolean fromCurl = false;
	/**
	 * Text shown on the loading overlay by CoverRenderTask.onPreExecute; callers set it before
	 * starting a render.
	 */
	public String loadingMessage = "포토북 로딩중입니다";
	public static OrderItem orderItem;

	public ImageView coverImage;
	public EditText titleEdit;
	public EditText contentEdit;
	
	// 커버 이미지의 높이가 정해질 때까지 기다렸다가 커버를 그린다.
	public Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// getHeight() stays 0 until layout has run, so the message is re-posted every 100 ms
			// until the view has a real height.
			int resizeHeight = coverImage.getHeight();
			
			if (resizeHeight > 0) {
				// Fixing the measured height in the layout params keeps the view from resizing
				// when the bitmap arrives.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)coverImage.getLayoutParams();
				lp.height = resizeHeight;
				coverImage.setLayoutParams(lp);
				// Drops any other queued poll so only one render starts.
				updateHandler.removeMessages(0);
				
				// reload=true rebuilds the page list from the book before drawing the cover.
				new CoverRenderTask(true).execute();
			} else {
				updateHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};

	public class ThemeCheckTask extends AsyncTask<Void, Void, Void> {
		public final InstagramBookCoverActivity activity = InstagramBookCoverActivity.this;
		@Override
		public void onPreExecute() {
			TextView txt = findViewById(R.id.txtLoading);
			txt.setText("포토북 테마버젼을 확인하는 중입니다.");
			findViewById(R.id.layoutMain).setVisibility(View.GONE);
			findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			// Cleared here so that an early return from doInBackground leaves no theme to
			// download.
			selectedTheme = null;
		}

		@Override
		public Void doInBackground(Void... params) {
			InstagramBookCoverActivity act = InstagramBookCoverActivity.this;
			InstagramBookDb bookDb = new InstagramBookDb(act);
			bookDb.open();
			// Only themes installed for this book's page-size label are checked.
			ArrayList<ThemeInfo> themeList = bookDb.getThemesByType(PageRenderer.getSizeLabel3(book.pageSize));
			bookDb.dbHelper.close();
			
			// 설치된 테마의 버전을 구한다.
			int version=0;
			for (ThemeInfo info : themeList) {
				if (info.path.equals(book.bookTitle)) {
					// The installed version counts only when columns is 0 and order is 1; a
					// matching entry with other values ends the task with no download offer. If no
					// entry matches, version stays 0, so any catalog entry with the same path and
					// a version above 0 is treated as newer.
					if (info.columns == 0 && info.order == 1) {
						version = info.version;
					} else {
						return null;
					}
					break;
				}
			}

			ThemeCatalog themeCat = new ThemeCatalog(act, book.pageSize);
			for (ThemeInfo info : themeCat.themesOfType) {
				// Takes the first catalog entry for the same theme path whose version beats the
				// installed one, e.g. installed 2 and catalog 3.
				if (info.path.equals(book.bookTitle) && info.version > version) {
					selectedTheme = info;	
					break;
				}
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (findViewById(R.id.layoutMain) != null) {
				findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
			}
			if (findViewById(R.id.layoutLoading) != null) {
				findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			}
			loadingHandler.removeMessages(0);

			if (!isCancelled()) {
				// With no newer theme the cover render starts through updateHandler; otherwise the
				// download dialog is shown and the render is left to its dismiss listener.
				if (selectedTheme == null)
					updateHandler.sendEmptyMessageDelayed(0, 100);
				else {
					Dialog downloadConfirmDialog = new FontDownloadConfirmDialog(InstagramBookCoverActivity.this, selectedTheme);
					downloadConfirmDialog.show();
					downloadConfirmDialog
							.setOnDismissListener(new DownloadDismissListener(this));
				}
			}
		}
	
	}
	
	public ThemeInfo selectedTheme = null;

	/**
	 * Char values that emojiFilter rejects; each is compared with one UTF-16 char of the typed
	 * text, not with a full code point.
	 */
	public int[]  blockedCodePoints = { 8265, 8596, 8597, 8598, 8599, 8600, 8601, 8617, 8986, 8987, 9193, 9194, 9195, 9196, 9200, 9203, 9643, 9654, 9664, 9786, 9827, 9830, 9824, 9978, 10006, 10035, 10036, 10069, 10133, 10134, 10135, 10145, 10160, 10548, 10549, 11013, 11014, 11015, 11035, 12336, 12951, 55356, 55357};
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.snsbookcover);

		// The book arrives as a serializable extra and every later step reads and edits this
		// instance.
		book = (InstagramBook)getIntent().getSerializableExtra("instagrambook");
		
		fromCart = getIntent().getBooleanExtra("FromCart", false);
		fromCurl = getIntent().getBooleanExtra("FromCurl", false);

		// 기본 24장을 넘는 사진은 2장마다 추가 요금이 붙는다.
		int overPhotoCount = book.photoTotal - 24;
		
		int photoCost = 0;
		if (overPhotoCount > 0) {
			int shouldPayCount = overPhotoCount /2;
			int addCost = PageRenderer.getBookPrice(this, book.pageSize);
			photoCost = addCost * shouldPayCount;
		}

		// The intro dialog with prices appears only for a fresh book, not when returning from the
		// cart or the page viewer.
		if (!fromCart && !fromCurl) {
			String bookName = book.name;
			String paper = book.fileName;
			String date = book.startDate +" ~ " + book.endDate;
			String size = "하드커버";
			int count = book.photoTotal;

			int price1 = PageRenderer.defaultPrice;
			
			SharedPreferences prefs = this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			int basePrice=0;
			try {
				// pageSize 2 reads the soft-cover price setting; 1 and any other size read the
				// hard-cover one. A missing key or bad JSON leaves basePrice at 0.
				JSONObject settings = 
						book.pageSize == 1 ? 
						new JSONObject(prefs.getString("InstagramBookHard86Price","{}"))
						: (book.pageSize == 2 ?
								new JSONObject(prefs.getString("InstagramBookSoft86Price","{}"))
								: new JSONObject(prefs.getString("InstagramBookHard86Price","{}")));
				basePrice = Integer.parseInt(settings.getString("selling_price")); 
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			price1 = basePrice+photoCost;
			
			int price2 = PageRenderer.getDiscountPrice2(this, book.pageSize) + photoCost;

			SnsIntroDialog introDlg = new SnsIntroDialog(this, bookName, paper, 4, date, size, count, price1, price2);
			introDlg.show();
			// Set after show() so the dialog window is full width and keeps its own height.
			introDlg.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, introDlg.getWindow().getAttributes().height);
			introDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		// A negative createdAt marks a book with no creation time, which is filled with the
		// current time.
		if (book.createdAt <0)
			book.createdAt = System.currentTimeMillis();
		LinearLayout layout = findViewById(R.id.layoutList);
		coverImage = findViewById(R.id.imgRightCoverBack);
		titleEdit = findViewById(R.id.editTitle);
		contentEdit = findViewById(R.id.editContent);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnChangeImage).setOnClickListener(this);

		findViewById(R.id.btnChangeTitle).setOnClickListener(this);
		findViewById(R.id.btnChangePaper).setOnClickListener(this);

		// The edits start from the book's saved title and creator lines; they are written back
		// only by btnChangeTitle.
		titleEdit.setText(book.dateLine);
		contentEdit.setText(book.periodLine);

		titleEdit.setSelected(false);

		titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				titleEdit.setHint(hasFocus? "":"제목을 입력하세요");
			}

		});

		contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				contentEdit.setHint(hasFocus? "":"만든이를 입력하세요");
			}

		});

		// Both fields share one filter, so any blocked char rejects the whole inserted text.
		titleEdit.setFilters(new InputFilter[] {emojiFilter });
		contentEdit.setFilters(new InputFilter[] {emojiFilter });

		ArrayList<ResourceInfo> coverInfos = LayoutStore.coverLayouts;

		(new ThemeCheckTask()).execute();
	}

	public InputFilter emojiFilter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// An empty source, as in a deletion, is let through unchanged.
			if (source.equals("")) { // for backspace
				return null;
			} 
			boolean ret = true;
			char c = 0;
			for (int i = 0; i < source.length(); i++) {
				c = source.charAt(i);
				// Chars from 0x2648 to 0x2653 are rejected as well as the table entries; the loop
				// stops at the first bad char so the log shows that char.
				if (c >= 0x2648 && c <= 0x2653)
					ret = false;

				for (int j = 0; j < blockedCodePoints.length; j++)
					if (c == blockedCodePoints[j])
						ret = false;
				if (!ret) {
					break;
				}
			}

			if (ret) return null;
			else {
				showMessage("이모티콘 문자는 사용하실수 없습니다.");
				Log.e("PhotoBookCover Activity", "invalid character ascii = " + (int)c);
				// Returning an empty string drops all of source, not just the bad char, while
				// returning null keeps it as typed.
				return "";
			} 
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if ( requestCode == selectImageRequest) {
				/* 사진을 선택했을 경우에만 여기에 들어온다. */
				PhotoInfo photo = (PhotoInfo)data.getSerializableExtra("SelFile");
				// Copies the picked photo's file, size, rotation, flip, scale, offset, crop and
				// matrix into a PageData for the cover slot.
				PageData photoData = new PageData();
				photoData.id = photo.timestamp;
				photoData.filePath = photo.path;
				photoData.rotation = photo.rotation;
				photoData.width = photo.width;
				photoData.height = photo.height;
				photoData.label = photo.name;
				photoData.flipped = photo.flipped;
				photoData.scaleX = photo.scaleX;
				photoData.scaleY = photo.scaleY;
				photoData.offsetX = photo.offsetX;
				photoData.offsetY = photo.offsetY;
				photoData.cropLeft = photo.cropLeft;
				photoData.cropRight = photo.cropRight;
				photoData.cropTop = photo.cropTop;
				photoData.cropBottom = photo.cropBottom;
				photoData.matrixValues = photo.matrix;

				BookPage coverPage = InstagramBookCurlActivity.pages.get(0);
				// The cover page keeps one photo at index 0: the old one is removed first, then
				// the new one is added.
				if (coverPage.pages.size() > 0) coverPage.pages.remove(0);
				coverPage.pages.add(photoData);
			
				// book.items index 0 is replaced too, so a later rebuild from the book keeps the
				// new cover photo.
				book.items.remove(0);
				book.items.insertElementAt(photoData, 0);

				loadingMessage = "커버사진 변경중입니다";
				// reload=false renders from the edited pages without rebuilding them, which would
				// repeat the work just done.
				new CoverRenderTask(false).execute();
			} else if (requestCode == printPaperRequest) {
				String paperId = data.getStringExtra("PrintPaper");
				// The paper id comes back as a string and is stored as an int in orientation.
				book.orientation = Integer.valueOf(paperId);
			}
		}
	}

	@Override
	public void onBackPressed() {
		Dialog confirmDialog = null;
		// The cancel target depends on where editing began: the cart for a cart item, otherwise
		// the theme menu with the cover size.
		if (fromCart) {
			confirmDialog = new LabeledConfirmDialog(this, 
					"편집을 취소하고\n장바구니로 이동하시겠습니까?", "예", "아니오");
			confirmDialog.show();
			confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (((LabeledConfirmDialog)dialog).confirmed) {
						Intent intent = new Intent(InstagramBookCoverActivity.this, CartActivity.class);
						startActivity(intent);
						finish();
						overridePendingTransition(0,0);
					}
				}
			});
		} else {
			confirmDialog = new LabeledConfirmDialog(this, 
					"편집을 취소하고\n메뉴로 이동하시겠습니까?", "예", "아니오");
			confirmDialog.show();
			confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (((LabeledConfirmDialog)dialog).confirmed) {
						Intent intent = new Intent(InstagramBookCoverActivity.this, InstagramBookThemeMainActivity.class);
						intent.putExtra("Cover", book.pageSize);
						startActivity(intent);
						finish();
						overridePendingTransition(0,0);
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			onBackPressed();
		} 
		else if(v.getId() == R.id.btnNext) {
			// Checks the applied title in the book, not the edit text, so a title typed but never
			// applied does not count.
			if(book.dateLine.equals("")) {
				OkMessageDialog dialog = new OkMessageDialog(this, "포토북 제목을 입력해 주십시오.");
				dialog.show();
			} else {
				Intent intent = new Intent(this, InstagramBookCurlActivity.class);
				intent.putExtra("instagrambook", book);
				intent.putExtra("FromCart", fromCart);
				startActivity(intent);
				finish();
				overridePendingTransition(0,0);
			}
		} else if(v.getId() == R.id.btnChangeTitle) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Both keyboards are hidden before validation so any message is not covered.
			imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);			
			imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
			// Allowed input: title of 1 to 25 chars and creator of up to 10; any failure leaves
			// the book unchanged.
			if (androidx.appcompat.widget.PrefsAndText.textLength(titleEdit) == 0) {
				showMessage("제목을 입력해 주세요.");
				return;
			}

			if (androidx.appcompat.widget.PrefsAndText.textLength(titleEdit) > 25) {
				showMessage("제목을 25자 이내로 입력해 주세요.");
				return;
			}

			if (androidx.appcompat.widget.PrefsAndText.textLength(contentEdit) > 10) {
				showMessage("만든이를 10자 이내로 입력해 주세요.");
				return;
			}

			book.dateLine = titleEdit.getText().toString();
			// An empty creator is stored as a single space rather than an empty string.
			book.periodLine = (androidx.appcompat.widget.PrefsAndText.textLength(contentEdit) == 0) ? " " : contentEdit.getText().toString();
			loadingMessage = "제목을 적용중입니다.";

			// reload=true rebuilds the pages so the new title is drawn on the cover.
			new CoverRenderTask(true).execute();
		} else if (v.getId() == R.id.btnChangeImage) {
			// The shared bookmark store is cleared before the picker opens.
			BookmarkStore.bookmarks.clear();
			Intent intent = new Intent(this, SelectMainActivity.class);
			intent.putExtra("IMG_COUNT", true);
			// The picker is asked for photos of at least 320 by 320.
			intent.putExtra("MIN_WIDTH", 320);
			intent.putExtra("MIN_HEIGHT", 320);
			startActivityForResult(intent, selectImageRequest);
		} else if (v.getId() == R.id.btnChangePaper) {
			Intent intent = new Intent(this, PhotoBookPrintPaperMainActivity.class);
			intent.putExtra("CoverSize", book.pageSize);
			// The current paper is sent as a string so the paper screen can show it as selected.
			intent.putExtra("PrintPaper", String.valueOf(book.orientation));
			startActivityForResult(intent, printPaperRequest);
		}
	}

	public class CoverRenderTask extends AsyncTask<Void, Void, Void> {
		public Bitmap coverBitmap = null;
		/**
		 * When true, doInBackground rebuilds InstagramBookCurlActivity.pages from the book before
		 * rendering.
		 */
		public boolean reload = true;
		public CoverRenderTask(boolean reload) {
			this.reload = reload;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (findViewById(R.id.txtLoading) != null) {
				TextView txt = findViewById(R.id.txtLoading);
				txt.setText(loadingMessage);
			}

			if (findViewById(R.id.layoutMain) != null) {
				findViewById(R.id.layoutMain).setVisibility(View.GONE);
			}
			if (findViewById(R.id.layoutLoading) != null) {
				findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}
			if (coverBitmap != null) {
				if (!coverBitmap.isRecycled()) coverBitmap.recycle();
				coverBitmap = null;
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			if (reload) {
				int coverSize = book.pageSize;
				InstagramBookCurlActivity.pages = book.buildPages(InstagramBookCoverActivity.this, false, fromCurl);
				// fromCurl only affects the first rebuild; later rebuilds pass false.
				fromCurl = false;
			}
			// Page 0 is the cover; the bitmap is made off the UI thread and shown in
			// onPostExecute.
			coverBitmap = PageRenderer.renderPage(InstagramBookCoverActivity.this, book, InstagramBookCurlActivity.pages.get(0));
			return null;
		}
		
		@Override
		public void onPostExecute(Void param) {
			super.onPostExecute(param);
			if (!isCancelled()) {
				if (coverBitmap != null) {
					// Only pageSize 1 gets a shadow frame around the cover, drawn for the theme in
					// bookTitle.
					if (book.pageSize == 1) {
						coverImage.setImageBitmap(PageRenderer.addShadowFrame(
								InstagramBookCoverActivity.this, coverBitmap, book.bookTitle));
					} else {
						coverImage.setImageBitmap(coverBitmap);
					}
				}

				if (findViewById(R.id.layoutMain) != null) {
					findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
				}
				if (findViewById(R.id.layoutLoading) != null) {
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				}

				// Clears the overlay once the cover is shown, the same as ThemeCheckTask does.
				loadingHandler.removeMessages(0);
			}
		}
	}

}
