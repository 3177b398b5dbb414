/*
 * Lets the user adjust a photo calendar's settings (theme, start month, photo order, page count
 * and font) and returns the edited AppSettings to the caller. onCreate takes the calendar from the
 * intent, copies its values into pending fields and fills the labels. Each button opens a picker
 * that changes only those fields and calls refreshLabels. onStart scans the device's images into
 * the shared PhotoBookRegistry while its usage list is empty, so that saving can look up each
 * photo's date when reordering. After a confirmation, Save writes the start month, layout years
 * and font into the calendar, re-sorts its photos if asked, and returns it with flags saying
 * whether the order or the start month changed.
 */
package fenralix.app.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import app.text.TextFormatter;

import app.model.AppSettings;
import app.model.CalendarTheme;
import app.model.DateStamp;
import app.model.PlacedImage;
import app.model.Settings;
import app.model.TextItem;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.ConfirmDialog;
import app.upload.FontSelectDialog;
import app.upload.LoadingDialog;

import app.background.PageCountDialog;

import app.cart.FontDb;

import app.catalog3.CalendarConfig;
import app.catalog3.SystemFontLoader;

import util.ContentValuesHelper;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import fenralix.app.photobook.PhotoBookRegistry;
import fenralix.app.photobook.PhotoSelectMainActivity;

public class CalendarSettingActivity extends FenralixBaseActivity implements View.OnClickListener {

