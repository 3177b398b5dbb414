/*
 * Lets the user set up a photo calendar's cover (title, cover photo, theme and settings) and then
 * passes the calendar on to CalendarCurlActivity. onCreate reads the AppSettings from the intent
 * and ranks each CalendarConfig theme against the downloaded ones. It then either opens a download
 * dialog or fixes the calendar's year range and schedules the handler. The handler waits until the
 * cover ImageView has a height, then runs CoverLoadTask, which rebuilds the pages into the static
 * CalendarCurlActivity.pages and calendar.texts when isNewCover is set and draws page 0 as the
 * cover bitmap. The title, photo, theme and settings paths each change calendar and rerun the
 * task.
 */
package fenralix.app.calendar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

import app.catalog3.CalendarConfig;
import app.cart.CalendarThemeDb;
import app.upload.OkMessageDialog;
import app.model.AppSettings;
import app.model.BookmarkStore;
import app.model.CalendarTheme;
import app.model.DateStamp;
import app.model.PlacedImage;
import app.model.ItemInfo;
import app.model.OrderItem;
import app.model.TextItem;
import app.model.PageTemplate;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photobook.PhotoBookRegistry;
import theme.PageRenderer;
import app.calendar.theme.ThemeDownloadDialog;

public class CalendarCoverActivity extends FenralixBaseActivity implements View.OnClickListener {	
	public ImageView coverImage;
	public EditText titleEdit;
	public EditText contentEdit;
	/**
	 * These three codes tell onActivityResult which screen a result came from: theme list,
	 * settings or photo picker.
	 */
	public int themeRequestCode = 1;
	public int settingRequestCode = 2;
	public int photoRequestCode = 3;
	/**
	 * The calendar being edited. It is replaced wholesale when the settings screen returns, so
	 * don't keep references to the old object.
	 */
	public AppSettings calendar;
	public CalendarTheme selectedTheme = null;
	/**
	 * When true, the next CoverLoadTask rebuilds every page before drawing the cover. The task
	 * sets it back to false.
	 */
	public boolean isNewCover = true;
	public String loadingText = "포토달력 생성 중입니다";
	public static OrderItem orderItem;
	/**
	 * Polls every 100 ms until the cover view has been laid out with a non-zero height.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int h = coverImage.getHeight();
			if(h > 0) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)coverImage.getLayoutParams();
				// The measured height is written back into the layout params, so the view keeps
				// that height once the bitmap is set.
				params.height = h;
				coverImage.setLayoutParams(params);
				// Any queued poll is dropped so the load task starts only once per successful
				// measurement.
				handler.removeMessages(0);
				new CoverLoadTask(false).execute();
			}
			else {
				handler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendarcover);

		// The CALENDAR extra is required here, because it is dereferenced right below with no null
		// check.
		calendar = (AppSettings)getIntent().getSerializableExtra("CALENDAR");
		if(getIntent().getBooleanExtra("FROM_EDIT", false)) {
			isNewCover = false;
		}
		// A negative lastModified is replaced by the current time in milliseconds.
		if(calendar.lastModified < 0) {
			calendar.lastModified = System.currentTimeMillis();
		} 

		LinearLayout layoutList = findViewById(R.id.layoutList);
		coverImage = findViewById(R.id.imgRightCoverBack);
		titleEdit = findViewById(R.id.editTitle);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnChangeImage).setOnClickListener(this);
		findViewById(R.id.btnChangeTitle).setOnClickListener(this);
		findViewById(R.id.btnChangeAlbum).setOnClickListener(this);
		findViewById(R.id.btnSetting).setOnClickListener(this);
		
		titleEdit.setText(calendar.name);

		contentEdit = findViewById(R.id.editContent);
		
		TextView txtDetailTitle = findViewById(R.id.txtDetailTitle);
		txtDetailTitle.setText("포토달력 커버설정");
		findViewById(R.id.txtContent).setVisibility(View.GONE);
		findViewById(R.id.editContent).setVisibility(View.GONE);
		
		titleEdit.setSelected(false);
		titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) titleEdit.setHint("");
				else titleEdit.setHint("제목을 입력하세요");
			}
		});
		
		titleEdit.setFilters(new InputFilter[] { filter });
		
		selectedTheme = null;
        // A new CalendarConfig is built when any of the three shared lists is null or empty.
        if(CalendarConfig.dateStamps == null || CalendarConfig.dateStamps.size() < 1 ||
        		CalendarConfig.themeList == null || CalendarConfig.themeList.size() < 1 ||
				CalendarConfig.themes == null || CalendarConfig.themes.size() < 1)
        {
        	new CalendarConfig(this);
        }
        
		CalendarThemeDb themeDb = new CalendarThemeDb(this);
		themeDb.open();
		ArrayList<ItemInfo> downloadedThemes = themeDb.getThemesByType("mini");
		int status = 0;
		// sortOrder works as a download status. It is 0 when a downloaded theme with the same
		// package has a version at least theme.mode, 1 when theme.mode is newer, and 3 when no
		// downloaded theme matches. Only the theme whose package equals calendar.folder feeds
		// status.
		for(CalendarTheme theme : CalendarConfig.themes) {
			boolean exist = false;
			for(ItemInfo di : downloadedThemes) {
				if(theme.packageName.equals(di.thumbnail)) {
					// Example: theme.mode 3 against a stored version 2 gives sortOrder 1 and stops
					// the scan. With version 3 the result is 0, but the scan goes on, so a later
					// matching entry can still change it.
					if(theme.mode > di.version) {
						theme.sortOrder = 1;
						exist = true;
						break;
					}
					else {
						theme.sortOrder = 0;
						exist = true;
					}
				}
			}
			if(!exist) theme.sortOrder = 3;
			if(theme.packageName.equals(calendar.folder)) {
				status = theme.sortOrder;
				selectedTheme = theme;
			}
		}
		themeDb.dbHelper.close();
		
        // status 1 or 3 means the selected theme is missing or newer than the stored one. Loading
        // waits for the download dialog.
        if(status > 0) {
			final ThemeDownloadDialog downloadDlg = new ThemeDownloadDialog(CalendarCoverActivity.this, selectedTheme,
					selectedTheme.themeName + " 테마를 다운로드 합니다.");
            downloadDlg.show();
            downloadDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                	boolean downloaded = ((ThemeDownloadDialog)dialog).downloaded;
                	if(downloaded) {
                		// After a successful download, the calendar starts as a new cover does, at this
                		// month's stamp and its year range (the theme's files are of these months), and
                		// the normal delayed load begins.
                		for(DateStamp st : CalendarConfig.dateStamps) {
                			if(st.year == CalendarConfig.currentYear && st.month == CalendarConfig.currentMonth) {
                				calendar.currentYear = st.year;
                				calendar.defaultStep = st.month;
                				calendar.minYear = st.startYear;
                				calendar.maxYear = st.endYear;
                			}
                		}
        				handler.sendEmptyMessageDelayed(0, 100);
                	}
                	else {
                		// On a failed or cancelled download, the user goes back to the size
                		// selection screen with the photo selection cleared, as on back.
                		PhotoBookRegistry.selectedIds.clear();
            			
            			Intent intent = new Intent(CalendarCoverActivity.this, CalendarSelectLargeActivity.class);
            			intent.putExtra("cal_type", calendar.version);
            	        startActivity(intent);
            	        finish();
            			overridePendingTransition(0, 0);
                	}
                }
            });
        }
        else {
        	// A new cover starts at the current month's date stamp. The first match sets the
        	// starting month and the allowed year range.
        	if(isNewCover) {
            	for(int i = 0; i < CalendarConfig.dateStamps.size(); i++) {
            		DateStamp st = CalendarConfig.dateStamps.get(i);
            		if(st.year == CalendarConfig.currentYear && st.month == CalendarConfig.currentMonth) {
            			calendar.currentYear = st.year;
        				calendar.defaultStep = st.month;
        				calendar.minYear = st.startYear;
        				calendar.maxYear = st.endYear;
        				break;
            		}
            	}
        	}
            else {
            	// An edited calendar keeps its stored start month. Only the year range is
            	// refreshed from the stamp that matches it.
            	boolean bFound = false;
            	for(int i = 0; i < CalendarConfig.dateStamps.size(); i++) {
            		DateStamp st = CalendarConfig.dateStamps.get(i);
            		if(calendar.currentYear == st.year && calendar.defaultStep == st.month) {
        				calendar.minYear = st.startYear;
        				calendar.maxYear = st.endYear;
        				bFound = true;
            		}
            	}
            	// With no matching stamp, both bounds fall back to one fixed year.
            	if(!bFound) {
            		calendar.minYear = 2017;
            		calendar.maxYear = 2017;
            	}
            }

    		ImageView image = findViewById(R.id.imgLoading);
    		imagetarget.ImageViewTarget imgTarget = new imagetarget.ImageViewTarget(image);
    		imagerequest.ImageRequestManager.with(CalendarCoverActivity.this).
            	load(R.raw.loading_icon)
            .into(imgTarget);
    	
    		// The first load starts through the same height poll as after a download.
    		handler.sendEmptyMessageDelayed(0, 100);
        }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			if(requestCode == photoRequestCode) {
				// The picked photo replaces the first child of the cover page and the first entry
				// of calendar.pages, so the next cover render uses it. The pages are not rebuilt
				// unless isNewCover is still set.
				PlacedImage imageToChange = (PlacedImage)data.getSerializableExtra("SelFile");
				if(imageToChange != null) {
					TextItem firstPage = (PageTemplate)CalendarCurlActivity.pages.get(0);
					if(firstPage.children.size() > 0) firstPage.children.remove(0);
					firstPage.children.add(imageToChange);

					calendar.pages.remove(0);
					calendar.pages.insertElementAt(imageToChange, 0);
					
					loadingText = "커버사진 변경중입니다";
					new CoverLoadTask(false).execute();
				}
			}
			else if(requestCode == themeRequestCode) {
				String themeName = data.getStringExtra("themename");
				if(themeName != null && !themeName.equals("") &&
						!calendar.folder.equals(themeName)) {
					calendar.folder = themeName;
					if(!isNewCover) {
						// Before a rebuild, each live page's layout and images are copied into the
						// matching saved text, and its text and images are reset. This needs
						// calendar.texts to hold at least as many entries as
						// CalendarCurlActivity.pages.
						for(int i = 0; i < CalendarCurlActivity.pages.size(); i++) {
							TextItem page = (PageTemplate)CalendarCurlActivity.pages.get(i);
							TextItem buddyPage = calendar.texts.get(i);
							
							buddyPage.alignment = page.alignment;
							buddyPage.fontFamily = page.fontFamily;
							buddyPage.bold = page.bold;
							buddyPage.children = page.children;
							buddyPage.font = page.font;
							buddyPage.width = page.width;
							buddyPage.height = page.height;
							buddyPage.posX = page.posX;
							buddyPage.posY = page.posY;
							
							buddyPage.text = "";
							for(PlacedImage image : buddyPage.children) {
								image.reset();
							}
						}
					}
					isNewCover = true;
					loadingText = "디자인 변경 중입니다";
					new CoverLoadTask(false).execute();
				}
			}
			else if(requestCode == settingRequestCode) {

				AppSettings _calendar = (AppSettings)data.getSerializableExtra("CALENDAR");
				boolean bChangeOrder = data.getBooleanExtra("IS_CHANGE_ORDER", false);
				boolean bChangeMonth = data.getBooleanExtra("IS_CHANGE_MONTH", false);
				// A different theme folder in the returned calendar means every page must be
				// recreated from the new theme.
				boolean bReCreatePages = !_calendar.folder.equals(calendar.folder);

				calendar = _calendar;

				// On an order change, the live pages are not copied back into the saved texts.
				if(!isNewCover && !bChangeOrder) {
					for(int i = 0; i < CalendarCurlActivity.pages.size(); i++) {
						TextItem page = (PageTemplate)CalendarCurlActivity.pages.get(i);
						TextItem buddyPage = calendar.texts.get(i);
						
						buddyPage.alignment = page.alignment;
						buddyPage.fontFamily = page.fontFamily;
						buddyPage.bold = page.bold;
						buddyPage.children = page.children;
						buddyPage.width = page.width;
						buddyPage.height = page.height;
						buddyPage.posX = page.posX;
						buddyPage.posY = page.posY;
						
						if(bReCreatePages) {
							buddyPage.text = "";
							for(PlacedImage image : buddyPage.children) {
								image.reset();
							}
						}
					}
				}
				
				isNewCover = true;
				loadingText = "디자인 변경 중입니다";
				
				if(bChangeOrder || bReCreatePages) {
					for(PlacedImage photo : calendar.pages)
						photo.reset();
				}
				// Clearing texts makes CoverLoadTask take its fresh-layout branch, building all
				// pages again from minYear, maxYear, currentYear and defaultStep.
				if(bChangeMonth) {
					calendar.texts.clear();
				}
				
				new CoverLoadTask(false).execute();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		PhotoBookRegistry.selectedIds.clear();
		
		Intent intent = new Intent(CalendarCoverActivity.this, CalendarSelectLargeActivity.class);
		intent.putExtra("cal_type", calendar.version);
        startActivity(intent);
        finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		int request;
		// Leaving through the back button follows the same path as onBackPressed.
		if(v.getId() == R.id.btnBack) {
			PhotoBookRegistry.selectedIds.clear();
			
			intent = new Intent(CalendarCoverActivity.this, CalendarSelectLargeActivity.class);
			intent.putExtra("cal_type", calendar.version);
	        startActivity(intent);
	        finish();
			overridePendingTransition(0, 0);
			showDialog(7);
		}
		else if(v.getId() == R.id.btnNext) {
			// The title check reads calendar.name, which changes only when the change-title button
			// is used, not as the user types.
			if(calendar.name.equals("")) {
				new OkMessageDialog(CalendarCoverActivity.this, "포토달력 제목을 입력해 주십시오.").show();
	        	return;
			}

			((Button)findViewById(R.id.btnNext)).setEnabled(false);
			intent = new Intent(CalendarCoverActivity.this, CalendarCurlActivity.class);
			intent.putExtra("CALENDAR", calendar);
	        startActivity(intent);
	        finish();
			overridePendingTransition(0, 0);
		}
		else if(v.getId() == R.id.btnChangeImage) {
			BookmarkStore.bookmarks.clear();
			
			intent = new Intent(CalendarCoverActivity.this, CalPhotoSelectMainActivity.class);
			intent.putExtra("CALENDAR", calendar);
			intent.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
			intent.putExtra("TITLE", "커버 사진 선택");
			request = photoRequestCode;
			startActivityForResult(intent, request);
		}
		else if(v.getId() == R.id.btnChangeTitle) {
			// The keyboard is hidden and focus cleared before checking, which also brings back the
			// title hint.
			InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
			im.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
			titleEdit.clearFocus();
			
			if(androidx.appcompat.widget.PrefsAndText.textLength(titleEdit) == 0) {
				showMessage("제목을 입력해 주세요.");
				return;
			}
			// Titles longer than 25, as measured by PrefsAndText.textLength, are rejected, and the
			// cover is not redrawn.
			if(androidx.appcompat.widget.PrefsAndText.textLength(titleEdit) > 25) {
				showMessage("제목을 25자 이내로 입력해 주세요.");
				return;
			}

			calendar.name = titleEdit.getText().toString();
			loadingText = "제목을 적용중입니다.";
			new CoverLoadTask(false).execute();
		}
		else if(v.getId() == R.id.btnChangeAlbum) {
			intent = new Intent(CalendarCoverActivity.this, CalendarThemeMainActivity.class);
			intent.putExtra("themeName", calendar.folder);
			intent.putExtra("CoverType", calendar.version);
			request = themeRequestCode;
			startActivityForResult(intent, request);
		}
		else if(v.getId() == R.id.btnSetting) {
			intent = new Intent(CalendarCoverActivity.this, CalendarSettingActivity.class);
			intent.putExtra("CALENDAR", calendar);
			request = settingRequestCode;
			startActivityForResult(intent, request);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Rebuilds pages if needed and draws the cover off the UI thread. The loading layout, with
	 * loadingText, covers the main layout from onPreExecute until onPostExecute.
	 */
	public class CoverLoadTask extends AsyncTask<Void, Void, Void> {
		public Bitmap bitmap = null;
		
