/*
 * Drives the calendar page editor: it shows the shared static page list in a one-fling gallery,
 * keeps the toolbar in step with the selected page, and starts the photo, text, border, background
 * and theme editors for that page. onCreate reads the CALENDAR extra, wires every toolbar button
 * to onClick, and builds the adapter through LoadAdapterTask. Edits come back through
 * onActivityResult or dialog dismiss listeners, which change both pages and calendar and then run
 * RefreshTask to redraw. SaveCalendarTask renders the cover to a PNG and records the calendar in
 * the cart database.
 */
package fenralix.app.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.TextView;

import app.text.TextFormatter;

import app.cart.CartStore;
import calendarview.CalendarPageAdapter;
import theme.PageRenderer;
import app.calendar.theme.ThemePickerDialog;
import app.render.StoragePaths;
import app.background.ColorPickerDialog;
import app.background.TextGuideDialog;

import app.upload.CartMoveConfirmDialog;
import app.upload.LoadingDialog;

import app.model.AppSettings;
import app.model.BookmarkStore;
import app.model.PlacedImage;
import app.model.OrderItem;
import app.model.PageTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photobook.InputTextActivity;
import fenralix.app.photobook.PhotoBookPhotoEditActivity;
import fenralix.app.utils.OneFlingGallery;

