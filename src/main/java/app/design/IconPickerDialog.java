/*
 * A dialog that lets the user pick one icon from a catalog split into category tabs. onCreate sets
 * up the window and starts IconLoadTask, which fills iconData on a background thread. When the
 * task finishes, layoutWaitHandler polls until listLayout has a width, then contentHandler runs
 * three steps: hide the content, build one tab per group and show group 0, and reveal the content.
 * Tapping an icon stores its value in selectedIcon, sets iconSelected to true and dismisses the
 * dialog. bitmapScaler sizes each downloaded bitmap to the same cell width that showCategory lays
 * out.
 */
package app.design;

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

import app.network.ColorProfileUtil;
import app.printpreview.ViewUtils;
import app.render.PageRenderer;

import catalog.IconCatalog;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.sticker.StickerPage;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import imagerequest.ImageRequestManager;
import imagetarget.ImageViewTarget;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * All Handler fields are created with the looper of the thread that constructs the dialog, so
 * their callbacks run on that thread.
 */
public class IconPickerDialog extends Dialog {

    /**
     * This starts as an empty catalog and is replaced by the loader's result in doInBackground.
     */
    IconCatalog iconData = new IconCatalog();

    public Context context;


    /**
     * Stays as the empty string until an icon is tapped.
     */
    public String selectedIcon = "";

    LinearLayout categoryLayout;
    LinearLayout listLayout;
    /**
     * This is the number of cells per row in the grid. It must be positive, because showCategory
     * takes i % columnCount.
     */
    private int columnCount = 4;

    /**
     * Keeps the context and takes the column count from magnetDesignWidth.
     */
    public IconPickerDialog(Context context, BookData galrilioData,
                            StickerPage sticker,
                            int magnetDesignWidth) {
        super(context);

        this.context = context;

        columnCount = magnetDesignWidth;
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    /**
     * Only an icon tap sets this to true. Closing with back, the close button or a touch outside
     * leaves it false, so it separates a selection from a cancel.
     */
    public Boolean iconSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires this call before setContentView, otherwise requesting a window feature
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_portrait_layout_change_designid);
        setCanceledOnTouchOutside(true);

        // The icon picker shows the tab strip that holds the category tabs.
        findViewById(R.id.layoutTab).setVisibility(View.VISIBLE);


        ((TextView) findViewById(R.id.txtLoading)).setText("아이콘을 불러오는 중입니다");
        ((TextView) findViewById(R.id.txtTitle)).setText("아이콘");

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        listLayout = findViewById(R.id.layoutList);
        categoryLayout = findViewById(R.id.layoutTop);

