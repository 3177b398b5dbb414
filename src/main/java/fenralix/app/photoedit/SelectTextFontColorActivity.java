/*
 * Dialog-style screen where the user types a text and picks its font, size and color, then returns
 * them to the caller as the Intent extras title, font, size and color. onCreate wires the buttons
 * and starts FontListLoader, which merges fonts from FontDb with those found by SystemFontLoader
 * into installedFonts. Its onPostExecute then looks up the views, builds the color swatches and
 * applies the first database font and the default size. FontPickerClickListener and
 * FontSizeClickListener call back into applyFont, setFontSize and FontDownloader, which fetches a
 * font, records it in the FONT_INFO table and applies it.
 */
package fenralix.app.photoedit;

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
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import util.ContentValuesHelper;

import app.cart.FontDb;

import app.catalog3.SystemFontLoader;

import app.model.Settings;

import app.photoedit.listener.TextColorClickListener;

import app.render.AppUtils;

import app.render.PageRenderer;

import app.render.StoragePaths;



import app.upload.LoadingDialog;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import java.util.ArrayList;

public class SelectTextFontColorActivity extends FenralixBaseActivity {

    /**
     * Set to this activity in onCreate before FontListLoader starts; the listeners and tasks use
     * it to build dialogs and database helpers.
     */
    public Context context;

    public String text = "";

    /**
     * Null until FontListLoader finishes. Its author is the font file base name, and path is the
     * display name shown in fontNameView and stored in the name column.
     */
    public Settings selectedFont = null;
    /**
     * After setFontSize, fontSize holds sizeValues[sizeIndex]. textColor starts black and is
     * returned in the color extra.
     */
    public int fontSize = 10, textColor = Color.BLACK;

    public int sizeIndex = 0;

    public EditText fontInput;

    public TextView fontNameView;

    public TextView fontSizeView;

    public LinearLayout colorLayout;

    public ArrayList<Settings> fontList;

    /**
     * Index 4 gives 18 in sizeValues and "18p" in sizeLabels.
     */
    public int defaultSizeIndex = 4;

    public static final int DEFAULT_INDEX = 0;

    /**
     * Database fonts, with a local copy swapped in where its mode is higher, followed by
     * local-only fonts; FontListLoader builds this list once.
     */
    public ArrayList<Settings> installedFonts = new ArrayList<Settings>();

    /**
     * One swatch is built per entry, in this order.
     */
    public int[] colorPalette = new int[] {
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.WHITE,
            Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN,
            Color.MAGENTA
    };

    /**
     * 입력이 걸러져야 되는 이모티콘 문자 코드.
     */
    public int[] symbolCodes = {
            0x2049,
            0x2194, 0x2195, 0x2196, 0x2197, 0x2198, 0x2199, 0x21a9,
            0x231a, 0x231b,
            0x23e9, 0x23ea, 0x23eb, 0x23ec, 0x23f0, 0x23f3,
            0x25ab, 0x25b6, 0x25c0, 0x263a, 0x2663, 0x2666, 0x2660,
            0x26fa, 0x2716, 0x2733, 0x2734, 0x2755, 0x2795, 0x2796,
            0x2797, 0x27a1, 0x27b0, 0x2934, 0x2935,
            0x2b05, 0x2b06, 0x2b07, 0x2b1b, 0x3030, 0x3297,
            0xd83c, 0xd83d
    };

    /**
     * Returning null keeps the typed text as is, and returning "" drops the whole inserted source.
     * Every char of source is checked, not just start to end. A single match in the fixed range or
     * in symbolCodes rejects all of it and shows a message, so pasting "ab" plus one listed char
     * inserts nothing.
     */
    public InputFilter symbolFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Empty input, such as a deletion, has nothing to check.
            if (source.equals("")){
                return null;
            }

            boolean isOK = true;
            for( int i=0; i<source.length(); i++){

                char c = source.charAt(i);

                if( c >= 0x2648 && c <= 0x2653){

                    isOK  = false;
                }

                for( int j=0; j<symbolCodes.length; j++){

                    if( c == symbolCodes[j] )
                    {
                        isOK = false;
                    }
                }

                // One bad char is enough, so scanning stops there.
                if( !isOK )
                    break;
            }

