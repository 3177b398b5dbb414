/*
 * Shows a dialog of layout groups as category tabs above a grid of thumbnails, from which the user
 * picks one layout. onCreate inflates the views and starts LoadLayoutTask, whose result replaces
 * layoutInfo. A chain of Handler messages then waits for listLayout to get a width, hides the
 * scroll view and header, builds tabs and thumbnails, and finally shows them again and stops the
 * loading animation. Picking a thumbnail stores its xml in selectedItem and dismisses the dialog.
 */
package app.calendar.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.RowsAndBitmaps;
import androidx.fragment.app.WeekdaysAndRows;

import com.google.firebase.DisplayHelpers;

import calc.MathUtils;
import imagerequest.ImageRequestManager;
import imagetarget.ImageViewTarget;
import common.LayoutInfo;
import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import fenralix.app.R;
import fenralix.app.newcalendar.CalendarPage;

public class LayoutChangeDialog extends Dialog {


    public Context context;
    public CalendarPage calendarInfo;
    public String keyword;
    /**
     * Stays "" unless a thumbnail was clicked, so dismissing by back, close or an outside touch
     * leaves it empty.
     */
    public String selectedItem = "";
    /**
     * Replaced on the worker thread by the loader's result; the build step reads it only after
     * that task has posted to waitLayoutHandler.
     */
    public LayoutInfo layoutInfo = new LayoutInfo();
    public LinearLayout listLayout;
    public LinearLayout topLayout;
    /**
     * Polls every 50 ms until listLayout has a positive width, then sends step 0 to buildHandler;
     * a list that never gets a width keeps it polling.
     */
    public final Handler waitLayoutHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (listLayout.getWidth() <= 0) {
                waitLayoutHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                buildHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });
    /**
     * Runs the build as three steps keyed on what: 0 hides the scroll view and header, 1 builds
     * the tabs and grid, and 2 shows them again, hides the loading view and stops loadingHandler.
     */
    public final Handler buildHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                buildHandler.sendEmptyMessage(1);
            } else if (msg.what == 1) {
                finishHandler.sendEmptyMessage(0); // reveals the list once this pass is done

                topLayout.removeAllViews();
                listLayout.removeAllViews();
                String childGroup = "";
                // calendarInfo.index 8 keeps only groups with calType "A", 9 only "B", and any
                // other index only groups whose calType is empty.
                if (calendarInfo.index == 8) {
                    childGroup = "A";
                } else if (calendarInfo.index == 9) {
                    childGroup = "B";
                }

                LinearLayout layout = null;
                for (int i = 0; i < layoutInfo.groups.size(); i++) {
                    // A group is listed only if display is on, its size contains keyword and its
                    // calType equals childGroup.
                    if (!layoutInfo.groups.get(i).display
                            || !layoutInfo.groups.get(i).size.contains(keyword)
                            || !layoutInfo.groups.get(i).calType
                            .equals(childGroup)) {
                        continue;
                    }

                    View button1 = new View(context);

                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View buttonView = inflater.inflate(
                            R.layout.dlg_layout_change_category_item, null);
                    TextView txtCategoryName = buttonView
                            .findViewById(R.id.txtCategoryName);
                    txtCategoryName = (TextView) ViewUtils.setColorAndFindView(
                            "#000000", txtCategoryName, buttonView,
                            R.id.txtCategoryName);
                    txtCategoryName.setText(layoutInfo.groups.get(i).name);
                    RelativeLayout layoutSelect = buttonView
                            .findViewById(R.id.layoutSelect);
                    layoutSelect.setVisibility(View.INVISIBLE);
                    topLayout.addView(buttonView);

                    // The tag is the group's index in layoutInfo.groups, not the tab's position in
                    // topLayout.
                    buttonView.setTag(i);

                    buttonView
                            .setOnClickListener(new CategoryItemClickListener(
                                    LayoutChangeDialog.this));

                    // The group name must start with a digit, which is read as pageCnt, or
                    // parseInt throws; for example, a name beginning "4" gives 4.
                    int pageCnt = Integer.parseInt(layoutInfo.groups.get(i).name.substring(0, 1));
                    // Only a group matching the frame count is preselected and has its thumbnails
                    // built, and six or more frames match a group of 6; for example, 8 frames
                    // select the "6" group. Every matching group appends to the same list.
                    if (calendarInfo.imageFrames.size() == pageCnt || (calendarInfo.imageFrames.size() >= 6 && pageCnt == 6)) {
                        RelativeLayout selectedLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124",
                                buttonView
                                        .findViewById(R.id.txtCategoryName),
                                buttonView, R.id.layoutSelect);
                        selectedLayout.setVisibility(View.VISIBLE);

                    } else {
                        continue;
                    }
                    // A new row starts at j = 0, so each group's thumbnails begin on a fresh row
                    // of four.
                    for (int j = 0; j < layoutInfo.groups.get(i).items.size(); j++) {

                        if (j % 4 == 0) {
                            layout = new LinearLayout(context);
                            layout.setOrientation(LinearLayout.HORIZONTAL);
                            listLayout.addView(layout);
                        }

                        String thumb = layoutInfo.groups.get(i).items.get(j).thumb;

                        ImageView btn = new ImageView(context);
                        Bitmap b = RowsAndBitmaps.decodeFile(WeekdaysAndRows.setScaleTypeAndNewBuilder(btn, ImageView.ScaleType.FIT_XY),
                                StoragePaths.calendarLayoutPath, thumb);
                        // A null result from decodeFile shows the no_image_camera placeholder
                        // instead.
                        if (b != null)
                            btn.setImageBitmap(b);
                        else
                            CartAndText.setDrawable(context, R.drawable.no_image_camera, btn);
                        btn.setTag(R.string.KEY_PARAM_1, i);
                        btn.setTag(R.string.KEY_PARAM_2, j);
                        btn.setOnClickListener(new ImageItemClickListener(
                                LayoutChangeDialog.this));
                        int screenWidth = AppUtils.getScreenWidth(context);
                        int buttonWidth = DisplayHelpers.cellWidth(context, 60.0F,
                                screenWidth, 4);

                        // The height stays equal to the width when the print size is square (both
                        // sides equal), so square thumbnails are square.
                        int buttonHeight = buttonWidth;
                        String printSize = PageRenderer
                                .codeToPrintSize(calendarInfo.layoutCode);
                        String sizes[] = printSize.split("x");
                        if (!sizes[0].equals(sizes[1])) {
                            float rate = Float.parseFloat(sizes[1]);
                            buttonHeight = (int) MathUtils.scaleByRatio(sizes[0], rate, buttonWidth);
                        }

                        RelativeLayout bl = new RelativeLayout(context);
                        bl.setBackgroundColor(Color.parseColor("#dddddd"));
                        // The cell is buttonWidth by buttonHeight, with a 10 dp bottom gap and,
                        // after the first cell of a row, a 10 dp left gap; the image is 8 px
                        // smaller inside a 4 px margin.
                        final TableRow.LayoutParams params = new TableRow.LayoutParams(
                                buttonWidth, buttonHeight);
                        params.bottomMargin = PageRenderer.dpToPx(context, 10.0F);
                        if (j % 4 != 0) {
                            params.leftMargin = PageRenderer.dpToPx(context, 10.0F);
                        }
                        final RelativeLayout.LayoutParams btnparam = new RelativeLayout.LayoutParams(
                                buttonWidth - 8, buttonHeight - 8);
                        btnparam.setMargins(4, 4, 4, 4);
                        bl.addView(btn, btnparam);
                        layout.addView(bl, params);
                    }
                }
            } else if (msg.what == 2) {
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                // Stops the loading animation by dropping its pending self-posted message.
                loadingHandler.removeMessages(0);

            }
            return true;
        }
    });

    /**
     * All handlers are created on the same thread and so share a looper, and step 1 posts here
     * before building. This message is therefore handled only after step 1 returns, and it then
     * sends step 2.
     */
    public final Handler finishHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            buildHandler.sendEmptyMessage(2);

            return false;
        }
    });
    /**
     * Each message loads loading_icon into imgLoading and re-posts itself after 100 ms, so once
     * started it repeats until step 2 removes the pending message; load errors are printed and the
     * loop goes on.
     */
    public Handler loadingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {


            try {
                ImageViewTarget imageViewTarget = new ImageViewTarget(
                        findViewById(R.id.imgLoading));
                ImageRequestManager.with(getContext()).load(R.raw.loading_icon)
                        .into(imageViewTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e("LoadingImageHandler", "Cur Image index = 0");

            loadingHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    public LayoutChangeDialog(Context context, CalendarPage calendarInfo,
                              String keyword) {
        super(context);
        this.context = context;
        this.calendarInfo = calendarInfo;
        this.keyword = keyword;
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView to drop the title bar; the
        // transparent window background leaves only the layout's own drawing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        setContentView(R.layout.dlg_layout_change);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.btnClose).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        LayoutChangeDialog.this.dismiss();
                    }
                });

        listLayout = findViewById(R.id.layoutList);
        topLayout = findViewById(R.id.layoutTop);

        // Loading runs off the UI thread because LayoutLoader opens and parses URL streams inside
        // its constructor.
        new LoadLayoutTask().execute();
    }

    public class LoadLayoutTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public Void doInBackground(Void... args) {
            // Runs on a worker thread; when the constructor returns, loader.layout is a
            // LayoutInfo, so layoutInfo is not set to null here.
            final LayoutLoader loader = new LayoutLoader(context);
            layoutInfo = loader.layout;
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so the handler chain starts there after
            // layoutInfo has been replaced.
            waitLayoutHandler.sendEmptyMessage(0);

        }
    }
}