        // The views must already be looked up here, because the task's completion path reads
        // listLayout and categoryLayout.
        new IconLoadTask().execute();
    }

    /**
     * doInBackground runs on a worker thread; onPostExecute runs back on the main thread after it,
     * so iconData is complete before any UI code reads it.
     */
    private class IconLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The loader's constructor does the loading, and its iconData then replaces the field.
            IconListLoader loader = new IconListLoader(context);
            iconData = loader.iconData;

            return null;
        }

        @Override
        protected void onPostExecute(Void aBoolean) {
            super.onPostExecute(aBoolean);

            // This starts the width polling; the grid cannot be built until listLayout has been
            // measured.
            layoutWaitHandler.sendEmptyMessage(0);
        }
    }

    // Waits until the list layout has been measured before filling it
    final android.os.Handler layoutWaitHandler = new android.os.Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // getWidth returns 0 until the view has gone through layout. In that case the check is
            // posted again every 50 ms until the width is positive.
            int position = listLayout.getWidth();
            if (position <= 0) {
                layoutWaitHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                contentHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    final android.os.Handler contentHandler = new android.os.Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Step 0 hides the scroll view and header, then queues step 1 as a separate message.
            if (msg.what == 0) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                contentHandler.sendEmptyMessage(1);
            } else if (msg.what == 1) {
                // This is queued before the build, but it runs only after this handler call
                // returns. So step 2 (reveal and stop the loading animation) happens after all
                // tabs and the first category's icons have been added.
                finishHandler.sendEmptyMessage(0);
                categoryLayout.removeAllViews();
                listLayout.removeAllViews();
                // Each tab is tagged with its group index i. Tabs are added in order, so the tag
                // equals the tab's position in categoryLayout, which IconCategoryClickListener
                // relies on. If there are no groups, no tabs are built and the grid stays empty.
                for (int i = 0; i < iconData.groups.size(); i++) {
                    View tempIconCategoryView = new View(context);
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    tempIconCategoryView = vi.inflate(R.layout.dlg_icon_category_item, null);
                    TextView tempTextView = ((TextView)ViewUtils.setColorAndFindView("#000000", tempIconCategoryView.findViewById(R.id.txtCategoryName), tempIconCategoryView, R.id.txtCategoryName));
                    tempTextView.setText(iconData.groups.get(i).name);
                    RelativeLayout tempLayout = tempIconCategoryView.findViewById(R.id.layoutSelect);
                    tempLayout.setVisibility(View.INVISIBLE);
                    categoryLayout.addView(tempIconCategoryView);
                    tempIconCategoryView.setTag(i);
                    tempIconCategoryView.setOnClickListener(new IconCategoryClickListener(IconPickerDialog.this));

                    // The first tab starts selected: its marker is shown and its icons fill the
                    // grid.
                    if (i == 0) {
                        RelativeLayout tempFirstLayout =(RelativeLayout) ViewUtils.setColorAndFindView("#222450",tempIconCategoryView.findViewById(R.id.txtCategoryName),tempIconCategoryView, R.id.layoutSelect);
                        tempFirstLayout.setVisibility(View.VISIBLE);
                        showCategory(i);
                    }
                }
            } else if (msg.what == 2) {//종료
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingHandler.removeMessages(0);
            }
            return true;
        }
    });

    final android.os.Handler finishHandler = new android.os.Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            contentHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * A Picasso Transformation that scales each downloaded icon to the grid's cell width and keeps
     * its aspect ratio. key() returns a fixed string that Picasso uses to tell this
     * transformation's results apart in its cache.
     */
    Transformation bitmapScaler = new Transformation() {
        @Override
        public String key() {
            return "transformation" + " " + "desiredWidth";
        }

        @Override
        public Bitmap transform(Bitmap source) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            float density = metrics.density;

            // The same inputs as in showCategory are used here, so the bitmap width matches the
            // cell width set in its layout params.
            int imageWindowWidth = ColorProfileUtil.roundDivideOffset( metrics.widthPixels,density , -46);

            // columnWidth returns a dp value, which dpToPx converts to pixels for the bitmap.
            int desiredWidth = PageRenderer.dpToPx(context, (float) com.google.firebase.LayoutHelpers.columnWidth( columnCount, 10, imageWindowWidth, columnCount));

            // Scale to the cell width, keeping the aspect ratio
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            // For example, a 200x100 source with desiredWidth 150 gives percent 0.75, so the
            // height becomes 75.
            float percent = (float) desiredWidth / (float) sourceWidth;
            sourceHeight = (int) (sourceHeight * percent);

            // createScaledBitmap throws when the width or height is 0 or less. A zero desiredWidth
            // also makes the height 0, so both sides are clamped to 1.
            if (desiredWidth == 0)
                desiredWidth = 1;
            if (sourceHeight == 0)
                sourceHeight = 1;
            Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, sourceHeight, false);
            // Picasso's Transformation contract requires recycling the source whenever a different
            // bitmap is returned.
            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }

            return result;
        }
    };

    /**
     * Each message loads the loading animation into imgLoading and posts itself again 100 ms
     * later. It repeats until contentHandler's step 2 removes its pending message.
     */
    Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            try {
                ImageView imageView = findViewById(R.id.imgLoading);
                ImageViewTarget imageViewTarget = new ImageViewTarget(imageView);
                ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(imageViewTarget);
            } catch (Exception ex) {
                ex.printStackTrace();

            }

            Log.e("LoadingImageHandler", "Cur Image index = 0" );
            loadingHandler.sendEmptyMessageDelayed(0, 100);

        }
    };

    /**
     * Appends the items of group categoryIndex to listLayout as rows of columnCount square cells.
     * Each cell is a grey RelativeLayout holding an ImageView that Picasso loads. It does not
     * clear listLayout first, so callers must do that. categoryIndex must be a valid index into
     * iconData.groups.
     */
    public void showCategory(int categoryIndex) {

        LinearLayout curLayout = null;

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        int imageWindowWidth = ColorProfileUtil.roundDivideOffset(metrics.widthPixels, density, -46);
            int desiredWidth = com.google.firebase.LayoutHelpers.columnWidth(columnCount, 10, imageWindowWidth, columnCount);

        // The cell size is computed once above from the screen width and used for every item.
        for (int i = 0; i < iconData.groups.get(categoryIndex).items.size(); i++) {

            // A new row starts at every multiple of columnCount. For example, with 4 columns and
            // 10 items, rows start at i = 0, 4 and 8, and the last row holds 2 cells. Because i =
            // 0 always opens a row, curLayout is never null when cells are added.
            if (i % columnCount == 0) {
                curLayout = new LinearLayout(context);
                curLayout.setOrientation(LinearLayout.HORIZONTAL);
                curLayout.setBackgroundColor(Color.WHITE);
                listLayout.addView(curLayout);
            }

            String imgName = iconData.groups.get(categoryIndex).items.get(i).value;

            ImageView imgPrint = new ImageView(context);
            imgPrint.setScaleType(ImageView.ScaleType.CENTER_CROP);

            imgPrint.setAdjustViewBounds(true);

            CircularProgressDrawable image = new CircularProgressDrawable(context);
            image.setStrokeWidth(5);
            image.setCenterRadius(30);
            image.invalidateSelf();


            // The icon URL is the fixed asset path with the item's value appended. The spinner
            // placeholder shows until the scaled bitmap arrives.
            RequestCreator imageRequest = Picasso.get().load("https://assets.example/resource/placard/icon_s2/" + imgName);
             imageRequest.transform(bitmapScaler);
            imageRequest.placeholder(image);

            imageRequest.into(imgPrint, null);

            // The group and item indices are stored on the view, so the shared click code can look
            // up the value when tapped.
            imgPrint.setTag(R.string.KEY_PARAM_1, categoryIndex);
            imgPrint.setTag(R.string.KEY_PARAM_2, i);

            imgPrint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int catIdx = (int) v.getTag(R.string.KEY_PARAM_1);
                    int iconIdx = (int) v.getTag(R.string.KEY_PARAM_2);
                    selectedIcon = iconData.groups.get(catIdx).items.get(iconIdx).value;
                    iconSelected = true;
                    IconPickerDialog.this.dismiss();
                }
            });

            // Cells are square, with each side equal to the computed column width converted to
            // pixels.
            TableRow.LayoutParams param = new TableRow.LayoutParams(PageRenderer.dpToPx(context, desiredWidth), PageRenderer.dpToPx(context, desiredWidth));
            param.topMargin = PageRenderer.dpToPx(context, 10f);

            // Every cell gets a 10 dp top margin. Only cells after the first in a row get a 10 dp
            // left margin, so the gaps fall between cells and not before the first column.
            if (i % columnCount != 0) {
                param.leftMargin = PageRenderer.dpToPx(context, 10f);
            }



            RelativeLayout ll = new RelativeLayout(context);

            // The eight-digit form is read as #AARRGGBB, so this grey includes an alpha value.
            ll.setBackgroundColor(Color.parseColor("#E1E1E1E1"));



            ll.setTag(R.string.KEY_PARAM_1, categoryIndex);
            ll.setTag(R.string.KEY_PARAM_2, i);

            // The container handles taps the same way as the image, so a tap on any part of the
            // cell not covered by the image still selects the icon.
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int catIdx = (int) v.getTag(R.string.KEY_PARAM_1);
                    int iconIdx = (int) v.getTag(R.string.KEY_PARAM_2);
                    selectedIcon = iconData.groups.get(catIdx).items.get(iconIdx).value;
                    iconSelected = true;

                    IconPickerDialog.this.dismiss();
                }
            });

            RelativeLayout.LayoutParams imageParam;

            imageParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageParam.addRule(RelativeLayout.CENTER_IN_PARENT);

            ll.addView(imgPrint, imageParam);
            // The cell is added to the current row with the margins computed above.
            curLayout.addView(ll, param);

        }
    }

}
