/*
 * Edits a sticker-page project that lives in the static fields pages and photobook, showing each
 * StickerPage in a ViewPager and sending every toolbar button through onClick. Design, layout,
 * background and icon choices come back from dialogs and change the current page; then
 * DownloadAssetsTask or AddIconTask fetches any missing image files off the main thread and
 * rebuilds the pager. Photo replacement, photo editing and text entry go out to other activities
 * by request code, and onActivityResult writes their results into both the page and
 * photobook.stickerGroups. SaveTask refuses projects with empty photo slots, renders page 0 to PNG
 * files in two folders and records the project in the cart database. pages must be filled before
 * onCreate runs, and photobook must be set or passed as the "Sticker" extra; otherwise the screen
 * closes.
 */
package fenralix.app.magnet;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.viewpager.widget.ViewPager;

import app.design.BackgroundDialog;
import app.design.DesignDialog;
import app.design.IconPickerDialog;
import app.design.LayoutPickerDialog;
import app.design.MagnetOptionDialog;

import app.model.BookmarkStore;
import app.model.OrderItem;

import app.cart.CartStore;
import app.galrilio.ui.BookInfo;
import app.galrilio.ui.PageImage;
import fenralix.app.FenralixBaseActivity;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.sticker.ControlSticker;
import app.sticker2.StickerPagerAdapter;
import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LandscapePhotoCheckDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookData.BookAttribute;
import fenralix.app.general.InputTextLandActivity;
import fenralix.app.general.LandOnePhotoSelectActivity;
import fenralix.app.stick.EditableEntity;
import fenralix.app.stick.TextNewEditView;
import fenralix.app.sticker.StickerEditActivity;
import fenralix.app.sticker.StickerEditPageFragment;
import fenralix.app.sticker.StickerPage;
import fenralix.app.sticker.StickerPage.IconFrame;
import fenralix.app.sticker.StickerPage.ImageFrame;
import fenralix.app.sticker.StickerPage.PageElement;
import fenralix.app.sticker.StickerPage.TextFrame;
import fenralix.app.sticker.StickerProject;

