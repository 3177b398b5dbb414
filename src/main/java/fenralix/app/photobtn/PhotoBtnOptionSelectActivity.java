/*
 * Shows one chosen design with its option and price, then prepares its content package. The design
 * arrives as the designInfo extra, and picking an option updates selectedOption and recomputes the
 * price stored in design.sizeType. Make or Next runs SaveDesignTask, which downloads the design's
 * zip when it is missing or its version is newer than the one recorded in shared preferences. The
 * task then opens the zip as a PhotoBook with the chosen option and hands it to the single-page
 * image selection screen.
 */
package fenralix.app.photobtn;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.BookmarkStore;
import app.model.PhotoBook;
import app.printsquare.PriceFormatter;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.SelectOptionDialog;
import app.upload.WaitingDialog;
import design.DesignUtil;
import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

import java.io.File;
import java.text.DecimalFormat;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.general.SinglePageSelectImageActivity;

public class PhotoBtnOptionSelectActivity extends FenralixBaseActivity implements View.OnClickListener {

    public BookData design;
    public String[] options;
    /**
     * Index into options; it starts at DEFAULT_OPTION and is passed to both the price lookup and
     * the PhotoBook's currentIndex.
     */
    public int selectedOption = DEFAULT_OPTION;
    public static final int DEFAULT_OPTION = 0;
    public PhotoBook bookData;
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnMake:
            case R.id.btnNext:
                new SaveDesignTask().execute();
                break;
            case R.id.btnBack:
                // Back reopens the design picker and then leaves this screen.
                Intent intent = new Intent(this, PhotoBtnDesignSelectActivity.class);
                startActivity(intent);
                onBackPressed();

