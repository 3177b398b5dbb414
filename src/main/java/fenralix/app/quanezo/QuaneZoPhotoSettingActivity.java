/*
 * Shows a collage preview built from the QuaneZoData passed in the intent, lets the user pick a
 * frame, edit or replace that frame's photo, change the paper and correction options, and saves
 * everything to the cart database with a PNG thumbnail. Photos come either from the saved items
 * when a cart index is given, or from BookmarkStore.bookmarks through buildPhotoList. Each change
 * to photoList starts a RenderPreviewTask, and proceedNext or onTrimMemory starts a SaveCartTask
 * that writes the CART_INFO, QUANEZO_INFO and QUANEZO_FILE tables. A frame must be selected before
 * edit or replace, and the photo count must equal the frame count before a save.
 */
package fenralix.app.quanezo;

import util.GridLayoutUtils;

import android.app.Dialog;
import android.content.ContentValues;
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

import androidx.fragment.app.RowsAndBitmaps;

import app.network.AuthStateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.BookmarkStore;
import app.model.EntryList;
import app.model.OrderItem;

import app.cart.CartStore;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import bundle.BundleUtils;
import app.text.TextFormatter;

import quanezo.download.CartRedirectListener;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.PhotoEditActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

import analytics.AnalyticsTracker;

import app.upload.CartSavedDialog;
import app.upload.ChangeImageCountDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoPrintOptionDialog;
import app.upload.WaitingDialog;

/**
 * Buttons are handled by this class's onClick, while the per-frame image views use the separate
 * frameClickListener.
 */
