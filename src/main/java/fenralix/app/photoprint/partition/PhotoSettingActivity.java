/*
 * Runs the settings screen for a split photo print. It reads the product and print options from
 * the launching intent. PageLoadTask then fetches and parses the layout XML and its images, sizes
 * a scaled preview with one tappable tile per frame, and fills one photo per frame from the
 * bookmark store or a saved cart entry. PreviewTask renders the composed page, and the user picks
 * a tile to edit or replace its photo through activities that answer with request codes 10, 11 and
 * 12. partitionInfo, selectedItems and m_nSelectedFrame are shared by all of these steps, and
 * partitionInfo stays null until PageLoadTask has parsed the XML.
 */
package fenralix.app.photoprint.partition;

import app.cart.CartStore;
import app.partition.download.CartRedirectListener;
import app.partition.download.PartitionLoader;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.StoragePaths;
import app.render.PageRenderer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.text.TextFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.BookMeta;
import app.model.BookParser;
import app.model.BookPrice;
import app.model.BookmarkStore;
import app.model.ContentItem;
import app.model.EntryList;
import app.model.OrderItem;
import app.model.StringPair;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.PhotoEditActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

import util.GridLayoutUtils;

import app.upload.CartSavedDialog;
import app.upload.ChangeImageCountDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoPrintOptionDialog;

/**
 * Receives clicks from its own buttons, while the preview tiles use the separate
 * tileClickListener.
 */
public class PhotoSettingActivity extends FenralixBaseActivity implements View.OnClickListener {
    public ImageView previewView;
    /**
     * Option flags stored as 1 or 0 and defaulting to 1. They pick the label text in
     * updatePriceView, the options dialog rewrites them, and SaveTask stores them with the cart
     * item.
     */
    public int                 gloss               = 1;
    public int                 correction          = 1;

    public RelativeLayout imageFrame;
    /**
     * Written only by updatePriceView and stored by SaveTask; the cast there drops any fractional
     * part of the price.
     */
    public int totalPrice = 0;


    /**
     * Index i holds the photo for frame i of partitionInfo.frames, and trySave saves only when the
     * two sizes are equal.
     */
    public ArrayList<PhotoInfo> selectedItems = new ArrayList<PhotoInfo>();
    public ContentItem productInfo;
    public BookMeta extraInfo;

