/*
 * Runs a dialog-style text entry screen that edits one text item's content, font, size, alignment
 * and color, and returns them to its caller as Intent extras. onCreate reads the starting values
 * from the launching Intent, wires the buttons and then starts LoadFontsTask. That task merges
 * fonts from FontDb with those from SystemFontLoader on a background thread. Only when it finishes
 * does setupEditor bind editText and pick selectedFont, so both stay null until then.
 * DownloadFontTask fetches a font's files, rewrites its FONT_INFO row and swaps the font into
 * loadedFonts and fontList. In title mode the styling tools are hidden, and Apply adds a line and
 * length limit on top of the character check done for all text.
 */
package fenralix.app.photobook;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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

import app.background.SymbolInputFilter;
import app.background.TextColorPickerListener;

import app.cart.FontDb;

import app.catalog3.SystemFontLoader;

import app.model.Settings;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;

import colorpicker.ColorPickerDialog;

import util.ContentValuesHelper;

import fenralix.app.FenralixBaseActivity;


import java.util.ArrayList;

/**
 * Apply sends RESULT_OK with extras title, size, align, color, font and idx. Cancel sends
 * RESULT_CANCELED with only title and idx, so a caller reading size or font has to check the
 * result code first.
 */
public class InputTextActivity1 extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * Starting text from the "strText" extra; it is overwritten with the field's content when
     * Apply is pressed.
     */
    public String text = "";
    public EditText editText;
    /**
     * Stays null until LoadFontsTask.onPostExecute picks a font; Apply and applyFontStyle read its
     * author, so both depend on that task having finished.
     */
    public Settings selectedFont = null;
    public TextView fontNameView, fontSizeView;
    public ImageView colorPreview;
    public ArrayList<Settings> fontList;
    /**
     * The initial 14 is always replaced in onCreate, where a missing "fontSize" extra gives 10;
     * the +/- buttons later clamp it to 9..30.
     */
    public int fontSize = 14;
    /**
     * Alignment code shared by setupEditor, onClick and the result Intent: 0 centre, 1 left, 2
     * right. setupEditor treats any other value as right.
     */
    public int align = 0;
    /**
     * Set to 25 in onCreate and checked only for titles, against text.length(), which counts each
     * newline as one char.
     */
    public int maxLength = 0;
    /**
     * Read from the "idx" extra and returned unchanged under the same key by both Apply and
     * Cancel.
     */
    public int index;
    public int textColor = Color.BLACK;

    /**
     * When false, setupEditor disables editText, but the style buttons still change the values
     * Apply returns.
     */
    public boolean enabled = true;
    /**
     * Merged font list built by LoadFontsTask; it is only appended to, never cleared, and is
     * filled once because the task is started once from onCreate.
     */
    public ArrayList<Settings> loadedFonts = new ArrayList<Settings>();
    /**
     * Alias of this activity, assigned at the end of onCreate before LoadFontsTask starts, because
     * doInBackground and the dialogs and toasts use it.
     */
    public Context context;
    /**
     * Author value of the font to preselect; it is matched against Settings.author after loading.
     */
    public String fontName = "";
    public boolean isTitle = false;
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);

        setContentView(fenralix.app.R.layout.dlg_inserttext_photobook1);
        // Absent extras leave these defaults: empty text and font name, size 10, centre alignment,
        // black, index 0, not a title, enabled.
        if (getIntent().hasExtra("strText")) this.text = getIntent().getStringExtra("strText");
        if (getIntent().hasExtra("strFont")) this.fontName = getIntent().getStringExtra("strFont");
        this.fontSize = getIntent().getIntExtra("fontSize", 10);
        this.align = getIntent().getIntExtra("textAlign", 0);
        this.textColor = getIntent().getIntExtra("fontColor", Color.BLACK);
        this.index = getIntent().getIntExtra("idx", 0);
        this.isTitle = getIntent().getBooleanExtra("isTitle", false);
		
        this.enabled = getIntent().getBooleanExtra("isEnable", true);
		// When "enter" is false or absent, the field gets a text class with the email-address
		// variation and no multi-line flag, so typed text stays on one line and the two-line title
		// rule matters mainly when "enter" is true.
		if (!getIntent().getBooleanExtra("enter", false)) {
			EditText et = findViewById(fenralix.app.R.id.editText);
			et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}

        // Clears the window background so only the layout is drawn, centred on screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.CENTER);

        this.fontNameView = findViewById(fenralix.app.R.id.txtFontName);
        fontNameView.setText("");
        this.fontSizeView = findViewById(fenralix.app.R.id.txtFontSize);
        this.colorPreview = findViewById(fenralix.app.R.id.ivCurrentColor);

        this.maxLength = 25;

        // Title mode relabels the header and hides the edit and color tool rows; the listener
        // registration for those rows below is skipped as well.
        if (isTitle) {
            TextView tv = findViewById(fenralix.app.R.id.txtTitle);
            tv.setText("제목입력");
            TextView tv2 = findViewById(fenralix.app.R.id.txtTitle1);
            tv2.setText("(최대 25자/50byte 이내, 이모티콘 입력 불가)");

            LinearLayout layout1 = findViewById(fenralix.app.R.id.layoutEditTool);
            layout1.setVisibility(View.GONE);
            
            LinearLayout layout2 = findViewById(fenralix.app.R.id.layoutColorTool);
            layout2.setVisibility(View.GONE);
        }

        // Reset clears only the text; font, size, alignment and color keep their current values.
        findViewById(fenralix.app.R.id.btnInit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        findViewById(fenralix.app.R.id.btnApply).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // editText is bound in setupEditor, which runs only after the fonts have loaded.
                text = editText.getText().toString();
                
                if (isTitle) {
                    String str[] = text.split("\n");
                	
                	// Length counts chars including newlines: 24 letters, a newline and one more
                	// letter make 26 and are rejected.
                	if (text.length() > maxLength) {
                        OkMessageDialog dlg = new OkMessageDialog(context, "최대 한글 25자/50byte 까지\n입력 가능합니다.");
                        dlg.show();
                		return;
                	}
                	
                	// split drops trailing empty strings, so "a\nb\n" counts as 2 lines and
                	// passes, while "a\nb\nc" counts 3 and is rejected.
                	if (str.length > 2) {
                        OkMessageDialog dlg = new OkMessageDialog(context, "제목은 2줄이상 입력할수 없습니다.");
                        dlg.show();
                		return;
                	}

                	for (int i=0; i<str.length; i++) {
                        // Each line may hold only ASCII letters and digits, the listed
                        // punctuation, space, double quote, and chars in U+3130–U+318F or
                        // U+AC00–U+D7AF (Hangul compatibility jamo and syllables). An empty line
                        // matches because of the * quantifier.
                        boolean textCheck = str[i].matches( "^[a-zA-Z0-9!@#$%^&*(_\\-)=+,.<>/?`~;:' \"\\u3130-\\u318F\\uAC00-\\uD7AF]*$" );
                        if (!textCheck) {
                            Toast.makeText(context, "한글, 영어, 숫자를 제외한 외국어, 특수문자는 입력이 불가능합니다.", Toast.LENGTH_SHORT).show();
                        	return;
                        }
                	}
                }
                
                // The same per-line check runs for every text, titles included; a rejected line
                // stops Apply with a toast and leaves the dialog open.
                String str[] = text.split("\n");
            	for (int i=0; i<str.length; i++) {
                    boolean textCheck = str[i].matches( "^[a-zA-Z0-9!@#$%^&*(_\\-)=+,.<>/?`~;:' \"\\u3130-\\u318F\\uAC00-\\uD7AF]*$" );
                    if (!textCheck) {
                        Toast.makeText(context, "한글, 영어, 숫자를 제외한 외국어, 특수문자는 입력이 불가능합니다.", Toast.LENGTH_SHORT).show();
                    	return;
                    }
            	}
            	
                Intent intent = new Intent();
                intent.putExtra("title", text);
                intent.putExtra("size", fontSize);
                intent.putExtra("align", align);
                intent.putExtra("color", textColor);
                // The font is returned by author, the same key used to preselect it from "strFont"
                // and to name its .ttf file.
                intent.putExtra("font", selectedFont.author);
                intent.putExtra("idx", index);
                setResult(RESULT_OK, intent);
                finish();
                // Passing (0, 0) after finish turns off the exit transition animation.
                overridePendingTransition(0, 0);
            }
        });

        findViewById(fenralix.app.R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                // Cancel still returns the current field text, together with idx.
                intent.putExtra("title", editText.getText().toString());
                intent.putExtra("idx", index);
                setResult(RESULT_CANCELED, intent);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        // Only non-title mode routes the color, size and alignment buttons to onClick; their rows
        // are hidden otherwise.
        if (!isTitle) {
            findViewById(fenralix.app.R.id.ivTextColor1).setOnClickListener(this);
            findViewById(fenralix.app.R.id.ivTextColor2).setOnClickListener(this);
            findViewById(fenralix.app.R.id.ivTextColor3).setOnClickListener(this);
            findViewById(fenralix.app.R.id.ivTextColor4).setOnClickListener(this);
            findViewById(fenralix.app.R.id.ivTextColor5).setOnClickListener(this);
            findViewById(fenralix.app.R.id.ivTextColor6).setOnClickListener(this);
            findViewById(fenralix.app.R.id.ivTextColor7).setOnClickListener(this);
            findViewById(fenralix.app.R.id.ivTextColor8).setOnClickListener(this);
            findViewById(fenralix.app.R.id.ivTextColor9).setOnClickListener(this);
            findViewById(fenralix.app.R.id.ivTextColor10).setOnClickListener(this);
            findViewById(fenralix.app.R.id.ivTextColor11).setOnClickListener(this);
            findViewById(fenralix.app.R.id.ivTextColor12).setOnClickListener(this);

            findViewById(fenralix.app.R.id.ivTextColor13).setOnClickListener(this);

            findViewById(fenralix.app.R.id.sizePlus).setOnClickListener(this);
            findViewById(fenralix.app.R.id.sizeMinus).setOnClickListener(this);

            findViewById(fenralix.app.R.id.leftAlign).setOnClickListener(this);
            findViewById(fenralix.app.R.id.centerAlign).setOnClickListener(this);
            findViewById(fenralix.app.R.id.rightAlign).setOnClickListener(this);
        }
        // Must be set before execute below, because doInBackground builds SystemFontLoader and
        // FontDb with it.
        this.context = this;

        // The editor is not usable until this task's onPostExecute calls setupEditor.
        new LoadFontsTask().execute();
    }

    /**
     * Binds editText and applies every starting value to the views. It runs on the main thread
     * from LoadFontsTask.onPostExecute, once selectedFont has been chosen.
     */
    public static void setupEditor(InputTextActivity1 subActivity) {
        SymbolInputFilter inputFilter1 = new SymbolInputFilter(subActivity);

        subActivity.editText = subActivity.findViewById(fenralix.app.R.id.editText);
        // The filter is installed before setText below, so the starting text also passes through
        // SymbolInputFilter.
        subActivity.editText.setFilters(new InputFilter[]{inputFilter1});
        if (!subActivity.enabled) subActivity.editText.setEnabled(false);
        // Needs both editText, bound above, and selectedFont; it also fills in the font name view.
        subActivity.applyFontStyle();

        // The font name and size views get their click listeners only outside title mode.
        if (!subActivity.isTitle) {
            subActivity.fontNameView.setOnClickListener(new InputText1DialogListener(subActivity));
            subActivity.fontSizeView.setOnClickListener(new TextSizeDialogListener(subActivity));
        }
        if (!subActivity.text.equals("")) subActivity.editText.setText(subActivity.text);

        subActivity.fontSizeView.setText(subActivity.fontSize + "");

        // Only the active alignment button gets its "_d" drawable; the other two keep the layout's
        // background until onClick swaps them.
        if (subActivity.align == 0) {
            subActivity.editText.setGravity(Gravity.CENTER);
            subActivity.findViewById(fenralix.app.R.id.centerAlign).setBackground(subActivity.getResources().getDrawable(fenralix.app.R.drawable.center_align_d));
        } else if (subActivity.align == 1) {
            subActivity.editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            subActivity.findViewById(fenralix.app.R.id.leftAlign).setBackground(subActivity.getResources().getDrawable(fenralix.app.R.drawable.left_align_d));
        } else {
            subActivity.editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            subActivity.findViewById(fenralix.app.R.id.rightAlign).setBackground(subActivity.getResources().getDrawable(fenralix.app.R.drawable.right_align_d));
        }
        subActivity.editText.setTextColor(subActivity.textColor);
        subActivity.editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, subActivity.fontSize);
        // The preview swatch mirrors textColor, as the color cases in onClick also keep it.
        subActivity.colorPreview.setBackgroundColor(subActivity.textColor);
    }

    /**
     * Loads the font list off the main thread behind a non-cancelable LoadingDialog, then hands
     * control to setupEditor.
     */
    public class LoadFontsTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog;

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(InputTextActivity1.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            ArrayList<Settings> fontsLocal;

            SystemFontLoader fl1 = new SystemFontLoader(context);
            fontsLocal = fl1.fonts;

            // fontList comes from FontDb and fontsLocal from SystemFontLoader; the database is
            // opened for this one read and its helper closed right after.
            FontDb fontDb = new FontDb(context);
            fontDb.open();
            fontList = fontDb.getFonts();
            fontDb.dbHelper.close();

            // Merge the stored fonts with the loader's fonts, keeping the newer one of each
            for(Settings font1 : fontList) {
                boolean bSameFont = false;
                for(Settings font : fontsLocal) {
                    // Fonts are matched by their version field. Example: DB {v1 mode 1, v2 mode 2}
                    // and loader {v1 mode 2, v3} give loader v1 with volume 1, then DB v2, then
                    // loader v3 from the second pass.
                    if (font1.version == font.version){
                        bSameFont = true;

                        // When the modes tie, the DB entry is kept.
                        if (font1.mode < font.mode) {
                            font.volume = 1;
                            loadedFonts.add(font);
                        } else {
                            loadedFonts.add(font1);
                        }
                        break;
                    }
                }
                if( ! bSameFont ) {
                    loadedFonts.add(font1);
                }
            }

            // The second pass adds loader fonts whose version matched nothing, setting quality 2
            // and volume 3; they follow all DB-derived entries.
            for(Settings font : fontsLocal){
                boolean bSame = false;
                for(Settings loadedFont : loadedFonts) {
                    if (loadedFont.version == font.version) {
                        bSame = true;
                        break;
                    }
                }
                if(!bSame) {
                    font.quality = 2;
                    font.volume = 3;
                    loadedFonts.add(font);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                // The dialog is dismissed before the cancel check, so it does not stay up on
                // either path.
                if (isCancelled()) return;
                // The initial font is looked up by author in the merged loadedFonts, so a name
                // found only among the loader's fonts is also selected. If no name matches, the
                // first entry is used.
                for (Settings font : loadedFonts) {
                    if (font.author.equals(fontName)) {
                        selectedFont = font;
                        break;
                    }
                }
                if (selectedFont == null) {
                    selectedFont = loadedFonts.get(0);
                }
                setupEditor(InputTextActivity1.this);

            } catch (IllegalArgumentException e) {

                // A caught IllegalArgumentException or OutOfMemoryError is only printed; the
                // activity stays open with whatever setup finished before the throw.
                e.printStackTrace();
            } catch (OutOfMemoryError e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Loads "<author>.ttf" through PageRenderer.loadTypeface, and any exception falls back to
     * SANS_SERIF. If editText is still null, the method returns before touching the font name,
     * size or background. A white textColor (0xFFFFFFFF, Color.WHITE) gets a gray field
     * background. Other colors leave the background as it is, so the color cases in onClick reset
     * it themselves.
     */
    public final void applyFontStyle() {

        try {
            editText.setTypeface(PageRenderer.loadTypeface(selectedFont.author + ".ttf", context));
        } catch (Exception e) {
            if (editText == null) return;
            editText.setTypeface(Typeface.SANS_SERIF);
        }
        fontNameView.setText(selectedFont.path);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        if (textColor == 0xFFFFFFFF) editText.setBackgroundColor(Color.GRAY);
    }

    /**
     * Downloads the .ttf and .png for the font in the public field font, which must be set before
     * execute. Both files land in StoragePaths.fontPath, named after font.author; onPostExecute
     * then records the font in the database and selects it.
     */
    public class DownloadFontTask extends AsyncTask<Void, Integer, Void> {
        public Settings font;
        public LoadingDialog progressDialog;

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(InputTextActivity1.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            AppUtils.getServerUrl(InputTextActivity1.this);
            String fileUrl1 = String.format("https://app100.photoapp.example//download/font/ttf/%s.ttf", font.author);
            // The target path matches the "<author>.ttf" name that applyFontStyle loads.
            String fontPath1 = String.format("%s/%s.ttf", StoragePaths.fontPath, font.author);
            AppUtils.downloadFile(fileUrl1, fontPath1);
            AppUtils.getServerUrl(InputTextActivity1.this);
            fileUrl1 = String.format("https://app100.photoapp.example//download/font/image/%s.png", font.author);
            fontPath1 = String.format("%s/%s.png", StoragePaths.fontPath, font.author);
            AppUtils.downloadToFile(fileUrl1, fontPath1);
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        @Override
        public void onPostExecute(Void result) {
            progressDialog.dismiss();
            // volume is set to 0 on the downloaded font before it is written out and swapped into
            // the lists.
            font.volume = 0;

            //update font_info in db
            FontDb.FontDbHelper fontDb = new FontDb.FontDbHelper(InputTextActivity1.this);
            SQLiteDatabase db = fontDb.getWritableDatabase();

            // Delete then insert replaces the FONT_INFO row whose idx equals font.version, so
            // repeated downloads leave no duplicate row for that idx.
            db.delete("FONT_INFO", "idx" + "=" + font.version, null);
            ContentValues values =  new ContentValues();
            values.put("idx", font.version);
            values.put("name", font.path);
            // ContentValuesHelper fills further columns from font.author and font.mode.
            ContentValuesHelper.put(values, "path", font.author, "updatedate");
            ContentValuesHelper.putCountAndType(font.mode, values, "version", 2, "islocal");
            db.insert("FONT_INFO", null, values);

            fontDb.close();

            //update font in list
            for (int i = 0; i < loadedFonts.size(); i++) {
                if (loadedFonts.get(i).version == font.version) {
                    loadedFonts.remove(i);
                    loadedFonts.add(i, font);
                }
            }

            // fontList is appended to, not updated in place, so it can then hold both the earlier
            // and the downloaded entry for one version.
            fontList.add(font);
            // Selecting the downloaded font before applyFontStyle makes the editor show it at
            // once.
            selectedFont = font;
            if (!isCancelled()) {
                applyFontStyle();
            }
        }
    }

    /**
     * Handles the style buttons registered in onCreate outside title mode. Each case updates the
     * state field that Apply returns and the matching view immediately.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // The alignment cases use the same codes as setupEditor (1 left, 0 centre, 2 right)
            // and set all three backgrounds, so exactly one shows its "_d" drawable.
            case fenralix.app.R.id.leftAlign:
                align = 1;
                editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                findViewById(fenralix.app.R.id.centerAlign).setBackground(getResources().getDrawable(fenralix.app.R.drawable.center_align));
                findViewById(fenralix.app.R.id.leftAlign).setBackground(getResources().getDrawable(fenralix.app.R.drawable.left_align_d));
                findViewById(fenralix.app.R.id.rightAlign).setBackground(getResources().getDrawable(fenralix.app.R.drawable.right_align));
                break;
            case fenralix.app.R.id.centerAlign:
                align = 0;
                editText.setGravity(Gravity.CENTER);
                findViewById(fenralix.app.R.id.leftAlign).setBackground(getResources().getDrawable(fenralix.app.R.drawable.left_align));
                findViewById(fenralix.app.R.id.centerAlign).setBackground(getResources().getDrawable(fenralix.app.R.drawable.center_align_d));
                findViewById(fenralix.app.R.id.rightAlign).setBackground(getResources().getDrawable(fenralix.app.R.drawable.right_align));
                break;
            case fenralix.app.R.id.rightAlign:
                align = 2;
                editText.setGravity(Gravity.RIGHT| Gravity.CENTER_VERTICAL);
                findViewById(fenralix.app.R.id.centerAlign).setBackground(getResources().getDrawable(fenralix.app.R.drawable.center_align));
                findViewById(fenralix.app.R.id.leftAlign).setBackground(getResources().getDrawable(fenralix.app.R.drawable.left_align));
                findViewById(fenralix.app.R.id.rightAlign).setBackground(getResources().getDrawable(fenralix.app.R.drawable.right_align_d));
                break;

            // ivTextColor1 sets white text with a gray field background; the other preset cases
            // restore the textfield drawable.
            case fenralix.app.R.id.ivTextColor1: {
                textColor = Color.WHITE;
                editText.setTextColor(textColor);
                colorPreview.setBackgroundColor(textColor);
                editText.setBackgroundColor(Color.GRAY);
                break;
            }
            // Preset cases 2 to 12 differ only in the ARGB constant they assign.
            case fenralix.app.R.id.ivTextColor2: {
                textColor = Color.BLACK;
                editText.setTextColor(textColor);
                colorPreview.setBackgroundColor(textColor);
                editText.setBackgroundResource(fenralix.app.R.drawable.textfield);
                break;
            }
            case fenralix.app.R.id.ivTextColor3: {
                textColor = 0xFFC00000;
                editText.setTextColor(textColor);
                colorPreview.setBackgroundColor(textColor);
                editText.setBackgroundResource(fenralix.app.R.drawable.textfield);
                break;
            }
            case fenralix.app.R.id.ivTextColor4: {
                textColor = 0xFFFF0000;
                editText.setTextColor(textColor);
                colorPreview.setBackgroundColor(textColor);
                editText.setBackgroundResource(fenralix.app.R.drawable.textfield);
                break;
            }
            case fenralix.app.R.id.ivTextColor5: {
                textColor = 0xFFFFC000;
                editText.setTextColor(textColor);
                colorPreview.setBackgroundColor(textColor);
                editText.setBackgroundResource(fenralix.app.R.drawable.textfield);
                break;
            }
            case fenralix.app.R.id.ivTextColor6: {
                textColor = 0xFFFFFF00;
                editText.setTextColor(textColor);
                colorPreview.setBackgroundColor(textColor);
                editText.setBackgroundResource(fenralix.app.R.drawable.textfield);
                break;
            }
            case fenralix.app.R.id.ivTextColor7: {
                textColor = 0xFF92D050;
                editText.setTextColor(textColor);
                colorPreview.setBackgroundColor(textColor);
                editText.setBackgroundResource(fenralix.app.R.drawable.textfield);
                break;
            }
            case fenralix.app.R.id.ivTextColor8: {
                textColor = 0xFF00B050;
                editText.setTextColor(textColor);
                colorPreview.setBackgroundColor(textColor);
                editText.setBackgroundResource(fenralix.app.R.drawable.textfield);
                break;
            }
            case fenralix.app.R.id.ivTextColor9: {
                textColor = 0xFF00B0F0;
                editText.setTextColor(textColor);
                colorPreview.setBackgroundColor(textColor);
                editText.setBackgroundResource(fenralix.app.R.drawable.textfield);
                break;
            }
            case fenralix.app.R.id.ivTextColor10: {
                textColor = 0xFF0070C0;
                editText.setTextColor(textColor);
                colorPreview.setBackgroundColor(textColor);
                editText.setBackgroundResource(fenralix.app.R.drawable.textfield);
                break;
            }
            case fenralix.app.R.id.ivTextColor11: {
                textColor = 0xFF002060;
                editText.setTextColor(textColor);
                colorPreview.setBackgroundColor(textColor);
                editText.setBackgroundResource(fenralix.app.R.drawable.textfield);
                break;
            }
            case fenralix.app.R.id.ivTextColor12: {
                textColor = 0xFF7030A0;
                editText.setTextColor(textColor);
                colorPreview.setBackgroundColor(textColor);
                editText.setBackgroundResource(fenralix.app.R.drawable.textfield);
                break;
            }
            case fenralix.app.R.id.ivTextColor13:
                // The custom picker is seeded with the current color, and its choice is applied
                // through TextColorPickerListener.
                ColorPickerDialog colorPickerDialog = new ColorPickerDialog(InputTextActivity1.this, InputTextActivity1.this.textColor, false, new TextColorPickerListener(this));
                colorPickerDialog.show();
                break;

            case fenralix.app.R.id.sizePlus:
                // Clamped after incrementing: 30 becomes 31 and is reset to 30. A starting value
                // of 40 from the Intent drops to 30 on plus but only to 39 on minus, since each
                // bound is checked only in its own direction.
                if (++fontSize > 30) fontSize = 30;
                fontSizeView.setText(fontSize + "");
                editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                break;

            case fenralix.app.R.id.sizeMinus:
                // Lower bound 9: 9 becomes 8 and is reset to 9.
                if (--fontSize < 9) fontSize = 9;
                fontSizeView.setText(fontSize + "");
                editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                break;
        }
    }
}
