/*
 * Edits a product laid out from a Book template and saves it to the cart database. onCreate fits a
 * preview area to the page's aspect ratio and, for templates with more than one frame, places a
 * tappable view over each frame. photoList holds one PhotoInfo per frame index, and
 * PreviewLoadTask re-renders the whole page into photoView after each change. Edit, replace and
 * save all act on the frame in selectedIndex, which photoClickListener sets, or on slot 0 when
 * there is a single frame. Edited and replaced photos come back through onActivityResult, and
 * SaveCartTask writes the cart rows and the preview image files.
 */
package fenralix.app.elderen;

import util.GridLayoutUtils;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.Book;
import app.model.OrderItem;
import app.model.BookmarkStore;

import app.print.PhotoInfo;

import app.cart.CartStore;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.PhotoEditActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

import analytics.AnalyticsTracker;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.CartMoveConfirmDialog;
import app.upload.SelectOptionDialog;
import app.upload.LoadingDialog;
import app.upload.ChangeImageCountDialog;
import app.upload.OkMessageDialog;

import elderen.CartReturnListener;

/**
 * Acts as the click listener for its own buttons. photoClickListener handles taps on the per-frame
 * overlay views instead.
 */
public class EldeRenEditActivity extends FenralixBaseActivity implements View.OnClickListener
{
    /**
     * Static, so every instance shares it. SaveCartTask passes it to PageRenderer.sanitizeSettings
     * to fill the CART_INFO upload columns when re-saving an item opened from the cart.
     */
    public static OrderItem session;

    public ImageView photoView;
    public Book eldeRenData;
    /**
     * Index i holds the photo for eldeRenData.frames.get(i). saveToCart only saves when the two
     * lists have the same size.
     */
    public ArrayList<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
    public RelativeLayout frameLayout;
    /**
     * A value below 1 means there is no cart row yet. SaveCartTask then inserts a CART_INFO row
     * and stores the new id here, on its background thread.
     */
    public long cartIdx = 0;
    /**
     * Pixels per page unit inside frameLayout, set in onCreate and used to place the frame
     * overlays. scaleY is the vertical counterpart.
     */
    public float scaleX = 1;
    public float scaleY = 1;
    /**
     * -1 means no frame is chosen. photoClickListener sets it, and single-frame templates force it
     * to 0 before edit or replace.
     */
    public int selectedIndex = -1;
    /**
     * Tracks whether the frame in selectedIndex is currently highlighted, so a second tap on it
     * can clear the selection.
     */
    public boolean isSelected = false;
    public int selectedOption;
    /**
     * Read from the "From_Cart" extra. It decides where back navigation goes and how SaveCartTask
     * rewrites an existing CART_INFO row.
     */
    public boolean fromCart = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK leaves photoList and the preview unchanged.
        if (resultCode != RESULT_OK)
            return;

