/*
 * Shows a screen for choosing a tin-case sticker design. onCreate wires the back and information
 * buttons and an empty vertical RecyclerView, then starts DataLoadTask. That task shows a blocking
 * loading dialog and fills designs, categories and productList from AllDesignLoader off the UI
 * thread. When designs arrive, onPostExecute posts a refresh runnable to the UI thread; otherwise
 * it shows a network toast. refreshDesigns rebuilds the category tab strip and copies the matching
 * designs into filteredDesigns, with selectedCategory keeping the chosen tab between calls.
 */
package fenralix.app.sticker.tincase;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

import loader.AllDesignLoader;

import app.model.ItemDetail;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;
import fenralix.app.sticker.StickerProject;

import app.render.AppUtils;
import app.render.PageRenderer;

import app.galrilio.ui.BookInfo;

import app.upload.LoadingDialog;

public class StickerTincaseDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener {

    /**
     * designs holds the full loader result and is replaced wholesale by DataLoadTask;
     * filteredDesigns receives copies of the designs that pass the current category filter.
     */
    public ArrayList<BookData> designs = new ArrayList<BookData>();
    public ArrayList<BookData> filteredDesigns = new ArrayList<BookData>();
    /**
     * When this list is empty after loading, refreshDesigns hides the tab strip and skips
     * filtering entirely.
     */
    public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();

    /**
     * Created in onCreate before loading starts, so doInBackground can write maxCount into it.
     */
    public StickerProject stickerInfo;
    public int productType;
    /**
     * Holds a category id; the value "all" disables filtering, and any other value is compared
     * against each design's fontColorName.
     */
    public String selectedCategory = "";
    public ArrayList<ItemDetail> productList= new ArrayList();
    public DesignAdapter adapter;
    /**
     * Scales each loaded thumbnail to half the screen width, less 20 dp, keeping the aspect ratio.
     * For example, on a 1080 px screen at 3x density: 20 dp is 60 px, so desiredWidth = (1080 -
     * 60) / 2 = 510, and a 1020x1500 source becomes 510x750.
     */
    public ImageTransformation widthTransformation = new ImageTransformation() {

        @Override
        public Bitmap transform(Bitmap source) {
            Display display = getWindowManager().getDefaultDisplay();
    		Point size = new Point();
    		display.getSize(size);
            int desiredWidth = (int)((size.x - PageRenderer.dpToPx(StickerTincaseDesignSelectActivity.this, 20.0f))/2.0f);

            // The height follows the same ratio as the width; passing false turns off bitmap
            // filtering while scaling.
            Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, (int)(source.getHeight() * (desiredWidth / (float)source.getWidth())), false);
            // Only a newly created bitmap allows the source to be recycled; recycling when they
            // are the same object would return a dead bitmap.
            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }

            return result;
        }

        @Override
        public String getKey() {
            // A constant key, so it does not vary with the width computed on a given screen.
            return "transformation desiredWidth";
        }
    };

    /**
     * Static and takes the activity explicitly; it touches views, so it must run on the UI thread.
     * It has two modes: with no categories it copies every design, and otherwise it rebuilds the
     * tabs and then filters.
     */
    public static void refreshDesigns(StickerTincaseDesignSelectActivity cont) {
        // No categories: the tab strip is hidden and each design is copied into filteredDesigns in
        // order.
        if (cont.categories.size() == 0) {
            cont.findViewById(R.id.layoutCategory).setVisibility(View.GONE);
            for(int index = 0; index < cont.designs.size(); index ++) {
                // Each entry gets a new BookData and new BookAttribute objects. The field values
                // themselves are assigned by reference, not cloned.
                BookData data = new BookData();
                data.version = cont.designs.get(index).version;
                data.thumbnail = cont.designs.get(index).thumbnail;
                data.pageCount = cont.designs.get(index).pageCount;
                data.scale = cont.designs.get(index).scale;
                data.fontFace = cont.designs.get(index).fontFace;
                data.fontStyle = cont.designs.get(index).fontStyle;
                data.coverType = cont.designs.get(index).coverType;
                data.sizeName = cont.designs.get(index).sizeName;
                data.backgroundFile = cont.designs.get(index).backgroundFile;
                data.fontColorName = cont.designs.get(index).fontColorName;
                data.layout = cont.designs.get(index).layout;
                data.sizeName = cont.designs.get(index).sizeName;
                data.sizeName = cont.designs.get(index).sizeName;
                // Requires every source design to have a non-null coverItems list; this branch has
                // no try, so a failure here propagates to the caller.
                for(int i = 0; i < cont.designs.get(index).coverItems.size(); i++ ) {
                    BookData.BookAttribute attr = new BookData.BookAttribute();
                    attr.attrType = cont.designs.get(index).coverItems.get(i).attrType;
                    attr.attrName = cont.designs.get(index).coverItems.get(i).attrName;
                    attr.attrImage = cont.designs.get(index).coverItems.get(i).attrImage;
                    data.coverItems.add(attr);
                }
                cont.filteredDesigns.add(data);
            }
        } else {
            // Covers both tab building and filtering. On any exception the trace is printed and
            // filteredDesigns keeps whatever was added before the failure.
            try {
                LayoutInflater layoutInflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout layoutCategory = cont.findViewById(R.id.layoutCategory);
                layoutCategory.removeAllViews();
                for (int index = 0; index < cont.categories.size(); index++) {

                    // An empty selection, such as when the intent gave no category, falls back to
                    // the first category's id.
                    if (index == 0 && cont.selectedCategory.isEmpty()) {
                        cont.selectedCategory = cont.categories.get(index).id;
                    }

                    View layoutView = layoutInflater.inflate(R.layout.item_category_sticker_tincase, layoutCategory, false);
                    if (layoutView != null) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)((RelativeLayout)layoutView.findViewById(R.id.layoutItem)).getLayoutParams();
                        // The tabs share the screen width equally by integer division. For
                        // example, 1080 px across 4 categories gives 270 each; 1000 px across 3
                        // gives 333 each, leaving 1 px unused.
                        layoutParams.width = AppUtils.getScreenWidth(cont) / cont.categories.size();
                        layoutView.findViewById(R.id.layoutItem).setLayoutParams(layoutParams);

                        ((TextView) layoutView.findViewById(R.id.txtCategory))
                                .setText(cont.categories.get(index).title);

                        // The selected tab gets bold, dark text and a visible underline; every
                        // other tab gets normal grey text with the underline hidden.
                        if (cont.selectedCategory.equals(cont.categories.get(index).id)) {
                            ((TextView) layoutView.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.BOLD);
                            ((TextView) layoutView.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#222450"));
                            layoutView.findViewById(R.id.layoutUnder).setVisibility(View.VISIBLE);
                        } else {
                            ((TextView) layoutView.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
                            ((TextView) layoutView.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#797979"));
                            layoutView.findViewById(R.id.layoutUnder).setVisibility(View.GONE);
                        }

                        // The category id is stored as the tag on the label, the same view that
                        // receives the tab click listener.
                        layoutView.findViewById(R.id.txtCategory).setTag(cont.categories.get(index).id);
                        layoutView.findViewById(R.id.txtCategory).setOnClickListener(new DesignTagClickListener(cont));

                        layoutCategory.addView(layoutView);
                    }
                }

                // Clearing first means each call rebuilds the list from scratch instead of adding
                // to earlier results.
                cont.filteredDesigns.clear();
                // The "all" category keeps every design, copied the same way as in the no-category
                // branch.
                if (cont.selectedCategory.equals("all")) {
                    for (int index = 0; index < cont.designs.size(); index++) {
                        BookData data = new BookData();
                        data.version = cont.designs.get(index).version;
                        data.thumbnail = cont.designs.get(index).thumbnail;
                        data.pageCount = cont.designs.get(index).pageCount;
                        data.scale = cont.designs.get(index).scale;
                        data.fontFace = cont.designs.get(index).fontFace;
                        data.fontStyle = cont.designs.get(index).fontStyle;
                        data.coverType = cont.designs.get(index).coverType;
                        data.sizeName = cont.designs.get(index).sizeName;
                        data.backgroundFile = cont.designs.get(index).backgroundFile;
                        data.fontColorName = cont.designs.get(index).fontColorName;
                        data.layout = cont.designs.get(index).layout;
                        data.sizeName = cont.designs.get(index).sizeName;
                        data.sizeName = cont.designs.get(index).sizeName;
                        data.coverType = cont.designs.get(index).coverType;
                        for(int i = 0; i < cont.designs.get(index).coverItems.size(); i++ ) {
                            BookData.BookAttribute attr = new BookData.BookAttribute();
                            attr.attrType = cont.designs.get(index).coverItems.get(i).attrType;
                            attr.attrName = cont.designs.get(index).coverItems.get(i).attrName;
                            attr.attrImage = cont.designs.get(index).coverItems.get(i).attrImage;
                            data.coverItems.add(attr);
                        }
                        cont.filteredDesigns.add(data);
                    }
                } else {
                    for (int index = 0; index < cont.designs.size(); index++) {
                        // A design with a null fontColorName throws here. The catch below absorbs
                        // it, and filtering stops at that design.
                        if (cont.designs.get(index).fontColorName.equals(cont.selectedCategory)) {
                            BookData data = new BookData();
                            data.version = cont.designs.get(index).version;
                            data.thumbnail = cont.designs.get(index).thumbnail;
                            data.pageCount = cont.designs.get(index).pageCount;
                            data.scale = cont.designs.get(index).scale;
                            data.fontFace = cont.designs.get(index).fontFace;
                            data.fontStyle = cont.designs.get(index).fontStyle;
                            data.coverType = cont.designs.get(index).coverType;
                            data.sizeName = cont.designs.get(index).sizeName;
                            data.backgroundFile = cont.designs.get(index).backgroundFile;
                            data.fontColorName = cont.designs.get(index).fontColorName;
                            data.layout = cont.designs.get(index).layout;
                            data.sizeName = cont.designs.get(index).sizeName;
                            data.sizeName = cont.designs.get(index).sizeName;

                            for(int i = 0; i < cont.designs.get(index).coverItems.size(); i++ ) {
                                BookData.BookAttribute attr = new BookData.BookAttribute();
                                attr.attrType = cont.designs.get(index).coverItems.get(i).attrType;
                                attr.attrName = cont.designs.get(index).coverItems.get(i).attrName;
                                attr.attrImage = cont.designs.get(index).coverItems.get(i).attrImage;
                                data.coverItems.add(attr);
                            }

                            cont.filteredDesigns.add(data);
                        }
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tincase_design_select);

        // When the intent has no "Product" extra, the product type defaults to 9 and is also
        // copied into stickerInfo.mode.
        productType = getIntent().getIntExtra("Product", 9);
        // Without the extra it is empty, and refreshDesigns then selects the first category.
        selectedCategory = getIntent().getStringExtra("selcategorycode");
        if (selectedCategory == null) selectedCategory = "";
        LinearLayout layoutCategory = this
                .findViewById(R.id.layoutCategory);

        stickerInfo = new StickerProject();
        stickerInfo.mode = productType;
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnInformation).setOnClickListener(this);
        // The adapter is attached empty; rows appear only after loading finishes and the adapter
        // is notified.
        adapter = new DesignAdapter();

        RecyclerView listDesign = findViewById(R.id.listDesign);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listDesign.setLayoutManager(layoutManager);
        listDesign.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Started last, after stickerInfo, the adapter and the list exist, because the task's
        // callbacks use all three.
        new DataLoadTask().execute();
    }

    @Override
    public void onClick(View v) {
        // Only btnBack and btnInformation register this listener, so other ids fall through the
        // switch.
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnInformation:
                // Opens the in-app web view, passing the page title and a fixed
                // product-information page address as the "TITLE" and "URL" extras.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("TITLE", "상품안내");
                AppUtils.getServerUrl(this);
                intent.putExtra("URL", "https://app100.printshop.example//service/menu/main/detail/detail_tincase.asp");
                startActivity(intent);
                break;
        }
    }
    /**
     * Runs in AsyncTask order: onPreExecute on the UI thread shows the dialog, doInBackground
     * loads, and onPostExecute on the UI thread reports the result.
     */
    public class DataLoadTask extends AsyncTask<Void, Void, Void> {
        public final StickerTincaseDesignSelectActivity activity = StickerTincaseDesignSelectActivity.this;

        public LoadingDialog progressDialog;

        // 작업을 시작하기전에 호출됩니다.
        // 대게 프로그레스바와 같이 작업 진행상황을 표시하는데 사용됩니다.
        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(StickerTincaseDesignSelectActivity.this);
            // A non-cancelable dialog keeps the user on the loading state until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // The loader's fields are read right after construction, on the background thread.
            AllDesignLoader bookLoader = new AllDesignLoader(productType, StickerTincaseDesignSelectActivity.this);
            // These assignments replace the activity's lists from the worker thread; onPostExecute
            // reads them afterwards on the UI thread.
            designs = bookLoader.designs;
            categories = bookLoader.categories;
            productList = bookLoader.productList;
            // Only the first product's sortOrder is read; with an empty productList (a failed or
            // empty load) maxCount keeps its value, and onPostExecute reports the failure.
            if (productList.size() > 0)
                stickerInfo.maxCount = productList.get(0).sortOrder;

            return null;
        }

        // 작업을 끝마치고 호출됩니다..
        @Override
        public void onPostExecute(Void result) {
            if (isCancelled())
                return;

            progressDialog.dismiss();

            // A null or empty designs list counts as a failed load, whatever categories or
            // productList contain.
            Boolean result2 = true;
            if(designs == null || designs.size() == 0) {
                result2 = false;
            }
            if (result2 == false) {
                Toast.makeText(StickerTincaseDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
            }
            else {
                // onPostExecute already runs on the UI thread, so runOnUiThread executes this
                // runnable immediately instead of queuing it.
                runOnUiThread(new fenralix.app.sticker.tincase.AdapterRefreshTask(this));
            }
        }

        /**
         * Runs refreshDesigns before notifyDataSetChanged, so the adapter is notified only after
         * filteredDesigns has been rebuilt.
         */
        private class AdapterRefreshTask implements Runnable {
            @Override
            public void run() {
                refreshDesigns(StickerTincaseDesignSelectActivity.this);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds one row per entry of its own designs list; each row shows the design's fontFace as
     * its title, a cover preview and a selection button.
     */
    public class DesignAdapter extends RecyclerView.Adapter {
        public final StickerTincaseDesignSelectActivity activity = StickerTincaseDesignSelectActivity.this;

        /**
         * A separate list from the activity's designs and filteredDesigns; getItemCount and
         * onBindViewHolder read only this one.
         */
        public ArrayList<BookData> designs = new ArrayList<BookData>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            DesignViewHolder holder = new DesignViewHolder(LayoutInflater.from(StickerTincaseDesignSelectActivity.this).inflate(R.layout.item_sticker_tincase_design, viewGroup, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder abstractViewHolder, int i) {

            DesignViewHolder holder = (DesignViewHolder)abstractViewHolder;
            // The adapter position indexes straight into the adapter's own list.
            BookData themeData = designs.get(i);
            holder.title.setText(themeData.fontFace);
            holder.imageCount.setVisibility(View.GONE);
            holder.themeDetailButton.setVisibility(View.GONE);

            themeData.fontStyle.split("_");

            ArrayList<BookData.BookAttribute> coverAttrs = themeData.coverItems;
            // With no cover items, a fresh empty attribute is used, so coverFilename is whatever a
            // new BookAttribute holds for attrImage.
            BookData.BookAttribute coverAttr = new BookData.BookAttribute();
            if(coverAttrs != null && coverAttrs.size() > 0) {
                coverAttr = themeData.coverItems.get(0);
            }
            String coverFilename = coverAttr.attrImage;
            AppUtils.getServerUrl(StickerTincaseDesignSelectActivity.this);
            // The preview address is a fixed preview folder followed by the first cover item's
            // image file name.
            String coverFile = "https://app100.printshop.example//download/tincase_s1/preview/" + coverFilename;
            ImageRequest request = ImageLoader.getInstance().load(coverFile);
            request.transform(widthTransformation);
            ImageView imageView = holder.themeImage;
            RelativeLayout layoutBorder = holder.borderLayout;
            // The width transformation runs before the image is set, and the callback receives
            // both the image view and its border layout.
            request.into(holder.themeImage, new ThumbLoadCallback(this, imageView, layoutBorder));

            // The row position is stored in the button's tag, which is how the shared click
            // listener can tell which design was tapped.
            holder.themeButton.setTag(i);
            holder.themeButton.setOnClickListener(new DesignItemClickListener(this));

            int BLACK = getResources().getColor(R.color.primary_black);
            holder.themeButton.setBackgroundColor(BLACK);

            ViewGroup.LayoutParams btnlayoutParams;
            btnlayoutParams = holder.themeButton.getLayoutParams();

            ViewGroup.LayoutParams marginLeftlayoutParam = holder.marginLeftLayout.getLayoutParams();
            ViewGroup.LayoutParams marginRightlayoutParam = holder.marginRightLayout.getLayoutParams();

            // The row's own layout params are fetched here so its height can be fixed at 450 dp
            // further down.
            ViewGroup.LayoutParams mainlayoutParam = holder.itemView.getLayoutParams();

            // The row is split 10% / 80% / 10% of the screen width. At 1080 px that gives 108, 864
            // and 108 px; the int casts truncate any fraction.
            marginLeftlayoutParam.width = (int)((AppUtils.getScreenWidth(StickerTincaseDesignSelectActivity.this)*0.1));
            marginRightlayoutParam.width = (int)((AppUtils.getScreenWidth(StickerTincaseDesignSelectActivity.this)*0.1));
            btnlayoutParams.width = (int)((AppUtils.getScreenWidth(StickerTincaseDesignSelectActivity.this)*0.8));

            holder.marginLeftLayout.setLayoutParams(marginLeftlayoutParam);
            holder.marginRightLayout.setLayoutParams(marginRightlayoutParam);
            holder.themeButton.setLayoutParams(btnlayoutParams);

            //최종썸네일 크기 고려
            mainlayoutParam.height= AppUtils.dipToPx(StickerTincaseDesignSelectActivity.this, 450.0f);
            holder.itemView.setLayoutParams(mainlayoutParam);
        }

        @Override
        public int getItemCount() {
            return designs.size();
        }

        /**
         * Each view is looked up once when the row is inflated, so rebinding a recycled row does
         * not call findViewById again.
         */
        public class DesignViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public TextView imageCount;
            public ImageView themeImage;
            public Button themeButton;
            public Button themeDetailButton;
            public RelativeLayout borderLayout;

            public LinearLayout marginLeftLayout;
            public LinearLayout marginRightLayout;



            public DesignViewHolder(View itemView) {
                super(itemView);

                this.title = itemView.findViewById(R.id.txtTitle);
                this.imageCount = itemView.findViewById(R.id.txtImgCnt);
                this.themeImage = itemView.findViewById(R.id.imgTheme);
                this.themeButton = itemView.findViewById(R.id.btnTheme);
                this.themeDetailButton = itemView.findViewById(R.id.btnThemeDetail);
                // These casts require the row layout to use LinearLayout for both margin ids; any
                // other view type would throw a ClassCastException.
                this.marginLeftLayout =  ((LinearLayout)itemView.findViewById(R.id.layoutMarginLeftbigprint));
                this.marginRightLayout =  ((LinearLayout)itemView.findViewById(R.id.layoutMarginRightbigprint));
                this.borderLayout = itemView.findViewById(R.id.layoutBorder);
            }
        }
    }
}
