/*
 * Shows a dialog that loads icon categories in the background and lets the user pick one icon.
 * onCreate starts LoadIconsTask, and its onPostExecute hands off to layoutWaitHandler, which polls
 * until the item list has a width. uiHandler then hides the content, builds one tab per category,
 * fills the grid with the first category through populateCategory, and finally reveals the content
 * and stops the loading animation. Tabs switch categories through CategoryClickListener. A tap on
 * any cell stores the chosen value in selectedIcon, sets selected to true and dismisses the
 * dialog.
 */
package app.apparel.support;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import catalog.IconCatalog;

import drawable.RoundedImageDrawable;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

import imagerequest.ImageRequestManager;

import app.network.ColorProfileUtil;

import app.printpreview.ViewUtils;

import fenralix.app.R;

import app.render.PageRenderer;

import imagetarget.ImageViewTarget;

public class IconSelectDialog extends Dialog {
    /**
     * Stays empty unless a cell is tapped; then it holds that item's value.
     */
    public String selectedIcon = "";
    /**
     * Icons per grid row, also used for the cell size. It is the divisor in populateCategory's row
     * test, so a value of zero would throw there.
     */
    public int columnCount = 4;
    /**
     * Replaced by LoadIconsTask's result before uiHandler builds the tabs from its groups.
     */
    public IconCatalog categories = new IconCatalog();

