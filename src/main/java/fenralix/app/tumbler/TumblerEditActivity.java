/*
 * Shows a tumbler design preview, lets the user fill each photo frame by picking or editing
 * photos, and saves the result as a cart entry in a local SQLite database plus rendered image
 * files. onCreate reads the TumblerBook and cart index from the intent, sizes the preview area to
 * the design's aspect ratio, adds one tappable ImageView per frame when there is more than one
 * frame, and seeds editItems from the tumbler's visibleFrame list. Frame taps set selectedIndex,
 * which the photo-select and photo-edit flows read again when their results come back in
 * onActivityResult, and every change re-renders the preview on a background task. Saving requires
 * editItems to hold one photo per frame and runs SaveTask, which writes CART_INFO, TUMBLER_INFO
 * and TUMBLER_FILE rows and then two rendered images named by the cart index.
 */
package fenralix.app.tumbler;

import util.GridLayoutUtils;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.printsquare.PriceFormatter;

import app.print.PhotoInfo;

import bundle.BundleUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import listener.SaveDismissListener;

import app.model.BookmarkStore;
import app.model.OrderItem;
import app.model.TumblerBook;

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

import app.cart.CartStore;

import app.upload.CartMoveConfirmDialog;
import app.upload.ChangeImageCountDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.WaitingDialog;

/**
 * 텀블러 도안 편집/미리보기 화면
 */
public class TumblerEditActivity extends FenralixBaseActivity implements View.OnClickListener {

    /**
     * Design being edited, read from the "tumbler" intent extra; its frames give positions and
     * sizes in design units, and its settings supply the product name, the price and most of the
     * saved columns.
     */
    public TumblerBook tumbler;

    // 편집된 사진 정보 리스트
    public ArrayList<PhotoInfo> editItems = new ArrayList<>();

    /**
     * Row id of the CART_INFO entry; 0 means no row yet, in which case SaveTask inserts one and
     * writes the generated id back here.
     */
    public long cartIdx = 0;
    public ImageView photoView;
    public RelativeLayout frameLayout;
    public WaitingDialog loadingDialog;
    /**
     * Pixels per design unit, set in onCreate; because the fitted area keeps the design's aspect
     * ratio, the two values come out equal apart from float rounding.
     */
    public float scaleX = 1, scaleY = 1;
    /**
     * Index of the selected frame, or -1 when none; photoClickListener sets and clears it, and
     * openPhotoSelect and the edit button force it to 0 for single-frame designs.
     */
    public int selectedIndex = -1;
    /**
     * True while the frame at selectedIndex shows the highlighted border; a second tap on that
     * same frame clears both the highlight and the selection.
     */
    public boolean selectedToggled = false;

