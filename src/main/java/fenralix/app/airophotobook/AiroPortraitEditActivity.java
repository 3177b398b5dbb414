/*
 * Shows rendered previews of an auto-built photobook, lets the user swipe to pick a cover design,
 * and then either saves the book to the cart or opens it in the full editor. onCreate starts
 * PreviewLoadTask, which loads form config and layout data in the background, fills the size and
 * price bar, and posts a delayed message. updateHandler then builds the swipeable cover flipper
 * and the vertical list of page previews from PNG files on storage. onPageChanged records the
 * swiped cover in selectedIndex. Save (onClick) and a successful return from the design screen
 * (editResultLauncher) both rebuild page 0 with that cover and recompute image crops before
 * SaveAndCartTask or PhotoBookLoadTask runs. State is shared through static fields: currentBook
 * and pageList here, BookmarkStore.bookmarks, and fields of PhotoBookEditActivity and
 * PhotoBookDesignUpdateActivity.
 */
package fenralix.app.airophotobook;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import fenralix.app.FenralixBaseActivity;

import app.cart.CartStore;

import androidx.activity.result.contract.ActivityResultContracts;

import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;

import help.FileListLoader;
import help.PhotoBookData;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

import common.LayoutInfo;

import app.model.BookmarkStore;
import app.model.Bounds;
import app.model.PlacedImage;
import app.model.PageSpec;

import app.render.AppUtils;
import app.render.FlipperTouchListener;
import app.render.PageRenderer;
import app.render.StoragePaths;

import imagetarget.ImageViewTarget;

import app.galrilio.ui.BookInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import fenralix.app.newphotobook.BookSpec;
import fenralix.app.newphotobook.PhotoBookDesignUpdateActivity;
import fenralix.app.newphotobook.PhotoBookEditActivity;
import fenralix.app.newphotobook.PhotoBookPage;
import fenralix.app.newphotobook.PhotobookFormConfigLoader;

/**
 * Handles the back, edit and save buttons, and receives page changes from the swipe listener
 * attached to the cover flipper.
 */
public class AiroPortraitEditActivity extends FenralixBaseActivity implements View.OnClickListener, FlipperTouchListener.PageChangeListener
{
    /**
     * Created in updateHandler once all cover pages are in the flipper; it reports swipes back
     * through onPageChanged.
     */
    public FlipperTouchListener swipeListener;
    public ViewFlipper previewFlipper;
    public LinearLayout previewLayout;
    /**
     * Read from the Intent extra "CoverList" after loading. The flipper shows coverList.size()+1
     * pages, and flipper page p > 0 maps to coverList.get(p-1).
     */
    public ArrayList<BookData.BookAttribute> coverList;
    public ArrayList<BookSpec> bookItems = new ArrayList<>();
    public ArrayList<BookInfo> pageGroups = new ArrayList<>();
    /**
     * Parallel to pageGroups: entry i holds the products whose fontColorName equals
     * pageGroups.get(i).id.
     */
    public ArrayList<ArrayList<BookData>> pagesByGroup = new ArrayList<>();
    public ArrayList<BookElement> templateList;
    public LayoutInfo bookDesign;

    /**
     * Must be set before this activity starts; every task and handler reads it without a null
     * check.
     */
    public static PhotoBookData currentBook;

    /**
     * Indicator dots under the flipper. With five ids, onPageChanged can highlight positions 0 to
     * 4.
     */
    public int[] imageViewIds = new int[] {R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.image5};
    /**
     * Index 0 is the cover page, which Save and the edit result rebuild; inner pages start at
     * index 1.
     */
    public static Vector<PhotoBookPage> pageList;
    /**
     * 0 means the first flipper page, and page 0 is kept as built. A value n > 0 means
     * coverList.get(n-1) replaces the cover layout.
     */
    public int selectedIndex = 0;

