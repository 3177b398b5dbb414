/*
 * Shows a dialog of background thumbnails for an output book page and records which one the user
 * taps. onCreate starts BackgroundLoadTask, which fills backgroundCatalog off the UI thread. Its
 * onPostExecute posts to sizeHandler, which waits for the list container to be laid out and then
 * drives contentHandler through message 0 (hide list and header), 1 (build tile rows) and 2
 * (reveal list, hide loading). Each tile carries its group and item indices as view tags, and
 * BackgroundClickListener uses them to set selectedId from the catalog before dismissing. All
 * handlers are bound to the looper of the thread that constructed the dialog, so their messages
 * run one at a time in the order posted.
 */
package app.layoutchange;

import android.annotation.SuppressLint;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;

import ui.DesignXmlLoader;

import app.network.ColorProfileUtil;

import imagerequest.ImageRequestManager;

import imagetarget.ImageViewTarget;

import common.LayoutInfo;

import calc.MathUtils;

import fenralix.app.R;

import app.render.PageRenderer;
import app.render.StoragePaths;

public class BackgroundChangeDialog extends Dialog
{

    public Context context;
    public LinearLayout listLayout;
    /**
     * Starts as an empty LayoutInfo and is replaced by BackgroundLoadTask; tile building and click
     * lookups both index into it by group and item position.
     */
    public LayoutInfo backgroundCatalog;
    /**
     * Stays empty unless a tile is tapped; the close button and outside touches dismiss without
     * changing it.
     */
    public String selectedId = "";
    /**
     * Tiles per row: 1 for the "slogan" cut line type and 2 otherwise, set once in the constructor
     * and used both to divide the width and to decide row breaks.
     */
    public int tileCol;
    public fenralix.app.output.OutputBookPage outputBookPage;
    public DesignState mDesignRequest;

