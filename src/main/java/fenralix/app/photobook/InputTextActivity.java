/*
 * Lets the user edit a short text and choose a font for it, then returns the text and the font's
 * author value as the activity result. onCreate reads the intent extras, wires the buttons and
 * starts FontLoadTask. That task merges database fonts with system fonts into fontList in the
 * background. It then picks the preselected font on the UI thread and calls setupViews, which
 * binds the edit box, applies the font and installs the emoji filter. FontDownloadTask fetches a
 * font's files, rewrites its FONT_INFO row and applies it. editText and font stay null until
 * FontLoadTask finishes.
 */
package fenralix.app.photobook;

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
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import app.model.Settings;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;

import app.cart.FontDb;

import app.catalog3.SystemFontLoader;

import util.ContentValuesHelper;

public class InputTextActivity extends FenralixBaseActivity {

    /**
     * Assigned only in setupViews, so it is null until fonts have loaded; applyFont relies on
     * this.
     */
    public EditText editText;

    /**
     * Starts as the "strText" extra; Apply overwrites it with the edited text, and setupViews
     * pre-fills the box only when it is non-empty.
     */
    public String text = "";

    /**
     * Selected font; its author names the .ttf file and is returned as the "font" extra, while its
     * path is the label shown in fontNameView.
     */
    public Settings font = null;

    /**
     * Limit checked by Apply against String.length(), so it counts UTF-16 chars; the default is 25
     * when the extra is absent.
     */
    public int maxSize = 0;

    public ArrayList<Settings> fontList = new ArrayList<Settings>();
    public ArrayList<Settings> fonts;

    public TextView fontNameView;