	public int coverType;
	public int photoBookId;
	public AppSettings photoBook = null;
	/**
	 * Request code passed to the theme picker and checked again in onActivityResult.
	 */
	public int themeRequestCode = 1;
	/**
	 * Index of the chosen order option: 0 keeps the current order, 1 sorts by date taken ascending
	 * and 2 sorts descending. Save treats any value above 0 as a change.
	 */
	public int photoOrder = 0;
	/**
	 * This initial value is replaced in onCreate by photoBook.orientation, which is 16 for a newly
	 * created calendar.
	 */
	public int pageCount = 12 + 12;
	public int takenYear;
	public int takenMonth;
	/**
	 * layoutType and layoutStyle take startYear and endYear from the chosen DateStamp. Save stores
	 * them in photoBook.minYear and maxYear.
	 */
	public int layoutType;
	public int layoutStyle;
	public Settings selectedFont;
	public String themeName = "";
	public TextView photoOrderText;
	public TextView takenDateText;
	public TextView fontNameText;
	public ArrayList<Settings> fontList = new ArrayList<>();
	/**
	 * Stays null until FontListLoadTask has run. The font button uses it as the flag that tells it
	 * whether fonts still need loading.
	 */
	public ArrayList<Settings> loadedFonts = null;
	public Cursor imageCursor = null;
	public int photoCount;
	public LinearLayout photoOrderButton, takenDateButton, fontButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photobooksetting);

		// The calendar comes from the CALENDAR extra if there is one. Otherwise a fresh one is
		// built only when no PB_ID is given. The lines below read photoBook, so one of these two
		// cases must apply.
		photoBookId = getIntent().getIntExtra("PB_ID", -1);
		getIntent().getBooleanExtra("fromcart", false);
		if (getIntent().getSerializableExtra("CALENDAR") != null) {
			photoBook = (AppSettings) getIntent().getSerializableExtra("CALENDAR");
		} else {
			if (photoBookId == -1) {
				photoBook = new AppSettings();
				// coverType is still 0 at this point, so a missing COVER_TYPE extra leaves version
				// at 0.
				photoBook.version = getIntent().getIntExtra("COVER_TYPE", coverType);
				photoBook.orientation = 16;
				photoBook.currentYear = CalendarConfig.defaultYear;
				photoBook.defaultStep = CalendarConfig.defaultMonth;
			}
		}

		TextView detailTitle = findViewById(R.id.txtDetailTitle);
		detailTitle.setText("포토달력 설정");

		TextView takenDateLabel = findViewById(R.id.txtTakenDateLabel);
		takenDateLabel.setText("시작월 설정");

		// Falls back to the calendar's own version when the intent has no COVER_TYPE. A value of
		// 11 selects the cover theme list below.
		coverType = getIntent().getIntExtra("COVER_TYPE", photoBook.version);
		photoOrder = 0;
		takenYear = photoBook.currentYear;
		takenMonth = photoBook.defaultStep;
		layoutType = photoBook.minYear;
		layoutStyle = photoBook.maxYear;
		// Every pending field starts from the calendar's stored values, so Save can detect changes
		// by comparing against photoBook.
		pageCount = photoBook.orientation;

		LinearLayout layoutList = findViewById(R.id.layoutList);
		photoOrderButton = findViewById(R.id.btnSetPhotoOrder);
		takenDateButton = findViewById(R.id.btnSetTakenDate);
		fontButton = findViewById(R.id.btnSetFont);

		LinearLayout photoOrderPopup = findViewById(R.id.popupPhotoOrder);
		LinearLayout takenDatePopup = findViewById(R.id.popupTakenDate);
		LinearLayout fontPopup = findViewById(R.id.popupFont);

		photoOrderText = findViewById(R.id.txtPhotoOrder);
		takenDateText = findViewById(R.id.txtTakenDate);
		fontNameText = findViewById(R.id.txtFontName);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnNext).setVisibility(View.GONE);
		findViewById(R.id.btnSetTheme).setOnClickListener(this);
		findViewById(R.id.btnSetPageCount).setOnClickListener(this);
		findViewById(R.id.btnSetPrintPaper).setVisibility(View.GONE);
		findViewById(R.id.lineSetPrintPaper).setVisibility(View.GONE);
		photoOrderButton.setOnClickListener(this);
		takenDateButton.setOnClickListener(this);
		fontButton.setOnClickListener(this);

		ArrayList<CalendarTheme> themeList = null;
		if (coverType == 11) {
			themeList = CalendarConfig.coverThemes;
		} else {
			themeList = CalendarConfig.pageThemes;
		}
		// The theme label shows the name of the first theme whose packageName equals the
		// calendar's folder. If none matches, themeName stays empty.
		for (CalendarTheme theme : themeList) {
			if (theme.packageName.equals(photoBook.folder)) {
				themeName = theme.themeName;
				break;
			}
		}

		FontDb fontDb = new FontDb(this);
		fontDb.open();
		// This local list shadows the fontList field, so the field stays empty until
		// FontListLoadTask fills it. Here the list is only used to show the stored font's name.
		ArrayList<Settings> fontList = fontDb.getFonts();
		fontDb.dbHelper.close();
		for (Settings font : fontList) {
			if (font.author.equals(photoBook.fontName)) {
				selectedFont = font;
				fontNameText.setText(font.path);
				break;
			}
		}

		refreshLabels();
	}

	/**
	 * Builds fontList by merging the fonts stored in FontDb with the bundled system fonts, then
	 * opens the font picker over the result.
	 */
	public class FontListLoadTask extends AsyncTask<Void, Integer, Void> {
		public LoadingDialog progressDialog;

		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(CalendarSettingActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			// Runs on a worker thread. It assigns loadedFonts and appends to fontList, and both
			// are read afterwards on the UI thread.
			ArrayList<Settings> systemFonts = new SystemFontLoader(CalendarSettingActivity.this).fonts;
			FontDb db = new FontDb(CalendarSettingActivity.this);
			db.open();
			loadedFonts = db.getFonts();
			db.dbHelper.close();
			// Prefer the bundled font when it is newer than the stored one
			for (Settings dbFont : loadedFonts) {
				// Fonts are matched by their version field and compared by mode. For example, a
				// stored font with version 5 and mode 1 is replaced by a bundled one with version
				// 5 and mode 2, and the replacement is marked volume 1.
				Settings font = dbFont;
				for (Settings systemFont : systemFonts) {
					if (dbFont.version == systemFont.version) {
						if (dbFont.mode < systemFont.mode) {
							systemFont.volume = 1;
							font = systemFont;
						}
						break;
					}
				}
				fontList.add(font);
			}
			// Bundled fonts with no stored counterpart are appended with quality 2 and volume 3,
			// so every version appears once in fontList.
			for (Settings systemFont : systemFonts) {
				boolean exist = false;
				for (Settings font : fontList) {
					if (font.version == systemFont.version) {
						exist = true;
						break;
					}
				}
				if (! exist) {
					systemFont.quality = 2;
					systemFont.volume = 3;
					fontList.add(systemFont);
				}
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// The loading dialog is dismissed before the cancellation check, so it closes even if
			// the task was cancelled.
			progressDialog.dismiss();

			if (isCancelled())
				return;
			for (Settings font : fontList) {
				if (font.author.equals(photoBook.fontName)) {
					selectedFont = font;
					break;
				}
			}
			// selectedFont's version preselects the picker entry; when the book's font matched none,
			// the first font is preselected and selectedFont stays null until the user confirms one.
			Dialog dialog = new FontSelectDialog(CalendarSettingActivity.this, fontList, (selectedFont != null ? selectedFont : fontList.get(0)).version);
			dialog.show();
			dialog.setOnDismissListener(new CalendarSettingDismissListener(CalendarSettingActivity.this));
		}
	}


	/**
	 * Downloads the ttf file and preview png of the font in its font field, then records it in the
	 * FONT_INFO table. The font field must be set before execute.
	 */
	public class FontDownloadTask extends AsyncTask<Void, Integer, Void> {
		public LoadingDialog progressDialog;
		public Settings font;

		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(CalendarSettingActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public void onProgressUpdate(Integer... values) {
		}

		@Override
		public Void doInBackground(Void... params) {
			String _url = AppUtils.getServerUrl(CalendarSettingActivity.this);
			// Both files go into StoragePaths.fontPath, named after font.author.
			AppUtils.downloadFile(String.format("https://app100.calendarapp.example//download/font/ttf/%s.ttf", font.author),
					String.format("%s/%s.ttf", StoragePaths.fontPath, font.author));
			_url = AppUtils.getServerUrl(CalendarSettingActivity.this);
			AppUtils.downloadToFile(String.format("https://app100.calendarapp.example//download/font/image/%s.png", font.author),
					String.format("%s/%s.png", StoragePaths.fontPath, font.author));
			return null;
		}

		@Override
		public void onPostExecute(Void unused) {
			progressDialog.dismiss();

			FontDb.FontDbHelper dbHelper = new FontDb.FontDbHelper(CalendarSettingActivity.this);
			SQLiteDatabase db_ = dbHelper.getWritableDatabase();
			// Deleting the row with this idx before inserting keeps one FONT_INFO row per font
			// version.
			db_.delete("FONT_INFO", "idx=" + font.version, null);
			ContentValues values = new ContentValues();
			values.put("idx", font.version);
			values.put("name", font.path);
			ContentValuesHelper.put(values, "path", font.author, "updatedate");
			values.put("version", font.mode);
			// The stored row takes idx from version, name from path and version from mode, and is
			// marked islocal 2.
			values.put("islocal", 2);
			db_.insert("FONT_INFO", null, values);
			dbHelper.close();

			selectedFont = font;
			// The downloaded font becomes the pending selection with volume 0. Only the label
			// update is skipped when the task was cancelled.
			selectedFont.volume = 0;

			if (!isCancelled()) {
				fontNameText.setText(selectedFont.path);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		try {
			// The scan runs only while the registry's usage list is empty, so a later onStart
			// reuses the entries already collected.
			if (PhotoBookRegistry.usageEntries.size() <= 0) {
				if (photoBook.pages.size() > 0) {
					// Seeds the registry's selection with the timestamps of the photos already
					// placed in the calendar.
					PhotoBookRegistry.selectedIds.clear();
					for (PlacedImage item : photoBook.pages) {
						PhotoBookRegistry.selectedIds.add(item.timestamp);
					}
				}
				String[] projection = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_TAKEN};
				String selection = null;
				String[] selectionArgs = null;
				// Newest photos come first. No selection is given, so every image in external
				// storage is scanned.
				String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " desc";

				imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
						selection, selectionArgs, sortOrder);
				// Without a cursor there is nothing to choose from, so the activity closes.
				if (imageCursor == null) {
					finish();
					return;
				}

				int nColumnIndexId = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
				int nColumnIndexFileSize = imageCursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
				int nColumnIndexData = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int nColumnIndexDate = imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

				photoCount = imageCursor.getCount();
				for (int i = 0; i < photoCount; i++) {
					imageCursor.moveToPosition(i);
					int nImageId = imageCursor.getInt(nColumnIndexId);
					PhotoBookRegistry.PhotoFileInfo fileInfo = new PhotoBookRegistry.PhotoFileInfo();
					fileInfo.photoId = imageCursor.getInt(nColumnIndexId);
					fileInfo.lastModified = imageCursor.getLong(nColumnIndexFileSize);
					// The date fields are only filled when the DATE_TAKEN column exists. Otherwise
					// dateAdded keeps its default value.
					if (nColumnIndexDate != -1) {
						fileInfo.dateAdded = imageCursor.getLong(nColumnIndexDate);
						fileInfo.sourceUri = PageRenderer.formatDate(new Date(fileInfo.dateAdded));
					}
					// Rows whose path parsePath rejects are skipped and never reach photoFiles.
					if (!fileInfo.parsePath(imageCursor.getString(nColumnIndexData)))
						continue;

					int ne = fileInfo.path.lastIndexOf(fileInfo.fileName);
					// The key is the folder part of the path. For example, path /a/b/c.jpg with
					// fileName c.jpg gives the key /a/b/.
					String key = fileInfo.path.substring(0, ne);

					int entryIndex = PhotoBookRegistry.findEntryId(key);
					// The first photo seen in a folder creates that folder's usage entry, with
					// slot set to the cursor position and hits set to 1.
					if (entryIndex < 0) {
						PhotoBookRegistry.UsageEntry entry = new PhotoBookRegistry.UsageEntry();
						entry.slot = i;
						entry.label = key;
						entry.category = fileInfo.folderName;
						entry.stamp = fileInfo.photoId;
						entry.hits = 1;
						PhotoBookRegistry.usageEntries.add(entry);
						entryIndex = i;
					}
					fileInfo.groupIndex = entryIndex;
					PhotoBookRegistry.photoFiles.add(fileInfo);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == themeRequestCode) {
				String subfolderName = data.getStringExtra("themename");
				themeName = data.getStringExtra("strthemename");
				// themeName has already been replaced at this point. If no folder came back, the
				// calendar keeps its old theme and the label is not refreshed.
				if (subfolderName == null || subfolderName.equals("")) {
					return;
				}
				photoBook.folder = subfolderName;
				refreshLabels();
			}
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		this.finish();
	}

	@Override
	public void onClick(View v) {
		Log.e("CalendarSetting", "OnClick listener");
		if (v.getId() == R.id.btnBack) {
			finish();
		} else if (v.getId() == R.id.btnSave) {
			boolean isChanged = false;
			String buttonText = " 적용합니다. \n(적용 후 취소 불가)";
			if (photoOrder > 0) {
				isChanged = true;
			}
			// A start month that differs from the stored one counts as a change alongside a new
			// photo order. Either one adds the reset warning to the confirmation text.
			if (photoBook.currentYear != takenYear || photoBook.defaultStep != takenMonth) {
				isChanged = true;
			}
			String warnText = "";
			if (isChanged) {
				warnText = "시작월이나 사진의 순서를 변경할 경우,\n커버 편집 내용을 제외한 모든 내용이 초기화 됩니다.\n(선택한 사진은 그대로 이용하실수 있습니다)";
			}
			String desc = "";
			if (warnText.length() > 0) {
				desc += warnText;
			}
			if (desc.length() > 0) {
				desc = "\n\n" + desc;
			}
			String text = "선택한 설정을 확인하였으며" + buttonText + desc;
			ConfirmDialog warningDialog = new ConfirmDialog(this, text);
			warningDialog.show();
			warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ConfirmDialog dialog2 = (ConfirmDialog) dialog;
					// Nothing is applied unless the confirmation dialog was confirmed.
					if (dialog2.confirmed) {
						boolean btn2Change = false;
						int maxCount = photoBook.pages.size();
						// Reordering only happens with at least one photo and a non-zero order
						// choice.
						if (maxCount > 0 && photoOrder != 0) {
							Vector<PlacedImage> newImages = (Vector<PlacedImage>) photoBook.pages.clone();
							photoBook.pages.clear();

							// Selection sort of the chosen photos by date taken
							for (int i = 0; i < newImages.size(); i++) {
								// For each position i, the photo with the earliest date (order 1)
								// or latest date (order 2) from position i onward is swapped in
								// and appended to pages. For example, dates 30, 10, 20 with order
								// 1 become 10, 30, 20 and then 10, 20, 30.
								int fileIdx = 0;
								PhotoBookRegistry.PhotoFileInfo file = PhotoBookRegistry.findPhotoById(newImages.get(i).timestamp);
								// If a selected photo is missing from the registry, the activity
								// closes without returning a result.
								if (file == null) {
									finish();
									return;
								}
								long firstDate = file.dateAdded;
								fileIdx = i;
								for (int j = i + 1; j < newImages.size(); j++) {
									PhotoBookRegistry.PhotoFileInfo file1 = PhotoBookRegistry.findPhotoById(newImages.get(j).timestamp);
									if (photoOrder == 1 && firstDate > file1.dateAdded) {
										firstDate = file1.dateAdded;
										fileIdx = j;
									} else if (photoOrder == 2 && firstDate < file1.dateAdded) {
										firstDate = file1.dateAdded;
										fileIdx = j;
									}
								}
								PlacedImage item = newImages.get(i);
								PlacedImage item1 = newImages.get(fileIdx);
								newImages.set(i, item1);
								newImages.set(fileIdx, item);
								photoBook.pages.add(item1);
							}

							// Put the reordered photos back on the pages that hold a photo
							int pageIndex = 0;
							// Each text item that has children gets its first child replaced by
							// the next photo in the new order. This needs at least as many photos
							// as there are such items.
							for (int i = 0; i < photoBook.texts.size(); i++) {
								TextItem text_ = photoBook.texts.get(i);
								if (text_.children.size() == 0)
									continue;
								// Items whose color is not 1 have fontFamily cleared, bold set and
								// alignment set to -1.
								if (text_.color != 1) {
									text_.fontFamily = "";
									text_.bold = true;
									text_.alignment = -1;
								}
								photoBook.pages.get(pageIndex).reset();
								text_.children.remove(0);
								text_.children.add(0, photoBook.pages.get(pageIndex));
								pageIndex++;
							}
						}
						// The previous start month is kept so IS_CHANGE_MONTH reflects an actual
						// change rather than a reselection of the same month.
						int prvTakenYear = photoBook.currentYear;
						int prvTakenMonth = photoBook.defaultStep;
						photoBook.currentYear = takenYear;
						photoBook.defaultStep = takenMonth;
						photoBook.minYear = layoutType;
						photoBook.maxYear = layoutStyle;
						if (photoOrder > 0) {
							btn2Change = true;
						}
						boolean isStartDateChanged = false;
						if (prvTakenYear != photoBook.currentYear || prvTakenMonth != photoBook.defaultStep) {
							isStartDateChanged = true;
						}
						// A chosen font becomes the calendar's font and is applied to every text
						// item.
						if (selectedFont != null) {
							photoBook.fontName = selectedFont.author;
							for (int i = 0; i < photoBook.texts.size(); i++) {
								TextItem text_ = photoBook.texts.get(i);
								text_.font = selectedFont.author;
							}
						}
						Toast.makeText(CalendarSettingActivity.this, "포토달력 설정이 변경되었습니다.", Toast.LENGTH_SHORT).show();
						Intent data = new Intent();
						data.putExtra("CALENDAR", photoBook);
						data.putExtra("IS_CHANGE_ORDER", btn2Change);
						data.putExtra("IS_CHANGE_MONTH", isStartDateChanged);
						setResult(RESULT_OK, data);
						finish();
					}
				}
			});
			return;
		} else if (v.getId() == R.id.btnCancel) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (v.getId() == R.id.btnNext) {
			// photoBook.orientation serves as the number of photos the calendar needs. When enough
			// are chosen, the user decides between reselecting photos (confirm) and going to the
			// cover editor.
			if (photoBook.pages.size() >= photoBook.orientation) {
				String text = "이미 " + photoBook.pages.size() + "장의 사진이 모두 선택되여 있습니다.\n사진을 새로 선택하시겠습니까?";

				ConfirmDialog warningDialog = new ConfirmDialog(this, text);
				warningDialog.show();
				warningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						ConfirmDialog dialog2 = (ConfirmDialog) dialog;
						Intent intent = null;
						if (dialog2.confirmed) {
							intent = new Intent(CalendarSettingActivity.this, PhotoSelectMainActivity.class);
						} else {
							intent = new Intent(CalendarSettingActivity.this, CalendarCoverActivity.class);
						}
						intent.putExtra("CALENDAR", photoBook);
						startActivity(intent);
						finish();
						overridePendingTransition(0, 0);
					}
				});
			} else {
				Intent intent = new Intent(this, PhotoSelectMainActivity.class);
				intent.putExtra("CALENDAR", photoBook);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		} else if (v.getId() == R.id.btnSetTakenDate) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("시작월 설정");
			ArrayList<String> dateStr = new ArrayList<>();
			// The list preselects the entry matching the pending year and month. It stays at -1,
			// meaning no preselection, when no date stamp matches.
			int row = -1;
			for (int i = 0; i < CalendarConfig.dateStamps.size(); i++) {
				DateStamp date = CalendarConfig.dateStamps.get(i);
				if (takenYear == date.year && takenMonth == date.month)
					row = i;
				dateStr.add(date.year + "년 " + date.month + "월");
			}
			String[] lines = new String[dateStr.size()];
			dateStr.toArray(lines);
			builder.setSingleChoiceItems(lines, row, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which indexes dateStamps directly, because the labels were built from that
					// list in the same order.
					DateStamp date = CalendarConfig.dateStamps.get(which);
					takenYear = date.year;
					takenMonth = date.month;
					layoutType = date.startYear;
					layoutStyle = date.endYear;
					refreshLabels();
					dialog.dismiss();
				}
			}).setCancelable(false).setPositiveButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else if (v.getId() == R.id.btnSetTheme) {
			Intent intent = new Intent(this, CalendarThemeMainActivity.class);
			intent.putExtra("CoverType", photoBook.version);
			intent.putExtra("themeName", photoBook.folder);
			startActivityForResult(intent, themeRequestCode);
		} else if (v.getId() == R.id.btnSetPhotoOrder) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("사진순서 변경");
			builder.setSingleChoiceItems(new CharSequence[]{
							getResources().getString(R.string.photo_order_1),
							getResources().getString(R.string.photo_order_2),
							getResources().getString(R.string.photo_order_3)},
					photoOrder, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The option's index is used as the photoOrder code, so the three strings must
					// keep the order 0, 1, 2.
					photoOrder = which;
					refreshLabels();
					dialog.dismiss();
				}
			}).setCancelable(false).setPositiveButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} else if (v.getId() == R.id.btnSetPageCount) {
			Dialog dialog = new PageCountDialog(this, pageCount);
			dialog.show();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PageCountDialog dialog2 = (PageCountDialog) dialog;
					// pageCount and its label change only when the dialog returns a different
					// count.
					if (dialog2.selectedCount != pageCount) {
						pageCount = dialog2.selectedCount;
						refreshLabels();
					}
				}
			});
		} else if (v.getId() == R.id.btnSetFont) {
			// The first tap loads the font list in the background, and that task opens the picker
			// itself. Later taps reuse fontList directly.
			if (loadedFonts == null) {
				new FontListLoadTask().execute();
				return;
			}
			Dialog dialog = new FontSelectDialog(this, fontList, (selectedFont != null ? selectedFont : fontList.get(0)).version);
			dialog.show();
			dialog.setOnDismissListener(new CalendarSettingDismissListener(this));
		}
	}

	/**
	 * Pushes every pending field into its label. A photoOrder outside 0 to 2 leaves the order
	 * label unchanged.
	 */
	public void refreshLabels() {
		((TextView)findViewById(R.id.txtThemeName)).setText(themeName);
		if (photoOrder == 0) {
			photoOrderText.setText(R.string.photo_order_1);
		} else if (photoOrder == 1) {
			photoOrderText.setText(R.string.photo_order_2);
		} else if (photoOrder == 2) {
			photoOrderText.setText(R.string.photo_order_3);
		}
		// Shows the pending start year and month, and on the next line the page count with a P
		// suffix.
		TextFormatter.setText(new StringBuilder().append(takenYear).append("년 "), takenMonth, "월", takenDateText);
		TextFormatter.setText(new StringBuilder(), pageCount, "P", ((TextView)findViewById(R.id.txtPageCount)));
	}

}
