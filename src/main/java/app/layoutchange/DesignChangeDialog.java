/*
 * Shows a dialog of design cover thumbnails and, when one is tapped, downloads that design's
 * background, layout and deco files before closing. onCreate posts straight to sizeHandler, which
 * waits for the list container to get a width and then drives contentHandler through message 0
 * (hide), 1 (build rows from categories) and 2 (reveal, stop loading ticks). Thumbnails load from
 * remote preview URLs through imageLoader, using the options built in the constructor.
 * DesignClickListener stores the tapped item in selectedItem and starts DesignDownloadTask, which
 * reads that field on a worker thread. The task shows a non-cancelable LoadingDialog while
 * downloading, then dismisses both that dialog and this one.
 */
package app.layoutchange;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndPrefixNames;

import app.network.ColorProfileUtil;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;

import imagerequest.ImageRequestManager;

import imagetarget.ImageViewTarget;

import util.PathUtil;

import calc.MathUtils;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;

import java.io.File;
import java.util.ArrayList;

public class DesignChangeDialog extends Dialog
{
    public Context context;
    public DesignState mDesignRequest;
    /**
     * Only entries here produce tiles, and the indices stored on each tile are positions in this
     * list.
     */
    public ArrayList<BookData> categories = new ArrayList<>();
    /**
     * Set by DesignClickListener just before DesignDownloadTask runs; its attrKey, attrName and
     * attrLabel name the background, layout and deco files, and all three must be non-null because
     * the task calls isEmpty on them.
     */
    public BookData.BookAttribute selectedItem;
    public LinearLayout listLayout;
    /**
     * The constructor overwrites this default: 1 for the "slogan" cut line type and 2 otherwise.
     */
    public int tileCol = 1;
    public fenralix.app.output.OutputBookPage outputBookPage;
    /**
     * Image loader and options shared by every cover tile; the options are filled in by the
     * constructor.
     */
    public ImageLoader imageLoader;
    public DisplayOptions imageOptions;

