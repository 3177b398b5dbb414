/*
 * Builds and saves a polaroid print order. A background task downloads and parses a layout XML
 * into projectInfo, which describes frames, backgrounds and icons, and fetches the assets it
 * names. Once projectInfo is set, the photo list arrPhoto is filled either from a saved cart item
 * or from the shared BookmarkStore selection, and the page is rendered as a preview. Frame taps,
 * photo replacement, editing and the print option dialog update arrPhoto or the glossy/correction
 * flags and re-render. Saving writes a cart item plus a PNG preview. Until projectInfo is set, the
 * edit, replace and save paths return without doing anything.
 */
package fenralix.app.photoprint.polaroid;

import android.app.Dialog;
import android.content.ComponentCallbacks2;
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

import app.cart.CartStore;
import app.polaroid.PolaroidUtils;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.CartSavedDialog;
import app.upload.ChangeImageCountDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoPrintOptionDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import listener.MissingPhotoDismissListener;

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

import app.text.TextFormatter;

import util.GridLayoutUtils;

/**
 * Uses itself as the click listener for the toolbar buttons and uses request codes 10 (edit), 11
 * (replace one photo) and 12 (reload bookmarks) for child activities.
 */
public class PhotoSettingActivity extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance of this screen; here it is only read and passed to
     * saveCartItem.
     */
    public static OrderItem cartSession;
    public ImageView photoView;
    public BookParser projectInfo;
    /**
     * 1 means glossy paper, 0 matte; starts from intent extra key_param4 (default 1) and is
     * rewritten when the option dialog closes.
     */
    public int glossy = 1;
    /**
     * 1 means brightness correction on, 0 off; starts from key_param5 (default 1) and is toggled
     * by the option dialog like glossy.
     */
    public int correction = 1;
    /**
     * Indexed by frame: element i is the photo for projectInfo.frames i, so saving requires one
     * element per frame.
     */
    public ArrayList<PhotoInfo> arrPhoto = new ArrayList<>();
    /**
     * Non-zero means an existing cart item is being edited; saveCartItem returns the id to use,
     * which also names the preview file.
     */
    public long cartId = 0;
    public int photoType = 0;
    /**
     * Screen pixels per layout unit, computed once the layout is parsed and used to place the
     * frame overlays.
     */
    public float scale = 1.f;
    // 현재 선택한 이미지
    public int selectedIndex = -1;
    /**
     * True while the frame at selectedIndex shows the highlighted border; a second tap on that
     * frame clears both this and the selection.
     */
    public boolean bLongImage = false;
    public ContentItem m;
    /**
     * Discounted unit price truncated to int by refreshPriceView and stored with the cart item.
     */
    public int totalPrice =0;

    /**
     * Routes toolbar and bottom-bar clicks; edit and replace need a chosen frame, which a
     * single-frame layout supplies automatically as index 0.
     */
    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnNext:
                savePhoto();
                break;
            // 프레임 사진 변경
            case R.id.btnBottomPreview:
                openPhotoSelect();
                break;
            // 아래 '편집'버튼 클릭
            case R.id.btnBottomEdit:
                // The layout is still loading or failed, so there are no frames to act on.
                if( projectInfo == null) return;
                if( projectInfo.frames.size() == 1){
                    selectedIndex = 0;
                }else{
                    // With several frames, the user must first tap one; an untouched or cleared
                    // selection (-1) stops here with a toast.
                    if( selectedIndex < 0 || selectedIndex > projectInfo.frames.size()){
                        Toast.makeText(PhotoSettingActivity.this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                }
                // The chosen frame has no photo yet, so editing makes no sense; pick a photo
                // instead.
                if (selectedIndex >= arrPhoto.size()) {
                    openPhotoSelect();
                    return;
                }
                // The edited PhotoInfo comes back under request code 10 and replaces arrPhoto at
                // selectedIndex.
                i = new Intent(PhotoSettingActivity.this, PhotoEditActivity.class);
                PhotoInfo info = arrPhoto.get(selectedIndex);
                i.putExtra("key_param1", info);
                startActivityForResult(i, 10);
                break;
            case R.id.btnBottomNext:
                savePhoto();
                break;
            case R.id.imgChangeSetting:
                // The dialog receives the int flags as booleans; on dismiss its choices are
                // written back as 1/0 and the price line is redrawn.
                final PhotoPrintOptionDialog optionDialog = new PhotoPrintOptionDialog(PhotoSettingActivity.this, (correction>0) ? true : false, (glossy>0) ? true : false);
                optionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (optionDialog.upperPaper)
                            glossy = 1;
                        else
                            glossy = 0;
                        if( optionDialog.brightOn) {
                            correction = 1;
                        }else{
                            correction = 0;
                        }
                        refreshPriceView(PhotoSettingActivity.this);
                    }
                });
                optionDialog.show();
                break;
        }
    }

    /**
     * Reads the order context from the intent, wires the buttons, then starts PhotoLoadTask, which
     * must finish before any frame action works.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_wallet_photo_settng);
        cartId = getIntent().getLongExtra("key_param1", 0);
        photoType = getIntent().getIntExtra("key_param2", 0);
        m = (ContentItem) getIntent().getSerializableExtra("key_param3");
        glossy = getIntent().getIntExtra("key_param4", 1);
        correction = getIntent().getIntExtra("key_param5", 1);
        // The content item supplies the layout XML URL, the asset folder and the price category,
        // so the screen cannot continue without it.
        if (m == null) {
            Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String strTitle = "오리지널";
        // Maps the product type to the title; any value other than 0, 1 or 2 keeps the default
        // 오리지널.
        switch (photoType){
            case 0:
                strTitle = "오리지널";
                break;
            case 1:
                strTitle = "미디엄";
                break;
            case 2:
                strTitle = "와이드";
                break;
        }
        ((TextView) findViewById(R.id.txtDetailTitle)).setText("폴라로이드 " + strTitle);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        photoView = findViewById(R.id.ivPhoto);
        findViewById(R.id.btnBottomPreview).setOnClickListener(this);
        findViewById(R.id.btnBottomEdit).setOnClickListener(this);
        findViewById(R.id.btnBottomNext).setOnClickListener(this);
        findViewById(R.id.imgChangeSetting).setOnClickListener(this);
        findViewById(R.id.imgChangeSetting).setVisibility(View.VISIBLE);
        new PhotoLoadTask().execute();
    }

    /**
     * 사진 추가 페이지로 가기
     */
    public final void openPhotoSelect() {
        // Same frame-selection rule as the edit button; selectedIndex must point at the frame to
        // fill before the picker opens.
        if( projectInfo == null) return;
        if( projectInfo.frames.size() == 1){
            selectedIndex = 0;
        }else{
            if( selectedIndex < 0 || selectedIndex > projectInfo.frames.size()){
                Toast.makeText(PhotoSettingActivity.this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                return;
            }

        }
        // Clears the shared selection so the picker starts empty; it is asked for exactly one
        // image in replace mode.
        BookmarkStore.bookmarks.clear();
        Intent i = new Intent(this, SelectMainActivity.class);
        i.putExtra("IMG_COUNT", 1);
        i.putExtra("CHANGE_PHOTO", true);
        i.putExtra("TYPE_PRODUCT", 2);
        // The chosen photo returns under request code 11 and is cropped to the frame at
        // selectedIndex.
        startActivityForResult(i, 11);
    }

    /**
     * 장바구니 저장, 미리보기용 이미지 저장
     */
    public final void savePhoto() {
        // Saving needs the parsed layout to know how many frames must be filled.
        if( projectInfo == null) return;
        // Every frame has a photo, e.g. 4 frames and 4 photos, so the cart item can be written;
        // otherwise the user is told the count differs.
        if( arrPhoto.size() == projectInfo.frames.size()) {
            new PhotoSaveTask().execute();
        }else{
            ChangeImageCountDialog dialog = new ChangeImageCountDialog(this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Unless the user cancelled the dialog, go straight to picking a photo for the
                    // selected frame.
                    if (!((ChangeImageCountDialog) dialog).cancelled) {
                        openPhotoSelect();
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * 이미지 preview 클릭
     */
    public View.OnClickListener imageClickListener = new View.OnClickListener() {

        // Toggles selection on the frame overlays: the first tap on a frame highlights it, a
        // second tap on the same frame clears it (selectedIndex -1), and a tap on another frame
        // moves the highlight there.
        @Override
        public void onClick(View view) {
            // Each overlay's tag holds its frame index as a string, so it maps directly onto
            // arrPhoto and projectInfo.frames.
            int position = Integer.parseInt((String) view.getTag());
            if (position != selectedIndex) {
                bLongImage = false;
                selectedIndex = position;
            }
            // Overlays were added in frame order, so child i is frame i; every other overlay gets
            // the plain border.
            for( int i=0;i < imageFrame.getChildCount();i++){
                if( i == selectedIndex){
                    if( !bLongImage){
                        ImageView tag = (ImageView) imageFrame.getChildAt(i);
                        tag.setBackgroundResource(R.drawable.border_red_select_h);
                        bLongImage = true;
                    }else {
                        ImageView tag = (ImageView) imageFrame.getChildAt(i);
                        tag.setBackgroundResource(R.drawable.border_red_select);
                        bLongImage = false;
                        selectedIndex = -1;
                    }
                }else{
                    ImageView tag = (ImageView) imageFrame.getChildAt(i);
                    tag.setBackgroundResource(R.drawable.border_red_select);
                }
            }
        }
    };

    /**
     * Rebuilds arrPhoto from BookmarkStore in order, pairing bookmark i with frame i and cropping
     * each photo to that frame's size.
     */
    public final void loadSelectedPhotos() {
        arrPhoto.clear();
        // The album cache is needed to resolve gallery bookmarks, so it is filled on first use.
        if(PhotoCache.items==null || PhotoCache.items.size()<1) {
            PhotoCache.loadAlbums(this);
        }
        PhotoInfo pi = null;
        for( int i=0;i<BookmarkStore.bookmarks.size();i++){
            pi = new PhotoInfo();
            BookmarkStore.Bookmark ch = BookmarkStore.bookmarks.get(i);
            // Page 0 marks a photo from the device gallery, looked up by bookId; any other page
            // indexes a session list and its base path, with bookId used as the entry position.
            if (ch.page == 0) {
                PhotoCache.PhotoItem pv = PhotoCache.findItem(ch.bookId);
                if (pv.path != null)
                    pi.path = pv.path;
                pi.timestamp = pv.id;
            } else {
                EntryList el = BookmarkStore.sessions.elementAt(ch.page);
                EntryList.ListEntry le = el.entries.elementAt(ch.bookId.intValue());
                String path = StoragePaths.snsSharePaths[ch.page] + le.label;
                if (path != null)
                    pi.path = path;
                pi.timestamp = le.entryId;
            }
            // Reads the photo's rotation and size first, because the crop rectangle is computed
            // from them.
            pi.updateRotationAndSize();
            BookParser.FrameEntry frame =  projectInfo.frames.get(i);
            pi.computeCropRect(frame.width, frame.height);
            arrPhoto.add(pi);
        }
    }

    /**
     * Only successful results are handled; each branch updates arrPhoto and then re-renders the
     * preview.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        if( requestCode == 10){
            PhotoInfo pi = (PhotoInfo) data.getSerializableExtra("key_param1");
            if( pi != null){
                // The edited photo overwrites the frame that was selected when the editor was
                // opened.
                arrPhoto.set(selectedIndex, pi);
                new PhotoPreviewTask().execute();
            }
        }else if( requestCode == 11){
            PhotoInfo pi = (PhotoInfo) data.getSerializableExtra("SelFile");
            if( pi != null){
                // A newly picked photo is normalized and cropped to the selected frame before use.
                pi.updateRotationAndSize();
                BookParser.FrameEntry frame =  projectInfo.frames.get(selectedIndex);
                pi.computeCropRect(frame.width, frame.height);
                // If the frame is past the end of the list, e.g. arrPhoto has 2 photos and
                // selectedIndex is 2, the photo is appended instead of replacing one.
                if (selectedIndex < arrPhoto.size()) {
                    arrPhoto.set(selectedIndex, pi);
                } else {
                    arrPhoto.add(pi);
                }
                new PhotoPreviewTask().execute();
            }
        }else if( requestCode == 12){
            // Reloads from the shared selection only when it has at least one bookmark per frame.
            if( BookmarkStore.bookmarks != null && BookmarkStore.bookmarks.size() >= projectInfo.frames.size()){
                loadSelectedPhotos();
                new PhotoPreviewTask().execute();
            }
        }

    }

    /**
     * When editing an existing cart item, goes back to the cart; otherwise returns to product
     * selection with the same type and content item.
     */
    @Override
    public void onBackPressed() {
        if( cartId > 0){
            Intent i = new Intent(this, CartActivity.class);
            startActivity(i);
            finish();
            overridePendingTransition(0, 0);
        }else {
            Intent i = new Intent(this, ProductPolaroidSelectActivity.class);
            i.putExtra("key_param1", true);
            i.putExtra("key_param2", photoType);
            i.putExtra("key_param3", m);
            startActivity(i);
            finish();
        }
    }

    /**
     * Writes the cart item and its preview image off the UI thread, behind a loading dialog that
     * cannot be dismissed.
     */
    public class PhotoSaveTask extends AsyncTask<Void, Void, Void> {
        public final PhotoSettingActivity settingActivity = PhotoSettingActivity.this;
        public LoadingDialog progressDialog = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) progressDialog.dismiss();
            progressDialog = new LoadingDialog(PhotoSettingActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            CartStore cart = new CartStore(PhotoSettingActivity.this);
            cart.open();
            // The cart row is saved first, because the returned cartId names the preview file
            // written below.
            cartId = cart.saveCartItem(PhotoSettingActivity.this, cartSession, cartId, 2, photoType, glossy, correction, m, new BookMeta(), arrPhoto, totalPrice);

            cart.dbHelper.close();
            try {
                Bitmap b = PageRenderer.renderStickerPage(2, projectInfo, arrPhoto);
                // Caps the preview's longer side at 800 px, e.g. a 1600x2400 render is resized
                // before being saved as PNG.
                if( Math.max(b.getWidth(), b.getHeight()) > 800){
                    b = AppUtils.resizeBitmap(b, 800);
                }
                File pFile = new File(PageRenderer.getPrintProductFileName(cartId));
                FileOutputStream v = new FileOutputStream(pFile);
                b.compress(Bitmap.CompressFormat.PNG, 100, v);
                v.flush();
                v.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            progressDialog = null;
            // After a successful save the confirmation dialog is shown, and its dismissal is
            // handled by SettingDismissListener with this task.
            if (!isCancelled()) {
                // 장바구니에 담으면 장바구니 팝업.
                Dialog dialog = new CartSavedDialog(PhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
                dialog.show();
                dialog.setOnDismissListener(new SettingDismissListener(this));
            }
        }
    }

    //미리 보기 생성
    public class PhotoPreviewTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the rendered page between the background and UI steps; it stays null if rendering
         * fails.
         */
        public Bitmap b = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (photoLoader != null) {
                photoLoader.show();
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Renders with the same page type (2) and inputs as the saved preview, so what the
                // user sees matches the cart image.
                b = PageRenderer.renderStickerPage(2, projectInfo, arrPhoto);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (photoLoader != null) {
                photoLoader.dismiss();
            }
            // Only a usable bitmap replaces the current preview.
            if (b != null && !b.isRecycled()) {
                photoView.setImageBitmap(b);
            }
        }
    }

    /**
     * Holds one tappable overlay per frame; it is filled by PhotoLoadTask and read by
     * imageClickListener.
     */
    public RelativeLayout imageFrame;
    /**
     * Fetches and parses the layout, then, on the UI thread, sizes the preview area, loads the
     * photos, builds the frame overlays and starts the first preview.
     */
    public class PhotoLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (photoLoader != null) {
                photoLoader.show();
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The layout XML is cached under a local path derived from its URL and is
                // downloaded only if that file is absent.
                String projectUrl  = PolaroidUtils.getXmlPath(m.xmlUrl);
                if (!new File(projectUrl).exists()) {
                    AppUtils.downloadFile(m.xmlUrl, projectUrl);
                }
                // xml 파일 받고 파싱
                projectInfo = new BookParser(projectUrl);
                // xml 파일에서 배경이미지, 서브아이콘 다운
                for( int i=0;i < projectInfo.backgrounds.size();i++){
                    BookParser.BackgroundEntry bk = projectInfo.backgrounds.get(i);
                    // Each background with a non-empty local path is downloaded from the content
                    // folder, even if a copy already exists.
                    if(!AppUtils.isNullOrEmpty(bk.resolvePath(2))) {
                        AppUtils.downloadFile(String.format("%s%s%s%s", AppUtils.getServerUrl(PhotoSettingActivity.this) + "/download/polaroid/", m.contentPath, "/background/", bk.fileName),
                                        bk.resolvePath(2));
                    }
                }
                // 아이콘 정보 가져옴
                String iconFileUrl = AppUtils.getServerUrl(PhotoSettingActivity.this) + "/download/polaroid/icon/" + "icon.xml";
                // The shared icon list is also cached locally and downloaded only when missing.
                String iconXmlPath = PolaroidUtils.getXmlPath(iconFileUrl);
                if (!new File(iconXmlPath).exists()) {
                    AppUtils.downloadFile(AppUtils.getServerUrl(PhotoSettingActivity.this) + "/download/polaroid/icon/" + "icon.xml", iconXmlPath);
                }

                ArrayList<StringPair> iconEntries = PolaroidUtils.loadIcons(PhotoSettingActivity.this);

                for( int i=0;i < projectInfo.icons.size();i++){
                    BookParser.IconEntry in  = projectInfo.icons.get(i);
                    StringPair group = null;
                    // Icons are matched by file name against the second value of each entry; the
                    // first value of the match becomes the icon's group.
                    for (int j = 0; j < iconEntries.size(); j++) {
                        if (in.fileName.equals(iconEntries.get(j).second)) {
                            group = iconEntries.get(j);
                            break;
                        }
                    }
                    // An icon not in the list gets an empty group, and processing continues.
                    if (group == null) {
                        System.out.println("등록되지 않은 아이콘이 있습니다.");
                        in.group = "";
                    } else {
                        if (group.first != null) in.group = group.first;
                    }

                    // Icon files are downloaded from the same background folder as the
                    // backgrounds.
                    if( !AppUtils.isNullOrEmpty(in.resolvePath(2))) {
                        AppUtils.downloadFile(String.format("%s%s%s%s", AppUtils.getServerUrl(PhotoSettingActivity.this) + "/download/polaroid/", m.contentPath,  "/background/", in.fileName),
                                in.resolvePath(2));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Without a layout there is nothing to show, so the loader is hidden and the activity
            // ends.
            if (projectInfo == null) {
                if (photoLoader != null) {
                    photoLoader.dismiss();
                }
                Toast.makeText(PhotoSettingActivity.this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            refreshPriceView(PhotoSettingActivity.this);
            // 가로,세로 길이가 긴변을 기준으로 비율을 맞춘다. 그리고 긴변이 화면크기를 넘지 않도록 한다.
            float maxW = AppUtils.getScreenWidth(PhotoSettingActivity.this) - AppUtils.dipToPx(PhotoSettingActivity.this, 38);
            float maxH = AppUtils.getScreenHeight(PhotoSettingActivity.this) - AppUtils.getStatusBarHeight(PhotoSettingActivity.this) - AppUtils.dipToPx(PhotoSettingActivity.this, 175) - AppUtils.dipToPx(PhotoSettingActivity.this, 38);
            float ratio = projectInfo.pageHeight / projectInfo.pageWidth;
            // Fits the page to the available area and keeps its shape, e.g. for a 1000x1500 area
            // and a 600x600 page, ratio 1 is less than 1.5, so height becomes 1000 and scale is
            // 1000/600, about 1.67.
            if( maxH/maxW > ratio){ // 세로 비율이 크면 가로기준
                maxH = maxW * ratio;
            }else{
                maxW = maxH / ratio;
            }
            scale = maxW / projectInfo.pageWidth;
            RelativeLayout reImage = findViewById(R.id.reFrame);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) reImage.getLayoutParams();
            params.width = (int)maxW;
            params.height = (int)maxH;
            reImage.setLayoutParams(params);

            // An existing cart item supplies its stored photos, and the shared selection is
            // cleared so it cannot mix in.
            if( cartId > 0){
                CartStore cart = new CartStore(PhotoSettingActivity.this);
                cart.open();
                arrPhoto.clear();
                arrPhoto = cart.loadPrintFiles(cartId);
                cart.dbHelper.close();
                BookmarkStore.bookmarks.clear();
                boolean refresh = false;
                // If any stored photo fails isTempFile(), a message is shown and its dismissal is
                // handled by MissingPhotoDismissListener.
                for (PhotoInfo pi : arrPhoto) {
                    if (!pi.isTempFile()) {
                        refresh = true;
                        break;
                    }
                }
                if (refresh) {
                    Dialog dialog = new OkMessageDialog(PhotoSettingActivity.this, "폴라로이드사진인화에 사용할 이미지가 삭제되었거나 이동되어 폴라로이드사진을 사용하실수 없습니다.\n장바구니에 있는 폴라로이드사진인화를 삭제하시고 새롭게 편집해 주십시오.");
                    dialog.setOnDismissListener(new MissingPhotoDismissListener(PhotoSettingActivity.this));
                    dialog.show();
                }
            }else {
                loadSelectedPhotos();
            }
            // 프레임 생성
            imageFrame = findViewById(R.id.reImageFrame);
            // Overlays are only needed when there is a choice; a single-frame layout selects index
            // 0 automatically.
            if( projectInfo.frames.size() != 1){
                for( int i=0;i < projectInfo.frames.size(); i++){
                    BookParser.FrameEntry frame = projectInfo.frames.get(i);
                    ImageView v = new ImageView(PhotoSettingActivity.this);
                    imageFrame.addView(v);
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)v.getLayoutParams();
                    // Frame size and position are converted from layout units to screen pixels
                    // with the scale computed above.
                    layout.width = (int)(frame.width * scale);
                    layout.height = (int)(frame.height * scale);
                    layout.leftMargin = (int)(frame.x * scale);
                    layout.topMargin = (int)(frame.y * scale);
                    GridLayoutUtils.setLayoutAndTag(v, layout, i);
                    v.setOnClickListener(imageClickListener);
                }
            }
            // 프리뷰
            new PhotoPreviewTask().execute();
        }
    }

    /**
     * Static and takes the activity explicitly, so it can run from dialog callbacks; it redraws
     * the option label and the price and stores the price in totalPrice.
     */
    public static void refreshPriceView(PhotoSettingActivity self) {
        StringBuilder productText = new StringBuilder();
        productText.append((self.glossy == 1) ? "유광"  :"무광");
        productText.append((self.correction == 1) ? " / 보정"  :" / 보정안함");
        TextView productName = self.findViewById(R.id.tvProductName);
        // Sets the option label and returns the number format that the price text below uses.
        DecimalFormat format = TextFormatter.showWithFormat(productName, productText.toString(), "#,##0");
        BookPrice pp = PolaroidUtils.getPhotoPrice(self,self.m.categoryNo);
        // With no price for this category the order cannot be priced, so the activity closes.
        if( pp == null){
            self.finish();
            return;
        }
        // The discounted price is truncated to whole units for storage, e.g. 1990.7 becomes 1990.
        self.totalPrice = (int)pp.discountPrice;
        TextView tvPrice = self.findViewById(R.id.tvPrice);
        StringBuilder total = new StringBuilder();
        total.append(format.format(pp.discountPrice));
        total.append("원");
        tvPrice.setText(total.toString());
    }

    /**
     * When the UI is hidden, saves automatically if the stored auto-save setting is true (default
     * true); with an incomplete photo set this shows the count dialog instead of saving.
     */
    @Override
    public void onTrimMemory(int level) {
        boolean isAuto = true;
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            SharedPreferences settings = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            isAuto = Boolean.valueOf(settings.getBoolean("edit_auto_save_check", true));
            if (isAuto) {
                savePhoto();
            }
        }
    }
}
