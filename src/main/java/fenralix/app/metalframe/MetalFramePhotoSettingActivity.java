/*
 * Lets the user place photos into a metal-frame template, preview the composed picture and save it
 * to the local cart database. onCreate reads the chosen design and size from the intent and starts
 * LoadTask. LoadTask fetches the template XML, backgrounds and icons when they are not cached,
 * sizes the preview area, adds one tappable view per photo slot, and fills items either from saved
 * cart rows or from the shared bookmark selection. PreviewTask renders frameData with items into
 * photoView and runs again after every change to items. SaveTask writes the cart rows and a PNG
 * thumbnail; it is reached through saveToCart, which runs it only when the photo count matches the
 * slot count. Most actions return early while frameData is null, so LoadTask has to finish first.
 */
package fenralix.app.metalframe;

import util.GridLayoutUtils;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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

import app.cart.CartStore;

import app.print.PhotoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.BookTemplate;
import app.model.BookResource;
import app.model.SimplePrice;
import app.model.OrderItem;
import app.model.EntryList;
import app.model.BookmarkStore;
import app.model.StringPair;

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

import app.download.CartRedirectListener;

import app.upload.LoadingDialog;
import app.upload.ChangeImageCountDialog;
import app.upload.OkMessageDialog;
import app.upload.CartMoveConfirmDialog;

