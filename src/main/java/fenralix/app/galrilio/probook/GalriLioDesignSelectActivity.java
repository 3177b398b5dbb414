/*
 * Lists the designs for one product type, grouped into category tabs, and sends the chosen design
 * on to GalriLioOptionSelectActivity. onResume posts message 0 when data is missing. The handler
 * waits for a positive display width and then runs DesignLoadTask, which builds a ConfigLoader off
 * the UI thread, fills the shared fields and groups designs per category by paper size.
 * onPostExecute swaps those groups into designsByCategory and, if data arrived, rebuilds the tabs.
 * DesignAdapter shows the selected category's group. Its select button opens the option screen
 * directly, and its detail button opens the detail screen for request 10, whose OK result takes
 * the same route.
 */
package fenralix.app.galrilio.probook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.catalog.ConfigLoader;
import app.galrilio.ui.BookBundle;
import app.galrilio.ui.BookInfo;
import app.galrilio.ui.PageItem;
import app.network.MiscUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.LoadingDialog;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.DesignCatalog;

public class GalriLioDesignSelectActivity extends FenralixBaseActivity implements OnClickListener {
    public int productType;
    public String categoryUrl;
    public ListView listView;
    public LinearLayout categoryLayout;
    public ConfigLoader catalog;
    /**
     * Index into both categories and designsByCategory; it is changed only by tab clicks.
     */
    public int selectedCategory = 0;
    public DesignAdapter designAdapter;
    public ArrayList<BookData> designs = new ArrayList<BookData>();
    public ArrayList<BookData> allDesigns = new ArrayList<BookData>();
    public ArrayList<BookData> themeDesigns = new ArrayList<BookData>();
    public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
    /**
     * One list per category, in the same index order as categories, so selectedCategory picks the
     * matching group.
     */
    public ArrayList<ArrayList<BookData>> designsByCategory = new ArrayList<ArrayList<BookData>>();
    public ArrayList<PageItem> coverItems = new ArrayList<PageItem>();
    public ArrayList<BookElement> coverRange = new ArrayList<BookElement>();
    public DesignCatalog leather = new DesignCatalog();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request 10 comes from a row's detail button; an OK result carries back the
                // design the detail screen was given.
                case 10: {
                    BookData design = (BookData) data.getSerializableExtra("Design");

                    // Bundles the theme designs and cover crops for the option screen; the
                    // "DesingList" key must match exactly on the receiving side.
                    BookBundle bundle = new BookBundle(themeDesigns, coverItems);

                    Intent intent = new Intent(this, GalriLioOptionSelectActivity.class);
                    intent.putExtra("Product", productType);

                    intent.putExtra("Design", design);
                    intent.putExtra("CoverRange", coverRange);
                    intent.putExtra("Leather", leather);
                    intent.putExtra("default_leathercover", catalog.defaultLeatherCover);
                    intent.putExtra("default_copperplate", catalog.defaultCopperplate);
                    intent.putExtra("default_copperplate_position", catalog.defaultCopperplatePosition);
                    intent.putExtra("default_tooling", catalog.defaultTooling);
                    intent.putExtra("Category_URL", categoryUrl);
                    intent.putExtra("DesingList", bundle);

                    // Passes the same extras as the row's select button, so both routes open the
                    // option screen with identical data.
                    startActivity(intent);
                    // Finishing here means back from the option screen does not return to this
                    // list.
                    finish();
                    overridePendingTransition(0, 0);
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            onBackPressed();
        } else if (v.getId() == R.id.btnInformation) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("TITLE", "상품안내");
            intent.putExtra("URL", categoryUrl);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_theme_main);

        ((TextView) findViewById(R.id.txtDetailTitle)).setText("디자인선택");
        ((Button) findViewById(R.id.btn_setting)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnNext)).setVisibility(View.GONE);
        findViewById(R.id.btnInformation).setVisibility(View.GONE);

        // Defaults to 22 when no "Product" extra is given; the value drives catalog loading and
        // paper-size filtering.
        this.productType = getIntent().getIntExtra("Product", 22);
        getIntent().getStringExtra("OptionCode");

        ((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnNext)).setOnClickListener(this);
        findViewById(R.id.btnInformation).setOnClickListener(this);

        this.categoryLayout = findViewById(R.id.layoutCategory);
        AppUtils.getServerUrl(this);
        // The same address is used for the information web view and is forwarded to the option
        // screen as "Category_URL".
        this.categoryUrl = "https://app.bookservice.example//service/menu/detail_galrilio_v2.asp";

        this.listView = findViewById(R.id.layoutList);
        this.designAdapter = new DesignAdapter();
        this.listView.setAdapter(this.designAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Triggers a load when either list is empty, such as on first start or after a load that
        // returned nothing.
        if (this.designs.size() == 0 || this.categories.size() == 0)
            this.handler.sendEmptyMessage(0);
    }

    // 화면 너비가 정해질 때까지 기다렸다가 디자인 목록을 불러온다
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Loading waits for a non-zero display width because the tab widths and image scaling
            // depend on it; until then it re-posts itself every 100 ms.
            if (getWindowManager().getDefaultDisplay().getWidth() > 0) {
                // Drops any other queued message 0 so a burst of posts starts only this one task.
                handler.removeMessages(0);

                DesignLoadTask loadTask = new DesignLoadTask();
                loadTask.execute();
            } else {
                handler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    public class DesignLoadTask extends AsyncTask<Void, String, Void> {
        public final GalriLioDesignSelectActivity activity = GalriLioDesignSelectActivity.this;
        public LoadingDialog progressDialog;
        public ArrayList<ArrayList<BookData>> loadedByCategory = new ArrayList<ArrayList<BookData>>();

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(GalriLioDesignSelectActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // ConfigLoader is built on the background thread; the fields read from it just below
            // are later used on the UI thread, after onPostExecute.
            catalog = new ConfigLoader(GalriLioDesignSelectActivity.this, productType);

            allDesigns = catalog.matchedProducts;
            themeDesigns = catalog.products;
            coverItems = catalog.coverCrops;

            // Built into a separate list and swapped in on the UI thread so repeated loads do not
            // append duplicate category lists; its index order always matches categories.
            categories = catalog.categories;

            for (BookInfo category : categories) {
                ArrayList<BookData> products = new ArrayList<BookData>();

                for (BookData product : allDesigns) {
                    // A product belongs to a category when its fontColorName equals the category
                    // id, and it is kept only if its thumbnail contains the paper size name for
                    // productType. For example, a matching product whose thumbnail names another
                    // size is dropped.
                    if (category.id.equals(product.fontColorName)) {
                        // 상품 사이즈가 맞는지 확인한다.
                        if (product.thumbnail.contains(PageRenderer.getPaperSizeName2(productType)))
                            products.add(product);
                    }
                }

                // A list is added for every category, even an empty one, so positions stay aligned
                // with categories.
                loadedByCategory.add(products);
            }

            coverRange = catalog.coverRanges;
            leather = catalog.leatherCover;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clearing before addAll replaces groups from any earlier load instead of stacking
            // them.
            designsByCategory.clear();
            designsByCategory.addAll(loadedByCategory);
            designAdapter.notifyDataSetChanged();

            // The dialog is dismissed, and the results checked, only when the task was not
            // cancelled.
            if (!isCancelled()) {
                progressDialog.dismiss();

                Boolean v = true;

                // An empty or null design list or category list shows the network toast and leaves
                // the tabs unbuilt.
                if (allDesigns == null || allDesigns.size() == 0)
                    v = false;
                if (categories == null || categories.size() == 0)
                    v = false;

                if (v) {
                    // onPostExecute already runs on the UI thread, so runOnUiThread runs this
                    // block at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshCategories();
                            // the list shows the loaded designs of the selected category
                            designAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    Toast.makeText(GalriLioDesignSelectActivity.this,
                            "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void refreshCategories() {
        // Each call rebuilds every tab from scratch, which is how a click restyles the selected
        // tab.
        categoryLayout.removeAllViews();

        for (int i = 0; i < categories.size(); i++) {
            View item = new View(this);

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            item = inflater.inflate(R.layout.photobook_category_item, null);

            BookInfo category = categories.get(i);

            ((TextView) item.findViewById(R.id.txtCategory)).setText(category.title);

            RelativeLayout itemView = item.findViewById(R.id.layoutItem);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemView.getLayoutParams();
            // Each tab gets an equal share of the screen width, capped at width / 4.5. For
            // example, on a 1080 px screen, 3 categories give 360 px, which is capped to 240 px,
            // while 6 categories give 180 px, which stays.
            params.width = AppUtils.getScreenWidth(this) / categories.size();

            double ratio = 4.5;

            if (params.width >  (int) (AppUtils.getScreenWidth(this) / ratio))
                params.width =  (int) (AppUtils.getScreenWidth(this) / ratio);

            itemView.setLayoutParams(params);

            // The selected tab gets the dark text color and a visible underline; the others get
            // grey text and a hidden underline.
            if (i == selectedCategory) {
                ((TextView) item.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
                ((TextView) item.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#222450"));
                item.findViewById(R.id.layoutUnder).setVisibility(View.VISIBLE);
            } else {
                ((TextView) item.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
                ((TextView) item.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#797979"));
                item.findViewById(R.id.layoutUnder).setVisibility(View.GONE);
            }

            final ViewGroup categoryParent = categoryLayout;

            // The tag carries the tab's index so the shared click listener knows which category
            // was tapped.
            item.setTag(Integer.valueOf(i));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (Integer) v.getTag();
                    // The new index is read by the adapter's getCount and getView, so the tab
                    // rebuild and the list refresh below show that category's group.
                    selectedCategory = tag;

                    BookInfo sCategory = categories.get(tag);

                    for (int i = 0; i < categoryParent.getChildCount(); i++) {
                        if (tag != i) {
                            View item = categoryParent.getChildAt(i);

                            BookInfo category = categories.get(i);
                        }
                    }

                    refreshCategories();

                    designAdapter.notifyDataSetChanged();
                    // Re-attaching the adapter makes the list rebuild its rows for the new
                    // category.
                    listView.setAdapter(designAdapter);
                }
            });

            categoryLayout.addView(item);
        }
    }

    public Transformation transformation = new Transformation() {
        @Override
        public String key() {
            // Picasso stores transformed bitmaps under this key.
            return "transformation desiredWidth";
        }

        @Override
        public Bitmap transform(Bitmap source) {
            Display display = getWindowManager().getDefaultDisplay();
            Point d = new Point();
            display.getSize(d);

            // Scales to the screen width minus 20 dp while keeping the aspect ratio. For example,
            // with a 1080 px screen and 20 dp = 60 px, a 600×900 source becomes 1020×1530.
            int desiredWidth = d.x - PageRenderer.dpToPx(GalriLioDesignSelectActivity.this, 20);
            Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, (int) ((float) desiredWidth / source.getWidth() * source.getHeight()), false);

            // When a transformation returns a new bitmap, it has to recycle the source itself;
            // when the source is returned unchanged, it must not be recycled.
            if(result != source){
                source.recycle();
            }

            return result;
        }
    };

    public class DesignAdapter extends BaseAdapter {
        public ArrayList<BookData> items = new ArrayList<BookData>();
        public LayoutInflater inflater;

        public DesignAdapter() {
            super();
            this.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Refreshes items from the selected group before counting; before the first load
            // designsByCategory is empty, items stays empty and the list shows 0 rows.
            if (designsByCategory.size() != 0)
                items = designsByCategory.get(selectedCategory);

            return items.size();
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = this.inflater.inflate(R.layout.calendar_s8_design_item, null);
            }

            // items is re-read here because the row buttons below look up their design in it by
            // position.
            items = designsByCategory.get(selectedCategory);
            BookData book = items.get(pos);

            ((TextView) view.findViewById(R.id.txtTitle)).setText(book.fontFace);
            ((TextView) view.findViewById(R.id.txtImgCnt)).setText(book.backgroundFile);

            view.findViewById(R.id.theme_delete).setVisibility(View.GONE);

            // The design's titleText is loaded as the thumbnail image address.
            final String url = book.titleText;
            // The catch only covers exceptions thrown while the request is built; download
            // failures reach onError instead.
            try {
                final ImageView themeImage =  view.findViewById(R.id.imgTheme);
                RequestCreator request = Picasso.get().load(url);
                request.transform(transformation);

                request.into(view.findViewById(R.id.imgTheme), new Callback() {

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onSuccess() {
                        int imageHeight = themeImage.getDrawable().getIntrinsicHeight();
                        int imageWidth = themeImage.getDrawable().getIntrinsicWidth();

                        Point d = new Point();

                        getWindowManager().getDefaultDisplay().getSize(d);

                        // Sets the view height so the image keeps its aspect ratio at the screen
                        // width minus 100 dp. For example, on a 1080 px screen with 100 dp = 300
                        // px, a 1020×1530 drawable gives (780 / 1020) × 1530 = 1170 px.
                        int desiredHeight = (int) ((float) (d.x - PageRenderer.dpToPx(GalriLioDesignSelectActivity.this, 100)) / (float)imageWidth * imageHeight);
                        ViewGroup.LayoutParams params = themeImage.getLayoutParams();
                        params.height = desiredHeight;
                        themeImage.setLayoutParams(params);
                    }
                });
            } catch (Exception e) {
                Log.d(logTag, "getView: loading Error.");
            }

            Button useBtn = view.findViewById(R.id.btnTheme);
            useBtn.setText("선택하기");
            useBtn.setVisibility(View.VISIBLE);
            view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
            // The row position is stored as the tag because the listener is shared logic that must
            // find its design in items.
            useBtn.setTag(Integer.valueOf(pos));
            useBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the same extras as the request-10 path in onActivityResult, then
                    // finishes this screen.
                    BookBundle bundle = new BookBundle(themeDesigns, coverItems);

                    int tag = (Integer) v.getTag();
                    BookData book = items.get(tag);

                    Intent intent = new Intent(GalriLioDesignSelectActivity.this, GalriLioOptionSelectActivity.class);
                    intent.putExtra("Product", productType);

                    intent.putExtra("CoverRange", coverRange);
                    intent.putExtra("Leather", leather);
                    intent.putExtra("default_leathercover", catalog.defaultLeatherCover);
                    intent.putExtra("default_copperplate", catalog.defaultCopperplate);
                    intent.putExtra("default_copperplate_position", catalog.defaultCopperplatePosition);
                    intent.putExtra("default_tooling", catalog.defaultTooling);

                    intent.putExtra("Design", book);
                    intent.putExtra("Category_URL", categoryUrl);
                    intent.putExtra("DesingList", bundle);

                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            });

            MiscUtils.tagAndFindView(pos, view.findViewById(R.id.btnThemeDetail), view, R.id.btnThemeDetail).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the view's tag as the row index into the current category's items.
                    int tag = (Integer) v.getTag();
                    BookData book = items.get(tag);

                    Intent intent = new Intent(GalriLioDesignSelectActivity.this, GalriLioDesignDetailViewActivity.class);
                    intent.putExtra("Product", productType);
                    intent.putExtra("Design", book);
                    // Request code 10 is the one onActivityResult handles, so accepting on the
                    // detail screen continues to the option screen.
                    startActivityForResult(intent, 10);
                    overridePendingTransition(0, 0);
                }
            });

            return view;
        }
    }
}