    public BackgroundChangeDialog(Context _context, DesignState _designState, fenralix.app.output.OutputBookPage _outputBookPage, Integer curPageNum)
    {
        super(_context);
        context = _context;
        mDesignRequest = _designState;
        backgroundCatalog = new LayoutInfo();
        outputBookPage = _outputBookPage;
        String cutlineType = PageRenderer.getCutlineType(mDesignRequest.designType);
        if(cutlineType.equals("slogan")){
            tileCol = 1;
        } else {
            tileCol = 2;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise the framework throws
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background means only the layout's own drawing shows around the
        // content.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dlg_background_change);
        setCanceledOnTouchOutside(true);

        listLayout = findViewById(R.id.layoutList);

        ((ImageView) findViewById(R.id.btnClose)).setVisibility(View.VISIBLE);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackgroundChangeDialog.this.dismiss();
            }
        });
        ((TextView) findViewById(R.id.txtLoading)).setText("출력 배경을 불러오는 중입니다");
        // The catalog loads off the UI thread, and nothing is drawn into the list until its
        // onPostExecute fires.
        BackgroundLoadTask loadTask = new BackgroundChangeDialog.BackgroundLoadTask();
        loadTask.execute();
    }

    //배경 로드 Task 정의
    public class BackgroundLoadTask extends AsyncTask<Void, Void, Object>
    {
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Void... params)
        {
            // Design type 22 filters backgrounds by the galriLio thumbnail; every other type reads
            // the paper config for the book type.
            if(mDesignRequest.designType == 22){
                backgroundCatalog = DesignXmlLoader.loadBackgroundFiltered(context, mDesignRequest.galriLio.thumbnail, false);
            } else {
                // PaperConfigLoader reads the configuration for the page's book type; only its
                // backgroundConfig is kept.
                backgroundCatalog = new PaperConfigLoader(context, outputBookPage.bookType, "100").backgroundConfig;
            }
            return  null;
        }

        @Override
        public void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so the sizing poll starts only after
            // backgroundCatalog has been replaced.
            sizeHandler.sendEmptyMessage(0);
        }
    }

    public final Handler sizeHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // The width stays 0 until the list container has been measured and laid out, so the
            // check repeats every 50 ms until then.
            if (listLayout.getWidth() <= 0)
            {
                sizeHandler.sendEmptyMessageDelayed(0, 50);
            }
            else
            {
                contentHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    public final Handler contentHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                // Hides the list and header during the rebuild; the rebuild itself runs as the
                // separate message 1.
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                contentHandler.sendEmptyMessage(1);
            }
            else if (msg.what == 1)
            {
                // This is posted before the rebuild but handled after it: the loop below finishes
                // inside this message, and then showHandler posts message 2 to reveal the list.
                showHandler.sendEmptyMessage(0);
                //리스트 컨텐츠를 모두 지운다.
                listLayout.removeAllViews();
                /* 디스플레이 사이즈와 타입에 따른 계산 */
                DisplayMetrics outMetrics = new DisplayMetrics();
                WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(outMetrics);
                float density = outMetrics.density;
                // Usable tile-grid width in dp, taken from the screen pixel width and density; spw
                // then splits it across the columns, so 300 dp over 2 columns gives 150 dp per
                // tile.
                int dpWidth = ColorProfileUtil.roundDivideOffset(outMetrics.widthPixels, density, -60);
                /* 뷰 루프를 제작 */
                int spw =  dpWidth / tileCol;

                int sph;
                //문자설정.
                String sph_str= PageRenderer.getSizeDimensions(outputBookPage.bookType);
                //나비책이면 싸이즈 디비컬럼이름으로 체크
                if (outputBookPage.bookType == 22) {
                    // Every "did" substring is removed from the thumbnail name before the WxH
                    // split.
                    sph_str = mDesignRequest.galriLio.thumbnail.replaceAll("did", "");
                }

                // sph_str must read as "WxH", because without an "x" the sizeInfo[1] access
                // throws. Equal halves mean a square page, so the tile height equals its width;
                // otherwise the height is scaled from the pair.
                String[] sizeInfo = sph_str.split("x");
                if (sizeInfo[0].equals(sizeInfo[1])){
                    sph = spw;
                } else {
                    float pxy = Float.parseFloat(sizeInfo[1]);
                    sph = (int) MathUtils.scaleByRatio(sizeInfo[0], pxy, spw);
                }
                // For book type 22 the height is recomputed as the page's main height/width ratio
                // times spw, overriding the value from the size string.
                if(outputBookPage.bookType == 22) {
                    sph = (int) (outputBookPage.getMainHeight() / outputBookPage.getMainWidth() * spw);
                }
                LinearLayout inLinearLayout=null;

                // Because j restarts at 0 for each group, every group that is shown opens a new
                // row.
                for(int i=0; i<backgroundCatalog.groups.size(); i++) {
                    //사용 설정된 그룹만 표시.
                    if (!backgroundCatalog.groups.get(i).display) {
                        continue;
                    }
                    for(int j=0; j<backgroundCatalog.groups.get(i).items.size(); j++) {
                        // A new horizontal row starts every tileCol items; with two columns that
                        // happens at j = 0, 2, 4.
                        if (j % tileCol == 0) {
                            inLinearLayout = new LinearLayout(context);
                            inLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                            listLayout.addView(inLinearLayout);
                        }

                        String fileName = backgroundCatalog.groups.get(i).items.get(j).thumb;

                        ImageView fileIconView = new ImageView(context);
                        fileIconView.setScaleType(ImageView.ScaleType.FIT_XY);
                        String thumbnailView;
                        //나비책인경우 자료아이디 썸네일경로 사용.
                        if(outputBookPage.bookType == 22){
                            thumbnailView = CartAndText.append(new StringBuilder(), StoragePaths.designIdBackgroundPath, fileName);
                        }else{
                            //일반자료는 일반출력 썸네일 경로 사용.
                            thumbnailView = CartAndText.append(new StringBuilder(), StoragePaths.outputBackgroundPath, fileName);
                        }
                        // Decodes the local thumbnail sampled toward twice the tile's dp size; a
                        // null result falls back to the placeholder drawable.
                        Bitmap fileIconBitmap = PageRenderer.decodeSampledBitmap(thumbnailView, spw * 2, sph * 2);

                        if(fileIconBitmap != null){
                            fileIconView.setImageBitmap(fileIconBitmap);
                        }else{
                            CartAndText.setDrawable(context,
                                    R.drawable.no_image_camera, fileIconView);
                        }
                        // The group and item indices travel as tags, so BackgroundClickListener
                        // can find the catalog entry from the tapped view alone.
                        fileIconView.setTag(R.string.KEY_PARAM_1, i);
                        fileIconView.setTag(R.string.KEY_PARAM_2, j);
                        fileIconView.setOnClickListener(new BackgroundClickListener(BackgroundChangeDialog.this));

                        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                                PageRenderer.dpToPx(context, spw),
                                PageRenderer.dpToPx(context, sph)
                        );
                        // Every tile gets a 10 dp top gap, and every tile after the first in its
                        // row also gets a 10 dp left gap.
                        layoutParams.topMargin  = PageRenderer.dpToPx(context, 10);
                        if (!(j % tileCol == 0)){
                            layoutParams.leftMargin  = PageRenderer.dpToPx(context, 10);
                        }

                        RelativeLayout relativeLayout = new RelativeLayout(context);
                        relativeLayout.setBackgroundColor(Color.parseColor("#000000"));

                        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                                PageRenderer.dpToPx(context, spw),
                                PageRenderer.dpToPx(context, sph)
                        );
                        // The black container with 1-pixel margins around the image lets black
                        // show at the thumbnail's edges.
                        rParams.setMargins(1,1,1,1);
                        relativeLayout.addView(fileIconView,rParams);
                        // inLinearLayout is set by this point, because item j = 0 of each shown
                        // group always creates a row first.
                        inLinearLayout.addView(relativeLayout, layoutParams);
                    }
                }
            }
            else if (msg.what == 2)
            {
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                // Reveals the built list and removes any pending loading-animation tick.
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingHandler.removeMessages(0);
            }

            return true;
        }
    });
    public final Handler showHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message message)
        {
            contentHandler.sendEmptyMessage(2); //콘텐츠 출력로딩 끄기 핸들러
            // Returning false lets the Handler's own handleMessage run as well, and for a plain
            // Handler that does nothing.
            return false;
        }
    });
    @SuppressLint("HandlerLeak")
    public Handler loadingHandler = new Handler()
    {
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg)
        {
            try
            {
                // Each tick loads the loading_icon resource into imgLoading; exceptions are
                // printed and the cycle continues.
                ImageViewTarget imageViewTarget = new ImageViewTarget(findViewById(R.id.imgLoading));
                ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(imageViewTarget);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            Log.e("LoadingImageHandler", "Cur Image index = " + 0);
            // Reschedules itself every 100 ms; message 2 of contentHandler removes the pending
            // tick, which ends the cycle.
            loadingHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

}