/** 사진 배치 */
public class MetalFramePhotoSettingActivity extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * One PhotoInfo per photo slot, in the order of frameData.imageFrames, so index i here matches
     * the slot view tagged i and selectedIndex.
     */
    public ArrayList<PhotoInfo> items = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this screen; SaveTask reads it only when it
     * updates an existing cart row.
     */
    public static OrderItem cartInfo = new OrderItem();
    /**
     * Index of the CART_INFO row being edited; 0 means a new product. SaveTask sets it to the
     * inserted row, so a second save updates that row instead of inserting again.
     */
    public long cartIdx = 0;
    /**
     * Ratio of on-screen frame pixels to template units, set in LoadTask.onPostExecute and used to
     * place the slot views.
     */
    public float scaleX = 1;
    public float scaleY = 1;
    public String sizeType;
    /**
     * Size code from PageRenderer.getSizeCode2, shifted down by two when it is 2 or more (code 3
     * becomes 1, code 1 stays 1), and handed back to the design screen on back.
     */
    public int sizeIndex;
    public BookResource design;
    public BookTemplate frameData;
    public RelativeLayout imageFrame;          // 사진넣을 공간
    public ImageView photoView;
    public String baseUrl;
    public String iconXmlUrl;
    public boolean fromCart = false;
    /**
     * -1 means no slot is chosen. slotSelected tells whether the chosen slot is currently
     * highlighted, so that a second tap can clear it.
     */
    public int selectedIndex = -1;
    public boolean slotSelected = false;
    /**
     * Whole-won price, truncated from discountPrice; sent with the add-to-cart analytics event.
     */
    public int price = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_wallet_photo_settng);

        AppUtils.getServerUrl(MetalFramePhotoSettingActivity.this);
        baseUrl = "https://cdn.example//download/metalframe_s2/";

        AppUtils.getServerUrl(MetalFramePhotoSettingActivity.this);
        iconXmlUrl = "https://cdn.example//download/metalframe_s2/icon/icon.xml";

        Intent intent = getIntent();
        // Decides where back navigation goes: to the cart or to the design picker.
        fromCart = intent.getBooleanExtra("From_Cart", false );
        cartIdx = intent.getLongExtra("key_param1", 0);
        sizeType = intent.getStringExtra("SEL_SIZE");
        sizeIndex = PageRenderer.getSizeCode2(sizeType);
        if(sizeIndex >= 2) sizeIndex -= 2;
        design = (BookResource)intent.getSerializableExtra("SEL_DESIGN");
        // Without a design nothing can be loaded, so the screen closes before any listener or task
        // is set up.
        if( design == null)
        {
            Toast.makeText(MetalFramePhotoSettingActivity.this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        ((TextView)findViewById(R.id.txtDetailTitle)).setText(" 메탈액자");

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);

        photoView = findViewById(R.id.ivPhoto);
        imageFrame = findViewById(R.id.reImageFrame);

        findViewById(R.id.btnBottomPreview).setOnClickListener(this);
        findViewById(R.id.btnBottomEdit).setOnClickListener(this);
        findViewById(R.id.btnBottomNext).setOnClickListener(this);

        // Downloads and parsing run off the main thread; the views are laid out only in
        // LoadTask.onPostExecute.
        new LoadTask().execute();
    }

    public class LoadTask extends AsyncTask<Void, Void, Object> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if( photoLoader != null)
                photoLoader.show();
        }

        @Override
        public Object doInBackground(Void... video) {
            try
            {
                // The template XML is cached at a local path derived from its URL and downloaded
                // only when that file is absent, so an existing cached file is reused as is.
                String filePath = androidx.activity.MetalFrameCatalog.localPathOfUrl(design.xmlName);
                File file = new File(filePath);
                if( file.exists() == false)
                {
                    AppUtils.downloadFile(design.xmlName, filePath);
                }
                // 데이터파일 처리
                frameData = new BookTemplate(filePath);
                // Each background image is fetched from baseUrl plus "background/" plus its file
                // name, but only when the local copy is missing.
                for(int i=0; i<frameData.backgrounds.size(); i++)
                {
                    BookTemplate.BackgroundImage imgInfo = frameData.backgrounds.get(i);
                    if(AppUtils.fileExists(imgInfo.getPath()) == false)
                    {
                        AppUtils.downloadFile(String.format("%s%s%s", baseUrl, "background/", imgInfo.fileName), imgInfo.getPath() );
                    }
                }

                // icon.xml 처리
                String iconPath = androidx.activity.MetalFrameCatalog.localPathOfUrl(iconXmlUrl);
                File iconFile = new File(iconPath);
                if( iconFile.exists() == false)
                {
                    AppUtils.downloadFile( iconXmlUrl, iconPath);
                }
                // icon.xml 파일
                ArrayList<StringPair> allIcons = androidx.activity.MetalFrameCatalog.icons(MetalFramePhotoSettingActivity.this);
                // 아이콘 각각 처리
                for(int i=0; i<frameData.icons.size(); i++)
                {
                    BookTemplate.IconImage icon = frameData.icons.get(i);
                    StringPair stickerPair = null;
                    // Linear search for the catalog entry whose second value equals the icon file
                    // name. An icon with no match is only logged and is still downloaded below.
                    for(int j=0; j<allIcons.size(); j++)
                    {
                        StringPair spair = allIcons.get(j);
                        if( icon.fileName.equals(spair.second) )
                        {
                            stickerPair = spair;
                            break;
                        }
                    }
                    if(stickerPair == null)
                    {
                        System.out.println("등록되지 않은 아이콘이 있습니다.");
                    }

                    if(AppUtils.fileExists(icon.getPath()) == false)
                    {
                        AppUtils.downloadFile(String.format("%s%s%s", baseUrl, "icon/", icon.fileName), icon.getPath() );
                    }
                }
            }
            catch (OutOfMemoryError ex) {
                // Errors of both kinds are only printed. If one occurs before frameData is
                // assigned, frameData stays null and onPostExecute closes the screen.
                ex.printStackTrace();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // The return value is not used; onPostExecute reads the fields this method filled in.
            return null;
        }
        @Override
        public void onPostExecute(Object object) {
            super.onPostExecute((Void)object);

            // A missing template means the download or parse failed, so the loader is closed and
            // the screen ends.
            if(frameData == null)
            {
                if( photoLoader != null)
                    photoLoader.dismiss();
                finish();
                return;
            }

            ((TextView)findViewById(R.id.tvProductName)).setText(design.name);
            ((TextView)findViewById(R.id.tvProductName)).setTextColor(getResources().getColor(R.color.black));

            // Groups thousands, so a price of 12900 shows as "12,900원".
            DecimalFormat df = new DecimalFormat("#,##0");
            // The price comes from the catalog by design type. When there is no entry the screen
            // is asked to finish.
            SimplePrice size = androidx.activity.MetalFrameCatalog.price(MetalFramePhotoSettingActivity.this, MetalFramePhotoSettingActivity.this.design.type);
            if(size == null)
            {
                finish();
            }
            else
            {
                price = (int)size.discountPrice;
                ((TextView)findViewById(R.id.tvPrice)).setText(df.format(size.discountPrice)+"원");
            }

            // 171 dp are reserved above the frame area, and 38 dp are taken from both the width
            // and the height as margins.
            int imgFrameTop = 171;
            float frame_width = AppUtils.getScreenWidth(MetalFramePhotoSettingActivity.this) - AppUtils.dipToPx(MetalFramePhotoSettingActivity.this, 38);

            float frame_height = AppUtils.getScreenHeight(MetalFramePhotoSettingActivity.this) - AppUtils.getStatusBarHeight(MetalFramePhotoSettingActivity.this) - AppUtils.dipToPx(MetalFramePhotoSettingActivity.this, imgFrameTop) - AppUtils.dipToPx(MetalFramePhotoSettingActivity.this, 38);

            float designWidth = frameData.width;
            float designHeight = frameData.height;

            // Fits the template's aspect into the free area. Example: a 1000x1500 template (ratio
            // 1.5) in an 1000x1200 px area (ratio 1.2): 1.2 is not greater than 1.5, so width
            // becomes 1200/1.5 = 800 and height stays 1200.
            float designRatio = designHeight/ designWidth;
            float frameRatio = frame_height/frame_width;

            // 폭을 기준으로
            if( frameRatio > designRatio)
            {
                // The area is taller than the template, so the full width is kept and the height
                // is cut to match.
                frame_height = frame_width * designRatio;
            }
            else {
                // The area is wider than the template, so the full height is kept and the width is
                // cut to match.
                frame_width = frame_height / designRatio;
            }

            // 테두리 프레임
            RelativeLayout frameImg = findViewById(R.id.reFrame);
            // The border layout and imageFrame get the same size, so the slot views placed inside
            // imageFrame line up with the rendered frame.
            RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) frameImg.getLayoutParams();
            para.width = (int)frame_width;
            para.height = (int)frame_height;
            frameImg.setLayoutParams( para );

            // After the aspect fit both scales are nearly equal; in the example above each is
            // 800/1000 = 0.8.
            scaleX = frame_width/ designWidth;
            scaleY = frame_height/ designHeight;

            // 그림 넣을 공간
            para = (RelativeLayout.LayoutParams) imageFrame.getLayoutParams();
            para.width = (int)frame_width;
            para.height = (int)frame_height;
            imageFrame.setLayoutParams( para );

            // Templates with a single slot get no slot views. For them, edit and photo replacement
            // use slot 0 directly.
            if( frameData.imageFrames.size() != 1)
                for(int i=0; i<frameData.imageFrames.size(); i++)
                {
                    BookTemplate.ImageFrame frame = frameData.imageFrames.get(i);
                    // Example at scale 0.8: a slot with posX 100 and width 400 maps to left 80 and
                    // width 320. The view is then 330 wide at margin 75, leaving a 5 px band
                    // around the slot for the highlight border.
                    float width = frame.width * scaleX;
                    float height = frame.height * scaleY;
                    float left = frame.posX * scaleX;
                    float top = frame.posY * scaleY;

                    ImageView imgView = new ImageView(MetalFramePhotoSettingActivity.this);
                    // The view is added before its params are read, so the parent supplies default
                    // RelativeLayout params that can be cast and adjusted.
                    imageFrame.addView(imgView);

                    para = (RelativeLayout.LayoutParams) imgView.getLayoutParams();
                    para.width = (int)(width + 10);
                    para.height = (int)(height + 10);
                    para.leftMargin = (int)(left - 5);
                    para.topMargin = (int)(top - 5);
                    // itemClickListener casts the tag to String and parses it as the slot index.
                    GridLayoutUtils.setLayoutAndTag(imgView, para, i);
                    imgView.setOnClickListener(itemClickListener);

                }

            // A positive cart index reopens a saved product, and its photos come from the database
            // instead of the current selection.
            if( cartIdx > 0)
            {
                SQLiteOpenHelper mDbHelper = new CartStore.DbHelper(MetalFramePhotoSettingActivity.this);
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                db.enableWriteAheadLogging();

                items.clear();
                ArrayList<PhotoInfo> savedItems = new ArrayList<>();
                // Column names are reused: imageleft and imageright hold scaleX and scaleY, and
                // imagetop and imagebottom hold the offsets. This mapping must match what SaveTask
                // writes.
                Cursor cursor = db.query("METALFRAME_FILE",
                        new String[]{"thumbnailId", "filepath", "rotation", "imageleft", "imageright", "imagetop",
                        "imagebottom", "cropleft", "croptop", "cropright", "cropbottom", "matrixvalue0", "matrixvalue1",
                        "matrixvalue2", "matrixvalue3", "matrixvalue4", "matrixvalue5", "matrixvalue6", "matrixvalue7",
                        "matrixvalue8", "isedit"}, "cartidx = " + cartIdx, null, null, null, null);
                // There is no ORDER BY, so photos are assigned to slots in the order the rows come
                // back.
                if( cursor != null && cursor.getCount() > 0)
                {
                    while(cursor.moveToNext())
                    {
                        PhotoInfo info = new PhotoInfo();
                        info.timestamp = cursor.getLong(cursor.getColumnIndex("thumbnailId"));
                        info.path = cursor.getString(cursor.getColumnIndex("filepath"));
                        info.rotation = cursor.getInt(cursor.getColumnIndex("rotation"));
                        info.scaleX = cursor.getFloat(cursor.getColumnIndex("imageleft"));
                        info.scaleY = cursor.getFloat(cursor.getColumnIndex("imageright"));
                        info.offsetX = cursor.getFloat(cursor.getColumnIndex("imagetop"));
                        info.offsetY = cursor.getFloat(cursor.getColumnIndex("imagebottom"));
                        info.cropLeft = cursor.getFloat(cursor.getColumnIndex("cropleft"));
                        info.cropRight = cursor.getFloat(cursor.getColumnIndex("cropright"));
                        info.cropTop = cursor.getFloat(cursor.getColumnIndex("croptop"));
                        info.cropBottom = cursor.getFloat(cursor.getColumnIndex("cropbottom"));
                        info.matrix[0] = cursor.getFloat(cursor.getColumnIndex("matrixvalue0"));
                        info.matrix[1] = cursor.getFloat(cursor.getColumnIndex("matrixvalue1"));
                        info.matrix[2] = cursor.getFloat(cursor.getColumnIndex("matrixvalue2"));
                        info.matrix[3] = cursor.getFloat(cursor.getColumnIndex("matrixvalue3"));
                        info.matrix[4] = cursor.getFloat(cursor.getColumnIndex("matrixvalue4"));
                        info.matrix[5] = cursor.getFloat(cursor.getColumnIndex("matrixvalue5"));
                        info.matrix[6] = cursor.getFloat(cursor.getColumnIndex("matrixvalue6"));
                        info.matrix[7] = cursor.getFloat(cursor.getColumnIndex("matrixvalue7"));
                        info.matrix[8] = cursor.getFloat(cursor.getColumnIndex("matrixvalue8"));
                        // isedit holds the flipped flag, stored as 1 or 0.
                        info.flipped = cursor.getInt(cursor.getColumnIndex("isedit")) == 1;
                        savedItems.add(info);
                    }
                    cursor.close();
                }
                // items is replaced by the new list, so an empty query leaves no photos.
                items = savedItems;
                mDbHelper.close();

                // The bookmark selection is rebuilt from the cart photos as gallery entries (page
                // 0), keyed by their stored timestamp.
                BookmarkStore.bookmarks.clear();
                for(PhotoInfo photo : items)
                {
                    // When a saved photo fails this check, the dialog is shown and the loop stops,
                    // so the remaining bookmarks are not added. Dismissal is handled by
                    // CartRedirectListener.
                    if( photo.isTempFile() == false)
                    {
                        OkMessageDialog dialog = new OkMessageDialog(MetalFramePhotoSettingActivity.this, "메탈액자에 사용할 이미지가 삭제되었거나 이동되어 메탈액자를 사용하실수 없습니다.\n장바구니에 있는 메탈액자를 삭제하시고 새롭게 편집해 주십시오.");
                        dialog.setOnDismissListener(new CartRedirectListener(MetalFramePhotoSettingActivity.this));
                        dialog.show();
                        break;
                    }
                    BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
                    bookmark.bookId = photo.timestamp;
                    bookmark.page = 0;
                    BookmarkStore.bookmarks.add(bookmark);
                }
            }
            else
            {
                // A new product takes its photos from the bookmarks chosen on earlier screens.
                buildItemsFromSelection();
            }

            // The preview is rendered on both paths, once items is in place.
            new PreviewTask().execute();
        }
    }

    public class PreviewTask extends AsyncTask<Void, Void, Object> {
        /**
         * Stays null when rendering throws, and the preview image is then left unchanged.
         */
        public Bitmap previewBitmap = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if( photoLoader != null)
                photoLoader.show();
        }

        @Override
        public Object doInBackground(Void... video) {
            try
            {
                // Runs on a background thread and reads the activity's frameData and items fields
                // directly.
                previewBitmap = PageRenderer.renderTemplate(frameData, items);
            }
            catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return null;
        }
        @Override
        public void onPostExecute(Object object) {
            super.onPostExecute((Void)object);

            if (photoLoader != null)
            {
                photoLoader.dismiss();
            }
            // A recycled bitmap cannot be drawn, so it is skipped.
            if(previewBitmap != null && previewBitmap.isRecycled() == false)
                photoView.setImageBitmap(previewBitmap);
        }
    }

    public class SaveTask extends AsyncTask<Void, Void, Object> {
    	public final MetalFramePhotoSettingActivity activity = MetalFramePhotoSettingActivity.this;
        public LoadingDialog progressDialog;
        public SaveTask()
        {
            super();
            // The dialog is created in onPreExecute, where it can be shown on the main thread.
            progressDialog = null;
        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if(progressDialog != null)
                progressDialog.dismiss();
            // Not cancelable, so the user stays on the dialog until the save finishes.
            progressDialog = new LoadingDialog(MetalFramePhotoSettingActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Object doInBackground(Void... video) {
            // A value below 1 means no cart row exists yet, and one is inserted.
            long result = cartIdx;

            SQLiteOpenHelper mDbHelper = new CartStore.DbHelper(MetalFramePhotoSettingActivity.this);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.enableWriteAheadLogging();

            // 새 장바구니면 추가, 기존 장바구니면 갱신
            if(result < 1)
            {
                // A new cart entry starts with count 1 and type 6. The row ID returned by insert
                // becomes the key for the metal-frame rows below.
                ContentValues cartValues = new ContentValues();
                cartValues.put("count", 1);
                cartValues.put("type", 6);
                result = db.insert("CART_INFO", null, cartValues);
                Bundle bundle = new Bundle();
                bundle.putString("content_type", "product");
                bundle.putString("content_id", "P0");
                bundle.putString("currency", "KRW");
                // The add-to-cart event carries the price read in LoadTask.
                AnalyticsTracker.getInstance(MetalFramePhotoSettingActivity.this).logger.logEvent("Addtocart", price, bundle);
            }
            else
            {
                ContentValues cartValues = new ContentValues();
                // For an existing row only the upload and server columns are refreshed, from the
                // sanitized cartInfo; count and type are left as they were.
                OrderItem orderItem = PageRenderer.sanitizeSettings(MetalFramePhotoSettingActivity.this, cartInfo);
                cartValues.put("upload_status", orderItem.uploadStatus);
                cartValues.put("basket_no", orderItem.nameText);
                cartValues.put("server_no", orderItem.phoneText);
                cartValues.put("url_path", orderItem.addressText);
                db.update("CART_INFO", cartValues, "idx=" + result, null);
            }

            // 테이블
            db.delete("METALFRAME_INFO", "cartidx =" + result, null);
            // Both metal-frame tables are deleted and then refilled for this cart index, so saving
            // again replaces the rows instead of duplicating them.
            ContentValues values = new ContentValues();
            values.put("cartidx", result);
            // Stores the unshifted size code, unlike sizeIndex, which has had two subtracted.
            values.put("sizetype", PageRenderer.getSizeCode2(sizeType));
            values.put("id", design.id);
            values.put("name", design.name);
            values.put("xml", design.xmlName);
            values.put("path", design.path);
            values.put("type", design.type);

            String wherecalues = "cartidx =" + result;
            db.insert("METALFRAME_INFO", null, values);
            // Old photo rows are removed before the current photos are inserted.
            db.delete("METALFRAME_FILE", wherecalues, null);

            // 사진
            for(int index=0; index< items.size(); index++)
            {
                // One row per photo, in items order, which is the order LoadTask reads back into
                // slots.
                values = new ContentValues();
                values.put("cartidx", result);
                values.put("thumbnailId", items.get(index).timestamp);
                values.put("filepath", items.get(index).path);
                values.put("rotation", items.get(index).rotation);
                // The boolean is stored as 1 or 0, which LoadTask turns back into flipped by
                // comparing with 1.
                values.put("isedit", items.get(index).flipped);
                values.put("imageleft", items.get(index).scaleX);
                values.put("imageright", items.get(index).scaleY);
                values.put("imagetop", items.get(index).offsetX);
                values.put("imagebottom", items.get(index).offsetY);
                values.put("cropleft", items.get(index).cropLeft);
                values.put("cropright", items.get(index).cropRight);
                values.put("croptop", items.get(index).cropTop);
                values.put("cropbottom", items.get(index).cropBottom);

                values.put("matrixvalue0", items.get(index).matrix[0]);
                values.put("matrixvalue1", items.get(index).matrix[1]);
                values.put("matrixvalue2", items.get(index).matrix[2]);
                values.put("matrixvalue3", items.get(index).matrix[3]);
                values.put("matrixvalue4", items.get(index).matrix[4]);
                values.put("matrixvalue5", items.get(index).matrix[5]);
                values.put("matrixvalue6", items.get(index).matrix[6]);
                values.put("matrixvalue7", items.get(index).matrix[7]);
                values.put("matrixvalue8", items.get(index).matrix[8]);
                db.insert("METALFRAME_FILE", null, values);
            }
            // Remembering the row means later saves, including the one from onTrimMemory, update
            // this entry.
            cartIdx = result;

            // The database is closed before the slower thumbnail render.
            mDbHelper.close();

            try
            {
                // The thumbnail is rendered again here, apart from the preview bitmap.
                Bitmap bitmap = PageRenderer.renderTemplate(frameData, items);
                // Only images whose longer side exceeds 800 px are passed to AppUtils.resizeBitmap
                // with that limit.
                int maxSize = 800;
                if( Math.max( bitmap.getWidth(), bitmap.getHeight()) > maxSize)
                    bitmap = AppUtils.resizeBitmap(bitmap, maxSize);
                // 파일 저장
                File newFile = new File(PageRenderer.getMetalFrameFileName(cartIdx));
                // The PNG is written to a file named from the cart index. A PNG quality value has
                // no effect because the format is lossless.
                FileOutputStream fos = new FileOutputStream(newFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                // A failed thumbnail is only logged; the cart rows are already written by then.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {

            super.onPostExecute((Void)result);

            // Dismissed on the main thread once the background work has returned.
            progressDialog.dismiss();//다이얼로그 종료
            progressDialog = null;

            // The confirmation dialog appears only when the task was not cancelled. What happens
            // on dismissal is left to PhotoSettingDismissListener.
            if(isCancelled() == false)
            {
                final Dialog dialog = new CartMoveConfirmDialog(MetalFramePhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
                dialog.show();
                dialog.setOnDismissListener(new PhotoSettingDismissListener(SaveTask.this));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Coming from the cart returns there. Otherwise the design picker is reopened with the
        // current size and design, so the choices survive going back.
        if(fromCart)
        {
            Intent intent = new Intent(MetalFramePhotoSettingActivity.this, CartActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(0,0);
        }
        else
        {
            Intent intent = new Intent(MetalFramePhotoSettingActivity.this, MetalFrameDesignSelectActivity.class);
            intent.putExtra("From_Setting", true);
            // Sends the shifted int size index, while SEL_SIZE arrives in this screen as a string.
            intent.putExtra("SEL_SIZE", sizeIndex);
            intent.putExtra("key_param3", design);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(resultCode) {
            case RESULT_OK:
                // Result of PhotoEditActivity: the edited photo replaces the one in the slot that
                // was selected when the editor was opened.
                if(requestCode == 10) // 현재 사진의 보정이 발생했다면
                {
                    PhotoInfo getInfo = (PhotoInfo)data.getSerializableExtra("key_param1");
                    if( getInfo != null)
                    {
                        items.set(selectedIndex, getInfo);
                        new PreviewTask().execute();
                    }
                }
                else if(requestCode == 11)
                {
                    PhotoInfo getInfo = (PhotoInfo)data.getSerializableExtra("SelFile");
                    if( getInfo != null)
                    {
                        // Result of SelectMainActivity: the new photo's rotation and size are
                        // refreshed, then it is cropped to the selected slot's aspect before it
                        // replaces the old one.
                        getInfo.updateRotationAndSize();
                        // 비율부터 맞추기
                        getInfo.computeCropRect(frameData.imageFrames.get(selectedIndex).width, frameData.imageFrames.get(selectedIndex).height);

                        items.set(selectedIndex, getInfo);
                        new PreviewTask().execute();
                    }
                }
                else if(requestCode == 12)
                {
                    // Needs at least one bookmark per slot; otherwise the current photos stay as
                    // they are.
                    if(BookmarkStore.bookmarks == null || BookmarkStore.bookmarks.size() < frameData.imageFrames.size())
                    {
                        return;
                    }

                    buildItemsFromSelection();
                    new PreviewTask().execute();
                }
                break;
        }
    }

    public View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // The tag is the slot index as a string.
            int index = Integer.parseInt(((String)view.getTag()));
            // Tapping another slot resets the toggle, so that the new slot is highlighted on its
            // first tap.
            if( index != selectedIndex)
            {
                slotSelected = false;
            }

            selectedIndex = index;

            // Example: tap slot 1 and it is highlighted; tap it again and it goes plain with
            // selectedIndex -1; tap slot 2 and only slot 2 is highlighted.
            for(int i=0; i<imageFrame.getChildCount(); i++)
            {
                if(i == selectedIndex)
                {
                    if(slotSelected == false)
                    {
                        imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
                        slotSelected = true;
                    }
                    else
                    {
                        imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                        slotSelected = false;
                        selectedIndex = -1;
                    }
                }
                else
                {
                    imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                }
            }
        }

    };

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btnBack:
                this.onBackPressed();
                break;
            case R.id.btnBottomPreview:
                changePhoto();
                break;
            case R.id.btnBottomEdit:
            {
                if(frameData == null)
                    break;

                // With several slots, a slot must be selected first. With one slot, slot 0 is
                // used.
                if( frameData.imageFrames.size() !=1)
                {
                    // 선택된 이미지 확인하기
                    if( selectedIndex < 0 || selectedIndex > frameData.imageFrames.size())
                    {
                        Toast.makeText(MetalFramePhotoSettingActivity.this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                else
                {
                    selectedIndex = 0;
                }

                Intent intent = new Intent(MetalFramePhotoSettingActivity.this, PhotoEditActivity.class);
                // The editor receives the slot's PhotoInfo and returns the edited copy under the
                // same key, with request code 10.
                intent.putExtra("key_param1", items.get(selectedIndex));
                startActivityForResult(intent, 10);
                break;
            }
            case R.id.btnBottomNext:
            case R.id.btnNext:
                saveToCart();
                break;
        }
    }

    public final void changePhoto(){
        if(frameData == null)
            return;

        if( frameData.imageFrames.size() !=1)
        {
            // 선택된 이미지 확인하기
            if( selectedIndex < 0 || selectedIndex > frameData.imageFrames.size())
            {
                Toast.makeText(MetalFramePhotoSettingActivity.this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        else
        {
            selectedIndex = 0;
        }

        // Cleared so the picker starts from an empty selection.
        BookmarkStore.bookmarks.clear();

        Intent intent = new Intent(MetalFramePhotoSettingActivity.this, SelectMainActivity.class);
        // Only one photo is picked, to replace the selected slot.
        intent.putExtra("IMG_COUNT", 1);
        intent.putExtra("CHANGE_PHOTO", true);
        // The minimum pixel size of the selected frame at 150 dpi, as the metal frame picker computes it.
        int minWidth = PageRenderer.computeScaledWidth(150, frameData.width, frameData.height, design.type, frameData.imageFrames.get(selectedIndex).width, design.type);
        int minHeight = PageRenderer.computeScaledHeight(150, frameData.width, frameData.height, design.type, frameData.imageFrames.get(selectedIndex).height, design.type);
        intent.putExtra("MIN_WIDTH", minWidth);
        intent.putExtra("MIN_HEIGHT", minHeight);
        // The chosen photo comes back through onActivityResult with request code 11.
        startActivityForResult(intent, 11);
    }

    public final void saveToCart(){
        if(frameData == null)
            return;

        // Saving needs exactly one photo per slot. Otherwise ChangeImageCountDialog is shown, and
        // confirming it opens the photo picker.
        if(items.size() == frameData.imageFrames.size())
        {
            new SaveTask().execute();
        }
        else
        {
            final Dialog dialog = new ChangeImageCountDialog(MetalFramePhotoSettingActivity.this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    ChangeImageCountDialog tempDialog = ((ChangeImageCountDialog)dialog);
                    // Only a dialog dismissed without cancelling leads on to the picker.
                    if(tempDialog.cancelled == false) {
                    	changePhoto();
                    }
                }
            });
            dialog.show();
        }
    }

    public final void buildItemsFromSelection()
    {
        // items is rebuilt entirely from the bookmarks, in bookmark order.
        items.clear();
        // Page-0 bookmarks are looked up in the album cache, so the cache is loaded first when it
        // is empty.
        if(PhotoCache.items == null || PhotoCache.items.size() < 1)
        {
            PhotoCache.loadAlbums(MetalFramePhotoSettingActivity.this);
        }


        for(int index=0; index<BookmarkStore.bookmarks.size(); index++)
        {
            BookmarkStore.Bookmark obj = BookmarkStore.bookmarks.get(index);

            PhotoInfo photo = new PhotoInfo();
            long timestamp = 0;
            // Page 0 means bookId is a gallery photo id. Any other page picks a shared session,
            // and bookId is then an entry index within it.
            if( obj.page == 0)
            {
                PhotoCache.PhotoItem item = PhotoCache.findItem(obj.bookId);
                if(item.path != null)
                    photo.path = item.path;
                timestamp = item.id;
            }
            else
            {
                EntryList tempList = BookmarkStore.sessions.elementAt(obj.page);
                // bookId is narrowed to int to index the session's entries.
                EntryList.ListEntry entry = tempList.entries.elementAt((int)(long)obj.bookId);

                // The path joins the share directory for this page with the entry's label.
                String path = StoragePaths.snsSharePaths[obj.page] + entry.label;
                if(path != null)
                    photo.path = path;
                timestamp = entry.entryId;
            }

            photo.timestamp = timestamp;
            photo.updateRotationAndSize();
            // 비율부터 맞추기
            if(index < frameData.imageFrames.size())
            {
                photo.computeCropRect(frameData.imageFrames.get(index).width, frameData.imageFrames.get(index).height);
            }
            items.add(photo);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Runs when the UI is hidden. Auto-save defaults to on when the preference has never been
        // set.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            SharedPreferences settings = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            Boolean autoSave = settings.getBoolean("edit_auto_save_check", true);
            if(autoSave == true)
            {
                // Goes through saveToCart, so an incomplete set of photos shows the count dialog
                // instead of being saved.
                saveToCart();
            }
        }
    }
}