    /**
     * Set to true together with selectedIcon when a cell is tapped; closing by button, back key or
     * outside touch leaves it false.
     */
    public Boolean selected = false;
    public Context context;
    public LinearLayout itemContainer;
    public LinearLayout categoryContainer;
    // Waits until the item list has been laid out before building the category tabs
    public final Handler layoutWaitHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // A width of zero or less means the list has not been laid out yet, so the same
            // message is re-posted 50 ms later until a width appears.
            if (itemContainer.getWidth() <= 0) {
                layoutWaitHandler.sendEmptyMessageDelayed(0, 50L);
                return true;
            }
            uiHandler.sendEmptyMessage(0);
            return true;
        }
    });
    public final Handler contentHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Only relays to uiHandler step 2, the reveal.
            IconSelectDialog.this.uiHandler.sendEmptyMessage(2);
            return false;
        }
    });
    // Scales each icon to the width of one grid cell
    public ImageTransformation bitmapTransform = new ImageTransformation() {
        @Override
        public Bitmap transform(Bitmap bitmap) {
            int scaledWidth;
            int scaledHeight;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
            // Same width and cell-size calculation as populateCategory, so the bitmap matches the
            // cell it fills.
            int availableWidth = ColorProfileUtil.roundDivideOffset(displayMetrics.widthPixels, displayMetrics.density, -46);
            int itemSize = PageRenderer.dpToPx(context, (float) com.google.firebase.LayoutHelpers.columnWidth(columnCount, 10, availableWidth, columnCount));
            // Height keeps the source aspect ratio. For example, with itemSize 200 and a 100 by
            // 150 bitmap, itemHeight is 200 / 100 × 150 = 300.
            int itemHeight = (int) ((float) itemSize / bitmap.getWidth() * bitmap.getHeight());

            // Bitmap.createScaledBitmap throws for a width or height that is not positive, so a
            // zero size is raised to 1.
            if (itemSize == 0) {
                scaledWidth = 1;
            } else {
                scaledWidth = itemSize;
            }
            if (itemHeight == 0) {
                scaledHeight = 1;
            } else {
                scaledHeight = itemHeight;
            }
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
            // The source is recycled only when scaling produced a new bitmap, because recycling
            // the returned one would hand back an unusable image.
            if (bitmap2 != bitmap)
                bitmap.recycle();
            return bitmap2;
        }

        @Override
        public String getKey() {
            return "transformation desiredWidth";
        }
    };
    // Reloads the loading animation every 100 ms while it is running
    public Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                ImageViewTarget iViewTarget = new ImageViewTarget(findViewById(R.id.imgLoading));
                ImageRequestManager.with(IconSelectDialog.this.getContext()).load(R.raw.loading_icon).into(iViewTarget);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            Log.e("LoadingImageHandler", "Cur Image index = 0");
            // The loop ends only when uiHandler step 2 removes the pending message.
            IconSelectDialog.this.loadingHandler.sendEmptyMessageDelayed(0, 100L);
        }
    };
    /**
     * Runs the display steps chosen by message.what. Step 0 hides the content, step 1 builds the
     * tabs and the first grid, and step 2 reveals the content and hides the loading view.
     */
    public final Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 0) {
                IconSelectDialog.this.findViewById(R.id.scrollView).setVisibility(View.GONE);
                IconSelectDialog.this.findViewById(R.id.dlg_header).setVisibility(View.GONE);
                IconSelectDialog.this.uiHandler.sendEmptyMessage(1);
            } else if (message.what == 1) {
                // Posted before the build but handled after it, because this message has to finish
                // first; this is what holds the reveal back until the tabs exist.
                IconSelectDialog.this.contentHandler.sendEmptyMessage(0);
                // Both containers are cleared so that a repeated step 1 does not duplicate tabs or
                // rows.
                IconSelectDialog.this.categoryContainer.removeAllViews();
                IconSelectDialog.this.itemContainer.removeAllViews();
                for (int categoryIndex = 0; categoryIndex < IconSelectDialog.this.categories.groups.size(); categoryIndex++) {
                    View categoryView = new View(IconSelectDialog.this.context);
                    categoryView = ((LayoutInflater) IconSelectDialog.this.context.getSystemService("layout_inflater")).inflate(R.layout.dlg_icon_category_item, null);
                    TextView textView = (TextView) ViewUtils.setColorAndFindView("#000000", categoryView.findViewById(R.id.txtCategoryName), categoryView, R.id.txtCategoryName);
                    textView.setText((IconSelectDialog.this.categories.groups.get(categoryIndex)).name);
                    ((RelativeLayout) categoryView.findViewById(R.id.layoutSelect)).setVisibility(View.INVISIBLE);
                    IconSelectDialog.this.categoryContainer.addView(categoryView);
                    // The tag equals the tab's position in categoryContainer, which
                    // CategoryClickListener relies on.
                    categoryView.setTag(Integer.valueOf(categoryIndex));
                    categoryView.setOnClickListener(new CategoryClickListener(IconSelectDialog.this));
                    // Only the first category starts highlighted and populated. With no groups, no
                    // tab or grid is built.
                    if (categoryIndex == 0) {
                        RelativeLayout relativeLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#222450", categoryView.findViewById(R.id.txtCategoryName), categoryView, R.id.layoutSelect);
                        relativeLayout.setVisibility(View.VISIBLE);
                        IconSelectDialog.this.populateCategory(categoryIndex);
                    }
                }
            } else if (message.what == 2) {
                // Step 2 undoes step 0 and also cancels the loading animation loop.
                IconSelectDialog.this.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                IconSelectDialog.this.findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                IconSelectDialog.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                IconSelectDialog.this.loadingHandler.removeMessages(0);
            }
            return true;
        }
    });

    /**
     * Keeps only context and columnCount; the container fields stay null until onCreate runs.
     */
    public IconSelectDialog(Context context, String selectedIcon, int columnCount) {
        super(context);
        this.context = context;
        this.columnCount = columnCount;
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView, or the
        // call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_portrait_layout_change_designid);
        // An outside touch also dismisses without setting selected.
        setCanceledOnTouchOutside(true);
        findViewById(R.id.layoutTab).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txtLoading)).setText("아이콘을 불러오는 중입니다");
        ((TextView) findViewById(R.id.txtTitle)).setText("아이콘");
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IconSelectDialog.this.dismiss();
            }
        });
        // Both containers must be found before LoadIconsTask starts, since its completion chain
        // reads itemContainer's width.
        this.itemContainer = findViewById(R.id.layoutList);
        this.categoryContainer = findViewById(R.id.layoutTop);
        (new IconSelectDialog.LoadIconsTask()).execute(new Void[0]);
    }

    public void populateCategory(int categoryIndex) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        // Available width is derived from the screen's pixel width and density by
        // roundDivideOffset with -46. columnWidth then derives one cell's size from that width,
        // columnCount and 10. The result is later passed through dpToPx, so it is treated as dp.
        int availableWidth = ColorProfileUtil.roundDivideOffset(displayMetrics.widthPixels, displayMetrics.density, -46);
        int itemSize = com.google.firebase.LayoutHelpers.columnWidth(this.columnCount, 10, availableWidth, this.columnCount);
        LinearLayout linearLayout = null;
        int itemIndex = 0;
        while (true) {
            // An empty category leaves the loop at once, so no row is added.
            if (itemIndex < this.categories.groups.get(categoryIndex).items.size()) {
                ImageView imageView;
                // Start a new row every columnCount items
                if (itemIndex % this.columnCount == 0) {
                    // linearLayout is null until the first item, and index 0 always opens a row,
                    // so every later item has a row to join.
                    linearLayout = new LinearLayout(this.context);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setBackgroundColor(Color.WHITE);
                    this.itemContainer.addView(linearLayout);
                }
                // The item's value is appended to a fixed base path for the image request and is
                // also what a tap stores in selectedIcon.
                String str = (this.categories.groups.get(categoryIndex)).items.get(itemIndex).value;
                imageView = new ImageView(this.context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setAdjustViewBounds(true);
                RoundedImageDrawable roundedImageDrawable = new RoundedImageDrawable(this.context);
                roundedImageDrawable.setRadius(5.0F);
                roundedImageDrawable.state.cornerRadius = 30.0F;
                roundedImageDrawable.invalidateSelf();
                ImageRequest imageRequest = ImageLoader.getInstance().load("https://static.example/resource/placard/icon_s2/" + str);
                imageRequest.transform(this.bitmapTransform);
                imageRequest.placeholder = roundedImageDrawable;
                imageRequest.into(imageView, null);
                // Both the image and its cell carry the category and item index, so either click
                // handler can look up the item from the tapped view alone.
                imageView.setTag(R.string.KEY_PARAM_1, Integer.valueOf(categoryIndex));
                imageView.setTag(R.string.KEY_PARAM_2, Integer.valueOf(itemIndex));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        int i = ((Integer) clickedView.getTag(R.string.KEY_PARAM_1)).intValue();
                        int j = ((Integer) clickedView.getTag(R.string.KEY_PARAM_2)).intValue();
                        IconSelectDialog.this.selectedIcon = (IconSelectDialog.this.categories.groups.get(i)).items.get(j).value;
                        IconSelectDialog.this.selected = true;
                        IconSelectDialog.this.dismiss();
                    }
                });
                // Cells are square, itemSize dp per side converted to pixels. Every cell gets a 10
                // dp top margin, and all but the first cell in a row get a 10 dp left margin, so
                // with 4 columns a row holds 4 cells and three gaps.
                TableRow.LayoutParams lp = new TableRow.LayoutParams(PageRenderer.dpToPx(context, (float) itemSize),
                        PageRenderer.dpToPx(context, (float) itemSize));
                lp.topMargin = PageRenderer.dpToPx(context, 10.0F);
                if (itemIndex % this.columnCount != 0)
                    lp.leftMargin = PageRenderer.dpToPx(context, 10.0F);
                RelativeLayout defaultCell = new RelativeLayout(this.context);
                defaultCell.setBackgroundColor(Color.parseColor("#E1E1E1E1"));
                defaultCell.setTag(R.string.KEY_PARAM_1, Integer.valueOf(categoryIndex));
                defaultCell.setTag(R.string.KEY_PARAM_2, Integer.valueOf(itemIndex));
                defaultCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        int i = ((Integer) clickedView.getTag(R.string.KEY_PARAM_1)).intValue();
                        int j = ((Integer) clickedView.getTag(R.string.KEY_PARAM_2)).intValue();
                        IconSelectDialog.this.selectedIcon = (IconSelectDialog.this.categories.groups.get(i)).items.get(j).value;
                        IconSelectDialog.this.selected = true;
                        IconSelectDialog.this.dismiss();
                    }
                });
                RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Rule 13 is RelativeLayout.CENTER_IN_PARENT, which centers the image inside its
                // cell.
                rlLayoutParams.addRule(13);

                defaultCell.addView(imageView, rlLayoutParams);

                // The size and margins go on the cell, not the image, so the cell defines the grid
                // spacing.
                linearLayout.addView(defaultCell, lp);
                itemIndex++;
                continue;
            }
            return;
        }
    }

    /**
     * Reads the catalog off the main thread, then starts the layout wait on the main thread.
     */
    public class LoadIconsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            IconListLoader loader = new IconListLoader(context);
            // Assigned on the background thread. AsyncTask makes it visible to onPostExecute,
            // which starts the chain that builds the tabs from it.
            categories = loader.iconData;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            IconSelectDialog.this.layoutWaitHandler.sendEmptyMessage(0);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