	/**
	 * Static cart entry that SaveTask reads when fromCart is set and an existing cart row is
	 * updated; this class only reads it and never assigns it.
	 */
	public static OrderItem currentCart = null;
	/**
	 * Set from the "From_Cart" extra; it decides where Back navigates and which branch SaveTask
	 * uses to fill an existing CART_INFO row.
	 */
	public boolean fromCart = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tumbler_edit);


        fromCart = (getIntent().getBooleanExtra("From_Cart", false));
		cartIdx = getIntent().getLongExtra("key_param1", 0);      //장바구니 idx
        tumbler = (TumblerBook) getIntent().getSerializableExtra("tumbler");

        // Without a design nothing can be laid out, so the screen shows a message and navigates
        // back before any view is looked up.
        if (tumbler == null) {
            Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        }

        if (loadingDialog == null) {
            loadingDialog = new WaitingDialog(this);
        }

        photoView = findViewById(R.id.ivPhoto);
        frameLayout = findViewById(R.id.reImageFrame);

        // 버튼 핸들러 지정
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnBottomPreview).setOnClickListener(this);
        findViewById(R.id.btnBottomEdit).setOnClickListener(this);
        findViewById(R.id.btnBottomNext).setOnClickListener(this);

        // 상품명, 가격 표시
        String paperName = "";
        // Finds the display name by matching the design's thumbnail value against the parallel
        // velroViaSizes and velroViaTypes arrays; with no match the name part stays empty and only
        // " / " plus the font face is shown.
        for (int i = 0; i < StoragePaths.velroViaSizes.length; i++) {
            if (StoragePaths.velroViaSizes[i].equals(tumbler.settings.thumbnail)) {
                paperName = StoragePaths.velroViaTypes[i];
                break;
            }
        }
        ((TextView) findViewById(R.id.tvProductName)).setText(paperName + " / " + tumbler.settings.fontFace);
        ((TextView) findViewById(R.id.tvProductName)).setTextColor(getResources().getColor(R.color.black));

        // settings.sizeType is used as the price here; SaveTask stores the same value as saleprice
        // and logs it as the cart event value.
        DecimalFormat fomatter = new DecimalFormat("#,##0");
        ((TextView) findViewById(R.id.tvPrice)).setText(PriceFormatter.format(fomatter, tumbler.settings.sizeType, new StringBuilder(), "원"));

        // 이미지뷰(뷰포인트 풀크기) 크기 설정
        float width = AppUtils.getScreenWidth(this) - AppUtils.dipToPx(this, 30);
        // Available height is the screen minus the status bar, 171dp (60+110+1) reserved for the
        // other views and 15dp of padding above and below; the width keeps a 30dp horizontal
        // margin.
        float height = AppUtils.getScreenHeight(this) - AppUtils.getStatusBarHeight(this) - AppUtils.dipToPx(this, 60 + 110 + 1) - AppUtils.dipToPx(this, 15 * 2);
        float designW = tumbler.pageWidth;
        float designH = tumbler.pageHeight;
        // 편집뷰의 크기를 계산한다
        if (height / width > designH / designW) {
            // The area is proportionally taller than the design, so the full width is kept and the
            // height shrinks to match: a 1000x2000 px area with a 2000x1000 design gives
            // height/width 2 > 0.5, so height becomes 1000 * 0.5 = 500.
            height = width * (designH / designW);         // 남는 높이
        } else {
            // Otherwise height is the limit and the width shrinks: a 1000x800 px area with a
            // 1000x1000 design gives 0.8, not above 1, so width becomes 800 / 1 = 800.
            width = height / (designH / designW);        // 남는 폭
        }
        // 비율 계산
        scaleX = width / designW;
        scaleY = height / designH;
        // 크기 적용
        RelativeLayout.LayoutParams margin = (RelativeLayout.LayoutParams) findViewById(R.id.reFrame).getLayoutParams();
        // The outer frame gets the fitted size truncated to whole pixels.
        margin.width = (int) width;
        margin.height = (int) height;
        findViewById(R.id.reFrame).setLayoutParams(margin);

        // 프레임 추가
        if (tumbler.frames.size() != 1) {
            // Frame views are built only for multi-frame designs; each is added in frame order,
            // and photoClickListener compares child positions in frameLayout with the frame index
            // it reads from the tag.
            for (int i = 0; i < tumbler.frames.size(); i++) {
                TumblerBook.TumblerFrame item = tumbler.frames.get(i);
                float frameW = item.width;
                float frameH = item.height;
                float x = item.posX * scaleX;
                float y = item.posY * scaleY;

                ImageView iv = new ImageView(this);
                frameLayout.addView(iv);

                // The cast works only after addView, which gives the new view default
                // RelativeLayout.LayoutParams; before being added, getLayoutParams would return
                // null.
                margin = (RelativeLayout.LayoutParams) iv.getLayoutParams();
                margin.width = (int) (frameW * scaleX);
                margin.height = (int) (frameH * scaleY);
                margin.leftMargin = (int) x;
                margin.topMargin = (int) y;
                // 레이아웃 적용 및 프레임 인덱스 태그 지정
                GridLayoutUtils.setLayoutAndTag(iv, margin, i);

                // 클릭 리스너 지정
                iv.setOnClickListener(photoClickListener);

                // 회전값 설정
                if (item.angle != 0) {
                    // Rotation is in degrees about the view's centre and is applied after the box
                    // has been sized and placed.
                    iv.setRotation(item.angle);
                }
            }
        }

        // A positive cart index means the design was reopened from the cart: the stored
        // visibleFrame list is used as it is, without recomputing rotation, size or crop.
        if (cartIdx > 0) {
            // 장바구니에서 들어온 경우
            editItems = tumbler.visibleFrame;
            for (PhotoInfo info : editItems) {
                // The loop stops at the first photo that fails isTempFile, so at most one warning
                // dialog is shown; the preview render below still starts.
                if (!info.isTempFile()) {
                    // 외부 연결 이미지 file이 존재하지 않는 경우
                    OkMessageDialog dialog = new OkMessageDialog(this, "편집에 사용할 이미지가 삭제되었거나 이동되었습니다.\n" + "장바구니에 있는 텀블러를 삭제하시고 새롭게 편집해 주십시오.");
                    dialog.setOnDismissListener(new SaveDismissListener(this));
                    dialog.show();

                    break;
                }
            }

        } else {
			// 신규 제작인 경우
			editItems.clear();

			// 사진 캐쉬 데이터가 소실된 경우
			if (PhotoCache.items == null || PhotoCache.items.size() < 1) {
				// The album cache is reloaded when it is missing or empty, before preset photos
				// are applied.
				PhotoCache.loadAlbums(this);
			}

			// 미리 지정된 이미지를 적용한다
			for (int i = 0; i < tumbler.visibleFrame.size(); i++) {
				// Preset photos are matched to frames by position, so frames.get(i) needs
				// visibleFrame to be no longer than frames; each photo has its rotation and size
				// refreshed and then gets a crop rect fitted to its frame's width and height.
				PhotoInfo pending = tumbler.visibleFrame.get(i);
				pending.updateRotationAndSize();
				// editRegion 계산
				pending.computeCropRect(tumbler.frames.get(i).width, tumbler.frames.get(i).height);
				editItems.add(pending);
			}
		}

			// 미리보기 생성
			new PreviewRenderTask().execute();
		}

	/**
	 * 이미지 선택. 한 장 이상인 경우 항상 사진을 지정해야 한다.
	 */
	public final void openPhotoSelect() {
		// With no design nothing happens. A single-frame design always targets frame 0; otherwise
		// a frame must be tapped first, and a negative selectedIndex shows a prompt instead of
		// opening the picker.
		if (tumbler == null) {
			return;
		}
		if (tumbler.frames.size() == 1) {
			selectedIndex = 0;
		} else if (selectedIndex < 0 || selectedIndex > tumbler.frames.size()) {
			Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
			return;
		}

		// 가장 큰 프레임에 맞는 크기 계산한다
		float maxW = 0;
		float maxH = 0;
		// The requested minimum photo size is 2.1 times the largest frame width and height, each
		// taken separately across frames, then passed to roundToTen: frames of 400x300 and 350x500
		// give 840 and 1050 before rounding.
		for (int i = 0; i < tumbler.frames.size(); i++) {

			if (tumbler.frames.get(i).width > maxW) {
				maxW = tumbler.frames.get(i).width;
			}
			if (tumbler.frames.get(i).height > maxH) {
				maxH = tumbler.frames.get(i).height;
			}
		}

		// 기존 선택 이력을 제거
		BookmarkStore.bookmarks.clear();

		// 사진 선택으로 이동
		Intent intent = new Intent(this, SelectMainActivity.class);
		// Asks for exactly one replacement photo; the result returns to onActivityResult under
		// request code 11.
		intent.putExtra("IMG_COUNT", 1);
		intent.putExtra("CHANGE_PHOTO", true);
		intent.putExtra("MIN_WIDTH", AppUtils.roundToTen((int) (maxW * 2.1)));
		intent.putExtra("MIN_HEIGHT", AppUtils.roundToTen((int) (maxH * 2.1)));
		this.startActivityForResult(intent, 11);
	}


    @Override
    public void onActivityResult(int reqeustCode, int resultCode, Intent data) {

        super.onActivityResult(reqeustCode, resultCode, data);

        // A cancelled or failed return leaves editItems and the preview unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (reqeustCode) {

            // The picked photo arrives in the "SelFile" extra and is fitted to the size of the
            // frame at selectedIndex, so that index must be unchanged since openPhotoSelect ran.
            case 11:    // 사진 선택창으로부터 복귀
                // 회전과 사진 크기 설정
                PhotoInfo sel = (PhotoInfo) data.getSerializableExtra("SelFile");
                if (sel != null) {
                    sel.updateRotationAndSize();
                    sel.computeCropRect(tumbler.frames.get(selectedIndex).width, tumbler.frames.get(selectedIndex).height);
                    // set replaces the photo in place when editItems already has an entry at
                    // selectedIndex; otherwise the photo is appended to the list.
                    if (selectedIndex < editItems.size()) {
                        editItems.set(selectedIndex, sel);
                    } else {
                        // Appending puts the photo at the end of the list, so it lands at
                        // selectedIndex only when that index equals the current list size.
                        editItems.add(sel);
                    }
                    // 미리보기 생성
                    new PreviewRenderTask().execute();
                }
                break;

            case 10:    // 사진 편집으로부터 복귀
                // Edited photos come back in the "key_param1" extra and replace the entry at
                // selectedIndex; set needs that index to already exist in editItems.
                PhotoInfo edit = (PhotoInfo) data.getSerializableExtra("key_param1");
                if (edit != null) {
                    // 설정값 적용
                    editItems.set(selectedIndex, edit);

                    // 미리보기 생성
                    new PreviewRenderTask().execute();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
		switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;

            // 장바구니에 넣고 이전 메뉴로 이동
            case R.id.btnNext:
            // Both next buttons run the same save path.
            case R.id.btnBottomNext:
                saveEdits();
                break;

            // This bottom button opens the photo picker for the selected frame.
            case R.id.btnBottomPreview:
                openPhotoSelect();
                break;

            case R.id.btnBottomEdit: {
                if (tumbler == null) {
                    return;
                }
                // Same selection rule as openPhotoSelect: frame 0 for a single-frame design,
                // otherwise a prior tap is required.
                if (tumbler.frames.size() == 1) {
                    selectedIndex = 0;
                } else if (selectedIndex < 0 || selectedIndex > tumbler.frames.size()) {
                    Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent(this, PhotoEditActivity.class);
                // A frame that has no photo yet sends null to the editor; the edited photo comes
                // back under request code 10.
                intent.putExtra("key_param1", selectedIndex < editItems.size() ? editItems.get(selectedIndex) : null);
                this.startActivityForResult(intent, 10);
            }
            break;
        }
    }

    /**
     * 변경사항 저장
     */
    public final void saveEdits() {
        // Saving needs exactly one photo per frame. On a mismatch a dialog is shown, and unless
        // the user cancelled it the picker opens for the current selection, which still goes
        // through openPhotoSelect's selection check.
        if (editItems.size() == tumbler.frames.size()) {

            // 편집 정보 저장 및 미리보기 저장
            new SaveTask().execute();

        } else {
            // 이미지 수가 맞지 않는 경우
            ChangeImageCountDialog dialog = new ChangeImageCountDialog(this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (!((ChangeImageCountDialog) d).cancelled) {

                        // 사진 선택창으로 이동
                        openPhotoSelect();
                    }
                }
            });
            dialog.show();
        }
        
    }

    /**
     * 프레임 선택/해제
     */
    public View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 선택된 영역만 표시
            int count = frameLayout.getChildCount();
            // The tag must be a String holding the frame index; parseInt turns it back into that
            // index.
            int tag = Integer.parseInt((String) v.getTag());

            // Tapping a different frame resets the toggle so the loop below highlights it; tapping
            // the same frame again leaves the toggle set so the loop clears it.
            if (tag != selectedIndex) {
                selectedToggled = false;
                selectedIndex = tag;
            }

            // The tapped frame switches between border_red_select_h and border_red_select, and
            // every other frame is reset to border_red_select. Example: tapping frame 2 sets
            // selectedIndex 2 and highlights it; tapping it again draws it plain and sets
            // selectedIndex to -1.
            for (int i = 0; i < count; i++) {
                if (i == selectedIndex) {
                    if (selectedToggled) {
                        frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                        selectedToggled = false;
                        selectedIndex = -1;
                    } else {
                        frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
                        selectedToggled = true;
                    }
                } else {
                    frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                }
            }
        }
    };

    /**
     * 이 화면 보기의 기본 액션은 그전 화면으로 가기이다 -> Android OS에서 back 버튼을 누를 때 처리
     */
    @Override
    public void onBackPressed() {
        // Goes to the cart when the screen was opened from it, otherwise to design selection; in
        // both cases this activity finishes, and only the cart route turns off the transition
        // animation.
        if (fromCart) {
			startActivity(new Intent(this, CartActivity.class));
			finish();
			overridePendingTransition(0, 0);
		} else {
			startActivity(new Intent(this, TumblerDesignSelectActivity.class));
			finish();
		}
	}

    /**
     * 화면이 숨겨져 메모리 회수 요청을 받은 경우 자동 저장
     */
    @Override
    public void onTrimMemory(int level) {
        // Runs only when the UI has been hidden. The "edit_auto_save_check" preference defaults to
        // true, so an auto-save happens unless it was turned off; if photos are missing, saveEdits
        // shows the count dialog instead.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // 장바구니 상태 백업
            SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            Boolean autosave = pref.getBoolean("edit_auto_save_check", true);
            if (autosave)
            // 진행 상태를 저장
            {
                saveEdits();
            }
        }
    }

    /**
     * 미리보기 렌더링용 백그라운드 작업
     */
    public class PreviewRenderTask extends AsyncTask<Void, Void, Void> {

        // 렌더링된 그림
        public Bitmap previewBitmap = null;

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before rendering; the shared waiting dialog shown here is
            // dismissed in onPostExecute.
            super.onPreExecute();

            // 대기창 표시
            if (loadingDialog != null) loadingDialog.show();
        }

        @Override
        public Void doInBackground(Void... arg0) {

            // Renders from the activity's tumbler and editItems on a worker thread; exceptions and
            // OutOfMemoryError are both caught, so a failed render only leaves previewBitmap null.
            try {
				// 고해상도 미리보기 생성
				previewBitmap = PageRenderer.renderFrameBitmap(tumbler, editItems);
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // 대기창 닫기
            if (loadingDialog != null) loadingDialog.dismiss();

            // 미리보기 화면 적용
            if (previewBitmap != null && !previewBitmap.isRecycled()) {
                // The image view is updated only with a usable bitmap, so after a failed render
                // the previous preview stays on screen.
                photoView.setImageBitmap(previewBitmap);
            }
        }
    }

    /**
     * Writes the edit to the cart database and renders the output images off the UI thread, then
     * offers to move to the cart. A non-cancellable LoadingDialog stays up while it runs.
     */
    public class SaveTask extends AsyncTask<Void, Void, Void> {
        public final TumblerEditActivity outer = TumblerEditActivity.this;

        public LoadingDialog progressDialog = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Any dialog this task object already holds is dismissed before a new one is created.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new LoadingDialog(TumblerEditActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... arg0) {

            String where = "";

            ContentValues value = null;
            // Opens the cart database for writing and turns on write-ahead logging before the
            // inserts and updates below.
            CartStore.DbHelper databases = new CartStore.DbHelper(TumblerEditActivity.this);
			SQLiteDatabase db = databases.getWritableDatabase();
            db.enableWriteAheadLogging();
			// 편집된 사진에 대해서 cart 아이템을 갱신한다


			if (fromCart) {
				// Cart branch: a new row is inserted when no index exists; an existing row takes
				// its upload fields from currentCart after sanitizeSettings.
				long cartIdx = TumblerEditActivity.this.cartIdx;
		        OrderItem cart = TumblerEditActivity.currentCart;

				TumblerBook tumbler = TumblerEditActivity.this.tumbler;
				ArrayList<PhotoInfo> items01 = TumblerEditActivity.this.editItems;

				// 기존 장바구니에서 넘어온 경우 -> cartIdx, cart 넘어옴!!
				if (cartIdx < 1) {

					// 장바구니에 담겨 있는 것이 없어서 DB를 새로 만들어야 하는 경우
					// 첫번 째은 CART_INFO DB table에 row를 삽입한다

					//CART_INFO DB 초기 정보 입력
					value = new ContentValues();
					value.put("count", 1);
					value.put("type", 22);

					// insert returns the new row id, which becomes the cartidx of every TUMBLER
					// row written below; SQLiteDatabase returns -1 when the insert fails.
					cartIdx = db.insert("CART_INFO", null, value);

					// 장바구니 추가 로깅
					int price = tumbler.settings.sizeType;
					// The cart event logs sizeType as its value, KRW as the currency and a content
					// id built as "P" + 0.
					Bundle param = BundleUtils.bundleOf("content_type", "product", "content_id", "P" + 0);
					param.putString("currency", "KRW");

					AnalyticsTracker.getInstance(TumblerEditActivity.this).logger
							.logEvent("Addtocart", price, param);
				} else {
					// 기존 장바구니 항목의 경우. DB를 업데이트 한다
					value = new ContentValues();
					// The cart entry is passed through sanitizeSettings, and the object it returns
					// supplies the four CART_INFO columns.
					cart = PageRenderer.sanitizeSettings(TumblerEditActivity.this, cart);
					// upload_status, basket_no, server_no, url_path 업데이트
					value.put("upload_status", cart.extraFlagK0);
					value.put("basket_no", cart.nameText);
					value.put("server_no", cart.phoneText);
					value.put("url_path", cart.addressText);
					where = "idx=" + cartIdx;
					// The where clause is built from the numeric index, so update changes only the
					// row with that idx.
					db.update("CART_INFO", value, where, null);
				}

				// 기존 TUMBLER_INFO 정보를 삭제한 후 새로 삽입한다
				where = "cartidx =" + cartIdx;
				// Detail rows are replaced rather than updated: every TUMBLER_INFO row for this
				// cartidx is deleted and one fresh row is inserted, so repeated saves keep one row
				// per cart entry.
				db.delete("TUMBLER_INFO", where, null);
				ContentValues tumblerValue = new ContentValues();
				tumblerValue.put("cartidx", cartIdx);
				tumblerValue.put("size", tumbler.settings.thumbnail);
				tumblerValue.put("category_code", tumbler.settings.version);
				tumblerValue.put("option", tumbler.currentIndex);
				tumblerValue.put("paper", tumbler.paperType);
				tumblerValue.put("name", tumbler.settings.fontFace);
				tumblerValue.put("saleprice", tumbler.settings.sizeType);
				tumblerValue.put("xml", tumbler.xmlPath);
				tumblerValue.put("photocnt", tumbler.frameCount);
				tumblerValue.put("book_content", tumbler.settings.fontStyle);
				db.insert("TUMBLER_INFO", null, tumblerValue);
				//기존의 texture 정보를 삭제
				where = "cartidx =" + cartIdx;
				// TUMBLER_FILE is cleared the same way and then gets one row per editItems entry,
				// in list order.
				db.delete("TUMBLER_FILE", where, null);
				//select 된 texture 파일을 참조하여 DB 저장
				// 선택된 값 넣기
				for (int i = 0; i < items01.size(); i++) {

					value = new ContentValues();
					value.put("cartidx", cartIdx);
					value.put("thumbnailId", items01.get(i).timestamp);
					value.put("filepath", items01.get(i).path);
					value.put("rotation", items01.get(i).rotation);

					// Column names differ from the fields they hold: imageleft and imageright
					// store scaleX and scaleY, imagetop and imagebottom store offsetX and offsetY,
					// and code reading the rows must map them back the same way.
					value.put("imageleft", items01.get(i).scaleX);
					value.put("imageright", items01.get(i).scaleY);

					value.put("imagetop", items01.get(i).offsetX);
					value.put("imagebottom", items01.get(i).offsetY);

					value.put("cropleft", items01.get(i).cropLeft);
					value.put("cropright", items01.get(i).cropRight);
					value.put("croptop", items01.get(i).cropTop);
					value.put("cropbottom", items01.get(i).cropBottom);

					// 이미지 transform 백업값 추가
					value.put("matrixvalue0", items01.get(i).matrix[0]);
					value.put("matrixvalue1", items01.get(i).matrix[1]);
					value.put("matrixvalue2", items01.get(i).matrix[2]);
					value.put("matrixvalue3", items01.get(i).matrix[3]);
					value.put("matrixvalue4", items01.get(i).matrix[4]);
					value.put("matrixvalue5", items01.get(i).matrix[5]);
					value.put("matrixvalue6", items01.get(i).matrix[6]);
					value.put("matrixvalue7", items01.get(i).matrix[7]);
					value.put("matrixvalue8", items01.get(i).matrix[8]);

					// isedit stores the flipped flag; the matrix columns above need at least nine
					// matrix entries per photo.
					value.put("isedit", items01.get(i).flipped);
					db.insert("TUMBLER_FILE", null, value);

				}

				// 마지막으로 업데이트 된 cartIdx를 복사(신규 등록시 새로운 값으로 업데이트 됨)
				TumblerEditActivity.this.cartIdx = cartIdx;
			} else {
				// Non-cart branch: an existing row has upload_status reset to 0 and basket_no,
				// server_no and url_path set to empty strings; the rest mirrors the cart branch.
				long cartIdx = TumblerEditActivity.this.cartIdx;

				TumblerBook tumbler = TumblerEditActivity.this.tumbler;
				ArrayList<PhotoInfo> items02 = TumblerEditActivity.this.editItems;

				if (cartIdx < 1) {

					// 장바구니에 담겨 있는 것이 없어서 DB를 새로 만들어야 하는 경우
					// 첫번 째은 CART_INFO DB table에 row를 삽입한다

					//CART_INFO DB 초기 정보 입력
					value = new ContentValues();
					value.put("count", 1);
					value.put("type", 22);

					cartIdx = db.insert("CART_INFO", null, value);
					// 장바구니 추가 로깅
					int price = tumbler.settings.sizeType;
					Bundle param = BundleUtils.bundleOf("content_type", "product", "content_id", "P" + 0);
					param.putString("currency", "KRW");

					AnalyticsTracker.getInstance(TumblerEditActivity.this).logger
							.logEvent("Addtocart", price, param);

				} else {
					// 기존 장바구니 idx 를 넘겨 받았을때 (상태값은 0으로 초기화)
					// 기존 장바구니 항목의 경우. DB를 업데이트 한다
					value = new ContentValues();
					// upload_status, basket_no, server_no, url_path 업데이트
					value.put("upload_status", 0);
					value.put("basket_no", "");
					value.put("server_no", "");
					value.put("url_path", "");
					where = "idx=" + cartIdx;
					db.update("CART_INFO", value, where, null);

				}
				// 기존 TUMBLER_INFO 정보를 삭제한 후 새로 삽입한다
				where = "cartidx =" + cartIdx;
				db.delete("TUMBLER_INFO", where, null);
				ContentValues tumblerValue = new ContentValues();
				tumblerValue.put("cartidx", cartIdx);
				tumblerValue.put("size", tumbler.settings.thumbnail);
				tumblerValue.put("category_code", tumbler.settings.version);
				tumblerValue.put("option", tumbler.currentIndex);
				tumblerValue.put("paper", tumbler.paperType);
				tumblerValue.put("name", tumbler.settings.fontFace);
				tumblerValue.put("saleprice", tumbler.settings.sizeType);
				tumblerValue.put("xml", tumbler.xmlPath);
				tumblerValue.put("photocnt", tumbler.frameCount);
				tumblerValue.put("book_content", tumbler.settings.fontStyle);
				db.insert("TUMBLER_INFO", null, tumblerValue);
				//기존의 texture 정보를 삭제
				where = "cartidx =" + cartIdx;
				db.delete("TUMBLER_FILE", where, null);
				//select 된 texture 파일을 참조하여 DB 저장
				// 선택된 값 넣기
				for (int i = 0; i < items02.size(); i++) {

					value = new ContentValues();
					value.put("cartidx", cartIdx);
					value.put("thumbnailId", items02.get(i).timestamp);
					value.put("filepath", items02.get(i).path);
					value.put("rotation", items02.get(i).rotation);

					value.put("imageleft", items02.get(i).scaleX);
					value.put("imageright", items02.get(i).scaleY);

					value.put("imagetop", items02.get(i).offsetX);
					value.put("imagebottom", items02.get(i).offsetY);

					value.put("cropleft", items02.get(i).cropLeft);
					value.put("cropright", items02.get(i).cropRight);
					value.put("croptop", items02.get(i).cropTop);
					value.put("cropbottom", items02.get(i).cropBottom);

					// 이미지 transform 백업값 추가
					value.put("matrixvalue0", items02.get(i).matrix[0]);
					value.put("matrixvalue1", items02.get(i).matrix[1]);
					value.put("matrixvalue2", items02.get(i).matrix[2]);
					value.put("matrixvalue3", items02.get(i).matrix[3]);
					value.put("matrixvalue4", items02.get(i).matrix[4]);
					value.put("matrixvalue5", items02.get(i).matrix[5]);
					value.put("matrixvalue6", items02.get(i).matrix[6]);
					value.put("matrixvalue7", items02.get(i).matrix[7]);
					value.put("matrixvalue8", items02.get(i).matrix[8]);

					value.put("isedit", items02.get(i).flipped);
					db.insert("TUMBLER_FILE", null, value);
				}
				// 마지막으로 업데이트 된 cartIdx를 복사(신규 등록시 새로운 값으로 업데이트 됨)
				TumblerEditActivity.this.cartIdx = cartIdx;
			}
			// The database is closed before the slower image rendering starts.
			databases.close();

            try {
                // 고해상도 미리보기 생성
                Bitmap bmp = PageRenderer.renderFrameBitmap(tumbler, editItems);

                // The first image is rendered, masked for the tumbler size, capped at 800 px on
                // its longer side through resizeBitmap, and written as PNG.
                bmp = PageRenderer.applyTumblerMask(TumblerEditActivity.this, bmp, tumbler.settings.thumbnail);

                // 파일로 저장
                String imgPath = PageRenderer.tumblerFileName(cartIdx);
                if (Math.max(bmp.getWidth(), bmp.getHeight()) > 800) {
                    bmp = AppUtils.resizeBitmap(bmp, 800);
                }

                File fileCacheItem = new File(imgPath);
                FileOutputStream out = null;
                out = new FileOutputStream(fileCacheItem);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();

                // 편집기 Preview 파일 저장
				bmp = PageRenderer.renderFrameBitmap(tumbler, editItems);
				// A second, unmasked render at full size goes into a folder named by the cart
				// index under uploadTempPath as 01_preview.jpg, written with PNG compression.
				String previewFile = StoragePaths.uploadTempPath + String.valueOf(cartIdx);

                PageRenderer.ensureDirectory(previewFile);
                File previewFile0 = new File(previewFile + "/01_preview.jpg");
                out = new FileOutputStream(previewFile0);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();

            } catch (Exception ex) {
                // Rendering and file errors are only logged; the database rows written above
                // remain and the confirmation dialog still appears.
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // 대기창 닫기 및 대기창 해제
            progressDialog.dismiss();
            // The field is cleared after dismissal so this task no longer holds the finished
            // dialog.
            progressDialog = null;

            // The confirmation is shown only when the task was not cancelled, and
            // CartRedirectListener receives its dismissal.
            if (!isCancelled()) {
                // 장바구니 이동 여부를 확인
                Dialog dialog = new CartMoveConfirmDialog(TumblerEditActivity.this, "장바구니에 저장이 완료되었습니다");
                dialog.show();
                dialog.setOnDismissListener(new CartRedirectListener(this));
            }
        }
    }
}
