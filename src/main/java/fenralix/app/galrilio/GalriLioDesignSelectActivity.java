/*
 * Shows the book designs for one product, grouped by category, and passes the chosen design to the
 * option selection screen. On resume, if nothing is loaded yet, a handler waits until the display
 * reports a width and then starts a background task. That task fills the shared design, category,
 * cover and leather fields from a BookCatalogLoader and groups the designs per category. Back on
 * the UI thread, the task swaps in the grouped lists and refreshes the adapter, or shows a network
 * toast if nothing came back. Each row either sends its design straight to the option screen or
 * opens a detail screen, whose result onActivityResult forwards to the same option screen.
 */
package fenralix.app.galrilio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.galrilio.ui.BookBundle;
import app.galrilio.ui.BookInfo;
import app.galrilio.ui.PageItem;
import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.LoadingDialog;

import app.model.ContentInfo;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class GalriLioDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener {

    /**
     * Product id from the launching intent, defaulting to 1; it filters designs by paper size and
     * is passed to every screen started from here.
     */
    public int productId;
    public LinearLayout categoryLayout;
    /**
     * Index into both designsByCategory and themeCategories, choosing which category's designs the
     * list shows.
     */
    public int categoryIndex = 0;

    /**
     * Assigned only after a successful load, so onResume treats an empty list as not yet loaded
     * and starts another load.
     */
    public ArrayList<BookData> designList = new ArrayList<>();

    /**
     * The loader's filtered designs, which are grouped into designsByCategory; catalogDesigns
     * holds the loader's full book list, which is bundled with themeOptions for the next screen.
     */
    public ArrayList<BookData> designs = new ArrayList<>();
    public ArrayList<BookData> catalogDesigns = new ArrayList<>();
    public ArrayList<BookInfo> themeCategories = new ArrayList<>();
    /**
     * One design list per category, in the same order as themeCategories.
     */
    public ArrayList<ArrayList<BookData>> designsByCategory = new ArrayList<>();
    public ArrayList<PageItem> themeOptions = new ArrayList<>();
    public ArrayList<BookElement> coverRanges = new ArrayList<>();

    public ListView listView;
    public DesignAdapter themeAdapter;

    public DesignCatalog leather = new DesignCatalog();
    public ContentInfo priceSettings = new ContentInfo();

    // Waits until the display width is known before loading the designs
    public Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A width of 0 means the display is not ready, so the message is re-posted every 100
            // ms; removeMessages drops any other queued retries so that one poll chain starts one
            // task.
            if (getWindowManager().getDefaultDisplay().getWidth() > 0) {
                removeMessages(0);
                new LoadTask().execute();
            } else {
                sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    public Transformation bitmapTransform = new Transformation() {

        @Override public Bitmap transform(Bitmap sourceBitmap) {
            // Target width is the display width minus 20dp, and the height keeps the aspect ratio;
            // for example, 1080 px minus 60 px (20dp at density 3) gives 1020, and a 500x750
            // source becomes 1020x1530.
            int desiredWidth = getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(GalriLioDesignSelectActivity.this, 20.0F);

            Bitmap result = Bitmap.createScaledBitmap(sourceBitmap,
                    desiredWidth,
                    (int) ((float) desiredWidth / sourceBitmap.getWidth() * sourceBitmap.getHeight()),
                    false);

            // Picasso's transformation contract requires recycling the source when a new bitmap is
            // returned, but recycling the returned bitmap itself would break it.
            if (result != sourceBitmap) {
                // Same bitmap is returned if sizes are the same
                sourceBitmap.recycle();
            }

            return result;
        }

        // Picasso uses this string as part of the cache key for the transformed image; it is a
        // constant and does not include the width.
        @Override public String key() {
            return "transformation desiredWidth";
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_theme_main);

        TextView textView = findViewById(R.id.txtDetailTitle);
        textView.setText("디자인선택");

        Button leatherButton = findViewById(R.id.btn_setting);
        leatherButton.setVisibility(View.GONE);

        Button nextButton = findViewById(R.id.btnNext);
        nextButton.setVisibility(View.GONE);

        findViewById(R.id.btnInformation).setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        productId = intent.getIntExtra("Product", 1);
        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        nextButton = findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);

        findViewById(R.id.btnInformation).setOnClickListener(this);


        categoryLayout = findViewById(R.id.layoutCategory);

        // The list is attached with an empty adapter; rows appear only after the load task swaps
        // in designsByCategory and notifies the adapter.
        AppUtils.getServerUrl(this);

        // Used as the page for the information button and passed on to the option screen.
        categoryUrl = "https://app100.example//service/menu/detail_galrilio_v2.asp";

        listView = findViewById(R.id.layoutList);
        themeAdapter = new DesignAdapter();
        listView.setAdapter(themeAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads when either the design list or the category list is empty, which also retries
        // after a failed load.
        if (designList.size() == 0 || themeCategories.size() == 0)
            loadHandler.sendEmptyMessage(0);
    }

    public String categoryUrl;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (resultCode == RESULT_OK) {
            // Request code 10 is the code used when a row's detail button opens the detail screen.
            if (requestCode == 10) {
                BookData design = (BookData) intent.getSerializableExtra("Design");
                BookBundle bookDesignBundle = new BookBundle(catalogDesigns, themeOptions);

                Intent intent2 = new Intent(this, GalriLioOptionSelectActivity.class);
                intent2.putExtra("Product", productId);
                intent2.putExtra("Design", design);
                intent2.putExtra("CoverRange", coverRanges);
                intent2.putExtra("Leather", leather);
                intent2.putExtra("Category_URL", categoryUrl);
                // Uses the same extras as the row's select button, so the option screen receives
                // the same data on either path.
                intent2.putExtra("DesingList", bookDesignBundle);
                startActivity(intent2);
                // Finishing removes this screen, so going back from the option screen does not
                // return here.
                finish();
                overridePendingTransition(0, 0);
            }
        }

    }

    public class LoadTask extends AsyncTask {
        public final GalriLioDesignSelectActivity activity = GalriLioDesignSelectActivity.this;

        public LoadingDialog progressDialog;

        public ArrayList<ArrayList<BookData>> loadedByCategory = new ArrayList<>();

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(GalriLioDesignSelectActivity.this);
            // The dialog cannot be cancelled, which blocks interaction until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Object doInBackground(Object... params) {
            // The loader is built inside doInBackground so its work runs off the UI thread; its
            // results are then copied into the activity's shared fields.
            BookCatalogLoader dataLoader = new BookCatalogLoader(GalriLioDesignSelectActivity.this, productId);
            designs = dataLoader.filteredBooks;
            catalogDesigns = dataLoader.books;
            themeOptions = dataLoader.coverCrops;
            // Built in a separate list so repeated loads do not append stale lists; it replaces
            // designsByCategory on the UI thread. Afterwards index i of designsByCategory always
            // matches index i of themeCategories, which categoryIndex relies on.
            loadedByCategory.clear();
            themeCategories = dataLoader.categories;
            for (BookInfo themeKind : themeCategories) {
                ArrayList<BookData> designs = new ArrayList<>();
                for (BookData design : GalriLioDesignSelectActivity.this.designs) {
                    // A design joins a category only when its fontColorName equals the category's
                    // title and its frontImage contains this product's paper size code; a design
                    // that matches no category appears in no list.
                    if (themeKind.title.equals(design.fontColorName)) {
                        if (design.frontImage.contains(PageRenderer.paperSizeCode(productId))) {
                            designs.add(design);
                        }
                    }
                }
                loadedByCategory.add(designs);
            }

            coverRanges = dataLoader.coverRanges;
            leather = dataLoader.leatherCover;
            priceSettings = dataLoader.hbEvent;

            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            if (isCancelled() == false) {
                progressDialog.dismiss();
                // The grouped lists are swapped in on the UI thread before notifying, so the
                // adapter never reads a half-built list.
                designsByCategory = loadedByCategory;
                themeAdapter.notifyDataSetChanged();
                Boolean isSucceed = true;

                // Success needs both a non-empty design list and a non-empty category list.
                if (designs == null || designs.size() == 0) {
                    isSucceed = false;
                }

                if (themeCategories == null || themeCategories.size() == 0) {
                    isSucceed = false;
                }

                if (isSucceed) {
                    // Marks the screen as loaded, so later onResume calls skip reloading.
                    designList = designs;
                    runOnUiThread(new DesignSelectRefresher(this));
                } else {
                    // designList stays empty here, so the next onResume starts the load again.
                    Toast.makeText(GalriLioDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();

                }
            }
        }

    }

    public class DesignAdapter extends BaseAdapter {
        public ArrayList<BookData> designs = new ArrayList<>();
        public LayoutInflater inflater;

        public DesignAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Before the first load designsByCategory is empty, so the count comes from the
            // adapter's own initially empty list and is 0.
            if (designsByCategory.size() != 0)
                designs = designsByCategory.get(categoryIndex);
            return designs.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.photobook_theme_main_item, null);
            }

            // Refreshes the adapter's designs reference, because both click listeners read it at
            // click time to look up the tapped position.
            designs = designsByCategory.get(categoryIndex);
            BookData design = designs.get(position);

            TextView txtView = view.findViewById(R.id.txtTitle);


            txtView.setText(design.fontFace);

            txtView = view.findViewById(R.id.txtImgCnt);
            txtView.setText(design.backgroundFile);

            view.findViewById(R.id.theme_delete).setVisibility(View.GONE);

            // The thumbnail is scaled by bitmapTransform to nearly the full display width.
            String thumbPath = design.thumbnail;
            RequestCreator imageRequest = Picasso.get().load(thumbPath);
            imageRequest.transform(bitmapTransform);
            ImageView imageView = view.findViewById(R.id.imgTheme);
            imageRequest.into(imageView, null);


            Button button = view.findViewById(R.id.btnTheme);
            button.setText("선택하기");
            button.setVisibility(View.VISIBLE);
            button.setTextColor(Color.WHITE);

            view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);

            // The position is stored in the tag on every bind, so a recycled row's button resolves
            // to the row it currently shows.
            button.setTag(position);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookBundle designBundle = new BookBundle(catalogDesigns, themeOptions);
                    // Reads the position from the tag and looks the design up in the current
                    // category list.
                    int position = (Integer) v.getTag();
                    BookData selectedDesign = designs.get(position);

                    Intent intent = new Intent(GalriLioDesignSelectActivity.this, GalriLioOptionSelectActivity.class);
                    intent.putExtra("Product", productId);
                    intent.putExtra("CoverRange", coverRanges);
                    intent.putExtra("Leather", leather);
                    intent.putExtra("Design", selectedDesign);
                    intent.putExtra("Category_URL", categoryUrl);
                    intent.putExtra("DesingList", designBundle);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            });

            // The detail screen is started for result with code 10; onActivityResult then forwards
            // the returned design to the option screen.
            ViewUtils.tagAndFindView(position, view.findViewById(R.id.btnThemeDetail), view, R.id.btnThemeDetail).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int pos = (Integer) view.getTag();

                    BookData design = designs.get(pos);
                    Intent intent = new Intent(GalriLioDesignSelectActivity.this, GalriLioDesignDetailViewActivity.class);
                    intent.putExtra("Product", productId);
                    intent.putExtra("Design", design);
                    startActivityForResult(intent, 10);
                    overridePendingTransition(0, 0);
                }
            });

            return view;
        }

    }

    @Override
    public void onBackPressed() {
        // Finishes without a transition animation, matching the other screen changes here.
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Handles only the back and information button ids; clicks from any other view do nothing.
     */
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

}
