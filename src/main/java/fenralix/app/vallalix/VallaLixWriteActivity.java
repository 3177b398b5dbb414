/*
 * Runs the text step of a name sticker in one of two modes, chosen by the "call" extra. With no
 * extra, it builds a new VallaLix from the BookData in "designInfo" and starts a task that finds
 * and downloads the sticker's background. Next then forwards the sticker to VallaLixEditActivity.
 * With "edit", it works on the sticker at curPageIndex in VallaLixEditActivity.template, and Next
 * writes the changes back before returning. Font and type radio rows are inflated once and kept in
 * step by selectFont and selectType, and three buttons switch the bottom area between keyboard,
 * font list and type list.
 */
package fenralix.app.vallalix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import font.FontLoader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import vallalix.WriteFirstClickListener;
import vallalix.WriteSecondClickListener;
import vallalix.VallaLix;
import vallalix.WriteThirdClickListener;
import vallalix.WriteFourthClickListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.render.AppUtils;
import app.render.StoragePaths;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;

/**
 * Screen for entering a name sticker's text and choosing its font and layout type. It is used both
 * for a new sticker and for editing one page of the shared template in VallaLixEditActivity.
 */
public class VallaLixWriteActivity extends FenralixBaseActivity implements View.OnClickListener, View.OnTouchListener{

    /**
     * In edit mode this is the same object held in the template, so selectFont and selectType
     * change the template entry before saveInput runs.
     */
    public VallaLix sticker;
    /**
     * A null value means a new sticker; "edit" means the screen was entered from the edit screen,
     * and saveInput only touches the template in that case.
     */
    public String callAction;
    /**
     * In edit mode this indexes template.stickers; in new mode it keeps the value of the intent
     * extra and is forwarded unchanged.
     */
    public int pageIndex;
    public EditText etClass, etName;
    /**
     * fontItems and fontViews share indexes, and each index equals the matching FontItem id.
     */
    public ArrayList<FontItem> fontItems;
    public ArrayList<View> fontViews;
    /**
     * Holds two rows, whose indexes equal the layoutMode values 0 and 1.
     */
    public ArrayList<View> typeViews;
    private ArrayList<Uri> arrayBackgroundList = new ArrayList<Uri>();
    /**
     * Set from the apply-all checkbox; saveInput reads it only in edit mode.
     */
    public boolean applyAll = false;

    public RadioGroup fontGroup, typeGroup;
    public static final int DEFAULT_INDEX = 0;

