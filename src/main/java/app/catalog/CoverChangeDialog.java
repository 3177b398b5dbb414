/*
 * Shows a dialog for choosing a leather cover combination (a leather group, a copper stamp design,
 * one of two stamp positions and a tooling option) with a composite preview. onCreate binds the
 * views and buttons, builds the image options and starts DataLoadTask, which reads the catalog off
 * the main thread. Its result passes through startHandler and renderHandler, whose message 1
 * builds the swatch, design and tooling rows and draws the first preview. The public index fields
 * hold the selection; CoverClickListener, LeatherClickListener and the tooling rows update them
 * and then call updatePreview. The apply button copies the chosen values into public result fields
 * and sets applied before dismissing.
 */
package app.catalog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.RowsAndBitmaps;
import androidx.fragment.app.WeekdaysAndRows;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;

import imagetarget.ImageViewTarget;
import imagerequest.ImageRequestManager;

import fenralix.app.R;
import fenralix.app.galrilio.DesignCatalog;
import fenralix.app.galrilio.PageLayout;

import java.util.ArrayList;

public class CoverChangeDialog extends Dialog {

    public PageLayout owner = null;
    /**
     * Current selection: leatherIndex points into projectData.groups, coverIndex into coverItems,
     * copperIndex into stampItems and toolingIndex into selectedToolingItems; all start at the
     * first entry.
     */
    public int leatherIndex = 0;
    public int coverIndex = 0;
    public int copperIndex = 0;
    public int toolingIndex = 0;
    public Context context = null;

    public LinearLayout leatherLayout = null;
    public LinearLayout listLayout = null;
    public LinearLayout toolingLayout = null;
    public TextView coverColorText = null;

    /**
     * Values present when loading runs seed the first selection: coverCode picks coverIndex in
     * DataLoadTask and toolingCode picks toolingIndex in loadTooling(false); apply overwrites all
     * three.
     */
    public String coverCode = "";
    public String stampCode = "";
    public String toolingCode = "";

    /**
     * Built in onCreate before loading starts and passed to every displayImage call.
     */
    public DisplayOptions imageOptions;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DesignCatalog projectData = new DesignCatalog();

    /**
     * DataLoadTask replaces these lists with the loader's lists, so they stay empty until it
     * finishes; selectedToolingItems is instead rebuilt in place by loadTooling.
     */
    public ArrayList<DesignCatalog.DesignPageFiles> coverItems = new ArrayList<>();
    public ArrayList<DesignCatalog.DesignCategoryRef> stampItems = new ArrayList<>();
    public ArrayList<DesignCatalog.DesignTag> allToolingItems = new ArrayList<>();
    public ArrayList<DesignCatalog.DesignTag> selectedToolingItems = new ArrayList<>();

    /**
     * findColor looks up the second element of each pair; the first is the display name shown
     * before 커버.
     */
    public ArrayList<TextPair> colorCache = new ArrayList<>();

    /**
     * Loads the catalog on a background thread and then starts rendering; rendering must not run
     * earlier, since it reads projectData.groups and coverItems.
     */
    public class DataLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // ConfigLoader reads owner.productType, so the dialog must be built with a non-null
            // PageLayout.
            ConfigLoader configLoader = new ConfigLoader(context, owner.productType);

            projectData = configLoader.leatherCover;
            coverItems = configLoader.copperOptions;
            stampItems = configLoader.copperPositions;
            allToolingItems = configLoader.toolingOptions;
            colorCache = configLoader.qualityInfos;