public class CalendarCurlActivity extends FenralixBaseActivity implements
		OnClickListener, OnTouchListener{

	public OneFlingGallery gallery;
	/**
	 * Static and never assigned in onCreate, so it must already hold the page list when this
	 * activity starts; every handler indexes it with currentPage.
	 */
	public static Vector<PageTemplate> pages;
	public CalendarPageAdapter adapter;
	public AppSettings calendar = null;
	/**
	 * Index of the gallery item last selected; every toolbar action reads this page.
	 */
	public int currentPage = 0;
	public boolean preview = false;

	/**
	 * Cached in memory once the preference read finds the guide already seen, so the preference is
	 * not read again.
	 */
	public boolean showWriteTextHelp = true;
	/**
	 * Minimum image size for turning the background off; onCreate lowers it to 600 by 750 when
	 * calendar.version is 33.
	 */
	public int targetWidth = 1200;
	public int targetHeight = 900;

	/**
	 * Last font chosen on a non-cover page; startTextInput offers it in place of the page's
	 * default font.
	 */
	public String defaultFont = "nanumgothic";
	/**
	 * Starts as calendar.folder and is replaced by the theme dialog's currentPath, so the next
	 * theme dialog opens where the last one ended.
	 */
	public String calendarTitle = "";

	/**
	 * Created as a field on the UI thread, so handleMessage runs there and can touch views even
	 * when it is triggered by gallery selection.
	 */
	public Handler pageTitleHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			updateButtonStates(CalendarCurlActivity.this);

			TextView tv1 = findViewById(R.id.txtLeftPageTitle);
			TextView tv2 = findViewById(R.id.txtRightPageTitle);
			if(tv1 != null && tv2 != null){
				tv1.setVisibility(View.VISIBLE);
				tv2.setVisibility(View.GONE);
				String newTitle = "";
				// Color 1 is titled as the cover, 8 and 9 as the front and back of month
				// page.height, and 3 as the yearly calendar.
				PageTemplate page = pages.get(currentPage);
				switch(page.color){
				case 1:
					newTitle = "커버";
					break;
				case 8:
					newTitle = page.height+ "월 앞면";
					break;
				case 3:
					newTitle = "연간달력";
					break;
				case 9:
					newTitle = page.height+ "월 뒷면";
					break;
				default:
					// Any other color returns without calling setText, so the previous title stays
					// on screen.
					return;
				}
				tv1.setText(newTitle);
			}
		};


	};

	/**
	 * Static, taking the activity explicitly; later blocks deliberately override earlier ones.
	 * Example: a color 3 page with bold false first has background design disabled, stays disabled
	 * at the bold check, then is re-enabled by the final color 3 block.
	 */
	public static void updateButtonStates(CalendarCurlActivity act){
		// Skipped while finishing, because the toolbar views may already be gone.
		if(act.isFinishing())
			return;
		try{
		PageTemplate page = pages.get(act.currentPage);
		if(page != null){
			// bold false means the background is off: border and background design are disabled
			// and the background button is labelled OFF.
			if(!page.bold){
				act.findViewById(R.id.btnSetBorder).setEnabled(false);
				((TextView)act.findViewById(R.id.btnSetBorder)).setTextColor(Color.parseColor("#dddddd"));

				((TextView)act.findViewById(R.id.btnSetBackground)).setText("배경 OFF");

				act.findViewById(R.id.btnSetBackgroundDesign).setEnabled(false);
				((TextView)act.findViewById(R.id.btnSetBackgroundDesign)).setTextColor(Color.parseColor("#dddddd"));

			}
		else{
			act.findViewById(R.id.btnSetBorder).setEnabled(true);
			((TextView)act.findViewById(R.id.btnSetBorder)).setTextColor(Color.parseColor("#ff000000"));
			((TextView)act.findViewById(R.id.btnSetBackground)).setText("배경 ON");
		}
			// Cover, month-back and yearly pages never allow the background toggle or a border,
			// whatever bold says; the label is forced to ON.
			if(page.color == 1 || page.color == 9|| page.color == 3){

				((TextView)act.findViewById(R.id.btnSetBackground)).setEnabled(false);
				((TextView)act.findViewById(R.id.btnSetBackground)).setTextColor(Color.parseColor("#dddddd"));
				((TextView)act.findViewById(R.id.btnSetBackground)).setText("배경 ON");

				act.findViewById(R.id.btnSetBorder).setEnabled(false);
				((TextView)act.findViewById(R.id.btnSetBorder)).setTextColor(Color.parseColor("#dddddd"));
			}
			else{
				act.findViewById(R.id.btnSetBackground).setEnabled(true);
				((TextView)act.findViewById(R.id.btnSetBackground)).setTextColor(Color.parseColor("#ff000000"));
			}

			// && binds before ||, so text is allowed when the page has text frames and its
			// background is on, or on the cover regardless.
			if(page.textFrames.size() > 0 && page.bold || page.color == 1){
				act.findViewById(R.id.btnWriteText).setEnabled(true);
				((TextView)act.findViewById(R.id.btnWriteText)).setTextColor(Color.parseColor("#ff000000"));
			}else{
				act.findViewById(R.id.btnWriteText).setEnabled(false);
				((TextView)act.findViewById(R.id.btnWriteText)).setTextColor(Color.parseColor("#dddddd"));
			}


			// Photo change, edit and management are only offered on the cover and month-front
			// pages.
			if(page.color == 1 || page.color == 8){
				act.findViewById(R.id.btnChangeImage).setEnabled(true);
				((TextView)act.findViewById(R.id.btnChangeImage)).setTextColor(Color.parseColor("#ff000000"));

				act.findViewById(R.id.btnEditImage).setEnabled(true);
				((TextView)act.findViewById(R.id.btnEditImage)).setTextColor(Color.parseColor("#ff000000"));
				act.findViewById(R.id.btnManagePhoto).setEnabled(true);
				((TextView)act.findViewById(R.id.btnManagePhoto)).setTextColor(Color.parseColor("#ff000000"));
			}else{
				act.findViewById(R.id.btnChangeImage).setEnabled(false);
				((TextView)act.findViewById(R.id.btnChangeImage)).setTextColor(Color.parseColor("#dddddd"));

				act.findViewById(R.id.btnEditImage).setEnabled(false);
				((TextView)act.findViewById(R.id.btnEditImage)).setTextColor(Color.parseColor("#dddddd"));
				act.findViewById(R.id.btnManagePhoto).setEnabled(false);
				((TextView)act.findViewById(R.id.btnManagePhoto)).setTextColor(Color.parseColor("#dddddd"));
			}

			if(page.color != 1 && page.bold){
				act.findViewById(R.id.btnSetBackgroundDesign).setEnabled(true);
				((TextView)act.findViewById(R.id.btnSetBackgroundDesign)).setTextColor(Color.parseColor("#ff000000"));
			}
			else{
				act.findViewById(R.id.btnSetBackgroundDesign).setEnabled(false);
				((TextView)act.findViewById(R.id.btnSetBackgroundDesign)).setTextColor(Color.parseColor("#dddddd"));
			}


			if(page.color == 3){
				act.findViewById(R.id.btnSetBackgroundDesign).setEnabled(true);
				((TextView)act.findViewById(R.id.btnSetBackgroundDesign)).setTextColor(Color.parseColor("#ff000000"));
			}
	}
		}catch(NullPointerException e){
			// A missing view or page only logs the trace and leaves the toolbar as it was.
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendaredit);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The CALENDAR extra is required; a missing one fails on the next line when folder is
		// read.
		calendar = (AppSettings) getIntent().getSerializableExtra("CALENDAR");
		calendarTitle = calendar.folder;
		if(calendar.version == 33){
			targetWidth = 600;
			targetHeight = 750;
		}

		preview = getIntent().getBooleanExtra("PREVIEW", false);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnChangeImage).setOnClickListener(this);
		findViewById(R.id.btnEditImage).setOnClickListener(this);
		findViewById(R.id.btnManagePhoto).setOnClickListener(this);
		findViewById(R.id.btnSetBackground).setOnClickListener(this);
		findViewById(R.id.btnSetBorder).setOnClickListener(this);
		findViewById(R.id.btnWriteText).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);

		findViewById(R.id.btnSetBackgroundDesign).setOnClickListener(this);

		gallery = findViewById(R.id.gallery);
		gallery.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// currentPage must be updated before the message is sent, because the handler
				// reads it to pick the title and button states.
				currentPage = arg2;

				pageTitleHandler.sendEmptyMessage(0);

				gallery.clearDisappearingChildren();
				gallery.clearAnimation();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		// Gallery drawing caches are kept on for smoother page flips.
		gallery.setAlwaysDrawnWithCacheEnabled(true);

		// The adapter is built only after this task finishes, so onClick must not run before the
		// gallery has items.
		new LoadAdapterTask().execute();
	}

	@Override
	public void onBackPressed() {
		Intent intent;
		// Preview mode returns to the large selection screen; editing returns to the cover screen
		// with the current calendar and the FROM_EDIT flag. btnBack in onClick repeats this
		// routing.
		if(preview)
			intent = new Intent(this, CalendarSelectLargeActivity.class);
			else{
				intent = new Intent(this, CalendarCoverActivity.class);
				intent.putExtra("CALENDAR", calendar);
				intent.putExtra("FROM_EDIT", true);
			}
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
	}

	/**
	 * Shows an uncancelable loading dialog and builds the adapter in onPostExecute on the UI
	 * thread; the background step does no loading.
	 */
	public class LoadAdapterTask extends AsyncTask<Void, Void, Void>{
		public LoadingDialog progressDialog = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			progressDialog = new LoadingDialog(CalendarCurlActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			adapter = new CalendarPageAdapter(CalendarCurlActivity.this, calendar);
			gallery.setAdapter(adapter);

			updateButtonStates(CalendarCurlActivity.this);

			try{
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}catch(IllegalArgumentException e){
			}
		}

		@Override
		public Void doInBackground(Void... arg0) {
			if(progressDialog != null){
				Vector<PageTemplate> allPages = pages;
			}
			return null;
		}

	}

	/**
	 * Redraws after an edit: the model is already changed by the caller, so only
	 * notifyDataSetChanged and a toolbar update run, wrapped in a loading dialog.
	 */
	public class RefreshTask extends AsyncTask<Void, Void, Void>{
		public LoadingDialog progressDialog = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			progressDialog = new LoadingDialog(CalendarCurlActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			adapter.notifyDataSetChanged();

			updateButtonStates(CalendarCurlActivity.this);

			if(progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		public Void doInBackground(Void... arg0) {

			return null;
		}

	}

	@Override
	public boolean onTouch(View v, android.view.MotionEvent event) {

		return false;
	}


	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// The write-text button is disabled and tinted when InputTextActivity starts, so it is
		// restored here for every result, including cancel.
		if (requestCode == 19) {
			((Button) findViewById(R.id.btnWriteText))
					.setTextColor(Color.parseColor("#000000"));
			((Button) findViewById(R.id.btnWriteText)).setClickable(true);
		}

		if (resultCode == RESULT_OK) {


			// Walks pages in order, advancing currentIndex only for pages that hold a photo, and
			// replaces a page's first photo only when its timestamp differs from the reordered
			// calendar entry at that position; matches are left untouched.
			if(requestCode == 11) { // change order
				try{
					calendar = (AppSettings) data.getSerializableExtra("REORDER_PHOTOBOOK");
					int currentIndex = 0;
					for(int i = 0; i < pages.size(); i++) {
						PageTemplate page = pages.get(i);
						if(page.children.size() != 0) {
							if(Long.valueOf(calendar.pages.get(currentIndex).timestamp).equals(page.children.get(0).timestamp)){

							}else{
								calendar.pages.get(currentIndex).reset();
								page.children.remove(0);
								page.children.add(0, calendar.pages.get(currentIndex));
							}
							currentIndex++;
						}
					}
					adapter.notifyDataSetChanged();
				}catch(NullPointerException e){
					e.printStackTrace();
				}
			}else if (requestCode == 15) { // change

				PlacedImage item = (PlacedImage)data.getSerializableExtra("SelFile");
				if(item != null){
					PageTemplate newPage = pages.get(currentPage);
					if(newPage.children.size() > 0)
						newPage.children.remove(0);
					newPage.children.add(0, item);
					// Maps a gallery page to its calendar photo slot: pages 0 and 1 map to
					// themselves; above that, (page-1)/2+1 gives page 2 to 1, pages 3 and 4 to 2,
					// pages 5 and 6 to 3.
					int index = currentPage;
					if(currentPage > 1)
						index = (currentPage-1)/2+1;
					calendar.pages.remove(index);
					calendar.pages.insertElementAt(item, index);
					new RefreshTask().execute();
				}
			}else if (requestCode == 17) { // edit
				PlacedImage item = (PlacedImage)data.getSerializableExtra("BOOK_FILE");
				if(item != null){
					PageTemplate newPage = pages.get(currentPage);
					// Unlike the change branch, this assumes the page already has a photo; edit is
					// only offered when children is not empty.
					newPage.children.remove(0);
					newPage.children.add(0, item);
					int index = currentPage;
					if(currentPage > 1)
						index = (currentPage-1)/2+1;
					calendar.pages.remove(index);
					calendar.pages.insertElementAt(item, index);
					new RefreshTask().execute();
				}

			}
			else if(requestCode == 19){
				//글 쓰기
				PageTemplate newPage = pages.get(currentPage);
				// The cover stores its text and font on calendar; other pages store the returned
				// title in fontFamily and the font in font.
				if(newPage.color == 1){
					calendar.name = data.getStringExtra("title");
					calendar.fontName = data.getStringExtra("font");
				}else{
					newPage.fontFamily = data.getStringExtra("title");
					newPage.font = data.getStringExtra("font");
				}
				// Taken from the page after the update, so on the cover this is the page's own
				// font, not the one just returned.
				defaultFont = newPage.font;
				new RefreshTask().execute();
			}

		}


		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Renders the cover PNG, updates the cart tables and saves the calendar, all in
	 * doInBackground; onPostExecute then confirms.
	 */
	public class SaveCalendarTask extends AsyncTask<Void, Void, Void>{
		public final CalendarCurlActivity activity = CalendarCurlActivity.this;
		public LoadingDialog progressDialog = null;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if(progressDialog != null)
				progressDialog.dismiss();
			progressDialog = new LoadingDialog(CalendarCurlActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			if(progressDialog != null && progressDialog.isShowing()){
				try{
					progressDialog.dismiss();
					progressDialog = null;
				}catch(IllegalArgumentException e){
				}
			}

			// The confirmation and its CartRedirectListener only appear if the task was not
			// cancelled.
			if(!this.isCancelled()){
				Dialog dialog = new CartMoveConfirmDialog(CalendarCurlActivity.this, "장바구니에 저장이 완료되었습니다");
				dialog.show();
				dialog.setOnDismissListener(new CartRedirectListener(this));
			}
		}

		@Override
		public Void doInBackground(Void... arg0) {

		try{
			// The cover is drawn from page 0 and written as PNG named by calendar.lastModified
			// under StoragePaths.photobookPath; any failure is logged and the cart update still
			// runs.
			Bitmap bitmap = PageRenderer.drawCover(CalendarCurlActivity.this, calendar, pages.get(0));

			FileOutputStream fos;
			File writeFile = new File(String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(calendar.lastModified)));
			fos = new FileOutputStream(writeFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			bitmap.recycle();
			fos.flush();
			fos.close();
		}catch(Exception e){
			e.printStackTrace();
		}

		CartStore cart = new CartStore(CalendarCurlActivity.this);
		cart.open();

		OrderItem item = CalendarCoverActivity.orderItem;
		AppSettings order = CalendarCurlActivity.this.calendar;

		// Marks this calendar's CALENDAR row with status 0, keyed by lastModified.
		cart.db.execSQL("update CALENDAR set status = 0 where idx = " + order.lastModified);

		Cursor c = cart.db.query("CART_INFO", new String[]{"idx"}, "type = 4 and photobookidx = " +  order.lastModified, null, null, null, null);
		// No type 4 cart row for this calendar yet: a new row is inserted with printsize, count
		// and type filled by TextFormatter.putInts and photobookidx set to lastModified.
		if(c == null || c.getCount() < 1){
			ContentValues cv = new ContentValues();
			TextFormatter.putInts(order.version, cv, "printsize", 1, "count", 4, "type");
			cv.put("photobookidx", order.lastModified);
			cart.db.insert("CART_INFO", null, cv);
		}else{
			ContentValues cv = new ContentValues();
			// An existing row gets its upload fields from the sanitized order item, but only where
			// upload_status is above 1.
			item = app.render.PageRenderer.sanitizeSettings(CalendarCurlActivity.this, item);
			cv.put("upload_status", item.uploadStatus);
			cv.put("basket_no", item.nameText);
			cv.put("server_no", item.phoneText);
			cv.put("url_path", item.addressText);
			cart.db.update("CART_INFO", cv, "upload_status > 1 and photobookidx="+order.lastModified, null);
		}

		cart.saveCalendar(order);

		cart.dbHelper.close();
		if(preview){
			Intent intent = new Intent(CalendarCurlActivity.this, CartActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		}

		return null;
	}

	}
	@Override
	public Dialog onCreateDialog(int id){
		AlertDialog d;
		switch(id){
		// Builds the exit confirmation: yes opens the home screen and finishes; no just cancels
		// the dialog.
		case 7:
			d = new AlertDialog.Builder(CalendarCurlActivity.this)
			.setMessage("포토북 편집을 종료하시겠습니까?")
			.setCancelable(false)
			.setPositiveButton("예", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					Intent intent = new Intent(CalendarCurlActivity.this, MainHomeActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
				}
			})
			.setNegativeButton("아니오", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					dialog.cancel();
				}
			}).create();
			return d;

		default:
			return null;
		}
	}
	/**
	 * Opens InputTextActivity with request code 19, whose result is handled in onActivityResult,
	 * after tinting the write button to show it is busy.
	 */
	public final void startTextInput() {
		PageTemplate newPage = pages.get(currentPage);
		String defaultStrFont = newPage.font;
		((Button) findViewById(R.id.btnWriteText)).setTextColor(Color
				.parseColor("#ff2d55"));
		Intent intent = new Intent(CalendarCurlActivity.this,
				InputTextActivity.class);
		if(newPage.color == 1){
			intent.putExtra("strText", calendar.name);
			defaultStrFont = calendar.fontName;
		}else{
			intent.putExtra("strText", newPage.fontFamily);

			// A page still on the default nanumgothic font is offered the last font chosen
			// elsewhere, so one font choice carries over to later pages.
			if(newPage.font.equals("nanumgothic")){
				if(!defaultFont.equals("nanumgothic")){
					defaultStrFont = defaultFont;
				}
			}
		}

		intent.putExtra("strFont", defaultStrFont);
		// maxsize 25 is passed as the text length limit to InputTextActivity.
		intent.putExtra("maxsize", 25);
		startActivityForResult(intent, 19);
	}
	@Override
	public void onClick(View v){
		// Read before the switch, so every button acts on the page showing when it was pressed.
		PageTemplate page = pages.get(currentPage);
		Intent i;
		Dialog dialog;
		switch(v.getId()){
		case R.id.btnBack:
			if(preview)
				i = new Intent(this, CalendarSelectLargeActivity.class);
			else{
				i = new Intent(this, CalendarCoverActivity.class);
				i.putExtra("CALENDAR", calendar);
				i.putExtra("FROM_EDIT", true);
			}
			startActivity(i);
			finish();

			overridePendingTransition(0, 0);
			break;
		case R.id.btnGoNextPage:
			// The explicit end checks show a message; the following range checks then never fail.
			if(currentPage == pages.size()-1){
				showMessage("마지막 페이지 입니다");
				return;
			}
			if (currentPage < pages.size()-1) {
				gallery.setSelection(currentPage+1);
			}
			break;
		case R.id.btnGoPrevPage:
			if(currentPage == 0){
				showMessage("첫 페이지 입니다");
				return;
			}
			if (currentPage > 0) {
				gallery.setSelection(currentPage-1);
			}
			break;
		case R.id.btnSave:
			if(preview){
				i = new Intent(this, CartActivity.class);
				startActivity(i);
				finish();
				overridePendingTransition(0, 0);
			}
			else
				new SaveCalendarTask().execute();
			break;
		case R.id.btnChangeImage:
			String title = "";

			if(page.color == 1)
				title = "커버 사진 선택";
			else if(page.color == 8){
				title = page.height+"월 사진 선택";
			}
			else{
				title = "내지 사진 선택";
			}
			// Bookmarks are cleared so the photo picker starts with no selection.
			BookmarkStore.bookmarks.clear();
			i= new Intent(this, CalPhotoSelectMainActivity.class);
			i.putExtra("CALENDAR", calendar);
			i.putExtra("CHANGE_PHOTOBOOK_PHOTO" , true);
			i.putExtra("TITLE", title);
			i.putExtra("hasborder", page.bold);
			// The intent is always built but only started when the page already has a photo to
			// replace.
			if(page.children.size() > 0)
				startActivityForResult(i, 15);
			break;
		case R.id.btnEditImage:
			title = "";

			if(page.color == 1)
				title = "커버 사진 편집";
			else if(page.color == 8){
				title = page.height+"월 사진 편집";
			}
			else{
				title = "내지 사진 편집";
			}

			// Passes the first image frame's position and size so the editor crops to it;
			// IMAGE_MODE is 0 with the background on and 1 with it off.
			if(page.children.size() > 0 && page.imageFrames.size() > 0){
				i = new Intent(this, PhotoBookPhotoEditActivity.class);
				i.putExtra("BOOK_FILE", page.children.get(0));
				i.putExtra("FRAME_LEFT", page.imageFrames.get(0).posX);
				i.putExtra("FRAME_TOP", page.imageFrames.get(0).posY);
				i.putExtra("FRAME_WIDTH", page.imageFrames.get(0).width);
				i.putExtra("FRAME_HEIGHT", page.imageFrames.get(0).height);
				i.putExtra("IMAGE_MODE", page.bold ? 0 : 1);
				i.putExtra("TITLE", title);
				startActivityForResult(i, 17);
			}
			break;
		case R.id.btnManagePhoto:
			i = new Intent(this, CalendarPhotoManageActivity.class);
			i.putExtra("CALENDAR", calendar);
			startActivityForResult(i, 11);
			break;
		// The button stays unclickable until onActivityResult sees request code 19.
		case R.id.btnWriteText:
			((Button)findViewById(R.id.btnWriteText)).setTextColor(Color.parseColor("#ff2d55"));
			((Button)findViewById(R.id.btnWriteText)).setClickable(false);

			if(showWriteTextHelp){
				// The guide is shown while the HELP_WRITETEXT1 preference is true; text input
				// starts only after it is dismissed.
				SharedPreferences preferences = getSharedPreferences("fenralix_photo",
						MODE_PRIVATE);

				showWriteTextHelp = preferences.getBoolean("HELP_WRITETEXT1", true);

				if(showWriteTextHelp){
					dialog = new TextGuideDialog(this);
					dialog.show();

					dialog.setOnDismissListener(new OnDismissListener() {

						public void onDismiss(DialogInterface d) {

							showWriteTextHelp = false;

							startTextInput();
						}
					});
				} else {
					startTextInput();
				}
			}else
				startTextInput();
			break;
			// Turning the background off is refused when any photo is too small: the shorter side
			// is checked against targetWidth and the longer against targetHeight. Example with
			// 1200 by 900: a 1000 by 1600 photo gives 1000 < 1200, so it is too small.
			case R.id.btnSetBackground:
				boolean isSmall = false;
				for(int j = 0; j < page.children.size(); j++){
					PlacedImage imageItem = page.children.get(j);
					if(page.bold){
						imageItem.loadImageSize();
						int iw = imageItem.width>imageItem.height ? imageItem.height : imageItem.width;
						int ih = imageItem.width>imageItem.height ? imageItem.width : imageItem.height;
						if( iw < targetWidth
								|| ih < targetHeight){
							isSmall = true;
							// The low-resolution message only appears for a single-photo page;
							// with several photos the toggle is refused silently.
							if(page.children.size() == 1){
								showMessage("사진 해상도가 낮아 \n 배경OFF를 설정할수 없습니다.");
							}
							break;
						}
					}
				}
				if(isSmall){
					return;
				}
				if(page.bold){
					page.bold = false;
				}else
					page.bold = true;

				// The layout is reloaded for the new background state, and each photo is reset so
				// it is placed again in the new frames.
				page.loadLayout();

				for(PlacedImage item : page.children){
					item.reset();
				}

				new RefreshTask().execute();

				break;
			case R.id.btnSetBorder:
				// The color picker is anchored bottom right, raised 40dp and moved 60dp in from
				// the edge.
				dialog = new ColorPickerDialog(this);
				Window dialogWindow = dialog.getWindow();
				dialogWindow.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
				WindowManager.LayoutParams lp = dialogWindow
						.getAttributes();
				lp.y = app.render.PageRenderer.dpToPx(this, 40.0f); // 위치조정
				lp.x = app.render.PageRenderer.dpToPx(this, 60.0f); // 위치조정
				dialogWindow.setAttributes(lp);
				((Button) findViewById(R.id.btnSetBorder))
						.setTextColor(Color.parseColor("#ff2d55"));
				dialog.show();
				dialog.setOnDismissListener(new OnDismissListener() {

					public void onDismiss(DialogInterface d) {
						((Button) findViewById(R.id.btnSetBorder))
								.setTextColor(Color.parseColor("#000000"));
						ColorPickerDialog colorDialog = (ColorPickerDialog) d;

						// A selectedColor of -1 means nothing was picked; 100 is stored as
						// alignment -1, and any other value is stored as it is.
						if(colorDialog.selectedColor > -1){
							PageTemplate newPage = pages.get(currentPage);
							if (colorDialog.selectedColor == 100) {
								newPage.alignment = -1;
							} else {
								newPage.alignment = colorDialog.selectedColor;
							}

							new RefreshTask().execute();
						}
					}
				});
			break;
		case R.id.btnSetBackgroundDesign:
			((Button)findViewById(R.id.btnSetBackgroundDesign)).setTextColor(Color.parseColor("#ff2d55"));
			// The theme picker gets the current page and calendarTitle; its result is applied when
			// it is dismissed.
			dialog = new ThemePickerDialog(this, page, calendarTitle);
			dialogWindow = dialog.getWindow();
			dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER);
			lp = dialogWindow.getAttributes();

			lp.y = app.render.PageRenderer.dpToPx(this, 40.0f); // 위치조정

			dialogWindow.setAttributes(lp);

			dialog.show();

			dialog.setOnDismissListener(new OnDismissListener() {

				public void onDismiss(DialogInterface d) {
					((Button)findViewById(R.id.btnSetBackgroundDesign)).setTextColor(Color.parseColor("#000000"));
					ThemePickerDialog themeDialog = (ThemePickerDialog) d;
					PageTemplate newPage = pages.get(currentPage);

						// An empty selectedPath means no theme was chosen, so nothing changes.
						if (!themeDialog.selectedPath.equals("")) {
							try {
								if(themeDialog.applyToAll){
									// Apply-to-all starts at index 1, so page 0 keeps its own
									// theme.
									for(int pi = 1; pi < pages.size(); pi++){
										pages.get(pi).text = themeDialog.selectedPath;
									}
									new RefreshTask().execute();
								}else{
									newPage.text = themeDialog.selectedPath;
									new RefreshTask().execute();
								}
								calendarTitle = themeDialog.currentPath;
							} catch (RuntimeException e){

							}
						}
					}
			});

			break;
		}
	}

	/**
	 * These lifecycle hooks add nothing beyond the base activity's behavior.
	 */
	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}





}