    /**
     * Set at the end of onCreate but before FontLoadTask starts, because doInBackground builds its
     * loaders from it.
     */
    public Context context;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or Android rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dlg_inserttext_photobook);

        Intent i = getIntent();

        text = i.getStringExtra("strText");

        // A transparent background and centered gravity make the activity look like a floating
        // dialog over the caller.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().setGravity(Gravity.CENTER);

        fontNameView = findViewById(R.id.txtFontName);
        fontNameView.setText("");

        maxSize = i.getIntExtra("maxsize", 25);

        findViewById(R.id.btnInit).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                editText.setText("");
            }

        });

        findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                text = editText.getText().toString();

                // Example: with maxSize 25, a 26-char entry shows the message and keeps the
                // activity open; 25 chars are accepted.
                if (text.length() > maxSize) {
                    new OkMessageDialog(context, "최대 한글 " + maxSize + "자 까지 \n입력 가능합니다.").show();
                } else {
                    Intent i = new Intent();
                    i.putExtra("title", text);
                    i.putExtra("font", font.author);

                    setResult(RESULT_OK, i);

                    finish();
                    // Called right after finish so the closing animation is suppressed.
                    overridePendingTransition(0, 0);
                }
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);

                finish();
                overridePendingTransition(0, 0);
            }
        });

        this.context = this;

        new FontLoadTask().execute();
    }

    public class FontLoadTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog;

        /**
         * Runs on the UI thread; the non-cancelable dialog keeps the user out until onPostExecute
         * dismisses it.
         */
        public void onPreExecute(){
            progressDialog = new LoadingDialog(InputTextActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            boolean isFind = false;

            SystemFontLoader systemFontload = new SystemFontLoader(context);

            ArrayList<Settings> sysFonts = systemFontload.fonts;

            FontDb fontDbHelper = new FontDb(context);
            fontDbHelper.open();

            fonts = fontDbHelper.getFonts();

            // The rows are already read into fonts, so the database handle is closed before the
            // merge.
            fontDbHelper.db.close();

            Settings localFont = null;
            // For each database font, a system font with the same version replaces it only when
            // the database mode is lower; that system entry gets volume 1. Example: database mode
            // 1 and system mode 2 add the system entry, while equal modes keep the database entry.
            // Unmatched database fonts are added unchanged.
            for (Settings cFont : fonts) {
                isFind = false;

                for (Settings sysFont : sysFonts) {
                    if (cFont.version == sysFont.version) {
                        isFind = true;

                        if (cFont.mode < sysFont.mode) {
                            sysFont.volume = 1;
                            localFont = sysFont;
                        } else localFont = cFont;

                        break;
                    }
                }

                if (isFind) fontList.add(localFont);
                else fontList.add(cFont);
            }

            // Appends after the database-ordered entries any system font whose version matches
            // nothing already in fontList.
            for (Settings sysFont : sysFonts) {
                isFind = false;

                for (Settings cFont : fontList) {
                    if (cFont.version == sysFont.version) {
                        isFind = true;
                        break;
                    }
                }

                if (!isFind) { //목록에 없는 시스템 폰트는 추가
                    sysFont.quality = 2;
                    sysFont.volume = 3;

                    fontList.add(sysFont);
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                if (progressDialog.isShowing()) progressDialog.dismiss();

                if (isCancelled()) ;
                else {
                    String strFont = getIntent().getStringExtra("strFont");

                    // The preselected font is looked up in the merged fontList, so a name found
                    // only among system fonts is also selected.
                    for (Settings font : fontList) if (font.author.equals(strFont)) {
                        InputTextActivity.this.font = font;
                        break;
                    }
                    // Falls back to the first entry of the merged list, which includes system
                    // fonts when the database holds none.
                    if (InputTextActivity.this.font == null) InputTextActivity.this.font = fontList.get(0);

                    // Runs only after font is chosen, because applyFont dereferences it.
                    InputTextActivity.setupViews(InputTextActivity.this);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Each value is compared with each single UTF-16 char of typed input; a match rejects the
     * whole insertion.
     */
    public int[] blockedCodePoints = new int[]{8265, 8596, 8597, 8598, 8599, 8600, 8601, 8617, 8986, 8987, 9193, 9194, 9195, 9196, 9200, 9203, 9643,  9654, 9664, 9786, 9827, 9830, 9824, 9978, 10006, 10035, 10036, 10069, 10133, 10134, 10135, 10145, 10160, 10548, 10549, 11013, 11014, 11015, 11035, 12336, 12951, 55356, 55357};

    /**
     * Returning null accepts the insertion unchanged, and returning "" drops all of it. One
     * blocked char in a pasted chunk therefore discards the whole paste and shows the message.
     */
    public InputFilter inputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Deletions arrive with an empty source and are let through without scanning.
            if (source.equals("")) return null;

            boolean canDisplay = true;

            for (int i = 0; i < source.length(); i++) {
                char cd = source.charAt(i);

                if (cd >= '\u2648' && cd <= '\u2653') {
                    canDisplay = false;
                }

                for (int b = 0; b < blockedCodePoints.length; b++) {

                    int v = blockedCodePoints[b];

                    if (cd == v) {
                        canDisplay = false;
                    }
                }

                // Once one char is rejected, the remaining chars need not be checked.
                if (canDisplay == false) break;
            }

            if (!canDisplay) {

                showMessage("이모티콘 문자는 사용하실수 없습니다.");

                return "";
            }

            return null;
        }
    };

    /**
     * Static helper called from onPostExecute on the UI thread. editText must be found before
     * applyFont, which uses it. Filters are set after setText, so pre-filled text is not filtered;
     * only later edits are.
     */
    public static void setupViews(InputTextActivity inputTextActivity) {
        inputTextActivity.editText = inputTextActivity.findViewById(R.id.editText);

        inputTextActivity.applyFont();

        inputTextActivity.fontNameView.setOnClickListener(new InputTextDialogListener(inputTextActivity));

        if (!inputTextActivity.text.equals("")) inputTextActivity.editText.setText(inputTextActivity.text);

        if (!inputTextActivity.text.equals("")) inputTextActivity.editText.setText(inputTextActivity.text);
        inputTextActivity.editText.setFilters(new InputFilter[]{inputTextActivity.inputFilter});
    }

    /**
     * The caller must set font before execute, because doInBackground builds both file names from
     * font.author.
     */
    public class FontDownloadTask extends AsyncTask<Void, Integer, Void> {
        public Settings font;
        public LoadingDialog progressDialog;


        public void onPreExecute(){
            progressDialog = new LoadingDialog(InputTextActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        public Void doInBackground(Void... arg0) {
            AppUtils.getServerUrl(InputTextActivity.this);

            String url = String.format("https://download.photobook.example/download/font/ttf/%s.ttf", font.author);
            // The .ttf is saved as StoragePaths.fontPath/<author>.ttf, the name applyFont later
            // loads.
            String dest = String.format("%s/%s.ttf", StoragePaths.fontPath, font.author);

            AppUtils.downloadFile(url, dest);

            AppUtils.getServerUrl(InputTextActivity.this);
            url = String.format("https://download.photobook.example/download/font/image/%s.png", font.author);
            dest = String.format("%s/%s.png", StoragePaths.fontPath, font.author);

            AppUtils.downloadToFile(url, dest);

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {

        }

        @Override
        public void onPostExecute(Void result) {
            progressDialog.dismiss();

            FontDb.FontDbHelper mDbHelper = new FontDb.FontDbHelper(InputTextActivity.this);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();

            // Deleting by idx before inserting leaves a single FONT_INFO row for this font's
            // version.
            String where = "idx=" + font.version;

            db.delete("FONT_INFO", where, null);

            ContentValues values = new ContentValues();
            values.put("idx", font.version);
            // Columns map idx to version, name to path and version to mode; the row is stored with
            // islocal 2.
            values.put("name", font.path);

            ContentValuesHelper.put(values, "path", font.author, "updatedate");

            values.put("version", font.mode);
            values.put("islocal", 2);

            db.insert("FONT_INFO", null, values);

            mDbHelper.close();


            // The downloaded font becomes the activity's selection before it is applied to the
            // edit box.
            InputTextActivity.this.font = font;

            if (isCancelled()) ;
            else applyFont();
        }
    }

    /**
     * Loads <author>.ttf through PageRenderer. On any exception it falls back to sans serif. If
     * editText is still null, the NullPointerException from setTypeface lands here and the method
     * returns before touching fontNameView.
     */
    public final void applyFont() {
        try {
            editText.setTypeface(PageRenderer.loadTypeface(font.author + ".ttf", context));
        } catch (Exception e) {
            if (editText == null) return;

            editText.setTypeface(Typeface.SANS_SERIF);
        }

        fontNameView.setText(font.path);

        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        // Every font gets 14dip except the one whose author is "nanumpen", which is enlarged to
        // 18dip.
        if (font.author.equals("nanumpen")) editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
    }

}
