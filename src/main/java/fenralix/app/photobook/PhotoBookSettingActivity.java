/*
 * Edits a photo book project's settings: print paper, theme, font, page count, taken-date display
 * and photo order. onCreate takes the Project from the intent or builds a new one, copies its
 * values into activity fields, looks up the theme and font display names in local databases, and
 * fills the labels through updateViews. Theme and print paper are chosen in other activities and
 * come back through onActivityResult, which writes them into the project at once. The remaining
 * fields reach the project only when the save confirmation is accepted, and the project is then
 * returned in the result intent. onStart fills the static PhotoBookRegistry with the device's
 * images, grouped by folder, when it is still empty.
 */
package fenralix.app.photobook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import util.ContentValuesHelper;

import app.cart.FontDb;
import app.cart.ThemeDbAdapter;

import app.upload.ConfirmDialog;
import app.upload.FontSelectDialog;
import app.upload.LoadingDialog;

import app.catalog3.SystemFontLoader;

import app.text.TextFormatter;


import app.model.BookSettings;
import app.model.BookmarkStore;
import app.model.PlacedImage;
import app.model.ProjectPage;
import app.model.Project;
import app.model.Settings;

import app.background.PageCountDialog;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photobook.PhotoBookRegistry.PhotoFileInfo;
import fenralix.app.photobook.PhotoBookRegistry.UsageEntry;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class PhotoBookSettingActivity extends FenralixBaseActivity implements View.OnClickListener {
	public TextView photoOrderText, takenDateText, fontNameText;
	public LinearLayout photoOrderLayout, takenDateLayout, fontLayout;

	/**
	 * 0 keeps the current order, 1 sorts by taken date ascending and 2 descending; the value is
	 * also the row index in the order dialog.
	 */
	public int photoOrder = 0;
	public int pageCount = 24;
	public boolean takenDateFirst = false;
	/**
	 * The two request codes tell the theme result from the print paper result in onActivityResult.
	 */
	public int themeRequestCode = 1;
	public int printPaperRequestCode = 2;
	/**
	 * Index into StoragePaths.highGlossOptions in updateViews, so it must stay within that array.
	 */
	public int printPaper = 0;
	public String themeName = "";
	public boolean themeSelected = false;

	public Project project = null;

	public Settings selectedFont;

	public ArrayList<Settings> fontList = new ArrayList<Settings>();

	/**
	 * Stays null until FontListTask runs; the font button reads null as "list not loaded yet".
	 */
	public ArrayList<Settings> loadedFonts = null;

	public int photoBookId;
	public int coverType;

	public Cursor imageCursor = null;
	public int imageCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photobooksetting);

		// -1 when the extra is absent; with no PHOTO_BOOK extra, it is the case that builds a new
		// Project.
		photoBookId = getIntent().getIntExtra("PB_ID", -1);
		boolean callFromCart = getIntent().getBooleanExtra("fromcart", false);

		if (getIntent().getSerializableExtra("PHOTO_BOOK") != null) {
			project = (Project) getIntent().getSerializableExtra("PHOTO_BOOK");
		} else {
			if (photoBookId == -1) {
				// new project
				project = new Project();
				project.layoutType = coverType;
				if (coverType == 2 || coverType == 7
						|| coverType == 3 || coverType == 9
						|| coverType == 5 || coverType == 8
						|| coverType == 6
				) {
					// A new project's itemCount comes from coverType: 1 gives 41, 2 to 9 give 25,
					// and any other value keeps the Project default.
					project.itemCount = 25;
				} else if (coverType == 1) {
					project.itemCount = 41;
				} else if (coverType == 4) {
					project.itemCount = 25;
				}
			}
		}

		// Falls back to the project's layoutType; the value picks which themes are loaded below.
		coverType = getIntent().getIntExtra("COVER_TYPE", project.layoutType);

		// The photo order is not stored in the project, so it starts at "keep order" on every
		// visit.
		photoOrder = 0;
		takenDateFirst = project.enabled;
		pageCount = project.itemCount;
		printPaper = project.startIndex;

		LinearLayout list = findViewById(R.id.layoutList);
		photoOrderLayout = findViewById(R.id.btnSetPhotoOrder);
		takenDateLayout = findViewById(R.id.btnSetTakenDate);
		fontLayout = findViewById(R.id.btnSetFont);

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
		findViewById(R.id.btnSetPrintPaper).setOnClickListener(this);
		findViewById(R.id.btnSetTheme).setOnClickListener(this);
		findViewById(R.id.btnSetPageCount).setOnClickListener(this);

		photoOrderLayout.setOnClickListener(this);
		takenDateLayout.setOnClickListener(this);
		fontLayout.setOnClickListener(this);

		ThemeDbAdapter themeDb = new ThemeDbAdapter(this);
		themeDb.open();
		ArrayList<BookSettings> themes = themeDb.getThemes(coverType);
		themeDb.dbHelper.close();

		// A theme matches when its suffix equals project.title, and its prefix becomes the shown
		// name; with no match, themeName stays "".
		for (BookSettings bs : themes) {
			if (bs.suffix.equals(project.title)) {
				this.themeName = bs.prefix;
				break;
			}
		}

		FontDb fontAdapter = new FontDb(this);
		fontAdapter.open();
		ArrayList<Settings> fonts = fontAdapter.getFonts();
		fontAdapter.db.close();

		// Fonts match on author against project.fontName; with no match, selectedFont stays null
		// and the label keeps its layout text.
		for (Settings s : fonts) {
			if (s.author.equals(project.fontName)) {
				selectedFont = s;
				fontNameText.setText(s.path);
				break;
			}
		}

		updateViews();

	}

	/**
	 * Builds fontList by merging the stored fonts with the SystemFontLoader entries, keyed on the
	 * version field, then opens the font dialog on the UI thread.
	 */
	public class FontListTask extends AsyncTask<Void, Integer, Void> {
		public LoadingDialog progressDialog;

		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(PhotoBookSettingActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... info) {
			ArrayList<Settings> sysFonts = new SystemFontLoader(PhotoBookSettingActivity.this).fonts;

			FontDb fontAdapter = new FontDb(PhotoBookSettingActivity.this);
			fontAdapter.open();
			loadedFonts = fontAdapter.getFonts();
			fontAdapter.db.close();
			// Each stored font is added once, in stored order. A loader entry with the same
			// version and a higher mode takes its place and gets volume 1.
			for (Settings font : loadedFonts) {
				for (Settings sysFont : sysFonts) {
					if (font.version == sysFont.version) {
						// the loader's entry replaces the stored one when its version is newer
						if (font.mode < sysFont.mode) {
							sysFont.volume = 1;
							font = sysFont;
						}
						break;
					}
				}
				fontList.add(font);
			}

			// Loader entries with no stored counterpart are appended with quality 2 and volume 3.
			// Example: stored versions {1,2} and loader versions {2,5} give fontList versions 1,
			// 2, 5.
			for (Settings sysFont : sysFonts) {
				boolean found = false;
				for (Settings font : fontList) {
					if (font.version == sysFont.version) {
						found = true;
						break;
					}
				}
				if (!found) {
					sysFont.quality = 2;
					sysFont.volume = 3;
					fontList.add(sysFont);
				}
			}

			return null;
		}

		public void onPostExecute(Void params) {
			// The dialog is dismissed before the cancel check so it closes in both cases.
			progressDialog.dismiss();
			if (isCancelled()) {
				return;
			}

			// Selecting again from the merged list makes selectedFont point at the fontList entry
			// that the dialog compares by version.
			for (Settings s : fontList) {
				if (s.author.equals(project.fontName)) {
					selectedFont = s;
					break;
				}
			}

			// When no font is selected yet, the first entry of fontList is used.
			if (selectedFont == null) {
				if (fontList.isEmpty()) {
					return;
				}
				selectedFont = fontList.get(0);
			}
			// The dialog preselects the entry with selectedFont's version; SettingDismissListener
			// handles the choice.
			FontSelectDialog fontSelectDialog = new FontSelectDialog(PhotoBookSettingActivity.this, fontList, selectedFont.version);
			fontSelectDialog.show();
			fontSelectDialog.setOnDismissListener(new SettingDismissListener(PhotoBookSettingActivity.this));

		}
	}

	/**
	 * Downloads a font's .ttf and .png, named by font.author, into StoragePaths.fontPath, then
	 * records the font in FONT_INFO; font must be set before execute.
	 */
	public class FontDownloadTask extends AsyncTask<Void, Integer, Void> {
		public LoadingDialog progressDialog;
		public Settings font;

		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(PhotoBookSettingActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... info) {
			AppUtils.getServerUrl(PhotoBookSettingActivity.this);
			String ttfUrl = String.format("https://fonts.example//download/font/ttf/%s.ttf", font.author);
			AppUtils.downloadFile(ttfUrl,
			  String.format("%s/%s.ttf", StoragePaths.fontPath, font.author));
			AppUtils.getServerUrl(PhotoBookSettingActivity.this);
			String imgUrl = String.format("https://fonts.example//download/font/image/%s.png", font.author);
			AppUtils.downloadToFile(imgUrl,
			  String.format("%s/%s.png", StoragePaths.fontPath, font.author));
			return null;
		}

		public void onProgressUpdate(Integer... progress) {
		}

		public void onPostExecute(Void params) {
			progressDialog.dismiss();

			SQLiteOpenHelper helper = new FontDb.FontDbHelper(PhotoBookSettingActivity.this);
			SQLiteDatabase db = helper.getWritableDatabase();
			// The row with this idx is deleted before the insert, so FONT_INFO keeps one row per
			// font version.
			db.delete("FONT_INFO", "idx=" + font.version, null);
			ContentValues values = new ContentValues();
			values.put("idx", font.version);
			values.put("name", font.path);
			ContentValuesHelper.put(values, "path", font.author, "updatedate");
			ContentValuesHelper.putCountAndType(font.mode, values, "version", 2, "islocal");
			db.insert("FONT_INFO", null, values);
			helper.close();

			// volume 0 marks the font as downloaded, in contrast to the 1 and 3 set in
			// FontListTask.
			selectedFont = font;
			selectedFont.volume = 0;

			// The database row and selectedFont are already updated at this point, so a cancelled
			// task still records the font but leaves the label unchanged.
			if (isCancelled()) {
				return;
			}

			fontNameText.setText(selectedFont.path);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// The registry is static and shared, so the media scan runs only while it has no usage
			// entries.
			if (PhotoBookRegistry.usageEntries.size() <= 0) {
				// selectedIds is reset to the timestamps of the images already placed in the
				// project.
				if (project.images.size() > 0) {
					PhotoBookRegistry.selectedIds.clear();
					for (PlacedImage item : project.images) {
						PhotoBookRegistry.selectedIds.add(item.timestamp);
					}
				}

				String[] projection = {
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.SIZE,
						MediaStore.Images.Media.DATE_TAKEN
				};
				// Rows are ordered by DATE_TAKEN descending, so photoFiles is filled newest first.
				imageCursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
						null, null, MediaStore.Images.Media.DATE_TAKEN + " desc");

				// Without a cursor the screen closes and no result is set.
				if (imageCursor == null) {
					finish();
					return;
				}
				int column_index_id = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
				int column_index_size = imageCursor.getColumnIndex(MediaStore.Images.Media.SIZE);
				int column_index_path = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int column_index_date = imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
				imageCount = imageCursor.getCount();
				for (int i = 0; i < imageCount; i++) {
					imageCursor.moveToPosition(i);
					int photoId = imageCursor.getInt(column_index_id);
					PhotoFileInfo photoInfo = new PhotoFileInfo();
					photoInfo.photoId = imageCursor.getInt(column_index_id);
					photoInfo.lastModified = imageCursor.getLong(column_index_size);
					// When the DATE_TAKEN column is absent, dateAdded and sourceUri keep their
					// defaults, and such photos cannot rank by date in the sort on save.
					if (column_index_date != -1) {
						photoInfo.dateAdded = imageCursor.getLong(column_index_date);
						photoInfo.sourceUri = PageRenderer.formatDate(new Date(photoInfo.dateAdded));
					}

					// Only rows whose path parsePath accepts are registered.
					if (photoInfo.parsePath(imageCursor.getString(column_index_path))) {
						// The folder is the path up to the last occurrence of the file name;
						// "/sdcard/DCIM/Camera/a.jpg" with fileName "a.jpg" gives
						// "/sdcard/DCIM/Camera/".
						int index = photoInfo.path.lastIndexOf(photoInfo.fileName);
						String folderPath = photoInfo.path.substring(0, index);
						// A negative id means the folder is new. Its slot is the cursor position
						// of its first photo: photos at positions 0 and 3 in one folder both get
						// groupIndex 0.
						int groupIndex = PhotoBookRegistry.findEntryId(folderPath);
						if (groupIndex < 0) {
							UsageEntry folder = new UsageEntry();
							groupIndex = i;
							folder.slot = groupIndex;
							folder.label = folderPath;
							folder.category = photoInfo.folderName;
							folder.stamp = photoInfo.photoId;
							folder.hits = 1;

							PhotoBookRegistry.usageEntries.add(folder);
						}
						photoInfo.groupIndex = groupIndex;
						PhotoBookRegistry.photoFiles.add(photoInfo);
					}

				}

			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results other than RESULT_OK are ignored and nothing changes.
		if (resultCode == RESULT_OK) {
			if (requestCode == themeRequestCode) {
				String themeName = intent.getStringExtra("themename");
				// The "islocal" extra, defaulting to 1, is stored as project.margin together with
				// the theme.
				int margin = intent.getIntExtra("islocal", 1);

				// The display name is taken even when themename is empty, but in that case the
				// method returns before updateViews and the label is not refreshed.
				this.themeName = intent.getStringExtra("strthemename");
				if (themeName != null && !themeName.equals("")) {
					themeSelected = true;
					project.title = themeName;
					project.margin = margin;
				} else {
					return;
				}
			} else if (requestCode == printPaperRequestCode) {
				// The print paper comes back as a string and is parsed here; it is written into
				// the project straight away rather than on save.
				printPaper = Integer.valueOf(intent.getStringExtra("PrintPaper"));
				project.startIndex = printPaper;
			} else {
				return;
			}
			updateViews();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onClick(View view) {
		Log.e("PhotoBookSetting", "OnClick listener");
		if (view.getId() == R.id.btnBack) {
			finish();
		} else if (view.getId() == R.id.btnSave) {
			// The warning is added only when a photo order was picked.
			String message = "선택한 설정을 확인 하였으며 적용합니다. \n(적용 후 취소 불가)";
			if (photoOrder > 0) {
				message += "\n\n포토북에 넣은 사진의 순서를 자동으로 변경할 경우, 커버 편집 내용을 제외한 모든 내용이 초기화 됩니다.";
			}
			final ConfirmDialog dlg = new ConfirmDialog(PhotoBookSettingActivity.this, message);
			dlg.show();
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Closing the dialog without confirming leaves the project and the result
					// unchanged.
					boolean confirm = ((ConfirmDialog) dialog).confirmed;
					if (confirm) {
						project.startIndex = printPaper;
						project.enabled = takenDateFirst;
						project.itemCount = pageCount;
						if (selectedFont != null) {
							project.fontName = selectedFont.author;
						}
						boolean isChangePhotoOrder = false;
						if (photoOrder > 0) {
							isChangePhotoOrder = true;
						}
						// sort image
						
						if (project.images.size() > 0 && photoOrder != 0 ) {
							// A working copy is sorted while project.images is rebuilt from
							// scratch in sorted order.
							Vector<PlacedImage> images = (Vector<PlacedImage>)project.images.clone();
							// change photo order
							project.images.clear();
							// Selection sort: each pass finds the extreme dateAdded from position
							// i onward, swaps it to i and appends it. Ascending dates [30,10,20]
							// become [10,30,20], then [10,20,30].
							for (int i = 0; i < images.size(); i++) {
								// find photo file info
								PhotoFileInfo info = PhotoBookRegistry.findPhotoById(images.get(i).timestamp);
								// An image at the current position with no registry entry ends the
								// activity without a result, so the whole save is dropped; later
								// images with no entry are only skipped as candidates.
								if (info == null) {
									finish();
									return;
								}
								Long ts = info.dateAdded;
								int index = i;
								for (int j = i + 1; j < images.size(); j++) {
									info = PhotoBookRegistry.findPhotoById(images.get(j).timestamp);
									if (info == null) {
										continue;
									}
									if ((photoOrder == 1 && ts > info.dateAdded) ||					//촬영일 오름차순
											(photoOrder == 2 && ts < info.dateAdded)) {				//촬영일 내림차순
										ts = info.dateAdded;
										index = j;
									}
								}

								PlacedImage tempItem = images.get(i);
								PlacedImage imageItem = images.get(index);
								images.set(i, imageItem);
								images.set(index, tempItem);
								project.images.add(imageItem);
							}

							// reset photo order
							int index = 0;
							// Sorted images are handed out to the page slots in page order through
							// one running index, so the total slot count must not exceed
							// project.images.size(). Pages whose type is not 1 are marked selected
							// and lose their layout.
							for (int i = 0; i < project.pages.size(); i++) {
								ProjectPage page = project.pages.get(i);
								if(page.pageType != 1) {
									page.selected = true;
									page.layoutId = -1;
								}

								for (int j = 0; j < page.images.size(); j++) {
									project.images.get(index).reset();
									page.images.remove(j);
									page.images.add(j, project.images.get(index));
									index++;
								}
							}
							
							// apply the new order to the pages shown in the curl view
							index = 0;
							// The same running index updates the static curl view pages. A slot is
							// replaced only when its timestamp differs or exactly one side is
							// null; reset runs on any non-null image that is placed.
							for (int i = 0; i < PhotoBookCurlActivity.curlPages.size(); i++) {
								ProjectPage page = PhotoBookCurlActivity.curlPages.get(i);
								for (int j = 0; j < page.images.size(); j++) {
									if (project.images.get(index) != null && page.images.get(j) != null) {
										Long targetId = Long.valueOf(project.images.get(index).timestamp);
										if (!targetId.equals(page.images.get(j).timestamp)) {
											project.images.get(index).reset();
											page.images.remove(j);
											page.images.add(j, project.images.get(index));
										}
									} else if (project.images.get(index) != null || page.images.get(j) != null) {
										if(project.images.get(index) != null) {
											project.images.get(index).reset();
										}
										page.images.remove(j);
										page.images.add(j, project.images.get(index));
									}
									index++;
								}
							}
						}
						// IS_CHANGE_ORDER and IS_SELECT_THEME let the caller tell whether the
						// pages were reordered or a theme was picked.
						Toast.makeText(PhotoBookSettingActivity.this, "포토북 설정이 변경되었습니다.", Toast.LENGTH_SHORT).show();
						Intent photobookIntent = new Intent();
						photobookIntent.putExtra("PHOTO_BOOK", project);

						photobookIntent.putExtra("IS_CHANGE_ORDER", isChangePhotoOrder);
						photobookIntent.putExtra("IS_SELECT_THEME", themeSelected);

						setResult(RESULT_OK, photobookIntent);
						finish();
					}
				}

			});
		} else if (view.getId() == R.id.btnCancel) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (view.getId() == R.id.btnNext) {
			// With fewer images than pageLimit, the flow goes straight to photo selection;
			// otherwise the user is asked whether to pick photos again.
			if (project.images.size() < project.pageLimit) {
				BookmarkStore.bookmarks.clear();
				Intent it = new Intent(PhotoBookSettingActivity.this, PhotoSelectMainActivity.class);
				it.putExtra("PHOTO_BOOK", project);
				startActivity(it);
				finish();
				overridePendingTransition(0, 0);
			} else {
				int imageCount = project.images.size();
				String message = "이미 " + imageCount + "장의 사진이 모두 선택되여 있습니다.";
				message += "\n사진을 새로 선택하시겠습니까?";
				final ConfirmDialog dlg = new ConfirmDialog(this, message);
				dlg.show();
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// Confirming clears the bookmarks and reopens photo selection; declining
						// opens the cover screen. Either way this activity finishes.
						boolean confirm = ((ConfirmDialog) dialog).confirmed;
						Intent it = null;
						if (confirm) {
							BookmarkStore.bookmarks.clear();
							it = new Intent(PhotoBookSettingActivity.this, PhotoSelectMainActivity.class);
						} else {
							it = new Intent(PhotoBookSettingActivity.this, PhotoBookCoverActivity.class);
						}
						it.putExtra("PHOTO_BOOK", project);
						startActivity(it);
						finish();

						overridePendingTransition(0, 0);
					}

				});
			}
		} else if (view.getId() == R.id.btnSetTakenDate) {
			// Row 0 stands for takenDateFirst true, which matches the mapping in the click handler
			// below.
			int which = takenDateFirst ? 0 : 1;

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("촬영일 입력");
			dialogBuilder.setSingleChoiceItems(new CharSequence[]{
							getResources().getString(R.string.photo_taken_date_1),
							getResources().getString(R.string.photo_taken_date_2)
					},
					which,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The choice is written to the field and label at once. The button
							// only closes the dialog and does not undo a choice.
							takenDateFirst = (which == 0 ? true : false);
							takenDateText.setText(takenDateFirst ?
									R.string.photo_taken_date_1 : R.string.photo_taken_date_2);
							dialog.dismiss();
						}
					}).setCancelable(false).setPositiveButton("취소",

					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			Dialog alertDialog = dialogBuilder.create();
			alertDialog.show();
		} else if (view.getId() == R.id.btnSetPrintPaper) {
			Intent it = new Intent(this, PhotoBookPrintPaperMainActivity.class);
			it.putExtra("CoverSize", project.layoutType);
			// The current paper is passed as a string, and the result is parsed back in
			// onActivityResult.
			it.putExtra("PrintPaper", String.valueOf(printPaper));
			startActivityForResult(it, printPaperRequestCode);
		} else if (view.getId() == R.id.btnSetTheme) {
			Intent it = new Intent(this, PhotoBookThemeMainActivity.class);
			it.putExtra("CoverSize", project.layoutType);
			it.putExtra("themeName", project.title);
			startActivityForResult(it, themeRequestCode);

		} else if (view.getId() == R.id.btnSetPhotoOrder) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("사진순서 변경");
			dialogBuilder.setSingleChoiceItems(new CharSequence[]{
							getResources().getString(R.string.photo_order_1),
							getResources().getString(R.string.photo_order_2),
							getResources().getString(R.string.photo_order_3)
					},
					photoOrder,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							photoOrder = which;
							updateViews();
							dialog.dismiss();
						}
					}).setCancelable(false).setPositiveButton("취소",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			Dialog alertDialog = dialogBuilder.create();
			alertDialog.show();
		} else if (view.getId() == R.id.btnSetFont) {
			// The first tap loads the list in the background and the task opens the dialog. Later
			// taps reuse fontList and the selectedFont the task set.
			if (loadedFonts == null) {
				new FontListTask().execute();
				return;
			}

			FontSelectDialog fontSelectDialog = new FontSelectDialog(
					PhotoBookSettingActivity.this, fontList, selectedFont.version);
			fontSelectDialog.show();
			fontSelectDialog.setOnDismissListener(new SettingDismissListener(this));

		} else if (view.getId() == R.id.btnSetPageCount) {
			// The dialog opens at the current count, and the chosen value is read from
			// selectedCount when it closes.
			PageCountDialog pageCountDialog = new PageCountDialog(this, pageCount);
			pageCountDialog.show();
			pageCountDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					int selectedCount = ((PageCountDialog) dialog).selectedCount;
					// The label is refreshed only when the page count changed. pageCount goes into
					// the project when the settings are saved.
					if (selectedCount != pageCount) {
						pageCount = selectedCount;
						updateViews();
					}
				}

			});

		}
	}

	/**
	 * Refreshes every label from the staged fields. A photoOrder outside 0 to 2 leaves its label
	 * unchanged.
	 */
	public void updateViews() {
		int resId = takenDateFirst ?
				R.string.photo_taken_date_1 : R.string.photo_taken_date_2;
		takenDateText.setText(resId);
		TextView priceText = findViewById(R.id.txtPrintPaper);
		priceText.setText(StoragePaths.highGlossOptions[printPaper]);

		TextView theme = findViewById(R.id.txtThemeName);
		theme.setText(themeName);

		if (photoOrder == 0) {
			photoOrderText.setText(R.string.photo_order_1);
		} else if (photoOrder == 1) {
			photoOrderText.setText(R.string.photo_order_2);
		} else if (photoOrder == 2) {
			photoOrderText.setText(R.string.photo_order_3);
		}

		TextView pageCountTxt = findViewById(R.id.txtPageCount);

		// The page count is shown with a "P" suffix, for example 24 as "24P".
		TextFormatter.setText(new StringBuilder(), pageCount, "P", pageCountTxt);
	}
}
