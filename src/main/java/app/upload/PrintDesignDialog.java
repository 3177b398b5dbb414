/*
 * Lets the user pick a design, background or layout from a two-column grid of thumbnails loaded
 * through a shared Picasso instance, and leaves the pick in public fields for the caller. The
 * caller sets designType, sizeMode and items before the first show, because onCreate reads them
 * once. For layouts, items are split into groups by a number in their key, with one tab per group,
 * and selectCategory swaps the grid to one group. In that path a thumbnail tap stores the item's
 * key, title and designCode and sets confirmed before dismissing.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.velrovia.support.DesignItem;
import app.render.AppUtils;
import app.render.PageRenderer;

import java.util.ArrayList;

import fenralix.app.R;

public class PrintDesignDialog extends Dialog {

    public Context context;
    public RecyclerView thumbnailList;
    public LinearLayout categoryLayout, categoryContainer;
    public ArrayList<DesignItem> items = new ArrayList();
    /**
     * Used by ThumbnailAdapter for every thumbnail load; being static, it outlives any single
     * dialog instance.
     */
    public static com.squareup.picasso.Picasso imageRequestManager;
    /**
     * Starts false; the thumbnail tap handler set in selectCategory sets it to true just before
     * dismissing.
     */
    public boolean confirmed = false;
    /**
     * These three hold the tapped item's key, title and designCode; selectedUrl receives
     * designCode as it stands, not a URL built here.
     */
    public String selectedKey = "";
    public String selectedLabel = "";
    public String selectedUrl = "";
    /**
     * Read in onCreate and on every bind: "design" and "background" show the flat list with no
     * tabs, "layout" groups by category, and any other value builds tabs but still shows the flat
     * list.
     */
    public String designType = "";
    /**
     * "width" selects the first ratio in onBindViewHolder; any other value swaps numerator and
     * denominator.
     */
    public String sizeMode = "width";

    /**
     * groupedItems.get(n - 1) holds copies of the items whose category number is n; filled only in
     * onCreate's last branch.
     */
    public ArrayList<ArrayList<DesignItem>> groupedItems = new ArrayList();
    /**
     * Distinct category numbers in order of first appearance; one tab is inflated per entry.
     */
    public ArrayList<Integer> categoryNumbers = new ArrayList();

    /**
     * The stored context is used for the image loader, for inflating and for dp conversions in the
     * adapter and transformation.
     */
    public PrintDesignDialog(Context context) {
        super(context);
        ad.SharedImageLoader.getInstance();
        this.context = context;
    }

    public PrintDesignDialog() {
        super(null);
        ad.SharedImageLoader.getInstance();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android throws when a window feature is requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dlg_velrovia_design);
        // Tapping outside the card cancels the dialog, which dismisses it without touching
        // confirmed.
        setCanceledOnTouchOutside(true);

        ad.DisplayImageOptions.Builder optionsBuilder = new ad.DisplayImageOptions.Builder();
        optionsBuilder.loadingRes = R.drawable.stub;
        optionsBuilder.emptyRes = R.drawable.no_image_camera;
        optionsBuilder.failRes = R.drawable.no_image_camera;
        optionsBuilder.cacheInMemory = true;
        optionsBuilder.cacheOnDisk = true;
        optionsBuilder.considerExif = true;
        optionsBuilder.resetViewBeforeLoading = true;
        optionsBuilder.build();

        // Image loader built once, on a freshly cleared memory cache; every later showing of this
        // dialog reuses it, so its threads and cache are not built again.
        if (imageRequestManager == null) {
            com.squareup.picasso.LruCache memoryCache = new com.squareup.picasso.LruCache(context);
            // Evicts every entry from the new cache before the request manager below uses it.
            memoryCache.clear();
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            Context appContext = context.getApplicationContext();
            com.squareup.picasso.OkHttp3Downloader downloader = new com.squareup.picasso.OkHttp3Downloader(appContext);
            com.squareup.picasso.Picasso.RequestTransformer requestTransformer = com.squareup.picasso.Picasso.RequestTransformer.IDENTITY;
            imageRequestManager = new com.squareup.picasso.Picasso.Builder(appContext).downloader(downloader).memoryCache(memoryCache).requestTransformer(requestTransformer).build();
        }

        categoryLayout =  findViewById(R.id.layoutCategory);
        categoryContainer =  findViewById(R.id.layoutCategoryContainer);
        thumbnailList = findViewById(R.id.listItem);

        findViewById(R.id.btnClose).setOnClickListener(new DesignCloseListener(this));
        // Title and tab visibility follow designType; only the last branch parses category
        // numbers, so design and background keys need no category part.
        if (designType.equals("design")) {
            ((TextView) findViewById(R.id.txtTitle)).setText("디자인 변경");
            categoryLayout.setVisibility(View.GONE);
        }
        else if (designType.equals("background")) {
            ((TextView) findViewById(R.id.txtTitle)).setText("배경 변경");
            categoryLayout.setVisibility(View.GONE);
        }
        else {
            ((TextView) findViewById(R.id.txtTitle)).setText("레이아웃 변경");
            categoryLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < items.size(); i++) {
                // The fifth underscore-separated part of each key must be a positive integer; a
                // key with fewer parts throws ArrayIndexOutOfBoundsException and a non-number
                // throws NumberFormatException.
                int category = Integer.parseInt(items.get(i).key.split("_")[4]);
                if (!categoryNumbers.contains(category))
                    categoryNumbers.add(category);
                // Adds at most one group per item, so each new category number may be at most one
                // more than the groups made so far: category parts 1, 1, 2 give groups [[a, b],
                // [c]], while a first item in category 2 makes one group and then fails at get(1).
                if (groupedItems.size() < category) {
                    groupedItems.add(new ArrayList<>());
                }
                DesignItem item = items.get(i);
                // Copies the seven listed fields into a new DesignItem, so the grouped lists hold
                // their own objects rather than those in items.
                DesignItem newItem = new DesignItem();
                newItem.imageName = item.imageName;
                newItem.sizeKey = item.sizeKey;
                newItem.designCode = item.designCode;
                newItem.category = item.category;
                newItem.title = item.title;
                newItem.key = item.key;
                newItem.group = item.group;

                groupedItems.get(category - 1).add(newItem);

            }

            // Clears earlier tabs before one tab per category number is inflated.
            categoryContainer.removeAllViews();
            for (int i = 0; i < categoryNumbers.size(); i++) {
                View categoryLayout = getLayoutInflater().inflate(R.layout.item_category, categoryContainer, false);
                ((TextView) categoryLayout.findViewById(R.id.txtCategory)).setText(categoryNumbers.get(i) + "분할");
                // The tag is the tab's position; under the ordering rule above, position i also
                // indexes group i in groupedItems.
                categoryLayout.setTag(i);
                categoryLayout.setOnClickListener(new PrintDesignCategoryListener(this));
                categoryContainer.addView(categoryLayout);
            }
        }


        // Only exactly "layout" opens the first group; an empty items list leaves groupedItems
        // empty, and get(0) in selectCategory then throws.
        if (designType.equals("layout")) {
            selectCategory(0);
        }
        else {
            ThumbnailAdapter adapter = new ThumbnailAdapter(context, items);
            adapter.itemClickListener = new ItemConfirmListener(this);
            GridLayoutManager lm = new GridLayoutManager(context, 2);
            thumbnailList.setLayoutManager(lm);
            thumbnailList.setAdapter(adapter);
        }
    }

    public final void selectCategory(int index) {
        // Bolds and colors the chosen tab and shows its underline view; every other tab gets
        // normal weight, grey text and a hidden underline.
        for (int i = 0; i < categoryContainer.getChildCount(); i++) {
            View categoryLayout = categoryContainer.getChildAt(i);
            TextView txtCategory = categoryLayout.findViewById(R.id.txtCategory);

            if (i == index) {
                txtCategory.setTypeface(null, Typeface.BOLD);
                ((TextView) categoryLayout.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#FF5014"));
                categoryLayout.findViewById(R.id.layoutUnder).setVisibility(View.VISIBLE);
            } else {
                txtCategory.setTypeface(null, Typeface.NORMAL);
                ((TextView) categoryLayout.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#313431"));
                categoryLayout.findViewById(R.id.layoutUnder).setVisibility(View.GONE);
            }
        }
        // Replaces the items field with the group's list, so from here items, the adapter and the
        // tap handler below all refer to that group rather than the full list.
        items = groupedItems.get(index);
        ThumbnailAdapter adapter = new ThumbnailAdapter(context, items);
        adapter.itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the adapter position set in onBindViewHolder, which indexes the same
                // list because items was just replaced.
                int index = (int) v.getTag();
                selectedKey = items.get(index).key;
                selectedLabel = items.get(index).title;
                selectedUrl = items.get(index).designCode;
                confirmed = true;
                dismiss();

            }
        };
        GridLayoutManager lm = new GridLayoutManager(context, 2);
        thumbnailList.setLayoutManager(lm);
        thumbnailList.setAdapter(adapter);
    }
    /**
     * Scales each downloaded bitmap to 150 dp wide, keeping its aspect ratio and without
     * filtering: with a target of 450 px, a 900 x 600 bitmap becomes 450 x 300.
     */
    public com.squareup.picasso.Transformation transformation = new com.squareup.picasso.Transformation() {
        @Override
        public Bitmap transform(Bitmap bm) {

            int desiredWidth = PageRenderer.dpToPx(context, 150);
            int desiredHeight = (int) (((float) desiredWidth / bm.getWidth()) * bm.getHeight());
            Bitmap result = Bitmap.createScaledBitmap(bm,
                    desiredWidth, desiredHeight, false);
            // createScaledBitmap can return the input itself when the size already matches, so the
            // input is recycled only when a new bitmap was made, as Picasso expects of a
            // transformation that returns a new bitmap.
            if (result != bm) {
                bm.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "transformation desiredWidth";
        }
    };
    /**
     * Binds DesignItem entries to cells holding one thumbnail; taps go to the listener the dialog
     * assigns, with the cell position as the view tag.
     */
    public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailHolder>
    {
        public ArrayList<DesignItem> items;
        public Context context;
        public View.OnClickListener itemClickListener;

        public ThumbnailAdapter(Context context, ArrayList<DesignItem> items) {
            this.context = context;
            this.items = items;

        }

        @Override
        public ThumbnailAdapter.ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ThumbnailHolder(LayoutInflater.from(context).inflate(R.layout.item_design_change, parent, false));
        }

        @Override
        public void onBindViewHolder(ThumbnailAdapter.ThumbnailHolder holder, int position) {
            String url;
            DesignItem item = items.get(position);

            // The cast needs the container's parent in item_design_change to be a LinearLayout;
            // width is fixed at 150 dp and height follows designType and sizeMode.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.container.getLayoutParams();
            params.width = AppUtils.dipToPx(PrintDesignDialog.this.context, 150);
            if (designType.equals("design")) {
                AppUtils.getServerUrl(PrintDesignDialog.this.context);
                url = "https://app100.example//download/velrovia_s2/preview/";
                // Integer math multiplies before dividing: a 450 px width gives 450 * 565 / 800 =
                // 317 in width mode and 450 * 800 / 565 = 637 otherwise.
                if (sizeMode.equals("width"))
                    params.height = params.width * 565 / 800;
                else
                    params.height = params.width * 800 / 565;
            }
            else if (designType.equals("background")) {
                AppUtils.getServerUrl(PrintDesignDialog.this.context);
                url = "https://app100.example//download/velrovia_s2/background/";
                // For a 450 px width: 450 * 410 / 581 = 317 in width mode, and 450 * 581 / 410 =
                // 637 otherwise.
                if (sizeMode.equals("width"))
                    params.height = params.width * 410 / 581;
                else
                    params.height = params.width * 581 / 410;
            }
            else {
                AppUtils.getServerUrl(PrintDesignDialog.this.context);
                url = "https://app100.example//download/velrovia_s2/layout/";
                // For a 450 px width: 450 * 105 / 150 = 315 in width mode, and 450 * 150 / 105 =
                // 642 otherwise.
                if (sizeMode.equals("width"))
                    params.height = params.width * 105 / 150;
                else
                    params.height = params.width * 150 / 105;
            }

            holder.container.setLayoutParams(params);

            // The image name is appended to the base chosen above; the shared transformation
            // scales the result and no completion callback is passed.
            com.squareup.picasso.RequestCreator ir = imageRequestManager.load(url + item.imageName);
            ir.transform(transformation);
            ir.into(holder.thumbnail, null);
            // The tap handler set in selectCategory reads this position to index items.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(itemClickListener);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ThumbnailHolder extends RecyclerView.ViewHolder
        {
            public ImageView thumbnail;
            public RelativeLayout container;
            /**
             * Looks up the image view and the container that onBindViewHolder resizes.
             */
            public ThumbnailHolder(View v) {
                super(v);
                thumbnail = v.findViewById(R.id.imageThumb);
                container = v.findViewById(R.id.layoutContainer);

            }
        }
    }

}
