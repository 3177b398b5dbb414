/*
 * Lets the user change a photo book's size, paper, title and maker before they are applied to the
 * book being edited. onCreate reads the current choices from the static sharedConfig and the spec
 * list in the intent, builds the size list and locates the title and maker text frames in
 * PhotoBookEditActivity.pageList. refreshView re-derives bookCode, spec, paper names, selected
 * paper, cover option and price text from sizeIndex and paperIndex, and each dialog or input
 * result calls it again. Apply writes back to sharedConfig; a size or lay-flat change swaps the
 * cover item and, when a matching cover is found, finishes through DownloadTask, otherwise the
 * activity finishes at once.
 */
package fenralix.app.newphotobook;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import app.model.ProductOption;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;
import app.upload.LayFlatPageCountDialog;
import app.upload.BookPaperSelectDialog;
import app.upload.SelectOptionDialog;

import help.PhotoBookData;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.general.InputTextLandActivity;
import fenralix.app.newphotobook.BookSpec.PaperSpec;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class PhotoBookSettingActivity extends FenralixBaseActivity implements View.OnClickListener {

    /**
     * Size labels offered by the size dialog, sorted by their leading number with the largest
     * first; sizeIndex points into this array.
     */
    public String[] sizeNames;
    public Button applyButton, cancelButton;
    public Button inputTitleButton, inputMakerButton;
    public TextView paperText, sizeText;
    public TextView commentText;

    /**
     * Index of the first page's frame with id "book_textbox_seneca"; it stays 0 when no such frame
     * exists.
     */
    public int titleIndex=0;
    /**
     * Index of the last page's frame with id "book_textbox_writer"; it stays 0 when no such frame
     * exists.
     */
    public int makerIndex=0;
    /**
     * Spec whose size label and kind match bookCode; it supplies the paper list and the inputs to
     * the price lookups.
     */
    public BookSpec bookSpec;
    /**
     * Display names built from bookSpec.papers; paperIndex indexes this list, and toCoverCode maps
     * an entry back to a paper code.
     */
    public ArrayList<String> paperNames;
    public int sizeIndex=0;
    /**
     * Size code for the current size and cover pattern; refreshView recomputes it from
     * sizeNames[sizeIndex], and apply compares it with sharedConfig.pagesPerSpread to detect a
     * size change.
     */
    public int bookCode;
    /**
     * Page count shown in the summary and written back on apply; refreshView caps it by the
     * selected paper's maxPages.
     */
    public int pageCount = 0;
    public int paperIndex = 0;
    /**
     * paperType follows the code of the paper last chosen, for spotting a lay-flat switch in the
     * paper dialog; originalPaperType keeps the code from opening so apply can tell whether
     * lay-flat changed overall.
     */
    public String paperType = "", originalPaperType = "";
    /**
     * Book settings shared with the editor; it must be assigned before this activity is created,
     * because onCreate reads its fields directly.
     */
    public static PhotoBookData sharedConfig;
    public String title, maker;
    /**
     * Set by the size dialog so the next refreshView re-picks paperIndex for the new size;
     * refreshView clears it afterwards.
     */
    public Boolean sizeChanged = false;

    /**
     * Paper spec whose code matches the paper name at paperIndex; its maxPages caps pageCount.
     */
    public PaperSpec selectedPaper;
    public ArrayList<BookSpec> bookSpecs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newphotobooksetting);

        Intent intent = getIntent();
        // The caller passes the spec list under this key; refreshView searches it by size label
        // and pattern letter.
        bookSpecs = (ArrayList) intent.getSerializableExtra("Bookconfiges");

        bookCode = sharedConfig.pagesPerSpread;  // 책 사이즈
        paperIndex = sharedConfig.currentPageIndex; // 종이 번호
        pageCount = sharedConfig.maxPages; // 페이지수
        // Both start at the current paper code; paperType then changes with dialog choices while
        // originalPaperType stays fixed.
        paperType = sharedConfig.fileName;
        originalPaperType = sharedConfig.fileName;


        ArrayList<String> sizes = new ArrayList<>();

        // Collects the distinct size labels of cover items whose size code has the same other-type
        // flag and pattern letter as the current book, so only sizes of the same kind are offered.
        // The "^LF" suffix is removed first, so a lay-flat cover maps to the same size as its
        // plain one.
        for(BookData.BookAttribute coverItem : sharedConfig.innerStyle.coverItems) {
            if (coverItem.attrType.equals("cover")) {
                String  strSize = coverItem.attrValue;
                if(strSize.contains("LF"))
                    strSize = strSize.replaceAll("\\^LF","");

                int nSize = PageRenderer.getSizeCode3(strSize);
                if(PageRenderer.isOtherType(bookCode) == PageRenderer.isOtherType(nSize) &&
                        PageRenderer.getPatternLetter(bookCode) == PageRenderer.getPatternLetter(nSize)) {
                    if (!sizes.contains(PageRenderer.getSizeLabel4(nSize)))
                        sizes.add(PageRenderer.getSizeLabel4(nSize));
                }
            }
        }

        sizeNames = new String[sizes.size()];
        for(int s=0; s<sizes.size();s++){
            sizeNames[s]=sizes.get(s);
        }

        // Orders labels by the integer before the first "x", larger first; e.g. "10x10" sorts
        // before "8x8". Each label must begin with digits before "x", or parseInt throws.
        Arrays.sort(sizeNames, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                String s1 = (String) o1;
                String s2 = (String) o2;
                Integer i1 = Integer.parseInt(s1.split("x")[0]);
                Integer i2 = Integer.parseInt(s2.split("x")[0]);
                return i2.compareTo(i1);
            }
        });

        // Selects the current book's size in the sorted list; if its label is absent, sizeIndex
        // stays 0 and the first, largest size is used.
        for(int s=0; s<sizeNames.length;s++){
            if(PageRenderer.getSizeLabel4(bookCode).equals(sizeNames[s])){
                sizeIndex = s;
                break;
            }
        }

        applyButton = findViewById(R.id.btnApply);
        cancelButton = findViewById(R.id.btnCancel);

        inputTitleButton = findViewById(R.id.btnInputTitle);
        inputMakerButton = findViewById(R.id.btnInputMaker);

        paperText = findViewById(R.id.txtPaper);
        sizeText = findViewById(R.id.txtSize);
        commentText = findViewById(R.id.txtComment);

        // All clickable views share onClick, which dispatches by view id.
        applyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        inputTitleButton.setOnClickListener(this);
        inputMakerButton.setOnClickListener(this);
        paperText.setOnClickListener(this);
        sizeText.setOnClickListener(this);
        commentText.setOnClickListener(this);

        if(PageRenderer.getPatternLetter(bookCode).equals("S")){
            title = sharedConfig.title;
        }
        // Records the title frame index that the title input later reads font, size, alignment and
        // colour from.
        for(int i = 0;i<PhotoBookEditActivity.pageList.get(0).textFrames.size();i++){
            if(PhotoBookEditActivity.pageList.get(0).textFrames.get(i).id.equals("book_textbox_seneca")) {
                titleIndex = i;
                title = PhotoBookEditActivity.pageList.get(0).textFrames.get(titleIndex).text;
                break;
            }
        }
        title = sharedConfig.title;

        // The maker text lives in the last page's writer frame; its index is kept so the maker
        // input and apply address the same frame.
        for(int i = 0;i<PhotoBookEditActivity.pageList.get(PhotoBookEditActivity.pageList.size()-1).textFrames.size();i++){
            if(PhotoBookEditActivity.pageList.get(PhotoBookEditActivity.pageList.size()-1).textFrames.get(i).id.equals("book_textbox_writer")) {
                makerIndex = i;
                maker = PhotoBookEditActivity.pageList.get(PhotoBookEditActivity.pageList.size()-1).textFrames.get(makerIndex).text;
                break;
            }
        }

        refreshView();
    }

    // 선택된 사이즈/종이에 맞춰 화면과 가격 문구를 갱신
    public void refreshView(){

        // Rebuilds the size code from the chosen label plus "^" and the current pattern letter, so
        // a size change keeps the cover pattern; e.g. label "8x8" with pattern "H" is looked up as
        // "8x8^H".
        bookCode = PageRenderer.getSizeCode3(sizeNames[sizeIndex] + "^" + PageRenderer.getPatternLetter(bookCode));

        // When several specs match, the last one wins; when none match, bookSpec keeps its
        // previous value.
        for (int i = 0; i < bookSpecs.size(); i++) {
            BookSpec spec = bookSpecs.get(i);
            if (spec.size.equals(PageRenderer.getSizeLabel4(bookCode)) && (spec.kind.equals(PageRenderer.getPatternLetter(bookCode)))) {
                bookSpec = spec;
            }
        }

        if (bookSpec != null) {

            // Paper codes map to display names in list order; a code other than GP, MP, PP or LF
            // adds no entry, so indices line up with bookSpec.papers only when every code is one
            // of these four.
            paperNames = new ArrayList<>();

            for (int i = 0; i < bookSpec.papers.size(); i++) {
                PaperSpec paper = null;
                if (i == 0)
                    paper = bookSpec.papers.get(0);

                switch (bookSpec.papers.get(i).code) {
                    case "GP":
                        paperNames.add("유광");
                        break;
                    case "MP":
                        paperNames.add("무광");
                        break;
                    case "PP":
                        paperNames.add("프리미엄");
                        break;
                    case "LF":
                        paperNames.add("레이플랫");
                        break;
                }

            }
        }

        // After a size change, keeps the current paper type if the new size offers it, by mapping
        // each name back to a code; otherwise falls back to the first paper.
        if (sizeChanged) {
            paperIndex = 0;

            String selectType = paperType;
            for (int p = 0; p < paperNames.size(); p++) {

                if (selectType.equals(PageRenderer.toCoverCode(paperNames.get(p)))) {
                    paperIndex = p;
                }
            }
            sizeChanged = false;
        }

        // The last paper with a matching code wins; with no match, selectedPaper keeps its earlier
        // value.
        for (int i = 0; i < bookSpec.papers.size(); i++) {
            PaperSpec paper = bookSpec.papers.get(i);
            if(paper.code.equals(PageRenderer.toCoverCode(paperNames.get(paperIndex)))) {
                selectedPaper = paper;
            }
        }

        // A null or empty title shows placeholder guidance instead; the maker field below does the
        // same.
        if(title != null && !title.equals(""))
            ((TextView)findViewById(R.id.txtTitle)).setText(title);
        else
            ((TextView)findViewById(R.id.txtTitle)).setText("20자 입력가능,장바구니 표기용");

        if(maker != null && !maker.equals(""))
            ((TextView)findViewById(R.id.txtMaker)).setText(maker);
        else
            ((TextView)findViewById(R.id.txtMaker)).setText("10자 입력가능, 에필로그 적용");

        paperText.setText(paperNames.get(paperIndex));
        sizeText.setText(sizeNames[sizeIndex]);

        // A matching item sets settings and locked, and later non-matching items no longer reset
        // them. The deco list runs second, so a matching deco item overrides the text list's match.
        boolean optionFound = false;
        // If neither list has a match and at least one is non-empty, settings ends null and locked
        // false; with both lists empty, the previous values stay.
        for(int t=0;t<sharedConfig.coverStyle.textItems.size();t++){
            ProductOption Option = sharedConfig.coverStyle.textItems.get(t);
            if(matches(Option)){
                sharedConfig.coverStyle.settings = Option;
                sharedConfig.coverStyle.locked = true;
                optionFound = true;
            }
            else if (!optionFound) {
                sharedConfig.coverStyle.settings = null;
                sharedConfig.coverStyle.locked = false;
            }
        }

        for(int t=0;t<sharedConfig.coverStyle.decoItems.size();t++){
            ProductOption Option = sharedConfig.coverStyle.decoItems.get(t);
            if(matches(Option)){
                sharedConfig.coverStyle.settings = Option;
                sharedConfig.coverStyle.locked = true;
                optionFound = true;
            }
            else if (!optionFound) {
                sharedConfig.coverStyle.settings = null;
                sharedConfig.coverStyle.locked = false;
            }
        }

        // Summary text: size label, hard or soft cover by pattern letter "H", page count, paper
        // name, then the price.
        String comment = "선택하신 포토북은 " + PageRenderer.getSizeLabel4(bookCode) + " Inch ";
        boolean isHard = PageRenderer.getPatternLetter(bookCode).equals("H");
        comment += isHard ? "하드커버 " : "소프트커버 ";

        // The cap is kept in pageCount itself, so apply also writes the capped value; e.g.
        // maxPages "100" and 120 pages give 102. maxPages must be a decimal integer string, or
        // valueOf throws.
        if(pageCount> Integer.valueOf(selectedPaper.maxPages)+2)
            pageCount = Integer.valueOf(selectedPaper.maxPages)+2;
        comment += pageCount + "페이지 ";


        comment += paperNames.get(paperIndex) + "이며, 가격은 ";
        // Groups thousands with commas and drops decimals; e.g. 25000 prints as 25,000.
        DecimalFormat decimalFormat = new DecimalFormat("#,##0");

        if(bookSpecs!=null) {
            for (int i = 0; i < bookSpecs.size(); i++) {
                BookSpec spec = bookSpecs.get(i);
                if (spec.size.equals(PageRenderer.getSizeLabel4(bookCode)) && (spec.kind.equals(PageRenderer.getPatternLetter(bookCode)))) {
                    bookSpec = spec;
                }
            }
        }

        int coverPrice = PageRenderer.getItemCount2(bookCode,bookSpec, PageRenderer.toCoverCode(paperNames.get(paperIndex)));
        // Pages beyond 22, in steps of two, each add the per-step price; e.g. 30 pages give
        // (30-22)/2 = 4 steps, and integer division drops an odd remainder, so 31 pages also give
        // 4.
        int count = (pageCount - 22) / 2;
        // Total price is the cover price from getItemCount2 plus this per-step price from
        // findItemValue times the step count.
        int pagePrice = PageRenderer.findItemValue(bookCode,bookSpec, PageRenderer.toCoverCode(paperNames.get(paperIndex))) * count;

        comment +=  decimalFormat.format(coverPrice+pagePrice) + "원입니다.";
        commentText.setText(comment);
    }

    @Override
    public void onBackPressed() {
        // Closes without writing anything to sharedConfig or the pages; the cancel button routes
        // here too.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 11 is the title input and 12 the maker input; each returns the frame index as
        // "idx" and the text under "title", then the view is refreshed. Cancelled results change
        // nothing.
        if(resultCode == RESULT_OK){

            if (requestCode == 11) {
                titleIndex = data.getIntExtra("idx", 0);
                title = data.getStringExtra("title");
                refreshView();
            }
            if (requestCode == 12) {
                makerIndex = data.getIntExtra("idx", 0);
                maker = data.getStringExtra("title");
                refreshView();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btnApply:

                // Writes the maker text only if the stored index really points at the writer
                // frame, since makerIndex is 0 when no such frame was found.
                if (PhotoBookEditActivity.pageList.get(PhotoBookEditActivity.pageList.size()-1).textFrames.get(makerIndex).id.equals("book_textbox_writer"))
                    PhotoBookEditActivity.pageList.get(PhotoBookEditActivity.pageList.size()-1).textFrames.get(makerIndex).text = maker;

                // Commits the choices before branching, so both the download path and the direct
                // return hand the editor the same values; fileName holds the chosen paper's code.
                sharedConfig.currentPageIndex = paperIndex;
                sharedConfig.fileName = PageRenderer.toCoverCode(paperNames.get(paperIndex));
                sharedConfig.title = title;
                sharedConfig.subtitle = maker;
                sharedConfig.maxPages = pageCount;

                // 사이즈 또는 레이플랫 여부가 바뀌면 커버를 교체하고 리소스를 내려받음
                if (bookCode != sharedConfig.pagesPerSpread || (sharedConfig.fileName.equals("LF") && !originalPaperType.equals("LF")) || (!sharedConfig.fileName.equals("LF") && originalPaperType.equals("LF"))) {

                    // Builds the cover spec name for the new size, adding "^LF" for lay-flat, and
                    // copies a matching extra item over coverItems slot 0 so the loop below can
                    // find that cover.
                    String coverSize = PageRenderer.getCardSpecName(bookCode);
                    if(PageRenderer.toCoverCode(paperNames.get(paperIndex)).equals("LF"))
                        coverSize = coverSize + "^LF";

                    for(int i = 0; i < sharedConfig.innerStyle.extraItems.size(); i++){
                        if(coverSize.equals(sharedConfig.innerStyle.extraItems.get(i).attrValue)){
                            BookData.BookAttribute coverAttribute = sharedConfig.innerStyle.extraItems.get(i);
                            sharedConfig.innerStyle.coverItems.set(0,coverAttribute);
                        }
                    }

                    // pagesPerSpread is updated only when a cover matches; if none does, nothing
                    // is downloaded and the activity stays open.
                    for (BookData.BookAttribute attr : sharedConfig.innerStyle.coverItems) {
                        if (attr.attrType.equals("cover") && attr.attrValue.equals(coverSize)) {
                            sharedConfig.pagesPerSpread = bookCode;
                            DownloadTask downloadTask = new DownloadTask(attr);
                            // DownloadTask sets the result and finishes the activity in
                            // onPostExecute, so returning here ends onClick without further work.
                            downloadTask.execute();
                            return;
                        }
                    }
                } else {
                    // Same size and lay-flat state: returns SizeChange false and, for pattern "H"
                    // only, copies the title into the first page's title frame before closing.
                    Intent intentRef = new Intent();
                    PhotoBookEditActivity.photoBookConfig = sharedConfig;
                    intentRef.putExtra("SizeChange", false);

                    setResult(RESULT_OK, intentRef);

                    if (PhotoBookEditActivity.pageList.size() > 0) {
                        for (int i = 0; i < PhotoBookEditActivity.pageList.get(0).textFrames.size(); i++) {
                            if (PhotoBookEditActivity.pageList.get(0).textFrames.get(i).id.equals("book_textbox_seneca")) {
                                titleIndex = i;
                                break;
                            }
                        }

                        String strPattern = PageRenderer.getPatternLetter(bookCode);
                        if (strPattern.equals("H")) {
                            PhotoBookEditActivity.pageList.get(0).textFrames.get(titleIndex).text = title;
                        }
                    }

                    finish();
                }
                break;
            case R.id.btnCancel:
                onBackPressed();
                break;
            case R.id.btnInputTitle:
                // Opens the text input prefilled with the title frame's text, font, size,
                // alignment and colour; the result comes back under request code 11.
                intent = new Intent(PhotoBookSettingActivity.this, InputTextLandActivity.class);
                intent.putExtra("isTitle", true);
                intent.putExtra("idx", titleIndex);
                intent.putExtra("strText", title);
                intent.putExtra("strFont", PhotoBookEditActivity.pageList.get(0).textFrames.get(titleIndex).fontName);
                intent.putExtra("fontSize", PhotoBookEditActivity.pageList.get(0).textFrames.get(titleIndex).fontSize);
                // Alignment is sent as 0 for center, 1 for left and 2 for anything else; the maker
                // input below uses the same mapping.
                if (PhotoBookEditActivity.pageList.get(0).textFrames.get(titleIndex).textAlign == Paint.Align.CENTER)
                    intent.putExtra("textAlign", 0);
                else if (PhotoBookEditActivity.pageList.get(0).textFrames.get(titleIndex).textAlign == Paint.Align.LEFT)
                    intent.putExtra("textAlign", 1);
                else
                    intent.putExtra("textAlign", 2);
                intent.putExtra("fontColor", Color.rgb(
                        PhotoBookEditActivity.pageList.get(0).textFrames.get(titleIndex).red,
                        PhotoBookEditActivity.pageList.get(0).textFrames.get(titleIndex).green,
                        PhotoBookEditActivity.pageList.get(0).textFrames.get(titleIndex).blue));
                startActivityForResult(intent, 11);
                break;
            case R.id.btnInputMaker:
                // Same as the title input, but reads the maker frame on the last page and returns
                // under request code 12.
                intent = new Intent(PhotoBookSettingActivity.this, InputTextLandActivity.class);
                intent.putExtra("isMaker", true);
                intent.putExtra("idx", makerIndex);
                intent.putExtra("strText", maker);
                intent.putExtra("strFont", PhotoBookEditActivity.pageList.get(PhotoBookEditActivity.pageList.size()-1).textFrames.get(makerIndex).fontName);
                intent.putExtra("fontSize", PhotoBookEditActivity.pageList.get(PhotoBookEditActivity.pageList.size()-1).textFrames.get(makerIndex).fontSize);
                if (PhotoBookEditActivity.pageList.get(PhotoBookEditActivity.pageList.size()-1).textFrames.get(makerIndex).textAlign == Paint.Align.CENTER)
                    intent.putExtra("textAlign", 0);
                else if (PhotoBookEditActivity.pageList.get(PhotoBookEditActivity.pageList.size()-1).textFrames.get(makerIndex).textAlign == Paint.Align.LEFT)
                    intent.putExtra("textAlign", 1);
                else
                    intent.putExtra("textAlign", 2);
                intent.putExtra("fontColor", Color.rgb(
                        PhotoBookEditActivity.pageList.get(PhotoBookEditActivity.pageList.size()-1).textFrames.get(makerIndex).red,
                        PhotoBookEditActivity.pageList.get(PhotoBookEditActivity.pageList.size()-1).textFrames.get(makerIndex).green,
                        PhotoBookEditActivity.pageList.get(PhotoBookEditActivity.pageList.size()-1).textFrames.get(makerIndex).blue));
                startActivityForResult(intent, 12);
                break;
            case R.id.txtPaper:
                // 종이 종류
                BookPaperSelectDialog dlg = new BookPaperSelectDialog(this, paperNames, paperIndex,bookSpec);
                if(sharedConfig!=null){
                    // The dialog's withBleed flag follows the config's doubleSided setting.
                    dlg.withBleed = this.sharedConfig.doubleSided;
                }
                dlg.show();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        BookPaperSelectDialog dlg = (BookPaperSelectDialog)dialog;
                        // Only a confirmed choice with a paper counts. Switching to or from
                        // lay-flat first shows the page-count dialog full screen and refreshes
                        // only once it closes; any other change refreshes at once. In both cases
                        // paperType is updated after refreshView.
                        if (dlg.paperChosen && dlg.selectedPaper != null) {
                            selectedPaper = dlg.selectedPaper;
                            paperIndex = dlg.selectedIndex;
                            if(((paperType.equals("LF") && !selectedPaper.code.equals("LF")) ||
                                    (!paperType.equals("LF") && selectedPaper.code.equals("LF")))){  // 레이플랫 여부가 기존과 달라지는 경우
                                LayFlatPageCountDialog pageDialog = new LayFlatPageCountDialog(PhotoBookSettingActivity.this, selectedPaper);
                                pageDialog.show();

                                Window window =pageDialog.getWindow();
                                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
                                pageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        refreshView();
                                        paperType = selectedPaper.code;
                                    }
                                });
                            }
                            else {
                                refreshView();
                                paperType = selectedPaper.code;
                            }
                        }
                    }
                });

                break;

            case R.id.txtSize:
                // 사이즈 버튼
                SelectOptionDialog dlg1 = new SelectOptionDialog(this, sizeNames, sizeIndex);
                dlg1.title = "사이즈 변경";
                dlg1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        SelectOptionDialog dlg = (SelectOptionDialog) dialog;
                        // Only a confirmed selection changes sizeIndex; sizeChanged makes
                        // refreshView re-pick paperIndex from the new size's paper list.
                        if (dlg.selected) {
                            sizeIndex = dlg.selectedIndex;
                            sizeChanged = true;
                            refreshView();
                        }
                    }
                });
                dlg1.show();
                break;
        }
    }

    // 옵션의 종류와 사이즈가 현재 책과 맞는지 확인 (빈 값은 모두 허용)
    public boolean matches(ProductOption option) {
        // Both the kind test against the pattern letter and the size test against the size label
        // must pass for matchCount to reach 2; e.g. an empty kind with a size equal to the current
        // label matches.
        int matchCount = 0;
        String patternName = PageRenderer.getPatternLetter(bookCode);
        String sizeName = PageRenderer.getSizeLabel4(bookCode);
        if (option.kind.isEmpty() || option.kind.equals(patternName)) matchCount++;
        if (option.size.isEmpty() || option.size.equals(sizeName)) matchCount++;
        return matchCount == 2;
    }

    /**
     * Fetches the files named by one cover item on a background thread behind a loading dialog,
     * then returns the item to the editor and closes the activity.
     */
    public class DownloadTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog = null;
        public BookData.BookAttribute item;

        public DownloadTask(BookData.BookAttribute item) {
            super();
            this.item = item;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null)
                progressDialog.dismiss();
            progressDialog = new LoadingDialog(PhotoBookSettingActivity.this);
            // Not cancelable, so the user cannot dismiss the dialog while files download.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... voids) {
            // decoDir is passed to ensureDirectory but gets no download here; the other files go
            // into the background and layout directories.
            String backDir = StoragePaths.photobookBackgroundPath;
            String layoutDir = StoragePaths.photobookLayoutPath;
            String decoDir = StoragePaths.photobookDecoPath;
            PageRenderer.ensureDirectory(decoDir);

            // 배경 이미지 (썸네일)
            File bgFile = new File(backDir + item.attrImage);
            // A file is fetched when its name is non-empty or when it is missing locally, so an
            // existing file is downloaded again whenever its name is set; the three checks below
            // follow the same rule.
            if (!item.attrImage.isEmpty() || !bgFile.exists()) {
                AppUtils.getServerUrl(PhotoBookSettingActivity.this);
                String url = "https://files.example//download/photobook_s8/background/" + item.attrImage;
                DownloadAndMeasure.download(backDir, item.attrImage, url);
            }
            // 커버 레이아웃 이미지
            File coverFile = new File(layoutDir + item.attrName);
            if (!item.attrName.isEmpty() || !coverFile.exists()) {
                AppUtils.getServerUrl(PhotoBookSettingActivity.this);
                String url = "https://files.example//download/photobook_s8/layout/" + item.attrName;
                DownloadAndMeasure.download(layoutDir, item.attrName, url);
            }
            // 내지 레이아웃 이미지
            File layoutFile = new File(layoutDir + item.attrLabel);
            if (!item.attrLabel.isEmpty() || !layoutFile.exists()) {
                AppUtils.getServerUrl(PhotoBookSettingActivity.this);
                String url = "https://files.example//download/photobook_s8/layout/" + item.attrLabel;
                DownloadAndMeasure.download(layoutDir, item.attrLabel, url);
            }
            // 표지 프론트 (사진) 이미지
            File frontFile = new File(layoutDir + item.extraLayout);
            if (!item.extraLayout.isEmpty() || !frontFile.exists()) {
                AppUtils.getServerUrl(PhotoBookSettingActivity.this);
                String url = "https://files.example//download/photobook_s8/layout/" + item.extraLayout;
                DownloadAndMeasure.download(layoutDir, item.extraLayout, url);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // An IllegalArgumentException from dismiss is swallowed, so the result is still set
            // and the activity still finishes.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;

                } catch (IllegalArgumentException e) {

                }
            }
            // SizeChange true marks this path, in contrast to false on the plain apply path, and
            // the cover item goes back under "Item".
            Intent intent = new Intent();
            intent.putExtra("SizeChange", true);
            PhotoBookEditActivity.photoBookConfig = sharedConfig;
            intent.putExtra("Item", item);
            setResult(RESULT_OK, intent);


            // As on the plain apply path, the title is written into the first page's title frame
            // only for pattern "H".
            for(int i = 0;i<PhotoBookEditActivity.pageList.get(0).textFrames.size();i++){
                if(PhotoBookEditActivity.pageList.get(0).textFrames.get(i).id.equals("book_textbox_seneca")) {
                    titleIndex = i;
                    break;
                }
            }

            String strPattern = PageRenderer.getPatternLetter(bookCode);
            if(strPattern.equals("H")){
                PhotoBookEditActivity.pageList.get(0).textFrames.get(titleIndex).text = title;
            }

            finish();
        }
    }
}