    /**
     * A value above 0 means an existing cart item is being edited: PageLoadTask reloads its photos
     * and back navigation returns to the cart. SaveTask overwrites it with the id returned by the
     * save.
     */
    public long saveId = 0;
    /**
     * Values 0, 1 and 2 choose the title suffix and the frame corner coordinates used for the
     * preview.
     */
    public int productType = 0;
    /**
     * Stays null until the background parse succeeds, so every handler that uses it checks for
     * null first.
     */
    public BookParser partitionInfo;
    public boolean             hasExtraInfo        = false;
    public String backgroundPath = "";
    /**
     * Preview pixels per page unit, set in PageLoadTask.onPostExecute and used to place each tile
     * inside imageFrame.
     */
    public float scaleX = 1f, scaleY = 1f;
    /**
     * -1 means no tile is selected. bSelectFrameMode is true while the selected tile shows the
     * highlighted border.
     */
    public int m_nSelectedFrame = -1;
    public boolean bSelectFrameMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_wallet_photo_settng);

        // The same key_param names are reused with different meanings by the intent that
        // onBackPressed builds.
        saveId = getIntent().getLongExtra("key_param1", 0);
        productType  = getIntent().getIntExtra("key_param2", 0);
        productInfo = (ContentItem)getIntent().getSerializableExtra("key_param3");

        gloss      = getIntent().getIntExtra("key_param6", 1);
        correction  = getIntent().getIntExtra("key_param7", 1);

        // The flag is cleared when the extra is missing, so later code can treat hasExtraInfo as a
        // promise that extraInfo is non-null.
        hasExtraInfo = getIntent().getBooleanExtra("key_param4", false);
        if(hasExtraInfo) {
            extraInfo = (BookMeta)getIntent().getSerializableExtra("key_param5");
            if(extraInfo == null)
                hasExtraInfo = false;
            else
                hasExtraInfo = true;
        }

        // productInfo must exist before the load task runs, because that task reads its xmlUrl and
        // contentPath.
        if(productInfo==null) {
            Toast.makeText(PhotoSettingActivity.this,"잘못된 사진입니다.",Toast.LENGTH_SHORT).show();
            finish();
            return ;
        }

        String sType = "미니";

        // Any value other than 1 or 2 falls back to the same suffix as type 0.
        if(productType == 2) {
            sType = "라지";
        } else if(productType == 1) {
            sType = "오리지널";
        } else {
            sType = "미니";
        }

        ((TextView)findViewById(R.id.txtDetailTitle)).setText("분할사진 " + sType);



        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        previewView = findViewById(R.id.ivPhoto);
        imageFrame = findViewById(R.id.reImageFrame);
        findViewById(R.id.btnBottomPreview).setOnClickListener(this);
        findViewById(R.id.btnBottomEdit).setOnClickListener(this);
        findViewById(R.id.btnBottomNext).setOnClickListener(this);
        findViewById(R.id.imgChangeSetting).setOnClickListener(this);
        ((ImageView)findViewById(R.id.imgChangeSetting)).setVisibility(View.VISIBLE);

        // Started last because its onPostExecute uses previewView and imageFrame, which are looked
        // up above.
        PageLoadTask pageLoadTask = new PageLoadTask();
        pageLoadTask.execute();
    }

    /**
     * Static, so it is shared by every instance of this screen; SaveTask passes it to saveCartItem
     * unchanged.
     */
    public static OrderItem sharedData = null;

    /**
     * Rebuilds selectedItems from BookmarkStore.bookmarks, where bookmark i fills frame i. Page 0
     * points to a photo-cache item by bookId. Any other page picks a session, uses bookId as the
     * index of an entry in it, and builds the path from that page's share directory plus the entry
     * label. It needs partitionInfo to be loaded, and it needs no more bookmarks than frames, or
     * frames.get(i) fails.
     */
    public final void fillSelectedItems() {
        selectedItems.clear();
        // The cache is loaded only when it is empty, so findItem can resolve bookmark ids.
        if(PhotoCache.items == null || PhotoCache.items.size() < 1) {
            PhotoCache.loadAlbums(this);
        }
        for(int i=0;i<BookmarkStore.bookmarks.size();i++) {
            BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);

            PhotoInfo selItem = new PhotoInfo();
            long Id;
            if(bookmark.page == 0) {
                PhotoCache.PhotoItem item = PhotoCache.findItem(bookmark.bookId);
                if(item.path!=null)
                    selItem.path = item.path;
                Id = item.id;

            } else {
                EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());

                String path = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
                if(path!=null) {
                    selItem.path = path;
                }
                Id = entry.entryId;
            }

            // The timestamp field holds the source id of the photo, taken from the cache item or
            // the list entry.
            selItem.timestamp = Id;


            // Fill Cropped Rect
            selItem.updateRotationAndSize();
            // Crops each photo to the width and height of its own frame, so a photo taken from
            // another frame must be cropped again (see request code 11).
            selItem.computeCropRect(partitionInfo.frames.get(i).width,partitionInfo.frames.get(i).height);

            selectedItems.add(selItem);
        }
    }

    /**
     * Does the network and file work off the UI thread, then builds the preview layout and starts
     * PreviewTask on the UI thread.
     */
    public class PageLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... params) {
            try {
                String filePath;

                // 메타파일 로드
                String metaFileURL = productInfo.xmlUrl;
                // The layout XML is downloaded only when no local copy exists, so a copy cached
                // earlier is reused.
                String metaFileDest = PartitionLoader.localXmlPath(metaFileURL);
                if(!new File(metaFileDest).exists()) {
                    AppUtils.downloadFile(metaFileURL, metaFileDest);
                }

                // If the download or the parse throws, partitionInfo stays null and onPostExecute
                // closes the screen.
                partitionInfo = new BookParser(metaFileDest);

                // Background 다운로드
                BookParser.BackgroundEntry e;
                // Each background with a non-empty local path is downloaded from the product's
                // content path plus "/background/" and its file name; this loop does no existence
                // check of its own.
                for (int i = 0; i < partitionInfo.backgrounds.size(); i++) {
                    e = partitionInfo.backgrounds.get(i);
                    filePath = e.resolvePath(4);
                    if(!AppUtils.isNullOrEmpty(filePath)) {
                        AppUtils.getServerUrl(PhotoSettingActivity.this);
                        AppUtils.downloadFile(String.format("%s%s%s%s",
                                        "https://app100.printshop.example//download/partition/", productInfo.contentPath, "/background/", e.fileName),
                                filePath);
                    }
                }

                // Icon 다운로드
                AppUtils.getServerUrl(PhotoSettingActivity.this);
                // The shared icon catalog XML is fetched once and then read from the local copy.
                String iconUrl = "https://app100.printshop.example//download/partition/icon/icon.xml";
                String iconxmlDest = PartitionLoader.localXmlPath(iconUrl);
                if(!new File(iconxmlDest).exists()) {
                    AppUtils.getServerUrl(PhotoSettingActivity.this);
                    AppUtils.downloadFile(iconUrl, iconxmlDest);
                }
                // In each pair, second is an icon file name and first is the group it belongs to.
                ArrayList<StringPair> iconList = PartitionLoader.loadIcons(PhotoSettingActivity.this);

                BookParser.IconEntry iconEntry;
                for (int i = 0; i < partitionInfo.icons.size(); i++) {
                    iconEntry = partitionInfo.icons.get(i);
                    // 아이콘 파일명의 폴더명 알아내기
                    StringPair s = null;
                    // Linear search that stops at the first entry whose file name matches.
                    for(int k=0;k<iconList.size();k++) {
                        if(iconEntry.fileName.equals(iconList.get(k).second)) {
                            s = iconList.get(k);
                            break;
                        }
                    }

                    // An icon missing from the catalog gets an empty group instead of null, and it
                    // is still downloaded below.
                    if(s == null) {
                        System.out.println("등록되지 않은 아이콘이 있습니다.");
                        iconEntry.group = "";
                    } else {
                        if(s.first!=null)
                            iconEntry.group = s.first;
                    }

                    filePath = iconEntry.resolvePath(4);
                    if(!AppUtils.isNullOrEmpty(filePath)) {
                        AppUtils.getServerUrl(PhotoSettingActivity.this);
                        AppUtils.downloadFile(String.format("%s%s%s%s",
                                        "https://app100.printshop.example//download/partition/", productInfo.contentPath, "/background/", iconEntry.fileName),
                                filePath);
                    }
                }
                // With extra info, its subtitle is used as a download URL, and the local
                // background path is built from that URL's file name.
                if(hasExtraInfo) {
                    backgroundPath = PartitionLoader.prefixBasePath(AppUtils.getFileName(extraInfo.subtitle));
                    if(!AppUtils.isNullOrEmpty(backgroundPath)) {
                        AppUtils.downloadFile(extraInfo.subtitle, backgroundPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch(OutOfMemoryError ooe) {
                ooe.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismisses the loader before finishing, because onPreExecute showed it.
            if(partitionInfo == null) {
                if(photoLoader != null)
                    photoLoader.dismiss();
                Toast.makeText(PhotoSettingActivity.this,"잘못된 사진입니다.",Toast.LENGTH_SHORT).show();
                finish();
                return ;
            }

            // Calc Price
            updatePriceView(PhotoSettingActivity.this);

            // 미리보기를 그린다.
            RelativeLayout layout = findViewById(R.id.reFrame);
            // The preview area is the screen width minus 38dp across, and the screen height minus
            // the status bar, 175dp and 38dp down.
            float maxWidth = (float) AppUtils.getScreenWidth(PhotoSettingActivity.this) - AppUtils.dipToPx(PhotoSettingActivity.this,38);
            float maxHeight = (float) (AppUtils.getScreenHeight(PhotoSettingActivity.this) - AppUtils.getStatusBarHeight(PhotoSettingActivity.this) - AppUtils.dipToPx(PhotoSettingActivity.this,175)) - AppUtils.dipToPx(PhotoSettingActivity.this,38);

            RelativeLayout.LayoutParams ll;

            // 미니, 오리지널, 라지에 따라 표시할 사진 프레임 좌표 계산
            float ratiox = 360, ratioy = 300, dx = 0, dy = 0, dx2 = 0, dy2 = 0;
            if(productType == 0) {
                // 패딩 바깥쪽
                dx = 36;
                dy = 52;
                dx2 = 324;
                dy2 = 250;

            } else if(productType == 1){
                // 패딩 바깥쪽
                dx = 32;
                dy = 46;
                dx2 = 329;
                dy2 = 255;

            }
            else if(productType == 2){
                // 패딩 바깥쪽
                dx = 34;
                dy = 33;
                dx2 = 328;
                dy2 = 268;

            }

            // Fits a box of the design's aspect ratio: width first, then height as the limit.
            // Example: maxWidth 1000 and maxHeight 700 give ratio 0.8333 and height 833.3, which
            // is above 700, so the box becomes 840 by 700.
            float ratio = ratioy / ratiox; // height / width

            float dWidth = maxWidth;
            float dHeight = dWidth * ratio;

            if (dHeight > maxHeight) {
                dHeight = maxHeight;
                dWidth = dHeight / ratio;
            }

            // Pixels per design unit. Both axes give the same value because the aspect ratio is
            // kept: 840/360 = 700/300 = 2.333.
            float mmRatio = dWidth / 360;
            float mmRatio2 = dHeight / 300;

            // For type 0 with ratio 2.333: dx = 84, dy = 121.3, dx2 = 756, dy2 = 583.3.
            dx = dx * mmRatio;
            dy = dy * mmRatio2;
            dx2 = dx2 * mmRatio;
            dy2 = dy2 * mmRatio2;

            // Continuing the example, innerWidth = 672 and innerHeight = 462.3.
            float innerWidth = dx2 - dx; // 버림 오류를 방지하고자 이렇게 할당
            float innerHeight = dy2 - dy; // 버림 오류를 방지하고자 이렇게 할당

            // 가로 여백은 왼쪽 여백에 비례하고, 세로 여백은 프레임 비율을 따른다.
            float paddingX = 0.24f * dx;
            float paddingY = innerHeight / innerWidth * paddingX;
            float totalWidth = paddingX * 2 + innerWidth;
            float totalHeight = paddingY * 2 + innerHeight;

            // 전체 프레임
            ll = (RelativeLayout.LayoutParams) imageFrame.getLayoutParams();
            ll.width = (int) totalWidth;
            ll.height = (int) totalHeight;
            ll.leftMargin = (int) (dx - paddingX);
            ll.topMargin = (int) (dy - paddingY);

            imageFrame.setLayoutParams(ll);

            // Maps page units into imageFrame pixels, so each tile margin below is relative to
            // imageFrame.
            scaleX = totalWidth / partitionInfo.pageWidth;
            scaleY = totalHeight / partitionInfo.pageHeight;

            // 상위 프레임
            ll = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            ll.width = (int) dWidth;
            ll.height = (int) dHeight;
            layout.setLayoutParams(ll);


            // 개별 사진 프레임 지정
            if(partitionInfo.frames.size() != 1) {
                for (int i = 0; i < partitionInfo.frames.size(); i++) {
                    BookParser.FrameEntry e = partitionInfo.frames.get(i);

                    float frameWidth = e.width * scaleX;// 이미지 가로길이
                    float frameHeight = e.height * scaleY;// 이미지 세로길이

                    float nx = e.x  * scaleX;
                    float ny = e.y  * scaleY;

                    ImageView iv = new ImageView(PhotoSettingActivity.this);
                    // The view is added before its params are read, because RelativeLayout assigns
                    // its own LayoutParams on addView; the view has none before that.
                    imageFrame.addView(iv);
                    // 조각 사진 하나의 위치 및 크기 설정
                    RelativeLayout.LayoutParams curRL = (RelativeLayout.LayoutParams) iv.getLayoutParams();
                    curRL.width = (int) frameWidth; // 이미지의 넓이 지정
                    curRL.height = (int) frameHeight; // 이미지의 높이 지정
                    curRL.leftMargin = (int) nx; // 이미지의 x 축 마진 지정
                    curRL.topMargin = (int) ny; // 이미지의 y 축 마진 지정

                    // Tags the tile with index i. tileClickListener casts the tag to String and
                    // parses it to get the frame index back.
                    GridLayoutUtils.setLayoutAndTag(iv, curRL, i);

                    iv.setOnClickListener(tileClickListener);
                }
            }


            // For a saved job, the photos come from the database and the bookmarks are cleared. If
            // isTempFile fails for any photo, a message is shown and dismissing it leads to the
            // cart.
            if(saveId > 0) {
                // 기존에 세이브된 작업이므로, DB로 부터 세이브된 사진을 읽어온다.
                CartStore cart = new CartStore(PhotoSettingActivity.this);
                cart.open();
                selectedItems.clear();
                selectedItems = cart.loadPrintFiles(saveId);
                cart.db.close();
                // 선택 이미지가 유효한지 체크
                boolean bExist = true;
                BookmarkStore.bookmarks.clear();
                for(PhotoInfo selectedItem : selectedItems) {
                    if(!selectedItem.isTempFile()) {
                        bExist = false;
                        break;
                    }
                }
                if(!bExist) {
                    OkMessageDialog dlg = new OkMessageDialog(PhotoSettingActivity.this, "분할사진인화에 사용할 이미지가 삭제되었거나 이동되어 분할사진을 사용하실수 없습니다.\n장바구니에 있는 분할사진인화를 삭제하시고 새롭게 편집해 주십시오.");
                    dlg.setOnDismissListener(new CartRedirectListener(PhotoSettingActivity.this));
                    dlg.show();
                }
            } else {
                fillSelectedItems();
            }

            // Runs on both paths, once selectedItems has been filled.
            PreviewTask previewTask = new PreviewTask();
            previewTask.execute();

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if(photoLoader != null)
                photoLoader.show();
        }
    }


    /**
     * Renders the composed page in the background. If rendering throws, nothing is set and the
     * previous image stays visible.
     */
    public class PreviewTask extends AsyncTask<Void, Void, Void> {

        public Bitmap previewBitmap = null;

        @Override
        public Void doInBackground(Void... params) {
            try {
                previewBitmap = PageRenderer.renderFramedPage(partitionInfo, selectedItems, hasExtraInfo, backgroundPath, productType);
            } catch(Exception e) {
                e.printStackTrace();
            } catch(OutOfMemoryError ooe) {
                ooe.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(photoLoader != null)
                photoLoader.dismiss();
            // 미리보기 화면 표시
            if(previewBitmap!=null && !previewBitmap.isRecycled()) {
                previewView.setImageBitmap(previewBitmap);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if(photoLoader != null)
                photoLoader.show();
        }
    }

    /**
     * Saves the cart row first and then writes a PNG thumbnail whose path comes from the id the
     * save returned. The progress dialog cannot be cancelled.
     */
    public class SaveTask extends AsyncTask<Void, Void, Void> {
        public final PhotoSettingActivity activity = PhotoSettingActivity.this;

        public LoadingDialog progressDialog = null;

        @Override
        public Void doInBackground(Void... params) {
            CartStore cartStore = new CartStore(PhotoSettingActivity.this);
            cartStore.open();
            // Product code 4 matches TYPE_PRODUCT 4 sent to the picker. An empty BookMeta is
            // passed when there is no extra info.
            saveId = cartStore.saveCartItem(PhotoSettingActivity.this, sharedData, saveId, 4,
                    productType, gloss, correction, productInfo, (hasExtraInfo && extraInfo != null)?extraInfo:new BookMeta(), selectedItems, totalPrice);
            cartStore.db.close();

            try {
                Bitmap result = PageRenderer.renderFramedPage(partitionInfo, selectedItems, hasExtraInfo, backgroundPath, productType);

                // 저장
                int longest = Math.max(result.getWidth(), result.getHeight());
                // Resizes only when the longer side is above 800 pixels; smaller renders are saved
                // as they are.
                if( longest > 800) {
                    result = AppUtils.resizeBitmap(result, 800);
                }

                // Must come after saveCartItem, because a new item gets its saveId there.
                String savePath = PageRenderer.getPrintProductFileName(saveId);
                File file = new File(savePath);
                FileOutputStream fo = null;
                fo = new FileOutputStream(file);

                result.compress(Bitmap.CompressFormat.PNG, 100, fo);

                fo.flush();
                fo.close();
            } catch(Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // progressDialog is always set by onPreExecute before this runs.
            progressDialog.dismiss();
            progressDialog = null;
            if(!isCancelled()) {
                CartSavedDialog confirmDialog = new CartSavedDialog(PhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
                confirmDialog.show();
                confirmDialog.setOnDismissListener(new SettingDismissListener(PhotoSettingActivity.this));
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if(progressDialog!=null)
                progressDialog.dismiss();
            progressDialog = new LoadingDialog(PhotoSettingActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * An item being edited returns to the cart. A new item returns to the selection screen, with
     * key_param1 set to true and the product data it was opened with.
     */
    @Override
    public void onBackPressed() {
        if(saveId > 0) {
            // 탈퇴할 때 장바구니 액티비티로 이동한다.
            startActivity(new Intent(this, CartActivity.class));
            finish();
            ((Activity)this).overridePendingTransition( 0, 0);
        } else {
            Intent intent = new Intent(this, ProductPartitionSelectActivity.class);
            intent.putExtra("key_param1", true);
            intent.putExtra("key_param2", productType);
            intent.putExtra("key_param3", productInfo);
            intent.putExtra("key_param4", hasExtraInfo);
            if(hasExtraInfo) {
                intent.putExtra("key_param5", extraInfo);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int requestCode;
        switch(v.getId()) {
            case R.id.btnBottomEdit:
            {
                if(partitionInfo == null)
                    return ;
                // With several frames, a tile must be selected first; a single-frame layout uses
                // frame 0.
                if(partitionInfo.frames.size()!=1) {
                    if(m_nSelectedFrame < 0 || m_nSelectedFrame > partitionInfo.frames.size()) {
                        Toast.makeText(this, "사진을 선택해주세요.",Toast.LENGTH_SHORT).show();
                        return ;
                    }
                } else {
                    m_nSelectedFrame = 0;
                }
                // A frame that has no photo yet cannot be edited, so the tap is handled as a photo
                // replacement instead.
                if(m_nSelectedFrame >= selectedItems.size()) {
                    onClick(findViewById(R.id.btnBottomPreview));
                    return ;
                }
                intent = new Intent(PhotoSettingActivity.this,PhotoEditActivity.class);
                intent.putExtra("key_param1", selectedItems.get(m_nSelectedFrame));
                requestCode = 10;
                startActivityForResult(intent, requestCode);
            }
            break;

            case R.id.btnBottomPreview:
            {
                if(partitionInfo == null)
                    return ;
                if(partitionInfo.frames.size()!=1) {
                    if(m_nSelectedFrame < 0 || m_nSelectedFrame > partitionInfo.frames.size()) {
                        Toast.makeText(this, "사진을 선택해주세요.",Toast.LENGTH_SHORT).show();
                        return ;
                    }
                } else {
                    m_nSelectedFrame = 0;
                }
                // Asks the picker for one replacement photo and handles the result as request code
                // 11.
                intent = new Intent(PhotoSettingActivity.this,SelectMainActivity.class);
                intent.putExtra("IMG_COUNT", 1);
                intent.putExtra("CHANGE_PHOTO", true);

                // Minimum picture size: the largest frame width and height, each times 2.1 and
                // passed through roundToTen. A largest width of 50 gives roundToTen(105) for
                // MIN_WIDTH.
                float maxwidth = 0, maxHeight = 0;
                for(BookParser.FrameEntry e : partitionInfo.frames) {
                    if(e.width > maxwidth)
                        maxwidth = e.width;
                    if(e.height > maxHeight)
                        maxHeight = e.height;
                }
                int nHieghtLength = AppUtils.roundToTen((int)(maxwidth * 2.1));
                maxwidth = nHieghtLength;

                int nWIdthLength = AppUtils.roundToTen((int)(maxHeight * 2.1));
                maxHeight = nWIdthLength;

                // Clears the bookmarks so the picker starts with no selection.
                BookmarkStore.bookmarks.clear();
                intent.putExtra("MIN_WIDTH", (int)maxwidth);
                intent.putExtra("MIN_HEIGHT", (int)maxHeight);
                intent.putExtra("TYPE_PRODUCT", 4);

                requestCode = 11;
                startActivityForResult(intent, requestCode);
            }
            break;
            case R.id.btnBottomNext:
                trySave();
                break;
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnNext:
                trySave();
                break;
            case R.id.imgChangeSetting: {
                // The dialog opens with the current flags. On every dismiss they are written back
                // as 1 or 0 and the price label is refreshed.
                final PhotoPrintOptionDialog dialog = new PhotoPrintOptionDialog(this, correction>0, gloss>0);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog1) {
                        if (dialog.upperPaper) {
                            gloss = 1;
                        } else {
                            gloss = 0;
                        }
                        if (dialog.brightOn) {
                            correction = 1;
                        } else {
                            correction = 0;
                        }
                        updatePriceView(PhotoSettingActivity.this);
                    }
                });
                dialog.show();
            }
            break;
        }
    }

    /**
     * Tapping another tile selects and highlights it, and all other tiles get the normal border.
     * Example: with nothing selected, tapping tile 2 sets m_nSelectedFrame to 2 and highlights it.
     * Tapping tile 2 again finds bSelectFrameMode true, so it restores the normal border and sets
     * the selection back to -1.
     */
    public View.OnClickListener tileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int tag = Integer.parseInt((String)view.getTag());
            if(tag != m_nSelectedFrame) {
                m_nSelectedFrame = tag;
                bSelectFrameMode = false;
            }
            for(int i=0 ;i<imageFrame.getChildCount();i++){
                    if(i==m_nSelectedFrame){
                        if (!bSelectFrameMode) {
                            imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
                            bSelectFrameMode = true;
                        } else {
                            imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                            bSelectFrameMode = false;
                            m_nSelectedFrame = -1;
                        }
                    }else{
                        imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                    }
            }
        }
    };

    /**
     * Results that are not RESULT_OK are ignored. Code 10 brings back an edited photo, code 11 a
     * replacement photo, and code 12 a fresh selection in the bookmark store.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != RESULT_OK)
            return ;
        if(requestCode == 10) {
            PhotoInfo info = (PhotoInfo)data.getSerializableExtra("key_param1");
            if(info != null) {
                // m_nSelectedFrame still holds the frame that was chosen when the editor was
                // opened.
                selectedItems.set(m_nSelectedFrame, info);
                PreviewTask previewTask = new PreviewTask();
                previewTask.execute();
            }
        } else if(requestCode ==11) {
            PhotoInfo photo = (PhotoInfo)data.getSerializableExtra("SelFile");
            if(photo != null) {
                photo.updateRotationAndSize();
                // The new photo is cropped to the selected frame's size before it is stored.
                photo.computeCropRect(partitionInfo.frames.get(m_nSelectedFrame).width, partitionInfo.frames.get(m_nSelectedFrame).height);
                // A frame past the end of the list appends the photo instead of replacing one.
                if(m_nSelectedFrame < selectedItems.size())
                    selectedItems.set(m_nSelectedFrame, photo);
                else
                    selectedItems.add(photo);
                PreviewTask previewTask = new PreviewTask();
                previewTask.execute();
            }
        } else if(requestCode == 12) {
            // The list is refilled only when at least one bookmark per frame was picked; otherwise
            // the current photos stay.
            if(BookmarkStore.bookmarks != null && BookmarkStore.bookmarks.size() >= partitionInfo.frames.size()) {
                fillSelectedItems();

                PreviewTask previewTask = new PreviewTask();
                previewTask.execute();
            }
        }
    }

    /**
     * Static and run against the given activity. It sets the option label and the price, where
     * extra info adds extraInfo.scale to discountPrice. If no price is found, the activity is
     * finished.
     */
    public static void updatePriceView(PhotoSettingActivity act) {
        TextView productType = act.findViewById(R.id.tvProductName);
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(act.gloss==1?"유광":"무광");
        strBuilder.append(act.correction==1?" / 보정":" / 보정안함");

        // The returned "#,##0" formatter prints 12500 as "12,500".
        DecimalFormat decimalFormat = TextFormatter.showWithFormat(productType, strBuilder.toString(), "#,##0");

        BookPrice bookPrice = PartitionLoader.findPhotoPrice(act, act.productInfo.categoryNo);

        if(bookPrice==null) {
            act.finish();
            return ;
        }

        if (act.hasExtraInfo) {
            act.totalPrice  = (int)(bookPrice.discountPrice + act.extraInfo.scale);
            ((TextView)act.findViewById(R.id.tvPrice)).setText(decimalFormat.format(bookPrice.discountPrice + act.extraInfo.scale) + "원");
        } else {
            act.totalPrice  = (int)(bookPrice.discountPrice);
            ((TextView)act.findViewById(R.id.tvPrice)).setText(decimalFormat.format(bookPrice.discountPrice) + "원");
        }
    }

    /**
     * When the count does not match, the user confirms in the dialog and the picker opens asking
     * for one photo per frame.
     */
    public final void trySave() {
        // Saving needs exactly one photo per frame; otherwise the user is offered to reselect
        // photos through request code 12.
        if(partitionInfo == null)
            return ;
        if(selectedItems.size() == partitionInfo.frames.size()) {
            new SaveTask().execute();
        } else {
            final ChangeImageCountDialog dialog = new ChangeImageCountDialog(this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog1) {
                    if(!((ChangeImageCountDialog)dialog1).cancelled) {
                        BookmarkStore.bookmarks.clear();
                        Intent intent = new Intent(PhotoSettingActivity.this, SelectMainActivity.class);
                        intent.putExtra("IMG_COUNT", partitionInfo.frames.size());
                        intent.putExtra("CHANGE_PHOTO", true);
                        intent.putExtra("TYPE_PRODUCT", 4);
                        startActivityForResult(intent, 12);
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // When the UI is hidden, saving runs if the auto-save preference allows it (default true).
        // A photo-count mismatch shows the reselect dialog instead of saving.
        if(level==TRIM_MEMORY_UI_HIDDEN) {
            // Save
            SharedPreferences pref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
            Boolean bAutoSave = pref.getBoolean("edit_auto_save_check", true);
            if(bAutoSave)             {
                trySave();
            }
        }
    }

}