                break;
            case R.id.txtOption:
                SelectOptionDialog selectDialog = new SelectOptionDialog(this, options, selectedOption);
                selectDialog.title = "옵션 선택";
                selectDialog.show();
                selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(
                            DialogInterface dialog) {
                        SelectOptionDialog dlg = (SelectOptionDialog)dialog;
                        // Only a confirmed choice changes anything: the option label, the price in
                        // design.sizeType and the displayed price are all updated from the new
                        // index.
                        if (dlg.selected) {
                            selectedOption = dlg.selectedIndex;
                            TextView txtOption = findViewById(R.id.txtOption);
                            txtOption.setText(options[selectedOption]);

                            design.sizeType = DesignUtil.getPrice(PhotoBtnOptionSelectActivity.this, design.thumbnail, selectedOption);

                            DecimalFormat commaFormat = new DecimalFormat("#,##0");

                            TextView txtPrice = findViewById(R.id.txtDiscountPrice);
                            txtPrice.setText(PriceFormatter.format(commaFormat, design.sizeType, new StringBuilder(), "원"));
                        }
                    }

                });
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_btn_option_select);

        Intent intent = getIntent();
        this.design = (BookData) intent.getSerializableExtra("designInfo");

        findViewById(R.id.btnMake).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.txtOption).setOnClickListener(this);

        String url = design.coverItems.get(0).attrImage;
        ImageLoader loader = ImageLoader.get();
        ImageRequest request = loader.load(url);
        request.transform(imageTransformation);

        ImageView frontImg = findViewById(R.id.imgDesign);

        request.into(frontImg, null);

        TextView txtDesign = findViewById(R.id.txtDesign);
        txtDesign.setText(design.fontFace);

        TextView txtSize = findViewById(R.id.txtSize);
        txtSize.setText(design.fontColorName);
        // A design whose paperName equals this fixed string gets a third option; others get only
        // the first two entries of mountButtonOptions.
        if (design.paperName.equals("대형")){

            this.options = new String[3];
        } else { this.options = new String[2]; }

        this.options[0] = StoragePaths.mountButtonOptions[0];
        this.options[1] = StoragePaths.mountButtonOptions[1];
        if (design.paperName.equals("대형")){
            this.options[2] = StoragePaths.mountButtonOptions[2];
        }

        // The first price is looked up for DEFAULT_OPTION so it matches the starting value of
        // selectedOption. The pattern #,##0 groups thousands, so 12500 is formatted as 12,500.
        design.sizeType = DesignUtil.getPrice(this, design.thumbnail, DEFAULT_OPTION);
        DecimalFormat commaFormat = new DecimalFormat("#,##0");
        TextView txtPrice = findViewById(R.id.txtDiscountPrice);
        txtPrice.setText(PriceFormatter.format(commaFormat, design.sizeType, new StringBuilder(), "원"));
    }
    /**
     * Scales the preview the same way as the design list: the width becomes the display width
     * minus 20 dp, the height keeps the image's aspect ratio, and the input is recycled only when
     * a new bitmap was made.
     */
    public ImageTransformation imageTransformation = new ImageTransformation(){

        @Override
        public Bitmap transform(Bitmap binput) {
            int desiredWidth = getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(PhotoBtnOptionSelectActivity.this, 20.0F);
            Bitmap output = Bitmap.createScaledBitmap(binput, desiredWidth, (int)((float)desiredWidth / (float)binput.getWidth() * (float)binput.getHeight()), false);
            if (output != binput) {
                binput.recycle();
            }
            return output;
        }

        @Override
        public String key() {
            return "transformation desiredWidth";
        }

    };
    public class SaveDesignTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... arg0) {

            try{
                SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // The preference key pairs the design's fontStyle and thumbnail, and its int value
                // records the pageCount of the package last downloaded for that design.
                String basePrefName = design.fontStyle +"_"+design.thumbnail;
                String zipUrl = design.coverItems.get(0).attrKey;
                // The zip is stored under photoButtonPath with the last path segment of attrKey as
                // its name; for example, a key ending in /btn/a.zip is saved as photoButtonPath
                // plus a.zip.
                String zipPathPost1 = StoragePaths.photoButtonPath + zipUrl.substring(zipUrl.lastIndexOf('/') + 1);
                File zipFile = new File (zipPathPost1);

                // Download again when the file is missing or a newer version is available
                if (!zipFile.exists() || design.pageCount > pref.getInt(basePrefName, 0)){
                    // When the version is newer, the old package is opened first so the background
                    // and icon files it lists can be deleted before the new download replaces it.
                    // For example, a stored 3 with pageCount 4 clears and re-downloads, while a
                    // stored 4 with the file present skips straight to opening it.
                    if (design.pageCount > pref.getInt(basePrefName, 0)){

                        bookData = new PhotoBook(zipPathPost1, PhotoBtnOptionSelectActivity.this);

                        for(int i=0; i<bookData.backgrounds.size(); i++) {
                            PhotoBook.PhotoBackgroundImage bgImage = bookData.backgrounds.get(i);
                            File bgFile = new File(bgImage.getFilePath());
                            if (bgFile.exists())
                            {
                                bgFile.delete();
                            }
                        }
                        for(int i=0; i<bookData.icons.size(); i++) {
                            PhotoBook.PhotoIconImage iconImage = bookData.icons.get(i);
                            File iconFile = new File(iconImage.getFilePath());
                            if (iconFile.exists())
                            {
                                iconFile.delete();
                            }
                        }
                    }
                    AppUtils.downloadFile(design.coverItems.get(0).attrKey, zipPathPost1);
                    // If downloadFile throws, this line is not reached and the new version is not
                    // recorded.
                    editor.putInt(basePrefName, design.pageCount).commit();
                }

                // If anything above throws, bookData is cleared to null and onPostExecute stays
                // on this screen.
                bookData = new PhotoBook(zipPathPost1,PhotoBtnOptionSelectActivity.this);
                // The selected option index travels with the book as currentIndex.
                bookData.currentIndex = selectedOption;

            }catch(Exception e){
                e.printStackTrace();
                bookData = null;
            }catch(OutOfMemoryError e){
                e.printStackTrace();
                bookData = null;
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);
            // photoLoader is a dialog held by the activity and may be null, so both show and
            // dismiss are guarded.
            WaitingDialog waitingDialog = PhotoBtnOptionSelectActivity.this.photoLoader;
            if (waitingDialog != null) {
                waitingDialog.dismiss();
            }
            if (bookData == null) {
                return;
            }
            // Before leaving, the shared bookmarks are cleared and the design is attached as the
            // book's settings; the book then goes to the image selection screen under the photobtn
            // product name, and this screen finishes.
            BookmarkStore.bookmarks.clear();
            bookData.settings = design;

            Intent intent = new Intent(PhotoBtnOptionSelectActivity.this, SinglePageSelectImageActivity.class);
            intent.putExtra("product_name", "photobtn");
            intent.putExtra("photobtn", bookData);
            startActivity(intent);
            finish();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            Dialog waitingDialog = PhotoBtnOptionSelectActivity.this.photoLoader;
            if (waitingDialog != null) {
                waitingDialog.show();
            }

        }

    }

}