		public CoverLoadTask(boolean b) {
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			if(findViewById(R.id.txtLoading) != null) {
				((TextView)findViewById(R.id.txtLoading)).setText(loadingText);
			}
			if(findViewById(R.id.layoutMain) != null) {
				(findViewById(R.id.layoutMain)).setVisibility(View.GONE);
			}
			if(findViewById(R.id.layoutLoading) != null) {
				(findViewById(R.id.layoutLoading)).setVisibility(View.VISIBLE);
			}
			if(bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}

		@Override
		public Void doInBackground(Void... params) {
			if(isNewCover) {
				AppSettings cal = calendar;
				Vector newPages = new Vector<>();
				// When saved texts exist, each page is rebuilt from its text with the current
				// version and folder, so a theme or setting change is applied to the existing
				// layout.
				if(cal.texts.size() > 0) {
					for(int i = 0; i < cal.texts.size(); i++) {
						newPages.add(new PageTemplate(CalendarCoverActivity.this, cal.texts.get(i), cal.version, cal.folder));
					}
				}
				else {
					// first page, two pages for each of 15 months, then the last page
					TextItem firstPage = new PageTemplate(CalendarCoverActivity.this, 1, cal.version, cal.folder, cal.minYear, cal.maxYear);
					// cal.pages must hold at least 16 photos: index 0 for the cover and indexes 1
					// to 15 for the photo pages.
					firstPage.children.add(cal.pages.get(0));
					newPages.add(firstPage);
					cal.texts.add(firstPage.copy());
					int year = cal.currentYear;
					int month = cal.defaultStep;
					int photoIndex = 0;
					// Each pass adds a photo page (type 8) and a month page (type 9) for the same
					// year and month. The month rolls over after 12; for example, starting at
					// month 11 of year Y gives 11, 12, then month 1 of Y+1. Together with the
					// first and last pages this makes 32 pages and 32 saved copies.
					do {
						TextItem photoPage = new PageTemplate(CalendarCoverActivity.this, 8, true, cal.folder, cal.version, year, month);
						photoIndex++;
						photoPage.children.add(cal.pages.get(photoIndex));
						newPages.add(photoPage);
						cal.texts.add(photoPage.copy());
						TextItem monthPage = new PageTemplate(CalendarCoverActivity.this, 9, true, cal.folder, cal.version, year, month);
						newPages.add(monthPage);
						cal.texts.add(monthPage.copy());
						if(++month == 13) {
							year++;
							month = 1;
						}
					} while(photoIndex != 15);
					TextItem lastPage = new PageTemplate(CalendarCoverActivity.this, 3, cal.version, cal.folder, cal.minYear, cal.maxYear);
					newPages.add(lastPage);
					cal.texts.add(lastPage.copy());
				}
				// Replaces the shared page list read by CalendarCurlActivity. Page 0 drawn below
				// comes from this list.
				CalendarCurlActivity.pages = newPages;
				isNewCover = false;
			}

			bitmap = PageRenderer.drawCover(CalendarCoverActivity.this, 
					calendar, CalendarCurlActivity.pages.get(0));
			return null;
		}

		@Override
		public void onPostExecute(Void res) {
			super.onPostExecute(res);
			// A cancelled task leaves the loading layout showing.
			if(!isCancelled()) {
				if(bitmap != null && !bitmap.isRecycled())
					coverImage.setImageBitmap(bitmap);
				if(findViewById(R.id.layoutMain) != null) {
					findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
				}
				if(findViewById(R.id.layoutLoading) != null) {
					findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				}
				loadingHandler.removeMessages(0);
			}
		}
	}

