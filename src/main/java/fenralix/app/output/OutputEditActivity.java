/*
 * Edits a printed photo product page by page. onCreate reads a DesignState from the launching
 * Intent, shows the static pages vector in a ViewPager through OutputPagerAdapter, and wires the
 * bottom menus. Photo pick and photo edit screens report back through onActivityResult, while the
 * design, layout and background dialogs replace the current page's template or background and then
 * refresh the pager. Photo slots live in two parallel lists, each page's itemList and the row of
 * output.itemGrid with the same index, and the code that changes slots updates both. Saving
 * renders the first page to a PNG in SaveTask, copies page contents into the DesignState and
 * stores it with CartStore, while DownloadTask fetches missing artwork for the current page after
 * a design change.
 */
package fenralix.app.output;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.FileDownloader;
import androidx.viewpager.widget.ViewPager;

import app.model.BookmarkStore;
import app.model.OrderItem;

import common.LayoutInfo;
import util.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.FenralixBaseActivity;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.cart.CartStore;

import app.print.PhotoInfo;

import app.galrilio.ui.PageImage;

import app.layoutchange.BackgroundChangeDialog;
import app.layoutchange.DesignChangeDialog;
import app.layoutchange.DesignState;
import app.layoutchange.LayoutChangeDialog;
import app.layoutchange.OutputPagerAdapter;

import app.upload.LabeledConfirmDialog;
import app.upload.ConfirmTwoLabelDialog;
import app.upload.LoadingDialog;
import app.upload.NoticeDialog;
import app.upload.ResolutionCheckDialog;
import app.upload.PhotoEditGuideDialog;
import app.upload.PhotoPrintOptionDialog;

import ui.DesignBackgroundDialog;
import ui.DesignIdDialog;
import ui.DesignListLoader;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookData.BookAttribute;
import fenralix.app.general.PortOnePhotoSelectActivity;
import fenralix.app.output.designid.DesignIDSelectActivity;

/**
 * The activity is its own click listener, touch listener and page-change listener; onTouch returns
 * false so touch events are never consumed, and onPageSelected is the only place where currentPage
 * changes and the page title bar is redrawn.
 */
public class OutputEditActivity extends FenralixBaseActivity implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener {
    /**
     * Design being edited, deserialized from the "Output" extra; its designType picks the layout,
     * the titles, the price source and which dialogs open, and SaveTask stores it, so it must be
     * non-null once onCreate gets past its guards.
     */
    public DesignState output;
    /**
     * Pager showing one page per item; on designType 22 onCreate resizes it to the first page's
     * aspect ratio.
     */
    public ViewPager viewPager;
    /**
     * Index of the page in view; only onPageSelected assigns it, and onClick, onActivityResult,
     * the dialog dismiss listeners and DownloadTask all read it to find the page to change, so
     * they act on whatever page is showing when they run.
     */
    public int currentPage = 0;
    /**
     * Static and never assigned in this class, so it must already hold the pages before the
     * activity starts; onCreate finishes at once when it is null or empty, and each element's
     * itemList is kept the same length as the output.itemGrid row of the same index.
     */
    public static Vector<OutputBookPage> pages;
    public boolean fromCart;
    /**
     * Static order record never assigned here; SaveTask reads it only when editing an item that
     * came from the cart, passing it through PageRenderer.sanitizeSettings before copying its
     * upload fields into existing cart rows.
     */
    public static OrderItem uploadInfo;
    /**
     * Replaced in onCreate by the "DesignList" extra and handed to the design change dialogs as
     * their categories.
     */
    public ArrayList<BookData> designList = new ArrayList<>();

    /**
     * Guard for the arrow buttons: each press clears it and turnHandler sets it back 100 ms later,
     * so taps arriving in between are dropped and rapid tapping moves at most one page per
     * interval.
     */
    public boolean canTurnPage = true;
    /**
     * Holds 0 or 1; starts as output.outputHeight and is written back there when the settings
     * dialog is applied, and the dialog receives it as brightFlag > 0.
     */
    public int brightFlag;
    /**
     * Holds 0 or 1; starts as output.outputWidth and is written back there when the settings
     * dialog is applied, and the dialog receives it as upperFlag > 0.
     */
    public int upperFlag;
    /**
     * Last index or category returned by a layout dialog, passed to the constructor of the next
     * layout dialog that opens; it is updated on every dismiss, even when nothing was chosen.
     */
    public int layoutIndex = 0;

    /**
     * Created in onCreate and null before that, which refreshPager checks; refreshPager and
     * titleHandler mutate this same instance rather than replacing it.
     */
    public OutputPagerAdapter pagerAdapter;

    /**
     * The order of steps matters: the design must be read and null-checked before setContentView
     * because the layout depends on its designType, and the pages check must come before the
     * adapter is built from pages.size(); both early exits go through handleMissingOutput and skip
     * the rest of setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        output = (DesignState) getIntent().getSerializableExtra("Output");
        if (output == null) {
            handleMissingOutput();
            return;
        }

        // The two layouts differ, so every id looked up below, including all ids in clickableIds,
        // must exist in whichever layout designType selects, or findViewById returns null and the
        // call on it throws.
        int layoutRes = (output.designType == 22) ? R.layout.designid_edit : R.layout.output_edit;
        setContentView(layoutRes);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // fromCart decides where a cancelled edit returns to and whether SaveTask updates existing
        // cart rows or only saves the design.
        fromCart = getIntent().getBooleanExtra("fromcart", false);

        @SuppressWarnings("unchecked")
        ArrayList<BookData> designs = (ArrayList<BookData>) getIntent().getSerializableExtra("Category");

        @SuppressWarnings("unchecked")
        ArrayList<BookData> fromListDesigns = (ArrayList<BookData>) getIntent().getSerializableExtra("DesignList");
        // designList takes the "DesignList" extra as is, so it is null when the extra is absent,
        // and that null is what the design change dialogs then receive as categories.
        designList = fromListDesigns;

        // The two print options are kept in the design's outputHeight and outputWidth fields;
        // copying them here lets the settings dialog and updateProductInfo work from the same
        // values.
        brightFlag = output.outputHeight;
        upperFlag = output.outputWidth;

        if (!fromCart) {
            LayoutInfo layoutInfo = (LayoutInfo) getIntent().getSerializableExtra("Layout");
        }

        viewPager = findViewById(R.id.viewpager);

        // Without at least one page there is nothing to show; the layout is already set at this
        // point, and finishing here closes the screen before the pager is ever given an adapter.
        if (pages == null || pages.size() < 1 || output == null) {
            handleMissingOutput();
            return;
        }

        // For designType 22 the pager is sized to the page shape; for example, if dpToPx returns
        // 200 for 80 on a 1080 px wide screen, the width becomes 880, and a first page of 600 by
        // 900 gives ratio 880/600 ≈ 1.467 and a height of 1320.
        if (output.designType == 22) {
            ViewGroup.LayoutParams params = viewPager.getLayoutParams();
            getWindowManager().getDefaultDisplay();
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            params.width = size.x - PageRenderer.dpToPx(this, 80.0F);
            // The float cast keeps the ratio fractional; integer division of 880 by 600 would give
            // 1 and squash the page height.
            float ratio = (float) params.width / pages.get(0).getMainWidth();
            params.height = (int) (ratio * pages.get(0).getMainHeight());
            viewPager.setLayoutParams(params);
        }

        // The count is fixed from pages.size() here; refreshPager later pushes a new count and the
        // current design state into this same adapter instead of building a new one.
        pagerAdapter = new OutputPagerAdapter(getSupportFragmentManager(), pages.size(), this, output, viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(currentPage);

        // Loop to attach OnClickListeners
        int[] clickableIds = {
                R.id.btnBack, R.id.btnSave, R.id.btnGoNextPage, R.id.btnGoPrevPage,
                R.id.layoutPhotoChangeMenu, R.id.layoutDesignChangeMenu, R.id.layoutSaveMenu,
                R.id.layoutPhotoChange, R.id.layoutPhotoEdit, R.id.layoutDesignChange,
                R.id.layoutLayoutChange, R.id.layoutBackgroundChange, R.id.btnSetting
        };
        // Every id must resolve in the chosen layout, or setOnClickListener is called on null and
        // onCreate throws.
        for (int id : clickableIds) {
            findViewById(id).setOnClickListener(this);
        }

        // btnSetting gets the click listener in every layout, but it is made visible only for
        // designType 22; in other layouts it keeps whatever visibility the layout gives it.
        if (output.designType == 22) {
            findViewById(R.id.btnSetting).setVisibility(View.VISIBLE);
        }

        // Visibility and Padding overrides
        findViewById(R.id.btnSave).setOnClickListener(this);
        // setPadding takes raw pixels, so these arrow paddings do not scale with screen density.
        findViewById(R.id.btnGoNextPage).setPadding(0, 20, 5, 20);
        findViewById(R.id.btnGoPrevPage).setPadding(5, 20, 0, 20);

        // Called directly so the title and arrow buttons match page 0 before any swipe; it posts
        // to titleHandler, which uses pagerAdapter, so it must come after the adapter is set.
        onPageSelected(0);

        // Title by product type
        String prefix = output.dualPage ? "방수" : "";
        // The prefix is prepended only when dualPage is true; types 1 to 3, 11 to 13 and 22 get
        // their own titles, and every other type, 21 included, gets the last one.
        int type = output.designType;
        String tite1;

        if (type == 1 || type == 2 || type == 3) {
            tite1 = prefix + "종이슬로건 편집";
        } else if (type == 12 || type == 11 || type == 13) {
            tite1 = prefix + "포스터 편집";
        } else if (type == 22) {
            tite1 = prefix + "디자인 증명사진";
        } else {
            tite1 = prefix + "포토엽서 편집";
        }

        ((TextView) findViewById(R.id.txtDetailTitle)).setText(tite1);
        // updateProductInfo also sets output.offset and the price label, so the price is known
        // before the first save.
        updateProductInfo();

        // Guide Dialog logic
        if (output.designType == 21) {
            // The guide shows on every start until the user confirms it once; the flag lives in
            // the "fenralix_photo" preferences and defaults to true, so a first run always shows
            // it for designType 21.
            SharedPreferences localStorage = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            if (localStorage.getBoolean("OUTPUTPOSTCARD57_GUIDE", true)) {
                PhotoEditGuideDialog dlg = new PhotoEditGuideDialog(this, 18);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing without confirming leaves the flag true, so the guide appears
                        // again next time; commit writes synchronously on the UI thread.
                        if (((PhotoEditGuideDialog)dialog).confirmed) {
                            SharedPreferences localStorage = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                            SharedPreferences.Editor editor = localStorage.edit();
                            editor.putBoolean("OUTPUTPOSTCARD57_GUIDE", false);
                            editor.commit();
                        }
                    }
                });
                dlg.show();
            }
        }
    }

    /**
     * Called after any page change: it pushes the shared output object and the current page count
     * into the adapter, redraws it, and reruns onPageSelected so the title and arrows follow;
     * before onCreate has built the adapter it does nothing.
     */
    public final void refreshPager() {
        if (pagerAdapter != null) {
            pagerAdapter.designState = output;
            pagerAdapter.count = pages.size();
            pagerAdapter.notifyDataSetChanged();
            onPageSelected(currentPage);
        }
    }

