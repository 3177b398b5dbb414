/*
 * Shows a dialog of layout categories and layout thumbnails for one calendar page. onCreate starts
 * LayoutDataTask, which loads the layout config into categoryData off the main thread. When the
 * task finishes, layoutWaitHandler polls until layoutList has a width, then sends renderHandler
 * message 0, which hides the list and sends 1. Message 1 rebuilds the category header row and, for
 * each category whose leading digit matches the page's frame count, a four-column thumbnail grid.
 * Message 2 then reveals the list and stops the loadingHandler loop. Thumbnail taps go to
 * ImageClickListener through index tags on each image.
 */
package app.calendar;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.RowsAndBitmaps;
import androidx.fragment.app.WeekdaysAndRows;

import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import common.LayoutInfo;
import imagerequest.ImageRequestManager;
import imagetarget.ImageViewTarget;
import fenralix.app.R;
import fenralix.app.newcalendar.CalendarPage;
import calc.MathUtils;

public class LayoutChangeDialog extends Dialog {
    /**
     * Used to inflate views, to convert sizes and read the screen width, and read by
     * ImageClickListener when it builds the download address.
     */
    public Context context = null;
    public CalendarPage calendarInfo;
    /**
     * Written by ImageClickListener with the tapped layout's file name; empty until a thumbnail is
     * tapped.
     */
    public String selectedImageName = "";

    /**
     * Comes from the constructor's third argument; a category is listed only if its filterKeys
     * contains this value.
     */
    public String filterKey = "";

    public LayoutChangeDialog(Context context, CalendarPage pageInfo, String str) {
        super(context);
        this.context = context;
        this.calendarInfo = pageInfo;
        filterKey = str;
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dlg_layout_change);
        // Touching outside closes the dialog, just as back and the close button do.
        setCanceledOnTouchOutside(true);

