/*
 * Prepares a photo book for editing while showing a progress screen. A background task sets
 * cover-dependent page sizes, picks the theme, and downloads into local storage paths: cover
 * layers, selected photos, each page's background and icons, and shadow images. It skips most
 * files that already exist. Progress fills 0–50 in the first phase and 50–100 in the page phase,
 * and a handler moves the bar one percent at a time toward that target. On success the built pages
 * stay in DraveLinEditActivity.pages and the document goes to the edit screen; otherwise a message
 * dialog is shown.
 */
package fenralix.app.dravelin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.UrlAndDownload;

import app.dravelin.ui.BookConfigLoader;

import app.upload.ConfirmDialog;
import app.upload.OkMessageDialog;

import app.model.EntryList;
import app.model.PlacedImage;
import app.model.OrderItem;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.MainApplication;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;

public class DraveLinMakeProductActivity extends FenralixBaseActivity {

    public static OrderItem sharedDesignData;

    /**
     * Created and started in onCreate; onBackPressed cancels it.
     */
    public MakeTask makeTask;
    public ProgressBar progressBar;
    public TextView percentText;

    /**
     * Read from the "fromcart" extra; when true the theme is looked up by title, and photo
     * downloads and photo-list building are skipped.
     */
    public boolean fromCart;
    /**
     * Set only for new orders; the task reads it only when fromCart is false.
     */
    public ArrayList<EntryList.ListEntry> selectedList;

    /**
     * For new orders onCreate replaces this with the application's kidsData; its assets, indexed
     * by draveLin.pageNumber, give the cover image name and URL.
     */
    public BookTemplate productInfo = new BookTemplate();
    public BookDocument draveLin;
    /**
     * Replaced by the loader's covers in doInBackground and then passed on to the edit screen.
     */
    public ArrayList<BookElement> coverRange = new ArrayList<>();

    /**
     * doInBackground reports each step as publishProgress(phase, done, total). onPostExecute picks
     * the edit screen or the error dialog based on success.
     */
    public class MakeTask extends AsyncTask<Void, Integer, Void> {
        public final DraveLinMakeProductActivity activity = DraveLinMakeProductActivity.this;
        /**
         * Total steps for phase two: four shadow images, plus one background per page, plus every
         * page, overlay and extra icon.
         */
        public int maxProgress = 0;
        /**
         * Reset to zero between phases so each phase counts against its own total.
         */
        public int completedSteps = 0;
        /**
         * The value the bar actually shows; tickHandler raises it and onPostExecute sets it to 100
         * on success.
         */
        public int displayedProgress = 0;
        /**
         * Set by onProgressUpdate; tickHandler moves displayedProgress toward it.
         */
        public int targetProgress = 0;
        /**
         * Becomes true only after the last shadow image, so an unloaded page or a cancel leaves it
         * false.
         */
        public boolean success = false;
        /**
         * Hides the activity's field of the same name; onCreate must assign it before execute,
         * because onPreExecute uses it.
         */
        public ProgressBar progressBar;
        /**
         * Step total for phase one, computed in doInBackground.
         */
        public int totalSteps = 0;

