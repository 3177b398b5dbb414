/*
 * Builds a photo-book product in the background before handing it to the editor, showing a
 * percentage bar while it works. onCreate reads the book and, for a new product, the layout and
 * the photo URL/file lists, builds a face detector, then starts ProductBuildTask. The task runs in
 * phases: it downloads photos, loads the catalog and groups it by category, resolves cart designs,
 * and fetches cover decorations and the text-box XML. It then creates the pages, fetches each
 * page's background and decorations, and records face boxes for every photo. On success it opens
 * GalriLioEditActivity, passing the pages through GalriLioEditActivity.pages and everything else
 * as extras.
 */
package fenralix.app.olddicabook;

import gif.GifLoader;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import vision.Frame;

import common.LayoutInfo;
import util.PathUtil;

import vision.Face;
import vision.FaceDetector;

import java.io.File;
import java.util.ArrayList;

import app.model.BookmarkStore;
import app.model.Bounds;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.DesignCatalog;
import fenralix.app.galrilio.GalriLioDesignSelectActivity;
import fenralix.app.galrilio.PageLayout;
import fenralix.app.widgets.LoadingView;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LabeledConfirmDialog;

import app.galrilio.layoutchange.CatalogLoader;
import app.galrilio.layoutchange.MakeProductBackListener;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookInfo;
import app.galrilio.ui.PageImage;

public class GalriLioMakeProductActivity extends FenralixBaseActivity {
    /**
     * Book being made, read from the "GalriLio" extra; the task fills in its cover and inner
     * designs when it comes from the cart.
     */
    public Book galriLio;
    public ArrayList<BookElement> coverRange;
    public ArrayList<BookInfo> categories;
    /**
     * Parallel to categories: entry i holds the catalog products whose fontColorName equals
     * categories.get(i).id.
     */
    public ArrayList<ArrayList<BookData>> designsByCategory;

    /**
     * URLs and target files for photos to download, matched by index; the download loop uses
     * filePathList's size, so urlList must be at least as long.
     */
    public ArrayList<String> urlList;
    public ArrayList<String> filePathList;
    public LayoutInfo pageLayout;
    /**
     * True when the product is reopened from the cart; then the layout and download lists are not
     * read and the designs are looked up by code instead.
     */
    public boolean fromCart;

    public LoadingView loadingView;
    public TextView progressText;

    public ProductBuildTask buildTask;
    public static final int DEFAULT_FLAG = 0;

    /**
     * Built in onCreate before the task starts, because doInBackground runs it on every named
     * photo.
     */
    public FaceDetector detector;

    /**
     * Lists start empty so the cart path, which never reads them from the intent, still has
     * non-null lists.
     */
    public GalriLioMakeProductActivity() {
        super();

        fromCart = false;
        categories = new ArrayList<>();
        designsByCategory = new ArrayList<>();
        urlList = new ArrayList<>();
        filePathList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.new_design_make_newcalendar);

        // The book extra is required: the task reads its version, design codes and cover items
        // without null checks.
        galriLio = (Book) getIntent().getSerializableExtra("GalriLio");
        fromCart = getIntent().getBooleanExtra("fromcart", false);
        // For a cart product pageLayout stays null, and onPostExecute does not pass it on.
        if (!fromCart) {
            pageLayout = (LayoutInfo) getIntent().getSerializableExtra("Layout");
            urlList = (ArrayList<String>) getIntent().getSerializableExtra("Url_List");
            filePathList = (ArrayList<String>) getIntent().getSerializableExtra("File_Path");
        }

        progressText = findViewById(R.id.txtUpdateName);
        loadingView = findViewById(R.id.loadingView);

        GifImageView uploadGif = findViewById(R.id.gifDownloadImage);
        GifLoader.load(uploadGif, this, "gif/upload_icon.gif");

        findViewById(R.id.imClose).setOnClickListener(new MakeProductBackListener(this));

        FaceDetector.Builder builder = new FaceDetector.Builder(this);
        builder.trackingEnabled = false;
        builder.setMode(1);
        builder.setLandmarkType(1);
        this.detector = builder.build();