    public DesignChangeDialog(Context _context, DesignState _designState, fenralix.app.output.OutputBookPage _outputBookPage, Integer curPageNum)
    {
        super(_context);
        imageLoader = ImageLoader.getInstance();
        context = _context;
        mDesignRequest = _designState;
        outputBookPage = _outputBookPage;
        String cutlineType = PageRenderer.getCutlineType(mDesignRequest.designType);

        if (cutlineType.equals("slogan"))
        {
            tileCol = 1;
        }
        else
        {
            tileCol = 2;
        }

        //썸네일 이미지 옵션 설정.
        DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
        // The no_image_camera drawable fills both the loading and the empty-URI slots. Memory and
        // disk caching are on, EXIF is considered, the view is reset before each load, and corners
        // are rounded with radius 5.
        builder.imageResOnLoading = R.drawable.no_image_camera;
        builder.imageResForEmptyUri = R.drawable.no_image_camera;
        builder.cacheInMemory = true;
        builder.cacheOnDisk = true;
        builder.considerExifParams = true;
        builder.resetViewBeforeLoading = true;
        builder.roundRadius = 5;
        imageOptions = builder.build();
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the dialog directly without making any selection.
        this.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dlg_portrait_layout_change);
        setCanceledOnTouchOutside(true);
        ((TextView) findViewById(R.id.txtTitle)).setText("디자인변경");
        ((TextView) findViewById(R.id.txtLoading)).setText("디자인목록을 불러오는 중입니다");
        // The header close button is hidden but still wired up; imageClose is the visible close
        // control.
        findViewById(R.id.btnClose).setVisibility(View.GONE);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        findViewById(R.id.imageClose).setVisibility(View.VISIBLE);
        findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        listLayout = findViewById(R.id.layoutList);
        findViewById(R.id.layoutTop).setVisibility(View.GONE);
        // No load task runs here: the list is built from whatever categories holds once the
        // container has a width.
        sizeHandler.sendEmptyMessage(0);
    }

    public final Handler sizeHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Polls every 50 ms until the list container has been laid out with a nonzero width.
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
    @SuppressLint("ResourceType")
    public final Handler contentHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                // Hides the list and header while rebuilding; the build itself runs as message 1.
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                contentHandler.sendEmptyMessage(1);
            }
            else if (msg.what == 1)
            {
                // This message is handled only after the current one returns, so the whole grid is
                // built before message 2 reveals it.
                showHandler.sendEmptyMessage(0);
                listLayout.removeAllViews();
                //리스트 컨텐츠를 모두 지운다.
                listLayout.removeAllViews();
                //슬로건/포스트카드 카테고리는 제외.
                    int loopVStack = 0;
                    LinearLayout inLinearLayout = null;

                    // loopVStack counts placed tiles across all categories, so rows keep filling
                    // across category boundaries. With two columns and categories of 3 and 1
                    // tiles, the fourth tile shares the second row with the third.
                    for(int i=0; i<categories.size(); i++) {
                        // i keeps counting through skipped categories, so the tags stored below
                        // still match positions in categories.
                        if (categories.get(i).fontStyle.equals("slogan00") || categories.get(i).fontStyle.equals("postcard00") ){
                            continue;
                        } else {
                            for(int j=0; j<categories.get(i).coverItems.size(); j++) {
                                // The row check runs before the empty-name check, and a skipped
                                // item does not advance loopVStack.
                                if (loopVStack % tileCol == 0) {
                                    inLinearLayout = new LinearLayout(context);
                                    inLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    listLayout.addView(inLinearLayout);
                                }
                                String coverYName = categories.get(i).coverItems.get(j).attrImage;
                                // Items without a preview image name get no tile and take no grid
                                // slot.
                                if (coverYName == null || coverYName.equals("")) {
                                    continue;
                                }
                                DisplayMetrics outMetrics = new DisplayMetrics();
                                WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                                wm.getDefaultDisplay().getMetrics(outMetrics);
                                float density = outMetrics.density;
                                // Usable tile-grid width in dp, from the screen pixel width and
                                // density; 300 dp over 2 columns gives spw = 150.
                                int dpWidth = ColorProfileUtil.roundDivideOffset(outMetrics.widthPixels, density, -60);
                                /* 뷰 루프를 제작 */
                                int spw =  dpWidth / tileCol;

                                int sph;
                                //문자설정.
                                String sph_str= PageRenderer.getSizeDimensions(outputBookPage.bookType);
                                //나비책이면 싸이즈 디비컬럼이름으로 체크
                                if (outputBookPage.bookType == 22) {
                                    // Every "did" substring is removed before the WxH split.
                                    sph_str = mDesignRequest.galriLio.thumbnail.replaceAll("did", "");
                                }

                                // sph_str must contain "x" or sizeInfo[1] throws. Equal halves
                                // give a square tile; otherwise the height is scaled from the
                                // width-height pair.
                                String[] sizeInfo = sph_str.split("x");
                                if (sizeInfo[0].equals(sizeInfo[1])){
                                    sph = spw;
                                } else {
                                    float pxy = Float.parseFloat(sizeInfo[1]);
                                    sph = (int) MathUtils.scaleByRatio(sizeInfo[0], pxy, spw);
                                }
                                // For book type 22 the height is replaced by the main height/width
                                // ratio times spw.
                                if(outputBookPage.bookType == 22) {
                                    sph = (int) (outputBookPage.getMainHeight() / outputBookPage.getMainWidth() * spw);
                                }
                                String thumbnailView;
                                // The preview URL is the fixed base, then the designid or
                                // paper_fancy_s2 preview path chosen by book type, then the
                                // cover's attrImage name.
                                StringBuilder urlBuilder = new StringBuilder();
                                //나비책인경우 자료아이디 썸네일경로 사용.
                                if(outputBookPage.bookType == 22){
                                    AppUtils.getServerUrl(context);
                                    urlBuilder.append("https://files.example/");
                                    thumbnailView = CartAndText.append(urlBuilder, "/download/designid/preview/", coverYName);
                                }else{
                                    AppUtils.getServerUrl(context);
                                    urlBuilder.append("https://files.example/");
                                    thumbnailView = CartAndText.append(urlBuilder, "/download/paper_fancy_s2/preview/", coverYName);
                                }

                                //썸네일적용.
                                ImageView coverImageView = new ImageView(context);
                                coverImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                // The thumbnail comes through imageLoader with the shared options
                                // rather than from a local decode.
                                imageLoader.displayImage(thumbnailView, coverImageView, imageOptions);

                                // The tags hold category index i and item index j, not loopVStack,
                                // and DesignClickListener uses them to look the item up.
                                coverImageView.setTag(R.string.KEY_PARAM_1, i);
                                coverImageView.setTag(R.string.KEY_PARAM_2, j);
                                coverImageView.setOnClickListener(new DesignClickListener(DesignChangeDialog.this));

                                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                                        PageRenderer.dpToPx(context, spw),
                                        PageRenderer.dpToPx(context, sph)
                                );
                                // All tiles get a 10 dp top gap; a tile that is not first in its
                                // row by loopVStack also gets a 10 dp left gap.
                                layoutParams.topMargin  = PageRenderer.dpToPx(context, 10);
                                if (!(loopVStack % tileCol == 0)){
                                    layoutParams.leftMargin  = PageRenderer.dpToPx(context, 10);
                                }

                                RelativeLayout relativeLayout = new RelativeLayout(context);
                                relativeLayout.setBackgroundColor(Color.parseColor("#000000"));

                                RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(
                                        PageRenderer.dpToPx(context, spw),
                                        PageRenderer.dpToPx(context, sph)
                                );
                                // The 1-pixel margins let the black container show at the
                                // thumbnail's edges.
                                rParams.setMargins(1,1,1,1);
                                relativeLayout.addView(coverImageView,rParams);
                                // inLinearLayout is set before any add, because loopVStack 0
                                // creates the first row.
                                inLinearLayout.addView(relativeLayout, layoutParams);
                                // The count advances only after a tile is placed, so skipped items
                                // do not shift the columns.
                                loopVStack++;
                            }
                        }
                    }
            }
            else if (msg.what == 2)
            {
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                // Reveals the list and header, hides the loading area and drops any pending
                // loading tick.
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
            // Returning false also runs the Handler's own handleMessage, which does nothing for a
            // plain Handler.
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
                // Each tick loads the loading_icon resource into imgLoading; failures are printed
                // and the cycle continues.
                ImageViewTarget imageViewTarget = new ImageViewTarget(findViewById(R.id.imgLoading));
                ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(imageViewTarget);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            Log.e("LoadingImageHandler", "Cur Image index = " + 0);
            // Reschedules itself every 100 ms until message 2 of contentHandler removes the
            // pending tick.
            loadingHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    public class DesignDownloadTask extends AsyncTask<Void, Void, Object>
    {
        /**
         * Belongs to this task instance; each click creates a new task.
         */
        public LoadingDialog progressDialog = null;

        public DesignDownloadTask() {}

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            if (progressDialog != null)
                progressDialog.dismiss();

            // Non-cancelable, so back presses cannot close it while the downloads run.
            progressDialog = new LoadingDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Object doInBackground(Void... params)
        {

            // Remote base URL. domainType and the three local folders default to the
            // paper_fancy_s2 set and switch to the designid set for book type 22.
            String strSrcURL = "https://files.example/";
            //일반자료.
            String domainType = "/download/paper_fancy_s2/";
            String tPathFile = StoragePaths.outputBackgroundPath;
            String tPathLayout = StoragePaths.outputLayoutPath;
            String tPathDeco = StoragePaths.outputDecoPath;

            //나비책인겨우 분기.
            if(outputBookPage.bookType == 22){
                domainType = "/download/designid/";
                tPathFile = StoragePaths.designIdBackgroundPath;
                tPathLayout = StoragePaths.designIdLayoutPath;
                tPathDeco = StoragePaths.designIdDecoPath;
            }
            //백그라운드.
            {
                // The background file is named by attrKey. It is fetched from domainType +
                // "background/" into tPathFile when the name is non-empty or no file exists at the
                // joined path.
                String backgruondYFile = selectedItem.attrKey;
                File backgroundDownloads = new File(PathUtil.join(tPathFile, backgruondYFile));	//기본경로
                if (backgruondYFile.isEmpty() == false || backgroundDownloads.exists() == false)
                {
                    FileDownloaderCall:
                    DownloadAndMeasure.download(tPathFile, backgruondYFile
                            , UrlAndPrefixNames.appendUrl(context,new StringBuilder(), strSrcURL, domainType+"background/", backgruondYFile));
                }
            }

            //레이아웃 바꽈야 하는 부분.
            {
                // The layout file is named by attrName and is fetched from the layout/ subpath
                // into tPathLayout under the same condition.
                String layoutYFile = selectedItem.attrName;
                File designDownloads = new File(PathUtil.join(tPathLayout, layoutYFile));
                if (layoutYFile.isEmpty() == false || designDownloads.exists() == false)
                {
                    DownloadAndMeasure.download(tPathLayout, layoutYFile
                            , UrlAndPrefixNames.appendUrl(context,new StringBuilder(), strSrcURL, domainType+"layout/", layoutYFile));

                }
            }
            //데코 파일.
            {
                // The deco file is named by attrLabel and is fetched from the deco/ subpath into
                // tPathDeco under the same condition.
                String decoYFile = selectedItem.attrLabel;
                File designDownloads = new File(PathUtil.join(tPathDeco, decoYFile));
                if (decoYFile.isEmpty() == false || designDownloads.exists() == false)
                {
                    DownloadAndMeasure.download(tPathDeco, decoYFile
                            , UrlAndPrefixNames.appendUrl(context,new StringBuilder(), strSrcURL, domainType+"deco/", decoYFile));

                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result)
        {
            super.onPostExecute(result);

            // dismiss can throw IllegalArgumentException when the dialog's window is already
            // detached, and that case is ignored.
            if (progressDialog != null && progressDialog.isShowing())
            {
                try
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                catch (IllegalArgumentException e)
                {
                    //Do nothing
                }
            }

            // AsyncTask has no dismiss, so this call resolves to the enclosing DesignChangeDialog
            // and closes the design list once the downloads finish.
            dismiss();
        }
    }
}