public class MagnetEditActivity extends FenralixBaseActivity implements OnClickListener,
        OnTouchListener, ViewPager.OnPageChangeListener {
    /**
     * Static and shared with other screens: SaveTask hands this same vector to
     * StickerEditActivity.pages, and onBackPressed clears it on a confirmed exit.
     */
    public static Vector<StickerPage> pages; // 스티커 페이지들
    /**
     * Static. onCreate reads the "Sticker" intent extra only while this is null, so a project
     * already held here takes precedence over the extra; onBackPressed sets it back to null.
     */
    public static StickerProject photobook; // 스티커 앨범

    /**
     * Resolved by matching photobook.photos.get(0).bookCode against each id in categories, and
     * null when none matches; its id filters designs and its layoutName chooses the value passed
     * to the design, layout and background dialogs.
     */
    public BookInfo category; // 선택한 레이아웃의 카테고리 정보(디자인 고를때 필요)
    /**
     * Replaced in onCreate by the "alldesignInfo" extra; each design's thumbnail string holds
     * caret-separated category ids used to decide which designs fit the current category.
     */
    public ArrayList<BookData> allDesigns = new ArrayList<BookData>(); // 전체 디자인 정보

    /**
     * Replaced in onCreate by the "categorylist" extra and searched by updateCategory.
     */
    public ArrayList<BookInfo> categories; // 전체 카테고리 정보

    public ViewPager viewPager;
    /**
     * Index into pages of the page on screen; onPageSelected keeps it in step with the pager.
     */
    public int currentPage = 0;
    // The text frame that btnTextWrite added for the open text input, -1 when an existing frame is edited.
    public int newTextFrame = -1;
    /**
     * Rebuilt from scratch by every setupPager call; refreshPages updates it in place instead.
     */
    public StickerPagerAdapter pageAdapter;
    /**
     * Set from the "fromcart" extra; it chooses between updating an existing cart entry and adding
     * a new one in SaveTask, and picks the screen onBackPressed returns to.
     */
    public boolean fromCart; // 장바구니 통해서 들어온 경우 처리..

    /**
     * Debounces the previous and next buttons: a click clears it and unlockPage sets it back 100
     * ms later, so clicks in between are ignored.
     */
    public boolean navigationReady = true;

    /**
     * Shows the loader while running, then on the main thread builds a MagnetOptionDialog filled
     * with the designs and size options that match the current category.
     */
    public class DesignSelectTask extends AsyncTask<Void, Void, Void> {
        public final MagnetEditActivity activity = MagnetEditActivity.this;

        @Override
        public Void doInBackground(Void... ba) {

            ArrayList<ArrayList<PageImage>> photos = photobook.stickerGroups; // 모든 페이지에 붙은 그림들

            ArrayList<PageImage> cover = pages.get(0).images;

            return null;
        }

        @Override
        public void onPostExecute(Void at) {
            // A cancelled task leaves the loader and opens no dialog.
            if (!isCancelled()) {
                if (photoLoader != null) {
                    photoLoader.dismiss();
                }

                // 옵션변경 다이얼로그 창을 띄워서 선택하게 한다.

                MagnetOptionDialog dialog = new MagnetOptionDialog(MagnetEditActivity.this);
                dialog.product = photobook;
                ArrayList<BookData> validDesigns = new ArrayList<BookData>();

                // A design is kept when any caret-separated token of its thumbnail equals
                // category.id; for example thumbnail "A^B" with category id "B" is kept, while
                // "A^BC" is not. Kept designs have bookCode overwritten with the category id,
                // which changes the shared objects in allDesigns.
                for (BookData design : allDesigns) {
                    String[] splitStr = design.thumbnail.split("\\^");

                    Boolean flag = false;// 현재 카테고리에서 사용하는 템플릿인지 여부
                    for (String str : splitStr) {
                        if (str.equals(category.id)) {
                            flag = true;
                        }
                    }

                    if (flag) {
                        design.bookCode = category.id;
                        validDesigns.add(design);
                    }
                }
                dialog.books = validDesigns;

                // Size options are every category with the same layoutName as the current one; the
                // loop variable shadows the field, which is why the comparison goes through
                // MagnetEditActivity.this.category.
                ArrayList<BookInfo> sizeOptions = new ArrayList<BookInfo>();

                for (BookInfo category : categories) {
                    if (category.layoutName.equals(MagnetEditActivity.this.category.layoutName)) {
                        sizeOptions.add(category);
                    }
                }

                dialog.sizeOptions = sizeOptions;
                dialog.saved = false;

                dialog.setOnDismissListener(new MagnetEditOverlapListener(this));

                dialog.show();
            }
        }

        @Override
        public void onPreExecute() {
            // photoLoader is null-checked both here and in onPostExecute, so the task still runs
            // when no loader exists.
            if (photoLoader != null) {
                photoLoader.show();
            }
        }
    }

    /**
     * Saves the project in the background and reports one of three outcomes: saveFailed after an
     * exception while rendering or writing, isCompleted false when a photo slot is empty, and
     * otherwise success.
     */
    public class SaveTask extends AsyncTask<Void, Void, Void> {
        public final MagnetEditActivity activity = MagnetEditActivity.this;
        public boolean isCompleted = true;
        public boolean saveFailed = false;

        public SaveTask() {
        }

        @Override
        public Void doInBackground(Void... ba) {
            try {
                int i = 0;

                StickerProject photobook = MagnetEditActivity.photobook; // 스티커 앨범 재정의

                // Every slot on every page is scanned; the first null image ends the task before
                // any file is written or the database opened.
                for (i = 0; i < pages.size(); i++) {
                    for (int j = 0; j < pages.get(i).images.size(); j++) {
                        // 비어 있는 사진이 있으면 저장하지 않는다
                        if (pages.get(i).images.get(j) == null) {
                            isCompleted = false;
                            return null;
                        }
                    }
                }

                // 첫 번째 경로에 저장
                Bitmap bitmap = PageRenderer.renderSticker(MagnetEditActivity.this, pages.get(0), 5,
                        photobook.title, photobook.photos.get(0).bookCode);

                // The file is named after photobook.createdAt; createdAt 12345 gives "12345.png"
                // in the newStickerPath folder.
                String strFile = String.format("%s%s.png", StoragePaths.newStickerPath, String.valueOf(photobook.createdAt));
                File file = new File(strFile);

                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                // The bitmap is recycled once it has been compressed, so the second file needs a
                // fresh render rather than reusing this one.
                bitmap.recycle();
                fos.flush();
                fos.close();

                // 두 번째 경로에 저장
                bitmap = PageRenderer.renderSticker(MagnetEditActivity.this, pages.get(0), 5,
                        photobook.title, photobook.photos.get(0).bookCode);

                strFile = String.format("%s%s.png", StoragePaths.stickerPath, String.valueOf(photobook.createdAt));
                file = new File(strFile);

                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                bitmap.recycle();
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                saveFailed = true;
                return null;
            }

            // StickerEditActivity now shares this screen's page vector.
            StickerEditActivity.pages = MagnetEditActivity.pages;

            CartStore cartStore = new CartStore(MagnetEditActivity.this); // 장바구니 방식으로
            // 저장위해 사용
            cartStore.open(); // 디비 열어서 쿼리 실행

            // Mode 13 projects use raw queries on the STICKER and CART_INFO tables when reopened
            // from the cart; all other modes go through CartStore helpers.
            if (photobook.mode == 13) {
                if (fromCart) {// 장바구니를 통해서 들어온 경우는 업데이트 치고

                    OrderItem carts = MagnetMakeProductActivity.carts;

                    // Resets status to 0 for this project's STICKER row, keyed by createdAt.
                    cartStore.db.execSQL("update STICKER set status = 0 where idx = " + photobook.createdAt);

                    // Looks for an existing CART_INFO row of type 21 that points at this project.
                    Cursor cursor = cartStore.db
                            .query("CART_INFO", new String[]{"idx"}, "type = 21 and photobookidx = "
                                    + photobook.createdAt, null, null, null, null);

                    // When a row exists, values from the sanitised cart order are copied into
                    // upload_status, basket_no, server_no and url_path, but only on rows whose
                    // upload_status is above 1.
                    if (cursor != null && cursor.getCount() >= 1) { // 기존에 있으면 업데이트 처리
                        ContentValues val = new ContentValues();
                        OrderItem purchaseDTO = PageRenderer.sanitizeSettings(MagnetEditActivity.this, carts);
                        val.put("upload_status", purchaseDTO.extraFlagK0);
                        val.put("basket_no", purchaseDTO.nameText);
                        val.put("server_no", purchaseDTO.phoneText);
                        val.put("url_path", purchaseDTO.addressText);

                        cartStore.db
                                .update("CART_INFO", val, "upload_status > 1 and photobookidx=" + photobook.createdAt,
                                        null);
                    } else {
                        // 아니면 새로 추가해 준다.
                        ContentValues cv = new ContentValues();
                        cv.put("printsize", 0);
                        cv.put("count", 1);
                        cv.put("type", 21);
                        cv.put("photobookidx", photobook.createdAt);

                        cartStore.db.insert("CART_INFO", null, cv);

                        cartStore.logAddToCart(photobook.currentIndex);
                    }

                    // Both fromCart cases store the sticker book itself after the cart row is
                    // handled.
                    cartStore.saveStickerBook(photobook);
                } else {
                    cartStore.addStickerToCart(photobook);
                }
            } else {
                // For other modes the cart entry is updated from the order held by
                // MagnetMakeProductActivity when coming from the cart, and added otherwise.
                if (fromCart) {
                    OrderItem carts = MagnetMakeProductActivity.carts;
                    cartStore.updateStickerCart(MagnetEditActivity.this, carts, photobook);
                } else {
                    cartStore.addStickerToCart(photobook);
                }
            }

            // The database is closed on every path that reaches this point.
            cartStore.dbHelper.close(); // 디비 닫기

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (photoLoader != null) {
                photoLoader.dismiss();
            }

            if (!isCancelled()) {
                if (saveFailed) {
                    OkMessageDialog dlg = new OkMessageDialog(MagnetEditActivity.this, "저장에 실패했습니다.");

                    dlg.show();
                } else if (!isCompleted) {
                    OkMessageDialog dlg = new OkMessageDialog(MagnetEditActivity.this, "빈사진틀이 있습니다.\n" +
                            "사진을 모두 채워주세요.");

                    dlg.show();
                } else {
                    Dialog dialog = new CartMoveConfirmDialog(MagnetEditActivity.this, "장바구니에 저장이 완료되었습니다");
                    dialog.show();

                    // The listener is attached after show(); it receives this task and handles
                    // what happens once the success dialog closes.
                    dialog.setOnDismissListener(new MagnetEditPageMoveListener(this));
                }

            }

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (photoLoader != null) {
                photoLoader.show();
            }
        }
    }

    /**
     * Makes sure the current page's background file and every icon it uses exist locally,
     * downloading each missing one, then rebuilds the pager; a non-cancellable LoadingDialog
     * blocks the screen meanwhile.
     */
    public class DownloadAssetsTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog = null;

        @Override
        public Void doInBackground(Void... ba) {

            String strRemoteUrl = "";

            String strFilePath = StoragePaths.magnetBackgroundPath; // 기본이미지 폴더

            String strIconPath = StoragePaths.magnetIconPath;
            //현재폴더작성
            PageRenderer.ensureDirectory(strIconPath);

            AppUtils.getServerUrl(MagnetEditActivity.this);

            AppUtils.getServerUrl(MagnetEditActivity.this);

            // The page is read when the background work starts, so it reflects currentPage at that
            // moment.
            StickerPage sticker = pages.get(currentPage);

            // 배경이 있으면 다운로드
            String filename = sticker.getBackgroundFileName();

            // 파일이 없으면 다운로드
            File image = new File(strFilePath + filename);
            // A download happens only when no local file exists; the remote address is a fixed
            // prefix followed by the background file name.
            if (!image.exists()) {
                strRemoteUrl = "https://app.photoprint.example//download/magnet_s1/background/" + filename;

                DownloadAndMeasure.download(strFilePath, filename, strRemoteUrl);
            }

            //아이콘파일 검사
            for (int i = 0; i < sticker.iconFrames.size(); i++) {
                // 스티커 파일 확인(필요하면 다운로드)
                String originFileName = sticker.iconFrames.get(i).filename;

                File iconFile = new File(strIconPath + originFileName);
                if (!iconFile.exists()) { // 스티커가 로컬디스크에 없을때
                    strRemoteUrl = "https://app.photoprint.example//download/magnet_s1/icon/" + originFileName;

                    DownloadAndMeasure.download(strIconPath, originFileName, strRemoteUrl);
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached, for example after the activity is gone, so that case is caught and
            // ignored.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (IllegalArgumentException e) {
                }
            }

            // A new adapter makes the pager show the changed page content; onPageSelected(0) then
            // sets currentPage to 0 and refreshes title and arrows, and updateCategory resolves
            // category again from a bookCode that may have changed.
            setupPager();
            onPageSelected(0);
            updateCategory();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = new LoadingDialog(MagnetEditActivity.this);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }
    }

    /**
     * Set by the icon picker's dismiss listener just before AddIconTask starts; the task reads it
     * on its background thread.
     */
    public String iconFileName = "";

    /**
     * Adds the icon named by iconFileName to the current page: it clones the page's icon template,
     * downloads the file if missing, sizes and places the frame from the image's proportions, then
     * appends it and checks every icon on the page.
     */
    public class AddIconTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog = null;

        @Override
        public Void doInBackground(Void... ba) {

            String strRemoteUrl = "";

            String strIconPath = StoragePaths.magnetIconPath;

            //현재폴더작성
            PageRenderer.ensureDirectory(strIconPath);

            StickerPage sticker = pages.get(currentPage);
            IconFrame frame = sticker.iconTemplate.clone();
            frame.elementId = "deco_high";
            frame.filename = iconFileName;

            File iconFile = new File(strIconPath + iconFileName);
            if (!iconFile.exists()) { // 아이콘이 로컬디스크에 없을때
                strRemoteUrl = "https://res.photoprint.example/poz30/resource/placard/icon_s2/" + iconFileName;

                DownloadAndMeasure.download(strIconPath, iconFileName, strRemoteUrl);
            }

            // 이미지 크기 구하는 코드입니다.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(strIconPath + iconFileName, options);
            int photoWidth = options.outWidth;
            int photoHeight = options.outHeight;
            float photoAspect = (float) photoWidth / (float) photoHeight;

            // The longer side of the icon becomes half the page height. With page height 1000, a
            // 400x800 image (aspect 0.5) gets height 500 and width 250, and an 800x400 image
            // (aspect 2) gets width 500 and height 250.
            if (photoAspect <= 1) {
                frame.frameHeight = sticker.getPageHeight() / 2.0f;
                frame.frameWidth = frame.frameHeight * photoAspect;
            } else {
                frame.frameWidth = sticker.getPageHeight() / 2.0f;
                frame.frameHeight = frame.frameWidth / photoAspect;
            }

            // The frame is centred horizontally with its top a quarter of the way down; with page
            // width 1200 and frame width 250, posX is 475, and page height 1000 gives posY 250.
            frame.posX = (sticker.getPageWidth() / 2.0f) - (frame.frameWidth / 2.0f);
            frame.posY = sticker.getPageHeight() / 4.0f;

            // The frame goes into iconFrames, which the download loops read, and into elements,
            // which holds drawing order, so it ends up on top.
            sticker.iconFrames.add(frame);
            sticker.elements.add(frame);

            // Runs over every icon frame on the page, including the one just added, downloading
            // any file still missing.
            for (int i = 0; i < sticker.iconFrames.size(); i++) {
                // 스티커 파일 확인(필요하면 다운로드)
                String originFileName = sticker.iconFrames.get(i).filename;

                File iconFile1 = new File(strIconPath + originFileName);
                if (!iconFile1.exists()) { // 아이콘이 로컬디스크에 없을때
                    strRemoteUrl = "https://res.photoprint.example/poz30/resource/placard/icon_s2/" + originFileName;

                    DownloadAndMeasure.download(strIconPath, originFileName, strRemoteUrl);
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (IllegalArgumentException e) {
                }
            }

            // Same refresh sequence as DownloadAssetsTask, so the new icon appears and the pager
            // is back on page 0.
            setupPager();
            onPageSelected(0);
            updateCategory();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = new LoadingDialog(MagnetEditActivity.this);
            progressDialog.setCancelable(false);

            progressDialog.show();
        }
    }

    public MagnetEditActivity() {
        categories = new ArrayList<BookInfo>();
        iconFileName = "";
    }

    /**
     * Returning false leaves every touch to the views below.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Posted with a 100 ms delay by the page buttons to let navigation through again.
     */
    public Handler unlockPage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            navigationReady = true;
        }
    };

    /**
     * Created on the main thread, so its messages run there; it updates page title and arrow
     * visibility after each page change and then refreshes the adapter.
     */
    public Handler pagetitle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TextView leftTitle = findViewById(R.id.txtLeftPageTitle);
            TextView rightTitle = findViewById(R.id.txtRightPageTitle);

            // If the layout lacks either title view, nothing is updated, including the arrows and
            // adapter.
            if (leftTitle == null || rightTitle == null) {
                return;
            }

            leftTitle.setVisibility(View.GONE);
            rightTitle.setVisibility(View.VISIBLE);

            // The title is the 1-based page number followed by "장"; currentPage 2 shows "3장".
            rightTitle.setText("" + (currentPage + 1) + "장");

            // A single page hides both titles and both arrows; otherwise both arrows are shown and
            // the checks below hide the one at an end.
            if (pages.size() == 1) {
                findViewById(R.id.txtLeftPageTitle).setVisibility(android.view.View.GONE);
                findViewById(R.id.txtRightPageTitle).setVisibility(android.view.View.GONE);
                findViewById(R.id.btnGoNextPage).setVisibility(android.view.View.GONE);
                findViewById(R.id.btnGoPrevPage).setVisibility(android.view.View.GONE);

            } else {
                findViewById(R.id.btnGoNextPage).setVisibility(android.view.View.VISIBLE);
                findViewById(R.id.btnGoPrevPage).setVisibility(android.view.View.VISIBLE);
            }

            // 마지막 페이지, 처음 페이지 표시에 따라 화살표 안보이게 하는 루틴
            if (currentPage == 0) {
                findViewById(R.id.btnGoPrevPage).setVisibility(android.view.View.GONE);
            } else if (currentPage == pages.size() - 1) {
                findViewById(R.id.btnGoNextPage).setVisibility(android.view.View.GONE);
            }

            // enabled is false only for the duration of this call and is set back to true
            // afterwards.
            pageAdapter.enabled = false;
            pageAdapter.notifyDataSetChanged();
            pageAdapter.enabled = true;
        }
    };

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /**
     * Called by the pager and directly after each rebuild; the UI update is posted to pagetitle
     * instead of being done inline.
     */
    @Override
    public void onPageSelected(int arg0) {
        currentPage = arg0;
        pagetitle.sendEmptyMessage(0);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    /**
     * Makes the number of images on page idx equal its number of photo frames, mirroring every
     * change in photobook.stickerGroups. One image with three frames gains two null slots in both
     * lists; four images with two frames lose indices 3 and 2.
     */
    public void syncPhotoSlots(int idx)// 사진 프레임과 사진 갯수 맞추는 함수
    {
        //사진 프레임 개수 맞추기
        if (pages.get(idx).images.size() < pages.get(idx).imageFrames.size()) {
            int cnt = pages.get(idx).imageFrames.size() - pages.get(idx).images.size();
            for (int i = 0; i < cnt; i++) {
                pages.get(idx).images.add(null);

                // When stickerGroups is empty a single list is created, which only covers idx 0,
                // the value every caller in this screen passes.
                if (photobook.stickerGroups == null || photobook.stickerGroups.size() == 0) {
                    ArrayList<PageImage> tempSubImages = new ArrayList<PageImage>();
                    photobook.stickerGroups.add(tempSubImages);
                }
                photobook.stickerGroups.get(idx).add(null);
            }
        } else if (pages.get(idx).images.size() > pages.get(idx).imageFrames.size()) {
            // Indices are removed from the end down so earlier positions do not shift while the
            // loop runs; the stickerGroups entry goes only where that index exists and holds an
            // image.
            for (int i = pages.get(idx).images.size() - 1; i >= pages.get(idx).imageFrames.size(); i--) {
                pages.get(idx).images.remove(i);
                if (photobook.stickerGroups.get(idx).size() > i && photobook.stickerGroups.get(idx).get(i) != null) {
                    photobook.stickerGroups.get(idx).remove(i);
                }
            }
        }

        //새로 설정된 페이지에 대하여서는 로딩...
        for (int i = 0; i < pages.get(idx).images.size(); i++) {
            if (pages.get(idx).images.get(i) != null) {
                pages.get(idx).images.get(i).reset();
                if (photobook.stickerGroups.get(idx).size() > i && photobook.stickerGroups.get(idx).get(i) != null) {
                    photobook.stickerGroups.get(idx).get(i).reset();
                }
            }
        }
    }

    /**
     * Applies a chosen design attribute to page idx: its layout and background are loaded from
     * attrName, the project title follows page 0's background, page 0's photo slots are resized to
     * the new frames, and missing files are fetched.
     */
    public void applyDesign(BookData.BookAttribute subPage, int idx)// 디자인 변경, idx 번째 페이지 적용
    {
        //텍스트 추출
        ArrayList<TextFrame> texts = com.google.firebase.LayoutHelpers.newList();
        for (TextFrame text : pages.get(idx).textFrames) {
            //시네카 텍스트 제외
            if (!text.elementId.equals("book_textbox_seneca")) {
                texts.add(text);
            }
        }

        pages.get(idx).loadBook(subPage.attrName);
        pages.get(idx).readBackground(subPage.attrName);

        // The title is later passed to the renderer by SaveTask, so it must follow the current
        // background.
        photobook.title = pages.get(0).getBackgroundFileName();

        syncPhotoSlots(0);

        // Fetches any new background or icon files in the background and then rebuilds the pager.
        new DownloadAssetsTask().execute();
    }

    /**
     * Counts elements of kind 1 on the current page, which getPhotoAt treats as ImageFrame; the
     * photo buttons use this count.
     */
    public int countPhotos() {
        int count = 0;
        for (PageElement element : pages.get(currentPage).elements) {
            if (element.kind == 1) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Returns the photoIndex-th kind-1 element in element order, counting from 0: with elements
     * [text, photo, icon, photo], index 1 gives the fourth element; an index past the last photo
     * gives null.
     */
    public ImageFrame getPhotoAt(int photoIndex) {
        int count = -1;
        for (PageElement element : pages.get(currentPage).elements) {
            if (element.kind == 1) {
                ++count;
                if (count == photoIndex) return (ImageFrame) element;
            }
        }
        return null;
    }

    /**
     * Shows the bottom text bar with its edit button and hides the icon rotate and flip buttons
     * and the landscape bar.
     */
    public void showTextBar() {
        findViewById(R.id.layoutEditTextBottom).setVisibility(View.VISIBLE);
        findViewById(R.id.btnIconRotate180).setVisibility(View.GONE);
        findViewById(R.id.btnIconFlipx).setVisibility(View.GONE);
        findViewById(R.id.layoutLandscape).setVisibility(View.GONE);
        findViewById(R.id.btnTextEdit).setVisibility(View.VISIBLE);
    }

    /** No pages or project to edit (for example after the app was restored): tell the user and close. */
    public void onDataMissing() {
        Toast.makeText(this, "편집할 정보가 없습니다.", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Hides the text bar and shows the landscape bar.
     */
    public void showLandscapeBar() {
        findViewById(R.id.layoutEditTextBottom).setVisibility(View.GONE);
        findViewById(R.id.layoutLandscape).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Read once when the click arrives; dialog constructors below get this page, while dismiss
        // listeners re-read pages.get(currentPage) when they need the current one.
        StickerPage sticker = pages.get(currentPage);

        switch (v.getId()) {

            case R.id.btnIconEdit: {
                // The picker gets the first product, this page and the fixed value 6.
                IconPickerDialog d = new IconPickerDialog(MagnetEditActivity.this, photobook.photos.get(0), sticker, Integer.parseInt("6"));
                Window dialogWindow = d.getWindow();
                // Each editing dialog opens at the bottom centre, lifted 40 dp by the window's y
                // offset.
                dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER);

                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.y = PageRenderer.dpToPx(MagnetEditActivity.this, 40);

                dialogWindow.setAttributes(lp);

                d.show();

                d.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // 다이얼로그 창이 dismiss 됐을때 실제로 아이콘이 선택됐는지 여부를 확인한다.
                        IconPickerDialog categoryDlg = (IconPickerDialog) dialog;

                        // Dismissing without a choice leaves iconSelected false, so nothing is
                        // added.
                        if (categoryDlg.iconSelected) {
                            iconFileName = categoryDlg.selectedIcon;
                            new AddIconTask().execute();

                        }
                    }
                });
            }

            break;

            // 아이콘 좌우 반전
            case R.id.btnIconFlipx: {
                // The fragment for the current pager position comes from the adapter, giving
                // access to its selection, its page and its reload method.
                StickerEditPageFragment f = (StickerEditPageFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager
                        .getCurrentItem());

                // selectedItemIndex is -1 when nothing is selected; otherwise it indexes
                // stickerPage.elements and the element there is expected to be an IconFrame.
                int id = f.selectedItemIndex;

                if (id != -1) {
                    int index = id + 0;
                    IconFrame oldObject = (IconFrame) f.stickerPage.elements.get(index);
                    // The title holds the transform flags: "" becomes "flipx", "flipx" becomes "",
                    // "rotate180" becomes "rotate180flipx", and "rotate180flipx" becomes
                    // "rotate180".
                    if (oldObject.title.contains("flipx")) {
                        oldObject.title = oldObject.title.replaceAll("flipx", "");
                    } else if (!oldObject.title.contains("rotate180")) {
                        oldObject.title = "flipx";
                    } else {
                        oldObject.title = "rotate180flipx";
                    }

                    // Taking the element out and putting it back at the same index keeps its layer
                    // position; the reload redraws it and the tap call selects it again.
                    f.stickerPage.elements.remove(index);
                    f.stickerPage.elements.add(index, oldObject);
                    f.reloadPage();
                    f.handleItemTap(id);
                }

                break;
            }

            // 아이콘 상하 반전
            case R.id.btnIconRotate180:
                StickerEditPageFragment f = (StickerEditPageFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager
                        .getCurrentItem());

                int id = f.selectedItemIndex;

                if (id != -1) {
                    int index = id + 0;
                    IconFrame oldObject = (IconFrame) f.stickerPage.elements.get(index);
                    // Mirror of the flip toggle: "" becomes "rotate180", "rotate180" becomes "",
                    // "flipx" becomes "rotate180flipx", and "rotate180flipx" becomes "flipx".
                    if (oldObject.title.contains("rotate180")) {
                        oldObject.title = oldObject.title.replaceAll("rotate180", "");
                    } else if (!oldObject.title.contains("flipx")) {
                        oldObject.title = "rotate180";
                    } else {
                        oldObject.title = "rotate180flipx";
                    }

                    f.stickerPage.elements.remove(index);
                    f.stickerPage.elements.add(index, oldObject);
                    f.reloadPage();
                    f.handleItemTap(id);
                }

                break;

            case R.id.btnDesign:
                // The value passed to the dialog depends on the layout name: 2 for "rectangle", 1
                // for "wide", and 4 for any other.
                int iconId = 4;

                switch (category.layoutName) {
                    case "rectangle":
                        iconId = 2;
                        break;
                    case "wide":
                        iconId = 1;
                        break;
                }

                DesignDialog designDialog = new DesignDialog(MagnetEditActivity.this, photobook.photos.get(0), sticker, iconId);
                Window designDialogWindow = designDialog.getWindow();
                designDialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER);

                WindowManager.LayoutParams designLP = designDialogWindow.getAttributes();
                designLP.y = PageRenderer.dpToPx(MagnetEditActivity.this, 40);

                designDialogWindow.setAttributes(designLP);

                // Same category filter as DesignSelectTask, again writing category.id into each
                // kept design's bookCode.
                ArrayList<BookData> validDesigns = new ArrayList<BookData>();

                for (BookData design : allDesigns) {
                    String[] splitStr = design.thumbnail.split("\\^");

                    Boolean flag = false;// 현재 카테고리에서 사용하는 템플릿인지 여부
                    for (String str : splitStr) {
                        if (str.equals(category.id)) {
                            flag = true;
                        }
                    }

                    if (flag) {
                        design.bookCode = category.id;
                        validDesigns.add(design);
                    }
                }

                designDialog.designItems = validDesigns;

                designDialog.show();

                designDialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // 다이얼로그 창이 dismiss 됐을때 실제로 design 가 선택됐는지
                        // 여부를 리턴받아 내가 변경된다.
                        DesignDialog designDlg = (DesignDialog) dialog;

                        BookAttribute subPage = designDlg.selectedPage;

                        // A null selectedPage means the dialog closed without a choice, and
                        // nothing changes.
                        if (subPage != null) {
                            BookData product = designDlg.selectedItem;

                            if (product != null) {
                                // A chosen product replaces the project's first product, which
                                // later supplies the bookCode used for category lookup and saving.
                                photobook.photos.set(0, product);
                            }

                            // The new design is first tried on a page newly built from the
                            // project, leaving the live page alone until applyDesign; the project
                            // title is switched to that page's background at once, before any
                            // confirmation.
                            photobook.editStates.clear();
                            // 편집한 흔적을 지운다.

                            // 프로젝트에서 새 페이지를 만든다
                            StickerPage original = photobook.buildPagesWithLayers(MagnetEditActivity.this).get(0);

                            //레이아웃 변경
                            original.loadBook(subPage.attrName);
                            original.readBackground(subPage.attrName);
                            photobook.title = original.getBackgroundFileName();

                            LandscapePhotoCheckDialog photoCheckDialog = new LandscapePhotoCheckDialog(MagnetEditActivity.this);
                            // A layout without photo frames greys out and disables the photo
                            // change and photo edit buttons; any other layout restores them in
                            // black.
                            if (original.imageFrames.size() == 0) {
                                Button change = ((Button) findViewById(R.id.btnPhotoChange));
                                change.setClickable(false);
                                change.setTextColor(Color.parseColor("#dddddd"));

                                Button edit = ((Button) findViewById(R.id.btnPhotoEdit));
                                edit.setClickable(false);
                                edit.setTextColor(Color.parseColor("#dddddd"));
                            } else {
                                Button change = ((Button) findViewById(R.id.btnPhotoChange));
                                change.setClickable(true);
                                change.setTextColor(Color.parseColor("#000000"));

                                Button edit = ((Button) findViewById(R.id.btnPhotoEdit));
                                edit.setClickable(true);
                                edit.setTextColor(Color.parseColor("#000000"));
                            }

                            photoCheckDialog.showOkOnly = true;

                            //기존사진 해상도 체크
                            for (int j = 0; j < sticker.images.size(); j++) {
                                if (j >= original.imageFrames.size()) {
                                    break;
                                }

                                if (sticker.images.get(j) != null) {
                                    //필요 해상도 계산

                                    int needWidth = PageRenderer.computeScaledWidth(150, original.getPageWidth(), original.getPageHeight(), category.id, original.imageFrames.get(j).frameWidth, category.id);
                                    int needHeight = PageRenderer.computeScaledHeight(150, original.getPageWidth(), original.getPageHeight(), category.id, original.imageFrames.get(j).frameHeight, category.id);

                                    //실제 이미지 정보
                                    int imgWidth = sticker.images.get(j).imageWidth;
                                    int imgHeight = sticker.images.get(j).imageHeight;

                                    String filePath = sticker.images.get(j).name;

                                    if (imgWidth < needWidth || imgHeight < needHeight) {
                                        photoCheckDialog.photoPaths.add(filePath);
                                        photoCheckDialog.photoWidths.add(imgWidth);
                                        photoCheckDialog.photoHeights.add(imgHeight);
                                        photoCheckDialog.recommendWidths.add(needWidth);
                                        photoCheckDialog.recommendHeights.add(needHeight);
                                    }
                                }
                            }

                            // With any undersized photo the design is applied only if the warning
                            // is confirmed; otherwise it is applied at once, in both cases to the
                            // page current at that moment.
                            if (photoCheckDialog.photoPaths.size() > 0) {
                                photoCheckDialog.show();

                                photoCheckDialog.setOnDismissListener(new OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        LandscapePhotoCheckDialog checkDlg = (LandscapePhotoCheckDialog) dialog;

                                        checkDlg.showOkOnly = true;

                                        if (checkDlg.confirmed) {
                                            applyDesign(subPage, currentPage);
                                        }
                                    }
                                });
                            } else {
                                applyDesign(subPage, currentPage);
                            }

                        }
                    }
                });

                break;

            case R.id.btnLayout:
                // Same layout-name mapping as the design button.
                int layoutType = 4;
                switch (category.layoutName) {
                    case "rectangle":
                        layoutType = 2;
                        break;
                    case "wide":
                        layoutType = 1;
                        break;
                }

                Dialog layoutDialog = new LayoutPickerDialog(MagnetEditActivity.this, photobook.photos.get(0), sticker, layoutType);

                Window layoutDialogWindow = layoutDialog.getWindow();
                layoutDialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER);

                WindowManager.LayoutParams layoutLP = layoutDialogWindow.getAttributes();
                layoutLP.y = PageRenderer.dpToPx(MagnetEditActivity.this, 40);

                layoutDialogWindow.setAttributes(layoutLP);

                layoutDialog.show();

                layoutDialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The layout button's text is set back to black whenever the dialog
                        // closes, chosen or not.
                        Button btnLayout = findViewById(R.id.btnLayout);
                        btnLayout.setTextColor(Color.parseColor("#000000"));

                        LayoutPickerDialog layoutDialog = (LayoutPickerDialog) dialog;
                        final String selectedLayout = layoutDialog.selectedLayout;

                        // An empty selectedLayout means nothing was picked.
                        if (selectedLayout.equals("")) {
                            return;
                        }

                        // Re-read here so the page current when the dialog closes is used.
                        StickerPage sticker = pages.get(currentPage);

                        // 프로젝트에서 새 페이지를 만든다
                        StickerPage original = photobook.buildPagesWithLayers(MagnetEditActivity.this).get(0);

                        //레이아웃 변경
                        original.loadBook(selectedLayout);

                        if (original.imageFrames.size() == 0) {
                            Button change = ((Button) findViewById(R.id.btnPhotoChange));
                            change.setClickable(false);
                            change.setTextColor(Color.parseColor("#dddddd"));

                            Button edit = ((Button) findViewById(R.id.btnPhotoEdit));
                            edit.setClickable(false);
                            edit.setTextColor(Color.parseColor("#dddddd"));
                        } else {
                            Button change = ((Button) findViewById(R.id.btnPhotoChange));
                            change.setClickable(true);
                            change.setTextColor(Color.parseColor("#000000"));

                            Button edit = ((Button) findViewById(R.id.btnPhotoEdit));
                            edit.setClickable(true);
                            edit.setTextColor(Color.parseColor("#000000"));
                        }

                        LandscapePhotoCheckDialog photoCheckDialog = new LandscapePhotoCheckDialog(MagnetEditActivity.this);
                        photoCheckDialog.showOkOnly = true;

                        //기존사진 해상도 체크
                        for (int j = 0; j < sticker.images.size(); j++) {
                            if (j >= original.imageFrames.size()) {
                                break;
                            }

                            if (sticker.images.get(j) != null) {
                                //필요 해상도 계산
                                int needWidth = PageRenderer.computeScaledWidth(150, original.getPageWidth(), original.getPageHeight(), category.id, original.imageFrames.get(j).frameWidth, category.id);
                                int needHeight = PageRenderer.computeScaledHeight(150, original.getPageWidth(), original.getPageHeight(), category.id, original.imageFrames.get(j).frameHeight, category.id);

                                //실제 이미지 정보
                                int imgWidth = sticker.images.get(j).imageWidth;
                                int imgHeight = sticker.images.get(j).imageHeight;

                                String filePath = sticker.images.get(j).name;

                                if (imgWidth < needWidth || imgHeight < needHeight) {
                                    photoCheckDialog.photoPaths.add(filePath);
                                    photoCheckDialog.photoWidths.add(imgWidth);
                                    photoCheckDialog.photoHeights.add(imgHeight);
                                    photoCheckDialog.recommendWidths.add(needWidth);
                                    photoCheckDialog.recommendHeights.add(needHeight);
                                }
                            }
                        }

                        if (photoCheckDialog.photoPaths.size() > 0) {
                            photoCheckDialog.show();

                            photoCheckDialog.setOnDismissListener(new OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    LandscapePhotoCheckDialog checkDlg = (LandscapePhotoCheckDialog) dialog;

                                    checkDlg.showOkOnly = true;

                                    if (checkDlg.confirmed) {
                                        // After confirmation the live page's photo frames switch
                                        // to the new layout, page 0's slots are resized and assets
                                        // are fetched.
                                        StickerPage sticker = pages.get(currentPage);
                                        sticker.refreshImageFrames(selectedLayout);
                                        syncPhotoSlots(0);
                                        new DownloadAssetsTask().execute();
                                    }
                                }
                            });
                        } else {
                            // Same steps as after confirmation, run directly when no photo is too
                            // small.
                            StickerPage livePage = pages.get(currentPage);
                            livePage.refreshImageFrames(selectedLayout);
                            syncPhotoSlots(0);
                            new DownloadAssetsTask().execute();
                        }
                    }
                });

                break;

            case R.id.btnBackgroundChange:
                int bgIconId = 4;
                switch (category.layoutName) {
                    case "rectangle":
                        bgIconId = 2;
                        break;
                    case "wide":
                        bgIconId = 1;
                        break;
                }

                BackgroundDialog backgroundDialog = new BackgroundDialog(MagnetEditActivity.this, photobook.photos.get(0), sticker, bgIconId);

                Window backgoundDialogWindow = backgroundDialog.getWindow();
                backgoundDialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER);

                WindowManager.LayoutParams backgoundLP = backgoundDialogWindow.getAttributes();
                backgoundLP.y = PageRenderer.dpToPx(MagnetEditActivity.this, 40);

                backgoundDialogWindow.setAttributes(backgoundLP);

                ArrayList<BookData> backgroundDesigns = new ArrayList<BookData>();

                // Same category match as the other filters; the condition below also needs a
                // non-empty first attribute.
                for (BookData design : allDesigns) {
                    String[] splitStr = design.thumbnail.split("\\^");

                    Boolean flag = false;// 현재 카테고리에서 사용하는 템플릿인지 여부
                    for (String str : splitStr) {
                        if (str.equals(category.id)) {
                            flag = true;
                        }
                    }

                    // 첫 속성이 비어 있지 않은 디자인만 배경 후보로 넣는다
                    if (flag && design.coverItems.get(0).attrName != null && !design.coverItems.get(0).attrName.equals("")) {
                        design.bookCode = category.id;
                        backgroundDesigns.add(design);
                    }
                }

                backgroundDialog.allItems = backgroundDesigns;

                backgroundDialog.show();

                backgroundDialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // 다이얼로그 창이 dismiss 됐을때 실제로 background가 선택됐는지 여부를 확인한다.
                        BackgroundDialog bgDlg = (BackgroundDialog) dialog;

                        // An empty selectedXml means no background was picked.
                        if (!bgDlg.selectedXml.equals("")) {

                            StickerPage sticker = pages.get(currentPage);

                            // Only the background of the current page changes; the title follows
                            // it, and the download task fetches the file if missing.
                            sticker.readBackground(bgDlg.selectedXml);

                            photobook.title = sticker.getBackgroundFileName();
                            new DownloadAssetsTask().execute();
                        }

                    }
                });

                break;

            case R.id.btnGoPrevPage: // 이전 페이지 이동
            {
                // Ignored while the previous click's 100 ms lock is still in place.
                if (!navigationReady)
                    break;

                navigationReady = false;

                // On the first page only a message is shown; otherwise moving the pager fires
                // onPageSelected through the listener.
                if (currentPage == 0)// 리턴조건은 현재가 0일때이다.(첫번째 페이지)
                {
                    showMessage("첫 페이지 입니다");
                    unlockPage.sendEmptyMessageDelayed(0, 100);
                    break;

                } else {
                    if ((currentPage > 0)) {
                        viewPager.setCurrentItem(currentPage - 1);
                    }
                }
                unlockPage.sendEmptyMessageDelayed(0, 100);

            }

            break;

            case R.id.btnGoNextPage:// 다음 페이지 이동

            {
                if (!navigationReady)
                    break;

                navigationReady = false;

                // Mirror of the previous-page case at the last index.
                if (currentPage == pages.size() - 1) {// 리턴조건은 현재가 마지막일때를 의미한다.(마지막페이지)
                    showMessage("마지막 페이지 입니다");
                    unlockPage.sendEmptyMessageDelayed(0, 100);
                    break;
                } else if (currentPage < pages.size() - 1) {
                    viewPager.setCurrentItem(currentPage + 1);
                }
                unlockPage.sendEmptyMessageDelayed(0, 100);
            }

            break;

            // Three buttons share the same save path.
            case R.id.btnMenuNext:// 저장
            case R.id.btnSave:// 저장
            case R.id.btnMenuSave:// 저장
            {
                new SaveTask().execute();
            }

            break;

            case R.id.btnSetting: {
                // Opens the option dialog through DesignSelectTask, behind the loader.
                new DesignSelectTask().execute();
                break;
            }

            case R.id.btnPhotoChange: {
                // 한장도 사진이 없을땐 다른 사진을 넣지 못하게
                // 두장이나 세장일때 사진중에서 선택하지 않았으면 선택하라고 메세지 띄운다.
                // 그리고 선택이 모두 끝났으면 기존사진보내고 새로운 사진 입력 받는다.
                if (countPhotos() == 0) {
                    Toast.makeText(MagnetEditActivity.this, "변경할 사진이 없습니다.", Toast.LENGTH_LONG).show();
                    break;
                }

                if (sticker.imageFrames.size() != 1 && sticker.index.intValue() == -1) {
                    Toast.makeText(MagnetEditActivity.this, "사진을 선택해주세요", Toast.LENGTH_LONG).show();
                    break;
                }

                if (countPhotos() == 1) {
                    sticker.index = 0;
                }

                Intent intent = new Intent(MagnetEditActivity.this, LandOnePhotoSelectActivity.class);

                // The first product's bookCode is passed twice along with page size and the
                // selected frame's size to get the minimum pixel size the picker should accept.
                String bindingType = photobook.photos.get(0).bookCode;// 프레임 해상도
                // 알아내는
                // 루틴
                int minWidth = PageRenderer.computeScaledWidth(150, sticker.getPageWidth(), sticker.getPageHeight(),
                        bindingType, getPhotoAt(sticker.index).frameWidth, bindingType);
                int minHeight = PageRenderer.computeScaledHeight(150, sticker.getPageWidth(), sticker.getPageHeight(),
                        bindingType, getPhotoAt(sticker.index).frameHeight, bindingType);

                BookmarkStore.bookmarks.clear();

                intent.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
                intent.putExtra("MIN_WIDTH", minWidth);
                intent.putExtra("MIN_HEIGHT", minHeight);

                // The chosen photo returns as request 15 in onActivityResult.
                startActivityForResult(intent, 15);

            }

            break;

            case R.id.btnPhotoEdit:

                // 한장도 사진이 없을땐 다른 사진을 넣지 못하게
                // 두장이나 세장일때 사진중에서 선택하지 않았으면 선택하라고 메세지 띄운다.
                if (countPhotos() == 0) {
                    Toast.makeText(MagnetEditActivity.this, "편집할 사진이 없습니다.", Toast.LENGTH_LONG).show();
                    // return leaves onClick at once; nothing follows the switch, so this matches
                    // break.
                    return;
                }
                if (countPhotos() != 1 && sticker.index.intValue() == -1) {
                    Toast.makeText(MagnetEditActivity.this, "사진을 선택해주세요", Toast.LENGTH_LONG).show();
                    return;
                }
                if (countPhotos() == 1) {
                    sticker.index = 0;
                }

                // The selected slot has no photo yet, so there is nothing to edit.
                if (sticker.images.get(sticker.index) == null) {
                    Toast.makeText(MagnetEditActivity.this, "사진을 넣어주세요", Toast.LENGTH_LONG).show();
                    return;
                }


                //해상도 구하기
                String bindingType = photobook.photos.get(0).bookCode;// 프레임 해상도
                // 알아내는
                // 루틴
                ImageFrame photo = getPhotoAt(sticker.index);

                int minWidth = PageRenderer.computeScaledWidth(150, sticker.getPageWidth(), sticker.getPageHeight(),
                        bindingType, photo.frameWidth, bindingType);
                int minHeight = PageRenderer.computeScaledHeight(150, sticker.getPageWidth(), sticker.getPageHeight(),
                        bindingType, photo.frameHeight, bindingType);

                // The editor receives the image, the frame's position and size, the minimum pixel
                // size and IMAGE_MODE 1; the edited image returns as request 17.
                Intent intent = new Intent(MagnetEditActivity.this, MagnetPhotoEditActivity.class);
                intent.putExtra("STICKER_FILE", sticker.images.get(sticker.index));
                intent.putExtra("FRAME_LEFT", photo.posX);
                intent.putExtra("FRAME_TOP", photo.posY);
                intent.putExtra("FRAME_WIDTH", photo.frameWidth);
                intent.putExtra("FRAME_HEIGHT", photo.frameHeight);
                intent.putExtra("MIN_WIDTH", minWidth);
                intent.putExtra("MIN_HEIGHT", minHeight);
                intent.putExtra("IMAGE_MODE", 1);

                startActivityForResult(intent, 17);


                break;

            case R.id.btnBack:// 뒤로가기 버튼을 클릭했을시

                onBackPressed();
                break;

            case R.id.btnTextWrite:
                // 새 글자 프레임을 하나 만들고 글자 입력 화면을 띄운다.

                viewPager.beginFakeDrag();
                // The new frame goes at the end of elements, so its index is the old size; with
                // five elements it lands at 5, and newTextFrame records it so a cancel can remove
                // it.
                int frameIdx = sticker.elements.size();
                newTextFrame = frameIdx;
                sticker.elements.add(sticker.textTemplate.copy());
                TextFrame newFrame = (TextFrame) sticker.elements.get(frameIdx);

                {
                    // Starting geometry from page width and height: with width 1000 and height
                    // 800, posX is 50, posY is 72 and frameWidth is (500 - 102) * 0.5 = 199;
                    // height 0 and alignmentMode 1.
                    newFrame.posX = ((sticker.getPageWidth() / 2) * 0.1f);

                    newFrame.posY = (sticker.getPageHeight() * 0.09f);

                    newFrame.frameWidth = ((sticker.getPageWidth() / 2) - 102) * 0.5f;

                    newFrame.frameHeight = 0;
                    newFrame.alignmentMode = 1;

                    Intent i = new Intent(MagnetEditActivity.this, InputTextLandActivity.class);

                    i.putExtra("isWidth", true);

                    // The "width" extra carries alignmentMode, not pixels; it comes back as
                    // "width" and onActivityResult turns it into a width fraction.
                    i.putExtra("width", newFrame.alignmentMode);

                    i.putExtra("enter", true);
                    i.putExtra("idx", frameIdx);
                    i.putExtra("strText", newFrame.text);
                    i.putExtra("strFont", newFrame.fontFamily);
                    i.putExtra("fontSize", newFrame.fontSize);
                    // Alignment codes sent: CENTER 0, LEFT 1, anything else 2; onActivityResult
                    // reads them back with the same codes.
                    int textAlign = 0;

                    if (newFrame.align == Paint.Align.CENTER) {
                        textAlign = 0;
                    } else if (newFrame.align == Paint.Align.LEFT) {
                        textAlign = 1;
                    } else {
                        textAlign = 2;
                    }

                    i.putExtra("textAlign", textAlign);
                    // Color.rgb packs the three channels with full alpha.
                    i.putExtra("fontColor", Color.rgb(newFrame.red, newFrame.green, newFrame.blue));

                    startActivityForResult(i, 21);
                }

                break;

            case R.id.btnTextEdit:
                StickerEditPageFragment x = (StickerEditPageFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager
                        .getCurrentItem());

                // id is the variable declared in the rotate case; a switch block shares one scope,
                // so it is reused.
                id = x.selectedItemIndex;
                if (id != -1) {
                    x.openTextEditor(id);
                }

                break;
            case R.id.btnTextBack:
                StickerEditPageFragment x2 = (StickerEditPageFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager
                        .getCurrentItem());

                // Sends the selected element to the back by moving it to index 0 and selecting
                // index 0; elements [A, B, C] with index 2 selected become [C, A, B].
                id = x2.selectedItemIndex;
                if (id != -1) {
                    if (id < x2.stickerPage.elements.size()) {
                        PageElement s1 = x2.stickerPage.elements.get(id);

                        //명시적으로 항상 0번 코드 위치로 변경한다.
                        x2.stickerPage.elements.remove(id);
                        x2.stickerPage.elements.add(0, s1);

                        x2.handleItemTap(0);
                    }
                    x2.reloadPage();
                }

                break;
            case R.id.btnTextFront:
                StickerEditPageFragment x3 = (StickerEditPageFragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager
                        .getCurrentItem());

                // Elements and touch entities [A, B, C] with index 0 selected become [B, C, A];
                // indexes are renumbered 0 to 2 and A is selected at 2.
                id = x3.selectedItemIndex;
                if (id != -1) {
                    if (id < x3.stickerPage.elements.size()) {
                        PageElement s1 = x3.stickerPage.elements.get(id);
                        x3.stickerPage.elements.remove(id);
                        // The element and its touch entity both move to the end. index is
                        // renumbered 0 to n-1, so the moved item ends up with n-1.
                        x3.stickerPage.elements.add(s1);

                        EditableEntity e = x3.multiTouchView.entities.get(id);
                        x3.multiTouchView.entities.remove(id);
                        x3.multiTouchView.entities.add(e);

                        for (int i = 0; i < x3.multiTouchView.entities.size(); i++) {
                            ControlSticker sticker2 = (ControlSticker) x3.multiTouchView.entities.get(i);
                            sticker2.index = i;
                        }
                        TextNewEditView touchView = x3.multiTouchView;
                        touchView.selectedEntity = (ControlSticker) e;
                        touchView.selectedEntity.index = touchView.entities.size() - 1;

                        x3.handleItemTap(x3.multiTouchView.selectedEntity.index);
                    }
                    x3.reloadPage();
                }

                break;

            default:
                break;

        }
    }

    /**
     * Updates the existing adapter's project and page count instead of rebuilding it; without an
     * adapter nothing happens.
     */
    public final void refreshPages() {
        if (pageAdapter != null) {
            pageAdapter.stickerConfig = photobook;
            pageAdapter.count = pages.size();
            pageAdapter.notifyDataSetChanged();
            // Re-selecting the current page posts the title and arrow refresh.
            onPageSelected(currentPage);
        }
    }

    // 사진 선택 또는 편집이 끝나면 호출되는 이벤트 처리 함수입니다.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 글자 입력을 취소하면 새로 만든 빈 글자 프레임을 지운다.
        if (requestCode == 21 && resultCode != Activity.RESULT_OK) {
            // Removing the frame btnTextWrite added relies on newTextFrame, so this must run
            // before it is reset below.
            if (newTextFrame >= 0)
                pages.get(currentPage).elements.remove(newTextFrame);
            viewPager.endFakeDrag();
        }
        // Every request-21 result clears newTextFrame, so a later cancel cannot remove an
        // unrelated element.
        if (requestCode == 21)
            newTextFrame = -1;

        // 사진을 선택했을때 들어오는 루틴입니다
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 15) {

                // The picker returns a PhotoInfo under "SelFile"; its time, path, size and the
                // file's EXIF rotation are copied into a new PageImage.
                PhotoInfo temp = (PhotoInfo) data.getSerializableExtra("SelFile");

                if (temp == null) {
                    return;
                }

                StickerPage sticker = pages.get(currentPage);

                PageImage image = new PageImage();

                image.timestamp = temp.timestamp;
                image.name = temp.path;
                image.type2 = AppUtils.getExifRotation(image.name);

                image.imageWidth = temp.width;
                image.imageHeight = temp.height;

                // Without a selected slot the photo is dropped; otherwise it is stored in the page
                // and in stickerGroups at the same index, and the selection is cleared.
                if (sticker.index == -1) {
                    return;
                }

                sticker.images.set(sticker.index, image);
                photobook.stickerGroups.get(currentPage).set(sticker.index, image);
                sticker.index = -1;

                refreshPages();
            } else if (requestCode == 17) {
                // 편집했던 사진이 다시 들어오는 경우에 예전에 설정됐던 index 를 바탕으로 이미지
                // 파일 정보를 교체해 주는 루틴입니다.
                PageImage temp = (PageImage) data.getSerializableExtra("STICKER_FILE");

                if (temp == null) {
                    return;
                }

                StickerPage sticker = pages.get(currentPage);

                sticker.images.set(sticker.index, temp);

                photobook.stickerGroups.get(currentPage).set(sticker.index, temp);
                sticker.index = -1;

                refreshPages();

            } else if (requestCode == 21) {
                if (resultCode == Activity.RESULT_OK) {
                    // 입력된 글자 정보를 프레임에 복사해 오는 루틴입니다.
                    StickerPage sticker = pages.get(currentPage);
                    // The frame index comes back as "idx" (default 0); text, font, size (default
                    // 11), alignment code and colour (default opaque black) are copied onto that
                    // frame.
                    int idx = data.getIntExtra("idx", 0);
                    String text = data.getStringExtra("title");
                    ((TextFrame) sticker.elements.get(idx)).text = text;

                    ((TextFrame) sticker.elements.get(idx)).fontFamily = data.getStringExtra("font");
                    ((TextFrame) sticker.elements.get(idx)).fontSize = data.getIntExtra("size", 11);

                    if (data.getIntExtra("align", 0) == 0) {
                        ((TextFrame) sticker.elements.get(idx)).align = Paint.Align.CENTER;
                    } else if (data.getIntExtra("align", 0) == 1) {
                        ((TextFrame) sticker.elements.get(idx)).align = Paint.Align.LEFT;
                    } else {
                        ((TextFrame) sticker.elements.get(idx)).align = Paint.Align.RIGHT;
                    }

                    ((TextFrame) sticker.elements.get(idx)).red = Color.red(data.getIntExtra("color", 0xff000000));
                    ((TextFrame) sticker.elements.get(idx)).green = Color.green(data.getIntExtra("color", 0xff000000));
                    ((TextFrame) sticker.elements.get(idx)).blue = Color.blue(data.getIntExtra("color", 0xff000000));

                    ((TextFrame) sticker.elements.get(idx)).alignmentMode = data.getIntExtra("width", 0);

                    // Width modes map to fractions of page width: 1 gives 0.9, 2 gives 0.7, 3
                    // gives 0.5, so a 1000-wide page in mode 2 gets width 700; any other mode
                    // keeps the current width.
                    if (((TextFrame) sticker.elements.get(idx)).alignmentMode == 1) {
                        ((TextFrame) sticker.elements.get(idx)).frameWidth = sticker.getPageWidth() * 0.9f;
                    } else if (((TextFrame) sticker.elements.get(idx)).alignmentMode == 2) {
                        ((TextFrame) sticker.elements.get(idx)).frameWidth = sticker.getPageWidth() * 0.7f;
                    } else if (((TextFrame) sticker.elements.get(idx)).alignmentMode == 3) {
                        ((TextFrame) sticker.elements.get(idx)).frameWidth = sticker.getPageWidth() * 0.5f;
                    }

                    // The pager is rebuilt so the new text shows, and the view returns to page 0.
                    setupPager();
                    onPageSelected(0);
                    updateCategory();

                }

                viewPager.endFakeDrag();
            }

        }
    }

    /**
     * Finds the first category whose id equals the first product's bookCode, leaving category null
     * when none matches.
     */
    public final void updateCategory() {
        category = null;

        for (BookInfo item : categories) {
            if (photobook.photos.get(0).bookCode.equals(item.id))
            {
                category = item;
                break;
            }
        }
    }

    /**
     * Asks for confirmation; on yes it opens the cart or the design-select screen with no
     * transition and clears the static project, pages and bookmarks.
     */
    @Override
    public void onBackPressed() {

        String strMessage = "";

        if (fromCart) {
            strMessage = "편집을 취소하고\n장바구니로 이동하시겠습니까?";
        } else {
            strMessage = "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?";
        }

        Dialog dlg = new LabeledConfirmDialog(this, strMessage, "예", "아니오");

        dlg.show();

        dlg.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                LabeledConfirmDialog confirmDialog2 = (LabeledConfirmDialog) dialog;

                if (confirmDialog2.confirmed) {
                    if (fromCart) {
                        Intent intent = null;
                        intent = new Intent(MagnetEditActivity.this, CartActivity.class);
                        startActivity(intent);

                        finish();
                        overridePendingTransition(0, 0);

                        photobook = null;
                    } else {
                        // 디자인 선택창으로 이동
                        Intent intent = new Intent(MagnetEditActivity.this, MagnetDesignSelectActivity.class);
                        // The mode and bookCode are read into the intent before photobook is
                        // cleared below.
                        intent.putExtra("Product", photobook.mode);
                        intent.putExtra("selcategorycode", photobook.photos.get(0).bookCode);

                        startActivity(intent);

                        finish();
                        overridePendingTransition(0, 0);
                    }

                    // Clearing the static project means the next onCreate reads the project from
                    // its intent extra.
                    photobook = null;
                    pages.clear();
                    BookmarkStore.bookmarks.clear();

                }
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only when no project is held statically is the intent extra used.
        if (photobook == null) {
            photobook = (StickerProject) getIntent().getSerializableExtra("Sticker");
        }

        setContentView(R.layout.magnet_edit);

        // countPhotos reads pages, so the missing-data check runs first.
        if (pages == null || pages.size() < 1 || photobook == null) {
            onDataMissing();
            return;
        }

        // With no photo elements on the first page, the photo change and edit buttons start greyed
        // out and unclickable.
        int photoCnt = countPhotos();
        if (photoCnt == 0) {
            Button change = ((Button) findViewById(R.id.btnPhotoChange));
            change.setClickable(false);
            change.setTextColor(Color.parseColor("#dddddd"));

            Button edit = ((Button) findViewById(R.id.btnPhotoEdit));
            edit.setClickable(false);
            edit.setTextColor(Color.parseColor("#dddddd"));
        }

        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        fromCart = getIntent().getBooleanExtra("fromcart", false);

        // Both lists come from serializable extras and replace the defaults set up in the
        // constructor.
        allDesigns = (ArrayList<BookData>) getIntent().getSerializableExtra("alldesignInfo");
        categories = (ArrayList<BookInfo>) getIntent().getSerializableExtra("categorylist");

        category = null;

        for (BookInfo item : categories) {
            if (photobook.photos.get(0).bookCode.equals(item.id))
            {
                category = item;
                break;
            }
        }

        viewPager = findViewById(R.id.viewpager);

        // 편집할 페이지가 없으면 종료 처리
        if (pages == null || pages.size() < 1 || photobook == null) {
            onDataMissing();
            return;
        }

        // The setting and next buttons are shown and the menu save button hidden.
        findViewById(R.id.btnSetting).setVisibility(View.VISIBLE);
        findViewById(R.id.btnMenuNext).setVisibility(View.VISIBLE);
        findViewById(R.id.btnMenuSave).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.txtDetailTitle)).setText("마그넷 편집");

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnMenuSave).setOnClickListener(this);
        findViewById(R.id.btnMenuNext).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnPhotoChange).setOnClickListener(this);
        findViewById(R.id.btnPhotoEdit).setOnClickListener(this);
        findViewById(R.id.btnSetting).setOnClickListener(this);

        findViewById(R.id.btnDesign).setOnClickListener(this);
        findViewById(R.id.btnLayout).setOnClickListener(this);

        findViewById(R.id.btnBackgroundChange).setOnClickListener(this);
        findViewById(R.id.btnTextWrite).setOnClickListener(this);

        findViewById(R.id.btnIconEdit).setOnClickListener(this);
        findViewById(R.id.btnTextEdit).setOnClickListener(this);
        findViewById(R.id.btnIconFlipx).setOnClickListener(this);

        findViewById(R.id.btnTextBack).setOnClickListener(this);
        findViewById(R.id.btnTextFront).setOnClickListener(this);
        findViewById(R.id.btnIconRotate180).setOnClickListener(this);

        // Padding adds touch space on the outer side of each arrow.
        findViewById(R.id.btnGoNextPage).setPadding(0, 20, 5, 20);
        findViewById(R.id.btnGoPrevPage).setPadding(5, 20, 0, 20);


        // Initial pager setup, then page 0 is selected and category resolved.
        setupPager();
        onPageSelected(0);
        updateCategory();
    }

    /**
     * Builds a new adapter over pages.size() pages with this project, attaches it and the page
     * listener, and moves to currentPage.
     */
    public final void setupPager() {
        pageAdapter = new StickerPagerAdapter(getSupportFragmentManager(), pages.size(), this, photobook, viewPager);
        viewPager.setAdapter(pageAdapter);

        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(currentPage);
    }
}
