/*
 * Lets the user pick a polaroid design within one of three size tabs, then loads that design's
 * layout XML and hands off to photo selection and then photo settings. onCreate reads optional
 * preselection extras, loads every theme into allProducts once, and calls refreshTabs. refreshTabs
 * filters by the current tab's size code, rebuilds the names, and refreshes the gallery, title and
 * prices. The filtered list is a single instance shared with the adapter, and selectedIndex is
 * shared by the gallery, arrows, title and Next button. Next runs PrintDataLoadTask, which opens
 * SelectMainActivity; its OK result forwards to PhotoSettingActivity and closes this screen.
 */
package fenralix.app.photoprint.polaroid;

import ad.DisplayImageOptions;
import ad.SharedImageLoader;
import ad.ImageLoaderConfiguration;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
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

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import listener.ItemSelectListener;

import app.model.BookParser;
import app.model.BookPrice;
import app.model.BookmarkStore;
import app.model.ContentItem;

import app.polaroid.PolaroidUtils;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.id.SelectMainActivity;
import fenralix.app.utils.OneFlingGallery;

import app.render.AppUtils;

import app.upload.PhotoPrintOptionDialog;

import zc.HashCodeFileNameGenerator;

public class ProductPolaroidSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    // 원본
    // 정사각
    // 광폭
    public int tabIndex = 0;
    /**
     * Paper flags kept as 1 or 0: rewritten when the paper option dialog is dismissed and
     * forwarded to PhotoSettingActivity as key_param4 and key_param5.
     */
    public int paperFirstOption = 1;
    public int paperSecondOption = 1;

    /**
     * 상품명 텍스트뷰
     */
    public TextView productTitleView;

    public OneFlingGallery gallery;

    public BookParser bookParser;

    /**
     * Loaded once in onCreate and never changed; each tab switch filters from it.
     */
    public ArrayList<ContentItem> allProducts = new ArrayList<ContentItem>();
    /**
     * The adapter holds this same list instance, so refreshTabs clears and refills it in place
     * rather than assigning a new list.
     */
    public ArrayList<ContentItem> filteredProducts = new ArrayList<ContentItem>();

    /**
     * Used only on the first refreshTabs after launch to preselect the item with the same
     * contentId; fromIntent is then cleared so later tab switches skip it.
     */
    public ContentItem initialItem;
    public boolean fromIntent = false;

    public String[] productNames;

    public GalleryAdapter adapter;

    /**
     * Position in filteredProducts and productNames. It is not reset on a tab switch;
     * showSelectedTitle sets it to 0 when it is past the end of the new list.
     */
    public int selectedIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_polaroid_product_select);

        // key_param1 marks a return with a preset tab (key_param2) and item (key_param3); without
        // it, the screen opens on tab 0 with no preselection.
        fromIntent = getIntent().getBooleanExtra("key_param1", false);
        if (fromIntent) {
            tabIndex = getIntent().getIntExtra("key_param2", 0);
            initialItem = (ContentItem) getIntent().getSerializableExtra("key_param3");
        }

        findViewById(R.id.btnTabOriginal).setOnClickListener(this);
        findViewById(R.id.btnTabMedium).setOnClickListener(this);
        findViewById(R.id.btnTabWide).setOnClickListener(this);

        gallery = findViewById(R.id.gallery);
        gallery.setAlwaysDrawnWithCacheEnabled(true);

        productTitleView = findViewById(R.id.txtProduct);
        productTitleView.setOnClickListener(this);

        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);

        findViewById(R.id.ivPaperSetting).setOnClickListener(this);

        gallery.setOnItemSelectedListener(new ItemSelectListener(this));

        // 테마 목록 불러오기
        allProducts.addAll(PolaroidUtils.loadThemes(this));

        // Must run after allProducts is filled, because it does the first filtering and creates
        // the adapter.
        refreshTabs();
    }

    /**
     * Restyles the tabs, rebuilds the product list for tabIndex, restores the selection and title,
     * and shows the prices for that size; it runs on create and on every tab tap.
     */
    public final void refreshTabs() {
        RelativeLayout tap1 = findViewById(R.id.btnTabOriginal);
        tap1.setClickable(true);
        RelativeLayout tap2 = findViewById(R.id.btnTabMedium);
        tap2.setClickable(true);
        RelativeLayout tap3 = findViewById(R.id.btnTabWide);
        tap3.setClickable(true);
        TextView tap1text = findViewById(R.id.txtTabOriginal);
        tap1text.setTextColor(Color.parseColor("#313431"));
        TextView tap2text = findViewById(R.id.txtTabMedium);
        tap2text.setTextColor(Color.parseColor("#313431"));
        TextView tap3text = findViewById(R.id.txtTabWide);
        tap3text.setTextColor(Color.parseColor("#313431"));
        // The chosen tab becomes non-clickable so tapping it again does nothing, and it gets the
        // highlight colour and background while the other two get the alternate background.
        switch (tabIndex) {
            case 0:
                tap1 = findViewById(R.id.btnTabOriginal);
                tap1.setClickable(false);
                tap1text = findViewById(R.id.txtTabOriginal);
                tap1text.setTextColor(Color.parseColor("#ff5014"));
                ((RelativeLayout) findViewById(R.id.btnTabOriginal)).setBackgroundResource(R.drawable.tab_btn);
                ((RelativeLayout) findViewById(R.id.btnTabMedium)).setBackgroundResource(R.drawable.tab_btn_h);
                ((RelativeLayout) findViewById(R.id.btnTabWide)).setBackgroundResource(R.drawable.tab_btn_h);

                break;
            case 1:
                tap2 = findViewById(R.id.btnTabMedium);
                tap2.setClickable(false);
                tap2text = findViewById(R.id.txtTabMedium);
                tap2text.setTextColor(Color.parseColor("#ff5014"));
                ((RelativeLayout) findViewById(R.id.btnTabOriginal)).setBackgroundResource(R.drawable.tab_btn_h);
                ((RelativeLayout) findViewById(R.id.btnTabMedium)).setBackgroundResource(R.drawable.tab_btn);
                ((RelativeLayout) findViewById(R.id.btnTabWide)).setBackgroundResource(R.drawable.tab_btn_h);

                break;
            case 2:
                tap3 = findViewById(R.id.btnTabWide);
                tap3.setClickable(false);
                tap3text = findViewById(R.id.txtTabWide);
                tap3text.setTextColor(Color.parseColor("#ff5014"));
                ((RelativeLayout) findViewById(R.id.btnTabOriginal)).setBackgroundResource(R.drawable.tab_btn_h);
                ((RelativeLayout) findViewById(R.id.btnTabMedium)).setBackgroundResource(R.drawable.tab_btn_h);
                ((RelativeLayout) findViewById(R.id.btnTabWide)).setBackgroundResource(R.drawable.tab_btn);
                break;
            default:
                return;
        }

        // 사이즈별 상품 필터링
        filteredProducts.clear();
        // Keeps themes whose categoryNo equals the tab's code; for tab 1 that is "P4x4", so only
        // "P4x4" themes are copied into the list.
        String sizeCode = getSizeCode(tabIndex);
        ArrayList<ContentItem> filteredData = new ArrayList<>();
        if (!sizeCode.equals("")) {
            for (int i = 0; i < allProducts.size(); i++) {
                if (sizeCode.equals(allProducts.get(i).categoryNo)) {
                    ContentItem item = allProducts.get(i);
                    sizeCode = item.categoryNo;
                    filteredData.add(item.copy());
                }
            }
        }
        // Fills the shared list that the adapter already holds, so notifyDataSetChanged below is
        // enough to update the gallery.
        filteredProducts.addAll(filteredData);

        // With no matching theme, the names and selection keep whatever the previous tab left in
        // them, and the gallery is told its list is now empty.
        if (filteredProducts == null || filteredProducts.size() < 1) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            Toast.makeText(this, "상품정보가 잘못되었습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // 선택 인덱스
        if (fromIntent) {
            fromIntent = false;

            for (int i = 0; i < filteredProducts.size(); i++) {
                if (initialItem.contentId.equals(filteredProducts.get(i).contentId)) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        // 상품명 txtProduct
        productNames = new String[filteredProducts.size()];
        for (int i = 0; i < filteredProducts.size(); i++) {
            productNames[i] = filteredProducts.get(i).contentName;
        }

        // 텍스트
        showSelectedTitle(selectedIndex);

        // The adapter is created once; after that, because it shares filteredProducts, a change
        // notice is all it needs.
        if (adapter == null) {
            adapter = new GalleryAdapter(this, filteredProducts);
            gallery.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        selectGalleryItem(selectedIndex);

        // 하단가격
        sizeCode = getSizeCode(tabIndex);
        if (!sizeCode.equals("")) {
            // Groups thousands with no decimals, so 12000 formats as "12,000"; the helper receives
            // the formatter, amount, builder and suffix to build the label.
            DecimalFormat df = new DecimalFormat("#,##0");
            BookPrice photoPrice = PolaroidUtils.getPhotoPrice(this, sizeCode);

            // With no price for this size, shows a toast and leaves through restartHome(5), the
            // same exit as Back.
            if (photoPrice == null) {
                Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
                restartHome(5);
                return;
            }

            TextView txtOriginalPrice = findViewById(R.id.txtOriginalPrice);
            StringBuilder originalText = new StringBuilder();
            // sellingPrice is shown as the struck-through original price, and discountPrice is
            // shown after an arrow as the price actually charged.
            txtOriginalPrice.setText(com.google.firebase.DisplayHelpers.appendFormatted(df, photoPrice.sellingPrice, originalText, "원"));
            // ORing the flag adds strike-through and keeps the view's other paint flags.
            txtOriginalPrice.setPaintFlags(txtOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            TextView txtSellingPrice = findViewById(R.id.txtSellingPrice);
            StringBuilder sellingText = android.support.v4.media.TextAndTotals.newBuilder("→");
            txtSellingPrice.setText(com.google.firebase.DisplayHelpers.appendFormatted(df, photoPrice.discountPrice, sellingText, "원"));
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves through restartHome(5) instead of simply finishing this activity.
        restartHome(5);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnBack:
                restartHome(5);
                break;

            case R.id.txtProduct:
                // 디자인 선택
                AlertDialog.Builder b = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                b.setTitle("폴라로이드 디자인 선택");

                b.setItems(productNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 갤러리
                        if (gallery != null) {
                            gallery.setSelection(which);
                        }
                    }
                });

                b.create().show();
                break;

            // Each tab button sets tabIndex and rebuilds the whole screen for that size.
            case R.id.btnTabOriginal: // 원본
                tabIndex = 0;
                refreshTabs();
                break;

            case R.id.btnTabMedium: // 정사각
                tabIndex = 1;
                refreshTabs();
                break;

            case R.id.btnTabWide: // 광폭
                tabIndex = 2;
                refreshTabs();
                break;

            case R.id.btnGoPrevPage:
                // The arrows step within 0 to productNames.length - 1; at either end the tap is
                // ignored.
                if (selectedIndex > 0) {
                    selectedIndex--;
                    selectGalleryItem(selectedIndex);
                }
                break;
            case R.id.btnGoNextPage:
                if (selectedIndex < productNames.length - 1) {
                    selectedIndex++;
                    selectGalleryItem(selectedIndex);
                }
                break;
            case R.id.btnNext:
                // A new task per tap, since an AsyncTask instance can only be executed once.
                PrintDataLoadTask printDataLoadTask = new PrintDataLoadTask();
                printDataLoadTask.execute();
                break;

            case R.id.ivPaperSetting:
                // Opens the option dialog with the current flags as booleans (greater than 0 means
                // on); its dismiss listener writes both flags back as 1 or 0.
                boolean upper, bright;
                upper = paperSecondOption > 0;
                bright = paperFirstOption > 0 ? true : false;
                final PhotoPrintOptionDialog dialog = new PhotoPrintOptionDialog(this, upper, bright);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (dialog.upperPaper) {
                            paperFirstOption = 1;
                        } else {
                            paperFirstOption = 0;
                        }

                        if (dialog.brightOn) {
                            paperSecondOption = 1;
                        } else {
                            paperSecondOption = 0;
                        }
                    }
                });
                dialog.show();
                break;

            default:
                break;
        }
    }

    // 선택한 디자인의 XML을 받아 사진 선택 화면으로 이동
    public class PrintDataLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Cleared first because success is judged by bookParser being non-null after the
            // background step; otherwise a parse from an earlier run would count.
            bookParser = null;

            if (photoLoader != null)
                photoLoader.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The cache path is derived from the XML URL, and the file is downloaded only when
                // it is missing, so a cached copy is reused on later runs.
                String xmlCache = PolaroidUtils.getXmlPath(filteredProducts.get(selectedIndex).xmlUrl);
                File file = new File(xmlCache);
                if (file.exists() == false) {
                    AppUtils.downloadFile(filteredProducts.get(selectedIndex).xmlUrl, xmlCache);
                }

                bookParser = new BookParser(xmlCache);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (photoLoader != null) {
                photoLoader.dismiss();
            }

            boolean success = bookParser != null;

            if (!success) {
                Toast.makeText(ProductPolaroidSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
            } else {
                if (bookParser != null) {
                    float minWidth = 0.0f, minHeight = 0.0f;
                    for (BookParser.FrameEntry frameEntry : bookParser.frames) {
                        if (frameEntry.width > minWidth) {
                            minWidth = frameEntry.width;
                        }
                        if (frameEntry.height > minHeight) {
                            minHeight = frameEntry.height;
                        }
                    }

                    // Empties the shared static bookmark list before each new photo selection;
                    // SettingDismissListener does the same before reopening selection.
                    BookmarkStore.bookmarks.clear();

                    Intent intent = new Intent(ProductPolaroidSelectActivity.this, SelectMainActivity.class);
                    // Minimum photo size per tab: 0 gives 400x350, 1 gives 400x400, and 2 gives
                    // 500x340. The initial values match tab 0.
                    int w = 400, h = 350;
                    switch (tabIndex) {
                        case 0:
                            w = 400;
                            h = 350;
                            break;
                        case 1:
                            w = 400;
                            h = 400;
                            break;
                        case 2:
                            w = 500;
                            h = 340;
                            break;
                    }

                    // One photo per frame in the parsed layout; request code 10 is what
                    // onActivityResult waits for.
                    intent.putExtra("IMG_COUNT", bookParser.frames.size());
                    intent.putExtra("CHANGE_PHOTO", false);
                    intent.putExtra("MIN_WIDTH", w);
                    intent.putExtra("MIN_HEIGHT", h);
                    intent.putExtra("TYPE_PRODUCT", 2);
                    startActivityForResult(intent, 10);
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled photo selection keeps the user on this screen.
        if (resultCode != RESULT_OK) return;

        // Passes the tab, the selected item and both paper flags on, then finishes so Back from
        // the settings screen does not return here.
        if (requestCode == 10) {

            Intent intent = new Intent(this, PhotoSettingActivity.class);
            intent.putExtra("key_param2", tabIndex);
            intent.putExtra("key_param3", filteredProducts.get(selectedIndex));
            intent.putExtra("key_param4", paperFirstOption);
            intent.putExtra("key_param5", paperSecondOption);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Any index other than 1 or 2 falls back to "P4x3.5", the tab 0 code.
     */
    public final String getSizeCode(int tabIndex) {
        String sizeCode = "P4x3.5";
        switch (tabIndex) {
            case 0:
                sizeCode = "P4x3.5";
                break;
            case 1:
                sizeCode = "P4x4";
                break;
            case 2:
                sizeCode = "P5.3x4";
                break;
        }

        return sizeCode;
    }

    public final void selectGalleryItem(int which) {
        if (gallery != null) {
            gallery.setSelection(which);
        }
    }

    /**
     * Stores the index and sets it to 0 when it is at or past the end of productNames before
     * showing that name.
     */
    public final void showSelectedTitle(int which) {
        this.selectedIndex = which;
        if (which >= productNames.length) {
            selectedIndex = 0;
        }
        productTitleView.setText(productNames[selectedIndex]);
    }

    /**
     * Supplies one image per theme from the list it is given, which is the activity's live
     * filteredProducts.
     */
    public class GalleryAdapter extends BaseAdapter {
        public Context context;

        public ArrayList<ContentItem> items;
        public SharedImageLoader imageLoader = SharedImageLoader.getInstance();
        public DisplayImageOptions displayOptions;
        public int padding = 0;

        public GalleryAdapter(Context context, ArrayList<ContentItem> items) {
            this.context = context;
            this.items = items;

            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cacheOnDisk = true;
            optionsBuilder.cacheInMemory = true;
            optionsBuilder.retryCount = 5;
            optionsBuilder.resetViewBeforeLoading = false;
            displayOptions = optionsBuilder.build();

            // Configures the shared loader singleton with these display options, hash-based disk
            // file names and a 100 MiB disk cache (100 * 1024 * 1024 bytes).
            ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this.context.getApplicationContext());
            configBuilder.defaultDisplayImageOptions = displayOptions;
            configBuilder.diskCacheFileNameGenerator = new HashCodeFileNameGenerator();
            configBuilder.diskCacheSize(100 * 1024 * 1024);
            ImageLoaderConfiguration config = configBuilder.build();

            imageLoader.init(config);

            // 18 dp converted to pixels and applied as left and right padding, so neighbouring
            // designs keep a gap in the gallery.
            padding = AppUtils.dipToPx(context, 18.0F);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a fresh ImageView on every call rather than reusing convertView, and lets the
            // shared loader fill it from the item's imageUrl.
            ImageView imageView = new ImageView(context);
            ContentItem item = items.get(position);
            imageLoader.displayImage(item.imageUrl, imageView, displayOptions);

            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
            imageView.setPadding(padding, 0, padding, 0);

            return imageView;
        }
    }
}