    public class PreviewLoadTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute; the same pattern is repeated in
         * the other two tasks.
         */
        public LoadingDialog progressDialog = null;

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            // Dismisses any earlier dialog before the reference is replaced, so a second dialog is
            // not left on screen.
            if(progressDialog!=null) progressDialog.dismiss();
            progressDialog = new LoadingDialog(AiroPortraitEditActivity.this);
            // Not cancelable, so the screen stays blocked until the background work finishes.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params)
        {
            // Supplies the cover templates, theme categories, products and book configs for this
            // book spec.
            PhotobookFormConfigLoader loader = new PhotobookFormConfigLoader(AiroPortraitEditActivity.this,
                    currentBook.pagesPerSpread);

            templateList = loader.coverRanges;    //BookElement type
            pageGroups = loader.themeCategories;  //BookInfo type
            // Cleared first so a rerun does not append a second copy of every group.
            pagesByGroup.clear();

            //카테고리별 페이지 리스트 생성
            //그룹=카테고리 수만큼
            for(BookInfo theme : loader.themeCategories)
            {
                ArrayList<BookData> group = new ArrayList<>();

                // A product goes into the group of each theme whose id equals its fontColorName,
                // and its textItems are overwritten with that theme's pages. A product matching no
                // theme ends up in no group.
                for(BookData page : loader.products)
                {
                    if(theme.id.equals(page.fontColorName))
                    {
                        page.textItems = theme.pages;
                        group.add(page);
                    }
                }

                //카테고리별 페이지
                pagesByGroup.add(group);
            }

            // bookDesign comes from FileListLoader for the same spec as the form config.
            FileListLoader fRemoteFileLoader = new FileListLoader(AiroPortraitEditActivity.this, currentBook.pagesPerSpread, "11");
            bookDesign = fRemoteFileLoader.layoutInfo;

            List<String> photos1 = new ArrayList<>();
            List<String> photos2 = new ArrayList<>();
            List<String> photos3 = new ArrayList<>();
            List<String> photos4 = new ArrayList<>();
            List<String> photos5 = new ArrayList<>();

            AppUtils.getServerUrl(AiroPortraitEditActivity.this);
            AppUtils.getServerUrl(AiroPortraitEditActivity.this);
            AppUtils.getServerUrl(AiroPortraitEditActivity.this);
            AppUtils.getServerUrl(AiroPortraitEditActivity.this);
            AppUtils.getServerUrl(AiroPortraitEditActivity.this);

            // Kept so PhotoBookLoadTask can hand it to PhotoBookEditActivity.entries.
            bookItems = loader.bookConfigs;

            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Dismisses only if the dialog is still showing. IllegalArgumentException is ignored
            // so that a dialog whose window is already detached does not crash the activity.
            if(progressDialog!=null && progressDialog.isShowing())
            {
                try
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                catch(IllegalArgumentException e)
                {
                    ;
                }
            }

            // Read only after loading, with an unchecked cast. A missing extra leaves coverList
            // null; the loop in updateHandler then throws, and its catch shows the stack trace.
            coverList = (ArrayList<BookData.BookAttribute>) (getIntent().getSerializableExtra("CoverList"));

            // Views and button listeners are wired here, after loading, so Edit and Save cannot
            // run before templateList, coverList and the other fields are filled.
            previewLayout = findViewById(R.id.layoutPreview);
            previewFlipper = findViewById(R.id.flipper);
            findViewById(R.id.imageBack).setOnClickListener(AiroPortraitEditActivity.this);
            findViewById(R.id.txtEdit).setOnClickListener(AiroPortraitEditActivity.this);
            findViewById(R.id.txtSave).setOnClickListener(AiroPortraitEditActivity.this);

            //규격,가격 표시
            {
                // The info text is built from the size label, the cover type and the page count,
                // e.g. "<size> 하드커버 | 30페이지".
                String info = "";
                int price = 0;

                info += PageRenderer.getSizeLabel4(currentBook.pagesPerSpread) + " ";

                // The pattern letter "H" selects the hardcover label; any other letter gives the
                // softcover label.
                boolean isHardCover = PageRenderer.getPatternLetter(currentBook.pagesPerSpread).equals("H");
                info += isHardCover ? "하드커버" : "소프트커버";
                info += " | ";
                info += currentBook.maxPages + "페이지";
                DecimalFormat decimalFmt = new DecimalFormat("#,##0");

                // Total price is the discounted base price, plus the cover option price, plus the
                // per-page price times the number of extra page units.
                price += PageRenderer.getDiscountPrice(AiroPortraitEditActivity.this, currentBook.pagesPerSpread);

                //표지 가격 추가
                price += PageRenderer.getCoverOptionPrice(AiroPortraitEditActivity.this, currentBook.pagesPerSpread, currentBook.currentPageIndex);

                //본문 페이지 가격 추가
                int pageCount = (currentBook.maxPages - 22) / 2;
                // Counts two-page units beyond 22 pages. For example, maxPages 30 gives (30-22)/2
                // = 4, so four page prices are added; 31 also gives 4, because integer division
                // drops the odd page.
                price += pageCount * PageRenderer.getPagePrice(AiroPortraitEditActivity.this, currentBook.pagesPerSpread, currentBook.currentPageIndex);

                // The info part is wrapped in a white font tag and the price part in a yellow one,
                // and both are rendered together through Html.fromHtml.
                String infoLabel = androidx.activity.result.SpanMath.concat("<font color='#ffffff'>", info, "</font> ").toString();

                // The pattern #,##0 groups thousands, so a price of 25900 is shown as 25,900
                // followed by the currency text.
                String priceText = " <font color='#ffce29'>" + decimalFmt.format(price) + "원</font>";
                ((TextView)findViewById(R.id.txtInfo)).setText(Html.fromHtml(infoLabel + priceText));
            }

            ((TextView)findViewById(R.id.txtTitle)).setText(currentBook.title);
            // updateHandler builds the previews 500 ms later. The Handler was created during the
            // activity's construction, so its messages run on the main thread.
            updateHandler.sendEmptyMessageDelayed(0, 500);
            isCancelled();
        }
    }

    /**
     * Ignores the message content. Each message rebuilds the flipper pages and appends the inner
     * page previews.
     */
    public Handler updateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                int i;
                // Preview files are named <path><createTime>_cover_<i>.png for covers and
                // <path><createTime>_page_<i>.png for inner pages.
                String previewPath = StoragePaths.photobookPreviewAiroPath;

                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Clearing the flipper first keeps a repeated message from duplicating the cover
                // pages.
                previewFlipper.removeAllViews();
                // One page for cover 0 plus one per coverList entry. With 3 covers, files _cover_0
                // to _cover_3 fill flipper pages 0 to 3, which matches the selectedIndex-1 lookup
                // on save.
                for(i = 0; i < coverList.size() + 1 ; i++)
                {
                    String filePath = previewPath + currentBook.createTime + "_cover_" + i +".png";

                    View v = inflater.inflate(R.layout.galrilio_preview_node, null);
                    ImageView imgPreview = v.findViewById(R.id.imgPreview);
                    // Full width with wrap_content height, together with setAdjustViewBounds
                    // below, lets the view height follow the scaled bitmap's aspect ratio.
                    imgPreview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,	LinearLayout.LayoutParams.WRAP_CONTENT));

                    previewFlipper.addView(v);
                    ImageRequest request = ImageLoader.get().load("file://" + filePath);
                    // Scales each cover preview to the screen width minus 10dp; see
                    // widthTransform.
                    request.transform(widthTransform);
                    request.into(imgPreview, null);
                    imgPreview.setAdjustViewBounds(true);
                }

                // Attached after every cover page has been added, so the listener sees the
                // complete flipper.
                swipeListener = new FlipperTouchListener(AiroPortraitEditActivity.this, previewFlipper);
                previewFlipper.setOnTouchListener(swipeListener);
                // pageList index 0 is the cover, already shown in the flipper, so only inner pages
                // (i ≥ 1) are added to the vertical list as _page_<i>.png.
                for(i = 1; i < pageList.size(); i++)
                {
                    String previewImagePath = "";

                    if (i == 0)
                        previewImagePath = previewPath + currentBook.createTime + "_cover_" + i +".png";
                    else
                        previewImagePath = previewPath + currentBook.createTime + "_page_" + i +".png";

                    View v = inflater.inflate(R.layout.ai_preview_item, null);

                    // Loaded through displayImage rather than ImageRequest, so no width transform
                    // is applied to inner page previews.
                    imageLoader.displayImage("file://" + previewImagePath, v.findViewById(R.id.imagePreview));

                    previewLayout.addView(v);
                }
            }
            catch(Exception e)
            {
                // Any failure while building the previews is shown to the user as the full stack
                // trace. runOnUiThread runs the dialog at once, because handleMessage is already
                // on the main thread.
                StringWriter writer = new StringWriter();
                e.printStackTrace(new PrintWriter(writer));
                final String stackTrace = writer.toString();
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        new OkMessageDialog(AiroPortraitEditActivity.this, stackTrace).show();
                    }
                }
                );
            }
        }
    };

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.imageBack:
            {
                onBackPressed();
                break;
            }
            case R.id.txtEdit:
            {
                // The book is passed through a static field of the design screen, and the
                // "fromairo" flag is set. The result comes back to editResultLauncher.
                Intent intent = new Intent(AiroPortraitEditActivity.this, PhotoBookDesignUpdateActivity.class);
                PhotoBookDesignUpdateActivity.product = currentBook;
                intent.putExtra("fromairo", true);
                editResultLauncher.launch(intent, null);
                break;
            }
            case R.id.txtSave:
            {
                // With the first flipper page selected, page 0 is saved as it is; otherwise the
                // cover is rebuilt from the chosen design.
                if(selectedIndex != 0) {
                    //생성된 커버 아이템 삭제하고 다시 적용
                    while (currentBook.pageItemGroups.get(0).size() > 1) {
                        currentBook.pageItemGroups.get(0).remove(0);
                    }
                    while (pageList.get(0).items.size() > 1) {
                        pageList.get(0).items.remove(0);
                    }

                    // Loads the layout and then the page content for the chosen cover,
                    // coverList.get(selectedIndex-1).
                    pageList.get(0).loadLayoutPage(coverList.get(selectedIndex-1).attrName, coverList.get(selectedIndex-1).attrLabel);
                    pageList.get(0).loadPage(coverList.get(selectedIndex-1).attrKey);
                    // Only the first text frame with id "book_textbox_seneca" receives the book
                    // title; other text frames keep their loaded text.
                    for(int i=0; i < pageList.get(0).textFrames.size(); i++) {
                        if (pageList.get(0).textFrames.get(i).id.equals("book_textbox_seneca")) {
                            pageList.get(0).textFrames.get(i).text = currentBook.title;
                            break;
                        }
                    }

                    // Prepends nulls until each list has one slot per image frame, with the kept
                    // item last. For example, 4 frames give 3 nulls plus the kept item, 4 slots in
                    // all.
                    for(int i = 0; i < pageList.get(0).imageFrames.size() - 1; i++) {
                        currentBook.pageItemGroups.get(0).add(0, null);
                        pageList.get(0).items.add(0, null);
                    }

                    // Only the first bookmark with positionX 0 is changed: its positionY becomes
                    // the last frame index, e.g. 3 for 4 frames.
                    for(int i=0; i < BookmarkStore.bookmarks.size(); i++)
                    {
                        BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);
                        if(bookmark.positionX == 0) {
                            bookmark.positionY = pageList.get(0).imageFrames.size() - 1;
                            break;
                        }
                    }

                    PhotoBookPage page = pageList.get(0);
                    // For each slot holding a photo with a file path, computes a crop box centred
                    // on the filter points that matches the frame's aspect ratio.
                    for (int imageIndex = 0; imageIndex < page.items.size(); imageIndex++) {
                        PlacedImage image = page.items.get(imageIndex);
                        if (image == null || image.filePath == null || image.filePath.isEmpty())
                            continue;

                        int imageWidth;
                        int imageHeight;

                        // A mode that is a multiple of 180 keeps the width and height; otherwise
                        // they are swapped. For example, 4000×3000 with mode 90 is treated as
                        // 3000×4000.
                        if(image.mode % 180 == 0){
                            imageWidth = image.width;
                            imageHeight = image.height;
                        }else{
                            imageWidth = image.height;
                            imageHeight = image.width;
                        }

                        PageSpec filter = image.filter;

                        // filter.left and filter.top store the oriented image size.
                        filter.left = imageWidth;
                        filter.top = imageHeight;

                        // Images without filter items keep their old crop; only left and top were
                        // updated above.
                        if(filter.items.size() > 0){
                            float rightEndPointX = 0;
                            float rightEndPointY = 0;

                            // The centre is the average of left + right/2 and of top + bottom/2
                            // over all items. For example, items with left 100, right 200 and left
                            // 300, right 200 give x values 200 and 400, so the centre x is 300.
                            for (int i = 0; i < image.filter.items.size(); i++) {
                                Bounds bound = image.filter.items.get(i);
                                float pointX = bound.left + bound.right / 2.0F;
                                float pointY = bound.top + bound.bottom / 2.0F;
                                rightEndPointX += pointX;
                                rightEndPointY += pointY;
                            }

                            rightEndPointX = rightEndPointX / image.filter.items.size();
                            rightEndPointY = rightEndPointY / image.filter.items.size();

                            // Comparing the frame's aspect ratio with the image's decides which
                            // axis is cropped.
                            float imgWorkFillRate = page.imageFrames.get(imageIndex).width / page.imageFrames.get(imageIndex).height;

                            float imgCardFillRateX = (float) imageWidth / imageHeight;

                            float imgCardCropH;
                            float imgCardCropW;
                            float imgScale;

                            // When the frame is narrower than the image, the full height is kept
                            // and the width is cropped to frameRatio × imageHeight, centred on X
                            // and clamped. For example, a 4000×3000 image in a ratio-1.0 frame
                            // gets a crop width of 3000; centre x 500 clamps to 0–3000, and centre
                            // x 3800 clamps to 1000–4000.
                            if(imgWorkFillRate < imgCardFillRateX){
                                filter.height = 0;
                                filter.alpha = imageHeight;

                                imgCardCropW = imgWorkFillRate*filter.alpha;

                                filter.width = rightEndPointX - imgCardCropW/2;
                                filter.rotation = filter.width + imgCardCropW;

                                if (filter.width < 0){
                                    filter.width = 0;
                                    filter.rotation = imgCardCropW;
                                } else if (filter.rotation > imageWidth){
                                    filter.rotation = imageWidth;
                                    filter.width = imageWidth - imgCardCropW;
                                }
                                //작품크기에 맞춰서 이미지 레이어 사이즈 적용
                                imgScale = imageHeight / page.imageFrames.get(imageIndex).height;

                            } else{
                                // When the frame is as wide as the image or wider, the full width
                                // is kept and the height is cropped to imageWidth / frameRatio,
                                // centred on Y. For example, a 3000×4000 image in a ratio-1.5
                                // frame gets a crop height of 2000; centre y 600 clamps to 0–2000.
                                filter.width = 0;
                                filter.rotation = imageWidth;

                                imgCardCropH = filter.rotation / imgWorkFillRate;

                                filter.height= rightEndPointY - imgCardCropH/2;
                                filter.alpha = filter.height + imgCardCropH;

                                if (filter.height < 0){
                                    filter.height = 0;
                                    filter.alpha = imgCardCropH;
                                } else if (filter.alpha > imageHeight){
                                    filter.alpha = imageHeight;
                                    filter.height = imageHeight - imgCardCropH;
                                }
                                // Image pixels per frame unit along the uncropped axis: width
                                // here, height in the other branch. Used to convert crop offsets
                                // into page units.
                                imgScale = imageWidth / page.imageFrames.get(imageIndex).width;
                            }

                            // Shifts the image so the crop start lines up with the frame's
                            // position. For example, frame posX 50, crop left 1000 and scale 10
                            // give offsetX = 50 - 100 = -50.
                            image.offsetX = page.imageFrames.get(imageIndex).posX - filter.width / imgScale;
                            image.cropLeft = page.imageFrames.get(imageIndex).posY - filter.height / imgScale;
                            // cropTop and offsetY come from SpanMath.offset, using the image
                            // extent, the crop end, the scale and the frame's bottom edge or right
                            // edge respectively.
                            image.cropTop = androidx.activity.result.SpanMath.offset(imageHeight, filter.alpha, imgScale, page.imageFrames.get(imageIndex).posY + page.imageFrames.get(imageIndex).height);
                            image.offsetY = androidx.activity.result.SpanMath.offset(imageWidth, filter.rotation, imgScale, page.imageFrames.get(imageIndex).posX + page.imageFrames.get(imageIndex).width);

                            // Set on every image whose crop was recomputed here.
                            image.flipped = true;

                            page.items.set(imageIndex, image);
                        }
                    }

                }

                // Runs whether or not the cover was rebuilt.
                new SaveAndCartTask().execute();
                break;
            }
        }
    }

    //장바구니로 가는 태스크
    public class SaveAndCartTask extends AsyncTask<Void, Void, Void>
    {

        /**
         * Renders and stores the cover, fixes the spine size from the templates, writes the book
         * to the cart database, then opens the cart.
         */
        public LoadingDialog progressDialog = null;

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            if(progressDialog!=null) progressDialog.dismiss();
            progressDialog = new LoadingDialog(AiroPortraitEditActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params)
        {
            try
            {
                // The cover is rendered at scale 2.0 and written as a PNG to
                // photobookPath/<createTime>.png; PNG ignores the quality value of 100.
                float scale = 2.0F;

                Bitmap coverBitmap = PageRenderer.renderPage(AiroPortraitEditActivity.this, currentBook, pageList.get(0), scale);

                File coverFile = new File(String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(currentBook.createTime)));
                FileOutputStream output = new FileOutputStream(coverFile);
                coverBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                // The bitmap is recycled once compressed, because it is not used again. A failure
                // here is only printed, and the task still goes on to the cart save.
                coverBitmap.recycle();
                output.flush();
                output.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            // Only templates whose kind matches the card spec name are used. Point 0 gives the
            // margins, and a later point gives the width for the page count.
            for (BookElement element : templateList)
            {
                if(!element.kind.equals(PageRenderer.getCardSpecName(currentBook.pagesPerSpread)))continue;

                int lastPointIndex = element.points.size() - 1;
                final float originX = element.points.get(0).offsetX;
                currentBook.marginRight = originX;
                currentBook.marginBottom = element.points.get(0).offsetY;

                // If maxPages-2 is beyond the last point's index, the last point is used;
                // otherwise the first point with index ≥ maxPages-2 is used. For example, with
                // indices 20, 40 and 60: maxPages 42 picks 40, and maxPages 70 picks 60. sizeWidth
                // is that point's offsetX minus originX.
                if(currentBook.maxPages - 2 > element.points.get(lastPointIndex).index)
                {
                    currentBook.sizeWidth = element.points.get(lastPointIndex).offsetX - originX;
                    currentBook.paperSize = element.points.get(lastPointIndex).tag;
                    break;
                }
                else
                {
                    // The break in this loop leaves only the inner loop, so a later element of the
                    // same kind is still processed and overwrites these values.
                    for(int i = 0 ; i < element.points.size(); i++)
                    {
                        if (currentBook.maxPages - 2 <= element.points.get(i).index)
                        {
                            currentBook.sizeWidth = element.points.get(i).offsetX - originX;
                            currentBook.paperSize = element.points.get(i).tag;
                            break;
                        }
                    }
                }
            }

            // Publishes the same pageList object to the editor's static field before the cart
            // save.
            PhotoBookEditActivity.pageList = pageList;

            // Opens the store, saves the book, and closes its database within the same background
            // call.
            CartStore cartStore = new CartStore(AiroPortraitEditActivity.this);
            cartStore.open();
            cartStore.updatePhotobookWithItem(currentBook, null, AiroPortraitEditActivity.this);
            cartStore.db.close();

            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if(progressDialog!=null && progressDialog.isShowing())
            {
                try
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                catch(IllegalArgumentException e){}
            }

            // When the task was not cancelled, bookmarks are cleared and the cart replaces this
            // screen without a transition animation.
            if(!isCancelled())
            {
                BookmarkStore.bookmarks.clear();
                Intent intent = new Intent(AiroPortraitEditActivity.this, CartActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    public class PhotoBookLoadTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Prepares currentBook.innerStyle in the background, then opens PhotoBookEditActivity with
         * the loaded data passed through its static fields.
         */
        public LoadingDialog progressDialog = null;

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            if(progressDialog!=null) progressDialog.dismiss();
            progressDialog = new LoadingDialog(AiroPortraitEditActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params)
        {
            // For books with coverText "airo_photobook", coverItems is rebuilt from cover
            // attributes whose attrText equals selectedIndex+1, e.g. "3" for selectedIndex 2.
            if (currentBook.coverText.equals("airo_photobook")) {
                currentBook.innerStyle.coverItems.clear();

                AiroConfigLoader loader = new AiroConfigLoader(AiroPortraitEditActivity.this,
                        currentBook.pagesPerSpread);

                loader.loadConfig();

                for (int i = 0; i < loader.bookItems.size(); i++) {
                    BookData.BookAttribute attr = loader.bookItems.get(i);

                    if (attr.attrType.equals("cover")) {
                        if (attr.attrText.equals(String.valueOf(selectedIndex + 1)))
                            currentBook.innerStyle.coverItems.add(attr);
                    }
                }
            } else {
                // For other books, the first product whose fontStyle equals backCoverImage becomes
                // innerStyle; if none matches, innerStyle is left unchanged.
                PhotobookFormConfigLoader loader = new PhotobookFormConfigLoader(AiroPortraitEditActivity.this, currentBook.pagesPerSpread);

                for(BookData page : loader.products)
                {
                    if(currentBook.backCoverImage.equals(page.fontStyle))
                    {
                        currentBook.innerStyle = page;
                        break;
                    }
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if(progressDialog!=null && progressDialog.isShowing())
            {
                try
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                catch(IllegalArgumentException e)
                {
                    ;
                }
            }

            // Hands the book and the data from PreviewLoadTask to the editor through its static
            // fields, flags the Airo origin, and closes this screen.
            if(!isCancelled())
            {
                Intent intent = new Intent(AiroPortraitEditActivity.this, PhotoBookEditActivity.class);
                PhotoBookEditActivity.photoBookConfig = currentBook;
                intent.putExtra("fromcart", false);
                intent.putExtra("isfromairo", true);

                PhotoBookEditActivity.entries = bookItems;
                PhotoBookEditActivity.photoCharInfo = templateList;
                PhotoBookEditActivity.categoryList = pageGroups;
                PhotoBookEditActivity.categoryPhoto = pagesByGroup;

                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the task starts, so the findViewById calls in its onPostExecute
        // find the views.
        setContentView(R.layout.activity_airo_portrait_edit);
        new PreviewLoadTask().execute();
    }

    /**
     * Scales a cover preview to fit the screen width while keeping its aspect ratio. The key is a
     * fixed string, independent of the computed width.
     */
    public ImageTransformation widthTransform = new ImageTransformation()
    {
        @Override
        public String key()
        {
            return "transformation desiredWidth";
        }

        @Override
        public Bitmap transform(Bitmap srcBitmap)
        {
            // For example, a 1080 px screen at density 3 loses 30 px, giving 1050. A 2000×1500
            // source then becomes 1050 × (int)787.5 = 787.
            final int desiredWidth = getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(AiroPortraitEditActivity.this, 10.0F);
            int resizedHeight = (int) (desiredWidth / (float) srcBitmap.getWidth() * srcBitmap.getHeight());

            Bitmap dstBitmap = Bitmap.createScaledBitmap(srcBitmap, desiredWidth, resizedHeight, false);
            // createScaledBitmap can return the source itself when the size is unchanged, so the
            // source is recycled only when a new bitmap was made.
            if (dstBitmap != srcBitmap)
                srcBitmap.recycle();

            return dstBitmap;
        }
    };

    /**
     * Highlights the dot for the current page and dims the rest. selectedIndex changes only when
     * page is 0 to 4, so a page beyond the dots keeps the earlier selection.
     */
    @Override
    public void onPageChanged(int page) {
        for (int imageIndex = 0; imageIndex < imageViewIds.length; imageIndex++) {
            if (imageIndex == page) {
                ((ImageView) findViewById(imageViewIds[imageIndex])).setImageResource(R.drawable.icon_yello_circle);
                selectedIndex = page;
            } else
                ((ImageView) findViewById(imageViewIds[imageIndex])).setImageResource(R.drawable.icon_purple_circle);
        }
    }

    /**
     * Registered in a field initializer, during construction, so it exists before the activity
     * starts. Only RESULT_OK acts: it repeats Save's cover rebuild and then opens the editor.
     */
    public ActivityResultLauncher<Intent> editResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
    {
        @Override
        public void onActivityResult(ActivityResult result)
        {
            if(result.getResultCode() == RESULT_OK)
            {
                // Gives the editor the same list object, so the cover changes made below are
                // visible there.
                PhotoBookEditActivity.pageList = pageList;
                if(selectedIndex != 0) {
                    //생성된 커버 아이템 삭제하고 다시 적용
                    while(currentBook.pageItemGroups.get(0).size() > 1) {
                        currentBook.pageItemGroups.get(0).remove(0);
                    }
                    while(pageList.get(0).items.size() > 1) {
                        pageList.get(0).items.remove(0);
                    }

                    pageList.get(0).loadLayoutPage(coverList.get(selectedIndex-1).attrName, coverList.get(selectedIndex-1).attrLabel);
                    pageList.get(0).loadPage(coverList.get(selectedIndex-1).attrKey);

                    for(int i=0; i < pageList.get(0).textFrames.size(); i++) {
                        if (pageList.get(0).textFrames.get(i).id.equals("book_textbox_seneca")) {
                            pageList.get(0).textFrames.get(i).text = currentBook.title;
                            break;
                        }
                    }

                    // Pads both lists with leading nulls to one slot per image frame, as on Save.
                    for(int i = 0; i < pageList.get(0).imageFrames.size() - 1; i++) {
                        currentBook.pageItemGroups.get(0).add(0, null);
                        pageList.get(0).items.add(0, null);
                    }

                    // As on Save, the first bookmark with positionX 0 gets the last frame index.
                    for(int i=0; i < BookmarkStore.bookmarks.size(); i++)
                    {
                        BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);
                        if(bookmark.positionX == 0) {
                            bookmark.positionY = pageList.get(0).imageFrames.size() - 1;
                            break;
                        }
                    }

                    PhotoBookPage page = pageList.get(0);
                    for (int imageIndex = 0; imageIndex < page.items.size(); imageIndex++) {
                        PlacedImage image = page.items.get(imageIndex);
                        if (image == null || image.filePath == null || image.filePath.isEmpty())
                            continue;

                        int imageWidth;
                        int imageHeight;

                        if(image.mode % 180 == 0){
                            imageWidth = image.width;
                            imageHeight = image.height;
                        }else{
                            imageWidth = image.height;
                            imageHeight = image.width;
                        }

                        PageSpec filter = image.filter;

                        filter.left = imageWidth;
                        filter.top = imageHeight;

                        if(filter.items.size() > 0){
                            float rightEndPointX = 0;
                            float rightEndPointY = 0;

                            for (int i = 0; i < image.filter.items.size(); i++) {
                                Bounds bound = image.filter.items.get(i);
                                float pointX = bound.left + bound.right / 2.0F;
                                float pointY = bound.top + bound.bottom / 2.0F;
                                rightEndPointX += pointX;
                                rightEndPointY += pointY;
                            }

                            rightEndPointX = rightEndPointX / image.filter.items.size();
                            rightEndPointY = rightEndPointY / image.filter.items.size();

                            float imgWorkFillRate = page.imageFrames.get(imageIndex).width / page.imageFrames.get(imageIndex).height;

                            float imgCardFillRateX = (float) imageWidth / imageHeight;

                            float imgCardCropH;
                            float imgCardCropW;

                            // Same crop-box computation as Save, but no scale or offsets are
                            // computed here; only the crop box and the flipped flag change.
                            if(imgWorkFillRate < imgCardFillRateX){
                                filter.height = 0;
                                filter.alpha = imageHeight;

                                imgCardCropW = imgWorkFillRate*filter.alpha;

                                filter.width = rightEndPointX - imgCardCropW/2;
                                filter.rotation = filter.width + imgCardCropW;

                                if (filter.width < 0){
                                    filter.width = 0;
                                    filter.rotation = imgCardCropW;
                                } else if (filter.rotation > imageWidth){
                                    filter.rotation = imageWidth;
                                    filter.width = imageWidth - imgCardCropW;
                                }

                            } else{
                                filter.width = 0;
                                filter.rotation = imageWidth;

                                imgCardCropH = filter.rotation / imgWorkFillRate;

                                filter.height= rightEndPointY - imgCardCropH/2;
                                filter.alpha = filter.height + imgCardCropH;

                                if (filter.height < 0){
                                    filter.height = 0;
                                    filter.alpha = imgCardCropH;
                                } else if (filter.alpha > imageHeight){
                                    filter.alpha = imageHeight;
                                    filter.height = imageHeight - imgCardCropH;
                                }
                            }

                            image.flipped = true;

                            page.items.set(imageIndex, image);
                        }
                    }

                }
                // Loads the inner style and then opens the editor once page 0 is rebuilt.
                new PhotoBookLoadTask().execute();
            }
        }
    });

    @Override
    public void onBackPressed()
    {
        // Replaces the default back behaviour with a confirmation dialog; super.onBackPressed is
        // not called.
        final Dialog dlg = new LabeledConfirmDialog(this, "편집을 취소하고 메인으로\n이동하시겠습니까?", "예", "아니오");
        dlg.show();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Read when the dialog closes, so every way of dismissing it is handled. Only a
                // confirmed choice clears the bookmarks and leaves the screen.
                if(((LabeledConfirmDialog)dialog).confirmed)
                {
                    BookmarkStore.bookmarks.clear();
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        });
    }
}