        /**
         * Handler(Callback) binds to the looper of the thread that creates the task; the task is
         * created in onCreate, so these view updates run on the main thread.
         */
        public final Handler textUpdateHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    progressBar.setProgress(displayedProgress);
                    // For example, 37 shows as "37%".
                    String text = displayedProgress + "%";
                    percentText.setText(text);
                }
                return true;
            }
        });

        public final Handler tickHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // The bar moves toward targetProgress one percent per tick, so a large jump from
                // onProgressUpdate shows as a smooth climb. The tick chain stops once both values
                // are exactly 100, or once the task ends (failure) or is cancelled.
                if (displayedProgress < targetProgress) {
                    displayedProgress++;
                    textUpdateHandler.sendEmptyMessage(0);
                } else if (displayedProgress == 100 && displayedProgress == targetProgress) {
                    return true;
                }
                if (!isCancelled() && getStatus() != AsyncTask.Status.FINISHED)
                    tickHandler.sendEmptyMessageDelayed(0, 1);
                return true;
            }
        });

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBar.setProgress(0);
            // A max of 100 lets the percentage values be used directly as the bar position.
            progressBar.setMax(100);
            completedSteps = 0;
            targetProgress = 0;
            displayedProgress = 0;
        }

        @Override
        public Void doInBackground(Void... params) {
            // The loader supplies both the cover list and the product list used below.
            final BookConfigLoader loader = new BookConfigLoader(DraveLinMakeProductActivity.this);

            coverRange = loader.covers;

            // Only for orientation code "H": the first cover whose kind matches the pattern tag
            // gives posX as pageHeight and posY as pageMargin; with no match both keep their
            // values.
            if (PageRenderer.getOrientationCode(draveLin.pageStyle).equals("H")) {
                for (BookElement bookElement : coverRange) {
                    if (PageRenderer.getPatternTag(draveLin.pageStyle).equals(bookElement.kind)) {
                        draveLin.pageHeight = bookElement.posX;
                        draveLin.pageMargin = bookElement.posY;
                        break;
                    }
                }
            }

            // 장바구니에서 들어온 경우
            if (fromCart) {
                // The theme is the product whose fontStyle equals the document title; if none
                // matches, the theme received with the document stays.
                for (BookData bookData : loader.products) {
                    if (draveLin.title.equals(bookData.fontStyle)) {
                        draveLin.theme = bookData;
                        break;
                    }
                }
                // Four files per cover item (background, layout, deco, preview); for example, 3
                // items give 12 steps.
                totalSteps = 4 * draveLin.theme.coverItems.size();
            } else {
                int numTitleImages = selectedList.size();
                int numCoverImages = 4 * draveLin.theme.coverItems.size();
                // One step per selected photo, one for the cover image, and four per cover item;
                // for example, 10 photos and 3 items give 11 + 12 = 23.
                totalSteps = (numTitleImages + 1) + numCoverImages;
            }

            PageRenderer.ensureDirectory(StoragePaths.dravelinImagePath);
            PageRenderer.ensureDirectory(StoragePaths.dravelinBackgroundPath);
            PageRenderer.ensureDirectory(StoragePaths.dravelinLayoutPath);
            PageRenderer.ensureDirectory(StoragePaths.dravelinDecoPath);
            PageRenderer.ensureDirectory(StoragePaths.dravelinPreviewPath);

            AppUtils.getServerUrl(DraveLinMakeProductActivity.this);

            displayedProgress = 0;
            completedSteps = 0;

            // Starts the tick chain; each tick schedules the next one.
            tickHandler.sendEmptyMessageDelayed(0, 3);

            // 표지커버 이미지 다운받기
            for (BookData.BookAttribute bc : draveLin.theme.coverItems) {

                // background
                String bgFilename = bc.attrKey;
                File bgImageFile = new File(StoragePaths.dravelinBackgroundPath + bgFilename);

                // An empty name means that layer isn't used and nothing is fetched, but the step
                // below is still counted so completedSteps stays in line with totalSteps.
                if (!bgFilename.equals("") && !bgImageFile.exists()) {
                    String imageUrl = "https://app.example//download/dravelin/" + "/background/" + bgFilename;
                    UrlAndDownload.download(new StringBuilder(), StoragePaths.dravelinBackgroundPath, bgFilename, imageUrl);
                }

                // 진행상태 표시
                publishProgress(1, ++completedSteps, totalSteps);

                // Checked after every step. When a task is cancelled, AsyncTask calls onCancelled
                // instead of onPostExecute, so neither the edit screen nor the dialog appears.
                if (isCancelled()) {
                    return null;
                }

                // layout
                String layoutFilename = bc.attrName;
                File layoutImageFile = new File(StoragePaths.dravelinLayoutPath + layoutFilename);

                if (!layoutFilename.equals("") && !layoutImageFile.exists()) {
                    String imageUrl = "https://app.example//download/dravelin/" + "/layout/" + layoutFilename;
                    UrlAndDownload.download(new StringBuilder(), StoragePaths.dravelinLayoutPath, layoutFilename, imageUrl);
                }

                publishProgress(1, ++completedSteps, totalSteps);
                if (isCancelled()) {
                    return null;
                }

                // extra 또는 deco
                String decoFilename = bc.attrLabel;
                File decoImageFile = new File(StoragePaths.dravelinDecoPath + decoFilename);

                if (!decoFilename.equals("") && !decoImageFile.exists()) {
                    String imageUrl = "https://app.example//download/dravelin/" + "/deco/" + decoFilename;
                    UrlAndDownload.download(new StringBuilder(), StoragePaths.dravelinDecoPath, decoFilename, imageUrl);
                }
                publishProgress(1, ++completedSteps, totalSteps);
                if (isCancelled()) {
                    return null;
                }

                // preview
                String previewFilename = bc.attrImage;
                File previewFile = new File(StoragePaths.dravelinPreviewPath + previewFilename);

                if (!previewFilename.equals("") && !previewFile.exists()) {
                    String imageUrl = "https://app.example//download/dravelin/" + "/preview/" + previewFilename;
                    UrlAndDownload.download(new StringBuilder(), StoragePaths.dravelinPreviewPath, previewFilename, imageUrl);
                }
                publishProgress(1, ++completedSteps, totalSteps);
                if (isCancelled()) {
                    return null;
                }
            }

            // 신규 주문
            if (!fromCart) {
                // 사진 이미지 다운받기
                for (EntryList.ListEntry draveLinImage : selectedList) {
                    // The label is both the local filename and, later, the photo's label.
                    String imgFilename = draveLinImage.label;
                    File imgFile = new File(StoragePaths.dravelinImagePath + imgFilename);

                    if (!imgFilename.equals("") && !imgFile.exists()) {
                        String imgUrl = draveLinImage.imageUrl;
                        UrlAndDownload.download(new StringBuilder(), StoragePaths.dravelinImagePath, imgFilename, imgUrl);
                    }

                    publishProgress(1, ++completedSteps, totalSteps);
                    if (isCancelled()) {
                        return null;
                    }
                }

                // 커버 이미지 다운받기
                long mTimeStamp = draveLin.createdTime;
                // The name joins createdTime with the asset name; for example, 12345 and "cover1"
                // give "12345cover1.jpg". Unlike the other files, it is downloaded without
                // checking whether it already exists.
                String bgImgFilename = String.valueOf("" + mTimeStamp + productInfo.assets.get(draveLin.pageNumber).name) + ".jpg";
                File bgImgFile = new File(StoragePaths.dravelinImagePath + bgImgFilename);

                if (bgImgFilename != null && !bgImgFilename.equals("")) {
                    String imgUrl = productInfo.assets.get(draveLin.pageNumber).path;
                    UrlAndDownload.download(new StringBuilder(), StoragePaths.dravelinImagePath, bgImgFilename, imgUrl);
                }

                publishProgress(1, ++completedSteps, totalSteps);
                if (isCancelled()) {
                    return null;
                }

                // The list is rebuilt: index 0 is the cover, then the selected photos in list
                // order.
                draveLin.photos.clear();

                PlacedImage coverImage = new PlacedImage();

                coverImage.sourcePath = productInfo.assets.get(draveLin.pageNumber).name;
                coverImage.filePath = StoragePaths.dravelinImagePath + bgImgFilename;

                // If the cover file is missing, a null is added so the photos still start at index
                // 1.
                if (bgImgFile.exists()) {
                    // The EXIF rotation is stored in mode for each image.
                    int rotation = AppUtils.getExifRotation(coverImage.filePath);
                    coverImage.mode = rotation;
                    draveLin.photos.add(coverImage);
                } else {
                    draveLin.photos.add(null);
                }

                for (EntryList.ListEntry imageItem : selectedList) {
                    PlacedImage draveLinPhoto = new PlacedImage();
                    // The entry's title fills both sourcePath and photoDate.
                    draveLinPhoto.sourcePath = imageItem.title;
                    draveLinPhoto.filePath = StoragePaths.dravelinImagePath + imageItem.label;
                    int rotation = AppUtils.getExifRotation(draveLinPhoto.filePath);
                    draveLinPhoto.mode = rotation;
                    draveLinPhoto.label = imageItem.label;
                    // The post's kind ("0" text, "1" photo) is parsed as an integer; it picks the
                    // inner pages' layouts.
                    draveLinPhoto.layer = Integer.valueOf(imageItem.tag);
                    draveLinPhoto.type = imageItem.sortIndex;
                    draveLinPhoto.thumbnailPath = imageItem.thumbUrl;
                    draveLinPhoto.width = imageItem.width;
                    draveLinPhoto.height = imageItem.height;
                    draveLinPhoto.photoDate = imageItem.title;
                    draveLin.photos.add(draveLinPhoto);
                }
            }
            // The built pages are stored statically, where DraveLinEditActivity can reach them.
            DraveLinEditActivity.pages = draveLin.buildPages(DraveLinMakeProductActivity.this);

            // Any page that is not loaded ends the task with success false, which leads to the
            // error dialog.
            for (int i = 0; i < DraveLinEditActivity.pages.size(); i++) {
                if (!DraveLinEditActivity.pages.get(i).loaded) {
                    success = false;
                    return null;
                }
            }

            // Phase two counts from zero against maxProgress.
            completedSteps = 0;

            // For example, two pages with (3 page, 2 overlay, 0 extra) and (1, 0, 0) icons give 4
            // + 2 + 5 + 1 = 12.
            maxProgress = 4 + DraveLinEditActivity.pages.size();
            for (int i = 0; i < DraveLinEditActivity.pages.size(); i++) {
                PageXmlEditor mPage = DraveLinEditActivity.pages.get(i);
                maxProgress += mPage.pageIcons.size();
                maxProgress += mPage.overlayIcons.size();
                maxProgress += mPage.extraIcons.size();
            }

            for (int i = 0; i < DraveLinEditActivity.pages.size(); i++) {
                PageXmlEditor mPage = DraveLinEditActivity.pages.get(i);

                String bgFilename = mPage.getBackgroundFilename();
                File bgImageFile = new File(StoragePaths.dravelinBackgroundPath + bgFilename);
                // Page backgrounds have no empty-name check, unlike the cover layers above.
                if (!bgImageFile.exists()) {
                    String imageUrl = "https://app.example//download/dravelin/" + "/background/" + bgFilename;
                    UrlAndDownload.download(new StringBuilder(), StoragePaths.dravelinBackgroundPath, bgFilename, imageUrl);
                }

                // Phase 2: one step per page background, then one per icon.
                publishProgress(2, ++completedSteps, maxProgress);
                if (isCancelled()) {
                    return null;
                }

                // page icon 다운받기
                for (int j = 0; j < mPage.pageIcons.size(); j++) {
                    String imgFilename = mPage.pageIcons.get(j).iconFilename;
                    File imgFile = new File(StoragePaths.dravelinDecoPath + imgFilename);

                    if (!imgFile.exists()) {
                        String imgUrl = "https://app.example//download/dravelin/" + "/deco/" + imgFilename;
                        UrlAndDownload.download(new StringBuilder(), StoragePaths.dravelinDecoPath, imgFilename, imgUrl);
                    }
                    publishProgress(2, ++completedSteps, maxProgress);
                    if (isCancelled()) {
                        return null;
                    }
                }

                // overlay icon 다운받기
                for (int k = 0; k < mPage.overlayIcons.size(); k++) {
                    String imgFilename = mPage.overlayIcons.get(k).iconFilename;
                    File imgFile = new File(StoragePaths.dravelinDecoPath + imgFilename);

                    if (!imgFile.exists()) {
                        String imgUrl = "https://app.example//download/dravelin/" + "/deco/" + imgFilename;
                        UrlAndDownload.download(new StringBuilder(), StoragePaths.dravelinDecoPath, imgFilename, imgUrl);
                    }
                    publishProgress(2, ++completedSteps, maxProgress);
                    if (isCancelled()) {
                        return null;
                    }
                }

                // extra icon 다운받기
                for (int l = 0; l < mPage.extraIcons.size(); l++) {
                    String imgFilename = mPage.extraIcons.get(l).iconFilename;
                    File imgFile = new File(StoragePaths.dravelinDecoPath + imgFilename);

                    if (!imgFile.exists()) {
                        String imgUrl = "https://app.example//download/dravelin/" + "/deco/" + imgFilename;
                        UrlAndDownload.download(new StringBuilder(), StoragePaths.dravelinDecoPath, imgFilename, imgUrl);
                    }
                    publishProgress(2, ++completedSteps, maxProgress);
                    if (isCancelled()) {
                        return null;
                    }
                }
            }

            PageRenderer.ensureDirectory(StoragePaths.shadowPath);

            // These four files are the 4 already counted in maxProgress.
            final String[] RES_IMAGES = new String[] { "hard_cover.png", "hard_page.png", "soft_cover.png", "soft_page.png" };
            for (int i = 0; i < RES_IMAGES.length; i++) {
                String filename = RES_IMAGES[i];
                File imageFile = new File(StoragePaths.shadowPath + filename);

                if (!imageFile.exists()) {
                    AppUtils.getServerUrl(DraveLinMakeProductActivity.this);
                    String url = "https://app.example//download/dravelin/" + "download/" + filename;

                    UrlAndDownload.download(new StringBuilder(), StoragePaths.shadowPath, filename, url);
                }

                publishProgress(2, ++completedSteps, maxProgress);
                if (isCancelled()) {
                    return null;
                }
            }

            // Reached only after every download step has passed its cancellation check.
            success = true;
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int percent = 0;

            if (values[0] == 1) {
                // Multiplying before dividing keeps precision, and the integer result is
                // truncated; for example, 6 of 23 gives 300 / 23 = 13.
                percent = values[1] * 50 / values[2];
            } else {
                // The second phase is shifted into 50–100; for example, 6 of 12 gives 25 + 50 =
                // 75.
                percent = values[1] * 50 / values[2] + 50;
            }
            // Only the target changes here; the message just redraws the current displayed value.
            targetProgress = percent;
            textUpdateHandler.sendEmptyMessage(0);
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (success) {
                // The bar jumps straight to 100 rather than waiting for the ticks.
                displayedProgress = 100;
                textUpdateHandler.sendEmptyMessage(0);

                Intent intent = new Intent(DraveLinMakeProductActivity.this, DraveLinEditActivity.class);
                // Passes on the updated document, the cover list and the cart flag.
                intent.putExtra("DraveLin", draveLin);
                intent.putExtra("CoverRange", coverRange);
                intent.putExtra("fromcart", fromCart);
                startActivity(intent);
                // Finishing removes this screen, so back from the editor doesn't return to it;
                // overridePendingTransition(0, 0) turns off the switch animation.
                finish();
                overridePendingTransition(0, 0);
            } else {
                OkMessageDialog dialog = new OkMessageDialog(DraveLinMakeProductActivity.this, "키즈곰곰북 디자인파일을 찾을수 없습니다.");
                dialog.show();
                // The listener gets the task so it can act when the user dismisses the message.
                dialog.setOnDismissListener(new ProductDismissListener(this));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_photobook_make_process);

        // The task reads this document without a null check, so the extra has to be present.
        draveLin = (BookDocument) getIntent().getSerializableExtra("DRAVELIN");
        fromCart = getIntent().getBooleanExtra("fromcart", false);

        // Cart orders keep the default productInfo and a null selectedList; the task uses neither
        // when fromCart is true.
        if (!fromCart) {
            productInfo = MainApplication.getInstance().kidsData;
            selectedList = (ArrayList<EntryList.ListEntry>) getIntent().getSerializableExtra("selectList");
        }

        // 상품종류
        ((TextView) findViewById(R.id.txtProduct)).setText("키즈곰곰북");
        ((RelativeLayout) findViewById(R.id.MainLayout)).setBackgroundResource(R.drawable.dravelin_making);

        // 다운로드 진행
        progressBar = findViewById(R.id.progressBar);
        percentText = findViewById(R.id.txtPercentValue);

        makeTask = new MakeTask();
        // execute runs onPreExecute right away on this thread, so the bar has to be assigned
        // first.
        makeTask.progressBar = progressBar;
        makeTask.execute();
    }

    @Override
    public void onBackPressed() {
        // Asks the user to confirm before leaving; nothing happens if they decline.
        ConfirmDialog dialog = new ConfirmDialog(DraveLinMakeProductActivity.this, "취소하고 디자인선택화면으로\n이동하겠습니까?");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                // yesClicked tells whether the user confirmed.
                boolean backPressed = ((ConfirmDialog) dialog).yesClicked;
                if (backPressed) {
                    // cancel(true) interrupts the worker; the loop stops at its next isCancelled
                    // check and onPostExecute is skipped.
                    makeTask.cancel(true);

                    Intent intent = new Intent(DraveLinMakeProductActivity.this, DraveLinDesignSelectActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