public class QuaneZoPhotoSettingActivity extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * This class only reads this static session, in SaveCartTask, and only when an existing cart
     * entry is updated; it is passed through PageRenderer.sanitizeSettings before its fields are
     * written.
     */
    public static OrderItem sharedSession;

    // 프레임별 콜라주 정보
    public QuaneZoData quaneZoInfo;

    /**
     * Receives the rendered bitmap in RenderPreviewTask.onPostExecute; nothing else draws into it.
     */
    public ImageView previewView;
    /**
     * Sized in onCreate to the fitted page; the image views added to it for each frame are indexed
     * in frame order, which frameClickListener depends on when it walks the children.
     */
    public RelativeLayout imageFrame;

    // 인화지종류 / 보정  0, 1:
    public int glossType = 1;        // 유광
    /**
     * Both option fields hold 1 for on and 0 for off, and mirror quaneZoInfo.paperFlag and
     * borderFlag; the option dialog updates both copies together.
     */
    public int brightFix = 1;

    // 인화대상 이미지 정보 목록
    public java.util.ArrayList<PhotoInfo> photoList = new ArrayList<>();

    /**
     * Zero means a new collage. A positive value means a cart entry is being edited, which changes
     * where photos come from, where Back goes and whether the save inserts or updates.
     * SaveCartTask stores the row id here, so a second save updates the same entry.
     */
    public long cartIdx = 0;

    /**
     * Pixels per page unit of imageFrame, set in onCreate and used to place each frame view;
     * onCreate declares local variables of the same names, so the fields are only written through
     * this.
     */
    public float scaleX = 1, scaleY = 1;

    /**
     * Index of the chosen frame, or -1 for none. It is forced to 0 for single-frame layouts and
     * must still hold the chosen frame when a result for request 10 or 11 comes back.
     */
    public int selectedIndex = -1;
    /**
     * True while the selected frame shows the highlighted border; a second tap on the same frame
     * clears both the highlight and the selection.
     */
    public boolean selectedHighlighted = false;


    /**
     * Reads the intent, fits the preview to the screen, builds one tappable view per frame, loads
     * the photos and starts the first render; the early return below keeps the rest from running
     * without data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.print_wallet_photo_settng);

        // 장바구니에서 인계된 데이터인 경우 해당
        getIntent().getBooleanExtra("From_Cart", false);
        // A missing "QuaneZo" extra ends the screen at once, since every later step reads
        // quaneZoInfo.
        quaneZoInfo = (QuaneZoData) getIntent().getSerializableExtra("QuaneZo");
        // A cart index of 0, the default when the extra is absent, takes the new-collage paths
        // below.
        cartIdx = getIntent().getLongExtra("key_param1", 0);

        if (quaneZoInfo == null) {
            Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // opt value init..
        glossType = quaneZoInfo.paperFlag;
        // The option fields must be set before updatePriceText below, which builds the product
        // label from them.
        brightFix = quaneZoInfo.borderFlag;

        TextView title = findViewById(R.id.txtDetailTitle);

        String sname = "인생컷 편집";

        title.setText(sname);

        // 생성 콜라주 스펙에 따라 UI 설정
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        previewView = findViewById(R.id.ivPhoto);
        imageFrame = findViewById(R.id.reImageFrame);

        // 하단 UI
        findViewById(R.id.btnBottomPreview).setOnClickListener(this);
        findViewById(R.id.btnBottomEdit).setOnClickListener(this);
        findViewById(R.id.btnBottomNext).setOnClickListener(this);
        findViewById(R.id.imgChangeSetting).setOnClickListener(this);
        // The settings icon opens the paper and correction dialog through setPrintCounterDialog.
        findViewById(R.id.imgChangeSetting).setVisibility(View.VISIBLE);

        updatePriceText();

        // 미리보기 뷰 크기 조절
        int screenWidth = AppUtils.getScreenWidth(this);
        int topHeight = AppUtils.getStatusBarHeight(this);
        // Height left for the preview: the screen height minus the status bar and a fixed 171dp.
        float feedHeight = AppUtils.getScreenHeight(this) - topHeight - AppUtils.dipToPx(this, 171);

        float maxWidth = screenWidth - AppUtils.dipToPx(this, 30);
        float maxHeight = feedHeight - AppUtils.dipToPx(this, 30);
        // The page's height-to-width ratio, used to fit the page inside the available box without
        // distortion.
        float ratio = quaneZoInfo.pageHeight / quaneZoInfo.pageWidth;

        // If the box is relatively taller than the page, width limits and the height shrinks;
        // otherwise height limits. Example: box 1000 x 1800 and ratio 1.5 give 1.8 > 1.5, so
        // maxHeight becomes 1500; with ratio 2 the else branch sets maxWidth to 900.
        if ((maxHeight / maxWidth) > ratio) {
            maxHeight = maxWidth * ratio;
        } else {
            maxWidth = maxHeight / ratio;
        }
        // These locals shadow the fields of the same names; the fields are set from them further
        // down.
        float scaleX = maxWidth / quaneZoInfo.pageWidth;
        float scaleY = maxHeight / quaneZoInfo.pageHeight;

        // 뷰 크기 조절
        float vw = quaneZoInfo.pageWidth * scaleX - scaleX * 0;
        float vh = quaneZoInfo.pageHeight * scaleY - scaleY * 0;

        // This margin is zero, and so, for a non-zero page size, is the vertical one, so
        // imageFrame gets exactly vw by vh and no offset.
        float marginImageHor = scaleX * 0 * 0.24f;
        float marginImageVer = vh / vw * marginImageHor;

        // These layout params are changed in place on the object imageFrame already holds.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageFrame.getLayoutParams();
        lp.width = (int) (vw + marginImageHor * 2);
        lp.height = (int) (vh + marginImageVer * 2);
        lp.leftMargin = (int) (scaleX * 0 - marginImageHor);
        lp.topMargin = (int) (scaleY * 0 - marginImageVer);

        // Field scales in pixels per page unit; with zero margins they equal the local scales
        // above.
        this.scaleX = (vw + marginImageHor * 2) / quaneZoInfo.pageWidth;
        this.scaleY = (vh + marginImageVer * 2) / quaneZoInfo.pageHeight;

        // 프리뷰 전체 크기 조절
        RelativeLayout fr = findViewById(R.id.reFrame);
        lp = (RelativeLayout.LayoutParams) fr.getLayoutParams();
        lp.width = (int) maxWidth;
        lp.height = (int) maxHeight;
        fr.setLayoutParams(lp);

        // 이미지 프레임 계산
        if (quaneZoInfo.frames.size() != 1) {
            for (int i = 0; i < quaneZoInfo.frames.size(); i++) {
                QuaneZoData.ImageFrame frame = quaneZoInfo.frames.get(i);
                float realWidth = frame.width;
                float realHeight = frame.height;

                // Frame positions are in page units. Example: posX 100 with this.scaleX 0.5 gives
                // a left margin of 50 px.
                float left = frame.posX * this.scaleX;
                float top = frame.posY * this.scaleY;

                ImageView iv = new ImageView(this);
                imageFrame.addView(iv);

                lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
                lp.width = (int) (realWidth * this.scaleX);
                lp.height = (int) (realHeight * this.scaleY);
                lp.leftMargin = (int) left;
                lp.topMargin = (int) top;
                // frameClickListener parses this tag back as a String holding the frame index i.
                GridLayoutUtils.setLayoutAndTag(iv, lp, i);

                // Every frame view shares one listener, which tells the frames apart only by their
                // tags.
                iv.setOnClickListener(frameClickListener);
            }
        }

        // 사진이 빠지거나 이동한 경우 예외처리
        if (cartIdx > 0) {
            // photoList now refers to the same list object as quaneZoInfo.items, so later set and
            // add calls change that list as well.
            photoList = quaneZoInfo.items;
            for (PhotoInfo photo : photoList) {
                if (!photo.isTempFile()) {
                    Dialog dialog = new OkMessageDialog(this, "편집에 사용할 이미지가 삭제되었거나 이동되었습니다.\n장바구니에 있는 인생컷을 삭제하시고 새롭게 편집해 주십시오.");
                    dialog.setOnDismissListener(new CartRedirectListener(this));
                    dialog.show();
                    break;
                }
            }
        } else {
            // For a new collage the photos come from the current bookmarks, each cropped to its
            // frame.
            buildPhotoList();
        }

        // 이미지 재생성
        new RenderPreviewTask().execute();
    }

    /**
     * Handles three request codes: 10 for an edited photo, 11 for a single replaced photo and 12
     * for a full reselection; each accepted result ends by rendering the preview again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 정상 리턴인 경우만
        if (resultCode != RESULT_OK)
            return;

        // 사진 편집
        if (requestCode == 10) {
            // The edited photo replaces the entry at selectedIndex, which must still point at the
            // frame that was sent to the editor.
            PhotoInfo photo = (PhotoInfo) intent.getSerializableExtra("key_param1");
            if (photo != null) {
                photoList.set(selectedIndex, photo);

                // 사진이 변경되었거나 선택만 변경된 경우 모두 재 생성해야 한다.
                new RenderPreviewTask().execute();
            }
        }

        // 사진 변경
        else if (requestCode == 11) {
            PhotoInfo photo = (PhotoInfo) intent.getSerializableExtra("SelFile");
            if (photo != null) {
                // 크기-회전 재계산
                photo.updateRotationAndSize();

                // 새로운 사진의 크롭 설정
                photo.computeCropRect(quaneZoInfo.frames.get(selectedIndex).width, quaneZoInfo.frames.get(selectedIndex).height);

                // 추가
                if (selectedIndex < photoList.size())
                    photoList.set(selectedIndex, photo);
                else
                    photoList.add(photo);

                // 새로운 파일이 선택된 경우 기존 화상대체
                new RenderPreviewTask().execute();
            }
        }

        // 사진 선택 결과
        else if (requestCode == 12) {
            // 결과에 오류가 있는지 체크
            if (BookmarkStore.bookmarks != null && BookmarkStore.bookmarks.size() >= quaneZoInfo.frames.size()) {
                // 사진 목록 재생성
                buildPhotoList();

                // 그리드에 반영
                new RenderPreviewTask().execute();
            }
        }
    }


    /**
     * A cart entry returns to CartActivity without a transition animation, and a new collage
     * returns to QuaneZoSelectActivity; both finish this screen.
     */
    @Override
    public void onBackPressed() {
        if (cartIdx > 0) {
            Intent intent = new Intent(this, CartActivity.class);
            startActivity(intent);

            finish();
            overridePendingTransition(0, 0);
        } else {
            Intent intent = new Intent(this, QuaneZoSelectActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Buttons are told apart by their view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;

            // 미리보기
            case R.id.btnBottomPreview:
                // 선택된 사진이 있는지 체크
                if (quaneZoInfo == null)
                    return;

                // This button opens the photo picker to replace the selected frame's photo, with
                // its result handled as request 11.
                if (quaneZoInfo.frames.size() == 1)
                    selectedIndex = 0;
                else if (selectedIndex < 0 || selectedIndex > quaneZoInfo.frames.size()) {
                    Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 최소 다이멘션 계산
                int minWidth = PageRenderer.computeScaledWidth(150, quaneZoInfo.pageWidth, quaneZoInfo.pageHeight, "5x7", quaneZoInfo.frames.get(0).width, "5x7");
                int minHeight = PageRenderer.computeScaledHeight(150, quaneZoInfo.pageWidth, quaneZoInfo.pageHeight, "5x7", quaneZoInfo.frames.get(0).height, "5x7");

                // Bookmarks are cleared so the picker starts with no selection.
                BookmarkStore.bookmarks.clear();

                // 4컷비트맵 바꾸기 기능
                Intent intent = new Intent(this, SelectMainActivity.class);
                // IMG_COUNT 1 with CHANGE_PHOTO true asks the picker for one replacement photo.
                intent.putExtra("IMG_COUNT", 1);                // 무조건 1개 (그리드내 한개짜리 지정 선택)
                intent.putExtra("CHANGE_PHOTO", true);
                intent.putExtra("MIN_WIDTH", minWidth);
                intent.putExtra("MIN_HEIGHT", minHeight);
                startActivityForResult(intent, 11);
                break;

            // Both next buttons go through proceedNext, which checks the photo count before
            // saving.
            case R.id.btnNext:
            case R.id.btnBottomNext:
                proceedNext();
                break;

            // 사진 편집하기
            case R.id.btnBottomEdit:
                // 선택된 사진이 있는지 체크
                if (quaneZoInfo == null)
                    return;

                // 1개일 때는 그냥 진행
                if (quaneZoInfo.frames.size() == 1)
                    selectedIndex = 0;
                else if (selectedIndex < 0 || selectedIndex > quaneZoInfo.frames.size()) {
                    Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A frame with no photo yet cannot be edited, so the replace flow runs instead; it
                // passes the same checks and opens the picker with request 11.
                if (selectedIndex >= photoList.size()) {
                    onClick(findViewById(R.id.btnBottomPreview));
                    return;
                }

                // 편집 인계
                intent = new Intent(this, PhotoEditActivity.class);
                // The photo goes to the editor serialized, and the edited copy comes back in the
                // result for request 10.
                intent.putExtra("key_param1", photoList.get(selectedIndex));
                startActivityForResult(intent, 10);
                break;

            // 인화 옵션 변경
            case R.id.imgChangeSetting:
                // Opens the paper and correction options; the price text is refreshed when that
                // dialog closes.
                setPrintCounterDialog();
                break;

            default:
                break;
        }
    }

    // 한장짜리 선택
    public View.OnClickListener frameClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag must be a String holding a number; anything else makes the cast or
            // Integer.parseInt throw.
            int nSelID = Integer.parseInt((String) v.getTag());

            // 전에 선택한 것과 다른 것을 선택한 경우 이전 상태 리셋
            if (nSelID != selectedIndex) {
                selectedHighlighted = false;
                selectedIndex = nSelID;
            }

            // 모든 액자들을 하나씩 돌면서 각 액자의 선택상태 설정
            for (int i = 0; i < imageFrame.getChildCount(); i++) {
                // 이것 선택
                if (i == selectedIndex) {
                    // 하이라이트가 없으면 설정
                    if (!selectedHighlighted) {
                        imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
                        selectedHighlighted = true;
                    } else {
                        imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                        selectedHighlighted = false;
                        selectedIndex = -1;
                    }
                } else
                    // 이것 선택해제
                    imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
            }
        }
    };

    /**
     * A photo count that differs from the frame count cannot be saved, so the user is sent to
     * reselect all the photos; a matching count saves straight to the cart.
     */
    public final void proceedNext() {
        // 사진 수가 프레임 수와 다르면 사진을 다시 선택하게 한다
        if (photoList.size() != quaneZoInfo.frames.size()) {
            // 인화 수정에 따른 작업 동작 못함!!!
            Dialog dialog = new ChangeImageCountDialog(this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Only a confirmed dialog clears the bookmarks and opens the picker for the
                    // full frame count as request 12, whose result rebuilds photoList.
                    if (!((ChangeImageCountDialog) dialog).cancelled) {
                        BookmarkStore.bookmarks.clear();

                        Intent intent = new Intent(QuaneZoPhotoSettingActivity.this, SelectMainActivity.class);
                        intent.putExtra("IMG_COUNT", quaneZoInfo.frames.size());
                        intent.putExtra("CHANGE_PHOTO", false);
                        startActivityForResult(intent, 12);
                    }
                }
            });
            dialog.show();
        } else {
            // 장바구니에 저장
            new SaveCartTask().execute();
        }
    }

    /**
     * Turns each bookmark into a PhotoInfo in bookmark order, and bookmark i is cropped to frame
     * i, so there must be no more bookmarks than frames. The list is cleared first, so its size
     * ends equal to the bookmark count.
     */
    public final void buildPhotoList() {
        photoList.clear();

        // 기기 사진 목록이 비었으면 다시 로드
        if (PhotoCache.items == null || PhotoCache.items.size() < 1) {
            PhotoCache.loadAlbums(this);
        }

        // 선택된 목록을 사진 정보로 변환
        for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
            BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);

            PhotoInfo photo = new PhotoInfo();
            long ts;

            // 기기내 사진
            if (bookmark.page == 0) {
                PhotoCache.PhotoItem t = PhotoCache.findItem(bookmark.bookId);

                if (t.path != null)
                    photo.path = t.path;

                // This id becomes photo.timestamp and is later saved as thumbnailId.
                ts = t.id;
            }
            // sns사진
            else {
                // sns 저장경로와 라벨로 파일 경로 생성
                EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
                // The file path is the share path for that page followed by the entry's label.
                String myPrintPath = StoragePaths.snsSharePaths[bookmark.page] + entry.label;

                if (myPrintPath != null)
                    photo.path = myPrintPath;

                ts = entry.entryId;
            }

            // 식별자 지정 후 회전/크롭 계산
            photo.timestamp = ts;
            photo.updateRotationAndSize();
            // Crop values are computed for frame i's width and height.
            photo.computeCropRect(quaneZoInfo.frames.get(i).width, quaneZoInfo.frames.get(i).height);

            photoList.add(photo);
        }
    }

    /**
     * Saves automatically when the UI is hidden, unless the stored auto-save flag is false; a
     * missing flag counts as true.
     */
    @Override
    public void onTrimMemory(int level) {
        // 자동저장 설정
        SharedPreferences sp;
        sp = getSharedPreferences("fenralix_photo", MODE_PRIVATE);

        // 자동저장 환경이 아니면 리턴 시킨다.
        if (!Boolean.valueOf(sp.getBoolean("edit_auto_save_check", true))) {
            return;
        }

        // 사진의 수가 다르면 할 수 없다.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // Auto-save needs one photo per frame, the same rule proceedNext applies.
            if (photoList.size() == quaneZoInfo.frames.size()) {
                new SaveCartTask().execute();
            } else {
                Toast.makeText(this, "사진 개수가 변경되여 저장할수 없습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * <p>
     * 장바구니 저장이 필요한 파트에서 사용되는 AsyncTask
     */
    public class SaveCartTask extends AsyncTask<Void, Void, Void> {
        public final QuaneZoPhotoSettingActivity activity = QuaneZoPhotoSettingActivity.this;
        /**
         * Created in onPreExecute and dismissed in onPostExecute, so it covers the whole save.
         */
        public LoadingDialog progressDialog = null;


        /**
         * Inserts or updates the CART_INFO row, replaces the detail row and the per-photo rows for
         * that cart index, stores the index in cartIdx, then writes a PNG thumbnail for that
         * index.
         */
        @Override
        public Void doInBackground(Void... voids) {
            // 장바구니 저장
            SQLiteOpenHelper helper = new CartStore.DbHelper(QuaneZoPhotoSettingActivity.this);
            SQLiteDatabase db = helper.getWritableDatabase();

            // 읽기 쓰기 동시성 지원과 속도향상
            db.enableWriteAheadLogging();

            // 진행에 필요한 데이터 확보
            OrderItem sess = sharedSession;
            long idx = QuaneZoPhotoSettingActivity.this.cartIdx;
            QuaneZoData quanezoInfo = QuaneZoPhotoSettingActivity.this.quaneZoInfo;
            ArrayList<PhotoInfo> photos = QuaneZoPhotoSettingActivity.this.photoList;

            // 익명 장바구니 저장
            if (idx < 1) {
                ContentValues values = new ContentValues();
                values.put("type", 19);
                values.put("count", 1);

                // The returned id keys every QUANEZO_INFO and QUANEZO_FILE row written below. If
                // the insert fails it returns -1, and that value is used as the key unchanged.
                idx = db.insert("CART_INFO", null, values);
                // The same book.sizeType value is shown as the price in updatePriceText and sent
                // as the value of the Addtocart event.
                int saleprice = quanezoInfo.book.sizeType;

                // 장바구니 추가 이벤트 로그
                Bundle b = BundleUtils.bundleOf("content_type", "product", "content_id", "P0");
                b.putString("currency", "KRW");

                AnalyticsTracker.from(QuaneZoPhotoSettingActivity.this).logger.logEvent("Addtocart", saleprice, b);

            } else {
                // 수정
                ContentValues values = new ContentValues();
                // Updating an existing entry copies status and text fields from the sanitized
                // session into CART_INFO.
                sess = PageRenderer.sanitizeSettings(QuaneZoPhotoSettingActivity.this, sess);
                values.put("upload_status", sess.uploadStatus);
                values.put("basket_no", sess.nameText);
                values.put("server_no", sess.phoneText);

                // The filter is built from the numeric index, for example "idx=5".
                String where = "idx=" + idx;
                values.put("url_path", sess.addressText);
                db.update("CART_INFO", values, where, null);
            }

            // quanezo insert
            String where = "cartidx =" + idx;

            // The existing QUANEZO_INFO row for this cart index is loaded first, so columns not
            // set below keep their stored values.
            ContentValues values = RowsAndBitmaps.clearRows(db, "QUANEZO_INFO", where, null);

            // 장바구니 업데이트, 인생컷 상세 정보 업데이트
            values.put("cartidx", idx);
            values.put("size", quanezoInfo.book.scale);
            values.put("paper", quanezoInfo.paperFlag);
            values.put("bright", quanezoInfo.borderFlag);
            values.put("saleprice", quanezoInfo.book.sizeType);
            values.put("xml", quanezoInfo.fileName);
            values.put("photocnt", quanezoInfo.frameCount);
            values.put("book_content", quanezoInfo.book.fontStyle);
            values.put("name", quanezoInfo.book.fontFace);

            where = AuthStateUtils.saveRowAndStartWhere(db, "QUANEZO_INFO", null, values, "cartidx =").append(idx).toString();
            // All file rows for this cart are removed first, so after the loop there is exactly
            // one row per photo, in photoList order.
            db.delete("QUANEZO_FILE", where, null);

            for (int i = 0; i < photos.size(); i++) {
                values = new ContentValues();
                values.put("cartidx", idx);
                values.put("filepath", photos.get(i).path);
                values.put("thumbnailId", photos.get(i).timestamp);
                values.put("isedit", photos.get(i).flipped);
                values.put("rotation", photos.get(i).rotation);
                // Column names differ from the fields: imageleft holds scaleX, imageright holds
                // scaleY, imagetop holds offsetX and imagebottom holds offsetY, and any reader
                // must use the same mapping.
                values.put("imageleft", photos.get(i).scaleX);
                values.put("imageright", photos.get(i).scaleY);
                values.put("imagetop", photos.get(i).offsetX);
                values.put("imagebottom", photos.get(i).offsetY);
                values.put("cropleft", photos.get(i).cropLeft);
                values.put("cropright", photos.get(i).cropRight);
                values.put("croptop", photos.get(i).cropTop);
                values.put("cropbottom", photos.get(i).cropBottom);

                // The nine matrix values are saved as separate columns, so each photo's matrix
                // needs at least nine elements.
                values.put("matrixvalue0", photos.get(i).matrix[0]);
                values.put("matrixvalue1", photos.get(i).matrix[1]);
                values.put("matrixvalue2", photos.get(i).matrix[2]);
                values.put("matrixvalue3", photos.get(i).matrix[3]);
                values.put("matrixvalue4", photos.get(i).matrix[4]);
                values.put("matrixvalue5", photos.get(i).matrix[5]);
                values.put("matrixvalue6", photos.get(i).matrix[6]);
                values.put("matrixvalue7", photos.get(i).matrix[7]);
                values.put("matrixvalue8", photos.get(i).matrix[8]);

                db.insert("QUANEZO_FILE", null, values);
            }

            // 장바구니 id
            QuaneZoPhotoSettingActivity.this.cartIdx = idx;
            // The database work is finished before the slower bitmap rendering starts.
            helper.close();

            // 화상 빌드하기
            try {
                // The thumbnail is rendered with factor 1.0, where the preview uses 2.0.
                Bitmap bitmap = PageRenderer.renderQuaneZoBitmap(quaneZoInfo, photoList, 1.0f);

                int maxDim = Math.max(bitmap.getWidth(), bitmap.getHeight());
                // A bitmap whose longer side is over 800, such as 1600 x 1200, is passed to
                // resizeBitmap with 800.
                if (maxDim > 800) {
                    bitmap = AppUtils.resizeBitmap(bitmap, 800);
                }

                // The file name comes from the cartIdx just stored, so the PNG belongs to the
                // saved entry.
                String outFile = PageRenderer.makeQuanezoFileName(cartIdx);
                File file = new File(outFile);
                FileOutputStream fos = new FileOutputStream(file);

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * A non-cancelable loading dialog blocks input while the save runs; any dialog left from
         * before is dismissed first.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null)
                progressDialog.dismiss();

            progressDialog = new LoadingDialog(QuaneZoPhotoSettingActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onPostExecute(Void a) {
            super.onPostExecute(a);

            progressDialog.dismiss();
            progressDialog = null;

            // The success dialog shows unless cancel was called on this task; its dismissal is
            // handled by PhotoSettingDismissListener, which receives this task.
            if (!isCancelled()) {
                Dialog dialog = new CartSavedDialog(QuaneZoPhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
                dialog.show();
                dialog.setOnDismissListener(new PhotoSettingDismissListener(this));
            }
        }
    }

    /**
     * <p>
     * Preview 이미지를 렌더할 때 사용되는 AsyncTask
     */
    public class RenderPreviewTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null if rendering fails, in which case the view keeps its previous image.
         */
        public Bitmap previewBitmap = null;


        @Override
        public Void doInBackground(Void... params) {
            // 비트맵 사전 렌더링
            try {
                // Reads quaneZoInfo and photoList straight from the activity and renders with
                // factor 2.0.
                previewBitmap = PageRenderer.renderQuaneZoBitmap(quaneZoInfo, photoList, 2.0f);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The waiting dialog is inherited and may be null, in which case no indicator shows.
            WaitingDialog waiting = QuaneZoPhotoSettingActivity.this.photoLoader;
            if (waiting != null)
                waiting.show();
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);

            WaitingDialog waiting = QuaneZoPhotoSettingActivity.this.photoLoader;
            if (waiting != null)
                waiting.dismiss();

            // 화면에 반영
            if (previewBitmap != null && !previewBitmap.isRecycled())
                previewView.setImageBitmap(previewBitmap);
        }
    }

    /**
     * <p>
     * 유광/무광, 보정 여부를 선택하는 다이얼로그를 띄우고, 선택 결과를 반영해 가격 표시를 갱신한다.
     */
    private void setPrintCounterDialog() {
        // The dialog starts from the current options; note that the correction flag is passed
        // before the paper flag, each as true when its field is above 0.
        PhotoPrintOptionDialog optionDialog = new PhotoPrintOptionDialog(this, brightFix > 0 ? true : false, glossType > 0 ? true : false);
        optionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PhotoPrintOptionDialog dlg = (PhotoPrintOptionDialog) dialog;
                // The choice is written both to the screen fields and to quaneZoInfo, because the
                // save reads paperFlag and borderFlag from quaneZoInfo.
                if (dlg.upperPaper) {
                    glossType = 1;
                    quaneZoInfo.paperFlag = 1;
                } else {
                    glossType = 0;
                    quaneZoInfo.paperFlag = 0;
                }
                if (dlg.brightOn) {
                    brightFix = 1;
                    quaneZoInfo.borderFlag = 1;
                } else {
                    brightFix = 0;
                    quaneZoInfo.borderFlag = 0;
                }

                // The label is rebuilt from the new field values; the price itself does not depend
                // on them.
                updatePriceText();
            }
        });
        optionDialog.show();
    }

    /**
     * <p>
     * 상품명과 가격 Text를 설정 한다.
     */
    public final void updatePriceText() {
        String strProductName = "";
        // glossType 1 gives the glossy label and any other value the matte one; brightFix is read
        // the same way, so the label reads, for example, "유광 / 보정".
        if (glossType == 1) {
            strProductName += "유광";
        } else {
            strProductName += "무광";
        }
        strProductName += " / ";
        if (brightFix == 1) {
            strProductName += "보정";
        } else {
            strProductName += "보정안함";
        }

        // Called with the product name view, the label and the pattern "#,##0"; the DecimalFormat
        // it returns formats the price below.
        DecimalFormat df = TextFormatter.showWithFormat(findViewById(R.id.tvProductName), strProductName, "#,##0");

        // The price always comes from book.sizeType, with grouping, for example 12000 becomes
        // "12,000원". Changing the options does not change the price.
        String szDisplay = df.format(quaneZoInfo.book.sizeType);
        szDisplay = szDisplay + "원";

        ((TextView) findViewById(R.id.tvPrice)).setText(szDisplay);
        ((TextView) findViewById(R.id.tvPrice)).setTextColor(getResources().getColor(R.color.detail_top_color));
    }
}