        findViewById(R.id.btnClose ).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                }
        );

        // Both containers are looked up before the data task starts, because renderHandler fills
        // them once the data arrives.
        layoutList = findViewById(R.id.layoutList);
        layoutTop = findViewById(R.id.layoutTop);

        /**set info**/
        new LayoutDataTask().execute();
    }


    /**
     * Polls every 50 ms until layoutList reports a non-zero width, meaning it has been laid out,
     * and only then starts the build; a message that arrives earlier just reschedules itself.
     */
    public final Handler layoutWaitHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg){

            /**check size**/
            if(layoutList.getWidth() <= 0)
                layoutWaitHandler.sendEmptyMessageDelayed(0, 50);
            else {
                renderHandler.sendEmptyMessage(0);
            }

            return true;
        }
    });

    /**
     * Runs the rebuild in three steps keyed by msg.what: 0 hides the scroll view and shows the
     * header, 1 clears and refills layoutTop and layoutList, 2 reveals the scroll view, hides the
     * loading view and cancels pending loadingHandler ticks.
     */
    public final Handler renderHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 0){
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                renderHandler.sendEmptyMessage(1);
            }
            else if(msg.what == 1) {

                // This is queued first but handled only after this case returns. finishHandler and
                // renderHandler were created on the same thread and share its looper, so message 2
                // reveals the list only after all views are added.
                finishHandler.sendEmptyMessage(0);

                // Clearing both containers keeps a repeated message 1 from duplicating headers or
                // rows.
                layoutTop.removeAllViews();
                layoutList.removeAllViews();

                TextView tv;
                RelativeLayout rl;
                LinearLayout ll = null;

                int column = 0;

                String cgType = "";
                // The page's index picks which category type is shown: 8 gives "A", 9 gives "B"
                // and 3 gives "E". Any other index shows only categories whose type is the empty
                // string.
                int curCgType = calendarInfo.index;

                if(curCgType == 8)
                    cgType = "A";
                else if(curCgType == 9)
                    cgType = "B";
                else if(curCgType == 3)
                    cgType = "E";
                else
                    cgType = "";

                // The placeholder text appears only when no categories were loaded at all; if
                // categories exist but none pass the filter, layoutList is left empty.
                if(categoryData.categories.size() == 0){
                    TextView temp = new TextView(context);
                    LinearLayout.LayoutParams temp_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PageRenderer.dpToPx(context, 280) );
                    temp_params.gravity = Gravity.CENTER;
                    temp.setLayoutParams(temp_params);
                    temp.setTextColor(Color.parseColor("#000000"));
                    temp.setTextSize(20);
                    temp.setText("준비중입니다.");
                    temp.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    temp.setGravity(Gravity.CENTER);
                    layoutList.addView(temp);
                    temp.setVisibility(View.VISIBLE);
                }

                for(int i = 0; i < categoryData.categories.size(); i++){

                    // A header is added only when the category is enabled, lists filterKey and has
                    // the type chosen above. Its thumbnails are added only if it also matches the
                    // frame count below.
                    if(categoryData.categories.get(i).enabled == true && categoryData.categories.get(i).filterKeys.contains(filterKey) && categoryData.categories.get(i).type.equals(cgType) ) {

                        /**create category**/
                        View v = new View(context);
                        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = layoutInflater.inflate(R.layout.dlg_layout_change_category_item_s8, null);

                        /**category text**/
                        tv = v.findViewById(R.id.txtCategoryName);
                        tv = (TextView) ViewUtils.setColorAndFindView("#000000", tv, v, R.id.txtCategoryName);
                        tv.setText(categoryData.categories.get(i).name);

                        /**selection mark**/
                        rl = v.findViewById(R.id.layoutSelect);
                        // The selection mark starts hidden and is shown only for the category
                        // whose thumbnails are listed.
                        rl.setVisibility(View.INVISIBLE);

                        /**add category**/
                        layoutTop.addView(v);

                        /**category click**/
                        v.setTag(i);
                        // The tag holds this category's index in categoryData for the header's
                        // click listener.
                        v.setOnClickListener( new LayoutCategoryClickListener(LayoutChangeDialog.this) );

                        /**page match category**/
                        int curImageCount = calendarInfo.imageFrames.size();
                        // The category name must begin with a digit, which is taken as its image
                        // count; a name starting with anything else makes parseInt throw a
                        // NumberFormatException.
                        int totalMatchImageCount = Integer.parseInt(categoryData.categories.get(i).name.substring(0, 1)) ;

                        // Equal counts match. Pages with six or more frames also match category 6,
                        // and pages with no frames match category 1. For example, a page with 0
                        // frames lists a category whose name starts with 1, and one with 8 frames
                        // lists a category starting with 6.
                        if(curImageCount == totalMatchImageCount || ( curImageCount >= 6 && totalMatchImageCount == 6) || ( curImageCount ==  0 && totalMatchImageCount == 1)  ){
                            /**set background**/
                            rl = (RelativeLayout)ViewUtils.setColorAndFindView("#222450", tv, v, R.id.layoutSelect);
                            rl.setVisibility(View.VISIBLE);

                            LinearLayout.LayoutParams param = null;

                            for(int j = 0; j < categoryData.categories.get(i).layouts.size(); j++){

                                int numCol = 4;

                                // Every fourth thumbnail starts a new horizontal row. Since j = 0
                                // always gives column 0, ll is created before its first use, and
                                // each matching category begins on a fresh row.
                                column = j % numCol;
                                if(column == 0){
                                    ll = new LinearLayout(context);
                                    ll.setOrientation(LinearLayout.HORIZONTAL);

                                    layoutList.addView(ll);
                                }

                                String imageName = categoryData.categories.get(i).layouts.get(j).thumbnail;

                                ImageView imageView = new ImageView(context);

                                // The thumbnail is read from the local layout folder; when no
                                // bitmap comes back, the no-image drawable is shown instead.
                                Bitmap bm = RowsAndBitmaps.decodeFile(WeekdaysAndRows.setScaleTypeAndNewBuilder(imageView, ImageView.ScaleType.FIT_XY), StoragePaths.calendarLayoutPath, imageName);
                                if(bm != null){
                                    imageView.setImageBitmap(bm);
                                }

                                else CartAndText.setDrawable(context, R.drawable.no_image_camera, imageView);

                                // These indexes let ImageClickListener look up this layout's
                                // fileName in categoryData when the image is tapped.
                                imageView.setTag(R.string.KEY_PARAM_1, i);
                                imageView.setTag(R.string.KEY_PARAM_2, j);
                                imageView.setOnClickListener(new  ImageClickListener(LayoutChangeDialog.this));

                                int gap_width = PageRenderer.dpToPx(context, 60);
                                float screenWidth = AppUtils.getScreenWidth(context);
                                // Four cells share the screen width minus four gaps. For example,
                                // a 1080 px screen with dpToPx(60) at 180 px gives (1080 − 720) /
                                // 4 = 90 px per cell.
                                int thumbSize = (int) ((screenWidth - ( 4 * gap_width))/ numCol);

                                int thumbHeight = 0;
                                // The print size string is split on "x" into two parts, so it must
                                // contain an x or reading temp[1] throws.
                                String[] temp = PageRenderer.codeToPrintSize(calendarInfo.layoutCode).split("x");
                                // For a square print size the cell is as tall as it is wide.
                                if(!temp[0].equals(temp[1])) {
                                    // For a non-square size, the cell height comes from
                                    // MathUtils.scaleByRatio given both parts and the cell width.
                                    thumbHeight = (int) MathUtils.scaleByRatio(temp[0], Float.parseFloat(temp[1]), thumbSize);
                                } else {
                                    thumbHeight = thumbSize;
                                }

                                /**margin**/
                                rl = new RelativeLayout(context);
                                rl.setBackgroundColor(Color.parseColor("#dddddd"));

                                // TableRow.LayoutParams is a LinearLayout.LayoutParams subclass,
                                // so it can be used in the row ll; every cell gets a 10 dp bottom
                                // gap.
                                param = new TableRow.LayoutParams(thumbSize, thumbHeight);
                                param.bottomMargin = PageRenderer.dpToPx(context, 10);

                                // Only cells after the first in a row get a left gap, so each row
                                // starts flush.
                                if(column != 0)
                                    param.leftMargin = PageRenderer.dpToPx(context, 10);

                                RelativeLayout.LayoutParams imageParam = null;

                                int margin = 4;
                                // The image is inset 4 px on each side so the gray cell background
                                // shows as a frame; a 90 px cell holds an 82 px image.
                                imageParam = new RelativeLayout.LayoutParams(thumbSize - (2 * margin), thumbHeight - (2 * margin));

                                imageParam.setMargins(margin, margin, margin, margin);
                                rl.addView(imageView, imageParam);

                                ll.addView(rl, param);
                            }

                        }

                    }

                }
            }

            else if(msg.what == 2){

                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);

                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                // Removing queued ticks ends the loadingHandler loop, which otherwise reposts
                // itself every 100 ms.
                loadingHandler.removeMessages(0);
            }

            return true;

        }
    } );

    /**
     * Only forwards message 2 to renderHandler. Returning false also lets the Handler's own
     * handleMessage run, which does nothing because it is not overridden.
     */
    public final Handler finishHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            renderHandler.sendEmptyMessage(2);
            return false;
        }
    });

    /**layout data params**/
    public LayoutInfo categoryData = new LayoutInfo();
    /**
     * layoutTop holds the category headers and layoutList the thumbnail rows; both are set in
     * onCreate.
     */
    public LinearLayout layoutList, layoutTop;

    /**
     * Loads the layout config on a worker thread and, once done, starts the build on the main
     * thread.
     */
    public class LayoutDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {

            LayoutConfigLoader dataLoader = new LayoutConfigLoader(context);
            // categoryData is replaced here on the worker thread. renderHandler reads it only
            // after onPostExecute has posted to layoutWaitHandler.
            categoryData = dataLoader.layoutConfig;

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            layoutWaitHandler.sendEmptyMessage(0);
        }
    }

    /**loading image**/
    public Handler loadingHandler = new Handler(){

        // Each tick loads the loading icon into imgLoading, then reschedules itself 100 ms later
        // until renderHandler message 2 removes the pending tick. A load failure is printed and
        // the loop continues.
        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                ImageViewTarget imageViewTarget = new ImageViewTarget(findViewById(R.id.imgLoading));
                ImageRequestManager.get(getContext()).load(R.raw.loading_icon).into(imageViewTarget);
            }catch(Exception e) {
                e.printStackTrace();
            }

            int nextImageIndex = 0;
            Log.e("LoadingImageHandler", "Cur Image index = " + nextImageIndex );

            loadingHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

}
