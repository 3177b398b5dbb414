/*
 * Lets the user pick a frame design for the product number passed in the "Product" extra, then
 * prepares that design and hands off to the photo picker. onResume triggers the handler, which
 * waits for a nonzero display width and then starts DesignLoadTask. That task loads the
 * configuration and groups designs by category, and the adapter renders the group at
 * selectedCategory. Pressing a row's select button, or a result with request code 10, runs
 * DesignApplyTask. It fetches the layout XML and background into the frame XML directory, builds a
 * PhotoFrameOrder, starts PhotoFrameSelectImageActivity and finishes this screen, using the three
 * base URLs set in onCreate.
 */
package fenralix.app.newphotoframe;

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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;

import util.PathUtil;

import app.network.MiscUtils;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.photoframe.PhotoFrameDetailViewActivity;
import app.photoframe.FrameConfigLoader;
import app.photoframe.PhotoFrameOrder;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;
import app.galrilio.ui.BookInfo;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

public class PhotoFrameDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
    public String backgroundUrl;
    public LinearLayout categoryLayout;
    public int product;
    /**
     * Index shared by categories and designsByCategory; the adapter and DesignApplyTask both read
     * it, and no code in this class assigns it after its initial 0.
     */
    public int selectedCategory = 0;
    public ListView listView;
    public DesignListAdapter adapter;
    public String xmlUrl;
    public PhotoFrameOrder photoFrame;
    public String previewUrl;
    public ArrayList<BookData> designs = new ArrayList<>();
    /**
     * Replaced on each load by the loader's full product list; grouping into categories happens
     * afterwards, into designsByCategory.
     */
    public ArrayList<BookData> filteredDesigns = new ArrayList<>();
    public ArrayList<BookInfo> categories = new ArrayList<>();
    /**
     * One list per entry of categories, in the same order, so index i of both refers to the same
     * category; it stays empty until a load succeeds, which is what onResume tests.
     */
    public ArrayList<ArrayList<BookData>> designsByCategory = new ArrayList<>();

    /**
     * Runs the configuration load off the UI thread behind a non-cancelable dialog; results reach
     * the adapter only through onPostExecute.
     */
    public class DesignLoadTask extends AsyncTask<Void, Void, Void> {
    	public final PhotoFrameDesignSelectActivity activity = PhotoFrameDesignSelectActivity.this;
        public LoadingDialog progressDialog;
        /**
         * Staging list that is published to designsByCategory only when the load returned both
         * designs and categories, so a failed load leaves the previous groups in place.
         */
        public ArrayList<ArrayList<BookData>> loadedByCategory = new ArrayList<>();

        public DesignLoadTask() {
        }

        @Override
        public void onPreExecute() {
            this.progressDialog = new LoadingDialog(PhotoFrameDesignSelectActivity.this);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        public Void doInBackground(Void[] params) {
            FrameConfigLoader frames = new FrameConfigLoader(PhotoFrameDesignSelectActivity.this, PhotoFrameDesignSelectActivity.this.product);
            PhotoFrameDesignSelectActivity.this.filteredDesigns = frames.products;
            // Built into a fresh list so reloading on a later resume does not append duplicate
            // category lists.
            this.loadedByCategory.clear();
            PhotoFrameDesignSelectActivity.this.categories = frames.categories;
            // A design joins every category it matches, so it may appear in several groups or in
            // none. For special-finish products a category whose colorName is "diasec" matches
            // when the design's fontFace contains the category title, e.g. title "S" matches
            // fontFace "S 20x30"; other categories compare fontName with layer. For other products
            // fontName is compared with thumbnail.
            for (BookInfo category : PhotoFrameDesignSelectActivity.this.categories) {
                ArrayList<BookData> designs = new ArrayList<BookData>();
                for (BookData design : PhotoFrameDesignSelectActivity.this.filteredDesigns) {
                    if (PageRenderer.isSpecialFinish(PhotoFrameDesignSelectActivity.this.product)) {
                        if (category.colorName.equals("diasec")) {
                            if (design.fontFace.contains(category.title)) {
                                designs.add(design);
                            }
                        } else if (category.fontName.equals(design.layer)) {
                            designs.add(design);
                        }
                    } else if (category.fontName.equals(design.thumbnail)) {
                        designs.add(design);
                    }
                }
                // Added even when empty so that list indexes keep lining up with categories.
                this.loadedByCategory.add(designs);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            if (!isCancelled()) {
                this.progressDialog.dismiss();
                // Both lists must be non-null and non-empty; if either is missing, the previous
                // groups stay and only a network warning toast appears.
                boolean flag = ((PhotoFrameDesignSelectActivity.this.filteredDesigns == null || PhotoFrameDesignSelectActivity.this.filteredDesigns.size() == 0) ? false : true) & ((PhotoFrameDesignSelectActivity.this.categories == null || PhotoFrameDesignSelectActivity.this.categories.size() == 0) ? false : true);
                if (flag) {
                    PhotoFrameDesignSelectActivity.this.designsByCategory = this.loadedByCategory;
                    // onPostExecute already runs on the UI thread, so runOnUiThread executes the
                    // refresher immediately.
                    PhotoFrameDesignSelectActivity.this.runOnUiThread(new ThemeListRefresher(this));
                } else {
                    Toast.makeText(PhotoFrameDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Tells the adapter its data changed and re-attaches it so the ListView rebuilds from the
     * newly published groups; the task passed to the constructor is not used.
     */
    class ThemeListRefresher implements Runnable {

        ThemeListRefresher(DesignLoadTask designLoadTask) {
        }

        @Override
        public void run() {
            PhotoFrameDesignSelectActivity.this.adapter.notifyDataSetChanged();
            PhotoFrameDesignSelectActivity.this.listView.setAdapter(PhotoFrameDesignSelectActivity.this.adapter);
        }
    }

    /**
     * Prepares the chosen design for the photo picker: downloads files in the background, then
     * records the stored layout version and moves to the next screen.
     */
    public class DesignApplyTask extends AsyncTask<Void, Void, Void> {
        public SharedPreferences preferences;
        public LoadingDialog progressDialog;
        public BookData design;
        /**
         * Preferences are read in doInBackground and the editor is committed in onPostExecute;
         * both come from the same "fenralix_photo" file.
         */
        public SharedPreferences.Editor editor = (this.preferences = PhotoFrameDesignSelectActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE)).edit();

        public DesignApplyTask(BookData design) {
            this.design = design;
        }

        @Override
        public void onPreExecute() {
            this.progressDialog = new LoadingDialog(PhotoFrameDesignSelectActivity.this);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        public Void doInBackground(Void[] params) {
            String path = StoragePaths.frameXmlPath;
            PageRenderer.ensureDirectory(path);
            // The layout XML is named by the first cover item's attrName, which also becomes
            // frameName below, so a design needs at least one cover item or get(0) throws.
            String filename = this.design.coverItems.get(0).attrName;
            File file = new File(PathUtil.combine(path, filename));
            // Download the layout XML again when the stored version is older or the file is missing
            if (this.preferences.getInt(this.design.fontStyle, 0) < this.design.pageCount || !file.exists()) {
                // The URL is xmlUrl with the file name appended, and the file is saved under the
                // same name in the frame XML directory.
                DownloadAndMeasure.download(path, filename, PhotoFrameDesignSelectActivity.this.xmlUrl + filename);
            }
            // The order is kept on the activity so onPostExecute can put it into the intent; its
            // title comes from the category at selectedCategory, not from the design.
            PhotoFrameDesignSelectActivity.this.photoFrame = new PhotoFrameOrder();
            PhotoFrameDesignSelectActivity.this.photoFrame.quantity = PhotoFrameDesignSelectActivity.this.product;
            PhotoFrameDesignSelectActivity.this.photoFrame.book = this.design;
            PhotoFrameDesignSelectActivity.this.photoFrame.frameUrl = this.design.fontStyle;
            PhotoFrameDesignSelectActivity.this.photoFrame.frameName = this.design.coverItems.get(0).attrName;
            PhotoFrameDesignSelectActivity.this.photoFrame.title = (PhotoFrameDesignSelectActivity.this.categories.get(PhotoFrameDesignSelectActivity.this.selectedCategory)).title;
            PhotoFrameDesignSelectActivity.this.photoFrame.description = this.design.thumbnail;
            PhotoFrameDesignSelectActivity.this.photoFrame.category = this.design.sizeType;
            // The result of createFrame is stored in the picker's static field, and its frames
            // list then sets photoCount and gives the background file name.
            PhotoFrameSelectImageActivity.photoFrame = PhotoFrameDesignSelectActivity.this.photoFrame.createFrame(PhotoFrameDesignSelectActivity.this);
            // The picker makes one slot per frame of the layout.
            PhotoFrameDesignSelectActivity.this.photoFrame.photoCount = PhotoFrameSelectImageActivity.photoFrame.frames.size();
            // When the frame names no background, nothing is fetched; an existing background file
            // is never downloaded again, unlike the XML, which is version-checked.
            String imageRequest = PhotoFrameSelectImageActivity.photoFrame.getBackgroundFileName();
            File file2 = new File(PathUtil.combine(path, imageRequest));
            if (imageRequest != null && !file2.exists()) {
                DownloadAndMeasure.download(path, imageRequest, PhotoFrameDesignSelectActivity.this.backgroundUrl + imageRequest);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            // A cancelled apply neither records the version nor leaves the screen.
            if (!isCancelled()) {
                this.progressDialog.dismiss();
                // The version is written only after the background work finished, so the next
                // apply of the same design skips the XML download unless pageCount has risen; e.g.
                // stored 2 with pageCount 3 downloads, then stores 3.
                this.editor.putInt(this.design.fontStyle, this.design.pageCount);
                this.editor.commit();
                Intent i = new Intent(PhotoFrameDesignSelectActivity.this, PhotoFrameSelectImageActivity.class);
                i.putExtra("PhotoFrame", PhotoFrameDesignSelectActivity.this.photoFrame);
                PhotoFrameDesignSelectActivity.this.startActivity(i);
                // This screen finishes once the picker starts, so going back from the picker does
                // not return here; transitions are disabled.
                PhotoFrameDesignSelectActivity.this.finish();
                PhotoFrameDesignSelectActivity.this.overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Shows the designs of the selected category; each row's buttons carry their position as a tag
     * and look the design up in designList on click.
     */
    public class DesignListAdapter extends BaseAdapter {
        public ArrayList<BookData> designList = new ArrayList<>();
        public LayoutInflater inflater = (LayoutInflater) PhotoFrameDesignSelectActivity.this.getSystemService("layout_inflater");

        DesignListAdapter() {

        }

        @Override
        public int getCount() {
            // Rebinds designList to the current group whenever groups exist; before the first
            // successful load it keeps its empty list, so the list shows zero rows.
            if (PhotoFrameDesignSelectActivity.this.designsByCategory.size() != 0)
                this.designList = PhotoFrameDesignSelectActivity.this.designsByCategory.get(PhotoFrameDesignSelectActivity.this.selectedCategory);
            return this.designList.size();
        }

        @Override
        public Object getItem(int position) {
            // Click handlers index designList directly, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is reused as is, which is why every field below is set again on each
            // bind: the row may still show another design.
            if (convertView == null) {
                if (PageRenderer.isSpecialFinish(PhotoFrameDesignSelectActivity.this.product)) {
                    view = this.inflater.inflate(R.layout.diasec_theme_main_item, null);
                } else {
                    view = this.inflater.inflate(R.layout.photobook_theme_main_item, null);

                }
            } else {
                view = convertView;
            }
            BookData design = (this.designList = PhotoFrameDesignSelectActivity.this.designsByCategory.get(PhotoFrameDesignSelectActivity.this.selectedCategory)).get(position);
            if (PageRenderer.isSpecialFinish(PhotoFrameDesignSelectActivity.this.product)) {
                ((TextView) view.findViewById(R.id.txtTitle)).setText(design.thumbnail + " " + design.fontFace);
                ((TextView) view.findViewById(R.id.txtImgCnt)).setVisibility(View.GONE);
                ((ImageView) view.findViewById(R.id.imgTheme)).setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                ((TextView) view.findViewById(R.id.txtTitle)).setText(design.fontFace);
                ((TextView) view.findViewById(R.id.txtImgCnt)).setText(design.backgroundFile);
            }
            view.findViewById(R.id.theme_delete).setVisibility(View.GONE);
            // The preview is previewUrl plus the first cover item's attrImage, scaled to the
            // screen width by resizeTransform.
            String previewPath = PhotoFrameDesignSelectActivity.this.previewUrl + design.coverItems.get(0).attrImage;
            final ImageRequest previewRequest = ImageLoader.get().load(previewPath);
            previewRequest.transform(PhotoFrameDesignSelectActivity.this.resizeTransform);
            previewRequest.into(view.findViewById(R.id.imgTheme), null);
            Button btnApply = view.findViewById(R.id.btnTheme);
            btnApply.setText("선택하기");
            btnApply.setVisibility(View.VISIBLE);
            btnApply.setTextColor(Color.WHITE);
            view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
            // onClick reads the position back from this tag and looks it up in designList, which
            // getCount and getView keep pointed at the current category.
            btnApply.setTag(position);
            btnApply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = Integer.parseInt(v.getTag().toString());
                    BookData design = DesignListAdapter.this.designList.get(position);
                    new DesignApplyTask(design).execute(new Void[0]);
                }
            });
            // The detail button only shows for special-finish products; it opens a detail view
            // instead of applying the design.
            if (PageRenderer.isSpecialFinish(PhotoFrameDesignSelectActivity.this.product)) {
                view.findViewById(R.id.btnThemeDetail).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.btnThemeDetail).setVisibility(View.GONE);
            }
            MiscUtils.tagAndFindView(position, view.findViewById(R.id.btnThemeDetail), view, R.id.btnThemeDetail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position from the detail button's tag the same way the select
                    // button does.
                    int position = Integer.parseInt(view.getTag().toString());
                    BookData design = DesignListAdapter.this.designList.get(position);
                    Intent intent = new Intent(PhotoFrameDesignSelectActivity.this, PhotoFrameDetailViewActivity.class);
                    intent.putExtra("DESIGN_INFO", design);
                    intent.putExtra("FRAME_TYPE", "OutsideFrame");
                    PhotoFrameDesignSelectActivity.this.startActivity(intent);
                    PhotoFrameDesignSelectActivity.this.overridePendingTransition(0, 0);
                }
            });
            return view;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 with RESULT_OK carries the chosen design in the "Design" extra and
        // applies it the same way as the select button.
        if (resultCode == RESULT_OK && requestCode == 10) {
            BookData design = (BookData) data.getSerializableExtra("Design");
            new DesignApplyTask(design).execute(new Void[0]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_theme_main);
        AppUtils.getServerUrl(this);
        // Base URLs for background, layout XML and preview downloads; the cpframe set below
        // replaces them when the product is a special finish.
        backgroundUrl = "https://app100.frameshop.example//download/lineframe_s1/background/";
        AppUtils.getServerUrl(this);
        xmlUrl = "https://app100.frameshop.example//download/lineframe_s1/xml/";
        AppUtils.getServerUrl(this);
        previewUrl = "https://app100.frameshop.example//download/lineframe_s1/preview/";
        ((TextView) findViewById(R.id.txtDetailTitle)).setText("액자디자인 선택");
        ((Button) findViewById(R.id.btn_setting)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnNext)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.bottomTextView)).setVisibility(View.GONE);
        // Defaults to 1 when the extra is absent; the product decides the URLs, the row layouts
        // and the grouping rules.
        this.product = getIntent().getIntExtra("Product", 1);
        if (PageRenderer.isSpecialFinish(this.product)) {
            AppUtils.getServerUrl(this);
            backgroundUrl = "https://app100.frameshop.example//download/cpframe_s1/background/";
            AppUtils.getServerUrl(this);
            xmlUrl = "https://app100.frameshop.example//download/cpframe_s1/xml/";
            AppUtils.getServerUrl(this);
            previewUrl = "https://app100.frameshop.example//download/cpframe_s1/preview/";
            ((TextView) findViewById(R.id.bottomTextView)).setText("7일의 제작 기간이 소요되며, \n 타 상품 동시주문 시 별도 배송이 되는 상품입니다. ");
            ((TextView) findViewById(R.id.bottomTextView)).setVisibility(View.VISIBLE);
        }
        ((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnNext)).setOnClickListener(this);
        this.categoryLayout = findViewById(R.id.layoutCategory);
        this.listView = findViewById(R.id.layoutList);
        this.adapter = new DesignListAdapter();
        // Attached with no data yet; rows appear after DesignLoadTask publishes groups.
        this.listView.setAdapter(this.adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only while nothing has been published, so returning to the screen after a
        // successful load does not reload.
        if (this.designsByCategory.size() == 0 || this.categories.size() == 0)
            this.handler.sendEmptyMessage(0);
    }

    public ImageTransformation resizeTransform = new ImageTransformation() {
        @Override
        public Bitmap transform(Bitmap src) {
            Bitmap transf;
            // The target width is the display width minus 20 dp, and the height keeps the aspect
            // ratio; e.g. a 1080 px display where 20 dp is 60 px gives 1020, and a 500×750 source
            // becomes 1020×1530.
            int desiredWidth = PhotoFrameDesignSelectActivity.this.getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(PhotoFrameDesignSelectActivity.this, 20.0f);
            int desiredHeight = (int) ((((float) desiredWidth) / src.getWidth()) * src.getHeight());
            transf = Bitmap.createScaledBitmap(src, desiredWidth, desiredHeight, false);
            // createScaledBitmap may return the source itself when the size already matches, so
            // the source is recycled only when a new bitmap was made.
            if (transf != src) {
                src.recycle();
            }
            return transf;
        }

        @Override
        public String key() {
            return "transformation desiredWidth";
        }
    };
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Wait until the display width is known before loading the designs
            if (PhotoFrameDesignSelectActivity.this.getWindowManager().getDefaultDisplay().getWidth() > 0) {
                // Drops any other pending 0 messages, such as those from repeated resumes, so one
                // poll cycle starts one load.
                PhotoFrameDesignSelectActivity.this.handler.removeMessages(0);
                new DesignLoadTask().execute(new Void[0]);
                return;
            }
            // Polls again every 100 ms until the width is positive.
            PhotoFrameDesignSelectActivity.this.handler.sendEmptyMessageDelayed(0, 100);
        }
    };

    @Override
    public void onBackPressed() {
        // Closes without a transition animation and sets no result.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view) {
        // Only the back button is handled; the next button is registered in onCreate but hidden,
        // and clicks on it are ignored here.
        if (view.getId() == R.id.btnBack)
            onBackPressed();
    }
}
