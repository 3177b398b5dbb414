/*
 * Lets the user choose a partitioned photo-print design for one of three print sizes, an optional
 * frame and paper options, and shows each design as a composed preview in a gallery. onCreate
 * reads any restore extras, loads every design and frame once, and calls refreshView, which
 * filters both lists by size code, rebuilds the dialog name arrays, restores indexes, refreshes
 * the adapter and updates prices. The next button runs PrepareImageTask, which fetches and parses
 * the design XML and starts photo selection with request 10. onActivityResult then passes size,
 * design, frame and paper options to PhotoSettingActivity. sizeTab, frameIndex and hasSubSelection
 * are read directly by the adapter when it draws previews.
 */
package fenralix.app.photoprint.partition;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.partition.download.PartitionLoader;
import app.partition.download.PartitionSelectListener;
import imageloader.DisplayOptions;
import imageloader.DisplayOptions.DisplayOptionsBuilder;
import imageloader.ImageLoader;
import imageloader.ImageLoaderConfig;
import imageloader.ImageLoaderConfig.ImageLoaderConfigBuilder;
import app.model.BookMeta;
import app.model.BookParser;
import app.model.BookPrice;
import app.model.BookmarkStore;
import app.model.ContentItem;
import app.cydavan.download.AntiAliasPaint;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.PhotoPrintOptionDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.id.SelectMainDuplicationActivity;
import fenralix.app.utils.OneFlingGallery;

import imagecache.FileNameGenerator;

