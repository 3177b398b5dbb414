/*
 * Shows a dialog-style editor where the user types a piece of text and picks its font, size,
 * alignment, color and, optionally, a width. It then hands these back to the caller as the
 * activity result. onCreate reads the starting values from intent extras, wires the buttons and
 * starts FontLoadTask. Only after that task has merged the stored and system font lists does
 * initStyle bind the editor and setFont apply the chosen typeface. onClick edits the shared style
 * fields and updates the views at once, and the Apply handler validates title or maker text before
 * packing those fields into the result. FontDownloadTask fetches a font file and its image,
 * rewrites its FONT_INFO row and swaps it into both lists.
 */
package fenralix.app.newcalendar;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.calendar.ui.TextColorPickListener;
import app.calendar.ui.SymbolInputFilter;
import app.cart.FontDb;
import app.catalog3.SystemFontLoader;
import colorpicker.ColorPickerDialog;
import util.ContentValuesHelper;
import app.model.Settings;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The style fields below start from intent extras and are read back by the Apply handler, so every
 * change the user makes must go through them rather than only through the views.
 */
public class InputTextActivity2 extends FenralixBaseActivity implements
		View.OnClickListener {

	/**
	 * Text shown when the editor opens; the Apply handler overwrites it with the edited text
	 * before validating.
	 */
	public String strTxt = "";
	/**
	 * Entry whose author names the typeface file and whose path is shown as the font name; it
	 * stays null until FontLoadTask.onPostExecute picks one.
	 */
	public Settings font = null;
	/**
	 * Passed through unchanged and returned with both the OK and the cancel result.
	 */
	public int idx;
	/**
	 * Merged list built by FontLoadTask from stored and system fonts, with the arial entries left
	 * out.
	 */
	public ArrayList<Settings> font_list = new ArrayList<Settings>();

	public EditText editText;
	public TextView txtFontName;
	public TextView txtFontSize;
	/**
	 * Fonts read from FontDb; the starting font is looked up here, not in font_list.
	 */
	public ArrayList<Settings> fontCardList;
	public ImageView ivCurrentColor;

	public Context mContext;

	public String strFont = "나눔고딕";
	public int fontSize = 14;
	/**
	 * 0 is centered, 1 is left and 2 is right, the same codes initStyle reads and the Apply
	 * handler returns as "align".
	 */
	public int textAlign = 0;
	public int fontColor = Color.BLACK;

	public boolean itsTitle = false;
	public boolean itsMaker = false;
	public boolean itsEnable = true;
	public boolean isWidth = false;
	public int width = 1; // big:1, medium:2, small:3

	/**
	 * Maximum text length for titles (25) and makers (10); it is only checked on those two paths.
	 */
	public int textLimit = 0;

	// Binds the editor and applies the current font, alignment, width and color.
	public static void initStyle(InputTextActivity2 activity) {
		SymbolInputFilter filter = new SymbolInputFilter(activity);
		activity.editText = activity.findViewById(R.id.editText);
		activity.editText.setFilters(new InputFilter[] { filter });
		if (!activity.itsEnable) {
			activity.editText.setEnabled(false);
		}
		activity.setFont();
		// Titles keep a fixed font and size, so their name and size labels get no listeners.
		if (!activity.itsTitle) {
			activity.txtFontName.setOnClickListener(new OpenDialogClickListener(activity));
			activity.txtFontSize.setOnClickListener(new FontSizeClickListener(activity));
		}
		// getStringExtra can return null, and an empty string leaves the layout's text as it is.
		if (activity.strTxt != null && !activity.strTxt.equals("")) {
			activity.editText.setText(activity.strTxt);
		}
		activity.txtFontSize.setText(activity.fontSize + "");

		// Any code other than 0 or 1 falls to right alignment, and only the active button gets its
		// highlighted drawable.
		if (activity.textAlign == 0) {
			activity.editText.setGravity(Gravity.CENTER);
			activity.findViewById(R.id.centerAlign).setBackground(
					activity.getResources().getDrawable(R.drawable.center_align_d));
		} else if (activity.textAlign == 1) {
			activity.editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			activity.findViewById(R.id.leftAlign).setBackground(
					activity.getResources().getDrawable(R.drawable.left_align_d));
		} else {
			activity.editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			activity.findViewById(R.id.rightAlign).setBackground(
					activity.getResources().getDrawable(R.drawable.right_align_d));
		}

		// A width outside 1 to 3 highlights no width button.
		if (activity.width == 1) {
			activity.findViewById(R.id.bigSize).setBackground(
					activity.getResources().getDrawable(R.drawable.font_big_size_h));
		} else if (activity.width == 2) {
			activity.findViewById(R.id.mediumSize).setBackground(
					activity.getResources().getDrawable(R.drawable.font_medium_size_h));
		} else if (activity.width == 3) {
			activity.findViewById(R.id.smallSize).setBackground(
					activity.getResources().getDrawable(R.drawable.font_small_size_h));
		}

		activity.editText.setTextColor(activity.fontColor);
		activity.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.fontSize);
		activity.ivCurrentColor.setBackgroundColor(activity.fontColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_input_text2);

		if (getIntent().hasExtra("strText")) {
			strTxt = getIntent().getStringExtra("strText");
		}

		if (getIntent().hasExtra("strFont")) {
			strFont = getIntent().getStringExtra("strFont");
		}

		// This default applies when the caller passes no size; it is not clamped to the 9 to 30
		// range that the plus and minus buttons keep.
		fontSize = getIntent().getIntExtra("fontSize", 10);
		textAlign = getIntent().getIntExtra("textAlign", 0);
		fontColor = getIntent().getIntExtra("fontColor", Color.BLACK);

		idx = getIntent().getIntExtra("idx", 0);

		itsTitle = getIntent().getBooleanExtra("isTitle", false);
		itsMaker = getIntent().getBooleanExtra("isMaker", false);
		itsEnable = getIntent().getBooleanExtra("isEnable", true);

		// Unless the caller asks for "enter", the input type becomes single-line text without the
		// multi-line flag, so the keyboard's Enter key does not add line breaks.
		if (!getIntent().getBooleanExtra("enter", false)) {
			EditText editText = findViewById(R.id.editText);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}

		isWidth = getIntent().getBooleanExtra("isWidth", false);
		width = getIntent().getIntExtra("width", 1);
		// The width buttons only show when the caller asks for them, though the value is always
		// returned.
		if (isWidth) {
			findViewById(R.id.layoutSize).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layoutSize).setVisibility(View.GONE);
		}

		// A transparent window background lets the layout's own shape show as a floating dialog.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setGravity(Gravity.CENTER);

		txtFontName = findViewById(R.id.txtFontName);
		txtFontName.setText("");

		txtFontSize = findViewById(R.id.txtFontSize);
		ivCurrentColor = findViewById(R.id.ivCurrentColor);

		// Titles and makers get their own headings and length limits and lose the font, size and
		// color tool rows below.
		if (itsTitle) {
			((TextView) findViewById(R.id.txtTitle)).setText("제목입력");
			((TextView) findViewById(R.id.txtTitle1))
					.setText("(최대 25자/50byte 이내, 이모티콘 입력 불가)");
			textLimit = 25;
		} else if (itsMaker) {
			((TextView) findViewById(R.id.txtTitle)).setText("지은이입력");
			((TextView) findViewById(R.id.txtTitle1))
					.setText("(최대 10자/20byte 이내, 이모티콘 입력 불가)");
			textLimit = 10;
		}
		if (itsTitle || itsMaker) {
			((LinearLayout) findViewById(R.id.layoutEditTool1))
					.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.layoutEditTool2))
					.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.layoutColorTool1))
					.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.layoutColorTool2))
					.setVisibility(View.GONE);
		}

		findViewById(R.id.btnInit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						editText.setText("");
					}
				});

		findViewById(R.id.btnApply).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// strTxt is refreshed here so the value returned is what is in the editor,
						// not the starting text.
						strTxt = editText.getText().toString();
						if (itsTitle) {
							// The pattern accepts only Hangul, Latin letters, digits, common
							// symbols and line breaks (the line count is checked below).
							boolean notEmoji = strTxt
									.matches("^[a-zA-Z0-9!@#$%^&*(_\\-)=+,.<>/?`~;:' \"\\n\\u3130-\\u318F\\uAC00-\\uD7AF]*$");
							if (!notEmoji) {
								Toast.makeText(mContext,
										"한글, 영어, 숫자를 제외한 외국어, 특수문자는 입력이 불가능합니다.",
										Toast.LENGTH_SHORT).show();
								return;
							}
							// length counts UTF-16 units, so each Hangul syllable counts as one. A
							// 26-syllable title is rejected here, before the line check.
							if (strTxt.length() > textLimit) {
								new OkMessageDialog(mContext, "최대 한글 25자/50byte 까지\n입력 가능합니다.")
										.show();
								return;
							}
							// split drops trailing empty strings: "a\nb\n" gives two lines and
							// passes, while "a\nb\nc" gives three and is rejected.
							String[] lines = strTxt.split("\n");
							if (lines.length > 2) {
								new OkMessageDialog(mContext,
										"제목은 2줄이상 입력할수 없습니다.").show();
								return;
							}

						} else if (itsMaker) {
							// The maker path checks length and line count but applies no character
							// pattern.
							String[] lines = strTxt.split("\n");
							if (strTxt.length() > textLimit) {
								new OkMessageDialog(mContext, "최대 한글 10자/20byte 까지\n입력 가능합니다.")
										.show();
								return;
							}
							if (lines.length > 2) {
								new OkMessageDialog(mContext,
										"지은이는 2줄이상 입력할수 없습니다.").show();
								return;
							}

						}

						// font.author is read here, so this relies on FontLoadTask having chosen a
						// font; the loading dialog cannot be dismissed until then.
						Intent data = new Intent();
						data.putExtra("title", strTxt);
						data.putExtra("size", fontSize);
						data.putExtra("align", textAlign);
						data.putExtra("color", fontColor);
						data.putExtra("font", font.author);
						data.putExtra("idx", idx);
						data.putExtra("width", width);
						setResult(RESULT_OK, data);
						finish();
						overridePendingTransition(0, 0);
					}
				});

		findViewById(R.id.btnCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancel still returns the current text and idx, so the caller can tell
						// which item was being edited.
						Intent data = new Intent();
						data.putExtra("title", editText.getText().toString());
						data.putExtra("idx", idx);
						setResult(RESULT_CANCELED, data);
						finish();
						overridePendingTransition(0, 0);
					}
				});

		// For titles none of these buttons get a listener, so onClick only ever runs for non-title
		// edits.
		if (!itsTitle) {
			findViewById(R.id.ivTextColor1).setOnClickListener(this);
			findViewById(R.id.ivTextColor2).setOnClickListener(this);
			findViewById(R.id.ivTextColor3).setOnClickListener(this);
			findViewById(R.id.ivTextColor4).setOnClickListener(this);
			findViewById(R.id.ivTextColor5).setOnClickListener(this);
			findViewById(R.id.ivTextColor6).setOnClickListener(this);
			findViewById(R.id.ivTextColor7).setOnClickListener(this);
			findViewById(R.id.ivTextColor8).setOnClickListener(this);
			findViewById(R.id.ivTextColor9).setOnClickListener(this);
			findViewById(R.id.ivTextColor10).setOnClickListener(this);
			findViewById(R.id.ivTextColor11).setOnClickListener(this);
			findViewById(R.id.ivTextColor12).setOnClickListener(this);
			findViewById(R.id.ivTextColor13).setOnClickListener(this);

				findViewById(R.id.sizePlus).setOnClickListener(this);
				findViewById(R.id.sizeMinus).setOnClickListener(this);
				findViewById(R.id.leftAlign).setOnClickListener(this);
				findViewById(R.id.centerAlign).setOnClickListener(this);
				findViewById(R.id.rightAlign).setOnClickListener(this);

			findViewById(R.id.bigSize).setOnClickListener(this);
			findViewById(R.id.mediumSize).setOnClickListener(this);
			findViewById(R.id.smallSize).setOnClickListener(this);


		}

		// Must be set before FontLoadTask runs, because its background step builds
		// SystemFontLoader and FontDb from mContext.
		mContext = this;

		new FontLoadTask()
				.execute();
	}

	/**
	 * Its font field has to be filled in before execute, since every step reads it; the dialog
	 * shown in onPreExecute blocks input until onPostExecute dismisses it.
	 */
	public class FontDownloadTask extends AsyncTask<Void, Integer, Void> {
		public Settings font;
		public LoadingDialog progressDialog;

		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(InputTextActivity2.this);

			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		@Override
		public Void doInBackground(Void... params) {
			AppUtils.getServerUrl(InputTextActivity2.this);
			String url = String
					.format("https://files.example/download/font/ttf/%s.ttf",
							font.author);
			String outputFileName = String.format("%s/%s.ttf",
					StoragePaths.fontPath, font.author);
			AppUtils.downloadFile(url, outputFileName);
			AppUtils.getServerUrl(InputTextActivity2.this);
			url = String
					.format("https://files.example/download/font/image/%s.png",
							font.author);
			outputFileName = String.format("%s/%s.png", StoragePaths.fontPath,
					font.author);
			AppUtils.downloadToFile(url, outputFileName);
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}

		@Override
		public void onPostExecute(Void result) {
			// The FONT_INFO row keyed by font.version is deleted first and then inserted again, so
			// repeated downloads leave one row per idx.
			progressDialog.dismiss();
			font.volume = 0;
			SQLiteOpenHelper helper = new FontDb.FontDbHelper(InputTextActivity2.this);
			SQLiteDatabase writableDatabase = helper.getWritableDatabase();
			writableDatabase.delete("FONT_INFO", "idx=" + font.version, null);
			ContentValues values = new ContentValues();
			values.put("idx", Integer.valueOf(font.version));
			values.put("name", font.path);
			ContentValuesHelper.put(values, "path", font.author, "updatedate");
			ContentValuesHelper.putCountAndType(font.mode, values, "version", 2, "islocal");
			writableDatabase.insert("FONT_INFO", null, values);
			helper.close();
			// The element is removed and re-inserted at the same index, so positions in font_list
			// do not shift and the loop keeps going over any later entry with the same version.
			for (int i = 0; i < font_list.size(); i++) {
				if (font_list.get(i).version == font.version) {
					font_list.remove(i);
					font_list.add(i, font);
				}
			}
			// fontCardList gains the font as an extra entry without any check for one with the
			// same version.
			fontCardList.add(font);
			InputTextActivity2.this.font = font;
			// If the task was cancelled, the lists and database are still updated but the editor
			// keeps its current typeface.
			if (!isCancelled()) {
				setFont();
			}

		}

	}

	/**
	 * Builds font_list off the main thread and, once done, picks the starting font and calls
	 * initStyle; the editor is not styled until this finishes.
	 */
	public class FontLoadTask extends AsyncTask<Void, Integer, Void> {
		public LoadingDialog progressDialog;

		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(InputTextActivity2.this);

			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			SystemFontLoader systemFontLoader = new SystemFontLoader(mContext);
			ArrayList<Settings> systemFontList = systemFontLoader.fontList;
			FontDb db = new FontDb(mContext);
			db.open();
			fontCardList = db.getFonts();
			db.db.close();
			// Sorting comes before the merge, so the stored fonts in font_list follow
			// ItemComparator's order and the system-only fonts come after them.
			Collections.sort(fontCardList, new ItemComparator(this));

			// A newer system font replaces the stored one with the same id.
			for (Settings card1 : fontCardList) {
				for (Settings card2 : systemFontList) {
					if (card1.version == card2.version) {
						if (card1.mode < card2.mode) {
							card2.volume = 1;
							card1 = card2;
						}
						break;
					}
				}
				if (!card1.author.equals("arial")) // 영문 PTF 제거
					font_list.add(card1);
			}

			// A system font whose version matches no font_list entry is added at the end with
			// quality 2 and volume 3. The arial entries are never in font_list, so any system
			// arial goes through this path too and is then skipped.
			for (Settings card : systemFontList) {
				boolean exists = false;
				for (Settings card1 : font_list) {
					if (card1.version == card.version) {
						exists = true;
						break;
					}
				}
				if (!exists) {
					card.quality = 2;
					card.volume = 3;
					if (!card.author.equals("arial")) // 영문 PTF 제거
						font_list.add(card);
				}
			}

			return null;

		}

		@Override
		public void onPostExecute(Void result) {
			try {
				// The dialog is checked before dismissing since the window may already be gone
				// when the task ends.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (!isCancelled()) {
					// The match is on author against the strFont extra. With no match the first
					// sorted stored font is used, so this expects FontDb to return at least one
					// font.
					for (Settings card : fontCardList) {

						if (card.author.equals(strFont)) {
							InputTextActivity2.this.font = card;
							break;
						}

					}

					if (font == null) {
						InputTextActivity2.this.font = fontCardList.get(0);
					}

					initStyle(InputTextActivity2.this);

				}
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}

		}

	}

	/**
	 * Falls back in three steps: a bundled asset under font/, then PageRenderer.loadTypeface for
	 * the same file name, then the built-in sans-serif face.
	 */
	public final void setFont() {
		try {
			Typeface tf = Typeface.createFromAsset(getAssets(), "font/" + font.author + ".ttf");
			// Before initStyle binds editText this throws, the catch sees editText is null and
			// returns, so an early call leaves the views untouched.
			editText.setTypeface(tf);
		} catch (Exception e) {
			if (editText == null)
				return;
			Typeface tf =null;
			try {
				tf = PageRenderer
						.loadTypeface(font.author + ".ttf",
								mContext);
				editText.setTypeface(tf);
			} catch (Exception ex) {
				editText.setTypeface(Typeface.SANS_SERIF);
			}
		}

		// The size is applied again because changing the typeface may run before initStyle has set
		// it.
		txtFontName.setText(font.path);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		// White text is put on a gray background so it stays readable in the editor; other colors
		// keep whatever background is there.
		if(fontColor == Color.WHITE){
			editText.setBackgroundColor(Color.GRAY);
		}
	}

	@Override
	public void onClick(View v) {
		// Every case writes the shared field first and then updates the views, so the Apply
		// handler always returns what is on screen.
		switch (v.getId()) {

			case R.id.ivTextColor1:
				// Only white swaps the editor background to gray; every other preset restores the
				// textfield drawable.
				fontColor = Color.WHITE;
				editText.setTextColor(fontColor);
				ivCurrentColor.setBackgroundColor(fontColor);
				editText.setBackgroundColor(Color.GRAY);
				break;
			case R.id.ivTextColor2:
				fontColor = Color.BLACK;
				editText.setTextColor(fontColor);
				ivCurrentColor.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield);
				break;
			case R.id.ivTextColor3:
				fontColor = 0xffc00000;
				editText.setTextColor(fontColor);
				ivCurrentColor.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield);
				break;
			case R.id.ivTextColor4:
				fontColor = Color.RED;
				editText.setTextColor(fontColor);
				ivCurrentColor.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield);
				break;
			case R.id.ivTextColor5:
				fontColor = 0xffffc000;
				editText.setTextColor(fontColor);
				ivCurrentColor.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield);
				break;
			case R.id.ivTextColor6:
				fontColor = Color.YELLOW;
				editText.setTextColor(fontColor);
				ivCurrentColor.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield);
				break;
			case R.id.ivTextColor7:
				fontColor = 0xff92d050;
				editText.setTextColor(fontColor);
				ivCurrentColor.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield);
				break;
			case R.id.ivTextColor8:
				fontColor = 0xff00b050;
				editText.setTextColor(fontColor);
				ivCurrentColor.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield);
				break;
			case R.id.ivTextColor9:
				fontColor = 0xff00b0f0;
				editText.setTextColor(fontColor);
				ivCurrentColor.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield);
				break;
			case R.id.ivTextColor10:
				fontColor = 0xff0070c0;
				editText.setTextColor(fontColor);
				ivCurrentColor.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield);
				break;
			case R.id.ivTextColor11:
				fontColor = 0xff002060;
				editText.setTextColor(fontColor);
				ivCurrentColor.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield);
				break;
			case R.id.ivTextColor12:
				fontColor = 0xff7030a0;
				editText.setTextColor(fontColor);
				ivCurrentColor.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield);
				break;
			// The custom color is applied by TextColorPickListener, so none of the editor updates in
			// this method run here.
			case R.id.ivTextColor13:
				// The dialog opens with the current fontColor as its starting value.
				new ColorPickerDialog(InputTextActivity2.this, fontColor,
						false, new TextColorPickListener(InputTextActivity2.this))
						.show();
				return;

			case R.id.sizePlus:
				// The size is clamped to 30 after the step: pressing plus at 30 gives 31 and then
				// 30 again.
				fontSize += 1;

				if (fontSize > 30)
					fontSize = 30;

				txtFontSize.setText(fontSize + "");
				editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				break;

			case R.id.sizeMinus:
				// The size is clamped to 9 after the step: pressing minus at 9 gives 8 and then 9
				// again.
				fontSize -= 1;

				if (fontSize < 9)
					fontSize = 9;

				txtFontSize.setText(fontSize + "");
				editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				break;

			case R.id.leftAlign:
				// Each alignment case sets its own button to the highlighted drawable and resets
				// the other two, so exactly one stays highlighted.
				textAlign = 1;
				editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				findViewById(R.id.leftAlign).setBackground(
						getResources().getDrawable(R.drawable.left_align_d));
				findViewById(R.id.centerAlign).setBackground(
						getResources().getDrawable(R.drawable.center_align));
				findViewById(R.id.rightAlign).setBackground(
						getResources().getDrawable(R.drawable.right_align));
				break;

			case R.id.centerAlign:
				textAlign = 0;
				editText.setGravity(Gravity.CENTER);

				findViewById(R.id.centerAlign).setBackground(
						getResources().getDrawable(R.drawable.center_align_d));
				findViewById(R.id.leftAlign).setBackground(
						getResources().getDrawable(R.drawable.left_align));
				findViewById(R.id.rightAlign).setBackground(
						getResources().getDrawable(R.drawable.right_align));
				break;

			case R.id.rightAlign:
				textAlign = 2;
				editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				findViewById(R.id.rightAlign).setBackground(
						getResources().getDrawable(R.drawable.right_align_d));
				findViewById(R.id.leftAlign).setBackground(
						getResources().getDrawable(R.drawable.left_align));
				findViewById(R.id.centerAlign).setBackground(
						getResources().getDrawable(R.drawable.center_align));
				break;
			case R.id.bigSize:
				// The width cases follow the same pattern with the _h drawables, and the chosen
				// code (1, 2 or 3) is returned as "width".
				width = 1;
				findViewById(R.id.bigSize).setBackground(
						getResources().getDrawable(R.drawable.font_big_size_h));
				findViewById(R.id.mediumSize).setBackground(
						getResources().getDrawable(R.drawable.font_medium_size));
				findViewById(R.id.smallSize).setBackground(
						getResources().getDrawable(R.drawable.font_small_size));
				break;
			case R.id.mediumSize:
				width = 2;
				findViewById(R.id.mediumSize).setBackground(
						getResources().getDrawable(R.drawable.font_medium_size_h));
				findViewById(R.id.bigSize).setBackground(
						getResources().getDrawable(R.drawable.font_big_size));
				findViewById(R.id.smallSize).setBackground(
						getResources().getDrawable(R.drawable.font_small_size));
				break;
			case R.id.smallSize:
				width = 3;
				findViewById(R.id.smallSize).setBackground(
						getResources().getDrawable(R.drawable.font_small_size_h));
				findViewById(R.id.bigSize).setBackground(
						getResources().getDrawable(R.drawable.font_big_size));
				findViewById(R.id.mediumSize).setBackground(
						getResources().getDrawable(R.drawable.font_medium_size));
				break;

		}
	}
}
