/*
 * Edits a mini banner (xbanner) passed in the intent and saves it to the cart database. onCreate
 * fits the page to the screen and, when there are several photo frames, adds one tappable view per
 * frame. It then fills files with one PhotoInfo per frame and starts RenderPreviewTask to draw
 * xbanner plus files into photoView. selectedIndex, set by photoClickListener, tells the editor
 * (request 10) and the photo selector (request 11) which slot onActivityResult replaces.
 * SaveCartTask writes CART_INFO, XBANNER_INFO and XBANNER_FILE rows, then a PNG preview, and
 * stores the row id in cartIndex so later saves update that entry.
 */
package fenralix.app.xbanner;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.BitmapCache;

import util.GridLayoutUtils;

import app.printsquare.PriceFormatter;

import app.printpreview.ViewUtils;

import app.network.StringUtils;
import app.network.DbUploadUtils;
import app.network.AuthStateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.OrderItem;
import app.model.BookLayout;
import app.model.BookmarkStore;

import app.print.PhotoInfo;

import app.cart.CartStore;

import app.render.PageRenderer;
import app.render.AppUtils;

import app.xbanner.CartRedirectListener;
import app.xbanner.XbannerUtils;

import bundle.BundleUtils;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.PhotoEditActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

import analytics.AnalyticsTracker;

import app.upload.ChangeImageCountDialog;
import app.upload.CartMoveConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.SelectOptionDialog;

public class XbannerEditActivity extends FenralixBaseActivity implements View.OnClickListener {

    public BookLayout xbanner;
    public ImageView photoView;
    public RelativeLayout imageFrame;

    /**
     * The two output labels built at the end of onCreate; outputOptionIndex is 0 when
     * xbanner.title equals the first label and 1 for any other title.
     */
    public String[] outputOptions;
    public int outputOptionIndex;
    /**
     * Photos kept in the same order as xbanner.frames, so files.get(i) fills frame i; startSave
     * saves only when both sizes match.
     */
    public ArrayList<PhotoInfo> files = new ArrayList<PhotoInfo>();
    /**
     * 0 means a new banner that is not yet in the cart; SaveCartTask inserts a CART_INFO row and
     * writes its id here, so later saves update that row.
     */
    public long cartIndex = 0;
    /**
     * Multipliers from page units to imageFrame pixels, set in onCreate and used to place the
     * frame views.
     */
    public float scaleX = 1f;
    public float scaleY = 1f;
    /**
     * Index of the frame the user tapped, or -1 for none; single-frame banners force it to 0
     * before use.
     */
    public int selectedIndex = -1;
    /**
     * True while the frame at selectedIndex is shown highlighted, so a second tap on the same
     * frame clears the selection.
     */
    public boolean photoSelected = false;
    public boolean fromCart = false;
    /**
     * Static order data read only by SaveCartTask when it updates an existing cart row.
     */
    public static OrderItem orderItem;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result leaves files and the preview as they were, and data is not
        // read.
        if (resultCode != RESULT_OK) {
            return;
        }