    /**
     * Builds the product label from designType; totalPage is pageCount / 2 with integer division
     * unless dualPage is set, so pageCount 8 gives 4 sheets, 7 gives 3, and with dualPage 8 gives
     * 8.
     */
    public final void updateProductInfo() {
        // Calculation for total pages and product name
        int totalPage = output.pageCount / 2;
        if (output.dualPage) {
            totalPage = output.pageCount;
        }
        // sizeText is used only in the branches for types 1 to 3 and 11 to 13; types not matched
        // by any branch get an empty label.
        String sizeText = PageRenderer.getSizeLabel2(output.designType);
        String menuName = "";

        if (output.designType == 1 || output.designType == 2 || output.designType == 3) {
            menuName = sizeText + "(" + totalPage + "장)/" + output.galriLio.fontFace;
        } else if (output.designType == 21) {
            menuName = "포토엽서(" + totalPage + "장)/" + output.galriLio.fontFace;
        } else if (output.designType == 11 || output.designType == 12 || output.designType == 13) {
            menuName = sizeText + " /" + output.galriLio.fontFace;
        } else if (output.designType == 22) {
            // For type 22 the label is the thumbnail with every "did" removed, a face type chosen
            // by outputWidth == 1 and an extra suffix when outputHeight == 1; these are the fields
            // the settings dialog writes, which is why it calls this method after applying.
            String size = output.galriLio.thumbnail.replaceAll("did", "");
            String facetype = output.outputWidth == 1 ? "유광" : "무광";
            menuName = size + " / " + facetype;
            if (output.outputHeight == 1) {
                menuName += " / 보정";
            }
        }

        ((TextView) findViewById(R.id.tvProductName)).setText(menuName);
        ((TextView) findViewById(R.id.tvProductName)).setTextColor(getResources().getColor(R.color.black));

        // Price logic extracted to reduce clutter
        updateOffset();
    }

    /**
     * Sets output.offset, the price SaveTask adds to the cart, and shows it; for example 12000 is
     * formatted by "#,##0" as "12,000" and followed by the currency suffix.
     */
    private void updateOffset() {
        DecimalFormat formatter = new DecimalFormat("#,##0");

        // The thumbnail is split on '^', a regex-escaped caret, and the position whose entry
        // equals getPaperSizeName3(designType) is searched; when no entry matches, selectNum stays
        // 0 and the first entry's price is used.
        String[] thumbnailSizes = output.galriLio.thumbnail.split("\\^");
        int selectNum=0;
        for(int w=0;w<thumbnailSizes.length;w++){
            if(thumbnailSizes[w].equals(PageRenderer.getPaperSizeName3(output.designType))){
                selectNum=w;
                break;
            }
        }

        // Type 22 ignores the search result and takes its price from the DesignListLoader entry
        // for the whole thumbnail string, cast to int.
        if (output.designType == 22) {
            output.offset = (int) DesignListLoader.load(OutputEditActivity.this, output.galriLio.thumbnail).price;

        }else{
            // The position found in thumbnail indexes sizeName; with thumbnail "S^M^L", a match on
            // "M" gives selectNum 1, and sizeName "9000^12000^15000" then gives 12000, while a
            // non-numeric entry makes Integer.valueOf throw NumberFormatException.
            String[] perfixSize = output.galriLio.sizeName.split("\\^");
            output.offset = (Integer.valueOf(perfixSize[selectNum]));
        }
        ((TextView) findViewById(R.id.tvPrice)).setText(formatter.format(output.offset) + "원");

    }


    /**
     * Makes the slot count of page index equal its frame count after a template change, padding
     * with null (2 items and 4 frames add 2 nulls) or trimming from the end, in both itemList and
     * the matching itemGrid row; the itemGrid row must mirror itemList in length and null
     * positions, or the index or reset calls below fail.
     */
    public void syncSlots(int index) {
        if (pages.get(index).itemList.size() < pages.get(index).frames.size()) {
            int diffSize = pages.get(index).frames.size() - pages.get(index).itemList.size();
            for (int i = 0; i < diffSize; i++) {
                pages.get(index).itemList.add(null);
                output.itemGrid.get(index).add(null);
            }
        } else if (pages.get(index).itemList.size() > pages.get(index).frames.size()) {
            // Removing from the highest index down keeps the indices still to be removed valid;
            // with 5 items and 3 frames it removes index 4, then 3.
            for (int i = pages.get(index).itemList.size() -1; i >= pages.get(index).frames.size(); i--) {
                pages.get(index).itemList.remove(i);
                output.itemGrid.get(index).remove(i);
            }
        }
        // Every photo that remains is reset in both lists, since its old placement no longer fits
        // the new frames.
        for (int i = 0; i < pages.get(index).itemList.size(); i++) {
            if (pages.get(index).itemList.get(i) != null) {
                pages.get(index).itemList.get(i).reset();
                output.itemGrid.get(index).get(i).reset();
            }
        }
    }