	public int emojiCodePoints[] = {8265,8596,8597,8598,8599,8600,8601,8617,8986,8987,9193,9194,9195,9196,9200,9203,9643,9654,9664,9786,9827,9830,9824,9978,10006,10035,10036,10069,10133,10134,10135,10145,10160,10548,10549,11013,11014,11015,11035,12336,12951,55356,55357};
	
	/**
	 * Rejects the whole inserted text when any character falls in a fixed character range or
	 * equals an entry of emojiCodePoints. Returning "" drops the input; returning null keeps it as
	 * typed.
	 */
	public InputFilter filter = new InputFilter() {
	    @Override
	    public CharSequence filter(CharSequence source,
	            int start, int end, Spanned dest, int dstart, int dend) {
	        
	        // A deletion arrives as an empty source and is always let through.
	        if(source.equals("")){ // for backspace
	            return null;
	        }
	        boolean bCheck = true;
	        char invalidChar = 0;
	        // Once bCheck is false it stays false, so the loop stops at the first rejected
	        // character. For example, pasting two letters followed by a listed character drops all
	        // three.
	        for(int index = 0; index < source.length(); ++index) {
	            char checkChar = source.charAt(index);
	            if (checkChar >= 0x2648 && checkChar <= 0x2653) {
	                bCheck = false;
	            }
	            for(int i = 0; i < emojiCodePoints.length; i++) {
	                if (checkChar == emojiCodePoints[i]){
	                    bCheck = false;
	                }
	            }
	            if (!bCheck) {
	                invalidChar = checkChar;
	                break;
	            }
	        }

	        if (!bCheck) {
	        	showMessage("이모티콘 문자는 사용하실수 없습니다.");
	        	// The log shows the rejected char as its int value.
	        	Log.e("CalendarCover Activity", "invalid character ascii = " + (int)invalidChar);
	            return "";
	        }
	        return null;
	    }
	};
}