        PhotoInfo item;
        switch (requestCode) {
            case 10:
                item = (PhotoInfo) data.getSerializableExtra("key_param1");
                if (item != null) {
                    // The editor returns the edited copy of the photo, which replaces slot
                    // selectedIndex before the preview is redrawn.
                    files.set(selectedIndex, item);
                    new RenderPreviewTask().execute();
                }
                break;
            case 11:
                item = (PhotoInfo) data.getSerializableExtra("SelFile");
                if (item != null) {
                    // A newly chosen photo has no rotation or crop yet, so both are computed
                    // against the size of the target frame, as loadFiles does, before rendering.
                    item.updateRotationAndSize();
                    item.computeCropRect(xbanner.frames.get(selectedIndex).width, xbanner.frames.get(selectedIndex).height);
                    files.set(selectedIndex, item);
                    new RenderPreviewTask().execute();
                }
                break;
            case 12:
                ArrayList<BookmarkStore.Bookmark> bookmarks = BookmarkStore.bookmarks;
                // Files are rebuilt only when the shared bookmark list holds at least one entry
                // per frame; loadFiles itself reads xbanner.cartItems.
                if (bookmarks != null  && bookmarks.size() >= xbanner.frames.size()) {
                    loadFiles();
                    new RenderPreviewTask().execute();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnNext:
            case R.id.btnBottomNext:
                startSave();
                break;
            case R.id.btnBottomEdit:
                if (xbanner == null) {
                    return;
                }
                // The upper check uses the photo list size, so selectedIndex always refers to an
                // existing photo before files.get.
                if (xbanner.frames.size() == 1) {
                    // A single-frame banner has no tappable frame views, so its only frame counts
                    // as selected.
                    selectedIndex = 0;
                }
                if (selectedIndex < 0 || selectedIndex >= files.size()) {
                    Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(this, PhotoEditActivity.class);
                intent.putExtra("key_param1", files.get(selectedIndex));
                // The edited photo comes back in onActivityResult under request code 10.
                startActivityForResult(intent, 10);
                break;
            case R.id.btnBottomPreview:
                openPhotoSelect();
                break;
            case R.id.ivSetting:
                // The choice is applied in the dismiss listener, and only when the dialog reports
                // a selection. That updates the title, sets the price in stats.sizeType from the
                // size string and option index, and refreshes the info line.
                SelectOptionDialog dlg = new SelectOptionDialog(this, outputOptions, outputOptionIndex);
                dlg.title = "옵션 선택";
                dlg.show();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        SelectOptionDialog dlg = (SelectOptionDialog) dialogInterface;
                        if (dlg.selected) {
                            outputOptionIndex = dlg.selectedIndex;
                            xbanner.title = outputOptions[outputOptionIndex];
                            xbanner.stats.sizeType = XbannerUtils.getDiscountPrice(XbannerEditActivity.this, xbanner.stats.thumbnail, outputOptionIndex);
                            updateProductInfo();
                        }
                    }
                });
                break;
            case R.id.btnBack:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xbanner_edit);

        // Decides where onBackPressed goes: the cart screen when true, the design selection screen
        // otherwise.
        fromCart = getIntent().getBooleanExtra("From_Cart", false);

        // A value above 0 means an existing cart entry is being reopened. Its photos are then
        // taken from xbanner.cartItems as they are, without loadFiles.
        cartIndex = getIntent().getLongExtra("key_param1", 0);

        xbanner = (BookLayout) getIntent().getSerializableExtra("Xbanner");
        // Every later step reads xbanner, so a missing extra ends the activity right away.
        if (xbanner == null) {
            Toast.makeText(XbannerEditActivity.this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        TextView title = findViewById(R.id.txtDetailTitle);
        title.setText("미니배너");

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.ivSetting).setOnClickListener(this);

        photoView = findViewById(R.id.ivPhoto);
        imageFrame = findViewById(R.id.reImageFrame);

        findViewById(R.id.btnBottomPreview).setOnClickListener(this);
        findViewById(R.id.btnBottomEdit).setOnClickListener(this);
        findViewById(R.id.btnBottomNext).setOnClickListener(this);

        updateProductInfo();



        ///////////////////////////////////// initialize image frame //////////////////////////////////////////////////////////////////
        float width = AppUtils.getScreenWidth(XbannerEditActivity.this) - AppUtils.dipToPx(XbannerEditActivity.this, 38);
        int HeaderHeight = AppUtils.getStatusBarHeight(XbannerEditActivity.this);                             //상태바 높이
        float height = AppUtils.getScreenHeight(XbannerEditActivity.this) - HeaderHeight - AppUtils.dipToPx(XbannerEditActivity.this, 175) - AppUtils.dipToPx(XbannerEditActivity.this, 38);

        float pageWidth = xbanner.pageWidth;
        float pageHeight = xbanner.pageHeight;

        // The size string has the form "WxH", for example "6x13", which gives nWidth 6 and nHeight
        // 13. A string without an "x" makes size[1] throw.
        String[] size = xbanner.stats.thumbnail.split("x");
        float nWidth = Float.parseFloat(size[0]);
        float nHeight = Float.parseFloat(size[1]);

        // print area inside the page with a 30px border, centered along the shorter side of the product
        float realX, realY, realWidth, realHeight;
        // realWidth and realHeight first hold the right and bottom edges of the print area, not
        // its size. Example: page 600x1300 with size 6x13 gives realHeight 1270, realX (600 -
        // 1240*6/13)/2 ≈ 13.85, realWidth 600 - 13.85 = 586.15 and realY 30.
        if (nWidth <= nHeight) {
            realHeight = pageHeight - 30;
            realX = (pageWidth - (realHeight - 30) * nWidth / nHeight) / 2;
            realWidth = pageWidth - realX;
            realY = 30;
        }
        else {
            realWidth = pageWidth - 30;
            realY = (pageHeight - (realWidth - 30) * nHeight / nWidth) / 2;
            realHeight = pageHeight - realY;
            realX = 30;
        }

        // Shrinks one side of the available box so it keeps the page's aspect ratio. Example: box
        // 1000x1500 (rh 1.5) and page 600x1300 (rp ≈ 2.167): rh < rp, so width becomes 1500/2.167
        // ≈ 692 and height stays 1500.
        float rh = height / width;
        float rp = pageHeight / pageWidth;
        if (rh > rp) {                                                    //유저페지이의 가로를 중심으로 크기를 설정한다.
            height = width * rp;
        }
        else {
            width = height / rp;
        }
        float baseWidth = width;
        float baseHeight = height;

        // Page-to-screen factors; with the numbers above kx = ky ≈ 692/600 ≈ 1.154.
        float kx = width / pageWidth;
        float ky = height / pageHeight;

        // Scales the print-area edges to screen pixels, then subtracts the left and top offsets to
        // turn the right and bottom edges into a width and height.
        realX *= kx;
        realWidth *= kx;
        realWidth = realWidth - realX;
        realY *= ky;
        realHeight *= ky;
        realHeight = realHeight - realY;

        //set width, height of imageFrame
        RelativeLayout.LayoutParams imageFrameParams = (RelativeLayout.LayoutParams) imageFrame.getLayoutParams();
        // margin around the print area, proportional to its left offset
        float space = realX * 0.24f;
        // spaceY keeps the vertical margin in the same proportion as the print area. newWidth and
        // newHeight add the margin on both sides, and the margins move the frame up and left by
        // the same amount.
        float spaceY = realHeight / realWidth * space;
        float newWidth = space * 2 + realWidth;
        imageFrameParams.width = (int) newWidth;
        float newHeight = 2 * spaceY + realHeight;
        imageFrameParams.height = (int) newHeight;
        imageFrameParams.leftMargin = (int) (realX - space);
        imageFrameParams.topMargin = (int) (realY - spaceY);

        // Page units are mapped onto the enlarged imageFrame, so frame positions and sizes below
        // scale with it.
        scaleX = newWidth / xbanner.pageWidth;
        scaleY = newHeight / xbanner.pageHeight;




        // The outer frame takes the full fitted page size, baseWidth x baseHeight, set before the
        // print-area math changed nothing of it.
        RelativeLayout frame = findViewById(R.id.reFrame);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
        params.width = (int) baseWidth;
        params.height = (int) baseHeight;
        frame.setLayoutParams(params);


        // Views are created only for banners with two or more frames. Each is placed by the
        // frame's page coordinates times scaleX and scaleY.
        if (xbanner.frames.size() != 1) {
            for(int i = 0; i < xbanner.frames.size(); i ++){
                float realImage_w = xbanner.frames.get(i).width * scaleX;
                float realImage_h = xbanner.frames.get(i).height * scaleY;
                float realImage_x = xbanner.frames.get(i).positionX * scaleX;
                float realImage_y = xbanner.frames.get(i).positionY * scaleY;

                ImageView grid = new ImageView(this);
                imageFrame.addView(grid);
                RelativeLayout.LayoutParams gridParam = (RelativeLayout.LayoutParams)grid.getLayoutParams();
                gridParam.width = (int)realImage_w;
                gridParam.height = (int)realImage_h;
                gridParam.leftMargin = (int)realImage_x;
                gridParam.topMargin = (int)realImage_y;
                // The tag set here must be the frame index as a String, because photoClickListener
                // parses it with Integer.parseInt.
                GridLayoutUtils.setLayoutAndTag(grid, gridParam, i);
                grid.setOnClickListener(photoClickListener);
            }
        }



            // reopened from the cart: warn when a stored image is no longer available
            if (cartIndex > 0) {
                // files becomes the same list object as xbanner.cartItems. The message dialog
                // appears when at least one photo reports isTempFile() false, and its dismissal is
                // handled by CartRedirectListener.
                files = xbanner.cartItems;
                boolean tempOnly = true;
                    for (PhotoInfo ph : files) {
                    if (!ph.isTempFile()) {
                        tempOnly = false;
                        break;
                    }
                }
                if (!tempOnly) {
                    Dialog dlg = new OkMessageDialog(XbannerEditActivity.this, "편집에 사용할 이미지가 삭제되었거나 이동되었습니다.\n장바구니에 있는 미니배너를 삭제하시고 새롭게 편집해 주십시오.");
                    dlg.setOnDismissListener(new CartRedirectListener(XbannerEditActivity.this));
                    dlg.show();
                }
            } else {
                // A banner that is not yet in the cart gets its photos prepared against the frame
                // sizes.
                loadFiles();
            }

        // The first preview is drawn after files is set on both branches.
        new RenderPreviewTask().execute();

        outputOptions = new String[2];
        outputOptions[0] = "출력 + 거치대";
        outputOptions[1] = "출력만";
        if (xbanner.title.equals(outputOptions[0])) {
            outputOptionIndex = 0;
        }
        else {
            outputOptionIndex = 1;
        }

    }

    public final void openPhotoSelect() {
        if (xbanner == null) {
            return;
        }
        // A single frame is selected implicitly; with several frames a selection made by tapping
        // is required.
        if (xbanner.frames.size() == 1) {
            selectedIndex = 0;
        }
        else if (selectedIndex < 0 || selectedIndex > xbanner.frames.size()) {
            Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Takes the largest frame width and largest frame height separately, possibly from
        // different frames. Example: frames 300x500 and 400x200 give 400 and 500, so the minimums
        // sent are roundToTen(840) and roundToTen(1050).
        float finalWidth = 0;
        float finalHeight = 0;
        for (int i = 0; i < xbanner.frames.size(); i ++) {
            if (xbanner.frames.get(i).width > finalWidth) {
                finalWidth = xbanner.frames.get(i).width;
            }
            if (xbanner.frames.get(i).height > finalHeight) {
                finalHeight = xbanner.frames.get(i).height;
            }
        }

        // BookmarkStore.bookmarks is a shared static list, so it is emptied before the selector
        // fills it for this pick.
        BookmarkStore.bookmarks.clear();
        Intent intent = new Intent(XbannerEditActivity.this, SelectMainActivity.class);
        // The selector returns a single photo, which replaces only the selected slot, as request
        // 11.
        intent.putExtra("IMG_COUNT", 1);

        intent.putExtra("CHANGE_PHOTO", true);
        intent.putExtra("MIN_WIDTH", AppUtils.roundToTen((int) (finalWidth * 2.1)));
        intent.putExtra("MIN_HEIGHT", AppUtils.roundToTen((int) (finalHeight * 2.1)));
        startActivityForResult(intent, 11);
    }

    /**
     * Renders the banner off the UI thread and shows it in photoView; photoLoader, when present,
     * is shown while it runs.
     */
    public class RenderPreviewTask extends AsyncTask<Void, Void, Void> {

        public Bitmap bitmap = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (photoLoader != null) {
                photoLoader.show();
            }
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (photoLoader != null) {
                photoLoader.dismiss();
            }
            // When rendering failed, bitmap stays null and the previous preview remains on screen.
            if (bitmap != null  &&  !bitmap.isRecycled()) {
                photoView.setImageBitmap(bitmap);
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            // OutOfMemoryError is caught as well, so a large render only leaves the preview
            // unchanged.
            try {
                bitmap = PageRenderer.renderBannerBitmap(XbannerEditActivity.this, xbanner, files);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * This runs from the save buttons and from onTrimMemory. With fewer or more photos than
     * frames, nothing is saved; the dialog offers the photo selector unless it is cancelled.
     */
    public final void startSave() {
        if(files.size() == xbanner.frames.size())
            new SaveCartTask().execute();
        else {
            Dialog dlg = new ChangeImageCountDialog(XbannerEditActivity.this);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    ChangeImageCountDialog dlg = (ChangeImageCountDialog) dialogInterface;
                    if (!dlg.cancelled) {
                        openPhotoSelect();
                    }
                }
            });
            dlg.show();
        }
    }

    /**
     * Writes the banner to the cart tables in the background under a non-cancelable loading
     * dialog, then asks whether to open the cart.
     */
    public class SaveCartTask extends AsyncTask<Void, Void, Void> {

        public LoadingDialog progressDialog = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new LoadingDialog(XbannerEditActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            progressDialog = null;
            if (!isCancelled()) {
                Dialog dlg = new CartMoveConfirmDialog(XbannerEditActivity.this, "장바구니에 저장이 완료되었습니다");
                dlg.show();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface paramAnonymousDialogInterface) {
                        // Only a confirmed dialog opens the cart screen and closes the editor;
                        // otherwise editing continues.
                        if (((CartMoveConfirmDialog) paramAnonymousDialogInterface).confirmed) {
                            startActivity(new Intent(XbannerEditActivity.this.getBaseContext(), CartActivity.class));
                            finish();
                            return;
                        }

                    }
                });
            }
        }

        @Override
        public Void doInBackground(Void... voids) {

            CartStore.DbHelper dbHelper = new CartStore.DbHelper(XbannerEditActivity.this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.enableWriteAheadLogging();

            long cartId = cartIndex;
            BookLayout book = xbanner;
            ArrayList<PhotoInfo> photos = files;

            // A new banner gets a CART_INFO row (count 1, type 14), and the new id becomes cartId.
            // The add-to-cart event is logged with the current price in KRW.
            if (cartId < 1) {
                ContentValues cv = new ContentValues();
                cv.put("count", 1);
                cv.put("type", 14);
                cartId = db.insert("CART_INFO", null, cv);

                int price = book.stats.sizeType;
                Bundle params = BundleUtils.bundleOf("content_type", "product", "content_id", "P0");
                params.putString("currency", "KRW");
                AnalyticsTracker.getInstance(XbannerEditActivity.this).logger.logEvent("Addtocart", price, params);
            }
            else {
                ContentValues cv = new ContentValues();
                // For an existing entry, the sanitized static orderItem supplies the status,
                // basket, server and url_path values. The row is matched by "idx=" plus cartId.
                OrderItem item = PageRenderer.sanitizeSettings(XbannerEditActivity.this, orderItem);
                cv.put("upload_status", item.extraFlagK0);
                cv.put("basket_no", item.nameText);
                cv.put("server_no", item.phoneText);
                db.update("CART_INFO", cv, AuthStateUtils.putStringAndBuild(cv, "url_path", item.addressText, "idx=").append(cartId).toString(), null);
            }

            // The returned ContentValues is filled with the banner's size, output option, paper,
            // price, layout source, photo count and font style.
            ContentValues cv = BitmapCache.deleteAndCreateValues(db, "XBANNER_INFO", ViewUtils.joinStringAndLong("cartidx =", cartId), null);
            cv.put("cartidx", cartId);
            cv.put("size", book.stats.thumbnail);
            cv.put("output", book.title);
            cv.put("paper", book.subtitle);
            cv.put("saleprice", book.stats.sizeType);
            cv.put("xml", book.source);
            cv.put("photocnt", book.frameCount);
            cv.put("book_content", book.stats.fontStyle);
            // The where clause is "cartidx =" followed by cartId, so the cart's old file rows are
            // removed before the loop writes the current photos again. The helper also receives
            // the info values.
            db.delete("XBANNER_FILE", DbUploadUtils.insertAndAppend(db, "XBANNER_INFO", null, cv, "cartidx =")
                    .append(String.valueOf(cartId))
                    .toString(), null);
            // One row per photo in frame order. The column names do not match the fields they hold
            // (imageleft holds scaleX, imagetop holds offsetX), and a reader of these rows must
            // follow the same pairing.
            for(int i = 0; i < photos.size(); i ++) {
                ContentValues submitValues = new ContentValues();
                submitValues.put("cartidx", cartId);
                submitValues.put("filepath", photos.get(i).path);
                submitValues.put("isedit", photos.get(i).flipped);
                submitValues.put("imageleft", photos.get(i).scaleX);
                submitValues.put("imageright", photos.get(i).scaleY);
                submitValues.put("imagetop", photos.get(i).offsetX);
                submitValues.put("imagebottom", photos.get(i).offsetY);

                submitValues.put("rotation", photos.get(i).rotation);
                submitValues.put("cropleft", photos.get(i).cropLeft);
                submitValues.put("cropright", photos.get(i).cropRight);
                submitValues.put("croptop", photos.get(i).cropTop);
                submitValues.put("cropbottom", photos.get(i).cropBottom);
                // The nine matrix entries go to matrixvalue0 to matrixvalue8, so each photo's
                // matrix needs at least nine values.
                submitValues.put("matrixvalue0", photos.get(i).matrix[0]);
                submitValues.put("matrixvalue1", photos.get(i).matrix[1]);
                submitValues.put("matrixvalue2", photos.get(i).matrix[2]);
                submitValues.put("matrixvalue3", photos.get(i).matrix[3]);
                submitValues.put("matrixvalue4", photos.get(i).matrix[4]);
                submitValues.put("matrixvalue5", photos.get(i).matrix[5]);
                submitValues.put("matrixvalue6", photos.get(i).matrix[6]);
                submitValues.put("matrixvalue7", photos.get(i).matrix[7]);
                submitValues.put("matrixvalue8", photos.get(i).matrix[8]);
                submitValues.put("thumbnailId", photos.get(i).timestamp);

                db.insert("XBANNER_FILE", null, submitValues);
            }

            // Storing the id makes any later save, such as the autosave in onTrimMemory, update
            // this entry instead of inserting another.
            cartIndex = cartId;
            dbHelper.close();

            try {
                // Renders again for the saved image. When the longer side exceeds 800 px (for
                // example 1200x2600), the bitmap is resized before being written as PNG to the
                // file named from cartIndex. Any failure here only loses the image, since the
                // database rows are already written.
                Bitmap bmp = PageRenderer.renderBannerBitmap(XbannerEditActivity.this, xbanner, files);
                Bitmap output = bmp;
                int anyInt = Math.max(output.getWidth(), output.getHeight());
                if (anyInt > 800) {
                    output = AppUtils.resizeBitmap(bmp, 800);
                }
                File file = new File(PageRenderer.getBannerFileName(cartIndex));
                FileOutputStream fout = new FileOutputStream(file);
                output.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.flush();
                fout.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    public View.OnClickListener photoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Tapping a new frame highlights it. Tapping the highlighted frame again clears the
            // highlight and sets selectedIndex to -1. Example: with no selection, tapping frame 2
            // selects it, and tapping it again deselects it.
            int tag = Integer.parseInt((String) view.getTag());
            if (tag != selectedIndex) {
                photoSelected = false;
                selectedIndex = tag;
            }
            // Child i is treated as frame i, which matches the order in which onCreate added the
            // views; every other child is reset to the plain border.
            for (int i = 0; i < imageFrame.getChildCount(); i ++) {
                if (i == selectedIndex) {
                    if (!photoSelected) {
                        imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
                        photoSelected = true;
                    }
                    else {
                        imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                        photoSelected = false;
                        selectedIndex = -1;
                    }
                }
                else {
                    imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                }
            }
        }
    };

    public final void loadFiles() {
        // Rebuilds files from xbanner.cartItems. xbanner.frames must have at least as many entries
        // as cartItems, because frame i supplies the crop size for photo i.
        files.clear();

        // The album cache is loaded only when it is missing or empty.
        if (PhotoCache.items == null || PhotoCache.items.size() < 1) {
            PhotoCache.loadAlbums(this);
        }

        for (int i = 0; i < xbanner.cartItems.size(); i ++) {
            PhotoInfo photo = xbanner.cartItems.get(i);
            photo.updateRotationAndSize();
            photo.computeCropRect(xbanner.frames.get(i).width, xbanner.frames.get(i).height);
            files.add(photo);
        }
    }

    @Override
    public void onBackPressed() {

        // Both branches finish this activity, so going back never returns to this editor instance.
        if (fromCart) {
            startActivity(new Intent(XbannerEditActivity.this, CartActivity.class));
            finish();
            overridePendingTransition(0, 0);
        }
        else {
            startActivity(new Intent(XbannerEditActivity.this, XbannerDesignSelectActivity.class));
            finish();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // When the UI is hidden the banner is saved automatically, unless the stored preference is
        // false; a missing preference counts as true.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Boolean auto_save = getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true);
            if (auto_save) {
                startSave();
            }
        }
    }

    public final void updateProductInfo() {
        String layout;
        // Sizes "6x13" and "6x12" get the first label and every other size the second. The line
        // then reads label/subtitle/title.
        if (xbanner.stats.thumbnail.equals("6x13") || xbanner.stats.thumbnail.equals("6x12")) {
            layout = "소형";
        }
        else {
            layout = "중형";
        }
        String infoText = StringUtils.newBuilder(layout, "/").append(xbanner.subtitle).append("/").append(xbanner.title).toString();
        ((TextView)findViewById(R.id.tvProductName)).setText(infoText);
        ((TextView)findViewById(R.id.tvProductName)).setTextColor(getResources().getColor(R.color.black));

        // The pattern groups thousands, so a price of 25000 is shown as 25,000 before the "원"
        // suffix is applied.
        DecimalFormat formatter = new DecimalFormat("#,##0");
        ((TextView)findViewById(R.id.tvPrice)).setText(PriceFormatter.format(formatter, xbanner.stats.sizeType, new StringBuilder(), "원"));

    }

}
