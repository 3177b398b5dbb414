/*
 * Shows a dialog-style screen where the user edits one block of text and chooses its font, size,
 * alignment, color and width, then hands these back to the caller as an activity result. onCreate
 * reads the starting values from Intent extras, wires the buttons and starts LoadFontsTask. That
 * task merges stored, system and asset fonts on a worker thread. Its onPostExecute then picks the
 * starting font and calls setup, which binds editText and copies the saved state into the views.
 * Click handlers that read editText rely on setup having run first. DownloadFontTask fetches a
 * font file and re-applies the font when it finishes.
 */
package fenralix.app.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import textinput.ColorPickedListener;
import colorpicker.ColorPickerDialog;

import app.cart.FontDb;
import app.cart.FontNewDb;
import app.catalog3.AssetFontLoader;
import app.catalog3.SystemFontLoader;
import app.model.Settings;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class InputTextPortraitActivity extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * Starting text from the "strText" extra; the apply button overwrites it with the trimmed text
     * before returning it.
     */
    public String text = "";
    /**
     * Null until LoadFontsTask.onPostExecute picks a font; applyFont and the apply button
     * dereference it, so they depend on that pick having happened.
     */
    public Settings selectedFont = null;
    /**
     * Size in dip, kept between 9 and 30 by the plus and minus buttons; onCreate replaces this
     * default with the "fontSize" extra, or 10 when that extra is absent.
     */
    public int fontSize = 14;
    /**
     * Alignment code: 0 centers, 1 aligns left, and any other value (2 from the right button)
     * aligns right.
     */
    public int textAlign = 0;
    public int textColor = Color.BLACK;
    public int index;
    public EditText editText;
    public Context context;
    /**
     * Character limit checked on apply: 25 in title mode and 10 in maker mode; in other modes no
     * branch reads it.
     */
    public int maxLength = 0;
    /**
     * Fonts offered to the user, built by LoadFontsTask in three passes: stored fonts, then system
     * fonts not yet listed, then asset fonts.
     */
    public ArrayList<Settings> availableFonts = new ArrayList<Settings>();
    /**
     * Compared with each font's author and with its language file name to pick the starting font;
     * the "strFont" extra replaces it when present.
     */
    public String defaultFontName = "나눔고딕";
    public TextView fontNameView;
    public TextView fontSizeView;
    /**
     * Fonts read from FontDb and sorted; also the fallback source for the starting font when no
     * name matches.
     */
    public ArrayList<Settings> fontList;
    public boolean isTitle = false;
    public boolean isMaker = false;
    public ImageView currentColorView;
    /**
     * From the "isEnable" extra; false makes setup disable the edit field.
     */
    public boolean enabled = true;
    public boolean isWidth = false;
    /**
     * Width choice: 1 big, 2 medium, 3 small; returned as the "width" extra.
     */
    public int fontWidth = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws because
        // content has already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside the window does not finish the screen, so closing goes through the
        // buttons, which set a result.
        setFinishOnTouchOutside(false);


        setContentView(R.layout.activity_input_text2);

        if (getIntent().hasExtra("strText"))
            text = getIntent().getStringExtra("strText");

        if (getIntent().hasExtra("strFont"))
            defaultFontName = getIntent().getStringExtra("strFont");

        fontSize = getIntent().getIntExtra("fontSize", 10);
        textAlign = getIntent().getIntExtra("textAlign", 0);
        textColor = getIntent().getIntExtra("fontColor", Color.BLACK);
        index = getIntent().getIntExtra("idx", 0);

        isTitle = getIntent().getBooleanExtra("isTitle", false);
        isMaker = getIntent().getBooleanExtra("isMaker", false);
        enabled = getIntent().getBooleanExtra("isEnable", true);

        // Without a true "enter" extra the field is single-line text, so Enter cannot insert line
        // breaks.
        if (!getIntent().getBooleanExtra("enter", false)) {
            ((EditText) findViewById(R.id.editText)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        isWidth = getIntent().getBooleanExtra("isWidth", false);
        fontWidth = getIntent().getIntExtra("width", 1);

        // The width button row shows only when the caller passes a true "isWidth".
        if (isWidth) {
            findViewById(R.id.layoutSize).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutSize).setVisibility(View.GONE);
        }
        // A transparent window background and centered gravity make the layout float over the
        // caller like a dialog.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.CENTER);

        fontNameView = findViewById(R.id.txtFontName);
        // Left blank until applyFont writes the selected font's path here.
        fontNameView.setText("");
        fontSizeView = findViewById(R.id.txtFontSize);

        currentColorView = findViewById(R.id.ivCurrentColor);
        // Title and maker modes set their own labels and limits and hide the edit and color tool
        // rows.
        if (isTitle) {
            TextView txtTitle = findViewById(R.id.txtTitle);
            txtTitle.setText("제목입력");
            TextView txtTitle1 = findViewById(R.id.txtTitle1);
            txtTitle1.setText("(최대 25자/50byte 이내, 이모티콘 입력 불가)");
            // The limit counts characters of the trimmed text, newlines included.
            maxLength = 25;
            ((LinearLayout) findViewById(R.id.layoutEditTool1)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.layoutEditTool2)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.layoutColorTool1)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.layoutColorTool2)).setVisibility(View.GONE);
        } else if (isMaker) {
            TextView txtTitle = findViewById(R.id.txtTitle);
            txtTitle.setText("지은이입력");
            TextView txtTitle1 = findViewById(R.id.txtTitle1);
            txtTitle1.setText("(최대 10자/20byte 이내, 이모티콘 입력 불가)");
            maxLength = 10;
            ((LinearLayout) findViewById(R.id.layoutEditTool1)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.layoutEditTool2)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.layoutColorTool1)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.layoutColorTool2)).setVisibility(View.GONE);
        }

        findViewById(R.id.btnInit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Needs editText, which is bound only in setup.
                editText.setText("");
            }
        });
        findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rebuilds the text line by line without trailing spaces. Example: "ab  \ncd\n\n"
                // splits into "ab  " and "cd", because split drops trailing empty strings, and
                // becomes "ab\ncd".
                String buff = "";
                String[] list = editText.getText().toString().split("\\n");
                for (int i = 0; i < list.length; i++) {
                    String temp = rTrim(list[i]);
                    if (i < list.length - 1) {
                        temp += "\n";
                    }
                    buff += temp;
                }
                text = buff;
                if (isTitle) {
                    // only Korean, English, digits, common symbols and line breaks are allowed
                    Boolean validChar = buff.matches("^[a-zA-Z0-9!@#$%^&*(_\\-)=+,.<>/?`~;:' \"\\n\\u3130-\\u318F\\uAC00-\\uD7AF]*$");
                    // Invalid text leaves the screen open with a toast and returns nothing.
                    if (!validChar) {
                        Toast.makeText(context, "한글, 영어, 숫자를 제외한 외국어, 특수문자는 입력이 불가능합니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String[] list1 = text.split("\n");
                    // Newlines count here: "abc\ndef" is 7 characters. A 26-character title fails
                    // this check before the line count is tested.
                    if (text.length() > maxLength) {
                        new OkMessageDialog(context, "최대 한글 25자/50byte 까지\n입력 가능합니다.")
                                .show();

                        return;
                    } else {
                        // Trimming has already removed trailing line breaks, so every part is a
                        // real line; "a\nb\nc" gives 3 parts and is refused.
                        if (list1.length > 2) {
                            new OkMessageDialog(context, "제목은 2줄이상 입력할수 없습니다.")
                                    .show();

                            return;
                        }
                    }
                } else if (isMaker) {

                    // Same checks as a title, with a limit of 10 and no character-set check.
                    String[] list1 = buff.split("\n");
                    if (text.length() > maxLength) {
                        new OkMessageDialog(context, "최대 한글 10자/20byte 까지\n입력 가능합니다.")
                                .show();

                        return;
                    } else {
                        if (list1.length > 2) {
                            new OkMessageDialog(context, "지은이는 2줄이상 입력할수 없습니다.")
                                    .show();

                            return;
                        }
                    }

                }

                // Result extras: trimmed text, size, alignment code, color, font name, caller
                // index and width.
                Intent data = new Intent();

                data.putExtra("title", text);
                data.putExtra("size", fontSize);
                data.putExtra("align", textAlign);
                data.putExtra("color", textColor);
                // An empty author falls back to the language file name, the same rule applyFont
                // uses on its second try.
                String fontName = selectedFont.author;
                if (fontName.equals("")) {
                    fontName = AppUtils.getFileNameWithoutExtension(selectedFont.language);
                }


                data.putExtra("font", fontName);
                data.putExtra("idx", index);
                data.putExtra("width", fontWidth);
                setResult(Activity.RESULT_OK, data);

                finish();

                // Passing 0 and 0 right after finish closes the screen without a transition
                // animation.
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel still returns the current untrimmed text and the index, under
                // RESULT_CANCELED.
                Intent data = new Intent();
                data.putExtra("title", editText.getText().toString());
                data.putExtra("idx", index);
                setResult(Activity.RESULT_CANCELED, data);

                finish();

                overridePendingTransition(0, 0);
            }
        });

        // In title mode none of these buttons gets a listener; otherwise they all go to the
        // onClick below.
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
        // Must be set before the task starts, because the task passes context to loaders,
        // databases and dialogs.
        context = InputTextPortraitActivity.this;
        new LoadFontsTask().execute();
    }

    /**
     * AsyncTask runs onPreExecute, doInBackground and onPostExecute in that order, so
     * availableFonts and fontList are complete before the UI thread reads them.
     */
    public class LoadFontsTask extends AsyncTask<Void, Void, Void> {

        public LoadingDialog progressDialog;

        @Override
        public Void doInBackground(Void... params) {
            ArrayList<Settings> systemFonts = new SystemFontLoader(context).fonts;

            FontDb fontDb = new FontDb(context);
            fontDb.open();
            // Stored in the field so the fallback in onPostExecute can reuse this sorted list.
            fontList = fontDb.getFonts();
            fontDb.db.close();

            // Sorted before merging, so stored fonts enter availableFonts in this order.
            Collections.sort(fontList, new EntryOrderComparator(this));

            // stored fonts, replaced by the matching system font when that one is newer
            for (Settings newFont : fontList) {
                for (Settings l : systemFonts) {
                    // Only the first system font that matches by version or by path is considered;
                    // break leaves the loop whether or not it replaced the stored one.
                    if (l.version == newFont.version || l.path.equals(newFont.path)) {
                        if (newFont.mode < l.mode) {
                            // Reassigns only the loop variable: fontList keeps the stored entry
                            // while availableFonts gets the system one, marked with volume 1.
                            // Example: stored mode 1 against system mode 2 lists the system font.
                            newFont = l;
                            l.volume = 1;
                        }
                        break;
                    }
                }
                // Quality 2 tags fonts from the first two passes; asset fonts get 10, which
                // DownloadFontTask checks.
                newFont.quality = 2;
                // Fonts whose author is "arial" are left out here and in the next pass.
                if (!newFont.author.equals("arial"))
                    availableFonts.add(newFont);
            }

            // system fonts not yet in the list
            for (Settings l : systemFonts) {
                boolean exist = false;
                for (Settings newFont : availableFonts) {
                    // Checks against the list built so far, so a system font that replaced a
                    // stored one matches itself and is not added twice.
                    if (newFont.version == l.version || newFont.path.equals(l.path)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    l.quality = 2;
                    // Volume 3 marks system fonts added in this pass; the first pass marks
                    // replacements with 1.
                    l.volume = 3;
                    if (!l.author.equals("arial"))
                        availableFonts.add(l);
                }
            }

            ArrayList<Settings> assetFonts = new AssetFontLoader(context).fonts;

            FontNewDb fontNewDb = new FontNewDb(context);
            fontNewDb.open();
            ArrayList<Settings> installedFonts = fontNewDb.getFonts();
            fontNewDb.db.close();

            // asset fonts, skipped when an older installed font with the same theme exists
            for (Settings a : assetFonts) {
                boolean installedNew = false;
                for (Settings b : installedFonts) {
                    // An asset font is dropped when an installed font shares its theme with a
                    // smaller mode. Example, same theme: installed mode 1 with asset mode 2 drops
                    // it; equal modes keep it.
                    if (b.theme == a.theme && b.mode < a.mode) {
                        installedNew = true;
                        break;
                    }
                }
                if (!installedNew) {
                    // Quality 10 makes DownloadFontTask record this font in FontNewDb once it has
                    // been downloaded.
                    a.quality = 10;
                    availableFonts.add(a);
                }
            }

            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (!isCancelled()) {
                    for (Settings font : availableFonts) {
                        // The first font, in list order, whose author or language file name equals
                        // defaultFontName is chosen.
                        if (font.author.equals(defaultFontName) || AppUtils.getFileNameWithoutExtension(font.language).equals(defaultFontName)) {
                            selectedFont = font;
                            break;
                        }
                    }
                    if (selectedFont == null)
                        selectedFont = fontList.isEmpty() ? availableFonts.get(0) : fontList.get(0);
                    // setup comes after the choice because applyFont reads selectedFont.
                    setup(InputTextPortraitActivity.this);
                }

            } catch (IllegalArgumentException e) {
                // Errors from dismissing or setup are only logged, and the screen stays without
                // setup.
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }


        @Override
        public void onPreExecute() {
            // The non-cancelable dialog stays up until fonts are loaded and setup has bound
            // editText.
            progressDialog = new LoadingDialog(InputTextPortraitActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Tries three typeface sources in order: the asset "font/<author>.ttf", then
     * PageRenderer.loadTypeface with the author or the language file name, then sans serif.
     * createFromAsset throws when the asset is missing, which leads to the fallbacks.
     */
    public final void applyFont() {
        String fontName;

        try {
            fontName = selectedFont.author;
            editText.setTypeface(Typeface.createFromAsset(getAssets(), "font/" + fontName + ".ttf"));
        } catch (Exception e) {
            // The catch also runs when editText is still null, and stops here without touching any
            // view.
            if (editText == null) {
                return;
            }
            try {
                fontName = selectedFont.author;
                if (fontName.equals("")) {
                    fontName = AppUtils
                            .getFileNameWithoutExtension(selectedFont.language);
                }
                editText.setTypeface(PageRenderer.loadTypeface(
                        fontName + ".ttf", context));
            } catch (Exception ex) {
                editText.setTypeface(Typeface.SANS_SERIF);
            }
        }
        fontNameView.setText(selectedFont.path);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        // White text gets a gray background so it stays visible; other colors leave the background
        // unchanged.
        if (textColor == Color.WHITE) {
            editText.setBackgroundColor(Color.GRAY);
        }
    }

    /**
     * Binds editText and copies the activity's state into the views; it is called from
     * LoadFontsTask.onPostExecute once selectedFont is set.
     */
    public static void setup(final InputTextPortraitActivity activity) {
        InputFilter emojiFilter = new SymbolInputFilter(activity);
        activity.editText = ((EditText) activity.findViewById(R.id.editText));
        // setFilters replaces the whole filter array, so SymbolInputFilter is the only filter and
        // length limits are checked on apply.
        activity.editText.setFilters(new InputFilter[]{emojiFilter});
        if (!activity.enabled)
            activity.editText.setEnabled(false);

        // Comes after editText is bound so the first typeface attempt can succeed.
        activity.applyFont();

        if (!activity.isTitle) {
            activity.fontNameView.setOnClickListener(new PortraitTextColorClickListener(activity));
            activity.fontSizeView.setOnClickListener(new PortraitTextSizeClickListener(activity));
        }

        // Null or empty text leaves the field as the layout defines it.
        if (activity.text != null && !activity.text.equals("")) {
            activity.editText.setText(activity.text);
        }

        activity.fontSizeView.setText(activity.fontSize + "");

        // Only the chosen alignment button gets the highlighted drawable; the other two keep their
        // layout look.
        switch (activity.textAlign) {
            case 0:
                activity.editText.setGravity(Gravity.CENTER);
                activity.findViewById(R.id.centerAlign).setBackground(activity.getResources().getDrawable(R.drawable.center_align_d));
                break;
            case 1:
                activity.editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                activity.findViewById(R.id.leftAlign).setBackground(activity.getResources().getDrawable(R.drawable.left_align_d));
                break;
            default:
                activity.editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                activity.findViewById(R.id.rightAlign).setBackground(activity.getResources().getDrawable(R.drawable.right_align_d));
                break;
        }

        // Width values outside 1 to 3 highlight no button.
        switch (activity.fontWidth) {
            case 1:
                activity.findViewById(R.id.bigSize).setBackground(activity.getResources().getDrawable(R.drawable.font_big_size_h));
                break;

            case 2:
                activity.findViewById(R.id.mediumSize).setBackground(activity.getResources().getDrawable(R.drawable.font_medium_size_h));
                break;

            case 3:
                activity.findViewById(R.id.smallSize).setBackground(activity.getResources().getDrawable(R.drawable.font_small_size_h));
                break;

            default:
                break;
        }

        activity.editText.setTextColor(activity.textColor);
        activity.editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, activity.fontSize);
        activity.currentColorView.setBackgroundColor(activity.textColor);

    }

    // drops trailing spaces; a line made only of spaces is returned unchanged
    public static String rTrim(String value) {
        // Scans back to the last non-space character: "ab  " stops at index 1 and gives "ab". Only
        // ' ' counts, so tabs stay.
        for (int i = value.length() - 1; i >= 0; i--) {
            if (value.charAt(i) != ' ') {
                return value.substring(0, i + 1);
            }
        }
        return value;
    }

    /**
     * Shared handler for the tool buttons. Size, alignment, width, white and picker cases return
     * early; the other preset colors break to the common tail.
     */
    @Override
    public void onClick(View v) {
        int color = 0;

        switch (v.getId()) {

            case R.id.sizePlus:
                fontSize = fontSize + 1;
                // Clamped at both ends: plus at 30 stays 30, and minus at 9 stays 9.
                if (fontSize > 30) {
                    fontSize = 30;
                }
                fontSizeView.setText(fontSize + "");
                editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                return;

            case R.id.sizeMinus:
                fontSize = fontSize - 1;
                if (fontSize < 9) {
                    fontSize = 9;
                }
                fontSizeView.setText(fontSize + "");
                editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                return;

            case R.id.leftAlign:
                // Uses the same codes as setup's switch; each alignment button also resets the
                // other two to their normal drawables.
                textAlign = 1;
                editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                findViewById(R.id.leftAlign).setBackground(getResources().getDrawable(R.drawable.left_align_d));
                findViewById(R.id.centerAlign).setBackground(getResources().getDrawable(R.drawable.center_align));
                findViewById(R.id.rightAlign).setBackground(getResources().getDrawable(R.drawable.right_align));
                return;

            case R.id.centerAlign:
                textAlign = 0;
                editText.setGravity(Gravity.CENTER);
                findViewById(R.id.centerAlign).setBackground(getResources().getDrawable(R.drawable.center_align_d));
                findViewById(R.id.leftAlign).setBackground(getResources().getDrawable(R.drawable.left_align));
                findViewById(R.id.rightAlign).setBackground(getResources().getDrawable(R.drawable.right_align));
                return;

            case R.id.rightAlign:
                textAlign = 2;
                editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                findViewById(R.id.rightAlign).setBackground(getResources().getDrawable(R.drawable.right_align_d));
                findViewById(R.id.leftAlign).setBackground(getResources().getDrawable(R.drawable.left_align));
                findViewById(R.id.centerAlign).setBackground(getResources().getDrawable(R.drawable.center_align));
                return;
            case R.id.bigSize:
                // Same pattern for width: highlight the chosen button and reset the others.
                fontWidth = 1;
                findViewById(R.id.bigSize).setBackground(getResources().getDrawable(R.drawable.font_big_size_h));
                findViewById(R.id.mediumSize).setBackground(getResources().getDrawable(R.drawable.font_medium_size));
                findViewById(R.id.smallSize).setBackground(getResources().getDrawable(R.drawable.font_small_size));
                return;
            case R.id.mediumSize:
                fontWidth = 2;
                findViewById(R.id.mediumSize).setBackground(getResources().getDrawable(R.drawable.font_medium_size_h));
                findViewById(R.id.bigSize).setBackground(getResources().getDrawable(R.drawable.font_big_size));
                findViewById(R.id.smallSize).setBackground(getResources().getDrawable(R.drawable.font_small_size));
                return;
            case R.id.smallSize:
                fontWidth = 3;
                findViewById(R.id.smallSize).setBackground(getResources().getDrawable(R.drawable.font_small_size_h));
                findViewById(R.id.bigSize).setBackground(getResources().getDrawable(R.drawable.font_big_size));
                findViewById(R.id.mediumSize).setBackground(getResources().getDrawable(R.drawable.font_medium_size));
                return;
            case R.id.ivTextColor1:
                // White sets a gray background and returns before the tail can restore the
                // textfield drawable.
                color = Color.WHITE;
                textColor = color;
                editText.setTextColor(color);
                currentColorView.setBackgroundColor(color);
                editText.setBackgroundColor(Color.GRAY);
                return;

            case R.id.ivTextColor2:
                color = Color.BLACK;
                break;

            case R.id.ivTextColor3:
                // Fixed preset colors, each with full alpha.
                color = 0xFFC00000;
                break;

            case R.id.ivTextColor4:
                color = 0xFFFF0000;
                break;

            case R.id.ivTextColor5:
                color = 0xFFFFC000;
                break;

            case R.id.ivTextColor6:
                color = 0xFFFFFF00;
                break;

            case R.id.ivTextColor7:
                color = 0xFF92D050;
                break;

            case R.id.ivTextColor8:
                color = 0xFF00B050;
                break;

            case R.id.ivTextColor9:
                color = 0xFF00B0F0;
                break;

            case R.id.ivTextColor10:
                color = 0xFF0070C0;
                break;

            case R.id.ivTextColor11:
                color = 0xFF002060;
                break;

            case R.id.ivTextColor12:
                color = 0xFF7030a0;
                break;

            case R.id.ivTextColor13:
                // The picker opens with the current color; this case returns without changing
                // textColor itself.
                new ColorPickerDialog(InputTextPortraitActivity.this, textColor,
                        false, new ColorPickedListener(InputTextPortraitActivity.this)).show();
                return;

            default:
                return;
        }

        // Tail for preset colors: store the color, paint text and swatch, and restore the
        // textfield background that white replaced with gray.
        textColor = color;
        editText.setTextColor(color);
        currentColorView.setBackgroundColor(color);
        editText.setBackgroundResource(R.drawable.textfield);
    }

    /**
     * Downloads the file named by font.language into StoragePaths.fontPath, plus the file named by
     * font.region, then selects the font; the caller must set font before execute.
     */
    public class DownloadFontTask extends AsyncTask<Void, Integer, Void> {
        public Settings font;
        public LoadingDialog progressDialog;

        @Override
        public Void doInBackground(Void... params) {
            AppUtils.getServerUrl(InputTextPortraitActivity.this);
            String url = String.format("https://files.example/" + font.language);
            String fileName = AppUtils.getFileName(font.language);
            // The local file keeps the remote file name in the font folder.
            String filePath = String.format("%s/%s", StoragePaths.fontPath,
                    fileName);
            AppUtils.downloadFile(url, filePath);

            File f = new File(filePath);
            // When no .ttf file appears, the same name with .zip is fetched and unzipped into the
            // .ttf path; unzip errors are only logged.
            if (!f.exists()) {
                // fall back to a zipped font and unpack it
                String zipName = fileName.replaceAll(".ttf", ".zip");
                String zipPath = String.format("%s/%s", StoragePaths.fontPath,
                        zipName);
                AppUtils.downloadFile(url.replaceAll(".ttf", ".zip"), zipPath);
                File zipFile = new File(zipPath);
                if (zipFile.exists()) {
                    File ttfFile = new File(String.format("%s/%s",
                            StoragePaths.fontPath, fileName));
                    try {
                        PageRenderer.unzip(zipFile, ttfFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            AppUtils.getServerUrl(InputTextPortraitActivity.this);
            String previewUrl = String.format("https://files.example/"
                    + font.region);
            fileName = AppUtils.getFileName(font.region);
            filePath = String.format("%s/%s", StoragePaths.fontPath, fileName);
            // The region file lands in the same font folder as the font file.
            AppUtils.downloadToFile(previewUrl, filePath);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            progressDialog.dismiss();
            // Quality 10 marks asset fonts from LoadFontsTask; saving one here puts it among the
            // installed fonts that the next load compares asset themes against.
            if (font.quality == 10) {
                FontNewDb fontDb = new FontNewDb(InputTextPortraitActivity.this);
                fontDb.open();
                fontDb.saveFont(font);
                fontDb.db.close();
            }
            // selectedFont is set before the cancel check; only applyFont is skipped when
            // cancelled.
            selectedFont = font;
            if (!isCancelled()) {
                applyFont();
            }
        }

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(InputTextPortraitActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }
    }
}
