/*
 * Lets the user pick a page layout from thumbnails grouped in tabs, and stores the chosen layout's
 * XML file name in selectedName before closing. onCreate runs LayoutLoadTask, which loads the
 * layout configuration off the main thread into layoutData. Its onPostExecute starts a
 * sizeHandler, stateHandler and showListHandler chain that waits for a measured list, builds the
 * tabs and shows the content. Tabs are built only for groups that suit settings.pageType and the
 * product's paper size, and addLayoutItems fills the grid for one group from thumbnails in the
 * layout folder. A tapped layout whose XML file is missing or empty is downloaded on a worker
 * thread before the dialog closes.
 */
package app.catalog;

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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndDownload;
import androidx.fragment.app.RowsAndBitmaps;
import androidx.fragment.app.WeekdaysAndRows;

import app.network.ColorProfileUtil;
import imagerequest.ImageRequestManager;
import imagetarget.ImageViewTarget;
import calc.MathUtils;
import app.printpreview.ViewUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import common.LayoutInfo;
import util.PathUtil;

import java.io.File;

import fenralix.app.R;
import fenralix.app.galrilio.PageLayout;

public class LayoutPickerDialog extends Dialog {
    /**
     * Holds an empty LayoutInfo until LayoutLoadTask.doInBackground replaces it with the loaded
     * configuration.
     */
    public LayoutInfo layoutData;
    /**
     * Holds "" until a thumbnail is tapped, then the tapped layout's xmlFile name; back, the close
     * button and an outside touch dismiss without changing it.
     */
    public String selectedName;
    public Context context;
    public LinearLayout listContainer;
    public LinearLayout topContainer;
    public PageLayout settings;
    /**
     * Thumbnails per grid row; it also splits the width and decides which cells get a right
     * margin.
     */
    public int columns = 3;

    public LayoutPickerDialog(Context m, PageLayout settings) {
        super(m);
        selectedName = "";
        layoutData = new LayoutInfo();
        this.context = m;
        this.settings = settings;
    }

