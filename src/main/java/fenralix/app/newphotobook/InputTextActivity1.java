/*
 * Runs a dialog-styled screen for editing one text item. It reads the starting text, font, size,
 * alignment, colour, width and mode flags from the launching intent, lets the user change them,
 * and returns them in a result intent. onCreate shapes the layout and wires the buttons. The views
 * that need a font are filled only after FontListTask has merged the stored and local font lists
 * off the main thread and picked selectedFont, and then setupViews runs. Size, alignment, width
 * and colour clicks go through onClick, which updates the shared fields and the preview EditText,
 * so Apply returns what the user sees; FontDownloadTask fetches a font's files, records it in
 * FONT_INFO and makes it the selected font.
 */
package fenralix.app.newphotobook;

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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import colorpicker.ColorPickerDialog;

import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;

import app.catalog3.SystemFontLoader;

import app.model.Settings;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import app.cart.FontDb;

import help.TextColorListener;
import help.TextInputFilter;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

/**
 * Acts as its own click listener for the size, alignment, width and colour controls, while Init,
 * Apply and Cancel use their own anonymous listeners.
 */
public class InputTextActivity1 extends FenralixBaseActivity implements OnClickListener {
    /**
     * Starting text from the strText extra; overwritten with the edited text when Apply is
     * pressed.
     */
    public String text = "";
    public EditText editText;
    public TextView fontNameView;
    public TextView fontSizeView;

    /**
     * Set to this at the end of onCreate, before FontListTask starts, because the background task
     * and the Apply dialogs read it.
     */
    public Context context;

    /**
     * Stays null until FontListTask finishes; applyFont and the Apply handler dereference it, so
     * both depend on the font list having loaded.
     */
    public Settings selectedFont = null;

    /**
     * Font rows read from FontDb in the background task; onPostExecute picks selectedFont from
     * this list, not from fontList.
     */
    public ArrayList<Settings> fonts;

    /**
     * Character limit for the title (25) and maker (10) modes; stays 0 for other modes, where
     * Apply checks no length.
     */
    public int maxLength = 0;

    /**
     * Merged list of stored and local fonts built by FontListTask, with arial left out;
     * FontDownloadTask swaps downloaded fonts into it in place.
     */
    public ArrayList<Settings> fontList = new ArrayList<>();

    /**
     * Passed unchanged from the idx extra into both result intents so the caller can tell which
     * item was edited.
     */
    public int index;
    /**
     * Author key of the font to preselect, compared against Settings.author in
     * FontListTask.onPostExecute.
     */
    public String fontName = "나눔고딕";
    /**
     * Overwritten in onCreate by the fontSize extra, which defaults to 10 rather than this value.
     */
    public int fontSize = 14;
    /**
     * 0 is centre, 1 left, and any other value right; onClick writes 2 for right.
     */
    public int alignment = 0;
    public int color = Color.BLACK;

    public ImageView colorPreview;
    public boolean enabled = true;

    public boolean isTitle = false;
    public boolean isMaker = false;

    public boolean isAddress = false;

    public boolean isPhone = false;

    /**
     * Shows the width selector row only when true; the width value is still returned on Apply
     * either way.
     */
    public boolean isWidth = false;
    public int width = 1; //1:큰기본 2:가운데 3:작은