            if( !isOK ){

                showMessage("이모티콘 문자는 사용하실수 없습니다.");
                return "";
            }

            return null;
        }
    };

    /**
     * Parallel to sizeValues: the same index gives the label and the point value, with 15 entries
     * each.
     */
    public String[] sizeLabels = new String[] {
            "10p", "12p", "14p", "16p", "18p", "20p",
            "24p", "28p", "32p", "36p", "40p", "48p", "56p", "64p", "72p"
    };
    public int[] sizeValues = new int[] {
            10, 12, 14, 16, 18, 20, 24, 28, 32, 36, 40, 48, 56, 64, 72,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.dlg_inserttext);

        // The clear button is wired but hidden right after, so this listener runs only if the view
        // is shown again.
        findViewById(R.id.btnInit)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        fontInput.setText("");
                    }
                });
// 초기화 버튼은 숨긴다
        findViewById(R.id.btnInit).setVisibility(View.GONE);

        findViewById(R.id.btnApply)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Read at apply time, so the extras reflect the current input.
                        text = fontInput.getText().toString();

                        Intent data = new Intent();

                        data.putExtra("title", text);

                        // Built the same way applyFont names the typeface file.
                        data.putExtra("font", selectedFont.author + ".ttf");

                        data.putExtra("size", fontSize);

                        data.putExtra("color", textColor);

                        setResult(RESULT_OK, data);

                        finish();

                        // Zero animations after finish close the dialog without a transition; the
                        // cancel button does the same.
                        overridePendingTransition(0, 0);
                    }
                });

        findViewById(R.id.btnCancel)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        setResult(RESULT_CANCELED);

                        finish();

                        overridePendingTransition(0, 0);
                    }
                });

        // Must be set before FontListLoader starts, because its onPreExecute and doInBackground
        // build objects from context.
        context = this;

        new FontListLoader().execute();
    }

    /**
     * Downloads the chosen font's ttf and png, records the font in FONT_INFO and applies it; the
     * caller sets font before execute.
     */
    public class FontDownloader extends AsyncTask<Void, Integer, Void> {

        public LoadingDialog progressDialog;

        public Settings font;

        @Override
        public void onPreExecute() {

            progressDialog = new LoadingDialog(SelectTextFontColorActivity.this);

            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... key) {

            AppUtils.getServerUrl(SelectTextFontColorActivity.this);

            String urlStr = String.format(
                    "https://files.example//download/font/ttf/%s.ttf",
                    font.author);

            // Files are named after font.author, which matches the author + ".ttf" name used by
            // applyFont and the apply button.
            String targetFilePath = String.format("%s/%s.ttf",
                    StoragePaths.fontPath,
                    font.author);

            AppUtils.downloadFile(urlStr, targetFilePath);

            AppUtils.getServerUrl(SelectTextFontColorActivity.this);

            urlStr = String.format("https://files.example//download/font/image/%s.png",
                    font.author);

            targetFilePath = String.format("%s/%s.png",
                    StoragePaths.fontPath,
                    font.author);

            AppUtils.downloadToFile(urlStr, targetFilePath);

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        @Override
        public void onPostExecute(Void result) {

            progressDialog.dismiss();

            SQLiteOpenHelper fontDbHelper = new FontDb.FontDbHelper(SelectTextFontColorActivity.this);
            SQLiteDatabase db = fontDbHelper.getWritableDatabase();
            // Deleting by idx before inserting leaves one FONT_INFO row per font version.
            db.delete("FONT_INFO", "idx=" + font.version, null);
            ContentValues values = new ContentValues();
            values.put("idx", font.version);
            values.put("name", font.path);
            ContentValuesHelper.put(values, "path", font.author, "updatedate");
            ContentValuesHelper.putCountAndType(font.mode, values, "version", 2, "islocal");
            db.insert("FONT_INFO", null, values);
            fontDbHelper.close();

            // Set before the cancel check, so the choice is kept even if the font is not applied.
            selectedFont = font;

            if (isCancelled())
                return;

            applyFont();
        }
    }

    /**
     * Runs the font merge off the UI thread, then does all view setup in onPostExecute.
     */
    public class FontListLoader extends AsyncTask<Void, Integer, Void> {

        public LoadingDialog progressDialog;

        @Override
        public void onPreExecute() {

            progressDialog = new LoadingDialog(context);

            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... key) {

            ArrayList<Settings> localFontList = new SystemFontLoader(context).fonts;

            FontDb fontDb = new FontDb(context);
            fontDb.open();
            // fontList keeps the raw database list, while installedFonts receives the merged
            // result.
            fontList = fontDb.getFonts();
            fontDb.db.close();

            for (Settings f : fontList) {
                for (Settings f2 : localFontList)
                    if (f.version == f2.version) {
                        // When a local font shares the version and has a higher mode, it replaces
                        // the database entry, with volume set to 1. Example: database mode 1 and
                        // local mode 2 for version 7 adds the local object.
                        if (f.mode < f2.mode) {
                            f2.volume = 1;
                            // Reassigning the loop variable only changes what is added below;
                            // fontList itself is untouched.
                            f = f2;
                        }
                        break;
                    }

                installedFonts.add(f);
            }

            for (Settings f : localFontList) {
                boolean found = false;
                for (Settings f2 : installedFonts)
                    if (f2.version == f.version) {
                        found = true;
                        break;
                    }

                if (found == false) {
                    // Local fonts with no database match get quality 2 and volume 3; for example,
                    // a local version 9 that is absent from the database is added this way.
                    f.quality = 2;
                    f.volume = 3;
                    installedFonts.add(f);
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            progressDialog.dismiss();

            if (isCancelled())
                return;

            // The starting choice is the first database font, not the first installed one.
            selectedFont = fontList.get(0);

            // Views are looked up only here, so applyFont and setFontSize, which use them, may run
            // only after this point.
            fontInput = findViewById(R.id.editText);

            LinearLayout fontPreviewLayout = findViewById(R.id.layoutList);
            colorLayout = findViewById(R.id.layoutColors);

            fontNameView = findViewById(R.id.txtFont);
            fontSizeView = findViewById(R.id.txtSize);

            // 색상 선택 칸 생성
            int i = 0;
            // i runs alongside resId, so colorPalette[i] and resId are the same color.
            for (int resId: colorPalette) {
                LinearLayout parent = new LinearLayout(context);
                parent.setBackgroundColor(Color.WHITE);
                // The white parent with 2px padding draws a border around each 50x50 swatch.
                parent.setPadding(2,2,2,2);

                LinearLayout child = new LinearLayout(context);
                child.setBackgroundColor(colorPalette[i]);
                parent.addView(child, new LinearLayout.LayoutParams(50, 50));
                // Each swatch carries its color as an Integer tag.
                child.setTag(new Integer(colorPalette[i]));
                child.setOnClickListener(new TextColorClickListener(SelectTextFontColorActivity.this));
                colorLayout.addView(parent);
                i++;
            }

            applyFont();

            setFontSize(defaultSizeIndex);

            fontSizeView.setOnClickListener(new FontSizeClickListener(SelectTextFontColorActivity.this));

            fontNameView.setOnClickListener(new FontPickerClickListener(SelectTextFontColorActivity.this));

            // Preset text is restored before the filter is installed, since TextView.setText runs
            // the installed filters.
            if (!text.equals(""))
                fontInput.setText(text);

            fontInput.setFilters(new InputFilter[] { symbolFilter });
        }
    }

    /**
     * Any failure while loading the typeface falls back to sans serif; the label still shows the
     * font's display name.
     */
    public final void applyFont() {
        try {
            fontInput.setTypeface(PageRenderer
                    .loadTypeface(selectedFont.author + ".ttf",
                            context));
        } catch (Exception e) {
            fontInput.setTypeface(Typeface.SANS_SERIF);
        }
        fontNameView.setText(selectedFont.path);
    }

    /**
     * index must be within 0 to 14. The size is applied in dip from sizeValues, so index 4 sets 18
     * dip and the label "18p".
     */
    public final void setFontSize(int index) {

        this.sizeIndex = index;

        this.fontSize = this.sizeValues[this.sizeIndex];

        fontInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.fontSize);

        this.fontSizeView.setText(this.sizeLabels[sizeIndex]);
    }
}