    /**
     * Applies a chosen design to page index: background from attrKey, template from attrName and
     * attrLabel, then the slot sync so the slots match the new frames; DownloadTask then fetches
     * any missing artwork and refreshes the pager when it finishes, so no refresh is needed here.
     */
    public void applyPageEdit(BookAttribute selectedItem, int index) {
        pages.get(index).loadMainPage(selectedItem.attrKey);
        pages.get(index).loadTemplate(selectedItem.attrName, selectedItem.attrLabel);
        syncSlots(index);
        new DownloadTask().execute();
    }


    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int i) {
        // This is the only writer of currentPage; the title work is posted to titleHandler, so it
        // runs on a later turn of the main loop rather than inside the pager callback.
        currentPage = i;
        titleHandler.sendEmptyMessage(0);
    }

    /**
     * Created without a Looper argument, so it binds to the thread that builds the activity, the
     * main thread; its only job is to re-enable arrow presses after the delay set in onClick.
     */
    public Handler turnHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            canTurnPage = true;
        }
    };

    /**
     * Redraws the page caption and arrows for currentPage; with dualPage every page is a front
     * numbered currentPage + 1, otherwise pages pair into sheets as described below.
     */
    public Handler titleHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            TextView txtLeftPageTitle = findViewById(R.id.txtLeftPageTitle);
            TextView txtRightPageTitle = findViewById(R.id.txtRightPageTitle);

            // Returns early when either caption view is missing from the layout, before touching
            // the arrows or the adapter.
            if(txtLeftPageTitle == null || txtRightPageTitle == null) return;

            txtLeftPageTitle.setVisibility(View.GONE);
            txtRightPageTitle.setVisibility(View.VISIBLE);

            if(output.dualPage) {
                txtRightPageTitle.setText((currentPage + 1) + "장 앞면");
            }else {
                // Odd pages are backs and even pages fronts of sheet currentPage / 2 + 1; page 3
                // gives 3 / 2 + 1 = 2, the back of sheet 2, and page 4 gives the front of sheet 3.
                if(currentPage%2!=0) {
                    txtRightPageTitle.setText(currentPage/2+1 + "장 뒷면");
                } else {
                    txtRightPageTitle.setText(currentPage/2+1 + "장 앞면");
                }
            }

            View btnGoNextPage = findViewById(R.id.btnGoNextPage);
            View btnGoPrevPage = findViewById(R.id.btnGoPrevPage);
            btnGoNextPage.setVisibility(View.VISIBLE);
            btnGoPrevPage.setVisibility(View.VISIBLE);

            // Because of the else-if, on a one-page set only the previous arrow is hidden; a next
            // press there reaches onClick's last-page message instead.
            if(currentPage==0) {
                btnGoPrevPage.setVisibility(View.GONE);
            } else if(currentPage==pages.size()-1) {
                btnGoNextPage.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the caption and next arrow taking space, so the bar
            // layout does not shift for type 22.
            if(output.designType==22) {
                txtRightPageTitle.setVisibility(View.INVISIBLE);
                btnGoNextPage.setVisibility(View.INVISIBLE);
            }

            // This logic forces the adapter to refresh all pages currently loaded in the pager
            OutputPagerAdapter adapter = pagerAdapter;
            // The flag is off only while notifyDataSetChanged runs and is set back right after, on
            // the same adapter instance that refreshPager updates.
            adapter.reloadEnabled = false;
            adapter.notifyDataSetChanged();
            pagerAdapter.reloadEnabled = true;
        }
    };

    /**
     * Receives the results of the two requests onClick starts: 15 from the photo picker and 17
     * from the photo editor; cancelled results and any other code change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) return;

        OutputBookPage page;

        // Handling Photo Selection (Request Code 15) or Photo Edit (Request Code 17)
        if (requestCode == 15) {
            // A picked file becomes a new PageImage carrying the picker's timestamp, path and
            // size, with the rotation read from the file's EXIF data by AppUtils.getExifRotation.
            PhotoInfo select = (PhotoInfo) data.getSerializableExtra("SelFile");
            if (select == null) return;

            page = pages.get(currentPage);
            PageImage file = new PageImage();
            file.timestamp = select.timestamp;
            file.name = select.path;
            file.type2 = AppUtils.getExifRotation(file.name);
            file.imageWidth = select.width;
            file.imageHeight = select.height;

            // clickedIndex -1 means no slot is selected, so the picked photo is dropped.
            if(page.clickedIndex == -1) return;

            // Update internal page model and global output state
            page.itemList.set(page.clickedIndex, file);
            // Both lists are written at the same index, keeping the parallel state that syncSlots
            // and SaveTask rely on.
            output.itemGrid.get(currentPage).set(page.clickedIndex, file);

        } else if (requestCode == 17) {
            PageImage file = (PageImage)data.getSerializableExtra("OUTPUT_FILE");
            if (file == null) return;

            page = pages.get(currentPage);
            page.itemList.set(page.clickedIndex, file);
            output.itemGrid.get(currentPage).set(page.clickedIndex, file);
        } else {
            return;
        }

        // Clearing the selection means the next change on a page with several frames needs a fresh
        // slot choice.
        page.clickedIndex = -1;

        // refreshPager redraws the pager so the new photo appears in its frame.
        refreshPager();

    }

    /**
     * Called from onCreate when there are no pages or no design state to edit: the screen closes
     * at once without a transition.
     */
    public void handleMissingOutput() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // The prompt names the screen the user will return to, the cart or design selection,
        // depending on fromCart.
        String message = fromCart ? "편집을 취소하고\n장바구니로 이동하시겠습니까?" : "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?";

        LabeledConfirmDialog dlg = new LabeledConfirmDialog(this, message, "예", "아니오");

        dlg.show();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a confirmed dialog leaves; both paths start the next screen, finish this
                // one and turn off the transition animation.
                if (((LabeledConfirmDialog)dialog).confirmed) {
                    if (fromCart) {
                        Intent intent = new Intent(OutputEditActivity.this, CartActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                    else {
                        Intent intent;

                        // The type 22 selection screen gets the thumbnail under "Size"; other
                        // types get designType under "Product".
                        if (output.designType==22) {
                            intent = new Intent(OutputEditActivity.this, DesignIDSelectActivity.class);
                            intent.putExtra("Size", output.galriLio.thumbnail);
                        }
                        else {
                            intent = new Intent(OutputEditActivity.this, OutputDesignSelectActivity.class);
                            intent.putExtra("Product", output.designType);
                        }

                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);

                        // The bookmark store is cleared only on the design-selection path, after
                        // that screen has been started.
                        BookmarkStore.bookmarks.clear();
                    }
                }
            }

        });
    }

    /**
     * page is captured once per click; the dismiss listeners below read frames and photos from
     * this captured page but apply changes at currentPage, so they assume the pager has not moved
     * while their dialog was open.
     */
    @Override
    public void onClick(View v) {
        OutputBookPage page = pages.get(currentPage);
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;

            // An arrow press while canTurnPage is false returns at once, dropping the tap.
            case R.id.btnGoPrevPage:
                if (!canTurnPage) return;
                canTurnPage = false;

                // The re-enable message is still scheduled on the first page; without it
                // canTurnPage would stay false and the arrows would stop working.
                if (currentPage==0) {
                    showMessage("첫 페이지 입니다");
                    turnHandler.sendEmptyMessageDelayed(0, 100);
                    break;
                }

                if (currentPage > 0) {
                    viewPager.setCurrentItem(currentPage - 1);
                }

                turnHandler.sendEmptyMessageDelayed(0, 100);
                break;
            case R.id.btnGoNextPage:
                if(!canTurnPage) return;
                canTurnPage = false;

                // Same pattern for the last page, which shows its own message and schedules the
                // same re-enable.
                if (currentPage == pages.size()-1) {
                    showMessage("마지막 페이지 입니다");
                    turnHandler.sendEmptyMessageDelayed(0, 100);
                    break;
                }

                if (currentPage < pages.size()-1) {
                    viewPager.setCurrentItem(currentPage + 1);
                }

                turnHandler.sendEmptyMessageDelayed(0, 100);
                break;
            // Toggles the photo popup; pages without frames show a toast instead, opening the
            // photo popup closes the design popup, and the design icon is reset either way.
            case R.id.layoutPhotoChangeMenu:
                if (page.frames.size()==0) {
                    Toast toast = Toast.makeText(this, "사진이 들어가지 않는 페이지입니다.", Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                }

                if (findViewById(R.id.layoutPhotoPopup).getVisibility()==View.VISIBLE) {
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                    ImageView imgPhotoMenu = findViewById(R.id.imagePhotoMenu);
                    imgPhotoMenu.setImageResource(R.drawable.bottom_photo2);
                }
                else {
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.VISIBLE);
                    findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
                    ImageView imgPhotoMenu = findViewById(R.id.imagePhotoMenu);
                    imgPhotoMenu.setImageResource(R.drawable.bottom_close2);
                }

                ImageView imgChangeMenu = findViewById(R.id.imageChangeMenu);
                imgChangeMenu.setImageResource(R.drawable.bottom_design2);
                break;
            // Mirror of the photo menu: toggles the design popup, always hides the photo popup and
            // swaps the icons to match.
            case R.id.layoutDesignChangeMenu:
                if (findViewById(R.id.layoutChangePopup).getVisibility()==View.VISIBLE) {
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);
                    ImageView imgPhotoMenu = findViewById(R.id.imagePhotoMenu);
                    imgPhotoMenu.setImageResource(R.drawable.bottom_photo2);

                    imgChangeMenu = findViewById(R.id.imageChangeMenu);
                    imgChangeMenu.setImageResource(R.drawable.bottom_design2);
                }else {
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutChangePopup).setVisibility(View.VISIBLE);
                    ImageView imgPhotoMenu = findViewById(R.id.imagePhotoMenu);
                    imgPhotoMenu.setImageResource(R.drawable.bottom_photo2);

                    imgChangeMenu = findViewById(R.id.imageChangeMenu);
                    imgChangeMenu.setImageResource(R.drawable.bottom_close2);
                }
                break;
            // The title-bar save button and the save menu share this path, which first closes both
            // popups.
            case R.id.btnSave:
            case R.id.layoutSaveMenu:
                findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);

                // Finds the first empty slot; with three pages and a null in page 1, the inner
                // break leaves the slot loop, the outer check sees isBlank and stops, leaving
                // emptyPage 1.
                boolean isBlank = false;
                int emptyPage = 0;

                for (int i=0; i<pages.size(); i++) {
                    for (int j=0; j<pages.get(i).itemList.size(); j++)
                        if (pages.get(i).itemList.get(j) == null) {
                            isBlank = true;
                            emptyPage = i;
                            break;
                        }

                    if (isBlank)
                        break;
                }

                if (isBlank) {
                    // The page index is copied into a final local so the anonymous listener can
                    // use it.
                    final int targetPage = emptyPage;
                    ConfirmTwoLabelDialog dlg = new ConfirmTwoLabelDialog(this, "빈 사진틀이 있습니다.\n해당 페이지로 이동할까요?", "예", "아니요");
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Yes jumps the pager to the page with the empty slot and No shows a
                            // NoticeDialog; neither saves, so a save happens only when every slot
                            // is filled.
                            if (((ConfirmTwoLabelDialog)dialog).confirmed)
                                viewPager.setCurrentItem(targetPage);
                            else
                                new NoticeDialog(OutputEditActivity.this).show();
                        }
                    });
                    dlg.show();
                }
                else
                    new SaveTask().execute();

                break;
            case R.id.layoutPhotoChange:
                // Reuses the photo menu handler to toggle the photo popup before acting on the
                // chosen slot.
                onClick(findViewById(R.id.layoutPhotoChangeMenu));
                if (page.frames.size() == 0)
                    break;
                else if ((page.frames.size()!=1 ) && page.clickedIndex == -1) {
                    Toast.makeText(this, "사진을 선택해주세요", Toast.LENGTH_LONG).show();
                    break;

                }
                // A page with exactly one frame selects it automatically; pages with several
                // frames need a slot chosen first, and pages with none do nothing.
                if (page.frames.size()==1)
                    page.clickedIndex = 0;

                // cut comes from the page's cutline type, and type 22 uses the thumbnail without
                // "did" for both cut and size; when no branch matches, cut stays empty.
                String cut = "", size = "";
                if(PageRenderer.getCutlineType(output.designType).equals("slogan")){
                    cut=PageRenderer.getSizeDimensions(3);}
                else if(PageRenderer.getCutlineType(output.designType).equals("poster")){
                    cut=PageRenderer.getSizeDimensions(12);
                }else if(PageRenderer.getCutlineType(output.designType).equals("postcard")){
                    cut=PageRenderer.getSizeDimensions(21);
                }else if(output.designType==22){
                    cut = output.galriLio.thumbnail.replaceAll("did", "");
                }

                size = PageRenderer.getSizeDimensions(output.designType);

                if(output.designType==22)size=cut;
                float wid1=page.getMainWidth();
                float hig1=page.getMainHeight();

                float wid2=page.frames.get(page.clickedIndex).width;
                float hig2=page.frames.get(page.clickedIndex).height;

                // Minimum photo width and height come from PageRenderer, using 150, the page size,
                // the cut, the clicked frame's size and the size string; width uses the frame's
                // width and height its height.
                int rightsize=PageRenderer.computeScaledWidth(150, wid1, hig1, cut, wid2, size);
                float wid1_1=page.getMainWidth();
                float hig1_1=page.getMainHeight();

                float wid2_2=page.frames.get(page.clickedIndex).width;
                float hig2_2=page.frames.get(page.clickedIndex).height;

                int rightsize2=PageRenderer.computeScaledHeight(150,wid1_1, hig1_1, cut, page.frames.get(page.clickedIndex).height, size);
                BookmarkStore.bookmarks.clear();
                Intent midIntent = new Intent(this, PortOnePhotoSelectActivity.class);
                // ALLOW is true for postcard, poster and designType 22 and false otherwise; the
                // picker also receives the minimum size.
                if(PageRenderer.getCutlineType(output.designType).equals("postcard") || PageRenderer.getCutlineType(output.designType).equals("poster") || output.designType==22){
                    midIntent.putExtra("ALLOW",true);
                }else{
                    midIntent.putExtra("ALLOW",false);
                }

                midIntent.putExtra("MIN_WIDTH", rightsize);
                midIntent.putExtra("MIN_HEIGHT", rightsize2);
                // The picker's answer comes back to onActivityResult as request 15 and is written
                // to page.clickedIndex, so the selection made above must still be set then.
                startActivityForResult(midIntent, 15);
                break;
            case R.id.layoutPhotoEdit:
                onClick(findViewById(R.id.layoutPhotoChangeMenu));
                if (page.frames.size() == 0)
                    break;
                else if ((page.frames.size()!=1 ) && page.clickedIndex == -1) {
                    Toast.makeText(this, "사진을 선택해주세요", Toast.LENGTH_LONG).show();
                    break;

                }
                if (page.frames.size()==1)
                    page.clickedIndex = 0;

                // Editing needs a photo already in the slot; an empty slot only shows a toast.
                if(page.itemList.get(page.clickedIndex)==null) {
                    Toast.makeText(this, "사진을 넣어주세요", Toast.LENGTH_LONG).show();
                    break;
                }

                cut = "";
                if(PageRenderer.getCutlineType(output.designType).equals("slogan")){
                    cut=PageRenderer.getSizeDimensions(3);}
                else if(PageRenderer.getCutlineType(output.designType).equals("poster")){
                    cut=PageRenderer.getSizeDimensions(12);
                }else if(PageRenderer.getCutlineType(output.designType).equals("postcard")){
                    cut=PageRenderer.getSizeDimensions(21);
                }else if(output.designType==22){
                    cut = output.galriLio.thumbnail.replaceAll("did", "");
                }

                 size = PageRenderer.getSizeDimensions(output.designType);
                if(output.designType==22)
                    size=cut;

                 wid1=page.getMainWidth();
                 hig1=page.getMainHeight();

                 wid2=page.frames.get(page.clickedIndex).width;
                 hig2=page.frames.get(page.clickedIndex).height;

                 rightsize=PageRenderer.computeScaledWidth(150, wid1, hig1, cut, wid2, size);
                 wid1_1=page.getMainWidth();
                 hig1_1=page.getMainHeight();

                 wid2_2=page.frames.get(page.clickedIndex).width;
                 hig2_2=page.frames.get(page.clickedIndex).height;

                 rightsize2=PageRenderer.computeScaledHeight(150,wid1_1, hig1_1, cut, page.frames.get(page.clickedIndex).height, size);


                // The editor receives the current photo, the frame rectangle, the minimum size and
                // IMAGE_MODE 1; its result returns as request 17 and replaces the photo in the
                // same slot.
                Intent midIntent2 = new Intent(this, OutputPhotoEditActivity.class);
                midIntent2.putExtra("OUTPUT_FILE", page.itemList.get(page.clickedIndex));
                midIntent2.putExtra("FRAME_LEFT", page.frames.get(page.clickedIndex).left);
                midIntent2.putExtra("FRAME_TOP", page.frames.get(page.clickedIndex).top);
                midIntent2.putExtra("FRAME_WIDTH", page.frames.get(page.clickedIndex).width);
                midIntent2.putExtra("FRAME_HEIGHT", page.frames.get(page.clickedIndex).height);
                midIntent2.putExtra("MIN_WIDTH", rightsize);
                midIntent2.putExtra("MIN_HEIGHT", rightsize2);
                midIntent2.putExtra("IMAGE_MODE", 1);
                startActivityForResult(midIntent2, 17);
                break;
            // Closes the design popup through its menu handler, then opens the design dialog for
            // this type at the bottom of the screen.
            case R.id.layoutDesignChange:
                onClick(findViewById(R.id.layoutDesignChangeMenu));

                if (output.designType==22) {
                    DesignIdDialog designIdDialog = new DesignIdDialog(this, output, page, currentPage);
                    designIdDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    WindowManager.LayoutParams params = designIdDialog.getWindow().getAttributes();
                    // The dialog sits at the bottom, lifted by the PageRenderer.dpToPx value for
                    // 40 so it clears the bottom menu.
                    params.y = PageRenderer.dpToPx(this, 40.0F);
                    designIdDialog.getWindow().setAttributes(params);
                    designIdDialog.categories = designList;
                    designIdDialog.show();
                    designIdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            DesignIdDialog designIdDialog = (DesignIdDialog)dialog;
                            // A null selectedItem means the dialog closed without a choice and
                            // nothing changes.
                            if (designIdDialog.selectedItem != null) {
                                BookAttribute selectedItem = designIdDialog.selectedItem;

                                // A separate OutputBookPage is loaded with the chosen template
                                // only to read its frame sizes, so the real page stays untouched
                                // until the user has passed the resolution check.
                                OutputBookPage loadPage=new OutputBookPage(OutputEditActivity.this, page.pageIndex, page.bookType, output.galriLio, false);
                                loadPage.loadTemplate(selectedItem.attrName, selectedItem.attrLabel);

                                // showOkOnly is true for postcard, poster and type 22 and false
                                // for the rest; it is set again in the dismiss listener with the
                                // same rule.
                                ResolutionCheckDialog alertDialog = new ResolutionCheckDialog(OutputEditActivity.this);
                                if(PageRenderer.getCutlineType(output.designType).equals("postcard") || PageRenderer.getCutlineType(output.designType).equals("poster") || output.designType==22){
                                    alertDialog.showOkOnly=true;
                                    }else{
                                    alertDialog.showOkOnly=false;}

                                // Only slots present in both the current page and the new template
                                // are checked; with 3 photos and a 2-frame template, slots 0 and 1
                                // are checked and slot 2 is later dropped by syncSlots.
                                for(int i=0;i<page.itemList.size()&&i<loadPage.frames.size();i++) {
                                    if (page.itemList.get(i) != null) {
                                        String cut = "", size = "";
                                        if(PageRenderer.getCutlineType(output.designType).equals("slogan")){
                                            cut=PageRenderer.getSizeDimensions(3);}
                                        else if(PageRenderer.getCutlineType(output.designType).equals("poster")){
                                            cut=PageRenderer.getSizeDimensions(12);
                                        }else if(PageRenderer.getCutlineType(output.designType).equals("postcard")){
                                            cut=PageRenderer.getSizeDimensions(21);
                                        }else if(output.designType==22){
                                            cut = output.galriLio.thumbnail.replaceAll("did", "");
                                        }

                                        size = PageRenderer.getSizeDimensions(output.designType);

                                        if(output.designType==22)size=cut;
                                        float wid1=loadPage.getTemplateWidth();
                                        float hig1=loadPage.getTemplateHeight();

                                        float wid2=loadPage.frames.get(i).width;
                                        float hig2=loadPage.frames.get(i).height;

                                        int rightsize=PageRenderer.computeScaledWidth(150, wid1, hig1, cut, wid2, size);
                                        float wid1_1=loadPage.getTemplateWidth();
                                        float hig1_1=loadPage.getTemplateHeight();

                                        float wid2_2=loadPage.frames.get(i).width;
                                        float hig2_2=loadPage.frames.get(i).height;

                                        int rightsize2=PageRenderer.computeScaledHeight(150,wid1_1, hig1_1, cut, loadPage.frames.get(i).height, size);
                                        int pw2print=page.itemList.get(i).imageWidth;
                                        int ph2print=page.itemList.get(i).imageHeight;
                                        // A photo is flagged when either side is below the new
                                        // frame's minimum; the dialog's five lists grow together,
                                        // one entry per flagged photo.
                                        if(pw2print<rightsize||ph2print<rightsize2) {
                                            alertDialog.photoPaths.add(page.itemList.get(i).name);
                                            alertDialog.photoWidths.add(pw2print);
                                            alertDialog.photoHeights.add(ph2print);
                                            alertDialog.recommendWidths.add(rightsize);
                                            alertDialog.recommendHeights.add(rightsize2);
                                        }
                                    }
                                }

                                // With any flagged photo the design is applied only if the user
                                // confirms, and closing the dialog otherwise leaves the page as it
                                // was; with none it is applied at once.
                                if(alertDialog.photoPaths.size()>0){
                                    alertDialog.show();
                                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            ResolutionCheckDialog dlg=(ResolutionCheckDialog)dialogInterface;
                                            if(PageRenderer.getCutlineType(output.designType).equals("postcard") || PageRenderer.getCutlineType(output.designType).equals("poster") || output.designType==22){
                                                dlg.showOkOnly=true;
                                            }else{
                                                dlg.showOkOnly=false;}
                                            if(dlg.confirmed){
                                                applyPageEdit(selectedItem, currentPage);
                                            }
                                        }
                                    });
                                }else{
                                    applyPageEdit(selectedItem, currentPage);
                                }


                            }
                        }
                    });
                } else {
                    // Other types use DesignChangeDialog with the same check: a temporary page for
                    // the new frames, a resolution check on the kept photos, then applyPageEdit.
                    DesignChangeDialog dlg = new DesignChangeDialog(this, output, page, currentPage);
                    dlg.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
                    params.y = PageRenderer.dpToPx(this, 40.0F);
                    dlg.getWindow().setAttributes(params);
                    dlg.categories = designList;
                    dlg.show();
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            DesignChangeDialog dlg = (DesignChangeDialog)dialog;
                            if (dlg.selectedItem != null) {
                                BookAttribute selectedItem = dlg.selectedItem;

                                // As in the type 22 branch, the temporary page reveals the new
                                // frame sizes without changing pages.
                                OutputBookPage loadPage=new OutputBookPage(OutputEditActivity.this, page.pageIndex, page.bookType, output.galriLio, false);
                                loadPage.loadTemplate(selectedItem.attrName, selectedItem.attrLabel);

                                ResolutionCheckDialog alertDialog = new ResolutionCheckDialog(OutputEditActivity.this);
                                if(PageRenderer.getCutlineType(output.designType).equals("postcard") || PageRenderer.getCutlineType(output.designType).equals("poster") || output.designType==22){
                                    alertDialog.showOkOnly=true;
                                }else{
                                    alertDialog.showOkOnly=false;}

                                // Slots beyond either list's length are skipped, and empty slots
                                // are never flagged.
                                for(int i=0;i<page.itemList.size()&&i<loadPage.frames.size();i++) {
                                    if (page.itemList.get(i) != null) {
                                        String cut = "", size = "";
                                        if(PageRenderer.getCutlineType(output.designType).equals("slogan")){
                                            cut=PageRenderer.getSizeDimensions(3);}
                                        else if(PageRenderer.getCutlineType(output.designType).equals("poster")){
                                            cut=PageRenderer.getSizeDimensions(12);
                                        }else if(PageRenderer.getCutlineType(output.designType).equals("postcard")){
                                            cut=PageRenderer.getSizeDimensions(21);
                                        }else if(output.designType==22){
                                            cut = output.galriLio.thumbnail.replaceAll("did", "");
                                        }

                                        size = PageRenderer.getSizeDimensions(output.designType);

                                        if(output.designType==22)size=cut;
                                        float wid1=loadPage.getTemplateWidth();
                                        float hig1=loadPage.getTemplateHeight();

                                        float wid2=loadPage.frames.get(i).width;
                                        float hig2=loadPage.frames.get(i).height;

                                        int rightsize=PageRenderer.computeScaledWidth(150, wid1, hig1, cut, wid2, size);
                                        float wid1_1=loadPage.getTemplateWidth();
                                        float hig1_1=loadPage.getTemplateHeight();

                                        float wid2_2=loadPage.frames.get(i).width;
                                        float hig2_2=loadPage.frames.get(i).height;

                                        int rightsize2=PageRenderer.computeScaledHeight(150,wid1_1, hig1_1, cut, loadPage.frames.get(i).height, size);
                                        int pw2print=page.itemList.get(i).imageWidth;
                                        int ph2print=page.itemList.get(i).imageHeight;
                                        if(pw2print<rightsize||ph2print<rightsize2) {
                                            alertDialog.photoPaths.add(page.itemList.get(i).name);
                                            alertDialog.photoWidths.add(pw2print);
                                            alertDialog.photoHeights.add(ph2print);
                                            alertDialog.recommendWidths.add(rightsize);
                                            alertDialog.recommendHeights.add(rightsize2);
                                        }
                                    }
                                }

                                // Confirmation, or the absence of any flagged photo, is what lets
                                // applyPageEdit run.
                                if(alertDialog.photoPaths.size()>0){
                                    alertDialog.show();
                                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            ResolutionCheckDialog dlg=(ResolutionCheckDialog)dialogInterface;
                                            if(PageRenderer.getCutlineType(output.designType).equals("postcard") || PageRenderer.getCutlineType(output.designType).equals("poster") || output.designType==22){
                                                dlg.showOkOnly=true;
                                            }else{
                                                dlg.showOkOnly=false;}
                                            if(dlg.confirmed){
                                                applyPageEdit(selectedItem, currentPage);
                                            }
                                        }
                                    });
                                }else{
                                    applyPageEdit(selectedItem, currentPage);
                                }


                            }
                        }
                    });
                }
                break;
            // The layout button text is highlighted while its dialog is open and turns back to
            // black on dismiss.
            case R.id.layoutLayoutChange:
                onClick(findViewById(R.id.layoutDesignChangeMenu));
                Button btnLayout = findViewById(R.id.btnLayout);
                // The button reference is final in effect, so both dismiss listeners below can
                // restore its colour.
                btnLayout.setTextColor(Color.parseColor("#009ce1"));

                if (output.designType==22) {
                    ui.LayoutChangeDialog dlg = new ui.LayoutChangeDialog(this, output, page, layoutIndex);
                    dlg.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
                    params.y = PageRenderer.dpToPx(this, 40.0F);
                    dlg.getWindow().setAttributes(params);
                    dlg.show();
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The colour is restored before any other check, so it resets even
                            // when nothing was chosen.
                            btnLayout.setTextColor(Color.parseColor("#000000"));
                            ui.LayoutChangeDialog dlg = (ui.LayoutChangeDialog) dialog;
                            String selectedId = dlg.selectedId;
                            layoutIndex=dlg.selectedIndex;
                            // An empty selectedId means no layout was chosen; layoutIndex is still
                            // saved before this return.
                            if (selectedId.equals("")) return;
                            layoutIndex=dlg.selectedIndex;

                            OutputBookPage targetPage = pages.get(currentPage);
                            // The template page uses the constructor that takes galriLio first and
                            // true last, and is loaded with an empty subtitle only to read its
                            // frames.
                            OutputBookPage loadPage=new OutputBookPage(OutputEditActivity.this, output.galriLio, targetPage.bookType, targetPage.pageIndex, true);
                            loadPage.loadTemplate(selectedId, "");

                            ResolutionCheckDialog alertDialog = new ResolutionCheckDialog(OutputEditActivity.this);
                            if(PageRenderer.getCutlineType(output.designType).equals("postcard") || PageRenderer.getCutlineType(output.designType).equals("poster") || output.designType==22){
                                alertDialog.showOkOnly=true;
                            }else{
                                alertDialog.showOkOnly=false;}

                            // Same resolution check as a design change, run against the frames of
                            // the chosen layout.
                            for(int i=0;i<targetPage.itemList.size()&&i<loadPage.frames.size();i++){
                                if(targetPage.itemList.get(i)!=null){
                                    String cut = "", size = "";
                                    if(PageRenderer.getCutlineType(output.designType).equals("slogan")){
                                        cut=PageRenderer.getSizeDimensions(3);}
                                    else if(PageRenderer.getCutlineType(output.designType).equals("poster")){
                                        cut=PageRenderer.getSizeDimensions(12);
                                    }else if(PageRenderer.getCutlineType(output.designType).equals("postcard")){
                                        cut=PageRenderer.getSizeDimensions(21);
                                    }else if(output.designType==22){
                                        cut = output.galriLio.thumbnail.replaceAll("did", "");
                                    }

                                    size = PageRenderer.getSizeDimensions(output.designType);

                                    if(output.designType==22)size=cut;
                                    float wid1=loadPage.getTemplateWidth();
                                    float hig1=loadPage.getTemplateHeight();

                                    float wid2=loadPage.frames.get(i).width;
                                    float hig2=loadPage.frames.get(i).height;

                                    int rightsize=PageRenderer.computeScaledWidth(150, wid1, hig1, cut, wid2, size);
                                    float wid1_1=loadPage.getTemplateWidth();
                                    float hig1_1=loadPage.getTemplateHeight();

                                    float wid2_2=loadPage.frames.get(i).width;
                                    float hig2_2=loadPage.frames.get(i).height;

                                    int rightsize2=PageRenderer.computeScaledHeight(150,wid1_1, hig1_1, cut, loadPage.frames.get(i).height, size);
                                    int pw2print=targetPage.itemList.get(i).imageWidth;
                                    int ph2print=targetPage.itemList.get(i).imageHeight;
                                    if(pw2print<rightsize||ph2print<rightsize2) {
                                        alertDialog.photoPaths.add(targetPage.itemList.get(i).name);
                                        alertDialog.photoWidths.add(pw2print);
                                        alertDialog.photoHeights.add(ph2print);
                                        alertDialog.recommendWidths.add(rightsize);
                                        alertDialog.recommendHeights.add(rightsize2);
                                    }
                                }
                            }

                            if(alertDialog.photoPaths.size()>0){
                                alertDialog.show();
                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        ResolutionCheckDialog dlg=(ResolutionCheckDialog)dialogInterface;
                                        if(PageRenderer.getCutlineType(output.designType).equals("postcard") || PageRenderer.getCutlineType(output.designType).equals("poster") || output.designType==22){
                                            dlg.showOkOnly=true;
                                        }else{
                                            dlg.showOkOnly=false;}
                                        if(dlg.confirmed){
                                            // Applying a layout keeps the page's current subtitle,
                                            // resizes the slots and redraws the pager directly;
                                            // unlike a design change, no DownloadTask runs.
                                            pages.get(currentPage).loadTemplate(selectedId, pages.get(currentPage).subtitle);
                                            syncSlots(currentPage);
                                            refreshPager();
                                        }
                                    }
                                });
                            }else{

                                pages.get(currentPage).loadTemplate(selectedId, pages.get(currentPage).subtitle);
                                syncSlots(currentPage);
                                refreshPager();

                            }
                        }
                    });
                } else {
                    // Other types use LayoutChangeDialog, whose result is read from selectedKey
                    // and selectedCategory instead of selectedId and selectedIndex.
                    LayoutChangeDialog dlg = new LayoutChangeDialog(this, output, page, layoutIndex);
                    dlg.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
                    params.y = PageRenderer.dpToPx(this, 40.0F);
                    dlg.getWindow().setAttributes(params);
                    dlg.show();
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            btnLayout.setTextColor(Color.parseColor("#000000"));
                            LayoutChangeDialog dlg = (LayoutChangeDialog) dialog;
                            String selectedId = dlg.selectedKey;
                            layoutIndex=dlg.selectedCategory;
                            // As above, an empty key ends the listener after the index has already
                            // been saved.
                            if (selectedId.equals("")) return;
                            layoutIndex=dlg.selectedCategory;

                            OutputBookPage targetPage = pages.get(currentPage);
                            // The temporary page serves only the resolution check and is dropped
                            // afterwards.
                            OutputBookPage loadPage=new OutputBookPage(OutputEditActivity.this, output.galriLio, targetPage.bookType, targetPage.pageIndex, true);
                            loadPage.loadTemplate(selectedId, "");

                            ResolutionCheckDialog alertDialog = new ResolutionCheckDialog(OutputEditActivity.this);
                            if(PageRenderer.getCutlineType(output.designType).equals("postcard") || PageRenderer.getCutlineType(output.designType).equals("poster") || output.designType==22){
                                alertDialog.showOkOnly=true;
                            }else{
                                alertDialog.showOkOnly=false;}

                            // Each kept photo is compared with the frame at the same index in the
                            // chosen layout.
                            for(int i=0;i<targetPage.itemList.size()&&i<loadPage.frames.size();i++){
                                if(targetPage.itemList.get(i)!=null){
                                    String cut = "", size = "";
                                    if(PageRenderer.getCutlineType(output.designType).equals("slogan")){
                                        cut=PageRenderer.getSizeDimensions(3);}
                                    else if(PageRenderer.getCutlineType(output.designType).equals("poster")){
                                        cut=PageRenderer.getSizeDimensions(12);
                                    }else if(PageRenderer.getCutlineType(output.designType).equals("postcard")){
                                        cut=PageRenderer.getSizeDimensions(21);
                                    }else if(output.designType==22){
                                        cut = output.galriLio.thumbnail.replaceAll("did", "");
                                    }

                                    size = PageRenderer.getSizeDimensions(output.designType);

                                    if(output.designType==22)size=cut;
                                    float wid1=loadPage.getTemplateWidth();
                                    float hig1=loadPage.getTemplateHeight();

                                    float wid2=loadPage.frames.get(i).width;
                                    float hig2=loadPage.frames.get(i).height;

                                    int rightsize=PageRenderer.computeScaledWidth(150, wid1, hig1, cut, wid2, size);
                                    float wid1_1=loadPage.getTemplateWidth();
                                    float hig1_1=loadPage.getTemplateHeight();

                                    float wid2_2=loadPage.frames.get(i).width;
                                    float hig2_2=loadPage.frames.get(i).height;

                                    int rightsize2=PageRenderer.computeScaledHeight(150,wid1_1, hig1_1, cut, loadPage.frames.get(i).height, size);
                                    int pw2print=targetPage.itemList.get(i).imageWidth;
                                    int ph2print=targetPage.itemList.get(i).imageHeight;
                                    if(pw2print<rightsize||ph2print<rightsize2) {
                                        alertDialog.photoPaths.add(targetPage.itemList.get(i).name);
                                        alertDialog.photoWidths.add(pw2print);
                                        alertDialog.photoHeights.add(ph2print);
                                        alertDialog.recommendWidths.add(rightsize);
                                        alertDialog.recommendHeights.add(rightsize2);
                                    }
                                }
                            }

                            // Flagged photos require confirmation; otherwise the layout is applied
                            // straight away.
                            if(alertDialog.photoPaths.size()>0){
                                alertDialog.show();
                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        ResolutionCheckDialog dlg=(ResolutionCheckDialog)dialogInterface;
                                        if(PageRenderer.getCutlineType(output.designType).equals("postcard") || PageRenderer.getCutlineType(output.designType).equals("poster") || output.designType==22){
                                            dlg.showOkOnly=true;
                                        }else{
                                            dlg.showOkOnly=false;}
                                        if(dlg.confirmed){
                                            pages.get(currentPage).loadTemplate(selectedId, pages.get(currentPage).subtitle);
                                            syncSlots(currentPage);
                                            refreshPager();
                                        }
                                    }
                                });
                            }else{

                                // The real page is changed only here or in the confirm path above.
                                pages.get(currentPage).loadTemplate(selectedId, pages.get(currentPage).subtitle);
                                syncSlots(currentPage);
                                refreshPager();

                            }
                        }
                    });
                }
                break;
            // Background change swaps only the page's main background through loadMainPage; slots
            // and photos are untouched, so there is no syncSlots or resolution check.
            case R.id.layoutBackgroundChange:
                onClick(findViewById(R.id.layoutDesignChangeMenu));
                Button btnBackgroundChange = findViewById(R.id.btnBackgroundChange);
                btnBackgroundChange.setTextColor(Color.parseColor("#009ce1"));

                // Type 22 reads the choice from selectedValue and other types from selectedId;
                // both return on an empty string.
                if (output.designType==22) {
                    DesignBackgroundDialog dlg = new DesignBackgroundDialog(this, output, page, currentPage);
                    dlg.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
                    params.y = PageRenderer.dpToPx(this, 40.0F);
                    dlg.getWindow().setAttributes(params);
                    dlg.show();
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            btnBackgroundChange.setTextColor(Color.parseColor("#000000"));
                            DesignBackgroundDialog dlg = (DesignBackgroundDialog)dialog;
                            String selectedId = dlg.selectedValue;
                            if (selectedId.equals("")) return;

                            // The pager is redrawn straight away; nothing is downloaded on this
                            // path.
                            pages.get(currentPage).loadMainPage(selectedId);
                            refreshPager();
                        }
                    });
                } else {
                    BackgroundChangeDialog dlg = new BackgroundChangeDialog(this, output, page, currentPage);
                    dlg.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
                    params.y = PageRenderer.dpToPx(this, 40.0F);
                    dlg.getWindow().setAttributes(params);
                    dlg.show();
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            btnBackgroundChange.setTextColor(Color.parseColor("#000000"));
                            BackgroundChangeDialog dlg = (BackgroundChangeDialog)dialog;
                            String selectedId = dlg.selectedId;
                            if (selectedId.equals("")) return;

                            pages.get(currentPage).loadMainPage(selectedId);
                            refreshPager();
                        }
                    });
                }
                break;
            case R.id.btnSetting:
                // The settings dialog starts from the two flags as booleans, each true when its
                // flag is above zero.
                PhotoPrintOptionDialog settingDlg = new PhotoPrintOptionDialog(this, brightFlag>0, upperFlag>0);
                settingDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PhotoPrintOptionDialog dlg = (PhotoPrintOptionDialog)dialog;
                        // Only an applied dialog changes anything; the flags become 1 or 0 from
                        // the dialog's choices.
                        if (dlg.applied) {
                            if (dlg.upperPaper)
                                upperFlag = 1;
                            else
                                upperFlag = 0;

                            if (dlg.brightOn)
                                brightFlag = 1;
                            else
                                brightFlag = 0;

                            // The flags are written back into the design, and updateProductInfo
                            // then recomputes the label and price; for type 22 it reads these same
                            // two fields.
                            output.outputHeight = brightFlag;
                            output.outputWidth = upperFlag;

                            updateProductInfo();
                        }
                    }
                });

                settingDlg.show();
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    /**
     * TRIM_MEMORY_UI_HIDDEN arrives when the screen is no longer visible; an empty slot cancels
     * the automatic save and only shows a toast, so an automatic save happens only when every slot
     * is filled.
     */
    @Override
    public void onTrimMemory(int level) {
        // Unless the auto-save setting is
        // turned off, leaving the screen triggers a save.
        if (level == TRIM_MEMORY_UI_HIDDEN && getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true)) {
            // Same first-empty-slot scan as the save button, without recording which page it is
            // on.
            boolean isBlank = false;

            for (int i=0; i<pages.size(); i++) {
                for (int j=0; j<pages.get(i).itemList.size(); j++)
                    if (pages.get(i).itemList.get(j) == null) {
                        isBlank = true;
                        break;
                    }

                if (isBlank)
                    break;
            }

            if (isBlank) {
                Toast.makeText(this, "빈 사진틀이 있습니다.", Toast.LENGTH_SHORT).show();
                return;
            }

            // A new task is created each time, since an AsyncTask instance can run only once.
            new SaveTask().execute();
        }
    }

    /**
     * Saves the design off the UI thread: it shows a non-cancelable loading dialog, renders and
     * stores data in doInBackground, then offers a move to the cart in onPostExecute.
     */
    public class SaveTask extends AsyncTask<Void, Void, Void> {
        public final OutputEditActivity activity = OutputEditActivity.this;
        public LoadingDialog loadingDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (loadingDialog != null)
                loadingDialog.dismiss();

            // Each task starts with loadingDialog null, so the dismiss above finds nothing to
            // close on a fresh run; making it non-cancelable keeps it up until onPostExecute.
            loadingDialog = new LoadingDialog(OutputEditActivity.this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        /**
         * Runs on a worker thread and reads pages, output and currentPage-independent state; the
         * loading dialog stays up for its whole run.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Bitmap bitmap;

            try {
                // Only page 0 is rendered at scale 1.0; type 22 uses renderProduct and records the
                // thumbnail as output.path, other types use renderPageBitmap.
                if (output.designType == 22) {
                    bitmap = PageRenderer.renderProduct(OutputEditActivity.this, pages.get(0), 1.0f);
                    output.path = output.galriLio.thumbnail;
                } else {
                    bitmap = PageRenderer.renderPageBitmap(OutputEditActivity.this, pages.get(0), 1.0f);
                }

                // The PNG is named after output.createdAt inside StoragePaths.outputPath;
                // createdAt 42 gives "42.png" there, and a later save overwrites it.
                File file = new File(String.format("%s%s.png", StoragePaths.outputPath, String.valueOf(output.createdAt)));
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                bitmap.recycle();
                out.flush();
                out.close();
            }
            catch (Exception e) {
                // A rendering or file failure is only printed; the design and cart are still
                // saved.
                e.printStackTrace();
            }

            // the pages as edited (background, layout, decorations, photos) are the design's saved pages
            for (int i = 0; i < pages.size() && i < output.pages.size(); i++) {
                output.pages.get(i).name = pages.get(i).name;
                output.pages.get(i).subtitle = pages.get(i).subtitle;
                output.pages.get(i).imageDir = pages.get(i).imageDir;
                output.pages.get(i).itemList = pages.get(i).itemList;
            }

            // The store is opened before any database use and closed through dbHelper at the end.
            CartStore store = new CartStore(OutputEditActivity.this);
            store.open();

            if (fromCart) {
                OrderItem s2 = OutputEditActivity.uploadInfo;
                OutputEditActivity activity = OutputEditActivity.this;

                // From the cart, the design's OUTPUT row gets status 0 and the cart is searched
                // for a type 18 row linked to this design by createdAt.
                store.db.execSQL("update OUTPUT set status = 0 where idx = " + activity.output.createdAt);
                Cursor cursor = store.db.query("CART_INFO", new String[]{"idx"},
                        "type = 18 and photobookidx = " + activity.output.createdAt, null, null, null, null);

                // With no linked row a new cart row is inserted with count 1 and printsize 0, and
                // the design's price is added to the cart total.
                if (cursor == null || cursor.getCount() < 1) {
                    ContentValues values = new ContentValues();
                    values.put("printsize", 0);
                    values.put("count", 1);
                    values.put("type", 18);
                    values.put("photobookidx", Long.valueOf(activity.output.createdAt));
                    store.db.insert("CART_INFO", null, values);
                    store.addCartPrice(activity.output.offset);
                }
                else {
                    // With a linked row, the upload fields from the sanitized uploadInfo are
                    // copied only into rows whose upload_status is above 1.
                    ContentValues values = new ContentValues();
                    OrderItem info = PageRenderer.sanitizeSettings(activity, s2);
                    values.put("upload_status", Integer.valueOf(info.uploadStatus));
                    values.put("basket_no", info.nameText);
                    values.put("server_no", info.phoneText);
                    values.put("url_path", info.addressText);

                    store.db.update("CART_INFO", values, "upload_status > 1 and photobookidx=" + activity.output.createdAt, null);
                }

                // Both branches end by saving the design itself through saveOutput.
                store.saveOutput(activity.output);
            }
            else {
                store.saveOutput(output);
            }

            // The database helper is closed before the task returns.
            store.dbHelper.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);

            // dismiss can throw IllegalArgumentException when the dialog's window is already gone;
            // that case is caught and ignored.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                catch (IllegalArgumentException e) {
                }
            }

            // A cancelled task skips the prompt; otherwise the user chooses between editing on and
            // moving to the cart, handled by DismissToCartListener.
            if (!isCancelled()) {
                ConfirmTwoLabelDialog alert2 = new ConfirmTwoLabelDialog(OutputEditActivity.this, "저장되었습니다.\n장바구니로 이동할까요?", "계속 편집합니다", "이동합니다");
                alert2.show();
                alert2.setOnDismissListener(new DismissToCartListener(this));
            }
        }
    }

    /**
     * Fetches the background and icons of the current page that are not yet stored locally, then
     * redraws the pager; applyPageEdit starts it after a design change.
     */
    public class DownloadTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog loadingDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (loadingDialog != null)
                loadingDialog.dismiss();

            loadingDialog = new LoadingDialog(OutputEditActivity.this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String bgroot = "";
            String icoroot = "";
            String bgurlroot = "";
            String icourlroot = "";

            // Type 22 uses its own local folders and download roots; every other type shares one
            // set.
            if (output.designType == 22) {
                bgroot = StoragePaths.designIdBackgroundPath;
                icoroot = StoragePaths.designIdDecoPath;
            } else {
                bgroot = StoragePaths.outputBackgroundPath;
                icoroot = StoragePaths.outputDecoPath;
            }

            // Only the icon folder is ensured; the background folder is used as it is.
            PageRenderer.ensureDirectory(icoroot);

            AppUtils.getServerUrl(OutputEditActivity.this);
            if (output.designType==22) {
                AppUtils.getServerUrl(OutputEditActivity.this);
                bgurlroot = "https://app100.photoprint.example//download/designid/background/";
                icourlroot = "https://app100.photoprint.example//download/designid/deco/";
            } else {
                AppUtils.getServerUrl(OutputEditActivity.this);
                bgurlroot = "https://app100.photoprint.example//download/paper_fancy_s2/background/";
                icourlroot = "https://app100.photoprint.example//download/paper_fancy_s2/deco/";
            }

            // Only the page in view is handled, which is the page applyPageEdit has just changed.
            OutputBookPage page = pages.get(currentPage);

            String bgFileName = page.getBackgroundName();
            File f = new File(PathUtil.join(bgroot, bgFileName));
            // Each file is downloaded only when no file of that name exists locally, so files
            // already fetched are reused.
            if (!f.exists())
                FileDownloader.download(bgroot, bgFileName, PathUtil.join(bgurlroot, bgFileName));

            // Icons from the main page, the template and the saved decorations all go into the
            // same folder and come from the same root.
            for (int i=0; i<page.mainIcons.size(); i++) {
                String fileName = page.mainIcons.get(i).fileName;
                f = new File(PathUtil.join(icoroot, fileName));
                if (!f.exists())
                    FileDownloader.download(icoroot, fileName, PathUtil.join(icourlroot, fileName));
            }

            for (int i=0; i<page.templateIcons.size(); i++) {
                String fileName = page.templateIcons.get(i).fileName;
                f = new File(PathUtil.join(icoroot, fileName));
                if (!f.exists())
                    FileDownloader.download(icoroot, fileName, PathUtil.join(icourlroot, fileName));
            }

            for (int i=0; i<page.savedIcons.size(); i++) {
                String fileName = page.savedIcons.get(i).fileName;
                f = new File(PathUtil.join(icoroot, fileName));
                if (!f.exists())
                    FileDownloader.download(icoroot, fileName, PathUtil.join(icourlroot, fileName));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);

            // As in SaveTask, a dialog whose window is already gone is ignored when dismissing.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                catch (IllegalArgumentException e) {
                }
            }

            // The redraw runs after the downloads, so the new background and icons appear in the
            // pager.
            refreshPager();
        }
    }
}
