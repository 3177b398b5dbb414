/*
 * Lets the user pick an ID-photo design from a swipeable gallery and then choose a photo for it.
 * onCreate wires the buttons and starts LoadProductsTask, which fills products and productNames in
 * the background and then builds the gallery adapter. The prev/next buttons and the name list move
 * the gallery selection, and currentPage picks the product used for pricing, saving and the result
 * step. The next button runs SaveImageTask, which downloads and parses the product's XML before
 * launching the photo picker with request code 10. An OK result then opens PhotoSettingActivity
 * with the product and paper options and closes this screen.
 */
package fenralix.app.photoprint.id;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;
import imageloader.ImageLoaderConfig;

import app.print.GalleryItemSelectListener;

import app.photo.PhotoService;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.BookPrice;
import app.model.BookParser;
import app.model.ContentItem;
import app.model.BookmarkStore;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.utils.OneFlingGallery;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.PhotoPrintOptionDialog;

import imagecache.FileNameGenerator;

public class ProductIDSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
    public static final int DEFAULT_VALUE = 0;

    public OneFlingGallery gallery;
    public TextView selectionText;
    public ProductImageAdapter adapter;
    public String[] productNames;

    /**
     * Read from key_param2 when opened from an intent; it is only forwarded to
     * PhotoSettingActivity.
     */
    public int initialIndex = 0;
    /**
     * True while a preselected product from the intent still has to be found in the loaded list;
     * the load task clears it so the lookup happens once.
     */
    public boolean fromIntent = false;

    /**
     * Paper options start at size 1 and flag 0; the option dialog reads them as booleans (> 0) and
     * writes back 1 or 0 when dismissed.
     */
    public int paperSizeOption = 1;
    public int paperFlagOption = 0;

    public ArrayList<ContentItem> products = new ArrayList<ContentItem>();
    public ContentItem selectedProduct;

    /**
     * Index into products and productNames; the prev/next handlers below keep it between 0 and the
     * last name index.
     */
    public int currentPage = 0;

    @Override
    public void onBackPressed() {
        // Every way back out of this screen passes 5 to restartHome.
        restartHome(5);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                restartHome(5);
                break;
            case R.id.btnGoPrevPage:
                if(currentPage > 0){
                    currentPage--;
                    selectPosition(currentPage);
                }
                break;
            case R.id.btnGoNextPage:
                // productNames is filled by the background load; until then it is null and this
                // button does nothing.
                if(productNames != null && currentPage < productNames.length - 1){
                    currentPage++;
                    selectPosition(currentPage);
                }
                break;
            // Dialog item indexes match gallery positions because productNames is built from
            // products in the same order.
            case R.id.txtSel:
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("증명사진 디자인 선택");
                builder.setItems(productNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(gallery!=null){
                            gallery.setSelection(which);
                        }
                    }
                });
                builder.create().show();
                break;
            case R.id.btnNext:
                new SaveImageTask().execute();
                break;

            case R.id.ivPaperSetting:

                // The dialog starts from the current options, and its dismiss listener copies the
                // final choices back; for example, upperPaper true sets paperSizeOption to 1.
                final PhotoPrintOptionDialog paperDialog = new PhotoPrintOptionDialog(this, paperFlagOption > 0, paperSizeOption > 0);
                paperDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(paperDialog.upperPaper){
                            paperSizeOption = 1;
                        } else{
                            paperSizeOption = 0;
                        }

                        if(paperDialog.brightOn){
                            paperFlagOption = 1;
                        } else{
                            paperFlagOption = 0;
                        }
                    }
                });
                paperDialog.show();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.print_id_select);

        // Preselection extras are read only when key_param1 is true; key_param3 must then hold a
        // ContentItem, since the load task compares its contentId.
        fromIntent = getIntent().getBooleanExtra("key_param1", false);
        if(fromIntent){
            initialIndex = getIntent().getIntExtra("key_param2", 0);
            selectedProduct = (ContentItem) getIntent().getSerializableExtra("key_param3");
        }

        gallery = findViewById(R.id.gallery);
        gallery.setAlwaysDrawnWithCacheEnabled(true);

        selectionText = findViewById(R.id.txtSel);
        selectionText.setOnClickListener(this);

        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.ivPaperSetting).setOnClickListener(this);


        gallery.setOnItemSelectedListener(new GalleryItemSelectListener(this));

        // Runs before any product is loaded, so products is empty and the price is looked up under
        // the key id_1.
        updatePriceLabels();
        new LoadProductsTask().execute();
    }

    /**
     * Only moves the gallery; currentPage is not changed here.
     */
    public final void selectPosition(int index){
        if(gallery!=null){
            gallery.setSelection(index);
        }
    }

    public class ProductImageAdapter extends BaseAdapter{
        public Context context;
        public ArrayList<ContentItem> products;
        public DisplayOptions displayOptions;

        public ImageLoader imageLoader;
        public int padding = 0;
        /**
         * Initialises the shared ImageLoader singleton with memory caching and a 100 MiB disk
         * cache; the load task creates this adapter only once.
         */
        public ProductImageAdapter(Context context, ArrayList<ContentItem> products) {
            this.imageLoader = ImageLoader.getInstance();
            this.context = context;
            this.products = products;

            DisplayOptions.DisplayOptionsBuilder b = new DisplayOptions.DisplayOptionsBuilder();
            b.cacheOnDisk = true;
            b.cacheInMemory = true;
            b.imageScaleType = 5;
            b.resetViewBeforeLoading = false;
            this.displayOptions = b.build();

            ImageLoaderConfig.Builder builder2 =
                    new ImageLoaderConfig.Builder(this.context.getApplicationContext());

            builder2.defaultDisplayOptions=displayOptions;
            builder2.fileNameGenerator=new FileNameGenerator();
            builder2.diskCacheSize(100 * 1024 * 1024);
            ImageLoaderConfig imageLoaderConfig=builder2.build();
            imageLoader.init(imageLoaderConfig);



            padding = AppUtils.dipToPx(context, 18);
        }


        @Override
        public View getView(int index, View reuseView, ViewGroup parent) {
            // reuseView is ignored, so each call builds a new ImageView with 18 dp side padding,
            // which the loader fills from the product's image URL.
            ImageView imageView = new ImageView(this.context);
            ContentItem product = this.products.get(index);

            imageLoader.displayImage(product.imageUrl, imageView, this.displayOptions);

            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,	Gallery.LayoutParams.MATCH_PARENT));
            imageView.setPadding(padding, 0, padding, 0);
            return imageView;
        }


        @Override
        public int getCount() {
            return this.products.size();
        }

        @Override
        public Object getItem(int index) {
            return this.products.get(index);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

    }

    public class LoadProductsTask extends AsyncTask<Void, Void, Void> {


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if(photoLoader!=null){
                photoLoader.show();
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            // Runs off the UI thread and appends to the shared list; productNames is rebuilt at
            // the new size so its indexes line up with products.
            products.addAll(PhotoService.loadThemes(ProductIDSelectActivity.this));
            productNames = new String[products.size()];
            for(int i=0; i<products.size(); i++){
                productNames[i] = products.get(i).contentName;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(photoLoader != null){
                photoLoader.dismiss();
            }

            // The adapter is created on the first load and only notified after that.
            if(adapter==null){
                adapter = new ProductImageAdapter(ProductIDSelectActivity.this, products);
                gallery.setAdapter(adapter);
            } else{
                adapter.notifyDataSetChanged();
            }

            if(fromIntent){
                fromIntent = false;
                // Selects the first product whose contentId equals the passed-in product's; if
                // none matches, the gallery keeps its current selection.
                for(int i=0; i<products.size(); i++) {
                    if (selectedProduct.contentId.equals(products.get(i).contentId)){
                        if(gallery!=null){
                            gallery.setSelection(i);
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if(resultCode != RESULT_OK){
            return;
        }

        if(requestCode==10){
            try {
                Intent intent = new Intent(this, PhotoSettingActivity.class);
                intent.putExtra("key_param2", initialIndex);
                // Throws IndexOutOfBoundsException when currentPage is past the end of products;
                // the catch only logs it, and the screen stays open.
                intent.putExtra("key_param3", products.get(currentPage));
                intent.putExtra("key_param4", paperSizeOption);
                intent.putExtra("key_param5", paperFlagOption);

                startActivity(intent);
                finish();
            } catch(IndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }
    }

    public class SaveImageTask extends AsyncTask<Void, Void, Void>{
        public BookParser savedImage;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if(photoLoader!=null){
                photoLoader.show();
            }
        }

        @Override
        public Void doInBackground(Void... params) {

            try {
                // Downloads the product's XML to a local path built from its own URL, then parses
                // it; any exception or OutOfMemoryError leaves savedImage null.
                String path = PhotoService.buildIconUrl(products.get(currentPage).xmlUrl);
                AppUtils.downloadFile(products.get(currentPage).xmlUrl, path);

                BookParser saved = new BookParser(path);

                savedImage = saved;

            } catch(Exception e){
                e.printStackTrace();
            } catch(OutOfMemoryError e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(photoLoader != null){
                photoLoader.dismiss();
            }

            // A null result means the download or parse failed, so the user sees a message and
            // stays on this screen.
            boolean error = savedImage == null;

            if(error){
                Toast.makeText(ProductIDSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
                return;
            }

            if(savedImage!=null){
                ArrayList<BookParser> premiere = new ArrayList<BookParser>();
                // Bookmarks are cleared before the picker opens for one photo of at least 200x300;
                // its result comes back to onActivityResult under request code 10.
                BookmarkStore.bookmarks.clear();

                Intent selectPhoto = new Intent(ProductIDSelectActivity.this, SelectMainActivity.class);
                selectPhoto.putExtra("IMG_COUNT", 1);
                selectPhoto.putExtra("CHANGE_PHOTO", false);
                selectPhoto.putExtra("MIN_WIDTH", 200);
                selectPhoto.putExtra("MIN_HEIGHT", 300);
                startActivityForResult(selectPhoto, 10);
            }
        }


    }

    /**
     * Shows the struck-through selling price and a second price for the current product's size
     * key, with spaces removed, or id_1 when nothing is loaded. A missing price ends the screen
     * through restartHome(5).
     */
    public final void updatePriceLabels(){
        // Groups thousands with no decimals, so 12000 is shown as 12,000.
        DecimalFormat numberFormat = new DecimalFormat("#,##0");

        BookPrice price = PhotoService.loadPrice(this, products.size() > currentPage ? products.get(currentPage).bookSize.replaceAll(" ", "") : "id_1");
        if(price==null){
            Toast.makeText(ProductIDSelectActivity.this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
            restartHome(5);
            return;
        }

        TextView txtOriginalPrice = findViewById(R.id.txtOriginalPrice);
        txtOriginalPrice.setText(numberFormat.format(price.sellingPrice) +"원");
        txtOriginalPrice.setPaintFlags(txtOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        //EzPhoto 앱을 설치하지 않은 사용자이면 discountPrice를 보여준다,
        //설치했으면 eventPrice를 보여준다.

        String tempPath = StoragePaths.tempPath;
        int defaultSize = PageRenderer.DEFAULT_SIZE;

        PackageManager pkm = this.getPackageManager();
        boolean hasEzPhoto = false;

        // getPackageInfo throws NameNotFoundException when the package is absent, so reaching the
        // next line means it is installed.
        try {
            pkm.getPackageInfo("com.abyz.ezphoto", PackageManager.GET_ACTIVITIES);
            hasEzPhoto = true;
        } catch (PackageManager.NameNotFoundException e) {
            //error 발생 못찾았으므로 설치되어 있지 않다.
        }

        double packagePrice = hasEzPhoto? price.eventPrice : price.discountPrice;

        TextView txtSellingPrice = findViewById(R.id.txtSellingPrice);
        txtSellingPrice.setText("→" + numberFormat.format(packagePrice) + "원");
    }

}
