/*
 * Lets the user fill the photo frames of a one-page print design, change its design, background,
 * layout or options, preview the page, and save it to the local cart database. onCreate reads a
 * draft from the intent, sizes the preview and lays a tap target over each frame through
 * updateViews, then renders the preview with ImageLoadTask. Frame taps and the bottom menus open
 * the photo picker (request 11) or the photo editor (request 10), and each result replaces the
 * draft item at selectedIndex and re-renders. Shared state is the static design, the draft's items
 * list and selectedIndex, where items index i matches design.frames index i and frameLayout child
 * i. SaveTask turns each crop into page coordinates, writes the cart rows and stores a PNG preview
 * of the page.
 */
package fenralix.app.velrovia;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.FileDownloader;


import app.cart.CartStore;

import util.PathUtil;

import measure.MeasureFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.model.BookmarkStore;
import app.model.OrderItem;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.print.PhotoInfo;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.PhotoEditActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.velrovia.support.VelroViaConfigLoader;
import app.velrovia.support.VelroViaDraft;
import app.velrovia.support.DesignItem;
import app.velrovia.support.DismissToCartListener;

import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.PrintDesignDialog;
import app.upload.PrintOptionDialog;

public class VelroViaEditActivity extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * Draft being edited, deserialized from the "VelroVia" intent extra; frameType, copyCount,
     * widthKey and pageCount pick the paper size, surface, orientation and displayed price, and
     * items holds one PhotoInfo per frame, where null means an empty frame.
     */
    public VelroViaDraft velroVia;

    public ImageView photoView;

    /**
     * Static, so every instance and inner task reads and replaces the same design; updateViews
     * reads it in onCreate, so it must already hold a loaded design when this activity starts,
     * because nothing in onCreate assigns it.
     */
    public static VelroViaPageLoader design = null;              // 페이지를 렌더링할 디자인 정보

    public RelativeLayout frameLayout;
    /**
     * Set by updateViews as preview pixels per design page unit. Frame sizes and positions from
     * the design are multiplied by these to place tap targets over the rendered preview.
     */
    public float scaleX = 1f, scaleY = 1f;                              // 화면에서 보여지는 정보의 실제 페이지에서의 비율
    /**
     * Index into design.frames and velroVia.items of the tapped frame, or -1 for none; updateViews
     * resets it, and onActivityResult writes the returned photo into this slot.
     */
    public int selectedIndex = -1;
    /**
     * Tracks whether the frame at selectedIndex is currently highlighted, so that a second tap on
     * the same frame clears the selection instead of keeping it.
     */
    public boolean frameSelected = false;

    public boolean fromCart;           // 장바구니 에서 호출된 경우

    /**
     * Zero for a new edit; set from the draft's createdAt when opened from the cart, and
     * overwritten by SaveTask with the cart row id so later saves update that same row.
     */
    public long cartIdx = 0;           // 장바구니 IDX 값

    // 프레임을 눌렀을때 선택하기 설정
    public View.OnClickListener frameClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // 선택한 위치지정
            int index = (int)view.getTag();
            // Tapping a different frame starts a fresh selection; tapping the same frame keeps
            // frameSelected so the loop below can toggle it off.
            if(index != selectedIndex) {
                frameSelected = false;
                selectedIndex = index;
            }

            // 선택된 이미지 프레임만 테두리 빨간색으로 처리
            for (int i = 0; i < frameLayout.getChildCount(); i++) {
                // Child i is frame i because updateViews adds the views in frame order. Example:
                // nothing selected, tap frame 2, so frame 2 gets the highlighted border and
                // frameSelected becomes true; tap frame 2 again, so it reverts to the plain border
                // and selectedIndex returns to -1, and the empty-frame branch below then returns
                // early without opening the picker.
                if (i == selectedIndex) {
                    if (!frameSelected) {
                        frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
                        frameSelected = true;
                    } else {
                        frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                        frameSelected = false;
                        selectedIndex = -1;
                    }
                } else {
                    frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                }
            }

            // 선택 사진이 없는 자리 이면 새로 만들기
            if(index >= velroVia.items.size() || velroVia.items.get(index) == null) {
                // 사진 선택하기 위한 파라매터 설정
                if (design.frames == null || selectedIndex < 0) return;
                // The product option url is cut by its last three characters and split on "x" into
                // two numbers that serve as the print width and height.
                String pageinfo = VelroViaConfigLoader.productOptions.get(velroVia.frameType).url;
                pageinfo = pageinfo.substring(0, pageinfo.length()-3);
                String[] sizes = pageinfo.split("x");
                float fw = Float.parseFloat(sizes[0]);
                float fh = Float.parseFloat(sizes[1]);
                // The empty branch keeps the order as read. Otherwise the values are swapped, so
                // for "width" fw ends up at least fh, and for any other key fw ends up no greater
                // than fh.
                if((velroVia.widthKey.equals("width"))?(fw > fh):(fw <= fh)) {
                }
                else {
                    float tmp = fw;
                    fw = fh;
                    fh = tmp;
                }
                StringBuilder builder = new StringBuilder();
                // The sizes are divided by 25.4, which converts millimetres to inches, before
                // being formatted into the page description that PageRenderer uses.
                MeasureFormatter.appendWithSeparator(fw, 25.4d, builder, "x");
                pageinfo = MeasureFormatter.build(fh, 25.4d, builder);
                // Minimum pixel width and height the chosen photo needs to fill the selected
                // frame, computed from the page size, the formatted print size and the frame size
                // with the value 150 passed first; both go to the picker as MIN_WIDTH and
                // MIN_HEIGHT.
                int fileWidth = PageRenderer.computeScaledWidth(150, design.getPageWidth(), design.getPageHeight(), pageinfo, design.frames.get(selectedIndex).width, pageinfo);
                int fileHeight = PageRenderer.computeScaledHeight(150, design.getPageWidth(), design.getPageHeight(), pageinfo, design.frames.get(selectedIndex).height, pageinfo);

                // 선택화면 작동
                BookmarkStore.bookmarks.clear();
                // Opens the picker for one photo; ALLOW_LOW lets photos below the minimum size
                // through. The result returns to onActivityResult under request code 11, which
                // pads items and stores the photo at selectedIndex.
                Intent intent = new Intent(VelroViaEditActivity.this, SelectMainActivity.class);
                intent.putExtra("IMG_COUNT", 1);
                intent.putExtra("CHANGE_PHOTO", true);      // 사진등록
                intent.putExtra("MIN_WIDTH", fileWidth);
                intent.putExtra("MIN_HEIGHT", fileHeight);
                intent.putExtra("ALLOW_LOW", true);		// 해상도가 작은 사진도 등록
                startActivityForResult(intent, 11);
                hideMenus();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_velrovia_edit);

        // The draft arrives as a Serializable extra, so this activity edits its own deserialized
        // copy and not the caller's object.
        velroVia = (VelroViaDraft) getIntent().getSerializableExtra("VelroVia");

        // 장바구니 에서 호출된것인지 전달값 받기
        fromCart = getIntent().getBooleanExtra("fromcart", false);
        // For cart edits the draft's createdAt is the cart row index, and cartIdx later decides
        // whether SaveTask updates or inserts.
        if (fromCart) cartIdx = velroVia.createdAt;

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.imageSave).setOnClickListener(this);
        findViewById(R.id.layoutPhotoChangeMenu).setOnClickListener(this);
        findViewById(R.id.layoutDesignChangeMenu).setOnClickListener(this);
        findViewById(R.id.layoutPhotoChange).setOnClickListener(this);
        findViewById(R.id.layoutPhotoEdit).setOnClickListener(this);
        findViewById(R.id.layoutDesignChange).setOnClickListener(this);
        findViewById(R.id.layoutBackgroundChange).setOnClickListener(this);
        findViewById(R.id.layoutLayoutChange).setOnClickListener(this);
        findViewById(R.id.imageOption).setOnClickListener(this);

        photoView = findViewById(R.id.ivPhoto);
        frameLayout = findViewById(R.id.reImageFrame);

        // 페이지 정보 설정
        updateViews();

        // 장바구니에서 넘어온 경우 사진 파일을 사용할 수 있는지 확인
        if (cartIdx > 0)
        {
            // Any cart photo whose isTempFile() is false marks the saved edit as unusable; the
            // message dialog then returns to the cart through DismissToCartListener, but the
            // preview task below still starts.
            boolean notexist = false;
            for(PhotoInfo item : velroVia.items) {
                if(item.isTempFile() == false) {
                    notexist = true;
                    break;
                }
            }
            if(notexist) {
                OkMessageDialog dlg = new OkMessageDialog(VelroViaEditActivity.this, "사용할 이미지가 삭제되었거나 이동되어 사용하실수 없습니다.\n장바구니에 있는 대형출력을 삭제하시고 새롭게 편집해 주십시오.");
                dlg.setOnDismissListener(new DismissToCartListener(VelroViaEditActivity.this));
                dlg.show();
            }
        }
        else {
            // Only new edits fit photos here; cart edits keep the crop data they were saved with.
            fitPhotosToFrames();            // 새로만들기 인경우 프레임에 사진넣어주기
        }

        // 전달된 페이지 디자인 기준 페이지 정보 가져오기, 이미지 로딩
        new ImageLoadTask().execute();
    }

    /**
     * Refreshes the option labels, fits the preview box to the print's aspect ratio, derives
     * scaleX, scaleY and the frame offsets from the static design, and rebuilds one tap target per
     * frame. It clears the selection, so it must be rerun whenever design or the draft options
     * change.
     */
    public final void updateViews() {
        selectedIndex = -1;

        // Maps surface keys from PageRenderer.getSurfaceName to the Korean labels shown in the
        // option line.
        HashMap<String, String> key2name = new HashMap<String, String>();
        key2name.put("paper", "인화지");
        key2name.put("canvas", "캔버스");

        ((TextView)findViewById(R.id.txtSize)).setText(PageRenderer.getPaperSizeName(velroVia.frameType));
        ((TextView)findViewById(R.id.txtPaper)).setText(" / "+key2name.get(PageRenderer.getSurfaceName(velroVia.copyCount)));
        ((TextView)findViewById(R.id.txtOption)).setText(" / "+VelroViaConfigLoader.getDisplayName(PageRenderer.getPaperSizeName(velroVia.frameType), PageRenderer.getSurfaceName(velroVia.copyCount), velroVia.widthKey, velroVia.copyCount, this));
        ((TextView)findViewById(R.id.txtPrice)).setText(String.format("%,d", velroVia.pageCount)+"원");

        // Preview area is the screen minus 24 dp on each side horizontally, and minus the status
        // bar, 180 dp and 48 dp vertically.
        float viewAreaW = AppUtils.getScreenWidth(this) - AppUtils.dipToPx(this, 24+24);
        float viewAreaH = AppUtils.getScreenHeight(this) - AppUtils.getStatusBarHeight(this) - AppUtils.dipToPx(this, 180) - AppUtils.dipToPx(this, 24+24);

        // Reference output box per frameType and orientation; frameType 0 with a key other than
        // "width" keeps the default 800 by 580.
        float outW = 800.0f, outH = 580.0f;
        if(velroVia.frameType == 0) {
            if(velroVia.widthKey.equals("width")) {
                outW = 580.0f; outH = 800.0f;
            }
        }
        else if(velroVia.frameType == 1) {
            if(velroVia.widthKey.equals("width")) {
                outW = 588.0f; outH = 800.0f;
            }
            else {
                outW = 800.0f; outH = 588.0f;
            }
        }
        else {
            if(velroVia.widthKey.equals("width")) {
                outW = 592.0f; outH = 800.0f;
            }
            else {
                outW = 800.0f; outH = 592.0f;
            }
        }
        // 화면 영역을 출력물 비율에 맞추기
        float ratio = outW / outH;
        // Shrinks one side so height over width equals outW over outH. Example with ratio 0.725: a
        // 1000 by 1500 area becomes 1000 by 725, while a 1000 by 500 area becomes about 689.7 by
        // 500.
        if ((viewAreaH / viewAreaW) > ratio) viewAreaH = viewAreaW * ratio;
        else viewAreaW = viewAreaH / ratio;

        // Each case scales the box to a fixed inner size and divides by the design page size, and
        // the offsets scale a fixed margin the same way. Example, frameType 0 with "width",
        // viewAreaW 1000 and page width 2000: scaleX = 1000/800*746/2000 = 0.46625 and ofx =
        // 1000/800*27 = 33.75.
        float ofx = 0, ofy = 0;
        if(velroVia.frameType == 0) {
            if(velroVia.widthKey.equals("width")) {
                scaleX = (1.0f * viewAreaW) / 800.0f * 746.0f / design.getPageWidth();
                scaleY = (1.0f * viewAreaH) / 580.0f * 527.0f / design.getPageHeight();
                ofx = (1.0f * viewAreaW) / outH * 27.0f;
                ofy = (1.0f * viewAreaH) / outW * 26.5f;
            }
            else {
                scaleX = (1.0f * viewAreaW) / 580.0f * 527.0f / design.getPageWidth();
                scaleY = (1.0f * viewAreaH) / 800.0f * 746.0f / design.getPageHeight();
                ofx = (1.0f * viewAreaW) / outH * 26.5f;
                ofy = (1.0f * viewAreaH) / outW * 27.0f;
            }
        }
        else if(velroVia.frameType == 1) {
            if(velroVia.widthKey.equals("width")) {
                scaleX = (1.0f * viewAreaW) / 800.0f * 716.0f / design.getPageWidth();
                scaleY = (1.0f * viewAreaH) / 588.0f * 506.0f / design.getPageHeight();
                ofx = (1.0f * viewAreaW) / outH * 42.0f;
                ofy = (1.0f * viewAreaH) / outW * 41.0f;
            }
            else {
                scaleX = (1.0f * viewAreaW) / 588.0f * 506.0f / design.getPageWidth();
                scaleY = (1.0f * viewAreaH) / 800.0f * 716.0f / design.getPageHeight();
                ofx = (1.0f * viewAreaW) / outH * 41.0f;
                ofy = (1.0f * viewAreaH) / outW * 42.0f;
            }
        }
        else {
            if(velroVia.widthKey.equals("width")) {
                scaleX = (1.0f * viewAreaW) / 800.0f * 688.0f / design.getPageWidth();
                scaleY = (1.0f * viewAreaH) / 592.0f * 484.0f / design.getPageHeight();
                ofx = (1.0f * viewAreaW) / outH * 56.0f;
                ofy = (1.0f * viewAreaH) / outW * 54.0f;
            }
            else {
                scaleX = (1.0f * viewAreaW) / 592.0f * 484.0f / design.getPageWidth();
                scaleY = (1.0f * viewAreaH) / 800.0f * 688.0f / design.getPageHeight();
                ofx = (1.0f * viewAreaW) / outH * 54.0f;
                ofy = (1.0f * viewAreaH) / outW * 56.0f;
            }
        }

        // The preview container takes the fitted size so the rendered page and the tap targets
        // share the same coordinates.
        RelativeLayout reView = findViewById(R.id.reFrame);
        RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) reView.getLayoutParams();
        layoutParam.width = (int) viewAreaW;
        layoutParam.height = (int) viewAreaH;
        reView.setLayoutParams(layoutParam);

        // Old targets are removed first; otherwise child indices would no longer match frame
        // indices.
        frameLayout.removeAllViews();

        // With a single frame no tap targets are made, and the photo menu handlers select index 0
        // themselves.
        if(design.frames.size() == 1) return;           // 프레임이 1개인 경우 작업하지 않음
        // Each frame's design rectangle is scaled into preview pixels and shifted by the offsets,
        // then truncated to int.
        for (int i = 0; i < design.frames.size(); i++) {
            int width = (int) (scaleX * design.frames.get(i).width);
            int height = (int) (scaleY * design.frames.get(i).height);
            int left = (int) (scaleX * design.frames.get(i).posX + ofx);
            int top = (int) (scaleY * design.frames.get(i).posY + ofy);

            final ImageView frameName = new ImageView(VelroViaEditActivity.this);
            frameLayout.addView(frameName);

            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) frameName.getLayoutParams();
            rl.width = width;
            rl.height = height;
            rl.leftMargin = left;
            rl.topMargin = top;

            frameName.setLayoutParams(rl);
            // The tag carries the frame index that frameClickListener reads back as its selection.
            frameName.setTag(i);
            frameName.setOnClickListener(frameClickListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picker and editor results leave the draft untouched.
        if(resultCode != RESULT_OK) return;

        // 사진 편집에서 넘어온 경우의 결과 처리
        if(requestCode == 10) {
            // Editor result: the edited photo replaces the item at selectedIndex, which must still
            // name an existing slot, since set() does not grow the list.
            PhotoInfo info = (PhotoInfo) data.getSerializableExtra("key_param1");
            if(info != null) {
                velroVia.items.set(selectedIndex, info);
                // 전달된 페이지 디자인 기준 페이지 정보 가져오기, 이미지 로딩
                new ImageLoadTask().execute();
            }
        }
        else if(requestCode == 11) {
            // Picker result under key "SelFile": the new photo gets its rotation and size
            // refreshed and a crop fitted to the selected frame before it is stored.
            PhotoInfo info = (PhotoInfo) data.getSerializableExtra("SelFile");

            if(info != null) {
                info.updateRotationAndSize();
                info.computeCropRect(design.frames.get(selectedIndex).width, design.frames.get(selectedIndex).height);
                // set() needs the slot to exist, so items is first padded with empty slots up to
                // selectedIndex.
                while (velroVia.items.size() <= selectedIndex) velroVia.items.add(null);
                velroVia.items.set(selectedIndex, info);
                // 전달된 페이지 디자인 기준 페이지 정보 가져오기, 이미지 로딩
                new ImageLoadTask().execute();

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Wording depends on where the cancel leads, back to the cart or back to design selection.
        String message = "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?";
        if(fromCart) {
            message = "편집을 취소하고\n장바구니로 이동하시겠습니까?";
        }
        LabeledConfirmDialog confirm = new LabeledConfirmDialog(VelroViaEditActivity.this, message, "예", "아니오");
        confirm.show();
        // The listener runs on any dismissal, so the dialog's confirmed flag decides whether to
        // leave; declining keeps the user in the editor.
        confirm.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LabeledConfirmDialog cfdlg = (LabeledConfirmDialog) dialog;
                if (cfdlg.confirmed == true) {
                    Intent intent;
                    if(fromCart) {
                        intent = new Intent(VelroViaEditActivity.this, CartActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                    else {
                        intent = new Intent(VelroViaEditActivity.this, VelroViaDesignSelectActivity.class);
                        intent.putExtra("Product", velroVia.frameType);
                        // Design selection gets the product type and category 0 for "width" or 1
                        // for any other key; the shared bookmarks are cleared after starting it.
                        if(velroVia.widthKey.equals("width"))
                            intent.putExtra("category", 0);
                        else
                            intent.putExtra("category", 1);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                        BookmarkStore.bookmarks.clear();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Three ids lead to saving; the two menu ids toggle their popups, and the remaining ids
        // hand off to the picker, the editor or a DesignLoadTask.
        switch (view.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;

            case R.id.btnNext:
            case R.id.imageSave:
            case R.id.btnBottomNext:
                // 장바구니에 저장하기
                saveDesign();
                break;

            // ====== 하단팝업 처리
            // 디자인처리 팝업 보이기
            case R.id.layoutDesignChangeMenu:
                // Pressing the design menu while its popup is open closes both popups; otherwise
                // it opens the design popup and closes the photo popup, so at most one shows.
                if (findViewById(R.id.layoutChangePopup).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
                    ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.bottom_photo2);
                    ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.bottom_design2);
                } else {
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutChangePopup).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.bottom_photo2);
                    ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.bottom_close2);
                }
                break;

            // 사진처리 팝업 보이기
            case R.id.layoutPhotoChangeMenu:
                // Same toggle as the design menu, applied to the photo popup.
                if (findViewById(R.id.layoutPhotoPopup).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
                    ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.bottom_photo2);
                    ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.bottom_design2);
                } else {
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.VISIBLE);
                    findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
                    ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.bottom_close2);
                    ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.bottom_design2);
                }
                break;

            // 사진처리 옵션 - 사진변경
            case R.id.layoutPhotoChange:
                // With one frame, index 0 is chosen because updateViews made no tap targets;
                // otherwise the user must first tap a frame.
                if (design.frames == null) return;
                if(design.frames.size() == 1) selectedIndex = 0;
                if (selectedIndex < 0 || selectedIndex > design.frames.size()) {
                    Toast.makeText(VelroViaEditActivity.this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                } else {
                    // 사진 선택하기 위한 파라매터 설정
                    String pageinfo = VelroViaConfigLoader.productOptions.get(velroVia.frameType).url;
                    pageinfo = pageinfo.substring(0, pageinfo.length()-3);
                    String[] sizes = pageinfo.split("x");
                    float fw = Float.parseFloat(sizes[0]);
                    float fh = Float.parseFloat(sizes[1]);
                    if((velroVia.widthKey.equals("width"))?(fw > fh):(fw <= fh)) {
                    }
                    else {
                        float tmp = fw;
                        fw = fh;
                        fh = tmp;
                    }
                    StringBuilder builder = new StringBuilder();
                    MeasureFormatter.appendWithSeparator(fw, 25.4d, builder, "x");
                    pageinfo = MeasureFormatter.build(fh, 25.4d, builder);
                    // Minimum pixel size found the same way as in frameClickListener, and the
                    // picker result also comes back under request code 11.
                    int fileWidth = PageRenderer.computeScaledWidth(150, design.getPageWidth(), design.getPageHeight(), pageinfo, design.frames.get(selectedIndex).width, pageinfo);
                    int fileHeight = PageRenderer.computeScaledHeight(150, design.getPageWidth(), design.getPageHeight(), pageinfo, design.frames.get(selectedIndex).height, pageinfo);

                    // 선택화면 작동
                    BookmarkStore.bookmarks.clear();
                    Intent intent = new Intent(VelroViaEditActivity.this, SelectMainActivity.class);
                    intent.putExtra("IMG_COUNT", 1);
                    intent.putExtra("CHANGE_PHOTO", true);      // 사진등록
                    intent.putExtra("MIN_WIDTH", fileWidth);
                    intent.putExtra("MIN_HEIGHT", fileHeight);
                    intent.putExtra("ALLOW_LOW", true);		// 해상도가 작은 사진도 등록
                    startActivityForResult(intent, 11);
                    hideMenus();
                }
                break;

            // 사진처리 옵션 - 사진편집
            case R.id.layoutPhotoEdit:
                // 프레임을 선택하지 않은 경우 안내메시지
                if (design.frames == null) return;
                // Editor path uses the same selection rule as the photo change path.
                if(design.frames.size() == 1) selectedIndex = 0;
                if (selectedIndex < 0 || selectedIndex > design.frames.size()) {
                    Toast.makeText(VelroViaEditActivity.this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                } else {
                    // 사진 편집을 위한 파라매터 설정
                    String pageinfo = VelroViaConfigLoader.productOptions.get(velroVia.frameType).url;
                    pageinfo = pageinfo.substring(0, pageinfo.length()-3);
                    String[] sizes = pageinfo.split("x");
                    float fw = Float.parseFloat(sizes[0]);
                    float fh = Float.parseFloat(sizes[1]);
                    if((velroVia.widthKey.equals("width"))?(fw > fh):(fw <= fh)) {
                    }
                    else {
                        float tmp = fw;
                        fw = fh;
                        fh = tmp;
                    }
                    StringBuilder builder = new StringBuilder();
                    MeasureFormatter.appendWithSeparator(fw, 25.4d, builder, "x");
                    pageinfo = MeasureFormatter.build(fh, 25.4d, builder);
                    int fileWidth = PageRenderer.computeScaledWidth(150, design.getPageWidth(), design.getPageHeight(), pageinfo, design.frames.get(selectedIndex).width, pageinfo);
                    int fileHeight = PageRenderer.computeScaledHeight(150, design.getPageWidth(), design.getPageHeight(), pageinfo, design.frames.get(selectedIndex).height, pageinfo);

                    Intent intent = new Intent(VelroViaEditActivity.this, PhotoEditActivity.class);
                    // An empty or out-of-range slot sends null as the photo to edit; the editor
                    // result comes back under request code 10.
                    intent.putExtra("key_param1", selectedIndex < velroVia.items.size() ? velroVia.items.get(selectedIndex) : null);
                    intent.putExtra("MIN_WIDTH", fileWidth);
                    intent.putExtra("MIN_HEIGHT", fileHeight);
                    startActivityForResult(intent, 10);
                    hideMenus();
                }
                break;

            // 디자인 처리 옵션 - 디자인 변경
            case R.id.layoutDesignChange:
                // Loads the list of full designs for the current orientation and shows it in a
                // PrintDesignDialog.
                new DesignLoadTask("design").execute();
                hideMenus();
                break;

            // 디자인 처리 옵션 - 배경 변경
            case R.id.layoutBackgroundChange:
                new DesignLoadTask("background").execute();
                hideMenus();
                break;

            // 디자인 처리 옵션 - 레이아웃 변경
            case R.id.layoutLayoutChange:
                new DesignLoadTask("layout").execute();
                hideMenus();
                break;

            // 옵션 변경
            case R.id.imageOption:
                // Options reload the configuration and open PrintOptionDialog; unlike the other
                // cases the menus are left as they are.
                new DesignLoadTask("option").execute();
                break;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // When the UI is hidden, the edit is saved automatically unless the "edit_auto_save_check"
        // preference is false, which defaults to true; saveDesign still refuses drafts with empty
        // frames.
        if(level == android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            SharedPreferences prefp = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
            boolean autoSave = prefp.getBoolean("edit_auto_save_check", true);
            if(autoSave) saveDesign();
        }
    }

    //==============하단 서브 메뉴 감추기
    public final void hideMenus()
    {
        // Closes both popups and resets both menu icons to their closed state.
        findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
        findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
        ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.bottom_photo2);
        ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.bottom_design2);
    }

    // 프로젝트 장바구니에 저장하기
    public final void saveDesign() {
        // Saving needs exactly one item per frame and no null items; either failure shows the same
        // empty-frame message and no SaveTask starts.
        if(!(velroVia.items.size() == design.frames.size())) {
            Toast.makeText(VelroViaEditActivity.this, "빈 사진틀이  있습니다.\n사진을 모두 채워주세요.", Toast.LENGTH_SHORT).show();
        }
        else {
            for(int i=0; i < velroVia.items.size(); i++) {
                if(velroVia.items.get(i) == null){
                    Toast.makeText(VelroViaEditActivity.this, "빈 사진틀이  있습니다.\n사진을 모두 채워주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            new SaveTask().execute();
        }
    }

    // 처음 페이지를 생성할때 또는 페이지를 새롭게 생성하는 경우 사진을 프레임에 채워넣기 위한 처리
    public final void fitPhotosToFrames() {
        // 사진 목록이 없는 경우 불러오기
        if(PhotoCache.items == null || PhotoCache.items.size() < 1) {
            // Loads the album cache only when it is null or empty, so repeated calls reuse it.
            PhotoCache.loadAlbums(this);
        }

        // 프레임틀 자동으로 채워주기
        for(int i=0; i < velroVia.items.size(); i++) {
            // Null slots are skipped. Each photo gets its rotation and size refreshed, then a crop
            // rectangle sized to frame i, so items must not be longer than design.frames.
            PhotoInfo photo = velroVia.items.get(i);

            if(photo != null) {
                photo.updateRotationAndSize();
                photo.computeCropRect(design.frames.get(i).width, design.frames.get(i).height);
            }
        }
    }

    // ============= 이미지 로딩 처리
    public class ImageLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the worker thread and read in onPostExecute on the UI thread.
         */
        public Bitmap bitmap = null;

        @Override
        public Void doInBackground(Void... params) {
            try {
                // 사용자의 선택정보에 따라 상세정보 갖기
                String sizeName = PageRenderer.getPaperSizeName(velroVia.frameType);
                String surfaceName = PageRenderer.getSurfaceName(velroVia.copyCount);
                String configFile = VelroViaConfigLoader.getContent(sizeName, surfaceName, velroVia.widthKey, velroVia.copyCount, VelroViaEditActivity.this);

                bitmap = PageRenderer.renderPage(1, VelroViaEditActivity.this, design, velroVia.items, configFile, velroVia.copyCount, velroVia.frameType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch;
                // either failure leaves bitmap null and the old preview stays.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(photoLoader != null) photoLoader.dismiss();
            // Only a non-null bitmap that is not recycled is shown.
            if (bitmap != null && !bitmap.isRecycled()) {
                photoView.setImageBitmap(bitmap); // 이미지를 보여주기
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if(photoLoader != null) photoLoader.show();
        }
    }

    // ========= 디자인 정보를 로딩하는 작업
    public class DesignLoadTask extends AsyncTask<Void, Void, Void> {
    	/**
    	 * Fetches the choices for one type in the background behind a non-cancelable loading
    	 * dialog, then opens the matching dialog.
    	 */
    	public final VelroViaEditActivity activity = VelroViaEditActivity.this;
        /**
         * One of "option", "design" or "background"; any other value takes the layout branch.
         */
        public String type = "";
        public LoadingDialog progressDialog;

        /**
         * Choices handed to PrintDesignDialog; stays empty for "option", and for "background" and
         * layout it holds references shared with the loader's static lists.
         */
        public ArrayList<DesignItem> items = new ArrayList<DesignItem>();

        public DesignLoadTask(String type) {
            this.type = type;
        }

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(VelroViaEditActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        @Override
        public Void doInBackground(Void... params) {

            // 옵션변경인 경우 설정 정보 다시 읽기
            if(type.equals("option")) {
                // Options only need the configuration reread; the dialog itself is built in
                // onPostExecute.
                VelroViaConfigLoader.reload(VelroViaEditActivity.this);
            }
            else if(type.equals("design")) {            // 전체디자인의 경우
                VelroViaConfigLoader.reload(VelroViaEditActivity.this);

                // 현재 방향에 맞는 디자인 목록 만들기
                for(int n=0; n < VelroViaConfigLoader.products.size(); n++) {
                    // Products whose titleColor matches the current orientation each give one
                    // choice built from their first cover item; a product with no cover items
                    // would fail at get(0).
                    if(velroVia.widthKey.equals(VelroViaConfigLoader.products.get(n).titleColor)) {
                        DesignItem item = new DesignItem();
                        item.backXml = VelroViaConfigLoader.products.get(n).coverItems.get(0).attrKey;
                        item.thumbPath = VelroViaConfigLoader.products.get(n).coverItems.get(0).attrImage;
                        item.direction = velroVia.widthKey;
                        item.title = VelroViaConfigLoader.products.get(n).fontFace;
                        item.designName = VelroViaConfigLoader.products.get(n).fontStyle;
                        item.layoutXml = VelroViaConfigLoader.products.get(n).coverItems.get(0).attrName;
                        item.decoXml = VelroViaConfigLoader.products.get(n).coverItems.get(0).attrLabel;
                        items.add(item);
                    }
                }
            }
            else if(type.equals("background")) {        // 배경의 경우
                // 배경 목록 XML 받아서 파싱하기
                AppUtils.getServerUrl(VelroViaEditActivity.this);
                // The shared background list is cleared before the download, so a failed download
                // or parse leaves it empty or partly filled, and the list built below is then
                // short.
                VelroViaConfigLoader.frames.clear();
                String listFile = VelroViaConfigLoader.getXmlPath("https://app100.printshop.example//download/velrovia_s2/background.asp");
                AppUtils.downloadFile("https://app100.printshop.example//download/velrovia_s2/background.asp", listFile);
                try {
                    // Expected structure: root, then group elements, then direction elements with
                    // a type attribute, then item elements whose xml and thumb attributes become
                    // the choice.
                    FileInputStream stream = new FileInputStream(listFile);
                    NodeList groups = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
                            .getDocumentElement().getChildNodes();
                    for (int i = 0; i < groups.getLength(); i++) {
                        if (groups.item(i).getNodeType() == Node.ELEMENT_NODE && groups.item(i).getNodeName().equals("group")) {
                            NodeList directions = groups.item(i).getChildNodes();
                            for (int j = 0; j < directions.getLength(); j++) {
                                Node direction = directions.item(j);
                                if (direction.getNodeType() == Node.ELEMENT_NODE && direction.getNodeName().equals("direction")) {
                                    String directionType = ((Element) direction).getAttribute("type");
                                    NodeList entries = directions.item(j).getChildNodes();
                                    for (int k = 0; k < entries.getLength(); k++) {
                                        Node entry = entries.item(k);
                                        if (entry.getNodeType() == Node.ELEMENT_NODE && entry.getNodeName().equals("item")) {
                                            Element element = (Element) entry;
                                            DesignItem item = new DesignItem();
                                            item.backXml = element.getAttribute("xml");
                                            item.thumbPath = element.getAttribute("thumb");
                                            item.direction = directionType;
                                            VelroViaConfigLoader.frames.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }

                // 현재 전달된 설정 항목에 대한 이미지를 가져오기
                for(int i=0; i < VelroViaConfigLoader.frames.size(); i++) {
                    // Keeps only the backgrounds whose direction equals the current orientation
                    // key.
                    if(velroVia.widthKey.equals(VelroViaConfigLoader.frames.get(i).direction))
                        items.add(VelroViaConfigLoader.frames.get(i));
                }
            }
            else {
                // 레이아웃 목록 XML 받아서 파싱하기
                AppUtils.getServerUrl(VelroViaEditActivity.this);
                // Same download and parse as the background branch, but filling the static
                // frameItems list with layout choices.
                VelroViaConfigLoader.frameItems.clear();
                String listFile = VelroViaConfigLoader.getXmlPath("https://app100.printshop.example//download/velrovia_s2/layout.asp");
                AppUtils.downloadFile("https://app100.printshop.example//download/velrovia_s2/layout.asp", listFile);
                try {
                    FileInputStream stream = new FileInputStream(listFile);
                    NodeList groups = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
                            .getDocumentElement().getChildNodes();
                    for (int i = 0; i < groups.getLength(); i++) {
                        // Only groups with display="on" are read, so hidden layout groups never
                        // reach the dialog.
                        if (groups.item(i).getNodeType() == Node.ELEMENT_NODE && groups.item(i).getNodeName().equals("group")
                                && ((Element) groups.item(i)).getAttribute("display").equals("on")) {
                            NodeList directions = groups.item(i).getChildNodes();
                            for (int j = 0; j < directions.getLength(); j++) {
                                Node direction = directions.item(j);
                                if (direction.getNodeType() == Node.ELEMENT_NODE && direction.getNodeName().equals("direction")) {
                                    String directionType = ((Element) direction).getAttribute("type");
                                    NodeList entries = directions.item(j).getChildNodes();
                                    for (int k = 0; k < entries.getLength(); k++) {
                                        Node entry = entries.item(k);
                                        if (entry.getNodeType() == Node.ELEMENT_NODE && entry.getNodeName().equals("item")) {
                                            Element element = (Element) entry;
                                            DesignItem item = new DesignItem();
                                            item.layoutXml = element.getAttribute("xml");
                                            item.thumbPath = element.getAttribute("thumb");
                                            item.direction = directionType;
                                            VelroViaConfigLoader.frameItems.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }

                // 현재 전달된 설정 항목에 대한 이미지를 가져오기
                for(int i=0; i < VelroViaConfigLoader.frameItems.size(); i++) {
                    // Keeps only the layouts whose direction equals the current orientation key.
                    if(velroVia.widthKey.equals(VelroViaConfigLoader.frameItems.get(i).direction))
                        items.add(VelroViaConfigLoader.frameItems.get(i));
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // A cancelled task leaves the loading dialog shown and opens nothing.
            if(!isCancelled()) {
                progressDialog.dismiss();

                // 옵션변경의 경우 옵션변경 팝업 보이기
                if (type.equals("option")) {
                    // The option dialog gets a fresh draft copying only frameType, copyCount and
                    // pageCount; VelroViaEditDismissListener receives this task when it closes.
                    PrintOptionDialog dlg = new PrintOptionDialog(VelroViaEditActivity.this);
                    dlg.option = new VelroViaDraft();
                    dlg.option.frameType = velroVia.frameType;
                    dlg.option.copyCount = velroVia.copyCount;
                    dlg.option.pageCount = velroVia.pageCount;
                    dlg.setOnDismissListener(new VelroViaEditDismissListener(this));
                    dlg.show();
                    Window window = dlg.getWindow();

                    // Placed at the left edge, 310 dp above the bottom of the screen and spanning
                    // the screen width; the attributes are set after show() so the window exists.
                    WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
                    wlp.copyFrom(window.getAttributes());
                    wlp.x = 0;
                    wlp.y = AppUtils.getScreenHeight(VelroViaEditActivity.this)- AppUtils.dipToPx(VelroViaEditActivity.this, 310);
                    wlp.width = AppUtils.getScreenWidth(VelroViaEditActivity.this);

                    window.setAttributes(wlp);
                } else {
                    // Design, background and layout choices share one dialog, told the type, the
                    // choices and the orientation; OptionDismissListener receives this task when
                    // it closes.
                    PrintDesignDialog dlg = new PrintDesignDialog(VelroViaEditActivity.this);
                    dlg.designType = type;
                    dlg.items = items;
                    dlg.sizeMode = velroVia.widthKey;
                    dlg.setOnDismissListener(new OptionDismissListener(this));
                    dlg.show();
                }
            }
        }
    }

    /**
     * Makes sure the background, layout and icon files named by the draft exist locally, rebuilds
     * the static design for the given type, then refreshes the preview in onPostExecute.
     */
    public class DownloadTask extends AsyncTask<Void, Void, Void> {
        public String type = "";

        public DownloadTask(String type) {
            this.type = type;
        }

        @Override
        public Void doInBackground(Void... params) {
            // Options need no files, so the background step ends here, but onPostExecute still
            // refreshes the views and the preview.
            if (type.equals("option")) return null;

            // Each folder is created if needed, and a file is downloaded only when it is not
            // already present, so cached files are reused.
            String backgroundFolder = StoragePaths.velroViaBackgroundPath;
            PageRenderer.ensureDirectory(backgroundFolder);

            String filename = velroVia.bookType;
            if (!new File(PathUtil.join(backgroundFolder, filename)).exists()) {
                AppUtils.getServerUrl(VelroViaEditActivity.this);
                String myUrl = "https://app100.printshop.example//download/velrovia_s2/background/" + filename;
                FileDownloader.download(backgroundFolder, filename, myUrl);
            }
            String layoutFolder = StoragePaths.velroViaLayoutPath;
            PageRenderer.ensureDirectory(layoutFolder);

            filename = velroVia.bookGroup;
            if (!new File(PathUtil.join(layoutFolder, filename)).exists()) {
                AppUtils.getServerUrl(VelroViaEditActivity.this);
                String myUrl = "https://app100.printshop.example//download/velrovia_s2/layout/" + filename;
                FileDownloader.download(layoutFolder, filename, myUrl);
            }

            String iconFolder = StoragePaths.velroViaIconPath;
            PageRenderer.ensureDirectory(iconFolder);

            // 아이콘 이미지 다운받기
            filename = velroVia.bookSize;
            if (!new File(PathUtil.join(iconFolder, filename)).exists()) {
                AppUtils.getServerUrl(VelroViaEditActivity.this);
                String myUrl = "https://app100.printshop.example//download/velrovia_s2/icon/" + filename;
                FileDownloader.download(iconFolder, filename, myUrl);
            }

            // "design" replaces the static design with one built from the draft, and the other
            // types edit the current design in place.
            if (type.equals("design")) design = velroVia.toVelroVia(VelroViaEditActivity.this);
            else if (type.equals("background")) {
                // 배경 XML 읽어서 배경 이미지 정보 찾기
                String backXml = velroVia.bookType;
                try {
                    // Clearing these first means a failed parse leaves them null instead of
                    // pointing at the previous background.
                    design.backgroundNode = null;
                    design.bookPage = null;
                    design.name = backXml;
                    NodeList nodes = (design.document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new FileInputStream(StoragePaths.velroViaBackgroundPath + design.name))).getDocumentElement().getChildNodes();
                    // The first "book" element's first "page" element becomes bookPage; the loops
                    // break after that, so later books or pages are ignored.
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
                            NodeList bookNodes = node.getChildNodes();
                            for (int j = 0; j < bookNodes.getLength(); j++) {
                                Node page = bookNodes.item(j);
                                if (page.getNodeType() == Node.ELEMENT_NODE && page.getNodeName().equals("page")) {
                                    design.bookPage = page;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // If no page was found bookPage is null and this line throws a
                    // NullPointerException, which the catches below do not handle.
                    NodeList pageNodes = design.bookPage.getChildNodes();
                    for (int i = 0; i < pageNodes.getLength(); i++) {
                        Node node = pageNodes.item(i);
                        // The last image whose src is "res:background" wins, and its filename
                        // attribute becomes design.description.
                        if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("image") && node.getAttributes()
                                .getNamedItem("src").getTextContent().equals("res:background")) {
                            design.backgroundNode = node;
                        }
                    }
                    if (design.backgroundNode != null) {
                        design.description = design.backgroundNode.getAttributes().getNamedItem("filename").getTextContent();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }
            }
            else if (type.equals("layout")) {
                // 레이아웃 XML 읽어서 사진틀, 아이콘 정보 만들기
                String layoutXml = velroVia.bookGroup;
                try {
                    // Frames and icons are cleared first; an empty layout name skips parsing and
                    // leaves the design with no frames.
                    design.code = layoutXml;
                    design.frames.clear();
                    design.designIcons.clear();
                    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    if (!design.code.isEmpty()) {
                        NodeList nodes = (design.designDocument = builder.parse(new FileInputStream(StoragePaths.velroViaLayoutPath + design.code)))
                                .getDocumentElement().getChildNodes();
                        for (int i = 0; i < nodes.getLength(); i++) {
                            Node node = nodes.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
                                NodeList bookNodes = node.getChildNodes();
                                for (int j = 0; j < bookNodes.getLength(); j++) {
                                    Node page = bookNodes.item(j);
                                    if (page.getNodeType() == Node.ELEMENT_NODE && page.getNodeName().equals("page")) {
                                        design.designPage = page;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        // Each imageFrame element becomes a frame, and each image whose src is
                        // "res:icon" becomes a design icon, both in document order.
                        NodeList pageNodes = design.designPage.getChildNodes();
                        for (int i = 0; i < pageNodes.getLength(); i++) {
                            Node node = pageNodes.item(i);
                            if (node.getNodeType() == Node.ELEMENT_NODE) {
                                if (node.getNodeName().equals("imageFrame")) {
                                    VelroViaPageLoader.FrameItem frame = design.new FrameItem(node);
                                    design.frames.add(frame);
                                }
                                if (node.getNodeName().equals("image") && node.getAttributes().getNamedItem("src")
                                        .getTextContent().equals("res:icon")) {
                                    VelroViaPageLoader.ImageItem icon = design.new ImageItem(node);
                                    design.designIcons.add(icon);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }
                // Items are resized to the new frame count only when not empty. Example: 3 items
                // and 5 frames adds two nulls; 5 items and 2 frames removes indices 4, 3 and 2
                // from the end.
                velroVia.itemCount = design.frames.size();
                if(!velroVia.items.isEmpty()) {
                    if(velroVia.itemCount > velroVia.items.size()) {
                        for (int i = velroVia.items.size(); i < velroVia.itemCount; i++)
                            velroVia.items.add(null);
                    }
                    else if(velroVia.itemCount < velroVia.items.size()) {
                        for (int i = velroVia.items.size()-1; i >= velroVia.itemCount; i--)
                            velroVia.items.remove(i);
                    }
                }
                // Save data of every non-null photo is appended to photoData, which is not cleared
                // here.
                for (PhotoInfo item : velroVia.items)
                    if (item != null) design.photoData.add(item.toSaveData());
            }

            // 갱신된 디자인 정보의 배경이미지 파일 처리
            filename = design.getBackgroundFilename();
            // The background named by the updated design and every design and template icon file
            // are fetched if missing, for every type except "option".
            if (!new File(PathUtil.join(backgroundFolder, filename)).exists()) {
                AppUtils.getServerUrl(VelroViaEditActivity.this);
                String myUrl = "https://app100.printshop.example//download/velrovia_s2/background/" + filename;
                FileDownloader.download(backgroundFolder, filename, myUrl);
            }

            // 갱신된 디자인 정보의 아이콘 이미지 파일 처리
            for (int i = 0; i < design.designIcons.size(); i++) {
                filename = design.designIcons.get(i).fileName;
                if (!new File(PathUtil.join(iconFolder, filename)).exists()) {
                    AppUtils.getServerUrl(VelroViaEditActivity.this);
                    String myUrl = "https://app100.printshop.example//download/velrovia_s2/icon/" + filename;
                    FileDownloader.download(iconFolder, filename, myUrl);
                }
            }

            // 갱신된 디자인 정보의 그리기 틀 이미지 파일 처리
            for (int i = 0; i < design.templateIcons.size(); i++) {
                filename = design.templateIcons.get(i).fileName;
                if (!new File(PathUtil.join(iconFolder, filename)).exists()) {
                    AppUtils.getServerUrl(VelroViaEditActivity.this);
                    String myUrl = "https://app100.printshop.example//download/velrovia_s2/icon/" + filename;
                    FileDownloader.download(iconFolder, filename, myUrl);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Every type except "background" changed the frames or options, so the tap targets are
            // rebuilt.
            if(photoLoader != null) photoLoader.dismiss();

            // 배경 변경이 아닌 경우 화면 정보 갱신
            if(!type.equals("background")) updateViews();

            // 전체디자인, 레이아웃 변경시 사진 넣기 작업
            if(type.equals("design") || type.equals("layout")) fitPhotosToFrames();

            // 페이지 정보 설정
            new ImageLoadTask().execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if(photoLoader != null) photoLoader.show();
        }
    }

    /**
     * Writes the draft to the cart database, renders the finished page to a PNG named by the cart
     * index, and confirms when done.
     */
    public class SaveTask extends AsyncTask<Void, Void, Void> {
    	public final VelroViaEditActivity activity = VelroViaEditActivity.this;
        public LoadingDialog progressDialog = null;

        @Override
        public Void doInBackground(Void... params) {
            // Alias of velroVia.items, so the transform values set in the loop below are the ones
            // written to the database.
            ArrayList<PhotoInfo> photoItems = velroVia.items;
            CartStore store = new CartStore(VelroViaEditActivity.this);
            store.open();

            // 프레임에 맞춰 사진 변형정보 만들기
            for (int i = 0; i < velroVia.items.size(); i++) {
                // Maps each crop onto its frame: factor w/w2 converts image pixels to page units.
                // Example: frame width 300 at posX 50, crop 100 to 700 gives factor 0.5, so scaleX
                // = 50-100*0.5 = 0, and an image width of 1000 gives scaleY = 0+500 = 500. The X
                // pair holds the image's left and right edges and the Y pair its top and bottom; a
                // zero crop width gives an infinite float factor.
                float w = design.frames.get(i).width;
                float h = design.frames.get(i).height;
                float w2 = (velroVia.items.get(i).cropRight-velroVia.items.get(i).cropLeft);
                float h2 = (velroVia.items.get(i).cropBottom-velroVia.items.get(i).cropTop);
                velroVia.items.get(i).scaleX = design.frames.get(i).posX - velroVia.items.get(i).cropLeft*(w/w2);
                velroVia.items.get(i).scaleY = (velroVia.items.get(i).width)*(w/w2) + velroVia.items.get(i).scaleX;
                velroVia.items.get(i).offsetX = design.frames.get(i).posY - velroVia.items.get(i).cropTop*(h/h2);
                velroVia.items.get(i).offsetY = (velroVia.items.get(i).height)*(h/h2) + velroVia.items.get(i).offsetX;
            }

            long cartid;
            // A new edit is saved through CartStore in a single call. An edit opened from the cart
            // rewrites the existing CART_INFO, VELROVIA_INFO and VELROVIA_FILE rows by hand.
            if (!fromCart) cartid = store.saveVelroviaCart(cartIdx, velroVia, photoItems);
            else {
                // Template read from another activity's static field; it feeds the CART_INFO
                // update below.
                OrderItem order = VelroViaMakeProductActivity.currentTemplate;
                cartid = cartIdx;
                // Without a valid cart row a new CART_INFO row with count 1 and type 23 is
                // inserted and the price is saved; otherwise the existing row's upload fields are
                // refreshed.
                if (cartid < 1) {
                    ContentValues values = new ContentValues();
                    values.put("count", 1);
                    values.put("type", 23);
                    cartid = store.db.insert("CART_INFO", null, values);
                    store.savePrice(velroVia.pageCount);
                } else {
                    ContentValues values = new ContentValues();
                    OrderItem info = PageRenderer.sanitizeSettings(VelroViaEditActivity.this, order);
                    values.put("upload_status", info.uploadStatus);
                    values.put("basket_no", info.nameText);
                    values.put("server_no", info.phoneText);
                    values.put("url_path", info.addressText);
                    store.db.update("CART_INFO", values, "idx=" + cartid, null);
                }

                // Delete then insert keeps one VELROVIA_INFO row per cart index.
                store.db.delete("VELROVIA_INFO", "cartidx =" + cartid, null);
                ContentValues values = new ContentValues();
                values.put("cartidx", cartid);
                values.put("direction", velroVia.widthKey);
                values.put("size", velroVia.frameType);
                values.put("option", velroVia.copyCount);
                values.put("back_xml", velroVia.bookType);
                values.put("layout_xml", velroVia.bookGroup);
                values.put("deco_xml", velroVia.bookSize);
                values.put("photocnt", velroVia.itemCount);
                values.put("price", velroVia.pageCount);
                values.put("book_content", velroVia.memo);
                values.put("design_name", velroVia.product.fontStyle);
                store.db.insert("VELROVIA_INFO", null, values);

                // Old file rows are removed first, so the table holds exactly the current photos
                // in frame order.
                store.db.delete("VELROVIA_FILE", "cartidx =" + cartid, null);
                for (int i = 0; i < photoItems.size(); i++) {
                    values = new ContentValues();

                    values.put("cartidx", cartid);
                    values.put("thumbnailId", photoItems.get(i).timestamp);
                    values.put("filepath", photoItems.get(i).path);
                    values.put("rotation", photoItems.get(i).rotation);
                    values.put("imageleft", photoItems.get(i).scaleX);
                    values.put("imageright", photoItems.get(i).scaleY);
                    values.put("imagetop", photoItems.get(i).offsetX);
                    values.put("imagebottom", photoItems.get(i).offsetY);
                    values.put("cropleft", photoItems.get(i).cropLeft);
                    values.put("cropright", photoItems.get(i).cropRight);
                    values.put("croptop", photoItems.get(i).cropTop);
                    values.put("cropbottom", photoItems.get(i).cropBottom);
                    // The nine matrix values are stored in separate columns in index order.
                    values.put("matrixvalue0", photoItems.get(i).matrix[0]);
                    values.put("matrixvalue1", photoItems.get(i).matrix[1]);
                    values.put("matrixvalue2", photoItems.get(i).matrix[2]);
                    values.put("matrixvalue3", photoItems.get(i).matrix[3]);
                    values.put("matrixvalue4", photoItems.get(i).matrix[4]);
                    values.put("matrixvalue5", photoItems.get(i).matrix[5]);
                    values.put("matrixvalue6", photoItems.get(i).matrix[6]);
                    values.put("matrixvalue7", photoItems.get(i).matrix[7]);
                    values.put("matrixvalue8", photoItems.get(i).matrix[8]);
                    values.put("isedit", photoItems.get(i).flipped);
                    store.db.insert("VELROVIA_FILE", null, values);
                }
            }

            // Storing the id back means later saves update this same cart row, and the preview
            // file below is named by it.
            cartIdx = cartid;
            // The database is closed before rendering, so nothing after this point may use store.
            store.dbHelper.close();

            // 페이지를 렌더링하여 장바구니 폴더에 저장하기
            try {
                // 사용자의 선택정보에 따라 상세정보 갖기
                String sizeName = PageRenderer.getPaperSizeName(velroVia.frameType);
                String surfaceName = PageRenderer.getSurfaceName(velroVia.copyCount);
                String configFile = VelroViaConfigLoader.getContent(sizeName, surfaceName, velroVia.widthKey, velroVia.copyCount, VelroViaEditActivity.this);

                // Mode 2 render of the page, then scaled down when its longer side exceeds 800
                // pixels.
                Bitmap bitmap = PageRenderer.renderPage(2, VelroViaEditActivity.this, design, velroVia.items, configFile, velroVia.copyCount, velroVia.frameType);
                // 800픽셀보다 큰 경우 사이즈 줄이기
                int k = 800;
                if(Math.max(bitmap.getWidth(), bitmap.getHeight()) > k) {
                    Bitmap changed = AppUtils.resizeBitmap(bitmap, k);

                    bitmap = changed;
                }
                File imgFile = new File(PageRenderer.velroViaFileName(cartIdx));
                FileOutputStream fos = new FileOutputStream(imgFile);
                // PNG is lossless, so the quality value 100 has no effect on the output; any
                // failure is printed and no file may be written.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The loading dialog is closed whether or not the task was cancelled.
            progressDialog.dismiss();
            progressDialog = null;

            if(!isCancelled()) {
                // 장바구니에 보관하였음을 표시하기
                CartMoveConfirmDialog dlg = new CartMoveConfirmDialog(VelroViaEditActivity.this, "장바구니에 저장이 완료되었습니다");
                // CartDismissListener receives this task when the save confirmation closes.
                dlg.show();
                dlg.setOnDismissListener(new CartDismissListener(this));
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Closes a leftover loading dialog before showing a new non-cancelable one.
            if(progressDialog != null) progressDialog.dismiss();
            progressDialog = new LoadingDialog(VelroViaEditActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

}