public class ProductPartitionSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * True only when started with key_param1; it lets the first refreshView match the passed
     * design and frame, and that pass clears it.
     */
    public boolean restoring = false;
    public String[] productNames;
    public BookParser preparedDoc;
    public ContentItem selectedProduct;
    public BookMeta selectedSubItem;
    public OneFlingGallery gallery;
    public ProductImageAdapter adapter;
    public TextView productLabel, frameLabel;
    public String[] frameNames;
    /**
     * sizeTab is 0, 1 or 2 for the three tabs, turned into a category code by getSizeCode;
     * frameIndex 0 means no frame, otherwise it is one past an index into filteredSubItems.
     */
    public int productIndex = 0, frameIndex = 0, sizeTab = 0;
    /**
     * True when a frame other than entry 0 is chosen; selectFrame keeps it in step with
     * frameIndex, and both getView and updatePrices read it.
     */
    public boolean hasSubSelection = false;
    /**
     * Each of frontOption and backOption is 1 or 0; the paper option dialog sets them and
     * onActivityResult forwards them as key_param6 and key_param7.
     */
    public int frontOption = 1;
    public int backOption = 1;
    /**
     * The all lists are filled once in onCreate, while the filtered lists are cleared and refilled
     * on each refreshView; filteredProducts is the same object the adapter holds, so it is
     * refilled in place, never replaced.
     */
    public ArrayList<ContentItem> allProducts = new ArrayList<>();
    public ArrayList<ContentItem> filteredProducts = new ArrayList<>();
    public ArrayList<BookMeta> allSubItems = new ArrayList<>();
    public ArrayList<BookMeta> filteredSubItems = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // Does the same as the back button.
        restartHome(5);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each size tab stores its index and calls refreshView to refilter designs and frames
            // for that size.
            case R.id.btnTabMini:
                sizeTab = 0;
                refreshView();
                break;

            case R.id.btnTabOriginal:
                sizeTab = 1;
                refreshView();
                break;

            case R.id.btnTabLarge:
                sizeTab = 2;
                refreshView();
                break;

            case R.id.txtProduct: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("분할 디자인 선택");
                // Dialog items come from productNames, which follows filteredProducts order, so
                // which is also a gallery position.
                builder.setItems(productNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setGallerySelection(which);
                    }
                });
                builder.create().show();
                break;
            }
            case R.id.btnGoPrevPage:
                // The bounds check keeps productIndex inside 0 to productNames.length - 1, which
                // is the size of filteredProducts.
                if (productIndex > 0) {
                    int newIndex = productIndex - 1;
                    productIndex = newIndex;
                    setGallerySelection(newIndex);
                }
                break;

            case R.id.btnGoNextPage:
                if (productIndex < productNames.length - 1) {
                    int newIndex = productIndex + 1;
                    productIndex = newIndex;
                    setGallerySelection(newIndex);
                }
                break;

            case R.id.btnBack:
                restartHome(5);
                break;

            case R.id.btnNext:
                new PrepareImageTask().execute();
                break;

            case R.id.txtFrame: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("액자 선택");
                // Item 0 of frameNames is the no-frame entry, so which is passed to selectFrame
                // unchanged.
                builder.setItems(frameNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectFrame(which);
                    }
                });
                builder.create().show();
                break;
            }
            case R.id.ivPaperSetting: {
                // The dialog starts from the stored options, with back before front, each turned
                // into a boolean by testing for a value above 0.
                PhotoPrintOptionDialog dialog = new PhotoPrintOptionDialog(this, backOption > 0,
                        frontOption > 0);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface p1) {
                        // On dismiss the dialog's upperPaper and brightOn flags become frontOption
                        // and backOption as 1 or 0.
                        if (dialog.upperPaper)
                            frontOption = 1;
                        else
                            frontOption = 0;
                        if (dialog.brightOn)
                            backOption = 1;
                        else
                            backOption = 0;
                    }
                });
                dialog.show();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_partition_product_select);
        // These extras use the same keys that onActivityResult writes for PhotoSettingActivity, so
        // that screen can send the user back with the earlier choices.
        restoring = getIntent().getBooleanExtra("key_param1", false);
        if (restoring) {
            sizeTab = getIntent().getIntExtra("key_param2", DEFAULT_INDEX);
            selectedProduct = (ContentItem) getIntent().getSerializableExtra("key_param3");
            // A frame is read only when key_param4 is true, and hasSubSelection becomes true only
            // if that frame is not null.
            if (getIntent().getBooleanExtra("key_param4", false)) {
                selectedSubItem = (BookMeta) getIntent().getSerializableExtra("key_param5");
                if (selectedSubItem == null)
                    hasSubSelection = false;
                else
                    hasSubSelection = true;
            }
        }
        findViewById(R.id.btnTabMini).setOnClickListener(this);
        findViewById(R.id.btnTabOriginal).setOnClickListener(this);
        findViewById(R.id.btnTabLarge).setOnClickListener(this);
        gallery = findViewById(R.id.gallery);
        gallery.setAlwaysDrawnWithCacheEnabled(true);
        productLabel = findViewById(R.id.txtProduct);
        productLabel.setOnClickListener(this);
        frameLabel = findViewById(R.id.txtFrame);
        frameLabel.setOnClickListener(this);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.ivPaperSetting).setOnClickListener(this);
        gallery.setOnItemSelectedListener(new PartitionSelectListener(this));
        // Both full lists must be loaded before refreshView, which only filters what is already in
        // them.
        allProducts.addAll(PartitionLoader.loadPartitions(this));
        allSubItems.addAll(PartitionLoader.loadThemes(this));
        refreshView();
    }

    /**
     * Resets all three tabs to the clickable, unselected look, then marks the current tab
     * unclickable and highlighted so pressing it again does nothing.
     */
    public final void refreshView() {
        ((RelativeLayout) findViewById(R.id.btnTabMini)).setClickable(true);
        ((RelativeLayout) findViewById(R.id.btnTabOriginal)).setClickable(true);
        ((RelativeLayout) findViewById(R.id.btnTabLarge)).setClickable(true);
        ((TextView) findViewById(R.id.txtTabMini)).setTextColor(Color.parseColor("#313431"));
        ((TextView) findViewById(R.id.txtTabOriginal)).setTextColor(Color.parseColor("#313431"));
        ((TextView) findViewById(R.id.txtTabLarge)).setTextColor(Color.parseColor("#313431"));
        ((RelativeLayout) findViewById(R.id.btnTabMini)).setBackgroundResource(R.drawable.tab_btn_h);
        ((RelativeLayout) findViewById(R.id.btnTabOriginal)).setBackgroundResource(R.drawable.tab_btn_h);
        ((RelativeLayout) findViewById(R.id.btnTabLarge)).setBackgroundResource(R.drawable.tab_btn_h);
        switch (sizeTab) {
            case 0:
                ((RelativeLayout) findViewById(R.id.btnTabMini)).setClickable(false);
                ((TextView) findViewById(R.id.txtTabMini)).setTextColor(Color.parseColor("#ff5014"));
                ((RelativeLayout) findViewById(R.id.btnTabMini)).setBackgroundResource(R.drawable.tab_btn);
                break;

            case 1:
                ((RelativeLayout) findViewById(R.id.btnTabOriginal)).setClickable(false);
                ((TextView) findViewById(R.id.txtTabOriginal)).setTextColor(Color.parseColor("#ff5014"));
                ((RelativeLayout) findViewById(R.id.btnTabOriginal)).setBackgroundResource(R.drawable.tab_btn);
                break;

            case 2:
                ((RelativeLayout) findViewById(R.id.btnTabLarge)).setClickable(false);
                ((TextView) findViewById(R.id.txtTabLarge)).setTextColor(Color.parseColor("#ff5014"));
                ((RelativeLayout) findViewById(R.id.btnTabLarge)).setBackgroundResource(R.drawable.tab_btn);
                break;

            // A sizeTab outside 0 to 2 returns here, before any filtering, leaving the lists and
            // gallery as they were.
            default:
                return;
        }
        {
            // Keeps copies of the designs whose categoryNo equals the size code, for example only
            // T5x7 designs when sizeTab is 1.
            filteredProducts.clear();
            ArrayList<ContentItem> list = filteredProducts;
            String category = getSizeCode(sizeTab);
            ArrayList<ContentItem> result = new ArrayList<>();
            if (!category.equals("")) {
                for (int i = 0; i < allProducts.size(); i++) {
                    if (category.equals(allProducts.get(i).categoryNo))
                        result.add(allProducts.get(i).copy());
                }
            }
            list.addAll(result);
        }
        // productNames matches filteredProducts index for index and feeds the design picker
        // dialog.
        productNames = new String[filteredProducts.size()];
        for (int i = 0; i < filteredProducts.size(); i++) {
            productNames[i] = filteredProducts.get(i).contentName;
        }
        if (restoring) {
            // When restoring, finds the passed design by contentId; with no match productIndex
            // keeps its earlier value.
            for (int i = 0; i < filteredProducts.size(); i++) {
                if (filteredProducts.get(i).contentId.equals(selectedProduct.contentId))
                    productIndex = i;
            }
        }
        {
            // Frames are chosen by matching their author field to the size code, and each match is
            // copied field by field into a new BookMeta.
            filteredSubItems.clear();
            ArrayList<BookMeta> list = filteredSubItems;
            String category = getSizeCode(sizeTab);
            ArrayList<BookMeta> result = new ArrayList<>();
            if (!category.equals("")) {
                for (int i = 0; i < allSubItems.size(); i++) {
                    if (category.equals(allSubItems.get(i).author)) {
                        BookMeta meta = new BookMeta();
                        meta.author = allSubItems.get(i).author;
                        meta.description = allSubItems.get(i).description;
                        meta.title = allSubItems.get(i).title;
                        meta.coverPath = allSubItems.get(i).coverPath;
                        meta.pageCount = allSubItems.get(i).pageCount;
                        meta.tag = allSubItems.get(i).tag;
                        meta.subtitle = allSubItems.get(i).subtitle;
                        meta.scale = allSubItems.get(i).scale;
                        result.add(meta);
                    }
                }
            }
            list.addAll(result);
        }
        // frameNames has one more entry than filteredSubItems because slot 0 is the no-frame
        // label; with three frames its length is 4, and frameIndex 2 stands for
        // filteredSubItems.get(1).
        frameNames = new String[filteredSubItems.size() + 1];
        frameNames[0] = "사진만";
        for (int i = 0; i < filteredSubItems.size(); i++) {
            frameNames[i + 1] = filteredSubItems.get(i).coverPath;
        }
        if (restoring) {
            // Clearing the flag here means later tab changes keep the current indexes and skip
            // matching by id and title.
            restoring = false;
            if (hasSubSelection == true) {
                for (int i = 0; i < filteredSubItems.size(); i++) {
                    // The frame is matched by title; with no match frameIndex keeps its earlier
                    // value.
                    if (filteredSubItems.get(i).title.equals(selectedSubItem.title)) {
                        frameIndex = i + 1;
                        break;
                    }
                }
            }
        }
        // The adapter is built once around filteredProducts; later refreshes only notify it, since
        // the list it holds was refilled in place.
        if (adapter == null) {
            adapter = new ProductImageAdapter(this, filteredProducts);
            gallery.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        setGallerySelection(productIndex);
        // A frameIndex past the new array end falls back to no frame; for example frameIndex 3
        // after switching to a size with one frame (length 2) becomes 0.
        selectFrame(frameIndex < frameNames.length ? frameIndex : 0);
        String category = getSizeCode(sizeTab);
        updatePrices(category);
    }

    /**
     * Maps 0 to T4x6, 1 to T5x7 and 2 to T8x10, and any other value also to T4x6.
     */
    public final String getSizeCode(int code) {
        switch (code) {
            case 0:
                return "T4x6";
            case 1:
                return "T5x7";
            case 2:
                return "T8x10";
        }
        return "T4x6";
    }

    /**
     * Looks up the price for the size code; if none is found it shows a toast and leaves for the
     * home screen without touching the price views.
     */
    public final void updatePrices(String category) {
        if (!category.equals("")) {
            // The pattern adds grouping commas, so 12500 is shown as 12,500.
            DecimalFormat commaFormat = new DecimalFormat("#,##0");
            BookPrice bookPrice = PartitionLoader.findPhotoPrice(this, category);
            if (bookPrice == null) {
                Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
                restartHome(5);
                return;
            }
            TextView original = findViewById(R.id.txtOriginalPrice);
            // The original price is shown with a strike-through, next to the discounted selling
            // price.
            original.setText(com.google.firebase.DisplayHelpers.appendFormatted(commaFormat, bookPrice.sellingPrice, new StringBuilder(), "원"));
            original.setPaintFlags(
                    original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            TextView selling = findViewById(R.id.txtSellingPrice);
            // With a frame chosen, the frame's scale is added to the discount price, so 5000 plus
            // a scale of 2000 shows 7,000; frameIndex is at least 1 here because selectFrame sets
            // both fields together.
            if (hasSubSelection == true)
                selling.setText(com.google.firebase.DisplayHelpers.appendFormatted(commaFormat, bookPrice.discountPrice + (filteredSubItems.get(frameIndex - 1)).scale, android.support.v4.media.TextAndTotals.newBuilder("→"), "원"));
            else
                selling.setText(com.google.firebase.DisplayHelpers.appendFormatted(commaFormat, bookPrice.discountPrice, android.support.v4.media.TextAndTotals.newBuilder("→"), "원"));
        }
    }

    /**
     * Stores the frame, shows its name, updates the price, and notifies the adapter so every
     * preview is redrawn with or without the frame overlay.
     */
    public final void selectFrame(int index) {
        frameIndex = index;
        frameLabel.setText(frameNames[index]);
        hasSubSelection = index == 0 ? false : true;
        String category = getSizeCode(sizeTab);
        updatePrices(category);
        adapter.notifyDataSetChanged();
    }

    public final void setGallerySelection(int pos) {
        if (gallery != null)
            gallery.setSelection(pos);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result is handled, and only for request 10, which PrepareImageTask
        // uses to start photo selection.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case 10:
                Intent intent = new Intent(this, PhotoSettingActivity.class);
                intent.putExtra("key_param2", sizeTab);
                intent.putExtra("key_param3", filteredProducts.get(productIndex));
                // key_param5 is sent only when key_param4 is true, the same rule onCreate uses
                // when it reads them back.
                if (frameIndex == 0)
                    intent.putExtra("key_param4", false);
                else {
                    intent.putExtra("key_param4", true);
                    intent.putExtra("key_param5", filteredSubItems.get(frameIndex - 1));
                }
                intent.putExtra("key_param6", frontOption);
                intent.putExtra("key_param7", backOption);
                startActivity(intent);
                // This screen finishes so that going back from PhotoSettingActivity does not
                // return to it.
                finish();
                break;
        }
    }

    /**
     * Gets the chosen design's XML on a background thread, parses it into preparedDoc, then starts
     * photo selection with size-dependent minimum dimensions.
     */
    public class PrepareImageTask extends AsyncTask<Void, Void, Void> {
        public void onPreExecute() {
            super.onPreExecute();
            preparedDoc = null;
            // The progress dialog, if there is one, stays up until onPostExecute dismisses it.
            if (photoLoader != null)
                photoLoader.show();
        }

        @Override
        public Void doInBackground(Void... p1) {
            try {
                // The XML is downloaded only when no local copy exists at the derived path;
                // otherwise the cached file is parsed directly.
                String localFn = PartitionLoader.localXmlPath(filteredProducts.get(productIndex).xmlUrl);
                File path = new File(localFn);
                if (!path.exists()) {
                    String remoteFn = filteredProducts.get(productIndex).xmlUrl;
                    AppUtils.downloadFile(remoteFn, localFn);
                }
                // preparedDoc is cleared before the task starts, so after a failure here
                // onPostExecute sees null.
                preparedDoc = new BookParser(localFn);
            } catch (Exception exc) {
                // Errors and out-of-memory are only logged, so preparedDoc stays null and
                // onPostExecute shows the network toast.
                exc.printStackTrace();
            } catch (OutOfMemoryError exc) {
                exc.printStackTrace();
            }
            return null;
        }

        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (photoLoader != null)
                photoLoader.dismiss();
            if (preparedDoc == null) {
                Toast.makeText(ProductPartitionSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
                return;
            }
            float maxWidth = 0;
            float maxHeight = 0;
            for (BookParser.FrameEntry fe : preparedDoc.frames) {
                if (fe.width > maxWidth)
                    maxWidth = fe.width;
                if (fe.height > maxHeight)
                    maxHeight = fe.height;
            }

            // Empties the shared static bookmark list before photo selection starts.
            BookmarkStore.bookmarks.clear();
            Intent intent = new Intent(ProductPartitionSelectActivity.this, SelectMainDuplicationActivity.class);
            // Minimum photo size per tab is 400x600, 500x700 or 800x1000, with 400x600 also kept
            // for any other tab value.
            int minw = 400, minh = 600;
            if (sizeTab == 0) {
                minw = 400;
                minh = 600;
            } else if (sizeTab == 1) {
                minw = 500;
                minh = 700;
            } else if (sizeTab == 2) {
                minw = 800;
                minh = 1000;
            }
            // The number of photos asked for equals the number of frame entries in the parsed
            // document.
            intent.putExtra("IMG_COUNT", preparedDoc.frames.size());
            intent.putExtra("CHANGE_PHOTO", false);
            intent.putExtra("MIN_WIDTH", minw);
            intent.putExtra("MIN_HEIGHT", minh);
            intent.putExtra("TYPE_PRODUCT", 4);
            intent.putExtra("ALLOW_LOW", true);
            // Request code 10 is the one onActivityResult handles.
            startActivityForResult(intent, 10);
        }
    }

    /**
     * Draws a preview for each design in the list it was given, placing the design image inside
     * the chosen frame's opening when a frame is selected.
     */
    public class ProductImageAdapter extends BaseAdapter {
        public int padding = 0;
        public Context context;
        public ImageLoader imageLoader = ImageLoader.getInstance();
        public ArrayList<ContentItem> products;
        public DisplayOptions displayOptions;

        /**
         * Sets up the shared ImageLoader with memory and disk caching, a 5 pixel round radius and
         * a 100 MB memory cache; refreshView builds the adapter only once.
         */
        public ProductImageAdapter(Context context, ArrayList<ContentItem> products) {
            this.context = context;
            this.products = products;
            DisplayOptionsBuilder displayOptionsBuilder = new DisplayOptionsBuilder();
            displayOptionsBuilder.cacheInMemory = true;
            displayOptionsBuilder.cacheOnDisk = true;
            displayOptionsBuilder.roundRadius = 5;
            displayOptionsBuilder.considerExifParams = false;
            displayOptions = displayOptionsBuilder.build();
            ImageLoaderConfigBuilder builder = new ImageLoaderConfigBuilder(this.context.getApplicationContext());
            builder.defaultOptions = displayOptions;
            FileNameGenerator fileGen = new FileNameGenerator();
            builder.fileNameGenerator = fileGen;
            builder.setMemoryCacheSize(100 * 1024 * 1024);
            ImageLoaderConfig config = builder.build();
            imageLoader.init(config);
            // 18 dp of horizontal padding is applied to each gallery cell in getView.
            padding = AppUtils.dipToPx(context, 18);
        }

        public int getCount() {
            return products.size();
        }

        public Object getItem(int arg0) {
            return products.get(arg0);
        }

        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Builds a new ImageView on every call, with no view reuse, and composes its bitmap from
         * the design image and the optional frame overlay.
         */
        public View getView(final int arg0, View arg1, ViewGroup arg2) {
            ImageView imageView = new ImageView(context);
            String filename = PartitionLoader.prefixBasePath(AppUtils.getFileName(products.get(arg0).imageUrl));
            String sub_filename = "";
            // The frame overlay file comes from the chosen frame's subtitle field, and only when a
            // frame is chosen.
            if (hasSubSelection && frameIndex > 0)
                sub_filename = PartitionLoader.prefixBasePath(AppUtils.getFileName(filteredSubItems.get(frameIndex - 1).subtitle));
            int filelimit = 1024;
            boolean needs_frame = hasSubSelection;
            int type_product = sizeTab;
            int default_width = PageRenderer.DEFAULT_SIZE;
            AntiAliasPaint paint = new AntiAliasPaint();
            Bitmap prod = null;
            Bitmap img = null;
            float size_x1 = 0, size_y1 = 0;
            float m_x1 = 0, m_y1 = 0, m_x2 = 0, m_y2 = 0;
            // Each size has a base canvas size and an opening rectangle (m_x1, m_y1)-(m_x2, m_y2);
            // any other sizeTab leaves prod null and the cell empty.
            if (type_product == 0) {
                size_x1 = 430.866f;
                size_y1 = 289.134f;
                m_x1 = 36f;
                m_y1 = 52f;
                m_x2 = 324f;
                m_y2 = 250f;
            } else if (type_product == 1) {
                size_x1 = 504.567f;
                size_y1 = 360f;
                m_x1 = 32;
                m_y1 = 46;
                m_x2 = 329;
                m_y2 = 255;
            } else if (type_product == 2) {
                size_x1 = 720f;
                size_y1 = 575.433f;
                m_x1 = 34;
                m_y1 = 33;
                m_x2 = 328;
                m_y2 = 268;
            }
            if (type_product >= 0 && type_product <= 2) {
                // Doubling gives a larger working bitmap; for T4x6 it is 861.732 by 578.268, cut
                // to 861 by 578.
                size_x1 *= 2;
                size_y1 *= 2;
                try {
                    img = Bitmap.createBitmap((int) size_x1, (int) size_y1, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(img);
                    // If the design image fails to load, the base bitmap stays transparent and
                    // composing still goes on.
                    Bitmap bitmap = AppUtils.loadBitmap(filename, filelimit);
                    if (bitmap != null) {
                        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        Rect dst = new Rect(0, 0, (int) size_x1, (int) size_y1);
                        canvas.drawBitmap(bitmap, src, dst, paint);
                        bitmap.recycle();
                    }

                    // place the product image into the frame's opening, enlarged by a margin proportional to its left offset
                    float ex = 360f, ey = 300f;
                    float expand = 0.24f;
                    // For T4x6, ratio = 861.732 / 288 ≈ 2.992, so prod is 1077 by 897 and the
                    // opening grows by 0.24 × 107.7 ≈ 25.9 px on the left and right.
                    float ratio = size_x1 / (m_x2 - m_x1);
                    float mx = m_x1 * ratio - expand * (m_x1 * ratio);
                    float my = m_y1 * ratio - size_y1 / size_x1 * (expand * (m_x1 * ratio));
                    prod = Bitmap.createBitmap((int) (ex * ratio), (int) (ey * ratio), Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(prod);
                    Rect src = new Rect(0, 0, img.getWidth(), img.getHeight());
                    // For T4x6 this target is about (81, 138)-(995, 765); the vertical growth is
                    // the horizontal one times the base aspect 578.3 / 861.7 ≈ 0.671.
                    Rect dst = new Rect((int) mx, (int) my, (int) (m_x2 * ratio + expand * (m_x1 * ratio)), (int) (m_y2 * ratio + size_y1 / size_x1 * (expand * (m_x1 * ratio))));
                    canvas.drawBitmap(img, src, dst, paint);
                    // The base bitmap is recycled once it has been copied into prod, leaving prod
                    // as the only composed bitmap.
                    img.recycle();

                    // The frame is stretched over the whole prod bitmap, on top of the placed
                    // design image.
                    if (needs_frame) {
                        bitmap = AppUtils.loadBitmap(sub_filename, filelimit);
                        if (bitmap != null) {
                            src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            dst = new Rect(0, 0, prod.getWidth(), prod.getHeight());
                            canvas.drawBitmap(bitmap, src, dst, paint);
                            bitmap.recycle();
                        }
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    img = null;
                    prod = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    img = null;
                    prod = null;
                }
            }
            if (prod != null) {
                if (!prod.isRecycled()) {
                    imageView.setImageBitmap(prod);
                }
            }
            imageView.setAdjustViewBounds(true);
            // The image fills the gallery cell, and adjustViewBounds keeps its aspect ratio.
            imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
            imageView.setPadding(padding, 0, padding, 0);
            return imageView;
        }
    }

    public static final int DEFAULT_INDEX = 0;
}