            // Preselects the cover whose backgroundFile equals coverCode; the loop never breaks,
            // so with duplicate codes the last match wins, and with no match coverIndex keeps its
            // previous value (0 on first open).
            for (int c = 0; c < coverItems.size(); c++) {
                DesignCatalog.DesignPageFiles item = coverItems.get(c);
                if (coverCode.equals(item.backgroundFile)) {
                    coverIndex = c;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread; this message starts the render chain.
            startHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Linear scan that returns the first pair whose second equals code, or null when none does;
     * callers then fall back to the 레더커버 caption.
     */
    public TextPair findColor(String code) {
        for (TextPair pair : colorCache) {
            if (pair.second.equals(code)) {
                return pair;
            }
        }
        return null;
    }

    /**
     * Each hop posts a new message to the looper of the thread that constructed the dialog, so
     * rendering runs as a later queued message rather than inside onPostExecute.
     */
    public final Handler startHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            renderHandler.sendEmptyMessage(0);
            return true;
        }
    });

    public final Handler renderHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // Message 0 only forwards to message 1; message 1 renders everything; message 2 ends
            // the loading loop.
            if (msg.what == 0) {
                renderHandler.sendEmptyMessage(1);
            } else if (msg.what == 1) {
                // Stops the loading animation first: stopHandler posts message 2, which removes
                // the pending loadingHandler message.
                stopHandler.sendEmptyMessage(0);
                leatherLayout.removeAllViews();
                // One 35 dp swatch per leather group; the selected one shows backgroundFile and
                // the others layoutFile, the same split LeatherClickListener keeps after a tap.
                for (int i = 0; i < projectData.groups.size(); i++) {
                    DesignCatalog.DesignGroup group = projectData.groups.get(i);
                    View child = new View(context);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    child = inflater.inflate(R.layout.probook_leather_items, null);
                    ((TextView) child.findViewById(R.id.tvColorName)).setVisibility(View.GONE);
                    ImageView imgLeather = child.findViewById(R.id.imgLeather);
                    ViewGroup.LayoutParams layout = imgLeather.getLayoutParams();
                    layout.width = PageRenderer.dpToPx(context, 35.0F);
                    layout.height = PageRenderer.dpToPx(context, 35.0F);
                    imgLeather.setLayoutParams(layout);
                    child.findViewById(R.id.tvColorName).setVisibility(View.GONE);
                    if (i == leatherIndex) {
                        imageLoader.displayImage(group.backgroundFile, child.findViewById(R.id.imgLeather), imageOptions);
                        // Caption is groupId, a slash and the color name plus 커버; e.g. group id L1
                        // whose nameKey maps to 블랙 gives "L1 / 블랙커버".
                        coverColorText.setText(group.groupId + " / " + ((findColor(group.nameKey) != null) ? findColor(group.nameKey).first + "커버" : "레더커버"));
                    } else {
                        imageLoader.displayImage(group.layoutFile, child.findViewById(R.id.imgLeather), imageOptions);
                    }
                    // The Integer tag is the group index that LeatherClickListener reads back.
                    child.setTag(Integer.valueOf(i));
                    child.setOnClickListener(new LeatherClickListener(CoverChangeDialog.this, leatherLayout));
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(PageRenderer.dpToPx(context, 35.0F), PageRenderer.dpToPx(context, 35.0F));
                    leatherLayout.addView(child, params);
                }
                listLayout.removeAllViews();
                // Built with apply false, so toolingIndex is matched against toolingCode rather
                // than the group default; this must run before updatePreview, which reads
                // selectedToolingItems.
                loadTooling(Boolean.valueOf(false));
                LinearLayout currentRow = null;
                // Designs are laid out two per row: an even index starts a new horizontal row, so
                // indices 0 and 1 share row 0, 2 and 3 share row 1, and so on; CoverClickListener
                // walks the rows in this same order to map views back to indices.
                for (int childich = 0; childich < coverItems.size(); childich++) {
                    DesignCatalog.DesignPageFiles item = coverItems.get(childich);
                    if (childich % 2 == 0) {
                        currentRow = new LinearLayout(context);
                        currentRow.setOrientation(LinearLayout.HORIZONTAL);
                        listLayout.addView(currentRow);
                    }
                    // The thumbnail file name comes from paperCode and is decoded from the deco
                    // storage path; a failed decode shows the no_image_camera drawable.
                    String pageKey = "";
                    if (childich == coverIndex) {
                        pageKey = AppUtils.getFileName(coverItems.get(childich).paperCode);
                    } else {
                        pageKey = AppUtils.getFileName(coverItems.get(childich).paperCode);
                    }

                    ImageView childimg = new ImageView(context);
                    Bitmap bitmap = RowsAndBitmaps.decodeFile(WeekdaysAndRows.setScaleTypeAndNewBuilder(childimg, ImageView.ScaleType.FIT_XY), StoragePaths.galrilioV2DecoPath, pageKey);
                    if (bitmap != null) {
                        childimg.setImageBitmap(bitmap);
                    } else {
                        CartAndText.setDrawable(context, R.drawable.no_image_camera, childimg);
                    }
                    // The index is stored under KEY_PARAM_1 for CoverClickListener.
                    childimg.setTag(R.string.KEY_PARAM_1, Integer.valueOf(childich));
                    childimg.setOnClickListener(new CoverClickListener(CoverChangeDialog.this, listLayout));
                    // 105 x 71 dp thumbnails with 10 dp right and bottom gaps.
                    TableRow.LayoutParams params2 = new TableRow.LayoutParams(PageRenderer.dpToPx(context, 105), PageRenderer.dpToPx(context, 71));
                    params2.bottomMargin = PageRenderer.dpToPx(context, 10.0F);
                    params2.rightMargin = PageRenderer.dpToPx(context, 10.0F);
                    currentRow.addView(childimg, params2);
                }

                ImageView img = null;
                GradientDrawable shape = null;

                // Second pass over the built rows: allCount is the flat item index, so row r,
                // column l is item 2r + l; the selected cover gets a dark 2 px stroke and the rest
                // a light gray one.
                int allCount = 0;
                for (int r = 0; r < listLayout.getChildCount(); r++) {
                    LinearLayout row = (LinearLayout) listLayout.getChildAt(r);

                    for (int l = 0; l < row.getChildCount(); l++) {
                        if (allCount == coverIndex) {
                            img = (ImageView) row.getChildAt(l);
                            shape = new GradientDrawable();
                            shape.setColor(Color.WHITE);
                            shape.setStroke(2, 0xff222450);
                        } else {
                            img = (ImageView) row.getChildAt(l);
                            DesignCatalog.DesignPageFiles item = coverItems.get(allCount);
                            shape = new GradientDrawable();
                            shape.setColor(Color.WHITE);
                            shape.setStroke(2, 0xffBBBBBB);
                        }
                        img.setBackground(shape);
                        allCount++;
                    }
                }

                // Draws the first composite once every selection index is set.
                updatePreview();
            } else if (msg.what == 2) {
                loadingHandler.removeMessages(0);
            }
            return true;
        }
    });

    // Keeps the loading animation going until it is stopped
    public Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reloads the raw loading_icon into imgLoading on each tick; a failure is printed and
            // the loop goes on.
            try {
                ImageViewTarget target = new ImageViewTarget(CoverChangeDialog.this.findViewById(R.id.imgLoading));
                ImageRequestManager.from(CoverChangeDialog.this.getContext()).load(R.raw.loading_icon).into(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("LoadingImageHandler", "Cur Image index = 0");
            // Re-posting message 0 every 100 ms keeps the loop alive; removeMessages(0) in
            // renderHandler message 2 breaks it.
            loadingHandler.sendEmptyMessageDelayed(0, 100L);
        }
    };

    /**
     * Builds the preview from two files in the background path: the leather image named by the
     * selected group's colorCode, then a stamp image drawn over it at the origin, on an ARGB_8888
     * canvas the size of the leather image.
     */
    public void updatePreview() {
        try {
            ((ImageView) findViewById(R.id.imgCover)).setScaleType(ImageView.ScaleType.FIT_XY);
            String leatherPath = AppUtils.getFileName(projectData.groups.get(leatherIndex).colorCode);
            Bitmap bitmap1 = BitmapFactory.decodeFile(StoragePaths.galrilioV2BackgroundPath + leatherPath);

            // The stamp file name joins the tooling value, the cover backgroundFile and the stamp
            // categoryName; e.g. T1, 3 and top give stamp_T1_3_top.png.
            String stampFileName = String.format("stamp_%s_%s_%s.png", selectedToolingItems.get(toolingIndex).value, coverItems.get(coverIndex).backgroundFile, stampItems.get(copperIndex).categoryName);

            Bitmap bitmap2 = BitmapFactory.decodeFile(StoragePaths.galrilioV2BackgroundPath + stampFileName);

            // An empty tooling list throws above, and a missing leather file makes decodeFile
            // return null so getWidth throws; both end in the catch, which leaves the previous
            // preview on screen.
            Bitmap overlayBitmap = Bitmap.createBitmap(bitmap1.getWidth(), bitmap1.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(overlayBitmap);
            canvas.drawBitmap(bitmap1, 0, 0, null);
            canvas.drawBitmap(bitmap2, 0, 0, null);
            ((ImageView) findViewById(R.id.imgCover)).setImageBitmap(overlayBitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; requestWindowFeature throws
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dlg_leather_cover_change);
        setCanceledOnTouchOutside(true);
        this.leatherLayout = findViewById(R.id.layoutLeathers);
        this.listLayout = findViewById(R.id.layoutList);
        toolingLayout = findViewById(R.id.layoutTooling);
        coverColorText = findViewById(R.id.txtCoverColor);
        findViewById(R.id.btnChangeCopperPos).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles between the first two stamp positions and redraws.
                copperIndex = copperIndex == 0 ? 1 : 0;
                updatePreview();
            }
        });
        findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Apply is ignored, and the dialog stays open, while no tooling option matches the
                // current leather.
                if (selectedToolingItems.isEmpty()) {
                    return;
                }
                // Copies the current selection into the result fields; coverId parses the group's
                // decoFile, so a non-numeric decoFile throws NumberFormatException before dismiss.
                applied = true;
                leatherId = projectData.groups.get(leatherIndex).decoFile;
                stampCode = stampItems.get(copperIndex).categoryName;
                coverCode = coverItems.get(coverIndex).backgroundFile;
                toolingCode = selectedToolingItems.get(toolingIndex).value;
                coverId = Integer.parseInt(projectData.groups.get(leatherIndex).decoFile);
                leatherCode = projectData.groups.get(leatherIndex).groupName;
                leatherTexture = projectData.groups.get(leatherIndex).thumbnailName;
                leatherName = projectData.groups.get(leatherIndex).groupId;
                coverSubtitle = coverItems.get(coverIndex).layoutFile;
                coverPartCode = coverItems.get(coverIndex).decoFile;
                dismiss();
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applied = false;
                dismiss();
            }
        });
        // 이미지 옵션
        DisplayOptions.DisplayOptionsBuilder dbuilder = new DisplayOptions.DisplayOptionsBuilder();
        // The stub drawable shows while loading, no_image_camera shows for empty URIs and
        // failures, and images are cached in memory and on disk.
        dbuilder.imageResOnLoading = R.drawable.stub;
        dbuilder.imageResForEmptyUri = R.drawable.no_image_camera;
        dbuilder.imageResOnFail = R.drawable.no_image_camera;
        dbuilder.cacheInMemory = true;
        dbuilder.cacheOnDisk = true;
        dbuilder.resetViewBeforeLoading = true;
        dbuilder.considerExifParams = true;
        imageOptions = dbuilder.build();
        // Loading starts last, after the views and imageOptions are set, because rendering uses
        // both.
        DataLoadTask loadTask = new DataLoadTask();
        loadTask.execute();
    }

    /**
     * Keeps the context used for inflating and dp conversion, and the PageLayout whose productType
     * selects the catalog.
     */
    public CoverChangeDialog(Context context, PageLayout pageLayout) {
        super(context);
        this.context = context;
        owner = pageLayout;
    }

    /**
     * Turns a stop request into renderHandler message 2; returning false lets the Handler's own
     * handleMessage run as well.
     */
    public final Handler stopHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            renderHandler.sendEmptyMessage(2);
            return false;
        }
    });


    public String leatherCode = "";
    public String leatherTexture = "";
    public String leatherName = "";
    public String colorKey = "";
    public String leatherId = "";
    public String coverSubtitle = "";
    public String coverPartCode = "";
    /**
     * applied tells whether the dialog closed through apply; leatherCode through coverId are
     * written only by apply.
     */
    public Boolean applied = false;
    public int coverId;

    /**
     * Rebuilds the tooling choices for the current leather group from its sizeLabel, split on '^',
     * and redraws their checkbox rows. With apply false the preselection follows toolingCode; with
     * true it follows the group's imageName. E.g. tooling values X, Y, Z with sizeLabel "Z^X" give
     * [X, Z], and toolingCode Z gives toolingIndex 1. When nothing matches, toolingIndex keeps its
     * previous value.
     */
    public void loadTooling(Boolean apply) {
        DesignCatalog.DesignGroup item = projectData.groups.get(leatherIndex);
        String[] tags = item.sizeLabel.split("\\^");
        // The selected list is rebuilt in allToolingItems order, and toolingIndex is set to the
        // matched tag's position in that list.
        this.selectedToolingItems.clear();
        for (int i = 0; i < allToolingItems.size(); i++) {
            for (int x = 0; x < tags.length; x++) {
                DesignCatalog.DesignTag tag = allToolingItems.get(i);
                if (tag.value.equals(tags[x])) {
                    selectedToolingItems.add(tag);
                    if (apply == false) {
                        if ((toolingCode).equals(allToolingItems.get(i).value)) {
                            toolingIndex = selectedToolingItems.size() - 1;
                        }
                    } else if ((item.imageName).equals(allToolingItems.get(i).value)) {
                        toolingIndex = selectedToolingItems.size() - 1;
                    }
                }
            }
        }
        toolingLayout.removeAllViews();
        for (int i2 = 0; i2 < selectedToolingItems.size(); i2++) {
            DesignCatalog.DesignTag tag2 = selectedToolingItems.get(i2);
            View child = new View(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            child = inflater.inflate(R.layout.probook_leather_tooling_item, null);
            TextView color_name = child.findViewById(R.id.txtToolingName);
            color_name.setText(tag2.key);
            // The row at toolingIndex gets a checked box and black text; every other row gets an
            // unchecked box and gray text.
            if (i2 == toolingIndex) {
                ((ImageView) child.findViewById(R.id.chkTooling)).setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_on_cart));
                ((TextView) child.findViewById(R.id.txtToolingName)).setTextColor(Color.parseColor("#000000"));
            } else {
                ((ImageView) child.findViewById(R.id.chkTooling)).setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_off_cart));
                ((TextView) child.findViewById(R.id.txtToolingName)).setTextColor(Color.parseColor("#BBBBBB"));
            }
            // Held in a final local so the click handler can walk every row.
            final LinearLayout toolingContainer = toolingLayout;
            child.setTag(Integer.valueOf(i2));
            child.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The row's Integer tag is its position in selectedToolingItems, so it becomes
                    // toolingIndex directly.
                    int selectedIndex = ((Integer) view.getTag()).intValue();
                    toolingIndex = selectedIndex;
                    DesignCatalog.DesignTag tag = selectedToolingItems.get(selectedIndex);
                    ((ImageView) view.findViewById(R.id.chkTooling)).setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_on_cart));
                    ((TextView) view.findViewById(R.id.txtToolingName)).setTextColor(Color.parseColor("#000000"));
                    // Unchecks every other row; the tapped row was checked just above.
                    for (int i = 0; i < toolingContainer.getChildCount(); i++) {
                        if (selectedIndex != i) {
                            View item = toolingContainer.getChildAt(i);
                            ((ImageView) item.findViewById(R.id.chkTooling)).setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_off_cart));
                            ((TextView) item.findViewById(R.id.txtToolingName)).setTextColor(Color.parseColor("#bbbbbb"));
                        }
                    }
                    updatePreview();
                }
            });
            // Each tooling row is 54 x 35 dp.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(PageRenderer.dpToPx(context, 54.0F), PageRenderer.dpToPx(context, 35.0F));
            toolingLayout.addView(child, params);
        }
    }


    @Override
    public void onBackPressed() {
        // Back press closes without setting applied, so applied keeps its previous value.
        dismiss();
    }
}
