/*
 * Shows canvas-frame designs grouped by category and, once one is picked, prepares that design's
 * order and opens the image picker. onResume posts message 0 to the handler while nothing is
 * loaded. The handler starts DesignLoadTask, which groups the loader's designs by category into
 * designsByCategory and then refreshes the list. DesignAdapter draws the group at
 * selectedCategory. The select button, or an OK result from the detail screen, runs
 * DesignDownloadTask: it fetches the template XML and background when needed, builds a
 * CanvasFrameOrder, stores the template in a static field of CanvasFrameSelectImageActivity, and
 * then hands the order to that activity.
 */
package fenralix.app.canvas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import app.galrilio.ui.BookInfo;
import app.network.MiscUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import util.PathUtil;

import app.upload.LoadingDialog;

import canvasframe.CanvasFrameLoader;
import order.CanvasFrameOrder;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

import java.io.File;
import java.util.ArrayList;

public class CanvasFrameDesignSelectActivity  extends FenralixBaseActivity implements OnClickListener {
    /**
     * Index used for both designsByCategory and categories; both are filled in the same order, so
     * one index picks a design group and its category title.
     */
    public int selectedCategory = 0;

    /**
     * onResume treats this list or categories being empty as "not loaded yet".
     */
    public ArrayList<BookData> designList = new ArrayList<>();
    public ArrayList<BookData> allDesigns = new ArrayList<>();
    public ArrayList<BookInfo> categories = new ArrayList<>();
    /**
     * One sublist per entry of categories, in the same order, including empty sublists, so
     * positions stay aligned.
     */
    public ArrayList<ArrayList<BookData>> designsByCategory = new ArrayList<>();

    public LinearLayout categoryLayout;
    public ListView listView;
    public DesignAdapter adapter;

    public int productType;

