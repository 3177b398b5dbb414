/*
 * Lets the user pick a cover type and a size for a photo book and edit its cover title, with a
 * price sentence rebuilt on every change. onCreate reads the Book from the intent and builds the
 * size list from the book's "cover" attributes. It finds the title text frame
 * "book_textbox_seneca" on page 0 of GalriLioEditActivity.pages, the static list shared with the
 * editor, which this screen edits in place. Cover, size and title changes all go through
 * refreshView, which recomputes selectedCode. Apply compares selectedCode with the book's version
 * and then writes only the title, rebuilds page 0 as a leather cover on the spot, or starts
 * ResourceDownloadTask for a hard cover.
 */
package fenralix.app.olddicabook;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import app.printsquare.PriceFormatter;

import util.PathUtil;

import com.google.firebase.LayoutHelpers;

import pricing.LayoutCalculator;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.DesignCatalog;
import fenralix.app.galrilio.PageLayout;
import fenralix.app.general.InputTextLandActivity;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;
import app.upload.SelectOptionDialog;

import app.galrilio.ui.Book;

/**
 * Settings screen for a printed photo book's cover type, size and cover title. It returns the
 * edited Book to the caller under "GalriLio", with "SizeChange" telling whether the cover layout
 * was rebuilt.
 */
public class GalriLioSettingActivity extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * Index 0 is paired with the "^H" code suffix and index 1 with "^L" in refreshView, so this
     * order must match coverIndex.
     */
    public String [] coverNames = {
            "소프트커버",
            "레더커버"
    };
    /**
     * Filled once in onCreate from the book's cover attributes; sizeIndex indexes into it.
     */
    public String [] sizeNames;
    public TextView paperText;
    public TextView sizeText;
    public TextView commentText;
    public TextView coverText;

    public Button btnInputTitle;
    public Button btnInputMaker;
    public Button btnApply;
    public Button btnCancel;

    /**
     * For leather covers this starts as the book's coverTitle. It is replaced by the text of the
     * "book_textbox_seneca" frame whenever that frame exists on page 0.
     */
    public String title;

    /**
     * Starts as galriLio.version. On Apply, it is compared with that version to decide whether the
     * cover layout must be rebuilt.
     */
    public int selectedCode;

    /**
     * Deserialized from the launching intent, changed in place, and sent back in the result.
     */
    public Book galriLio;

    // 커버 선택
    public int coverIndex = 0;
    // 사이즈 선택
    public int sizeIndex = 0;
    // 표지 제목 텍스트박스 위치
    public int titleIndex = 0;

    // 화면 갱신
    public void refreshView() {
        // Both branches of the following check look up the same view.
        TextView t;

       if (title != null && !title.equals(""))
           t = findViewById(R.id.txtTitle);
       else
           t = findViewById(R.id.txtTitle);

        // An empty or missing title shows the placeholder hint instead of blank text.
        if(title == null || title.equals("") )
            t.setText("25자 입력가능,하드커버/장바구니적용");
        else
            t.setText(title);

        // 커버
        coverText.setText(coverNames[coverIndex]);

        // 사이즈
        sizeText.setText(sizeNames[sizeIndex]);
        // The code is looked up from the visible size name plus a cover suffix. For example, if
        // sizeNames[sizeIndex] is S and the first cover entry is chosen, the lookup key is "S^H";
        // with the second entry it is "S^L".
        if(coverIndex == 0) selectedCode = PageRenderer.sizeCodeToId(sizeNames[sizeIndex] + "^H");
        else selectedCode = PageRenderer.sizeCodeToId(sizeNames[sizeIndex] + "^L");

        // The sentence is built from selectedCode, not from the book's saved version, so it shows
        // the pending choice before Apply.
        String comment = "선택하신 인화포토북은 " + PageRenderer.getPaperSizeName2(selectedCode) + " Inch ";
        if(PageRenderer.getCoverTypeCode(selectedCode).equals("H")) comment += "하드커버 ";
        else comment += "레더커버 ";
        comment += galriLio.paperInfo + "페이지이며, 가격은 ";

        int coverPrice = PageRenderer.getCoverDiscountPrice(this, selectedCode);
        int pagePrice = PageRenderer.getPagePrice(this, selectedCode);

        // The same -16 and 2 arguments are used in PageAddClickListener, so both screens price a
        // book the same way for the same page count and code.
        int price = LayoutCalculator.calculatePrice(galriLio.paperInfo, -16, pagePrice, 2, coverPrice);

        DecimalFormat df = new DecimalFormat("#,##0");
        // The "#,##0" pattern adds thousands separators, so a price of 12345 is written as
        // "12,345" before the closing suffix.
        comment = PriceFormatter.format(df, price, new StringBuilder(comment), "원입니다.");
        commentText.setText(comment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 11, the title editor started from onClick, is handled. A missing "idx"
        // extra falls back to frame 0.
        if(resultCode == RESULT_OK) {
            if(requestCode == 11) {
                titleIndex = data.getIntExtra("idx", 0);
                title = data.getStringExtra("title");
                refreshView();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A cancelled result lets the caller ignore the screen. Any title or cover changes made
        // here are not written to the book.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View view) {
        // These are declared before the switch because every case shares the switch's single
        // scope.
        Intent intent;
        SelectOptionDialog dlg;
        Intent data;
        switch(view.getId()) {
            case R.id.btnInputTitle:
                intent = new Intent(this, InputTextLandActivity.class);

                // The check uses the book's saved version, not selectedCode, so the editor's
                // extras reflect the cover as it is now, not a pending change.
                boolean bHardBookKind = PageRenderer.getCoverTypeCode(galriLio.version).equals("H");
                intent.putExtra("isTitle", true); //textbox type

                if (bHardBookKind) {
                    // Hard covers pass the page 0 title frame's current style, so the editor opens
                    // with the same font, size, alignment and color.
                    intent.putExtra("idx", titleIndex); // textbox index

                    intent.putExtra("strText", title);
                    intent.putExtra("strFont", GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).fontFamily);
                    intent.putExtra("fontSize", GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).fontSize);
                    //textAlign
                    if(GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).textAlign == android.graphics.Paint.Align.CENTER) {
                        intent.putExtra("textAlign", 0);
                    }
                    else if(GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).textAlign == android.graphics.Paint.Align.LEFT){
                        intent.putExtra("textAlign", 1);
                    }
                    else {
                        intent.putExtra("textAlign", 2);
                    }
                    //fontColor
                    int cColor = Color.rgb(GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).colorRed, GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).colorGreen, GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).colorBlue);
                    intent.putExtra("fontColor", cColor);
                } else {
                    intent.putExtra("strText", title);
                }
                // Request code 11 ties the result back to the check in onActivityResult.
                startActivityForResult(intent, 11);
                break;

            case R.id.txtCover:
                dlg = new SelectOptionDialog(this, coverNames, coverIndex);
                dlg.title = "커버 변경";
                dlg.show();
                // The listener is attached after show(), which still works because dismissal only
                // happens later, on user action.
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        SelectOptionDialog dlg = (SelectOptionDialog)dialogInterface;
                        // Closing without choosing leaves coverIndex unchanged and skips the
                        // refresh.
                        if(dlg.selected) {
                            coverIndex = dlg.selectedIndex;
                            refreshView();
                        }
                    }
                });
                break;
            case R.id.txtSize:
                dlg = new SelectOptionDialog(this, sizeNames, sizeIndex);
                dlg.title = "사이즈 변경";
                dlg.show();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        SelectOptionDialog dlg = (SelectOptionDialog)dialogInterface;
                        // sizeIndex only changes when an option was actually chosen.
                        if(dlg.selected) {
                            sizeIndex = dlg.selectedIndex;
                            refreshView();
                        }
                    }
                });
                break;

            case R.id.btnApply:
                // The title is stored first so every Apply path returns the book with the latest
                // cover title.
                galriLio.coverTitle = title;

                // If the code is the same as the saved version, no layout is rebuilt and only the
                // title is applied.
                if (selectedCode != galriLio.version) {

                if(PageRenderer.getCoverTypeCode(selectedCode).equals("H")) {
                    if (PageRenderer.getCoverTypeCode(selectedCode).equals(PageRenderer.getCoverTypeCode(galriLio.version))) {
                        for (BookData.BookAttribute item : galriLio.bookData.coverItems) {
                            // A cover attribute matches when its value equals the paper size code
                            // of the new selection. The version is updated before the task starts,
                            // so the task and the returned book both carry the new code.
                            if (item.attrType.equals("cover") && item.attrValue.equals(PageRenderer.paperSizeCode(selectedCode))) {
                                galriLio.version = selectedCode;

                                new ResourceDownloadTask(item).execute();
                                // The return leaves the screen open; ResourceDownloadTask sets the
                                // result and finishes it in onPostExecute.
                                return;
                            }
                        }
                    } else {
                        //타입이 변경되었습니다 새로 적용해주어야합니다.

                        for (BookData.BookAttribute item : galriLio.bookData.coverItems) {
                            if (item.attrType.equals("cover") && item.attrValue.equals(PageRenderer.paperSizeCode(selectedCode))) {
                                galriLio.version = selectedCode;

                                new ResourceDownloadTask(item).execute();
                                return;
                            }
                        }
                    }
                    // If no cover attribute matches, only coverTitle has changed, no result is
                    // set, and the screen stays open.
                    return;
                }

                else { // LEATHER의 경우
                    // Leather covers take their template from the first design group. The book id
                    // is reset to 0, and coverTitle is overwritten with that group's layout file
                    // name.
                    galriLio.bookId = 0;
                    galriLio.templateName =  galriLio.designCatalog.groups.get(0).groupName;
                    galriLio.coverId = galriLio.designCatalog.groups.get(0).groupId;
                    galriLio.coverTitle = galriLio.designCatalog.groups.get(0).layoutFile;
                    // The new single-page layout uses selectedCode together with the template and
                    // the overwritten coverTitle chosen just above.
                    PageLayout pl = new PageLayout(this, 1, selectedCode, galriLio.bookData, galriLio.designCatalog, galriLio.templateName, galriLio.coverTitle, false, galriLio.columnCount);

                    // Page 0 is replaced both in the shared page list and in the book's spreads so
                    // the two stay in step. Clearing row 0 of the image grid drops the old cover's
                    // photo placement.
                    GalriLioEditActivity.pages.set(0, pl);
                    galriLio.pageSpreads.set(0, pl.toPageSpread());
                    galriLio.pageImageGrid.get(0).clear();

                    // Every page, not just the cover, takes the new template name and title.
                    for (PageLayout l : GalriLioEditActivity.pages) {
                        l.templateName = galriLio.templateName;
                        l.title = galriLio.coverTitle;
                    }

                    // The label comes from the first design image whose id contains the paper size
                    // name. If none matches, the new layout's designLabel is left as it was built.
                    for (DesignCatalog.DesignImageInfo image : galriLio.designCatalog.groups.get(0).images) {
                        if (image.imageId.contains(PageRenderer.getPaperSizeName2(selectedCode))) {
                            GalriLioEditActivity.pages.get(0).designLabel = image.title;
                            break;
                        }
                    }

                    // Supported types use a fixed 10x10 background. Other types put the size name
                    // in the file name: with expanded color C and size S the file is
                    // "leather_cover_C_S.jpg".
                    if(PageRenderer.isSupportedType(selectedCode)) {
                        GalriLioEditActivity.pages.get(0).backgroundFile = "leather_cover_" + PageRenderer.expandColorCode(galriLio.templateName) + "_10x10.jpg";
                    }
                    else
                    {
                        GalriLioEditActivity.pages.get(0).backgroundFile = "leather_cover_" + PageRenderer.expandColorCode(galriLio.templateName) + "_" + PageRenderer.getPaperSizeName2(selectedCode) + ".jpg";
                    }

                    // The version is set only after page 0 is rebuilt, which is why the code above
                    // reads selectedCode rather than galriLio.version.
                    galriLio.version = selectedCode;

                    data = new Intent();
                    data.putExtra("GalriLio", galriLio);
                    data.putExtra("SizeChange", true);
                }
                }
                else {
                    //title 정보를 적용합니다.
                    if (PageRenderer.getCoverTypeCode(selectedCode).equals("H")) {
                        GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).text = title;
                    }

                    data = new Intent();
                    data.putExtra("GalriLio", galriLio);
                    data.putExtra("SizeChange", false);
                }
                // Reached by the leather branch and the unchanged-code branch; the hard-cover
                // branch returns earlier and finishes from the task.
                setResult(RESULT_OK,  data);
                finish();
                break;
            case R.id.btnCancel:
                onBackPressed();
                break;
        }

    }

    /**
     * Downloads the files needed by a hard-cover attribute and by the rebuilt cover layout, then
     * replaces page 0 with that layout. The activity finishes in onPostExecute with the rebuilt
     * book.
     */
    public class ResourceDownloadTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog = null;
        public BookData.BookAttribute item;

        public ResourceDownloadTask(BookData.BookAttribute item) {
            this.item = item;
        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Any earlier dialog is dismissed first. The new one cannot be cancelled, so the user
            // waits until the task ends.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new LoadingDialog(GalriLioSettingActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        public Void doInBackground(Void... params) {
            // Backgrounds go to basePath, layout files to bgPath and icons to decoPath; only
            // decoPath is created here.
            String basePath = StoragePaths.galrilioV2BackgroundPath;
            String bgPath = StoragePaths.galrilioV2LayoutPath;
            String decoPath = StoragePaths.galrilioV2DecoPath;
            String fileName;
            PageRenderer.ensureDirectory(decoPath);
            AppUtils.getServerUrl(GalriLioSettingActivity.this);
            AppUtils.getServerUrl(GalriLioSettingActivity.this);
            AppUtils.getServerUrl(GalriLioSettingActivity.this);
            // attrKey names a background file, while attrName and attrLabel name layout files
            // fetched from the layout folder.
            fileName = item.attrKey;
            File bimg = new File(PathUtil.join(basePath, fileName));
            if (!fileName.isEmpty() || !bimg.exists()) {

                DownloadAndMeasure.download(basePath, fileName, PathUtil.join("https://files.example/download/galrilio_v2/background/", fileName));
            }
            fileName = item.attrName;
            bimg = new File(PathUtil.join(bgPath, fileName));
            if (!fileName.isEmpty() || !bimg.exists()) {

                DownloadAndMeasure.download(bgPath, fileName, PathUtil.join("https://files.example/download/galrilio_v2/layout/", fileName));
            }
            fileName = item.attrLabel;
            bimg = new File(PathUtil.join(bgPath, fileName));
            if (!fileName.isEmpty() || !bimg.exists()) {

                DownloadAndMeasure.download(bgPath, fileName, PathUtil.join("https://files.example/download/galrilio_v2/layout/", fileName));
            }
            fileName = item.attrName;
            bimg = new File(PathUtil.join(bgPath, fileName));
            if (!fileName.isEmpty() || !bimg.exists()) {

                DownloadAndMeasure.download(bgPath, fileName, PathUtil.join("https://files.example/download/galrilio_v2/layout/", fileName));
            }
            // The layout is built for selectedCode on this thread after the attribute files are
            // fetched. Its own background and icons are downloaded only when missing.
            PageLayout pl = new PageLayout(GalriLioSettingActivity.this, 1, selectedCode, galriLio.bookData, galriLio.designCatalog, galriLio.templateName, galriLio.coverTitle, false, galriLio.columnCount);

            fileName = pl.getBackgroundFile();
            if (!new File(PathUtil.join(basePath, fileName)).exists()) {

                DownloadAndMeasure.download(basePath, fileName, PathUtil.join("https://files.example/download/galrilio_v2/background/", fileName));
            }

            // Cancellation is checked between downloads. Returning early leaves the shared pages
            // untouched.
            if(isCancelled())
                return null;
            // All three icon lists are stored in the deco folder, each file fetched only when it
            // is not already there.
            for(int i = 0; i < pl.iconFrames.size(); i ++) {
                fileName = pl.iconFrames.get(i).iconFile;
                if (!new File(PathUtil.join(decoPath, fileName)).exists()) {

                    DownloadAndMeasure.download(decoPath, fileName, PathUtil.join("https://files.example/download/galrilio_v2/deco/", fileName));
                }
                if(isCancelled())
                    return null;
            }
            for(int i = 0; i < pl.frameIcons.size(); i ++) {
                fileName = pl.frameIcons.get(i).iconFile;
                if (!new File(PathUtil.join(decoPath, fileName)).exists()) {

                    DownloadAndMeasure.download(decoPath, fileName, PathUtil.join("https://files.example/download/galrilio_v2/deco/", fileName));
                }
                if(isCancelled())
                    return null;
            }
            for(int i = 0; i < pl.overlayIcons.size(); i ++) {
                fileName = pl.overlayIcons.get(i).iconFile;
                if (!new File(PathUtil.join(decoPath, fileName)).exists()) {

                    DownloadAndMeasure.download(decoPath, fileName, PathUtil.join("https://files.example/download/galrilio_v2/deco/", fileName));
                }
                if(isCancelled())
                    return null;
            }

            // Existing cover photos are carried over by position, up to the new layout's frame
            // count. With 3 frames and 5 old images, the first 3 are kept; with 2 old images, only
            // those 2 are added.
            for(int i = 0; i < pl.imageFrames.size(); i ++) {
                if(i < GalriLioEditActivity.pages.get(0).images.size())
                    pl.images.add(GalriLioEditActivity.pages.get(0).images.get(i));
            }

            // Page 0 and its spread are replaced here, on the background thread, before
            // onPostExecute returns the book.
            GalriLioEditActivity.pages.set(0, pl);
            galriLio.pageSpreads.set(0, pl.toPageSpread());
            // The title frame index may differ in the new layout, so titleIndex is found again and
            // the current title is written into it.
            for(int i = 0; i < GalriLioEditActivity.pages.get(0).textFrames.size(); i ++) {
                if(GalriLioEditActivity.pages.get(0).textFrames.get(i).frameId.equals("book_textbox_seneca")) {
                    titleIndex = i;
                    GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).text = title;
                    break;
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void res) {
            super.onPostExecute(res);

            // The IllegalArgumentException catch covers a dialog whose window is already gone when
            // it is dismissed.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (IllegalArgumentException e) {
                    // eat exception
                }
            }
            // Unlike the leather path, this result also carries the chosen cover attribute under
            // "Item".
            Intent data = new Intent();
            data.putExtra("SizeChange", true);
            data.putExtra("GalriLio", galriLio);
            data.putExtra("Item", item);
            setResult(RESULT_OK,  data);
            finish();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newphotobooksetting);

        // This requires the launching intent to carry a Book under "GalriLio".
        galriLio = (Book)getIntent().getSerializableExtra("GalriLio");
        // Starting selectedCode at the saved version makes Apply take the title-only branch when
        // nothing else changed.
        selectedCode = galriLio.version;

        ArrayList<String> sizes = LayoutHelpers.newList();
        // For hard covers, a size is listed only if its code has the same supported flag and the
        // same cover type code as the current one. For leather, only the supported flag is
        // compared.
        if(PageRenderer.getCoverTypeCode(selectedCode).equals("H")) {
            coverIndex = 0;
            for(BookData.BookAttribute item : galriLio.bookData.coverItems) {
                if(item.attrType.equals("cover")) {
                    int code = PageRenderer.sizeCodeToId(item.attrValue);
                    if((PageRenderer.isSupportedType(selectedCode) == PageRenderer.isSupportedType(code)) && PageRenderer.getCoverTypeCode(selectedCode) == PageRenderer.getCoverTypeCode(code))
                        sizes.add(PageRenderer.getPaperSizeName2(code) );
                }
            }
        } else {
            coverIndex = 1;
            for(BookData.BookAttribute item : galriLio.bookData.coverItems) {
                if(item.attrType.equals("cover")) {
                    int code = PageRenderer.sizeCodeToId(item.attrValue);
                    if(PageRenderer.isSupportedType(selectedCode) == PageRenderer.isSupportedType(code))
                        sizes.add(PageRenderer.getPaperSizeName2(code) );
                }
            }
        }
        // The list is copied into an array because SelectOptionDialog and refreshView both read
        // sizeNames by index.
        sizeNames = new String[sizes.size()];
        for(int i = 0; i < sizes.size(); i++) {
            sizeNames[i] = sizes.get(i);
        }
        // If the current size name is not in the list, sizeIndex stays 0 and the first size is
        // shown.
        for(int i = 0; i < sizeNames.length; i ++) {
            if (PageRenderer.getPaperSizeName2(selectedCode).equals(sizeNames[i])) {
                sizeIndex = i;
                break;
            }
        }
        btnApply = findViewById(R.id.btnApply);
        btnCancel = findViewById(R.id.btnCancel);
        btnInputTitle = findViewById(R.id.btnInputTitle);
        btnInputMaker = findViewById(R.id.btnInputMaker);

        coverText = findViewById(R.id.txtCover);
        paperText = findViewById(R.id.txtPaper);
        sizeText = findViewById(R.id.txtSize);
        commentText = findViewById(R.id.txtComment);

        // Only the cover section is shown; the maker and paper sections are hidden.
        RelativeLayout rlCover = findViewById(R.id.layoutCover);
        rlCover.setVisibility(View.VISIBLE);
        RelativeLayout rlMaker = findViewById(R.id.layoutMaker);
        rlMaker.setVisibility(View.GONE);
        RelativeLayout rlPaper = findViewById(R.id.layoutPaper);
        rlPaper.setVisibility(View.GONE);
        TextView txTitle = findViewById(R.id.txtDetailTitle);
        txTitle.setText("인화포토북설정");

        btnApply.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnInputTitle.setOnClickListener(this);
        btnInputMaker.setOnClickListener(this);
        coverText.setOnClickListener(this);
        paperText.setOnClickListener(this);
        sizeText.setOnClickListener(this);
        commentText.setOnClickListener(this);

        //기존 title
        if (PageRenderer.getCoverTypeCode(selectedCode).equals("L")) {
            title = galriLio.coverTitle;
        }
        // If no "book_textbox_seneca" frame exists, titleIndex stays 0 and title keeps its earlier
        // value.
        for(int i = 0; i < GalriLioEditActivity.pages.get(0).textFrames.size(); i ++) {
            if(GalriLioEditActivity.pages.get(0).textFrames.get(i).frameId.equals("book_textbox_seneca")) {
                titleIndex = i;
                title = GalriLioEditActivity.pages.get(0).textFrames.get(titleIndex).text;
                break;
            }
        }
        // This runs last because it needs sizeNames, sizeIndex, the bound views and the title.
        refreshView();
    }
}