    @Override
    public void onBackPressed() {
        this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Uses the dlg_layout_change layout resource and its view ids.
        setContentView(R.layout.dlg_layout_change);
        setCanceledOnTouchOutside(true);
        ((TextView) findViewById(R.id.txtLoading)).setText("포토북 레이아웃을 불러오는 중입니다");
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutPickerDialog.this.dismiss();
            }
        });
        listContainer = findViewById(R.id.layoutList);
        topContainer = findViewById(R.id.layoutTop);
        // Loading starts at once; building the grid waits for LayoutLoadTask.onPostExecute.
        new LayoutLoadTask().execute(new Void[0]);
    }

    /**
     * Appends a grid of thumbnail cells for the group at index mainCategory in layoutData.groups;
     * it does not clear listContainer, and stateHandler clears it before its call.
     */
    public void addLayoutItems(final int mainCategory) {
        int imgCount = 0;
        LinearLayout rowLinear = null;
        for (int i = 0; i < layoutData.groups.get(mainCategory).items.size(); i++) 
        {
            // imgCount goes up on every pass, so here it always equals i.
            if (imgCount % columns == 0) { 
                // 한줄소절은 3개 이미지로 구성,새줄로 내려가야 하는경우에는 새로운 LinearLayout 에 추가한다.
                rowLinear = new LinearLayout(context);
                rowLinear.setOrientation(LinearLayout.HORIZONTAL);
                listContainer.addView(rowLinear);
            }
            // thumbFile names the preview image; xmlFile, read on click, names the layout itself.
            String fileName = layoutData.groups.get(mainCategory).items.get(i).thumbFile;
            final ImageView img = new ImageView(context);
            // The thumbnail bitmap is read from galrilioV2LayoutPath; a null result falls back to
            // the no_image_camera drawable.
            Bitmap bm = RowsAndBitmaps.decodeFile(WeekdaysAndRows.setScaleTypeAndNewBuilder(img, ScaleType.FIT_XY), StoragePaths.galrilioV2LayoutPath, fileName);
            if (bm != null) {
                img.setImageBitmap(bm); 
            }
            else
            {
                CartAndText.setDrawable(context, R.drawable.no_image_camera, img);
            }
            // The group and item indexes are stored on the view, and the click handler reads them
            // back from the tags.
            img.setTag(R.string.KEY_PARAM_1, mainCategory);
            img.setTag(R.string.KEY_PARAM_2, i);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int mainCategory = (int) v.getTag(R.string.KEY_PARAM_1);
                    int index = (int) v.getTag(R.string.KEY_PARAM_2);
                    selectedName = layoutData.groups.get(mainCategory).items.get(index).xmlFile;
                    String path = StoragePaths.galrilioV2LayoutPath + selectedName;
                    File file = new File(path);
                    // A present, non-empty file is used as it is and the dialog closes at once; a
                    // missing or zero-length file is fetched first.
                    if (file.exists() && file.length() != 0) {
                        LayoutPickerDialog.this.dismiss();
                    } else {
                        // The download runs on a plain worker thread so the tap doesn't block the
                        // UI thread.
                        Thread th = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                StringBuilder builder = new StringBuilder();
                                // The URL is the server base, then the layout download folder,
                                // then the file name.
                                UrlAndDownload.appendTwo(context, builder, "https://files.example/", "download/probook_v2/layout/");
                                String url = builder.append(selectedName).toString();
                                PathUtil.downloadTo(new StringBuilder().append(StoragePaths.galrilioV2LayoutPath), selectedName, url);
                                // Dialog.dismiss may be called from this worker thread; it posts
                                // the dismissal to the dialog's own handler once downloadTo has
                                // returned.
                                LayoutPickerDialog.this.dismiss();
                            }
                        });
                        th.start();
                    }
                }
            });

            /*Image size 를 설정해 놓습니다.*/
            {

                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(displayMetrics);
                // img_width and img_height are dp values passed to dpToPx; the width is split
                // among columns cells and the height starts at half of it.
                int img_width = ColorProfileUtil.roundDivideOffset(displayMetrics.widthPixels, displayMetrics.density, -60) / columns;
                int img_height = img_width / 2;
                // Here the paper size comes from settings.productType; B5 and A4 become inch
                // sizes, and other names must already be "WxH".
                String paperSize = PageRenderer.getPaperSizeName2(settings.productType);
                if (paperSize.equals("B5")) {
                    paperSize = "6.9x9.8";
                } else if (paperSize.equals("A4")) {
                    paperSize = "8.3x11.7";
                }
                String[] sizes = paperSize.split("x");
                // Square formats keep the half-width height; others are rescaled by scaleByRatio
                // with the width string and the parsed height.
                if (!sizes[0].equals(sizes[1])) {
                    float paperHeight = Float.parseFloat(sizes[1]);
                    img_height = (int) MathUtils.scaleByRatio(sizes[0], paperHeight, img_height);
                }

                TableRow.LayoutParams param = new TableRow.LayoutParams(PageRenderer.dpToPx(context, img_width), PageRenderer.dpToPx(context, img_height));
                // With columns 3, items 0, 1, 3, 4 and so on get 10dp on the right; every third
                // item ends its row with no margin.
                if (i % columns != columns - 1) {
                    param.rightMargin = PageRenderer.dpToPx(context, 10.0f);
                }
                // The last row gets no bottom margin. With 7 items, size/3 is 2, so item 6 (row 2)
                // gets 0 and items 3 to 5 get 10dp because 7 % 3 is not 0. With 6 items, items 3
                // to 5 are in row 1, 1 + 1 equals 2 and 6 % 3 is 0, so they get 0.
                if (i / columns == layoutData.groups.get(mainCategory).items.size() / columns ||
                        ((i / columns) + 1 == layoutData.groups.get(mainCategory).items.size() / columns && layoutData.groups.get(mainCategory).items.size() % columns == 0)) {
                    param.bottomMargin = PageRenderer.dpToPx(context, 0.0f);
                } else {
                    param.bottomMargin = PageRenderer.dpToPx(context, 10.0f);
                }

                RelativeLayout relLayout = new RelativeLayout(context);
                // The grey background forms a 2dp frame around an image that is 4dp smaller than
                // the cell.
                relLayout.setBackgroundColor(Color.parseColor("#dddddd"));
                RelativeLayout.LayoutParams relParam = new RelativeLayout.LayoutParams(PageRenderer.dpToPx(context, img_width - 4), PageRenderer.dpToPx(context, img_height - 4));
                relParam.setMargins(PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2), PageRenderer.dpToPx(context, 2));
                img.setScaleType(ScaleType.FIT_XY);
                relLayout.addView(img, relParam);
                rowLinear.addView(relLayout, param);
            }
            imgCount++;
        }
    }

    /**
     * Loads the layout configuration on a background thread, then starts building the grid on the
     * main thread.
     */
    public class LayoutLoadTask extends AsyncTask<Void, Void, Void> {
        public LayoutLoadTask() {
        }

        @Override
        public Void doInBackground(Void... arg0) {
            LayoutConfigLoader loader = new LayoutConfigLoader(LayoutPickerDialog.this.context, LayoutPickerDialog.this.settings.productType, "10");
            // The assignment happens off the main thread; the UI reads layoutData only after
            // onPostExecute, which AsyncTask runs on the main thread once doInBackground has
            // returned.
            LayoutPickerDialog.this.layoutData = loader.config;
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Width checking starts only now, so the tabs are built from the loaded data.
            LayoutPickerDialog.this.sizeHandler.sendEmptyMessage(0);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Checks every 50 ms until listContainer has been laid out with a positive width, then starts
     * stateHandler at state 0.
     */
    public final Handler sizeHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (LayoutPickerDialog.this.listContainer.getWidth() <= 0) {
                LayoutPickerDialog.this.sizeHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                LayoutPickerDialog.this.stateHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    public final Handler stateHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            // States run in order: 0 hides the content, 1 builds the filtered tabs and at most one
            // grid, 2 shows the content.
            switch (msg.what) {
                case 0:
                    LayoutPickerDialog.this.findViewById(R.id.scrollView).setVisibility(View.GONE);
                    LayoutPickerDialog.this.findViewById(R.id.dlg_header).setVisibility(View.GONE);
                    LayoutPickerDialog.this.stateHandler.sendEmptyMessage(1);
                    break;
                case 1:
                    // This message is queued on the same looper, so state 2 runs only after the
                    // tabs below are built.
                    LayoutPickerDialog.this.showListHandler.sendEmptyMessage(0);
                    LayoutPickerDialog.this.topContainer.removeAllViews();
                    LayoutPickerDialog.this.listContainer.removeAllViews();
                    for(int i = 0; i < LayoutPickerDialog.this.layoutData.groups.size(); i++) {
                        // Hidden groups never get a tab.
                        if(!LayoutPickerDialog.this.layoutData.groups.get(i).visible) 
                            continue;
                        // A group gets a tab only when its type matches the page type (1 cover, 7
                        // page, 2 prolog, 3 epilog) and its sizeSpec contains the product's paper
                        // size name.
                        if((settings.pageType == 1 && LayoutPickerDialog.this.layoutData.groups.get(i).type.equals("cover")
                        || (settings.pageType == 7 && LayoutPickerDialog.this.layoutData.groups.get(i).type.equals("page"))
                        || (settings.pageType == 2 && LayoutPickerDialog.this.layoutData.groups.get(i).type.equals("prolog"))
                        || (settings.pageType == 3 && LayoutPickerDialog.this.layoutData.groups.get(i).type.equals("epilog")))
                                && LayoutPickerDialog.this.layoutData.groups.get(i).sizeSpec.contains(PageRenderer.getPaperSizeName2(settings.productType)))
                        {
                            View cellView = new View(LayoutPickerDialog.this.context);
                            cellView = ((LayoutInflater) LayoutPickerDialog.this.context.getSystemService("layout_inflater")).inflate
                                (R.layout.dlg_layout_change_category_item_s8, null);
                            TextView tCategoryName = cellView.findViewById(R.id.txtCategoryName);
                            tCategoryName = (TextView) ViewUtils.setColorAndFindView("#000000", tCategoryName, cellView, R.id.txtCategoryName);
                            tCategoryName.setText(LayoutPickerDialog.this.layoutData.groups.get(i).name);
                            ((RelativeLayout) cellView.findViewById(R.id.layoutSelect)).setVisibility(View.INVISIBLE);
                            topContainer.addView(cellView);
                            // The tag is the index into layoutData.groups, not the tab position;
                            // skipped groups leave gaps, so the index has to be used against
                            // groups.
                            cellView.setTag(i);
                            cellView.setOnClickListener(new LayoutPickerCategoryClickListener(LayoutPickerDialog.this));

                            // The tab that starts selected depends on the frame count. If there
                            // are n frames, the tab whose index is n-1 is chosen, capped at index
                            // 5, so one tab at most adds its items to the list.
                            if(settings.imageFrames.size() == i + 1 || settings.imageFrames.size() >= 6 && i == 5)
                            {
                                // If the group at the chosen index was filtered out above, no tab
                                // starts highlighted and the list stays empty.
                                tCategoryName = cellView.findViewById(R.id.txtCategoryName);
                                ((RelativeLayout) ViewUtils.setColorAndFindView("#222450", tCategoryName, cellView, R.id.layoutSelect)).setVisibility(View.VISIBLE);
                                addLayoutItems(i);
                            }
                        }
                    }
                    break;
                case 2:
                    LayoutPickerDialog.this.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                    LayoutPickerDialog.this.findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                    LayoutPickerDialog.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                    // Stops the repeating loading-image messages now that the content is visible.
                    loadingHandler.removeMessages(0);
                    break;
            }
            return true;
        }
    });

    /**
     * Only forwards to state 2; returning false also runs the plain Handler's handleMessage, which
     * does nothing.
     */
    public final Handler showListHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            LayoutPickerDialog.this.stateHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**
     * Each message loads the loading_icon raw resource into imgLoading and schedules the next one
     * 100 ms later, until state 2 removes message 0.
     */
    public Handler loadingHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                ImageViewTarget viewTarget = new ImageViewTarget(findViewById(R.id.imgLoading));
                ImageRequestManager.with(getContext())
                        .load(R.raw.loading_icon)
                        .into(viewTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("LoadingImageHandler", "Cur Image index = 0");
            loadingHandler.sendEmptyMessageDelayed(0, 100);
        }
    };
}
