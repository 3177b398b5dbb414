/*
 * Shows a vertical list of diagonal wooden frame designs under a row of size tabs. onCreate reads
 * the "size" extra, loads the designs at once, then starts LoadDesignsTask, which loads the
 * categories on a background thread. When they arrive, it picks the tab whose id matches the
 * requested size and calls showCategories. showCategories rebuilds the tab row and attaches a new
 * DesignAdapter. The adapter reads designs, categories and selectedIndex from the activity, so the
 * preview image on every row depends on the selected tab.
 */
package fenralix.app.diagonal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.CartAndText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download2.CategoryClickListener;
import app.download2.ProductCatalog;
import app.render.AppUtils;
import app.render.PageRenderer;

import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookData.BookAttribute;
import app.galrilio.ui.BookInfo;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

public class DiagonalFrameDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * Used as the starting index of the tab loop in showCategories.
     */
    public static final int UNSET = 0;
    /**
     * One list row per entry. Filled in onCreate before any adapter exists.
     */
    public ArrayList<BookData> designs = new ArrayList<>();
    /**
     * Empty until LoadDesignsTask replaces it on the background thread. onBindViewHolder indexes
     * it with selectedIndex, so the adapter is only attached once this list is known to be
     * non-empty.
     */
    public ArrayList<BookInfo> categories = new ArrayList<>();
    public DesignAdapter adapter = null;
    /**
     * Index into categories of the highlighted tab. It also chooses the preview folder prefix in
     * onBindViewHolder, and stays 0 when no category matches paperSize.
     */
    public int selectedIndex = 0;
    public LinearLayout categoryLayout;
    /**
     * Overwritten in onCreate by the "size" extra, which is null when the intent lacks it;
     * onPostExecute treats null or empty as no preference.
     */
    public String paperSize = "A1";

    /**
     * Resizes each loaded preview so its height becomes 280dp while keeping its aspect ratio,
     * matching the fixed image height set in onBindViewHolder.
     */
    public ImageTransformation thumbnailTransform = new ImageTransformation() {
        @Override
        public Bitmap transform(final Bitmap bitmap) {
            final int desiredWidth = PageRenderer.dpToPx(DiagonalFrameDesignSelectActivity.this, 280);
            // Example: at 3x density 280dp is 840px, so a 1200x900 bitmap becomes
            // (840/900·1200)=1120 by 840.
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, (int) (((float) desiredWidth / (float) bitmap.getHeight()) * bitmap.getWidth()), desiredWidth, false);
            // createScaledBitmap can return the same instance when no resize is needed, so the
            // source is recycled only when a new bitmap was made.
            if (resized != bitmap) {
                bitmap.recycle();
            }
            return resized;
        }

        @Override
        public String key() {
            return "transformation desiredWidth";
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagonal_design_select);
        paperSize = getIntent().getStringExtra("size");
        categoryLayout = findViewById(R.id.layoutCategory);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnInformation).setOnClickListener(this);
        // Designs load here on the main thread, before the task starts. The list is not built
        // until the task has also delivered categories.
        designs = ProductCatalog.loadProducts(this, false);
        new LoadDesignsTask().execute();
    }

    @Override
    public void onBackPressed() {
        finish();
        // Passing 0, 0 right after finish suppresses the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnInformation:
                // The web view gets its page title and address through the "TITLE" and "URL"
                // extras.
                final Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("TITLE", "상품안내");
                AppUtils.getServerUrl(this);
                final String mUrl = "https://app100.photoprint.example//service/menu/main/detail/detail_diagonal_frame.asp";
                intent.putExtra("URL", mUrl);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the tab row and the design list for the given activity. Each tab's width is the
     * screen width split evenly: with a 1080px screen and 3 categories, each tab is 360px. The
     * selected tab gets the darker text color and a visible underline. Any exception is printed,
     * which can leave the row partly built and the list without an adapter.
     */
    public static void showCategories(final DiagonalFrameDesignSelectActivity self) {
        try {
            LayoutInflater inflater = (LayoutInflater) self.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Clearing first keeps repeated calls from appending a second set of tabs.
            self.categoryLayout.removeAllViews();
            int i = DiagonalFrameDesignSelectActivity.UNSET;
            while (i < self.categories.size()) {
                View itemView = inflater.inflate(R.layout.item_category_diagonal, self.categoryLayout, false);
                if (itemView != null) {
                    RelativeLayout relativeLayout = itemView.findViewById(R.id.layoutItem);
                    RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
                    // The loop body only runs when categories is non-empty, so this division never
                    // sees zero.
                    relativeLayoutParams.width = AppUtils.getScreenWidth(self) / self.categories.size();
                    ((RelativeLayout) itemView.findViewById(R.id.layoutItem)).setLayoutParams(relativeLayoutParams);
                    ((TextView) itemView.findViewById(R.id.txtCategory)).setText(self.categories.get(i).title);
                    if (self.selectedIndex == i) {
                        ((TextView) itemView.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
                        ((TextView) itemView.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#222450"));
                        itemView.findViewById(R.id.layoutUnder).setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) itemView.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
                        ((TextView) itemView.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#797979"));
                        itemView.findViewById(R.id.layoutUnder).setVisibility(View.GONE);
                    }
                    // The tab's index travels as the tag of the text view that carries the click
                    // listener.
                    itemView.findViewById(R.id.txtCategory).setTag(i);
                    itemView.findViewById(R.id.txtCategory).setOnClickListener(new CategoryClickListener(self));
                    self.categoryLayout.addView(itemView);
                }
                i++;
            }
            // A fresh adapter is made on each call, so every row rebinds with the current
            // selectedIndex.
            self.adapter = self.new DesignAdapter();
            RecyclerView recyclerView = self.findViewById(R.id.listDesign);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(self, LinearLayoutManager.VERTICAL, false);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(self.adapter);
            self.adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds one row per entry of designs. Every row shows the same preview image for a given
     * selected category and mat choice.
     */
    public class DesignAdapter extends RecyclerView.Adapter<DesignAdapter.DesignViewHolder> {
    	public final DiagonalFrameDesignSelectActivity activity = DiagonalFrameDesignSelectActivity.this;

        /**
         * Holds the row's child views, looked up once per inflated row instead of on every bind.
         */
        public class DesignViewHolder extends RecyclerView.ViewHolder {
            public TextView titleText;
            public TextView imageCountText;
            public ImageView themeImage;
            public Button themeButton;
            public Button detailButton;
            public LinearLayout marginLeftLayout;
            public LinearLayout marginRightLayout;
            public RelativeLayout borderLayout;

            public DesignViewHolder(final View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.txtTitle);
                imageCountText = itemView.findViewById(R.id.txtImgCnt);
                themeImage = itemView.findViewById(R.id.imgTheme);
                themeButton = itemView.findViewById(R.id.btnTheme);
                detailButton = itemView.findViewById(R.id.btnThemeDetail);
                marginLeftLayout = itemView.findViewById(R.id.layoutMarginLeftbigprint);
                marginRightLayout = itemView.findViewById(R.id.layoutMarginRightbigprint);
                borderLayout = itemView.findViewById(R.id.layoutBorder);
            }
        }

        @Override
        public void onBindViewHolder(final DesignViewHolder holder, final int i) {
            final DesignViewHolder h = holder;
            final BookData design = designs.get(i);

            if (design.fontFace.equals(" 액자(코팅) ")) {
                h.titleText.setText("원목사선");
            } else if (design.fontFace.equals(" 매트 ")) {
                h.titleText.setText("원목사선 / 매트");
            }

            h.imageCountText.setVisibility(View.GONE);
            h.detailButton.setVisibility(View.GONE);
            h.borderLayout.setVisibility(View.GONE);

            String folder;
            // Folder prefix from the selected tab: "A1" and "A2" map to their own prefixes, and
            // every other id falls to "a3_".
            if (categories.get(selectedIndex).id.equals("A1")) {
                folder = "a1_";
            } else if (categories.get(selectedIndex).id.equals("A2")) {
                folder = "a2_";
            } else {
                folder = "a3_";
            }

            final String[] frames = design.fontStyle.split("_");
            final ArrayList<BookAttribute> images = design.coverItems;

            BookAttribute img;
            // The first cover item decides whether the mat preview is used. Without cover items, a
            // new default BookAttribute is checked instead.
            if ((images != null) && (images.size() > 0)) {
                img = images.get(0);
            } else {
                img = new BookAttribute();
            }
            String isMat = "";
            if (img.attrType.equals("mat")) {
                isMat = "mat";
            }
            ImageLoader loader = ImageLoader.getInstance();
            AppUtils.getServerUrl(DiagonalFrameDesignSelectActivity.this);
            ImageRequest request = loader.
                    load("https://app100.photoprint.example/download/diagonal_s1/preview/" + CartAndText.concat(folder, "wood_diagonal_", isMat, "frame_sample.jpg"));
            request.transformWith(thumbnailTransform);
            request.into(h.themeImage, null);
            // The position is stored as the button's tag for the click listener.
            h.themeButton.setTag(i);
            h.themeButton.setOnClickListener(new DesignItemClickListener(this));
            h.themeButton.setBackgroundColor(getResources().getColor(R.color.primary_black));

            ViewGroup.LayoutParams themeButtonlp = h.themeButton.getLayoutParams();

            ViewGroup.LayoutParams marginLeftlp = h.marginLeftLayout.getLayoutParams();
            ViewGroup.LayoutParams marginRightLp = h.marginRightLayout.getLayoutParams();
            ViewGroup.LayoutParams themeImagelp = h.themeImage.getLayoutParams();

            // Horizontal split of 10% margin, 80% button, 10% margin: on a 1080px screen that is
            // 108, 864 and 108px.
            marginLeftlp.width = (int)(AppUtils.getScreenWidth(DiagonalFrameDesignSelectActivity.this) * 0.1);
            marginRightLp.width = (int)(AppUtils.getScreenWidth(DiagonalFrameDesignSelectActivity.this) * 0.1);
            themeButtonlp.width = (int)(AppUtils.getScreenWidth(DiagonalFrameDesignSelectActivity.this) * 0.8);
            // Same 280dp as thumbnailTransform's target height, so the scaled preview fits its box
            // vertically.
            themeImagelp.height = PageRenderer.dpToPx(DiagonalFrameDesignSelectActivity.this, 280);

            h.marginLeftLayout.setLayoutParams(marginLeftlp);
            h.marginRightLayout.setLayoutParams(marginRightLp);
            h.themeButton.setLayoutParams(themeButtonlp);
            h.themeImage.setLayoutParams(themeImagelp);

            ViewGroup.LayoutParams params = h.itemView.getLayoutParams();
            // Every row has a fixed height of 450dp.
            params.height = AppUtils.dipToPx(DiagonalFrameDesignSelectActivity.this , 450);

            h.itemView.setLayoutParams(params);


        }

        @Override
        public DesignViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int i) {
            return new DesignViewHolder(LayoutInflater.from(DiagonalFrameDesignSelectActivity.this).inflate(R.layout.item_diagonal_design, viewGroup, false));
        }

        @Override
        public int getItemCount() {
            // The count comes from designs alone; categories only affects which image each row
            // shows.
            return designs.size();
        }
    }

    /**
     * Loads categories off the main thread and then builds the tabs and list on it. A busy
     * indicator is shown while it runs.
     */
    public class LoadDesignsTask extends AsyncTask<Void, Void, Void> {

        public LoadDesignsTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // photoLoader may be null, so it is only shown or dismissed when present.
            if (photoLoader != null) {
                photoLoader.show();
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // If loading throws, including OutOfMemoryError, the assignment is skipped and
                // categories keeps its previous value.
                categories = ProductCatalog.loadCategories(DiagonalFrameDesignSelectActivity.this, true);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(final Void result) {
            super.onPostExecute(result);
            if (photoLoader != null) {
                photoLoader.dismiss();
            }
            boolean ok = true;
            // With no categories the user gets a network warning, and neither tabs nor list are
            // built, so the screen stays empty.
            if ((categories == null) || (categories.size() == 0)) {
                ok = false;
            }
            if (!ok) {
                Toast.makeText(DiagonalFrameDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
                return;
            }
            int i = 0;
            // Looks for the tab whose id equals paperSize. With ids [A1, A2, A3] and "A2", i stops
            // at 1. With a null or empty size the search is skipped and i stays 0.
            if ((paperSize != null) && (!paperSize.isEmpty())) {
                while (i < categories.size()) {
                    if (paperSize.equals(categories.get(i).id)) {
                        break;
                    }
                    i++;
                }
            }
            // Without a matching size the previous selection is kept.
            if (i < categories.size()) {
                selectedIndex = i;
            }

            showCategories(DiagonalFrameDesignSelectActivity.this);

        }
    }

}
