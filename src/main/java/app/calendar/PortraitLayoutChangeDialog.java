/*
 * Shows a two-column version of the layout picker for one calendar page, with the category menu
 * and btnClose hidden and imageClose as the visible close control. onCreate starts
 * PortraitDataTask, which loads the layout config into categoryData off the main thread.
 * layoutWaitHandler then polls until layoutList has a width and drives renderHandler through
 * message 0 (hide the list), 1 (rebuild headers and thumbnail rows) and 2 (reveal the list and
 * stop the loadingHandler loop). Headers share layoutTop equally by weight, thumbnails are decoded
 * at twice their cell size, and taps go to DialogItemClickListener through index tags.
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

public class PortraitLayoutChangeDialog extends Dialog {
    public Context context = null;
    public CalendarPage calendarInfo;
    public String selectedImageName = "";

    /**
     * Comes from the constructor's third argument; a category is listed only if its filterKeys
     * contains this value.
     */
    public String filterKey = "";

    public PortraitLayoutChangeDialog(Context context, CalendarPage pageInfo, String str) {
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

        setContentView(R.layout.dlg_portrait_layout_change_s8);
        // Touching outside closes the dialog, as back and imageClose do.
        setCanceledOnTouchOutside(true);

        // btnClose stays hidden while imageClose is shown, yet both still get a dismiss listener
        // below.
        findViewById(R.id.btnClose ).setVisibility(View.GONE);
        findViewById(R.id.imageClose).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutCategoryMenu).setVisibility(View.GONE);

        findViewById(R.id.btnClose ).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }

                }
        );

        findViewById(R.id.imageClose ).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }

                }
        );

        // layoutTop holds the category headers and layoutList the thumbnail rows; both must be set
        // before the data task posts its result.
        layoutList = findViewById(R.id.layoutList);
        layoutTop = findViewById(R.id.layoutTop);

        /**set info**/
        new PortraitDataTask().execute();
    }



    /**
     * Polls every 50 ms until layoutList reports a non-zero width, meaning it has been laid out,
     * and only then starts the build.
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
     * Runs the rebuild in three steps keyed by msg.what: 0 hides the scroll view, 1 clears and
     * refills the containers, 2 reveals the scroll view, hides the loading view and cancels
     * pending loadingHandler ticks.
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
                // This is queued first but handled only after this case returns, because
                // finishHandler and renderHandler share the same looper. Message 2 therefore shows
                // the list only after every view is added.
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
                // The page's index picks the category type: 8 gives "A", 9 gives "B" and 3 gives
                // "E". Any other index keeps only categories typed with the empty string.
                int curCgType = calendarInfo.index;

                if(curCgType == 8)
                    cgType = "A";
                else if(curCgType == 9)
                    cgType = "B";
                else if(curCgType == 3)
                    cgType = "E";
                else
                    cgType = "";

                // Counts the headers added so layoutTop's weightSum can be set once the loop ends.
                int categoryCount = 0;
                // No placeholder is added here; if nothing was loaded or nothing passes the
                // filter, layoutList stays empty.
                for(int i = 0; i < categoryData.categories.size(); i++){

                    // A header is added only when the category is enabled, lists filterKey and has
                    // the type chosen above. Its thumbnails also need the frame-count match below.
                    if(categoryData.categories.get(i).enabled == true && categoryData.categories.get(i).filterKeys.contains(filterKey) && categoryData.categories.get(i).type.equals(cgType) ) {

                        /**create category**/
                        View v;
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
                        LinearLayout.LayoutParams layoutTopVParam = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Each header gets weight 1, and weightSum becomes the header count after
                        // the loop, so n headers each take 1/n of layoutTop; three categories get
                        // a third each.
                        layoutTopVParam .weight = 1.f ;
                        v.setLayoutParams(layoutTopVParam);

                        layoutTop.addView(v);
                        categoryCount++;

                        /**category click**/
                        v.setTag(i);
                        // The tag holds this category's index in categoryData for the header's
                        // click listener.
                        v.setOnClickListener( new PortraitLayoutCategoryClickListener(PortraitLayoutChangeDialog.this) );

                        /**page match category**/
                        int curImageCount = calendarInfo.imageFrames.size();
                        // The category name must begin with a digit, which is taken as its image
                        // count; otherwise parseInt throws a NumberFormatException.
                        int totalMatchImageCount = Integer.parseInt(categoryData.categories.get(i).name.substring(0, 1)) ;

                        // Equal counts match. Pages with six or more frames also match category 6,
                        // and pages with no frames match category 1. For example, a page with 8
                        // frames lists a category whose name starts with 6.
                        if(curImageCount == totalMatchImageCount || ( curImageCount >= 6 && totalMatchImageCount == 6) || ( curImageCount ==  0 && totalMatchImageCount == 1)  ){
                            /**set background**/
                            rl = (RelativeLayout)ViewUtils.setColorAndFindView("#222450", tv, v, R.id.layoutSelect);
                            rl.setVisibility(View.VISIBLE);

                            for(int j = 0; j < categoryData.categories.get(i).layouts.size(); j++){

                                int numCol = 2;

                                // Every second thumbnail starts a new white row. Since j = 0
                                // always gives column 0, ll exists before use, and each matching
                                // category begins a fresh row.
                                column = j % numCol;
                                if(column == 0){
                                    ll = new LinearLayout(context);
                                    ll.setOrientation(LinearLayout.HORIZONTAL);
                                    ll.setBackgroundColor(Color.parseColor("#FFFFFF"));


                                    layoutList.addView(ll);
                                }

                                String imageName = categoryData.categories.get(i).layouts.get(j).thumbnail;

                                ImageView imageView = new ImageView(context);
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                                /**thumb image**/
                                int horizontalGap = PageRenderer.dpToPx(context, 120);
                                // Two cells share the screen width minus two gaps. For example, a
                                // 1080 px screen with dpToPx(120) at 360 px gives (1080 − 720) / 2
                                // = 180 px per cell.
                                int thumbWidth = ( AppUtils.getScreenWidth(context) - ( numCol * horizontalGap ))/ numCol;

                                int thumbHeight = 0;
                                String[] temp = PageRenderer.codeToPrintSize(calendarInfo.layoutCode).split("x");
                                // Here the height always comes from MathUtils.scaleByRatio, even
                                // for a square print size. The size string must contain an x, or
                                // reading temp[1] throws.
                                thumbHeight = (int) MathUtils.scaleByRatio(temp[0], Float.parseFloat(temp[1]), thumbWidth);

                                // The bitmap is requested at twice the cell size, so a 180 px cell
                                // asks for 360 px width. When no bitmap comes back, the no-image
                                // drawable is used.
                                Bitmap bm = PageRenderer.decodeSampledBitmap(StoragePaths.calendarLayoutPath + imageName, thumbWidth * 2, thumbHeight * 2);
                                if(bm != null){
                                    imageView.setImageBitmap(bm);
                                }

                                else CartAndText.setDrawable(context, R.drawable.no_image_camera, imageView);

                                /**set select image name**/
                                imageView.setTag(R.string.KEY_PARAM_1, i);
                                // These indexes let DialogItemClickListener find the tapped layout
                                // in categoryData.
                                imageView.setTag(R.string.KEY_PARAM_2, j);
                                imageView.setOnClickListener( new DialogItemClickListener(PortraitLayoutChangeDialog.this) );

                                /**margin**/
                                LinearLayout.LayoutParams param = null;

                                param = new TableRow.LayoutParams(thumbWidth, thumbHeight);
                                // The first column gets 30 dp outside and 10 dp inside, and the
                                // second column the mirror of that, so each pair sits symmetric in
                                // its row with 20 dp between cells.
                                if(column == 0) {
                                    param.leftMargin = PageRenderer.dpToPx(context, 30);
                                    param.rightMargin = PageRenderer.dpToPx(context, 10);
                                } else {
                                    param.leftMargin = PageRenderer.dpToPx(context, 10);
                                    param.rightMargin = PageRenderer.dpToPx(context, 30);
                                }

                                param.topMargin = PageRenderer.dpToPx(context, 10);
                                param.bottomMargin = PageRenderer.dpToPx(context, 10);


                                RelativeLayout relativeLayout = new RelativeLayout(context);
                                relativeLayout.setBackgroundColor(Color.parseColor("#dddddd"));

                                RelativeLayout.LayoutParams imageParam = null;

                                int margin = 4;
                                // The image is inset 4 px on each side so the gray cell background
                                // frames it; a 180 px cell holds a 172 px image.
                                imageParam = new RelativeLayout.LayoutParams(thumbWidth - (2 * margin), thumbHeight - (2 * margin));

                                imageParam.setMargins(margin, margin, margin, margin);
                                relativeLayout.addView(imageView, imageParam);

                                ll.addView(relativeLayout, param);


                            }
                        }
                    }

                }

                // Set after the loop so the sum equals the number of weighted headers just added.
                layoutTop.setWeightSum(categoryCount);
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
    public LinearLayout layoutList, layoutTop;

    /**
     * Loads the layout config on a worker thread and then starts the build on the main thread.
     */
    public class PortraitDataTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {

            LayoutConfigLoader dataLoader = new LayoutConfigLoader(context);
            // categoryData is replaced on the worker thread. renderHandler reads it only after
            // onPostExecute has posted to layoutWaitHandler.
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

        // Each tick loads the loading icon into imgLoading and reschedules itself 100 ms later
        // until renderHandler message 2 removes the pending tick. A load failure is printed and
        // the loop continues.
        @Override
        public void handleMessage(android.os.Message msg) {
            ImageViewTarget imageViewTarget = null;
            try {
                imageViewTarget = new ImageViewTarget(findViewById(R.id.imgLoading));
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
