/*
 * Design picker for a photo book product, with category tabs above a list of designs. onResume
 * posts to reloadHandler, which waits until the display reports a width and then runs
 * LoadDataTask. On a worker thread, that task gets designs, book specs and categories from
 * PhotobookFormConfigLoader. It attaches the first price option that fits the product to each
 * category or design, and groups the designs into one list per category, in category order.
 * onPostExecute stores that grouping in designsByCategory, which DesignAdapter and
 * populateCategories read through selectedCategory. A row's select button opens option selection
 * directly; its detail button opens the detail screen for result 10, which onActivityResult
 * forwards to option selection.
 */
package fenralix.app.newphotobook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.galrilio.ui.BookInfo;
import app.model.ProductOption;
import app.network.MiscUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.LoadingDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import fenralix.app.MainHomeActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Every screen it opens gets the same product id and, except when forwarding a returned design,
 * the product name it received.
 */
public class PhotoBookDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
    public LinearLayout categoryLayout;
    public DesignAdapter designAdapter;
    public ListView listView;
    public int productId;
    public String productName;
    /**
     * Index into both categories and designsByCategory; the two stay aligned because the load adds
     * one design list per category in the same order.
     */
    public int selectedCategory = 0;
    public ArrayList<BookData> designs = new ArrayList<>();
    /**
     * Every design the loader returned, before filtering by category and card spec; an empty list
     * after loading counts as a failed load.
     */
    public ArrayList<BookData> allDesigns = new ArrayList<>();
    public ArrayList<BookSpec> bookConfigs = new ArrayList<>();
    public ArrayList<BookInfo> categories = new ArrayList<>();
    /**
     * Empty until a load succeeds. onResume and getCount treat an empty list as "not loaded yet".
     */
    public ArrayList<ArrayList<BookData>> designsByCategory = new ArrayList<>();
    /**
     * Polls every 100 ms until the default display reports a positive width. Both the image
     * scaling and the tab widths are derived from that width.
     */
    public Handler reloadHandler = new Handler() {
        @Override // android.os.Handler
        public void handleMessage(Message message) {
            if (PhotoBookDesignSelectActivity.this.getWindowManager().getDefaultDisplay().getWidth() > 0) {
                // Pending copies of message 0 are dropped first, so several queued requests start
                // only one load.
                PhotoBookDesignSelectActivity.this.reloadHandler.removeMessages(0);
                new LoadDataTask().execute(new Void[0]);
            } else {
                PhotoBookDesignSelectActivity.this.reloadHandler.sendEmptyMessageDelayed(0, 100L);
            }
        }
    };
    /**
     * Picasso transformation that scales each design image to the screen width minus 20 dp while
     * keeping its aspect ratio.
     */
    public Transformation imageTransformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap bitmap) {
            int width = PhotoBookDesignSelectActivity.this.getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(PhotoBookDesignSelectActivity.this, 20.0f);
            // Example: screen width 1080 px and 20 dp = 60 px give width 1020. A 600×900 bitmap
            // then gets height 1020 / 600 × 900 = 1530.
            int height = (int) ((float) width / bitmap.getWidth() * bitmap.getHeight());
            Bitmap createScaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            // createScaledBitmap can hand back the same bitmap when the size is unchanged, so the
            // source is recycled only when a new bitmap was made.
            if (createScaledBitmap != bitmap) {
                bitmap.recycle();
            }
            return createScaledBitmap;
        }

        @Override
        public String key() {
            return "transformation desiredWidth";
        }
    };

    @Override // android.app.Activity
    public void onActivityResult(int i, int i2, Intent intent) {
        // Request 10 with RESULT_OK comes from the detail screen; the returned design goes
        // straight to option selection.
        if (i2 == RESULT_OK && i == 10) {
            // The detail screen sends back the design under the same "Design" key it was given.
            BookData bookData = (BookData) intent.getSerializableExtra("Design");
            Intent intent2 = new Intent(this, PhotoBookOptionSelectActivity.class);
            intent2.putExtra("Product", this.productId);
            intent2.putExtra("Design", bookData);
            startActivity(intent2);
            // Finishing drops the picker once option selection is open.
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.photobook_design_select);
        ((TextView) findViewById(R.id.txtDetailTitle)).setText("디자인선택");
        ((Button) findViewById(R.id.btn_setting)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnNext)).setVisibility(View.GONE);
        this.productId = getIntent().getIntExtra("Product", 3);
        this.productName = getIntent().getStringExtra("Product_Name");
        ((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnNext)).setOnClickListener(this);
        this.categoryLayout = findViewById(R.id.layoutCategory);
        this.listView = findViewById(R.id.layoutList);
        DesignAdapter designAdapter = new DesignAdapter();
        this.designAdapter = designAdapter;
        // The adapter is installed before any data exists; getCount returns 0 until a load fills
        // designsByCategory.
        this.listView.setAdapter(designAdapter);
    }

    /**
     * One load cycle: the loader runs on the worker thread, the results are grouped, and the UI is
     * refreshed only when designs and categories both came back non-empty.
     */
    public class LoadDataTask extends AsyncTask<Void, Void, Object> {
        public final PhotoBookDesignSelectActivity activity = PhotoBookDesignSelectActivity.this;
        public LoadingDialog progressDialog;

        public LoadDataTask() {
        }

        @Override // android.os.AsyncTask
        public void onPreExecute() {
            this.progressDialog = new LoadingDialog(PhotoBookDesignSelectActivity.this);
            // Back cannot close the loading dialog while the fetch runs.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override // android.os.AsyncTask
        public Object doInBackground(Void... voidArr) {
            PhotoBookDesignSelectActivity photoBookDesignSelectActivity = PhotoBookDesignSelectActivity.this;
            PhotobookFormConfigLoader configLoader = new PhotobookFormConfigLoader(photoBookDesignSelectActivity, photoBookDesignSelectActivity.productId);
            // These activity fields are replaced from the worker thread; the adapter only reads
            // designsByCategory, which is set later on the main thread.
            PhotoBookDesignSelectActivity.this.allDesigns = configLoader.products;
            PhotoBookDesignSelectActivity.this.bookConfigs = configLoader.bookConfigs;
            ArrayList<ArrayList<BookData>> newDesignsByCategory = new ArrayList<>();
            PhotoBookDesignSelectActivity photoBookDesignSelectActivity2 = PhotoBookDesignSelectActivity.this;
            photoBookDesignSelectActivity2.categories = configLoader.themeCategories;
            for (BookInfo bookInfo : photoBookDesignSelectActivity2.categories) {
                // The category takes the first of its page options that fits this product and is
                // marked modified. A category without a fitting option keeps whatever settings it
                // had.
                if (bookInfo.pages.size() > 0) {
                    int i = 0;
                    while (true) {
                        if (i >= bookInfo.pages.size()) {
                            break;
                        }
                        ProductOption productOption = bookInfo.pages.get(i);
                        if (PhotoBookDesignSelectActivity.this.isConfigMatch(productOption)) {
                            bookInfo.settings = productOption;
                            bookInfo.modified = true;
                            break;
                        }
                        i++;
                    }
                }
                ArrayList<BookData> arrayList = new ArrayList<>();
                Iterator<BookData> it2 = PhotoBookDesignSelectActivity.this.allDesigns.iterator();
                while (it2.hasNext()) {
                    BookData next = it2.next();
                    // A design belongs to the category whose id equals its fontColorName, and is
                    // kept only if its frontImage contains this product's card spec name.
                    if (bookInfo.id.equals(next.fontColorName)) {
                        if (next.frontImage.contains(PageRenderer.getCardSpecName(PhotoBookDesignSelectActivity.this.productId))) {
                            // the design is only marked as discounted when a matching option was found
                            applyOption: {
                                // Without a category-level option, the design's own decoItems are
                                // searched for the first fitting option. If none fits, the labeled
                                // break skips setting locked.
                                if (!bookInfo.modified) {
                                    int i2 = 0;
                                    while (true) {
                                        if (i2 >= next.decoItems.size()) {
                                            break applyOption;
                                        }
                                        ProductOption productOption2 = next.decoItems.get(i2);
                                        if (PhotoBookDesignSelectActivity.this.isConfigMatch(productOption2)) {
                                            next.settings = productOption2;
                                            // This plain break leaves only the search loop, so
                                            // control still reaches the locked flag below.
                                            break;
                                        }
                                        i2++;
                                    }
                                } else {
                                    next.settings = bookInfo.settings;
                                }
                                // locked makes the adapter show the discount block with this
                                // design's settings price.
                                next.locked = true;
                            }
                            // Every design in the category gets the category's page options,
                            // whether or not it was locked.
                            next.textItems = bookInfo.pages;
                            arrayList.add(next);
                        }
                    }
                }
                // A list is added for every category, even an empty one, so list indexes keep
                // matching category indexes.
                newDesignsByCategory.add(arrayList);
            }
            return newDesignsByCategory;
        }

        @Override // android.os.AsyncTask
        public void onPostExecute(Object obj) {
            if (!isCancelled()) {
                this.progressDialog.dismiss();
                Boolean bool = Boolean.TRUE;
                ArrayList<BookData> arrayList = PhotoBookDesignSelectActivity.this.allDesigns;
                // Designs and categories must both be non-empty. Otherwise a toast is shown and
                // designsByCategory is left as it was, so an empty one makes the next onResume
                // load again.
                if (arrayList == null || arrayList.size() == 0) {
                    bool = Boolean.FALSE;
                }
                ArrayList<BookInfo> arrayList2 = PhotoBookDesignSelectActivity.this.categories;
                if (arrayList2 == null || arrayList2.size() == 0) {
                    bool = Boolean.FALSE;
                }
                if (!bool.booleanValue()) {
                    Toast.makeText(PhotoBookDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
                } else {
                    // The cast matches the list built by doInBackground.
                    PhotoBookDesignSelectActivity.this.designsByCategory = (ArrayList<ArrayList<BookData>>) obj;
                    // onPostExecute already runs on the main thread, so runOnUiThread runs the
                    // refresh right away.
                    PhotoBookDesignSelectActivity.this.runOnUiThread(new AdapterRefreshRunnable(this));
                }
            }
        }
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        // Reloads only while nothing is loaded, so returning from the detail screen does not fetch
        // again.
        if (this.designsByCategory.size() == 0 || this.categories.size() == 0) {
            this.reloadHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Rebuilds every tab from scratch; a tab click calls this again, so the highlight follows
     * selectedCategory.
     */
    public void populateCategories() {
        this.categoryLayout.removeAllViews();
        for (int i = 0; i < this.categories.size(); i++) {
            final LinearLayout linearLayout = this.categoryLayout;
            new View(this);
            View inflate = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.photobook_category_item, (ViewGroup) null);
            final BookInfo bookInfo = this.categories.get(i);
            ((TextView) inflate.findViewById(R.id.txtCategory)).setText(bookInfo.title);
            RelativeLayout relativeLayout = inflate.findViewById(R.id.layoutItem);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
            // Each tab is one seventh of the screen width, with integer division: 1080 px gives
            // 154 px per tab.
            layoutParams.width = AppUtils.getScreenWidth(this) / 7;
            relativeLayout.setLayoutParams(layoutParams);
            // Only the selected tab gets the dark text color and a visible underline; the others
            // are grey with no underline.
            if (i == this.selectedCategory) {
                ((TextView) inflate.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
                ((TextView) inflate.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#222450"));
                inflate.findViewById(R.id.layoutUnder).setVisibility(View.VISIBLE);
            } else {
                ((TextView) inflate.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
                ((TextView) inflate.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#797979"));
                inflate.findViewById(R.id.layoutUnder).setVisibility(View.GONE);
            }
            // The tab's index is stored as its tag, and the click handler reads it back from
            // there.
            inflate.setTag(Integer.valueOf(i));
            inflate.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    int intValue = ((Integer) view.getTag()).intValue();
                    // Setting the index before rebuilding lets both the tabs and the adapter's
                    // getCount pick up the new category.
                    PhotoBookDesignSelectActivity.this.selectedCategory = intValue;
                    BookInfo bookInfo2 = PhotoBookDesignSelectActivity.this.categories.get(intValue);
                    for (int i2 = 0; i2 < linearLayout.getChildCount(); i2++) {
                        if (intValue != i2) {
                            linearLayout.getChildAt(i2);
                            BookInfo bookInfo3 = PhotoBookDesignSelectActivity.this.categories.get(i2);
                        }
                    }
                    PhotoBookDesignSelectActivity.this.populateCategories();
                    PhotoBookDesignSelectActivity.this.designAdapter.notifyDataSetChanged();
                    // Setting the adapter again makes the list rebuild its rows from the newly
                    // selected category's designs.
                    PhotoBookDesignSelectActivity.this.listView.setAdapter(PhotoBookDesignSelectActivity.this.designAdapter);
                }
            });
            this.categoryLayout.addView(inflate);
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Only the Back button is handled; clicks from other views are ignored.
        if (view.getId() != R.id.btnBack) {
            return;
        }
        onBackPressed();
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        // This screen closes first, and the home screen is then started on its own.
        finish();
        Intent intent = new Intent(this, MainHomeActivity.class);
        // Home starts in a fresh task and the back stack is dropped.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Rows come from the list for selectedCategory. currentDesigns is refreshed in getCount and
     * getView, so the click handlers read from the list of the tab shown when they run.
     */
    public class DesignAdapter extends BaseAdapter {
        public ArrayList<BookData> currentDesigns;
        public LayoutInflater inflater;

        @Override // android.widget.Adapter
        public Object getItem(int i) {
            return null;
        }

        @Override // android.widget.Adapter
        public long getItemId(int i) {
            return i;
        }

        public DesignAdapter() {
            this.currentDesigns = new ArrayList<>();
            this.inflater = (LayoutInflater) PhotoBookDesignSelectActivity.this.getSystemService("layout_inflater");
        }

        @Override // android.widget.Adapter
        public int getCount() {
            // Before the first load, designsByCategory is empty and the lookup would go out of
            // range. The old currentDesigns is used then, which starts empty.
            if (PhotoBookDesignSelectActivity.this.designsByCategory.size() != 0) {
                this.currentDesigns = PhotoBookDesignSelectActivity.this.designsByCategory.get(PhotoBookDesignSelectActivity.this.selectedCategory);
            }
            return this.currentDesigns.size();
        }

        @Override // android.widget.Adapter
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Views are reused when the list passes one in, so every visibility below is set in
            // both branches to clear a recycled row's earlier state.
            if (view == null) {
                view = this.inflater.inflate(R.layout.photobook_design_item, (ViewGroup) null);
            }
            // Unguarded here: rows are only requested below getCount, which is above zero only
            // after designsByCategory was loaded.
            this.currentDesigns = PhotoBookDesignSelectActivity.this.designsByCategory.get(PhotoBookDesignSelectActivity.this.selectedCategory);
            BookData bookData = this.currentDesigns.get(i);
            ((TextView) view.findViewById(R.id.txtTitle)).setText(bookData.fontFace);
            ((TextView) view.findViewById(R.id.txtImgCnt)).setText(bookData.backgroundFile);
            view.findViewById(R.id.theme_delete).setVisibility(View.GONE);
            // The image is chosen the same way as on the detail screen: commentText for pattern
            // letter "S", sizeLabel otherwise.
            String str = bookData.sizeLabel;
            if (PageRenderer.getPatternLetter(PhotoBookDesignSelectActivity.this.productId).equals("S")) {
                str = bookData.commentText;
            }
            // An empty URL starts no Picasso request.
            if (!str.isEmpty()) {
                RequestCreator themeRequest = Picasso.get().load(str);
                themeRequest.transform(PhotoBookDesignSelectActivity.this.imageTransformation);
                themeRequest.into(view.findViewById(R.id.imgTheme), null);
            }
            // Locked designs show the option's price, with the product's regular price struck
            // through next to it, plus an optional event image.
            if (bookData.locked) {
                NumberFormat numberFormat = NumberFormat.getInstance();
                // NumberFormat keeps only the low-order digits beyond this limit: 123456789 would
                // print as "23,456,789" in a locale that groups with commas.
                numberFormat.setMaximumIntegerDigits(8);
                ((TextView) view.findViewById(R.id.txtDiscountPrice)).setText(numberFormat.format(bookData.settings.price) + "원");
                ((TextView) view.findViewById(R.id.txtOriginalPrice)).setText(numberFormat.format(PageRenderer.getDiscountPrice(PhotoBookDesignSelectActivity.this, PhotoBookDesignSelectActivity.this.productId)) + "원");
                ((TextView) view.findViewById(R.id.txtOriginalPrice)).setPaintFlags(((TextView) view.findViewById(R.id.txtOriginalPrice)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                view.findViewById(R.id.layoutDiscount).setVisibility(View.VISIBLE);
                // The event image is shown only when the option has an event image URL, and is
                // hidden otherwise.
                if (!bookData.settings.eventImageUrl.isEmpty()) {
                    view.findViewById(R.id.imgEvent).setVisibility(View.VISIBLE);
                    RequestCreator eventRequest = Picasso.get().load(bookData.settings.eventImageUrl);
                    eventRequest.transform(PhotoBookDesignSelectActivity.this.imageTransformation);
                    eventRequest.into(view.findViewById(R.id.imgEvent), null);
                } else {
                    view.findViewById(R.id.imgEvent).setVisibility(View.GONE);
                }
            } else {
                // Both discount views are hidden for unlocked designs, so a recycled locked row
                // does not leave them showing.
                view.findViewById(R.id.layoutDiscount).setVisibility(View.GONE);
                view.findViewById(R.id.imgEvent).setVisibility(View.GONE);
            }
            Button button = view.findViewById(R.id.btnTheme);
            button.setText("선택하기");
            button.setVisibility(View.VISIBLE);
            button.setTextColor(Color.WHITE);
            view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
            // The row position goes in the button's tag; the handler looks the design up in
            // currentDesigns when clicked.
            button.setTag(Integer.valueOf(i));
            button.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view2) {
                    BookData bookData2 = DesignAdapter.this.currentDesigns.get(((Integer) view2.getTag()).intValue());
                    Intent intent = new Intent(PhotoBookDesignSelectActivity.this, PhotoBookOptionSelectActivity.class);
                    intent.putExtra("Product", PhotoBookDesignSelectActivity.this.productId);
                    intent.putExtra("Design", bookData2);
                    ArrayList<BookSpec> arrayList = PhotoBookDesignSelectActivity.this.bookConfigs;
                    if (arrayList != null) {
                        // The scan does not stop at a match, so the last spec fitting both size
                        // and kind is sent. With none, no "BookConfig" extra goes with the intent.
                        for (int i2 = 0; i2 < PhotoBookDesignSelectActivity.this.bookConfigs.size(); i2++) {
                            BookSpec bookSpec = PhotoBookDesignSelectActivity.this.bookConfigs.get(i2);
                            if (bookSpec.size.equals(PageRenderer.getSizeLabel4(PhotoBookDesignSelectActivity.this.productId))) {
                                if (bookSpec.kind.equals(PageRenderer.getPatternLetter(PhotoBookDesignSelectActivity.this.productId))) {
                                    intent.putExtra("BookConfig", bookSpec);
                                }
                            }
                        }
                    }
                    intent.putExtra("Product_Name", PhotoBookDesignSelectActivity.this.productName);
                    PhotoBookDesignSelectActivity.this.startActivity(intent);
                    PhotoBookDesignSelectActivity.this.finish();
                    PhotoBookDesignSelectActivity.this.overridePendingTransition(0, 0);
                }
            });
            MiscUtils.tagAndFindView(i, view.findViewById(R.id.btnThemeDetail), view, R.id.btnThemeDetail).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view2) {
                    // The position is read back from the clicked view's tag.
                    BookData bookData2 = DesignAdapter.this.currentDesigns.get(((Integer) view2.getTag()).intValue());
                    Intent intent = new Intent(PhotoBookDesignSelectActivity.this, PhotoBookDesignDetailViewActivity.class);
                    intent.putExtra("Product", PhotoBookDesignSelectActivity.this.productId);
                    intent.putExtra("Design", bookData2);
                    intent.putExtra("Product_Name", PhotoBookDesignSelectActivity.this.productName);
                    // Request code 10 is the one onActivityResult checks before forwarding the
                    // returned design.
                    PhotoBookDesignSelectActivity.this.startActivityForResult(intent, 10);
                    PhotoBookDesignSelectActivity.this.overridePendingTransition(0, 0);
                }
            });
            return view;
        }
    }

    /**
     * An option fits this product when its kind is empty or equals the product's pattern letter,
     * and its size is empty or equals the product's size label. i counts the two tests, and both
     * must pass.
     */
    public boolean isConfigMatch(ProductOption productOption) {
        String str = PageRenderer.getPatternLetter(this.productId);
        String str2 = PageRenderer.getSizeLabel4(this.productId);
        int i = 0;
        if (productOption.kind.isEmpty() || productOption.kind.equals(str)) {
            i = 1;
        }
        if (productOption.size.isEmpty() || productOption.size.equals(str2)) {
            i++;
        }
        // Example: kind "" and size equal to the product's size label give i = 2, so true. A kind
        // that is neither empty nor the product's letter leaves i at most 1, so false.
        return i == 2;
    }
}