    /**
     * Both values come from BookData (thumbnail and sizeType) and are forwarded as "book_size" and
     * "price".
     */
    public String bookSize = "";
    public BookData bookDesign;
    public int price;
    /**
     * These are the maximum class and name lengths used by the Next validation; a value of 0 falls
     * back to these defaults.
     */
    public int classLength = 11;
    public int nameLength = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Panning instead of resizing keeps the focused field in view when the soft keyboard
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_vallalix_write);

        Intent intent = getIntent();
        callAction = intent.getStringExtra("call");
        pageIndex = intent.getIntExtra("curPageIndex", DEFAULT_INDEX);

        if (callAction == null) {
            bookDesign = (BookData)intent.getSerializableExtra("designInfo");
            sticker = new VallaLix();

            String cover = bookDesign.coverItems.get(0).attrKey;

            // The layout type is read from fontFace, as either the Korean label or its digit.
            String layoutType = bookDesign.fontFace;
            // Any other fontFace value leaves layoutMode at the VallaLix default.
            if (layoutType.equals("이름") || layoutType.equals("0"))
                sticker.layoutMode = 0;
            else if (layoutType.equals("이름+반") || layoutType.equals("1"))
                sticker.layoutMode = 1;

            bookSize = bookDesign.thumbnail;
            price = bookDesign.sizeType;

            // The text is either "name" or "class^name"; for example, "11^4" gives classLength 11
            // and nameLength 4, while "5" sets only nameLength to 5. A part that is not a number
            // makes parseInt throw NumberFormatException, which is not caught.
            String description = bookDesign.coverItems.get(0).attrText;
            String[] data = description.split("\\^");
            if(data.length > 0){
                nameLength = Integer.parseInt(data[0]);
                if(data.length > 1){
                    classLength = Integer.parseInt(data[0]);
                    nameLength = Integer.parseInt(data[1]);
                }

                // Storing the limits on the sticker lets edit mode read them back from gridWidth
                // and gridHeight.
                sticker.gridWidth = classLength;
                sticker.gridHeight = nameLength ;
            }
        }
        else if (callAction.equals("edit")) {
            // '편집' 화면에서 진입한 경우

            sticker = VallaLixEditActivity.template.stickers.get(pageIndex);

            classLength = sticker.gridWidth;
            nameLength = sticker.gridHeight;
        }

        // The fallback covers both modes, for example an edited sticker whose gridHeight is 0.
        if(nameLength == 0){
            nameLength = 4;
        }

        if(classLength == 0){
            classLength = 11;
        }

        // Only a new sticker starts the download; an edited sticker keeps the backgroundFileName
        // it already has.
        if(callAction == null) {
            DownloadBackgroundTask task = new DownloadBackgroundTask();
            task.execute();
        }

        findViewById(R.id.imagePrev).setOnClickListener(this);
        findViewById(R.id.imageNext).setOnClickListener(this);
        findViewById(R.id.iv_keyboard).setOnClickListener(this);
        findViewById(R.id.iv_font).setOnClickListener(this);
        findViewById(R.id.iv_design).setOnClickListener(this);
        findViewById(R.id.chkApplyAll).setOnClickListener(this);

        findViewById(R.id.et_class).setOnTouchListener(this);
        findViewById(R.id.et_name).setOnTouchListener(this);

        etClass = findViewById(R.id.et_class);
        etName = findViewById(R.id.et_name);

        fontGroup = findViewById(R.id.rgFont);
        typeGroup = findViewById(R.id.rgType);

        // The class field is hidden for the name-only layout; selectType below applies the same
        // rule again.
        if (sticker.layoutMode == 0)
            etClass.setVisibility(View.GONE);

        // 글씨체
        fontItems = new ArrayList<FontItem>();
        fontViews = new ArrayList<View>();

        LayoutInflater inflater = (LayoutInflater)getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        fontItems.add(new FontItem(0, R.font.nanumgothic, "나눔고딕 abcd"));
        fontItems.add(new FontItem(1, R.font.nanumpen, "나눔손글씨펜 abcd"));
        fontItems.add(new FontItem(2, R.font.seoulnamsan, "서울남산체 abcd"));
        fontItems.add(new FontItem(3, R.font.jejuhallasan, "제주한라산 abcd"));

        // Each row and its radio button are tagged with index i, and selectFont reads the row tags
        // to decide which radio to check; the first row hides its bottom_line divider.
        for (int i = 0; i < fontItems.size(); i++) {
            View view = inflater.inflate(R.layout.dlg_sel_font_size_item_blue, null);
            if (i == 0) {
                view.findViewById(R.id.bottom_line).setVisibility(View.GONE);
            }

            RadioButton rb = view.findViewById(R.id.radioFont);
            TextView tv = view.findViewById(R.id.tvSize);
            tv.setText( fontItems.get(i).sampleText );
            tv.setTypeface(FontLoader.getFont(this, fontItems.get(i).fontResId));

            rb.setTag(i);
            rb.setOnClickListener(new WriteFirstClickListener(this));

            view.setTag(i);
            view.setOnClickListener(new WriteSecondClickListener(this));

            fontViews.add(i, view);

            // This works because every FontItem id equals its list position, which is the value
            // stored in sticker.fontIndex.
            if ( fontItems.get(i).id == sticker.fontIndex )
                rb.setChecked(true);
            else
                rb.setChecked(false);

            fontGroup.addView(view);
        }

        // Besides checking the radio, this sets the chosen typeface on both text fields and writes
        // fontIndex back to the sticker.
        selectFont(sticker.fontIndex);

        // 타입 선택
        typeViews = new ArrayList<View>();

        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        // Exactly two types are built, name only (0) and name plus class (1), which selectType
        // relies on when it uses 1 - id.
        for (int i = 0; i < 2; i++) {
            View view = inflater.inflate(R.layout.dlg_sel_font_item_blue, null);

            if (i == 0) {
                view.findViewById(R.id.bottom_line).setVisibility(View.GONE);
            }

            RadioButton rb = view.findViewById(R.id.radioFont);

            ImageView iv = view.findViewById(R.id.imgFont);
            iv.getLayoutParams().height = 240;
            iv.getLayoutParams().width = 720;

            // The sizes are in pixels; these new params replace the height and width set just
            // above, giving 720x240 with a 30-pixel left margin and a 10-pixel bottom margin.
            android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(720, 240);
            params.setMargins(30, 0, 0, 10);
            iv.setLayoutParams(params);
            // The cutting line is drawn as the image content, over the sample picture set as the
            // background.
            iv.setImageResource(R.drawable.vallalix_cuttingline);

            switch (i) {
                case 0 :
                    iv.setBackgroundResource(R.drawable.vallalix_name_sample);
                    break;
                case 1 :
                    iv.setBackgroundResource(R.drawable.vallalix_name_and_class_sample);
                    break;
            }

            rb.setTag(i);
            rb.setOnClickListener(new WriteThirdClickListener(this));

            view.setTag(i);
            view.setOnClickListener(new WriteFourthClickListener(this));

            typeViews.add(i, view);

            if ( i == sticker.layoutMode )
                rb.setChecked(true);
            else
                rb.setChecked(false);

            typeGroup.addView(view);
        }

        selectType(sticker.layoutMode);
        // TextView shows null text as empty, so a new sticker with no text yet starts with blank
        // fields.
        etClass.setText(sticker.secondaryText);
        etName.setText(sticker.text);
        etName.requestFocus();

        // The screen opens on the keyboard tab: keyboard icon on, font and type icons off, and the
        // soft keyboard shown.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        ImageView ivKeyboard = findViewById(R.id.iv_keyboard);
        ivKeyboard.setImageResource(R.drawable.btn_keyboard_on);

        ImageView ivFont = findViewById(R.id.iv_font);
        ivFont.setImageResource(R.drawable.btn_font_off);

        ImageView ivDesign = findViewById(R.id.iv_design);
        ivDesign.setImageResource(R.drawable.btn_type_off);

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        String str = "";

        switch (v.getId()) {
            case R.id.chkApplyAll: {
                CheckBox cb = (CheckBox) v;
                // The assignment stores the checkbox state in applyAll before the branch tests it.
                if (applyAll = cb.isChecked()) {
                    cb.setButtonDrawable(R.drawable.circle_check_on_new_1);
                    str = "글쓰기 편집 내용을 모든 페이지에 적용합니다.";
                } else {
                    cb.setButtonDrawable(R.drawable.circle_check_off_new_1);
                    str = "글쓰기 편집 내용을 현재 페이지에만 적용합니다.";
                }
                Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
            }
            break;
            case R.id.imagePrev :
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                onBackPressed();
                break;
            case R.id.imageNext :
                String content = etName.getText().toString();
                // 한글, 영어, 숫자, 일부 특수문자만 허용
                Boolean handCheck = content.matches("^[a-zA-Z0-9!@#$%^&*(_\\-)=+,.<>/?`~;:' \"\\u3130-\\u318F\\uAC00-\\uD7AF]*$");
                // %% in the format string produces a literal %. matches() must cover the whole
                // string through one of two branches: up to 8 ASCII characters without a space, or
                // up to nameLength characters that may include Hangul and spaces. For example,
                // with nameLength 4, "홍길동" passes the second branch.
                Boolean handCheck2 = content.matches(String.format("^[a-zA-Z0-9!@#$%%^&*(_\\-)=+,.<>/?`~;:'\"]{0,8}|[a-zA-Z0-9!@#$%%^&*(_\\-)=+,.<>/?`~;:' \"\\u3130-\\u318F\\uAC00-\\uD7AF]{0,%d}$", nameLength));

                if(!handCheck){
                    Toast.makeText(VallaLixWriteActivity.this, "한글, 영어, 숫자를 제외한 외국어, 특수문자는 입력이 불가능합니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The length test is what caps ASCII-only names at nameLength; for example, with
                // nameLength 4, "abcdefg" passes the 8-character branch but fails here because 7 >
                // 4.
                if(!handCheck2 || content.length() > nameLength){
                    String str2 = String.format("이름은 최대 %d자까지 입력 가능합니다.", nameLength);
                    Toast.makeText(VallaLixWriteActivity.this, str2, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The class text is checked even when the name-only layout hides its field, so
                // hidden text still has to pass.
                content = etClass.getText().toString();
                // 한글, 영어, 숫자, 일부 특수문자만 허용
                handCheck = content.matches("^[a-zA-Z0-9!@#$%^&*(_\\-)=+,.<>/?`~;:' \"\\u3130-\\u318F\\uAC00-\\uD7AF]*$");
                // Here the ASCII branch allows classLength * 2 characters and includes the space,
                // but the length test below still caps every input at classLength; for example,
                // with classLength 11, "3학년 2반" has length 6 and passes.
                handCheck2 = content.matches(String.format("^[a-zA-Z0-9!@#$%%^&*(_\\-)=+,.<>/?`~;:' \"]{0,%d}|[a-zA-Z0-9!@#$%%^&*(_\\-)=+,.<>/?`~;:' \"\\u3130-\\u318F\\uAC00-\\uD7AF]{0,%d}$", classLength * 2, classLength));

                if(!handCheck){
                    Toast.makeText(VallaLixWriteActivity.this, "한글, 영어, 숫자를 제외한 외국어, 특수문자는 입력이 불가능합니다.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!handCheck2 || content.length() > classLength){
                    String str2 = String.format("반은 최대 %d자까지 입력 가능합니다.", classLength);
                    Toast.makeText(VallaLixWriteActivity.this, str2, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (callAction == null) {
                    // 다음 단계인 '편집' 화면으로 진행
                    Intent intent = new Intent(VallaLixWriteActivity.this, VallaLixEditActivity.class);

                    // saveInput runs before the extras are added, so the sticker passed on carries
                    // the current field text; finish() removes this screen, so Back from the edit
                    // screen does not return here.
                    saveInput();

                    intent.putExtra("vallalix", sticker);
                    intent.putExtra("curPageIndex", pageIndex);
                    intent.putExtra("price", price);
                    intent.putExtra("book_size", bookSize);
                    intent.putExtra("call", "write");

                    startActivity(intent);
                    finish();
                }
                else {
                    // '편집' 화면에서 'write' 화면에 진입한 경우

                    saveInput();
                    // saveInput has already written into the template, so going back shows the
                    // edit screen with the changes.
                    onBackPressed();
                }
                break;
            // Each tab button shows at most one of the font and type lists and sets the three
            // icons; the keyboard tab hides both lists, while the font and type tabs hide the
            // keyboard.
            case R.id.iv_keyboard :
                findViewById(R.id.rgType).setVisibility(View.GONE);
                findViewById(R.id.rgFont).setVisibility(View.GONE);

                ImageView ivKeyboard = findViewById(R.id.iv_keyboard);
                ivKeyboard.setImageResource(R.drawable.btn_keyboard_on);

                ImageView ivFont = findViewById(R.id.iv_font);
                ivFont.setImageResource(R.drawable.btn_font_off);

                ImageView ivDesign = findViewById(R.id.iv_design);
                ivDesign.setImageResource(R.drawable.btn_type_off);

                // toggleSoftInput switches the keyboard's current state, so the keyboard can close
                // if it is already open.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                break;
            case R.id.iv_font :
                findViewById(R.id.rgType).setVisibility(View.GONE);
                findViewById(R.id.rgFont).setVisibility(View.VISIBLE);

                ivKeyboard = findViewById(R.id.iv_keyboard);
                ivKeyboard.setImageResource(R.drawable.btn_keyboard_off);

                ivFont = findViewById(R.id.iv_font);
                ivFont.setImageResource(R.drawable.btn_font_on);

                ivDesign = findViewById(R.id.iv_design);
                ivDesign.setImageResource(R.drawable.btn_type_off);

                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case R.id.iv_design :
                findViewById(R.id.rgFont).setVisibility(View.GONE);
                findViewById(R.id.rgType).setVisibility(View.VISIBLE);

                ivKeyboard = findViewById(R.id.iv_keyboard);
                ivKeyboard.setImageResource(R.drawable.btn_keyboard_off);

                ivFont = findViewById(R.id.iv_font);
                ivFont.setImageResource(R.drawable.btn_font_off);

                ivDesign = findViewById(R.id.iv_design);
                ivDesign.setImageResource(R.drawable.btn_type_on);

                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
        }
    }

    /**
     * Touching either field moves back to the keyboard tab state. Returning false lets the
     * EditText still handle the touch for focus and cursor placement.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        switch (view.getId()) {
            case R.id.et_class:
                findViewById(R.id.rgType).setVisibility(View.GONE);
                findViewById(R.id.rgFont).setVisibility(View.GONE);

                ImageView ivKeyboard = findViewById(R.id.iv_keyboard);
                ivKeyboard.setImageResource(R.drawable.btn_keyboard_on);

                ImageView ivDesign = findViewById(R.id.iv_font);
                ivDesign.setImageResource(R.drawable.btn_font_off);

                ivDesign = findViewById(R.id.iv_design);
                ivDesign.setImageResource(R.drawable.btn_type_off);

                imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
                break;
            case R.id.et_name:
                findViewById(R.id.rgType).setVisibility(View.GONE);
                findViewById(R.id.rgFont).setVisibility(View.GONE);

                ivKeyboard = findViewById(R.id.iv_keyboard);
                ivKeyboard.setImageResource(R.drawable.btn_keyboard_on);

                ivDesign = findViewById(R.id.iv_font);
                ivDesign.setImageResource(R.drawable.btn_font_off);

                ivDesign = findViewById(R.id.iv_design);
                ivDesign.setImageResource(R.drawable.btn_type_off);

                imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
                break;
        }
        return false;
    }

    /**
     * The typeface is set only when a row's tag matches id, but fontIndex is stored even when no
     * row matches.
     */
    public final void selectFont(int id) {
        for (View v : fontViews) {
            int index = (int) v.getTag();
            RadioButton rb = v.findViewById(R.id.radioFont);
            if ( index == id ) {
                rb.setChecked(true);
                etClass.setTypeface(FontLoader.getFont(this, fontItems.get(id).fontResId));
                etName.setTypeface(FontLoader.getFont(this, fontItems.get(id).fontResId));
            } else {
                rb.setChecked(false);
            }
        }

        sticker.fontIndex = id;
    }

    /**
     * id must be 0 or 1, because 1 - id picks the other row; any other value throws
     * IndexOutOfBoundsException.
     */
    public final void selectType(int id) {
        RadioButton rb = typeViews.get(id).findViewById(R.id.radioFont);
        rb.setChecked(true);
        rb = typeViews.get(1 - id).findViewById(R.id.radioFont);
        rb.setChecked(false);

        if ( id == 0 ) {
            // Focus moves to the name field before the class field is hidden, so focus does not
            // stay on a hidden view.
            etName.requestFocus();
            etClass.setVisibility(View.GONE);
        } else {
            etClass.setVisibility(View.VISIBLE);
        }

        sticker.layoutMode = id;
    }

    /**
     * The field text is always copied into the sticker. In edit mode with applyAll, the layout,
     * font, name and class are copied onto every template page, and the class is cleared when the
     * layout is name only. In edit mode without applyAll, only the current page is stored. New
     * mode changes only the local sticker. The keyboard is hidden in every case.
     */
    public final void saveInput() {
        sticker.secondaryText = etClass.getText().toString();
        sticker.text = etName.getText().toString();

        if ( callAction != null && callAction.equals("edit") ) {
            if ( applyAll ) {
                for ( int i = 0; i < VallaLixEditActivity.template.stickers.size(); i++) {
                    VallaLixEditActivity.template.stickers.get(i).layoutMode = sticker.layoutMode;
                    VallaLixEditActivity.template.stickers.get(i).fontIndex = sticker.fontIndex;
                    VallaLixEditActivity.template.stickers.get(i).text = sticker.text;
                    VallaLixEditActivity.template.stickers.get(i).secondaryText =
                            sticker.layoutMode == 0 ? "" : sticker.secondaryText;
                }
            }
            else {
                // The sticker was taken from this same index, so this puts the edited object back
                // in its slot.
                VallaLixEditActivity.template.stickers.set(pageIndex, sticker);
            }
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.et_name).getWindowToken(), 0);
    }

    /**
     * id equals the item's position in fontItems, fontResId is loaded through FontLoader, and
     * sampleText is shown in the item's row.
     */
    public class FontItem {
        public int id;
        public int fontResId;
        public String sampleText;

        public FontItem(int id, int fontResId, String sampleText) {
            this.id = id;
            this.fontResId = fontResId;
            this.sampleText = sampleText;
        }
    }

    // 책정보의 배경 이미지를 내려받는 백그라운드 작업
    public class DownloadBackgroundTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }

        /**
         * Runs off the UI thread and writes sticker.backgroundFileName. An IOException,
         * ParserConfigurationException or SAXException is only printed, which leaves
         * backgroundFileName unset and downloads nothing.
         */
        @Override
        public Void doInBackground(Void... strings) {
            try {
                FileInputStream	fis = new FileInputStream(StoragePaths.vallaLixFolderPath+"config.xml");
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                String xmlPath = StoragePaths.vallaLixXmlPath;
                // The XML file's name is the attrKey of the design's first cover item, found under
                // vallaLixXmlPath.
                fis = new FileInputStream(xmlPath + bookDesign.coverItems.get(0).attrKey);
                Document doc = builder.parse(fis);

                Element root = doc.getDocumentElement();

                // Only the first image element's filename attribute is used.
                NodeList nodeList = root.getElementsByTagName("image");
                Element image = (Element)nodeList.item(0);
                sticker.backgroundFileName = image.getAttribute("filename");
                // 이름표 획득하는 배경 다운로드 받기
                AppUtils.getServerUrl(VallaLixWriteActivity.this);
                // The remote file and the local copy under vallaLixBackgroundPath share the same
                // name, backgroundFileName.
                AppUtils.downloadFile("https://downloads.example/download/vallalix_s2/background/" + sticker.backgroundFileName, StoragePaths.vallaLixBackgroundPath+sticker.backgroundFileName);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void r) {
        }
    }
}
