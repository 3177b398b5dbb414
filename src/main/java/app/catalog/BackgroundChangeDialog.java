/*
 * Shows a dialog where the user picks a background from thumbnails grouped by category, then
 * downloads the chosen background's files. onCreate starts a chain of handler messages:
 * widthCheckHandler polls until layoutList has a width, then contentHandler hides the content,
 * builds one tab per entry of categories and reveals the content again. selectCategory fills
 * layoutList with a grid of thumbnails for one category. It takes them from the matching
 * pagesByCategory entry and filters them by the book's pageType and the paper size. Tapping a tab
 * goes through CategoryClickListener back into selectCategory. Tapping a thumbnail goes through
 * ThumbnailClickListener, which sets fileName and runs BackgroundDownloadTask, and that task
 * closes the dialog when it finishes.
 */
package app.catalog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.UrlAndPrefixNames;
import androidx.lifecycle.NodeAndFile;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookInfo;
import app.network.ColorProfileUtil;
import app.printpreview.ViewUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;

import calc.MathUtils;

import imagetarget.ImageViewTarget;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.PageLayout;

import imagerequest.ImageRequestManager;

import java.io.File;
import java.util.ArrayList;

public class BackgroundChangeDialog extends Dialog {
    /**
     * Relays to contentHandler message 2, so revealing the content is queued behind the
     * tab-building message that sends it instead of running inside it.
     */
    public final Handler hideLoadingHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            contentHandler.sendEmptyMessage(2);
            return false;
        }
    });
    // 0: hide content, 1: build the category tabs, 2: show content and stop the loading animation
    public final Handler contentHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                // Building the tabs is queued as a separate message, so the hidden state is
                // applied before any tab is inflated.
                contentHandler.sendEmptyMessage(1);
            } else if (msg.what == 1) {
                // Queued now but handled after this loop, so the content is revealed only once all
                // tabs and the first category's grid exist.
                hideLoadingHandler.sendEmptyMessage(0);
                layoutTop.removeAllViews();
                layoutList.removeAllViews();
                // Each category gets one tab whose tag is its index; with an empty list no tabs or
                // thumbnails are built, but the content is still revealed.
                for (int i = 0; i < categories.size(); i++) {
                    View item = new View(context);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    item = inflater.inflate(R.layout.dlg_layout_change_category_item_s8, null);

                    TextView txtCategoryName = item.findViewById(R.id.txtCategoryName);
                    txtCategoryName.setText(categories.get(i).title);

                    txtCategoryName = item.findViewById(R.id.txtCategoryName);
                    // The first tab starts highlighted and its thumbnails are built;
                    // selectCategory runs before this tab is added, so its loop over layoutTop
                    // finds no earlier tab to reset.
                    if (i == 0) {
                        ((RelativeLayout) ViewUtils.setColorAndFindView("#222450", txtCategoryName, item, R.id.layoutSelect)).setVisibility(View.VISIBLE);
                        selectCategory(i);
                    } else {
                        ((RelativeLayout) ViewUtils.setColorAndFindView("#000000", txtCategoryName, item, R.id.layoutSelect)).setVisibility(View.INVISIBLE);
                    }

                    layoutTop.addView(item);
                    // CategoryClickListener reads this tag as the index into categories and
                    // pagesByCategory.
                    item.setTag(i);
                    item.setOnClickListener(new CategoryClickListener(BackgroundChangeDialog.this));
                }
            } else if (msg.what == 2) {
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);

                // Stops the self-rescheduling loading animation by dropping its pending message.
                loadingAnimationHandler.removeMessages(0);
            }
            return true;
        }
    });

    // Waits until the list layout has been measured before building the content
    public final Handler widthCheckHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int width = layoutList.getWidth();
            // Until the list has been laid out its width is 0, so the check retries every 50 ms;
            // once it is positive, the content chain starts with message 0.
            if (width <= 0) {
                widthCheckHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                contentHandler.sendEmptyMessage(0);
            }

            return true;
        }
    });
    /**
     * Each message reloads the loading image into imgLoading and schedules the next one 100 ms
     * later, so it repeats until contentHandler message 2 removes the pending message.
     */
    public Handler loadingAnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                ImageViewTarget viewTarget = new ImageViewTarget(findViewById(R.id.imgLoading));
                ImageRequestManager.from(getContext()).load(R.raw.loading_icon).into(viewTarget);
            } catch (Exception e) {e.printStackTrace();}

            Log.e("LoadingImageHandler", "Cur Image index = " + 0);

            loadingAnimationHandler.sendEmptyMessageDelayed(0, 100);
        }
    };
    public LinearLayout layoutTop;
    public LinearLayout layoutList;
    public Context context;
    public Book paper;
    public PageLayout book;
    /**
     * Indexes of categories match the outer index of pagesByCategory; selectCategory(i) needs an
     * entry at i, or the get call throws.
     */
    public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
    /**
     * One list of pages per category; each page carries a thumbnail paper-size name and coverItems
     * with attrType and attrName.
     */
    public ArrayList<ArrayList<BookData>> pagesByCategory = new ArrayList<ArrayList<BookData>>();

    public ImageLoader imageLoader;
    public DisplayOptions imageOptions;
    /**
     * Name of the chosen background XML file, written by ThumbnailClickListener and read by
     * BackgroundDownloadTask on its worker thread.
     */
    public String fileName = "";

    /**
     * Thumbnails per grid row; it also divides the available width into each thumbnail's width.
     */
    public int columns = 3;

    public BackgroundChangeDialog(Context context, Book paper, PageLayout book) {
        super(context);
        this.imageLoader = ImageLoader.getInstance();
        this.context = context;
        this.book = book;
        this.paper = paper;
        // Shows a placeholder while loading and a fallback for missing or failed images, and
        // caches results in memory and on disk.
        DisplayOptions.DisplayOptionsBuilder b = new DisplayOptions.DisplayOptionsBuilder();
        b.imageResOnLoading = R.drawable.stub;
        b.imageResForEmptyUri = R.drawable.no_image_camera;
        b.imageResOnFail = R.drawable.no_image_camera;
        b.cacheInMemory = true;
        b.cacheOnDisk = true;
        b.resetViewBeforeLoading = true;
        b.showAnimation = true;
        imageOptions = b.build();
    }

    /**
     * Rebuilds the thumbnail grid for one category and resets every other tab to black with its
     * selection marker hidden; the selected tab's own highlight is set by the caller.
     */
    public void selectCategory(int selectedCategory) {

        // Attribute names already shown in this call, so each background appears once per grid
        // even when several pages list it.
        ArrayList<String> fileNameList = com.google.firebase.LayoutHelpers.newList();
        for (int i = 0; i < layoutTop.getChildCount(); i++) {
            if (i == selectedCategory) {
                continue;
            }
            View item = layoutTop.getChildAt(i);
            TextView txtCategoryName = item.findViewById(R.id.txtCategoryName);
            ((RelativeLayout) ViewUtils.setColorAndFindView("#000000", txtCategoryName, item, R.id.layoutSelect)).setVisibility(View.INVISIBLE);
        }

        // contentCount counts only the thumbnails actually added, and it decides both row breaks
        // and margins.
        int contentCount = 0;
        LinearLayout layout = null;
        layoutList.removeAllViews();
        for (int i = 0; i < pagesByCategory.get(selectedCategory).size(); i++) {
            for (int i2 = 0; i2 < pagesByCategory.get(selectedCategory).get(i).coverItems.size(); i2++) {

                // A new horizontal row starts at every multiple of columns; this check runs before
                // the filters below, so an item that is then skipped can still open a row.
                if (contentCount % columns == 0)
                {
                    layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layoutList.addView(layout);
                }
                // Items are kept only when pageType is not 1 and attrType matches it: "page" for
                // 7, "prolog" for 2, "epilog" for 3; any other pageType shows nothing.
                if ((book.pageType != 1)
                        && ((pagesByCategory.get(selectedCategory).get(i).coverItems.get(i2).attrType.equals("page") && book.pageType == 7)
                        || (pagesByCategory.get(selectedCategory).get(i).coverItems.get(i2).attrType.equals("prolog") && book.pageType == 2)
                        || (pagesByCategory.get(selectedCategory).get(i).coverItems.get(i2).attrType.equals("epilog") && book.pageType == 3))) {
                    // The page's thumbnail field must equal the size name for the current paper
                    // version.
                    if (pagesByCategory.get(selectedCategory).get(i).thumbnail.equals(PageRenderer.getPaperSizeName2(paper.version))) {
                        if (pagesByCategory.get(selectedCategory).get(i).coverItems.get(i2).attrName != null
                                && pagesByCategory.get(selectedCategory).get(i).coverItems.get(i2).attrName .equals("") == false) {


                            String XMLName = pagesByCategory.get(selectedCategory).get(i).coverItems.get(i2).attrName;

                            boolean hasItem = false;
                            for (String item : fileNameList) {
                                if (item.equals(XMLName)) {
                                    hasItem = true;
                                    break;
                                }
                            }

                            // A repeated attrName skips to the next cover item without counting
                            // it.
                            if (hasItem == false) {
                                fileNameList.add(XMLName);
                            } else {
                                continue;
                            }

                            // The grid image uses the XML name with .xml replaced by .jpg, e.g.
                            // bg01.xml becomes bg01.jpg.
                            String XMLCoverName = XMLName.replace(".xml", ".jpg");
                            DisplayMetrics metrics = new DisplayMetrics();
                            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                            Display display = windowManager.getDefaultDisplay();
                            display.getMetrics(metrics);
                            int widht = metrics.widthPixels;
                            float dentity = metrics.density;
                            // Row width comes from the screen's pixel width and density through
                            // ColorProfileUtil.roundDivideOffset with an offset of -60, and each
                            // thumbnail gets a third of it; e.g. 300 gives a width of 100 and a
                            // starting height of 50.
                            float imageOriginalWidth = ColorProfileUtil.roundDivideOffset(widht, dentity, -60);
                            final int thumbnailWidth = (int) imageOriginalWidth / columns;
                            float rate = 0.5f;
                            int thumbnailHeight = (int) (thumbnailWidth * rate);

                            // 용지에 따라서 이미지 리사이즈
                            String paperSize = PageRenderer.getPaperSizeName2(paper.version);
                            // B5 and A4 are mapped to their inch dimensions; any other name must
                            // already be in WxH form, since the split below needs two parts.
                            if (paperSize.equals("B5")) {
                                paperSize = "6.9x9.8";
                            } else if (paperSize.equals("A4")) {
                                paperSize = "8.3x11.7";
                            }

                            String[] paperSizes = paperSize.split("x");
                            // Non-square sizes rescale the height through MathUtils.scaleByRatio,
                            // using the width text and the height value; square sizes keep half
                            // the width.
                            if (paperSizes[0].equals(paperSizes[1]) == false) {
                                float ratio = Float.parseFloat(paperSizes[1]);
                                float sizeRatio = MathUtils.scaleByRatio(paperSizes[0], ratio, thumbnailHeight);
                                thumbnailHeight = (int) sizeRatio;
                            }

                            String filePath = StoragePaths.galrilioV2BackgroundPath + XMLCoverName;
                            String test = "";
                            // A cover already in local background storage is loaded from the file;
                            // otherwise it is fetched from the remote background folder.
                            if (NodeAndFile.exists(filePath)) {
                                test = "file://" + StoragePaths.galrilioV2BackgroundPath + XMLCoverName;
                            } else {
                                test = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://files.photobook.example/", "download/probook_v2/background/", XMLCoverName);
                            }

                            ImageView img = new ImageView(context);
                            img.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageLoader.displayImage(test, img, imageOptions);

                            img.setAdjustViewBounds(true);
                            Gallery.LayoutParams imgparam = new Gallery.LayoutParams(PageRenderer.dpToPx(context, thumbnailWidth), PageRenderer.dpToPx(context, thumbnailHeight));
                            img.setLayoutParams(imgparam);

                            // These three tags let ThumbnailClickListener find the cover item as
                            // pagesByCategory[category][page].coverItems[item].
                            img.setTag(R.string.KEY_PARAM_1, selectedCategory);
                            img.setTag(R.string.KEY_PARAM_2, i);
                            img.setTag(R.string.KEY_PARAM_3, i2);
                            img.setOnClickListener(new ThumbnailClickListener(BackgroundChangeDialog.this));
                            TableRow.LayoutParams re = new TableRow.LayoutParams(PageRenderer.dpToPx(context, thumbnailWidth), PageRenderer.dpToPx(context, thumbnailHeight));
                            // Every column but the last gets a right margin of 10; with 3 columns,
                            // counts 2, 5 and 8 end their rows without one.
                            if (contentCount % columns != columns - 1) {
                                re.rightMargin = PageRenderer.dpToPx(context, 10);
                            }
                            re.bottomMargin = PageRenderer.dpToPx(context, 10);
                            // A gray frame holds the image, which is 4 smaller and inset by 2 on
                            // each side, leaving a border 2 wide.
                            RelativeLayout test_layout = new RelativeLayout(context);
                            test_layout.setBackgroundColor(Color.parseColor("#dddddd"));
                            RelativeLayout.LayoutParams reParam = new RelativeLayout.LayoutParams(PageRenderer.dpToPx(context, thumbnailWidth - 4), PageRenderer.dpToPx(context, thumbnailHeight - 4));
                            reParam.setMargins(PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2));
                            img.setScaleType(ImageView.ScaleType.FIT_XY);
                            test_layout.addView(img, reParam);
                            layout.addView(test_layout, re);
                            contentCount++;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_background_change);
        setCanceledOnTouchOutside(true);

        layoutList = findViewById(R.id.layoutList);
        layoutTop = findViewById(R.id.layoutTop);
        ((ImageView) findViewById(R.id.btnClose)).setVisibility(View.VISIBLE);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((TextView) findViewById(R.id.txtLoading)).setText("포토북 배경을 불러오는 중입니다");
        // Starts the handler chain that waits for layout, builds the tabs and reveals the content.
        widthCheckHandler.sendEmptyMessage(0);

    }

    /**
     * Fetches the chosen background XML and its _thumb.jpg into local background storage while a
     * modal LoadingDialog shows, then closes the picker dialog.
     */
    public class BackgroundDownloadTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog = null;

        @Override
        public Void doInBackground(Void... arg0) {
            // fileName is read from the outer dialog when the task runs, so it must be set before
            // execute.
            String xmlPath = StoragePaths.galrilioV2BackgroundPath + fileName;
            String test = "";

            File xmlFile = new File(xmlPath);


            if (!fileName.isEmpty() || xmlFile.exists() == false) {
                test = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://files.photobook.example/", "download/probook_v2/background/", fileName);
                DownloadAndMeasure.download(StoragePaths.galrilioV2BackgroundPath, fileName, test);
            }

            // e.g. bg01.xml gives bg01_thumb.jpg.
            String thumbName = fileName.replace(".xml", "_thumb.jpg");
            File thumbFile = new File(StoragePaths.galrilioV2BackgroundPath + thumbName);

            if (!thumbName.isEmpty() || thumbFile.exists() == false) {
                test = UrlAndPrefixNames.appendUrl(context, new StringBuilder(), "https://files.photobook.example/", "download/probook_v2/background/", thumbName);
                DownloadAndMeasure.download(StoragePaths.galrilioV2BackgroundPath, thumbName, test);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // An IllegalArgumentException from dismissing the progress dialog is ignored, so the
            // picker dialog is still closed.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (IllegalArgumentException e) {
                }
            }
            // Closing the picker here ends the flow once both downloads have returned.
            dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Any earlier progress dialog held by this task is dismissed before a new
            // non-cancelable one is shown, so the user can't back out during the download.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new LoadingDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

}