    /**
     * Written by DesignDownloadTask on its worker thread and read in its onPostExecute to go into
     * the picker intent.
     */
    public CanvasFrameOrder canvasFrame;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            // Request 10 is the detail screen launched from a row; its result carries the chosen
            // design under "Design" and is prepared the same way as the row's select button.
            if (requestCode == 10) {
                BookData design = (BookData) data.getSerializableExtra("Design");
                new DesignDownloadTask(design).execute();
            }
        }
    }

    @Override
    public void onBackPressed() {

        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()){
            case R.id.btnBack:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_theme_main);

        ((TextView)findViewById(R.id.txtDetailTitle)).setText("디자인 선택");
        ((Button)findViewById(R.id.btn_setting)).setVisibility(View.GONE);
        ((Button)findViewById(R.id.btnNext)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.bottomTextView)).setVisibility(View.GONE);
        Intent intent = getIntent();
        // Defaults to 1 when the extra is absent; copied into the order as productType.
        productType = intent.getIntExtra("Product", 1);

        ((TextView)findViewById(R.id.bottomTextView)).setText("7일의 제작 기간이 소요되며, \n 타 상품 동시주문 시 별도 배송이 되는 상품입니다. ");
        ((TextView)findViewById(R.id.bottomTextView)).setVisibility(View.VISIBLE);



        findViewById(R.id.btnBack).setOnClickListener(this);
        // btnNext is hidden above, and onClick only reacts to btnBack, so this listener has no
        // effect.
        findViewById(R.id.btnNext).setOnClickListener(this);

        categoryLayout = findViewById(R.id.layoutCategory);
        listView = findViewById(R.id.layoutList);
        adapter = new DesignAdapter();
        listView.setAdapter(adapter);
    }

    public void onResume() {

        super.onResume();

        // Loading starts only while a list is empty, so returning from the detail screen with data
        // already present does not reload.
        if(designList.size() == 0 || categories.size() == 0) {
            handler.sendEmptyMessage(0);
        }

    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {

        public void handleMessage (Message msg) {

            // Retries every 100 ms until the display reports a positive width, because
            // resizeTransform sizes previews from that width; removeMessages drops queued
            // duplicates before the one load task starts.
            int myWidth = getWindowManager().getDefaultDisplay().getWidth();
            if(myWidth>0){
                handler.removeMessages(0);
                DesignLoadTask loadTask = new DesignLoadTask();
                loadTask.execute();
            }else {
                handler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    //device size测试后再转换图片尺寸
    public ImageTransformation resizeTransform = new ImageTransformation() {

        @Override
        public Bitmap transform(Bitmap source) {

            int myWidth = getWindowManager().getDefaultDisplay().getWidth();

            // Fits the preview to the display width minus 20dp and keeps the aspect ratio; e.g.
            // width 1080 at density 3 gives 1080 - 60 = 1020, and a 500x700 source becomes 1020 x
            // (1020/500*700) = 1020x1428.
            int targetWidth = myWidth - PageRenderer.dpToPx(CanvasFrameDesignSelectActivity.this, 20);
            int targetHeight = (int) ((float)targetWidth / source.getWidth() * source.getHeight());

            Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }

            return result;
        }

        @Override
        public String key() {
            return "transformation" + " " + "desiredWidth";
        }
    };

    public class DesignAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        /**
         * Holds the group for the current category; getCount and getView reload it from
         * designsByCategory, and the click listeners read it later.
         */
        public ArrayList<BookData> designs = new ArrayList<>();

        public DesignAdapter() {
            inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // Before loading finishes designsByCategory is empty, so the initial empty list gives
            // a count of 0.
            if(designsByCategory.size()!=0){
                designs = designsByCategory.get(selectedCategory);
            }
            return designs.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Shared by all getView calls; they hold only the values from the most recent row.
         */
        String serverPath;
        ImageRequest request;
        public View getView(int position, View convertView, ViewGroup parent) {
            View menuView = convertView;
            if(menuView == null){

                menuView = inflater.inflate(R.layout.diasec_theme_main_item, null);
            }

            // Re-read on each call so a change of selectedCategory shows up without rebuilding the
            // adapter.
            designs = designsByCategory.get(selectedCategory);
            BookData design = designs.get(position);

            ((TextView)menuView.findViewById(R.id.txtTitle)).setText(design.fontFace);
            ((TextView)menuView.findViewById(R.id.txtImgCnt)).setText(design.backgroundFile);

            menuView.findViewById(R.id.theme_delete).setVisibility(View.GONE);

            AppUtils.getServerUrl(CanvasFrameDesignSelectActivity.this);
            serverPath = "https://downloads.example//download/canvas/preview/" ;
            // The preview name comes from the first cover item, so each design needs at least one
            // entry in coverItems.
            request = ImageLoader.getInstance().load(serverPath+design.coverItems.get(0).attrImage);
            request.setTransformation(resizeTransform);
            request.into(menuView.findViewById(R.id.imgTheme), null);

            Button btnSelect = menuView.findViewById(R.id.btnTheme);
            btnSelect.setText("선택하기");
            btnSelect.setVisibility(View.VISIBLE);
            btnSelect.setTextColor(Color.WHITE);

            menuView.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
            // The row position travels in the tag because converted views are reused; the listener
            // reads the tag at click time instead of capturing position.
            btnSelect.setTag(position);
            btnSelect.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    int pos = (Integer)v.getTag();
                    BookData design = designs.get(pos);
                    new DesignDownloadTask(design).execute();
                }
            });

            menuView.findViewById(R.id.btnThemeDetail).setVisibility(View.VISIBLE);
            // The listener below casts the view's tag to Integer, so this view must carry the row
            // position as its tag.
            MiscUtils.tagAndFindView(position, menuView.findViewById(R.id.btnThemeDetail), menuView, R.id.btnThemeDetail)
                    .setOnClickListener(
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    int pos = (Integer)v.getTag();
                                    BookData design = designs.get(pos);

                                    Intent intent = new Intent(CanvasFrameDesignSelectActivity.this, CanvasFrameDesignDetailViewActivity.class);
                                    intent.putExtra("Design", design);
                                    // Request code 10 is the one onActivityResult checks for.
                                    startActivityForResult(intent, 10);
                                    overridePendingTransition(0, 0);
                                }
                            });
            return menuView;
        }

    }

    //디자인 목록 가져오기
    public class DesignLoadTask extends AsyncTask<Void, Void, Void> {
    	public final CanvasFrameDesignSelectActivity activity = CanvasFrameDesignSelectActivity.this;
        public LoadingDialog progressDialog;
        /**
         * Filled on the worker thread and only copied into designsByCategory in onPostExecute.
         */
        private final ArrayList<ArrayList<BookData>> loadedGroups = new ArrayList<>();

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(CanvasFrameDesignSelectActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... unused) {


            CanvasFrameLoader frameLoader = new CanvasFrameLoader(CanvasFrameDesignSelectActivity.this);
            allDesigns = frameLoader.designs;

            // The groups are built into a separate list here and copied into the shared list on
            // the UI thread in onPostExecute.
            categories = frameLoader.categories;
            // Group the designs by category, in category order
            for(BookInfo category : categories) {
                ArrayList<BookData> sublist = new ArrayList<>();
                for(BookData design : allDesigns) {
                    // A design joins a category when the category's fontName equals the design's
                    // thumbnail; e.g. categories with fontNames "A" and "B" and a design whose
                    // thumbnail is "B" put that design in the second sublist. A design matching no
                    // category appears in no group.
                    if(category.fontName.equals(design.thumbnail))
                        sublist.add(design);
                }

                loadedGroups.add(sublist);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            // The dialog is dismissed and the list refreshed only when the task was not cancelled.
            if(!isCancelled()){
                designsByCategory.clear();
                designsByCategory.addAll(loadedGroups);
                progressDialog.dismiss();
                runOnUiThread(new ThemeListRefresher(this));
            }
        }
    }

    public class DesignDownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Maps a design's fontStyle to the pageCount recorded when its files were last prepared;
         * onPostExecute writes it.
         */
        public SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        public SharedPreferences.Editor prefsEditor = prefs.edit();

        public LoadingDialog progressDialog;
        public BookData design;

        public DesignDownloadTask(BookData design) {
            this.design = design;
        }
        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(CanvasFrameDesignSelectActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... unused) {

            //auto renew cache ,first enter a page check cache file if update

            //模板数据配置文件下载
            String xmlPath = StoragePaths.canvasXmlPath;
            PageRenderer.ensureDirectory(xmlPath);
            String xmlName = design.coverItems.get(0).attrName;
            File xmlFile = new File( PathUtil.joinPath(xmlPath, xmlName));
            int lastCount = prefs.getInt(design.fontStyle, 0);
            // The XML is fetched when the recorded count is below the design's pageCount or the
            // file is missing; e.g. a never-prepared design reads the default 0, so with pageCount
            // 3 it downloads.
            if(lastCount < design.pageCount || !xmlFile.exists()) {

                String host = AppUtils.getServerUrl(CanvasFrameDesignSelectActivity.this);
                DownloadAndMeasure.download(xmlPath, xmlName, "https://downloads.example//download/canvas/xml/" + xmlName);
            }

            canvasFrame = new CanvasFrameOrder();
            canvasFrame.productType = productType;
            canvasFrame.design = design;
            canvasFrame.designKey = design.fontStyle;
            canvasFrame.xmlName = design.coverItems.get(0).attrName;
            // The title comes from the currently selected category, so that index must still match
            // the group the design came from.
            canvasFrame.title = categories.get(selectedCategory).title;
            canvasFrame.thumbnail = design.thumbnail;
            canvasFrame.sizeType = String.valueOf(design.sizeType);

            //模板数据生成
            CanvasFrameSelectImageActivity.frameTemplate = canvasFrame.buildTemplate(CanvasFrameDesignSelectActivity.this);
            // The picker makes one slot per image frame of the template.
            canvasFrame.pageCount = CanvasFrameSelectImageActivity.frameTemplate.imageFrames.size();

            String bgPath = StoragePaths.canvasBackgroundPath;
            PageRenderer.ensureDirectory(bgPath);
            // The background name comes from the built template, so this step must follow
            // buildTemplate.
            String bgName = CanvasFrameSelectImageActivity.frameTemplate.getBackgroundFilename();
            File bgDiskCachefile = new File( PathUtil.joinPath(bgPath, bgName));
            // Unlike the XML, the background is checked only for existence, never against the
            // recorded count.
            if(!bgDiskCachefile.exists()) {

                String host = AppUtils.getServerUrl(CanvasFrameDesignSelectActivity.this);
                DownloadAndMeasure.download(bgPath, bgName, "https://downloads.example//download/canvas/background/" + bgName);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            if(!isCancelled()){
                progressDialog.dismiss();
                //記録ダウンロードした記録各種の情報をダウンロードするページのpreference save
                prefsEditor.putInt(design.fontStyle, design.pageCount);
                prefsEditor.commit();

                Intent intent = new Intent(CanvasFrameDesignSelectActivity.this, CanvasFrameSelectImageActivity.class);
                intent.putExtra("CanvasFrame", canvasFrame);
                startActivity(intent);
                // Finishing here means going back from the picker does not return to this list.
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

}