        // Result of the edit button's PhotoEditActivity. The returned PhotoInfo replaces the
        // selected slot as it is, then the page is re-rendered.
        if (requestCode == 10)
        {
            PhotoInfo file = (PhotoInfo) data.getSerializableExtra("key_param1");
            if (file != null) {
                photoList.set(selectedIndex, file);
                new PreviewLoadTask().execute();
            }
        }
        else if (requestCode == 11)
        {
            PhotoInfo file = (PhotoInfo) data.getSerializableExtra("SelFile");
            if (file != null)
            {
                // Result of changePhoto's SelectMainActivity. The new photo gets
                // updateRotationAndSize and a crop rect computed against the selected frame's
                // width and height before it replaces that slot.
                file.updateRotationAndSize();
                file.computeCropRect(eldeRenData.frames.get(selectedIndex).width, eldeRenData.frames.get(selectedIndex).height);
                photoList.set(selectedIndex, file);

                new PreviewLoadTask().execute();
            }
        }
        else if (requestCode == 12)
        {
            // Rebuilds every slot from eldeRenData.downloads, but only when BookmarkStore holds at
            // least one bookmark per frame. Otherwise the current photos stay.
            ArrayList<BookmarkStore.Bookmark> items = BookmarkStore.bookmarks;
            if (items != null && items.size() >= eldeRenData.frames.size())
            {
                loadItems();
                new PreviewLoadTask().execute();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
        case R.id.btnBottomPreview:
        {
            // Despite the button id, this path opens the photo picker to replace the selected
            // photo.
            changePhoto();
            break;
        }
        case R.id.btnBottomEdit:
        {
            if (eldeRenData == null)
                return;
            // Single-frame templates get no overlay views in onCreate, so their only slot is
            // chosen without a tap.
            if (eldeRenData.frames.size() == 1) // 한장일때
            {
                selectedIndex = 0;
            }
            else
            {
                // A selectedIndex of -1, left when nothing was tapped or a second tap deselected
                // the frame, stops here with a toast.
                if (selectedIndex < 0 || selectedIndex > eldeRenData.frames.size()) { //컨트롤 안눌려있을때
                    Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            Intent intent = new Intent(this, PhotoEditActivity.class);
            intent.putExtra("key_param1", photoList.get(selectedIndex));
            // The edited photo comes back under request code 10 in onActivityResult.
            startActivityForResult(intent, 10);
            break;
        }
        case R.id.btnNext:
        case R.id.btnBottomNext:
        {
            saveToCart();
            break;
        }
        case R.id.ivSetting:
        {
            final SelectOptionDialog dlg = new SelectOptionDialog(this, null, selectedOption);
            dlg.title = "옵션 선택";
            dlg.show();
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Closing the dialog without a choice leaves selectedOption unchanged.
                    if (!dlg.selected)
                        return;
                    
                    selectedOption = dlg.selectedIndex;
                    throw null;
                }
            });
            break;
        }
        case R.id.btnBack:
        {
            onBackPressed();
            break;
        }
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Coming from the cart, this returns to CartActivity with no transition animation.
        // Otherwise it goes to the design selection screen. Both paths finish this activity, so it
        // does not stay on the back stack.
        if(fromCart){
            Intent intent=new Intent(EldeRenEditActivity.this, CartActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }else{
            Intent intent=new Intent(EldeRenEditActivity.this, EldeRenDesignSelectActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_elderen_edit);

        fromCart = getIntent().getBooleanExtra("From_Cart", false);
        // The cart row id arrives under "key_param1". The default of 0 marks a new, unsaved item.
        cartIdx = getIntent().getLongExtra("key_param1", 0);
        eldeRenData = (Book) getIntent().getSerializableExtra("EldeRen");
        // Without the Book template there is nothing to lay out. The activity finishes and returns
        // before any view is touched.
        if (eldeRenData == null) {
            Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        TextView txtTitle = findViewById(R.id.txtDetailTitle);
        txtTitle.setText("머그컵 편집");

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        // The option selector is hidden for this product, so its onClick case only matters if the
        // view is shown again.
        findViewById(R.id.ivSetting).setVisibility(View.GONE);
        
        photoView = findViewById(R.id.ivPhoto);
        frameLayout = findViewById(R.id.reImageFrame);
        findViewById(R.id.btnBottomPreview).setOnClickListener(this);
        findViewById(R.id.btnBottomEdit).setOnClickListener(this);
        findViewById(R.id.btnBottomNext).setOnClickListener(this);

        // Integer.parseInt throws NumberFormatException here if salePrice is not plain integer
        // text.
        showProductInfo();

        // The usable area is the screen width minus 38dp. The height also loses the status bar and
        // another 171dp plus 38dp.
        float screenW = AppUtils.getScreenWidth(this) - AppUtils.dipToPx(this, 38);
        float screenH = AppUtils.getScreenHeight(this) - AppUtils.getStatusBarHeight(this) - AppUtils.dipToPx(this, 171) - AppUtils.dipToPx(this, 38);
        float bookRatioHW = eldeRenData.pageHeight / eldeRenData.pageWidth;
        // Fits the page inside the area while keeping its shape. For example, a 1000x400 page
        // (ratio 0.4) in a 1000x1500 area gives 1.5 > 0.4, so the height shrinks to 1000 * 0.4 =
        // 400. A taller page would shrink the width instead.
        if (screenH / screenW > bookRatioHW) {
            screenH = screenW * bookRatioHW;
        }
        else {
            screenW = screenH / bookRatioHW;
        }
        float scaleX2 = screenW / eldeRenData.pageWidth;
        float scaleY2 = screenH / eldeRenData.pageHeight;
        // left and top are always 0, so temp and temp2 are 0. frameLayout then matches the fitted
        // page exactly, with no margins.
        float left = 0 * scaleX2;
        float page2W = eldeRenData.pageWidth * scaleX2 - left;
        float top = 0 * scaleY2;
        float page2H = eldeRenData.pageHeight * scaleY2 - top;
        float temp = left * 0.24f;
        float temp2 = page2H / page2W * temp;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
        float layoutW = page2W + 2 * temp;
        lp.width = (int) layoutW;
        float layoutH = page2H + 2 * temp2;
        lp.height = (int) layoutH;
        lp.leftMargin = (int) (left - temp);
        lp.topMargin = (int) (top - temp2);

        // These equal scaleX2 and scaleY2 because of the zero padding above. Every frame position
        // and size below is page units times these factors.
        scaleX = layoutW / eldeRenData.pageWidth;
        scaleY = layoutH / eldeRenData.pageHeight;

        RelativeLayout reFrame = findViewById(R.id.reFrame);
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) reFrame.getLayoutParams();
        // The outer container takes the fitted size, so the page is centred or clipped by its
        // parent layout.
        lp2.width = (int) screenW;
        lp2.height = (int) screenH;
        reFrame.setLayoutParams(lp2);

        // Each overlay's tag is its frame index. photoClickListener reads the tag back by casting
        // it to String and parsing it, and it highlights children by position, so child i must be
        // the view for frame i.
        if (eldeRenData.frames.size() != 1)
        {
            for (int i = 0; i < eldeRenData.frames.size(); i++) {
                Book.ImageFrame frame2 = eldeRenData.frames.get(i);
                float frameW = frame2.width * scaleX;
                float frameH = frame2.height * scaleY;
                float frameX = frame2.x * scaleX;
                float frameY = frame2.y * scaleY;

                ImageView iv = new ImageView(this);
                frameLayout.addView(iv);
                RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) iv.getLayoutParams();
                lp3.width = (int) frameW;
                lp3.height = (int) frameH;
                lp3.leftMargin = (int) frameX;
                lp3.topMargin = (int) frameY;
                GridLayoutUtils.setLayoutAndTag(iv, lp3, i);
                iv.setOnClickListener(photoClickListener);
            }
        }

        // A saved cart item reuses its stored photos; warn when one of them is no longer usable
        boolean isAllDeleted = false;
        if (cartIdx > 0) {
            // photoList now refers to the same list object as eldeRenData.downloads, so a change
            // made through either name affects both.
            photoList = eldeRenData.downloads;
            for (PhotoInfo info : photoList) {
                if (!info.isTempFile()) {
                    isAllDeleted = true;
                    break;
                }
            }
            if (isAllDeleted) {
                OkMessageDialog dlg = new OkMessageDialog(this, "편집에 사용된 이미지가 삭제 또는 이동되었습니다.\n해당 머그컵은 삭제하시고, 새롭게 편집해 주세요.");
                // Closing the warning hands control to CartReturnListener.
                dlg.setOnDismissListener(new CartReturnListener(this));
                dlg.show();
            }
        }
        else
            loadItems();
        
        // The preview is rendered on both paths, including when the warning dialog is showing.
        new PreviewLoadTask().execute();
    }

    /**
     * Handles taps on frame overlays. Tapping a new frame selects and highlights it. Tapping it
     * again clears the highlight and resets selectedIndex to -1. Example: from -1, tapping frame 2
     * sets selectedIndex 2 and highlights child 2. Tapping frame 2 again restores its plain
     * border, sets isSelected false and selectedIndex -1.
     */
    public View.OnClickListener photoClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Throws ClassCastException if a view's tag is not a String, and NumberFormatException
            // if the text is not a number.
            int index = Integer.parseInt((String) v.getTag());
            if (index != selectedIndex) {
                isSelected = false;
                selectedIndex = index;
            }

            // Every other frame always gets the plain border, so at most one frame is highlighted
            // at a time.
            for (int i = 0; i < frameLayout.getChildCount(); i++)
            {
                if (i == selectedIndex)
                {
                    if (!isSelected) {
                        frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
                        isSelected = true;
                    }
                    else {
                        frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                        isSelected = false;
                        selectedIndex = -1;
                    }
                }
                else
                {
                    frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                }
            }
        }
    };

    public final void changePhoto()
    {
        if (eldeRenData == null)
            return;
        if (eldeRenData.frames.size() == 1) // 한장일때
        {
            selectedIndex = 0;
        }
        else
        {
            if (selectedIndex < 0 || selectedIndex > eldeRenData.frames.size()) { //컨트롤 안눌려있을때
                Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Despite their names, these end up holding the largest frame width and height across all
        // frames.
        float minWidth = 0;
        float minHeight = 0;

        for (int i = 0; i < eldeRenData.frames.size(); i++) {
            if (eldeRenData.frames.get(i).width > minWidth)
                minWidth = eldeRenData.frames.get(i).width;
            if (eldeRenData.frames.get(i).height > minHeight)
                minHeight = eldeRenData.frames.get(i).height;
        }

        // Bookmarks are cleared before the picker opens, asking for one image. The chosen photo
        // returns as "SelFile" under request code 11.
        BookmarkStore.bookmarks.clear();
        Intent intent = new Intent(EldeRenEditActivity.this, SelectMainActivity.class);
        intent.putExtra("IMG_COUNT", 1);
        intent.putExtra("CHANGE_PHOTO", true);
        // The picker's lower bound is 2.1 times the largest frame size, passed through roundToTen.
        // For example, frame widths 300 and 500 give (int)(500 * 2.1) = 1050 before rounding.
        intent.putExtra("MIN_WIDTH", AppUtils.roundToTen((int)(minWidth * 2.1)));
        intent.putExtra("MIN_HEIGHT", AppUtils.roundToTen((int)(minHeight * 2.1)));
        startActivityForResult(intent, 11);
    }

    public final void saveToCart()
    {
        // Saving needs exactly one photo per frame. Otherwise ChangeImageCountDialog appears, and
        // unless it was cancelled, closing it opens the photo picker.
        if (photoList.size() == eldeRenData.frames.size())
        {
            new SaveCartTask().execute();
        }
        else
        {
            ChangeImageCountDialog dlg = new ChangeImageCountDialog(EldeRenEditActivity.this);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ChangeImageCountDialog dlg = (ChangeImageCountDialog) dialog;
                    if (!dlg.cancelled) {
                        changePhoto();
                    }
                }
            });
            dlg.show();
        }
    }

    public final void loadItems()
    {
        // photoList is cleared first, and each downloads entry is modified in place and added
        // back.
        photoList.clear();
        // The album cache is loaded only when it is null or empty.
        if (PhotoCache.items == null || PhotoCache.items.size() < 1) {
            PhotoCache.loadAlbums(this);
        }

        // downloads.get(i) is paired with frames.get(i). More downloads than frames throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < eldeRenData.downloads.size(); i ++) {
            PhotoInfo file = eldeRenData.downloads.get(i);
            file.updateRotationAndSize();
            file.computeCropRect(eldeRenData.frames.get(i).width, eldeRenData.frames.get(i).height);
            photoList.add(file);
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
        // TRIM_MEMORY_UI_HIDDEN arrives when the UI leaves the screen. Unless the
        // "edit_auto_save_check" preference is false (its default is true), the item is saved.
        // saveToCart can show a dialog instead when the photo count does not match the frame
        // count.
        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        {
			SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			boolean check = prefs.getBoolean("edit_auto_save_check", true);
			Boolean bValue= Boolean.valueOf(check);
            if (bValue) {
                saveToCart();
            }
        }
    }

    public final void showProductInfo()
    {
        String txt = eldeRenData.cacheStore.fontFace;
        TextView tvName = findViewById(R.id.tvProductName);
        tvName.setText(txt);
        tvName.setTextColor(getResources().getColor(R.color.black));

        // Groups thousands with commas, e.g. "12900" becomes "12,900", followed by the currency
        // suffix.
        DecimalFormat format2 = new DecimalFormat("#,##0");
        TextView tvPrice = findViewById(R.id.tvPrice);
        tvPrice.setText(format2.format(Integer.parseInt(eldeRenData.cacheStore.salePrice)) + "원");
    }

    /**
     * Renders the full page on a background thread. Any Exception or OutOfMemoryError leaves
     * previewBitmap null, so photoView keeps its previous image.
     */
    public class PreviewLoadTask extends AsyncTask<Void, Void, Void>
    {
        public Bitmap previewBitmap = null;
        @Override
        public Void doInBackground(Void... params)
        {
            try
            {
                previewBitmap = PageRenderer.renderSimplePage(eldeRenData, photoList);
            }
            catch(Exception e)
            { e.printStackTrace(); }
            catch(java.lang.OutOfMemoryError e)
            { e.printStackTrace(); }
            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            
            // The loader dialog is dismissed whatever the render outcome, matching the show in
            // onPreExecute.
            if (photoLoader != null)
                photoLoader.dismiss();
            // A bitmap that is already recycled cannot be drawn, so it is skipped.
            if (previewBitmap != null && !previewBitmap.isRecycled())
            {
                photoView.setImageBitmap(previewBitmap);
            }
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            if (photoLoader != null)
                photoLoader.show();
        }

    }
    
    public class SaveCartTask extends AsyncTask<Void, Void, Void>
    {
        public final EldeRenEditActivity activity = EldeRenEditActivity.this;
        public LoadingDialog progressDialog = null;
        
        @Override
        public Void doInBackground(Void... params)
        {
            // Both branches below write the same ELDEREN_INFO and ELDEREN_FILE rows. They differ
            // only in how an existing CART_INFO row is rewritten.
            SQLiteOpenHelper dbHelper = new CartStore.DbHelper(EldeRenEditActivity.this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Write-ahead logging is turned on for this connection before any write.
            db.enableWriteAheadLogging();

            if (fromCart) {
                if (cartIdx < 1) {
                    ContentValues values = new ContentValues();
                    values.put("count", 1);
                    values.put("type", 16);
                    // insert returns the new row id, or -1 if it fails. That value becomes cartIdx
                    // and is used as the key for every row and file below.
                    long newIdx = db.insert("CART_INFO", null, values);
                    cartIdx = newIdx;
                    // The sale price is logged as the Addtocart amount. A non-integer salePrice
                    // throws NumberFormatException on this background thread.
                    int amount = Integer.parseInt(eldeRenData.cacheStore.salePrice);
                    Bundle b = new Bundle();
                    b.putString("content_type", "product");
                    b.putString("content_id", "P0");
                    b.putString("currency", "KRW");
                    AnalyticsTracker.getInstance(EldeRenEditActivity.this).logger.logEvent("Addtocart", amount, b);
                }
                else
                {
                    ContentValues values = new ContentValues();
                    // An existing cart row takes its upload columns from the sanitized static
                    // session.
                    OrderItem info2 = PageRenderer.sanitizeSettings(EldeRenEditActivity.this, session);
                    values.put("upload_status", info2.uploadStatus);
                    values.put("basket_no", info2.nameText);
                    values.put("server_no", info2.phoneText);
                    values.put("url_path", info2.addressText);
                    String where2 = "idx=" + cartIdx;
                    db.update("CART_INFO", values, where2, null);
                }
                
                // Delete followed by insert keeps one ELDEREN_INFO row and one set of ELDEREN_FILE
                // rows per cart item, even across repeated saves.
                ContentValues values = new ContentValues();
                values.put("cartidx", cartIdx);
                values.put("size", eldeRenData.cacheStore.thumbnail);
                values.put("output", eldeRenData.bookId);
                values.put("paper", eldeRenData.bookTitle);
                values.put("saleprice", eldeRenData.cacheStore.salePrice);
                values.put("xml", eldeRenData.path);
                values.put("photocnt", eldeRenData.frameCount);
                values.put("book_content", eldeRenData.cacheStore.fontStyle);
                values.put("name", eldeRenData.cacheStore.fontFace);
                
                String where1 = "cartidx =" + cartIdx;
                db.delete("ELDEREN_INFO", where1, null);
                
                db.insert("ELDEREN_INFO", null, values);

                where1 = "cartidx =" + cartIdx;
                db.delete("ELDEREN_FILE", where1, null);

                // One ELDEREN_FILE row per photo in slot order. The image* and crop* columns both
                // receive the crop edges, and matrix must hold at least 9 values.
                for (int i = 0; i < photoList.size(); i++)
                {
                    values = new ContentValues();
                    values.put("cartidx", cartIdx);
                    values.put("thumbnailId", photoList.get(i).timestamp);
                    values.put("filepath", photoList.get(i).path);
                    values.put("rotation", photoList.get(i).rotation);
                    values.put("imageleft", photoList.get(i).cropLeft);
                    values.put("imageright", photoList.get(i).cropRight);
                    values.put("imagetop", photoList.get(i).cropTop);
                    values.put("imagebottom", photoList.get(i).cropBottom);
                    values.put("cropleft", photoList.get(i).cropLeft);
                    values.put("cropright", photoList.get(i).cropRight);
                    values.put("croptop", photoList.get(i).cropTop);
                    values.put("cropbottom", photoList.get(i).cropBottom);
                    values.put("matrixvalue0", photoList.get(i).matrix[0]);
                    values.put("matrixvalue1", photoList.get(i).matrix[1]);
                    values.put("matrixvalue2", photoList.get(i).matrix[2]);
                    values.put("matrixvalue3", photoList.get(i).matrix[3]);
                    values.put("matrixvalue4", photoList.get(i).matrix[4]);
                    values.put("matrixvalue5", photoList.get(i).matrix[5]);
                    values.put("matrixvalue6", photoList.get(i).matrix[6]);
                    values.put("matrixvalue7", photoList.get(i).matrix[7]);
                    values.put("matrixvalue8", photoList.get(i).matrix[8]);
                    values.put("isedit", photoList.get(i).flipped);
                    db.insert("ELDEREN_FILE", null, values);
                }
            }
            else {
                if (cartIdx < 1) {
                    ContentValues values = new ContentValues();
                    values.put("count", 1);
                    values.put("type", 16);
                    long newIdx = db.insert("CART_INFO", null, values);
                    cartIdx = newIdx;
                    int amount = Integer.parseInt(eldeRenData.cacheStore.salePrice);
                    Bundle b = new Bundle();
                    b.putString("content_type", "product");
                    b.putString("content_id", "P0");
                    b.putString("currency", "KRW");
                    AnalyticsTracker.getInstance(EldeRenEditActivity.this).logger.logEvent("Addtocart", amount, b);
                }
                else
                {
                    ContentValues values = new ContentValues();
                    // Outside the cart flow, an existing row's upload columns are cleared to 0 and
                    // empty strings.
                    values.put("upload_status", 0);
                    values.put("basket_no", "");
                    values.put("server_no", "");
                    values.put("url_path", "");
                    String where2 = "idx=" + cartIdx;
                    db.update("CART_INFO", values, where2, null);
                }

                ContentValues values = new ContentValues();
                values.put("cartidx", cartIdx);
                values.put("size", eldeRenData.cacheStore.thumbnail);
                values.put("output", eldeRenData.bookId);
                values.put("paper", eldeRenData.bookTitle);
                values.put("saleprice", eldeRenData.cacheStore.salePrice);
                values.put("xml", eldeRenData.path);
                values.put("photocnt", eldeRenData.frameCount);
                values.put("book_content", eldeRenData.cacheStore.fontStyle);
                values.put("name", eldeRenData.cacheStore.fontFace);
                
                // Deleting before inserting leaves one ELDEREN_INFO row and one set of file rows
                // for this cartIdx on this path too.
                String where1 = "cartidx =" + cartIdx;
                db.delete("ELDEREN_INFO", where1, null);
                
                db.insert("ELDEREN_INFO", null, values);

                where1 = "cartidx =" + cartIdx;
                db.delete("ELDEREN_FILE", where1, null);

                for (int i = 0; i < photoList.size(); i++)
                {
                    values = new ContentValues();
                    values.put("cartidx", cartIdx);
                    values.put("thumbnailId", photoList.get(i).timestamp);
                    values.put("filepath", photoList.get(i).path);
                    values.put("rotation", photoList.get(i).rotation);
                    values.put("imageleft", photoList.get(i).cropLeft);
                    values.put("imageright", photoList.get(i).cropRight);
                    values.put("imagetop", photoList.get(i).cropTop);
                    values.put("imagebottom", photoList.get(i).cropBottom);
                    values.put("cropleft", photoList.get(i).cropLeft);
                    values.put("cropright", photoList.get(i).cropRight);
                    values.put("croptop", photoList.get(i).cropTop);
                    values.put("cropbottom", photoList.get(i).cropBottom);
                    values.put("matrixvalue0", photoList.get(i).matrix[0]);
                    values.put("matrixvalue1", photoList.get(i).matrix[1]);
                    values.put("matrixvalue2", photoList.get(i).matrix[2]);
                    values.put("matrixvalue3", photoList.get(i).matrix[3]);
                    values.put("matrixvalue4", photoList.get(i).matrix[4]);
                    values.put("matrixvalue5", photoList.get(i).matrix[5]);
                    values.put("matrixvalue6", photoList.get(i).matrix[6]);
                    values.put("matrixvalue7", photoList.get(i).matrix[7]);
                    values.put("matrixvalue8", photoList.get(i).matrix[8]);
                    values.put("isedit", photoList.get(i).flipped);
                    db.insert("ELDEREN_FILE", null, values);
                }
            }
            
            // The database work is finished before the image files are written. The file step
            // below does not touch the database.
            dbHelper.close();

            //썸네일 저장
            try
            {
                Bitmap bitmap = PageRenderer.renderSimplePage(eldeRenData, photoList);
                Bitmap mugPreview = PageRenderer.composeEldeRen(EldeRenEditActivity.this, bitmap);
                Bitmap temp = mugPreview;
                int orgW = mugPreview.getWidth();
                int orgH = mugPreview.getHeight();
                // Only images whose longer side is strictly above 800 are resized. For example,
                // 1600x1200 is resized, while 800x600 is written as is.
                if (Math.max(orgW, orgH) > 800)
                {
                    temp = AppUtils.resizeBitmap(mugPreview, 800);
                }
                
                // The composed thumbnail is written as PNG to a path derived from cartIdx.
                File previewFile = new File(PageRenderer.getEldeRenFileName(cartIdx));
                FileOutputStream os = new FileOutputStream(previewFile);
                temp.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
                os.close();

                bitmap = PageRenderer.renderSimplePage(eldeRenData, photoList);
                // The page render also goes to a folder named after cartIdx under the upload temp
                // path. The folder is created first if needed.
                String saveDir = StoragePaths.uploadTempPath + String.valueOf(cartIdx);
                PageRenderer.ensureDirectory(saveDir);

                previewFile = new File(saveDir + "/01_preview.jpg");
                os = new FileOutputStream(previewFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.flush();
                os.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // The loading dialog created in onPreExecute is always dismissed first.
            progressDialog.dismiss();
            progressDialog = null;
            
            // The save confirmation appears only when the task was not cancelled. Closing it hands
            // control to CartNavigationListener with this task.
            if (!isCancelled())
            {
                CartMoveConfirmDialog dialog = new CartMoveConfirmDialog(EldeRenEditActivity.this, "장바구니에 저장이 완료되었습니다");
                dialog.show();
                dialog.setOnDismissListener(new CartNavigationListener(this));
            }
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            if (progressDialog != null)
                progressDialog.dismiss();
            progressDialog = new LoadingDialog(EldeRenEditActivity.this);
            // Making it non-cancelable keeps the dialog on screen until onPostExecute dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