        // The task starts only after the views and detector exist, since its callbacks and
        // background work use all of them.
        this.buildTask = new ProductBuildTask();
        buildTask.execute();
    }

    @Override
    public void onBackPressed() {
        final LabeledConfirmDialog dialog = new LabeledConfirmDialog(this, "상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (((LabeledConfirmDialog) dialog).confirmed) {
                    Intent intent = new Intent(GalriLioMakeProductActivity.this, GalriLioDesignSelectActivity.class);
                    // The design screen gets a product id made from the book version's paper size
                    // name with "^H" appended.
                    intent.putExtra("Product", PageRenderer.sizeCodeToId(PageRenderer.getPaperSizeName2(galriLio.version) + "^H"));
                    startActivity(intent);

                    finish();
                    overridePendingTransition(0, 0);

                    // cancel(true) makes the loops stop at their next isCancelled check, and
                    // AsyncTask then skips onPostExecute, so the editor is never opened.
                    buildTask.cancel(true);
                    BookmarkStore.bookmarks.clear();
                }
            }
        });
    }

    public class ProductBuildTask extends AsyncTask<Void, Integer, Void> {
        /**
         * total and done count steps in the current phase and are reset at each phase; target is
         * the percentage to reach and progress is the value currently shown, which
         * animationHandler moves toward target.
         */
        public int total = 0, done = 0, progress = 0, target = 0;

        /**
         * Created with the task in onCreate, so it runs on the main thread and may touch
         * loadingView; what 0 shows the current progress.
         */
        public final Handler progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 0) {
                    loadingView.setProgress(progress);
                }

                return true;
            }
        });

        /**
         * Moves the shown value one point per 10 ms toward target, so a jump from 0 to 25 takes
         * about 250 ms to animate.
         */
        public final Handler animationHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (progress < target) {
                    ++progress;
                    progressHandler.sendEmptyMessage(0);
                }
                // The handler reposts itself every 10 ms, even after progress reaches target, until
                // the task ends or is cancelled.
                if (!isCancelled() && getStatus() != AsyncTask.Status.FINISHED)
                    animationHandler.sendEmptyMessageDelayed(0, 10);
                return true;
            }
        });

        @Override
        public void onPreExecute() {
            loadingView.setMaxAndProgress(100, 0);
        }

        @Override
        public Void doInBackground(Void... params) {
            // Starts the animation loop; it runs on the main thread while the work below runs on
            // the background thread.
            animationHandler.sendEmptyMessageDelayed(0, 3);

            if (!fromCart) {
                if (urlList.size() > 0) {
                    total = filePathList.size();
                    progress = 0; done = 0;
                    for (int i = 0; i < total; i++) {
                        // Progress is published before each download, so "3/5" appears while the
                        // third file is being fetched.
                        publishProgress(0, ++done, total);
                        if (isCancelled()) return null;

                        AppUtils.downloadToFile(urlList.get(i), filePathList.get(i));
                    }
                }
            }

            CatalogLoader catalogLoader = new CatalogLoader(GalriLioMakeProductActivity.this, galriLio.version);
            coverRange = catalogLoader.covers;
            categories = catalogLoader.categories;
            // Each category scans the full product list; a product whose fontColorName matches no
            // category id is left out of designsByCategory.
            for (BookInfo info : categories) {
                ArrayList<BookData> bookDataList = new ArrayList<BookData>();
                for (BookData product : catalogLoader.products) {
                    if (info.id.equals(product.fontColorName)) {
                        bookDataList.add(product);
                    }
                }
                designsByCategory.add(bookDataList);
            }

            if (fromCart) {
                for (BookData product: catalogLoader.products) {
                    // The first product whose fontStyle equals the saved cover code becomes the
                    // cover design, and the catalog's leather cover is attached with it.
                    if (galriLio.coverDesignCode.equals(product.fontStyle)) {
                        galriLio.coverDesign = product;
                        galriLio.leatherCover = catalogLoader.leatherCover;
                        for (DesignCatalog.DesignGroup info : galriLio.leatherCover.groups) {
                            // Only the first group with the saved group name supplies the
                            // thumbnail; if none matches, the thumbnail is left as it was.
                            if (galriLio.coverGroupName.equals(info.groupName)) {
                                galriLio.coverGroupThumbnail = info.thumbnailName;
                                break;
                            }
                        }
                        break;
                    }
                }

                for (BookData product: catalogLoader.products) {
                    // An empty or null inner design code falls back to the cover design and takes
                    // its code, so the match below finds that same product.
                    if (galriLio.innerDesignCode == null || galriLio.innerDesignCode.equals("")) {
                        galriLio.innerDesign = galriLio.coverDesign;
                        galriLio.innerDesignCode = galriLio.innerDesign.fontStyle;
                    }
                    if (galriLio.innerDesignCode.equals(product.fontStyle)) {
                        galriLio.innerDesign = product;
                        break;
                    }
                }
            }

            // 표지디자인 디카북에 있는 장식 가져오기
            AppUtils.getServerUrl(GalriLioMakeProductActivity.this);

            // Cover decorations and page icons share this directory; a file already present is not
            // downloaded again.
            String coverDecoDir = StoragePaths.galrilioDecoPath;
            PageRenderer.ensureDirectory(coverDecoDir);

            // The cover phase has coverItems.size() steps, plus one for the text box step after
            // it, so done ends at total and total is never zero.
            total = galriLio.coverDesign.coverItems.size() + 1;
            progress = 0; done = 0;
            for (int i = 0; i < galriLio.coverDesign.coverItems.size(); i++) {
                final String deco = galriLio.coverDesign.coverItems.get(i).attrLabel;
                File decoFile = new File(PathUtil.concat(coverDecoDir, deco));
                // An empty label skips the download but still counts as a step, so done still ends
                // at total.
                if (!deco.equals("") && !decoFile.exists()) {
                    DownloadAndMeasure.download(coverDecoDir, deco, PathUtil.concat("https://app100.shop.example/download/galrilio/deco/", deco));
                }
                publishProgress(2, ++done, total);
                if (isCancelled()) return null;
            }

            // 텍스트 박스 가져오기
            PageRenderer.ensureDirectory(StoragePaths.textPath);
            // The text-box XML is fetched only when it is missing locally, and its step is counted
            // either way.
            if (!new File(StoragePaths.textXmlPath).exists()) {
                AppUtils.getServerUrl(GalriLioMakeProductActivity.this);
                final String textBoxXmlUrl = "https://app100.shop.example//download/textbox/horizontal_11pt.xml";
                AppUtils.downloadFile(textBoxXmlUrl, StoragePaths.textXmlPath);
            }
            publishProgress(2, ++done, total);

            // 페이지 정보 생성
            GalriLioEditActivity.pages = galriLio.createPageViews(GalriLioMakeProductActivity.this, !fromCart);

            // 페이지 배경과 장식 이미지 다운로드
            AppUtils.getServerUrl(GalriLioMakeProductActivity.this);
            // All pages exist by this point, so their backgrounds, icons and photos can be counted
            // before anything is downloaded.
            String pageBackgroundDir = StoragePaths.galrilioBackgroundPath;
            String layoutDir = StoragePaths.galrilioLayoutPath;
            PageRenderer.ensureDirectory(pageBackgroundDir);
            PageRenderer.ensureDirectory(layoutDir);

            progress = 0; done = 0;
            // One step per page is counted for its background; the loop then adds one step for
            // each icon frame, frame icon, overlay icon and image.
            total = GalriLioEditActivity.pages.size();
            for(int i = 0; i < GalriLioEditActivity.pages.size(); ++i) {
                final PageLayout page = GalriLioEditActivity.pages.get(i);
                // 진행률 전체 개수 계산
                total += page.iconFrames.size();
                total += page.frameIcons.size();
                total += page.overlayIcons.size();
                total += page.images.size();
            }

            for (int i = 0; i < GalriLioEditActivity.pages.size(); i++) {
                PageLayout page = GalriLioEditActivity.pages.get(i);

                // 면지 배경 이미지 다운로드
                String picName = page.getBackgroundFile();
                File bImage = new File(PathUtil.concat(pageBackgroundDir, picName));
                if (!bImage.exists()) {
                    DownloadAndMeasure.download(pageBackgroundDir, picName, PathUtil.concat("https://app100.shop.example/download/galrilio/background_s5/", picName));
                }
                publishProgress(1, ++done, total);
                // Cancellation here leaves the page loop, and doInBackground then returns without
                // processing the rest.
                if (isCancelled()) break;

                // 도안 장식 다운로드
                for (int p = 0; p < page.iconFrames.size(); p++) {
                    final String iname = page.iconFrames.get(p).iconFile;
                    File lImage = new File(PathUtil.concat(coverDecoDir, iname));
                    if (!lImage.exists()) {
                        DownloadAndMeasure.download(coverDecoDir, iname, PathUtil.concat("https://app100.shop.example/download/galrilio/deco/", iname));
                    }
                    publishProgress(2, ++done, total);
                    if (isCancelled()) return null;
                }

                // 프레임 장식 다운로드
                for (int p = 0; p < page.frameIcons.size(); p++) {
                    final String iname = page.frameIcons.get(p).iconFile;
                    File lImage = new File(PathUtil.concat(coverDecoDir, iname));
                    if (!lImage.exists()) {
                        DownloadAndMeasure.download(coverDecoDir, iname, PathUtil.concat("https://app100.shop.example/download/galrilio/deco/", iname));
                    }
                    publishProgress(2, ++done, total);
                    if (isCancelled()) return null;
                }

                // 면지 장식 다운로드
                for (int p = 0; p < page.overlayIcons.size(); p++) {
                    final String iname = page.overlayIcons.get(p).iconFile;
                    File lImage = new File(PathUtil.concat(coverDecoDir, iname));
                    if (!lImage.exists()) {
                        DownloadAndMeasure.download(coverDecoDir, iname, PathUtil.concat("https://app100.shop.example/download/galrilio/deco/", iname));
                    }
                    publishProgress(3, ++done, total);
                    if (isCancelled()) return null;
                }

                // 사진 얼굴인식 영역 저장
                PageImage[] lfiles = page.images.toArray(new PageImage[0]);
                for (int p = 0; p < lfiles.length; p++) {
                    if (lfiles[p] == null) {
                        // Empty slots are still counted as steps, so the bar can reach 100% on
                        // pages with missing photos.
                        publishProgress(4, ++done, total);
                        continue;
                    }
                    if (lfiles[p].name == null) {
                        publishProgress(4, ++done, total);
                        continue;
                    }
                    if (lfiles[p].name.isEmpty()) {
                        publishProgress(4, ++done, total);
                    } else {
                        // The photo is loaded as a reduced, rotated bitmap, so detected
                        // coordinates are in bitmap pixels and must be scaled up afterwards.
                        Bitmap bitmap = AppUtils.loadBitmapRotated(lfiles[p].name, 512, lfiles[p].type2);
                        Frame frame = new Frame(null);
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        frame.b = bitmap;
                        Frame.Metadata metadata = frame.a;
                        metadata.a = width;
                        metadata.b = height;
                        SparseArray<Face> results = detector.detect(frame);

                        // For 90 or 270 the stored width and height are swapped; a 4000x3000 photo
                        // at 90 becomes imageWidth 3000, imageHeight 4000.
                        int imageWidth = lfiles[p].type2 % 180 == 0 ? lfiles[p].imageWidth : lfiles[p].imageHeight;
                        int imageHeight = lfiles[p].type2 % 180 == 0 ? lfiles[p].imageHeight : lfiles[p].imageWidth;

                        // Scale from bitmap to image pixels; imageWidth 3000 over a 384-wide
                        // bitmap gives about 7.81, so a face at x 50 maps to about 390.6.
                        float ratio = (float) imageWidth / bitmap.getWidth();
                        if (results.size() > 0) {
                            // When faces are found, the filter stores the oriented image size and
                            // gets one scaled box per face appended to its items.
                            lfiles[p].filter.left = imageWidth;
                            lfiles[p].filter.top = imageHeight;
                            for (int svp = 0; svp < results.size(); svp++) {
                                Face item = results.valueAt(svp);
                                float left = item.getPosition().x * ratio; // 얼굴인식 좌표
                                float top = item.getPosition().y * ratio; // 얼굴인식 좌표
                                // Only the origin is clamped at zero; the scaled width and height
                                // are kept, so a box starting at -10 keeps its full width.
                                if (left < 0) left = 0;
                                if (top < 0) top = 0;
                                lfiles[p].filter.items.add(new Bounds(left, top, item.width * ratio, item.height * ratio));
                            }
                            // The array holds the same PageImage objects as the list, and writing
                            // the element back keeps the list in step with it.
                            page.images.set(p, lfiles[p]);
                        }
                        publishProgress(4, ++done, total);
                    }
                }
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            String msg;
            // Phase 0 is the photo download and gets its own message; phases 1 to 4 all share the
            // second message.
            if((int)values[0] == 0)
                msg = "SNS이미지를 다운받고 있습니다.";
            else
                msg = "회원님만의 상품을 만들고 있습니다.";
            progressText.setText(msg + " " + values[1] + "/" + values[2]);

            // Percentage of the current phase, e.g. done 3 of total 12 gives 25; integer division
            // rounds down.
            target = (int)values[1] * 100 / (int)values[2];
            progressHandler.sendEmptyMessage(0);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Jumps the bar to its maximum, since the animation may still be short of target when
            // the task ends.
            loadingView.setProgress(loadingView.max);

            // Only the book, catalog data, cart flag and layout travel as extras; the pages are
            // already in GalriLioEditActivity.pages.
            Intent intent = new Intent(GalriLioMakeProductActivity.this, GalriLioEditActivity.class);
            intent.putExtra("GalriLio", galriLio);
            intent.putExtra("fromcart", fromCart);
            intent.putExtra("CoverRange", coverRange);
            intent.putExtra("Category", categories);
            intent.putExtra("DesignByCategory", designsByCategory);
            if (!fromCart) {
                intent.putExtra("Layout", pageLayout);
            }
            startActivity(intent);

            finish();
            overridePendingTransition(0, 0);
        }
    }
}