    /**
     * Fills the views once selectedFont is known and is called from FontListTask.onPostExecute;
     * fontNameView, fontSizeView and colorPreview must already be bound, which onCreate does
     * before starting the task.
     */
    public static void setupViews(InputTextActivity1 activity) {
        TextInputFilter filter = new TextInputFilter(activity);
        activity.editText = activity.findViewById(R.id.editText);
        activity.editText.setFilters(new InputFilter[]{filter});
        // A disabled field still shows the text and styling, and Apply still returns its contents.
        if (!activity.enabled) activity.editText.setEnabled(false);

        activity.applyFont();

        // Title mode gets no listeners on the font name and size views, so only other modes can
        // open those pickers.
        if (!activity.isTitle) {
            activity.fontNameView.setOnClickListener(new ConfirmTaskClickListener(activity));
            activity.fontSizeView.setOnClickListener(new fenralix.app.newphotobook.FontSizeClickListener(activity));
        }

        // An empty or null starting text leaves the field as the layout built it.
        if (activity.text != null && !activity.text.equals("")) activity.editText.setText(activity.text);

        activity.fontSizeView.setText(activity.fontSize + "");

        // The alignment code picks both the gravity and which alignment button gets its
        // highlighted drawable; for example, alignment 2 falls to the last branch and highlights
        // rightAlign.
        if (activity.alignment == 0) {
            activity.editText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            activity.findViewById(R.id.centerAlign).setBackground(activity.getResources().getDrawable(R.drawable.center_align_d));

        } else if (activity.alignment == 1) {
            activity.editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            activity.findViewById(R.id.leftAlign).setBackground(activity.getResources().getDrawable(R.drawable.left_align_d));

        } else {
            activity.editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            activity.findViewById(R.id.rightAlign).setBackground(activity.getResources().getDrawable(R.drawable.right_align_d));

        }

        // Width 1, 2 or 3 highlights one of the three width buttons, and any other value
        // highlights none.
        if (activity.width == 1) {
            activity.findViewById(R.id.bigSize).setBackground(activity.getResources().getDrawable(R.drawable.font_big_size_h));
        } else if (activity.width == 2) {
            activity.findViewById(R.id.mediumSize).setBackground(activity.getResources().getDrawable(R.drawable.font_medium_size_h));
        } else if (activity.width == 3) {
            activity.findViewById(R.id.smallSize).setBackground(activity.getResources().getDrawable(R.drawable.font_small_size_h));
        }

        activity.editText.setTextColor(activity.color);
        // Size is set in dip, the same unit onClick uses, so a fontSize of 14 means 14dp here.
        activity.editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.fontSize);
        activity.colorPreview.setBackgroundColor(activity.color);
    }

    /**
     * Loads the typeface for selectedFont.author from the app assets under font/. If that fails,
     * it tries PageRenderer.loadTypeface with the same file name, and last of all plain sans
     * serif. Needs selectedFont set and is called both from setupViews and after a download.
     */
    public final void applyFont() {
        try {
            Typeface tf = Typeface.createFromAsset(getAssets(), "font/" + selectedFont.author + ".ttf");
            editText.setTypeface(tf);
        } catch (Exception e) {
            // A null editText also makes the first setTypeface throw; returning here skips the
            // fallbacks and the name and size updates.
            if (editText == null) return;
            try {
                editText.setTypeface(PageRenderer.loadTypeface(selectedFont.author + ".ttf", context));
            } catch (Exception e2) {
                editText.setTypeface(Typeface.SANS_SERIF);
            }
        }
        // The shown name comes from the path field, while font files are keyed by author.
        fontNameView.setText(selectedFont.path);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        // White text would vanish on the normal field, so it gets a grey background, the same as
        // picking the white swatch in onClick.
        if (color == Color.WHITE)
            editText.setBackgroundColor(Color.GRAY);
    }

    /**
     * Finishes with no result data, unlike the Cancel button, which returns the text and idx.
     */
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the intent extras into fields, shapes the layout for the chosen mode, wires the
     * buttons and then starts FontListTask; views that need the selected font are filled later by
     * setupViews.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android requires window features to be requested
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window do not close it, so only Apply, Cancel or back end the
        // screen.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.dlg_inserttext_photobook1);

        if (getIntent().hasExtra("strText"))
            text = getIntent().getStringExtra("strText");

        if (getIntent().hasExtra("strFont"))
            fontName = getIntent().getStringExtra("strFont");

        // Missing extras fall back to size 10, centre alignment and black.
        fontSize = getIntent().getIntExtra("fontSize", 10);
        alignment = getIntent().getIntExtra("textAlign", 0);
        color = getIntent().getIntExtra("fontColor", Color.BLACK);

        index = getIntent().getIntExtra("idx", 0);

        isTitle = getIntent().getBooleanExtra("isTitle", false);
        isMaker = getIntent().getBooleanExtra("isMaker", false);
        isAddress = getIntent().getBooleanExtra("isAddress", false);
        isPhone = getIntent().getBooleanExtra("isPhone", false);

        enabled = getIntent().getBooleanExtra("isEnable", true);

        boolean enter = getIntent().getBooleanExtra("enter", false);

        // Without the enter extra, the field becomes single-line text with the email-address
        // variation, so no newline can be typed from the keyboard.
        if (!enter) {
            EditText editText = ((EditText) findViewById(R.id.editText));
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        isWidth = getIntent().getBooleanExtra("isWidth", false);
        width = getIntent().getIntExtra("width", 1);

        // The width row is hidden unless isWidth is set, but the width from the extra is still
        // returned on Apply.
        if (isWidth) {
            findViewById(R.id.layoutSize).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutSize).setVisibility(View.GONE);
        }

        // A transparent window background means only the layout is drawn, centred on the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.CENTER);

        fontNameView = findViewById(R.id.txtFontName);
        fontNameView.setText("");
        fontSizeView = findViewById(R.id.txtFontSize);
        colorPreview = findViewById(R.id.ivCurrentColor);

        // The mode flags are checked in order, so if several are set only the first shapes the
        // layout; each mode hides the edit and colour tool rows, and title and maker also set
        // maxLength.
        if (isTitle) {
            ((TextView) findViewById(R.id.txtTitle)).setText("제목입력");
            ((TextView) findViewById(R.id.txtTitle1)).setText("(최대 25자/50byte 이내, 이모티콘 입력 불가)");
            // Checked against the whole text, newlines included, when Apply is pressed.
            maxLength = 25;

            ((LinearLayout) findViewById(R.id.layoutEditTool)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.layoutColorTool)).setVisibility(View.GONE);
        }

        else if(isMaker) {
            ((TextView) findViewById(R.id.txtTitle)).setText("지은이입력");
            ((TextView) findViewById(R.id.txtTitle1)).setText("(최대 10자/20byte 이내, 이모티콘 입력 불가)");
            maxLength = 10;

            ((LinearLayout) findViewById(R.id.layoutEditTool)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.layoutColorTool)).setVisibility(View.GONE);
        }

        else if(isAddress){
            ((TextView) findViewById(R.id.txtTitle)).setText("주소입력");

            // Address and phone modes set no maxLength, and Apply runs no length, line or
            // character checks for them.
            findViewById(R.id.txtTitle1).setVisibility(View.GONE);
            findViewById(R.id.layoutEditTool).setVisibility(View.GONE);
            findViewById(R.id.layoutColorTool).setVisibility(View.GONE);
        }

        else if(isPhone){
            ((TextView) findViewById(R.id.txtTitle)).setText("전화번호 입력");

            findViewById(R.id.txtTitle1).setVisibility(View.GONE);
            findViewById(R.id.layoutEditTool).setVisibility(View.GONE);
            findViewById(R.id.layoutColorTool).setVisibility(View.GONE);
        }

        findViewById(R.id.btnInit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the text; size, colour, alignment and width keep their current
                // values.
                editText.setText("");
            }
        });

        findViewById(R.id.btnApply).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Reads the field once, so the checks and the result use the same text.
                text = editText.getText().toString();

                if (isTitle) {
                    // String.split drops trailing empty strings, so a trailing newline does not
                    // count as an extra line: "ab\ncd\n" gives two parts and passes.
                    String[] split = text.split("\n");

                    // Length counts characters including newlines: "ab\ncd" is 5.
                    if (text.length() > maxLength) {
                        new OkMessageDialog(context, "최대 한글 25자/50byte 까지\n입력 가능합니다.").show();
                        return;
                    }

                    if (split.length > 2) {
                        new OkMessageDialog(context, "제목은 2줄이상 입력할수 없습니다.").show();
                        return;
                    }

                    for (int i = 0; i < split.length; i++) {
                        // Each line may hold only ASCII letters and digits, the listed
                        // punctuation, spaces, quotes, and Hangul jamo (U+3130–U+318F) or
                        // syllables (U+AC00–U+D7AF); an empty line matches because of the star.
                        Boolean matches = split[i].matches("^[a-zA-Z0-9!@#$%^&*(_\\-)=+,.<>/?`~;:\' \"\\u3130-\\u318F\\uAC00-\\uD7AF]*$");
                        if (!matches) {
                            Toast.makeText(context, "한글, 영어, 숫자를 제외한 외국어, 특수문자는 입력이 불가능합니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                } else if (isMaker) {
                    // Same three checks as title mode, but with the 10-character limit.
                    String[] split = text.split("\n");

                    if (text.length() > maxLength) {
                        new OkMessageDialog(context, "최대 한글 10자/20byte 까지\n입력 가능합니다.").show();
                        return;
                    }

                    if (split.length > 2) {
                        new OkMessageDialog(context, "지은이는 2줄이상 입력할수 없습니다.").show();
                        return;
                    }

                    for (int i = 0; i < split.length; i++) {
                        Boolean matches = split[i].matches("^[a-zA-Z0-9!@#$%^&*(_\\-)=+,.<>/?`~;:\' \"\\u3130-\\u318F\\uAC00-\\uD7AF]*$");
                        if (!matches) {
                            Toast.makeText(context, "한글, 영어, 숫자를 제외한 외국어, 특수문자는 입력이 불가능합니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // Result keys are title, size, align, color, font (the selected font's author),
                // idx and width.
                Intent intent = new Intent();
                intent.putExtra("title", text);
                intent.putExtra("size", fontSize);
                intent.putExtra("align", alignment);
                intent.putExtra("color", color);
                intent.putExtra("font", selectedFont.author);
                intent.putExtra("idx", index);

                intent.putExtra("width", width);

                setResult(RESULT_OK, intent);
                finish();

                // Called after finish with zero animations, so the screen closes without a
                // transition.
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Cancel still returns the current text and idx under RESULT_CANCELED, but none of
                // the style values.
                Intent intent = new Intent();
                intent.putExtra("title", editText.getText().toString());
                intent.putExtra("idx", index);
                setResult(RESULT_CANCELED, intent);
                finish();

                overridePendingTransition(0, 0);
            }
        });

        // Only title mode skips wiring the colour, size, alignment and width controls.
        if (!isTitle) {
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

        context = this;
        // Loads fonts in the background; setupViews runs when the task finishes.
        new FontListTask().execute();
    }

    /**
     * Each branch updates the shared field first and then the preview, so Apply returns exactly
     * what is shown.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sizePlus:
                fontSize++;
                // Size is clamped to 9..30: at 30, plus gives 31, which is set back to 30.
                if (fontSize > 30) fontSize = 30;
                fontSizeView.setText(fontSize + "");
                editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                break;
            case R.id.sizeMinus:
                fontSize--;
                // At 9, minus gives 8, which is set back to 9. The starting size from the intent
                // is not clamped, so 40 stays until the first click, when plus drops it to 30.
                if (fontSize < 9) fontSize = 9;
                fontSizeView.setText(fontSize + "");
                editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                break;
            case R.id.leftAlign:
                // Each alignment branch highlights its own button and resets the other two, so one
                // stays highlighted.
                alignment = 1;
                editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);


                findViewById(R.id.leftAlign).setBackground(getResources().getDrawable(R.drawable.left_align_d));
                findViewById(R.id.centerAlign).setBackground(getResources().getDrawable(R.drawable.center_align));
                findViewById(R.id.rightAlign).setBackground(getResources().getDrawable(R.drawable.right_align));
                break;
            case R.id.centerAlign:
                alignment = 0;
                editText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                findViewById(R.id.centerAlign).setBackground(getResources().getDrawable(R.drawable.center_align_d));
                findViewById(R.id.leftAlign).setBackground(getResources().getDrawable(R.drawable.left_align));
                findViewById(R.id.rightAlign).setBackground(getResources().getDrawable(R.drawable.right_align));
                break;
            case R.id.rightAlign:
                alignment = 2;
                editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                findViewById(R.id.rightAlign).setBackground(getResources().getDrawable(R.drawable.right_align_d));
                findViewById(R.id.leftAlign).setBackground(getResources().getDrawable(R.drawable.left_align));
                findViewById(R.id.centerAlign).setBackground(getResources().getDrawable(R.drawable.center_align));
                break;
            case R.id.bigSize:
                // Width buttons follow the same one-highlighted pattern, and 1, 2 and 3 match the
                // codes setupViews reads.
                width = 1;
                findViewById(R.id.bigSize).setBackground(getResources().getDrawable(R.drawable.font_big_size_h));
                findViewById(R.id.mediumSize).setBackground(getResources().getDrawable(R.drawable.font_medium_size));
                findViewById(R.id.smallSize).setBackground(getResources().getDrawable(R.drawable.font_small_size));
                break;
            case R.id.mediumSize:
                width = 2;
                findViewById(R.id.mediumSize).setBackground(getResources().getDrawable(R.drawable.font_medium_size_h));
                findViewById(R.id.bigSize).setBackground(getResources().getDrawable(R.drawable.font_big_size));
                findViewById(R.id.smallSize).setBackground(getResources().getDrawable(R.drawable.font_small_size));
                break;
            case R.id.smallSize:
                width = 3;
                findViewById(R.id.smallSize).setBackground(getResources().getDrawable(R.drawable.font_small_size_h));
                findViewById(R.id.bigSize).setBackground(getResources().getDrawable(R.drawable.font_big_size));
                findViewById(R.id.mediumSize).setBackground(getResources().getDrawable(R.drawable.font_medium_size));
                break;
            case R.id.ivTextColor1:
                // Only the white swatch gives the field a grey background; every other swatch
                // restores the textfield drawable so an earlier grey does not linger.
                color = Color.WHITE;
                editText.setTextColor(color);
                colorPreview.setBackgroundColor(color);
                editText.setBackgroundColor(Color.GRAY);
                break;
            case R.id.ivTextColor2:
                color = Color.BLACK;
                editText.setTextColor(color);
                colorPreview.setBackgroundColor(color);
                editText.setBackgroundResource(R.drawable.textfield);
                break;
            case R.id.ivTextColor3:
                // Fixed ARGB values are stored as they are in color and returned under the color
                // key.
                color = 0xffc00000;
                editText.setTextColor(color);
                colorPreview.setBackgroundColor(color);
                editText.setBackgroundResource(R.drawable.textfield);
                break;
            case R.id.ivTextColor4:
                color = Color.RED;
                editText.setTextColor(color);
                colorPreview.setBackgroundColor(color);
                editText.setBackgroundResource(R.drawable.textfield);
                break;
            case R.id.ivTextColor5:
                color = 0xffffc000;
                editText.setTextColor(color);
                colorPreview.setBackgroundColor(color);
                editText.setBackgroundResource(R.drawable.textfield);
                break;
            case R.id.ivTextColor6:
                color = Color.YELLOW;
                editText.setTextColor(color);
                colorPreview.setBackgroundColor(color);
                editText.setBackgroundResource(R.drawable.textfield);
                break;

            case R.id.ivTextColor7:
                color = 0xff92d050;
                editText.setTextColor(color);
                colorPreview.setBackgroundColor(color);
                editText.setBackgroundResource(R.drawable.textfield);
                break;

            case R.id.ivTextColor8:
                color = 0xff00b050;
                editText.setTextColor(color);
                colorPreview.setBackgroundColor(color);
                editText.setBackgroundResource(R.drawable.textfield);
                break;

            case R.id.ivTextColor9:
                color = 0xff00b0f0;
                editText.setTextColor(color);
                colorPreview.setBackgroundColor(color);
                editText.setBackgroundResource(R.drawable.textfield);
                break;

            case R.id.ivTextColor10:
                color = 0xff0070c0;
                editText.setTextColor(color);
                colorPreview.setBackgroundColor(color);
                editText.setBackgroundResource(R.drawable.textfield);
                break;

            case R.id.ivTextColor11:
                color = 0xff002060;
                editText.setTextColor(color);
                colorPreview.setBackgroundColor(color);
                editText.setBackgroundResource(R.drawable.textfield);
                break;

            case R.id.ivTextColor12:
                color = 0xff7030a0;
                editText.setTextColor(color);
                colorPreview.setBackgroundColor(color);
                editText.setBackgroundResource(R.drawable.textfield);
                break;

            case R.id.ivTextColor13:
                // Opens a picker seeded with the current colour, handing this activity to
                // TextColorListener.
                ColorPickerDialog colorPicker = new ColorPickerDialog(this, color, false, new TextColorListener(InputTextActivity1.this));
                colorPicker.open();
                break;
        }
    }

    /**
     * Shows a non-cancelable loading dialog and merges the FontDb rows with the fonts from
     * SystemFontLoader off the main thread. Then, on the main thread, it picks selectedFont and
     * calls setupViews.
     */
    public class FontListTask extends AsyncTask<Void, Integer, Void> {
        public LoadingDialog progressDialog;

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(InputTextActivity1.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... filenames) {
            SystemFontLoader fontLoader = new SystemFontLoader(context);

            ArrayList<Settings> local = fontLoader.fonts;

            FontDb fontDb = new FontDb(context);
            // The database read happens here, off the main thread; the helper is closed once the
            // rows are in fonts.
            fontDb.open();
            fonts = fontDb.getFonts();
            fontDb.dbHelper.close();


            // a bundled copy with a newer version replaces the stored one
            for (Settings font : fonts) {
                // Fonts are matched on version. The first local font with the same version is
                // compared by mode, and if the stored mode is lower, the local object goes into
                // fontList instead and gets volume 1; reassigning the loop variable changes only
                // what is added, not the fonts list. For example, stored version 5 mode 1 against
                // local version 5 mode 2 adds the local entry.
                for (Settings model : local) {
                    if (font.version == model.version) {
                        if (font.mode < model.mode) {
                            font = model;
                            model.volume = 1;
                        }
                        break;
                    }
                }


                // Fonts whose author is arial are never listed.
                if (!font.author.equals("arial"))
                    fontList.add(font);
            }

            // Local fonts with no matching version in fontList are appended with quality 2 and
            // volume 3; for example, a local version 7 absent from the database is added this way.
            for (Settings font : local) {
                boolean exist = false;
                for (Settings model : fontList) {
                    if (model.version == font.version) {
                        exist = true;
                        break;
                    }
                }
                if (exist) continue;

                font.quality = 2;
                font.volume = 3;
                if (!font.author.equals("arial"))
                    fontList.add(font);
            }


            return null;
        }

        public void onPostExecute(Void result) {

            try {
                // The dialog is dismissed before the cancel check, so it does not stay on screen
                // after a cancel.
                if (progressDialog.isShowing()) progressDialog.dismiss();
                if (isCancelled()) return;

                // Looks up fontName among the database fonts by author, and the first match wins.
                for (Settings font : fonts) {
                    if (font.author.equals(fontName)) {
                        selectedFont = font;
                        break;
                    }
                }

                // With no match, the first stored font is used, so the database is expected to
                // hold at least one font.
                if (selectedFont == null) {
                    selectedFont = fonts.get(0);
                }

                setupViews(InputTextActivity1.this);


            } catch (final IllegalArgumentException e) {
                // Errors from view setup are only logged, leaving the views as they were.
                e.printStackTrace();
            } catch (final OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads a font's ttf and preview png into StoragePaths.fontPath, then replaces its
     * FONT_INFO row and makes it the selected font; font must be assigned before execute(), since
     * every step reads it.
     */
    public class FontDownloadTask extends AsyncTask<Void, Integer, Void> {
        public LoadingDialog progressDialog;
        public Settings font;

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(InputTextActivity1.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... filenames) {
            AppUtils.getServerUrl(InputTextActivity1.this);

            // Files are named by font.author, the same key applyFont passes to the asset lookup
            // and to PageRenderer.loadTypeface.
            AppUtils.downloadFile(String.format("https://cdn.fontstore.example/download/font/ttf/%s.ttf", font.author), String.format("%s/%s.ttf", StoragePaths.fontPath, font.author));

            AppUtils.getServerUrl(InputTextActivity1.this);

            AppUtils.downloadToFile(String.format("https://cdn.fontstore.example/download/font/image/%s.png", font.author), String.format("%s/%s.png", StoragePaths.fontPath, font.author));

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        @Override
        public void onPostExecute(Void result) {
            progressDialog.dismiss();

            // Sets volume to 0 after a download, where FontListTask sets 1 or 3.
            font.volume = 0;

            SQLiteOpenHelper dbHelper = new FontDb.FontDbHelper(InputTextActivity1.this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Deleting before inserting keeps one row per idx, so a repeat download replaces the
            // row rather than adding a second.
            db.delete("FONT_INFO", "idx=" + font.version, null);
            ContentValues values = new ContentValues();
            // Fields map to columns crosswise: version goes to idx, path to name, author to path
            // and mode to version, with islocal set to 2.
            values.put("idx", font.version);
            values.put("name", font.path);
            values.put("path", font.author);
            values.put("updatedate", (String) null);
            values.put("version", font.mode);
            values.put("islocal", 2);

            db.insert("FONT_INFO", null, values);
            dbHelper.close();

            // Replaces the entry with the same version in place, keeping its position in the list.
            for (int i = 0; i < fontList.size(); i++) {
                if (fontList.get(i).version == font.version) {
                    fontList.remove(i);

                    if (!font.author.equals("arial"))
                        fontList.add(i, font);
                }
            }

            // Also added to fonts, the list FontListTask.onPostExecute searches by author.
            if (!font.author.equals("arial"))
                fonts.add(font);

            // The font becomes the selection even when the task is cancelled; only the preview
            // refresh is skipped then.
            selectedFont = font;

            if (isCancelled()) return;
            applyFont();
        }
    }

}
