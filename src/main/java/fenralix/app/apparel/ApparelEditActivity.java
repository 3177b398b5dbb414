/*
 * Edits an apparel design whose pages live in the static `pages` vector and whose data lives in
 * the static `design`, showing one page at a time through a ViewPager. Toolbar clicks add photo,
 * text and icon frames to the current page, reorder or transform the selected element, and launch
 * sub-activities whose results come back through onActivityResult keyed by request code. Three
 * AsyncTasks do the slow work: AddIconTask downloads and places an icon, LoadDesignTask reloads a
 * product and its resources, and SaveDesignTask renders preview PNGs and writes the design into
 * cart tables. Both static fields must be filled before the activity starts, or it closes at once.
 */
package fenralix.app.apparel;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.UrlAndDownload;
import androidx.viewpager.widget.ViewPager;

import fenralix.app.FenralixBaseActivity;

import app.cart.CartStore;

import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;

import util.PathUtil;

import app.print.PhotoInfo;

import app.model.BookmarkStore;

import app.galrilio.ui.PageImage;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.general.InputTextPortraitActivity;
import fenralix.app.general.PortOnePhotoSelectActivity;
import fenralix.app.stick.EditableEntity;

import analytics.AnalyticsTracker;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.sticker.ControlSticker;

import app.apparel.support.ApparelPagerAdapter;
import app.apparel.support.IconSelectDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * The activity is its own click, touch and page-change listener. currentPage mirrors the ViewPager
 * position and is the page index used by the click handlers, the background tasks and the result
 * handler, so it must stay in step with the pager.
 */
public class ApparelEditActivity extends FenralixBaseActivity implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener {
    /**
     * Static, so it is shared across instances and must be populated before onCreate runs;
     * onCreate refuses to start when it is null or empty, and a confirmed back press clears it.
     */
    public static Vector<PageLayout> pages;
    /**
     * Static design data: LoadDesignTask replaces it, and a confirmed back press sets it to null.
     */
    public static BookData design;
    private ArrayList<PageImage> images2 = new ArrayList<>();
    private ArrayList<Long> deleteImageIds = new ArrayList<>();
    private ArrayList<PageImage> deletePageImages = new ArrayList<>();

    public ViewPager viewPager;
    public ApparelPagerAdapter pagerAdapter;
    /**
     * Changed only in onPageSelected, so it follows the pager rather than being set directly by
     * the click handlers.
     */
    public int currentPage = 0;

    /**
     * Written by the icon dialog's dismiss listener just before AddIconTask starts; the task reads
     * it on its worker thread.
     */
    public String iconFileName = "";
    /**
     * Read from the "fromcart" extra; decides whether a confirmed back press opens the cart or
     * just finishes.
     */
    public boolean fromCart;

    /**
     * Pushes the current design and page count into the existing adapter and notifies it without
     * creating a new adapter, unlike rebuildPager. It then re-runs onPageSelected so titles and
     * arrows match the current page. It does nothing until rebuildPager has created an adapter.
     */
    public final void refreshPager() {
        if (pagerAdapter != null) {
            pagerAdapter.editor = design;
            pagerAdapter.pageCount = pages.size();
            pagerAdapter.notifyDataSetChanged();
            onPageSelected(currentPage);
        }
    }

    /**
     * Dispatches every registered button by view id. Most branches work on pages.get(currentPage);
     * those touching the selected element reach the visible fragment through the adapter and read
     * its selectedIndex, where -1 means nothing is selected.
     */
    @Override
    public void onClick(View v) {
        // Fetched before the switch for every click, so the pages list must hold an entry for
        // currentPage whenever any button is pressed.
        PageLayout page = pages.get(currentPage);
        switch (v.getId()) {
            case R.id.btnReset:
                // Only the frames of the current page are cleared; its items list and the matching
                // design.shapeLists entry keep their photo slots. The pager is rebuilt so the
                // fragments draw the emptied page.
                pages.get(currentPage).frames.clear();
                rebuildPager();
                break;
            case R.id.btnSetting:
                Intent intent = new Intent(ApparelEditActivity.this, ApparelSettingActivity.class);
                // Request code 22; onActivityResult parses the returned PRODUCT_CODE and may start
                // LoadDesignTask.
                startActivityForResult(intent, 22);
                break;
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnIconEdit:
                // The return value is discarded here.
                AppUtils.getServerUrl(this);
                String downPath = "https://app.example/download/icon/";
                final int setX = 6;
                Dialog iconDialog = new IconSelectDialog(this, downPath, setX);
                Window w = iconDialog.getWindow();
                // With bottom gravity, lp.y is an offset up from the bottom edge, so the dialog
                // sits 40 dp above the bottom of the screen.
                w.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.y = PageRenderer.dpToPx(this, 40);
                w.setAttributes(lp);
                iconDialog.show();
                // The listener fires when the dialog closes for any reason. Only a confirmed
                // selection stores the file name and starts AddIconTask; iconFileName is set
                // before execute because the task reads it in the background.
                iconDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        IconSelectDialog request = (IconSelectDialog) dialog;
                        if (request.selected) {
                            iconFileName = request.selectedIcon;
                            new AddIconTask().execute();
                        }
                    }
                });
                break;
            case R.id.btnPageMenu:
                // The inflated view is not kept; the sheet below is what is shown.
                getLayoutInflater().inflate(R.layout.chooser_bottom_page_sheet, null);
                // Kept in a field so the sheet stays reachable after it is shown; it gets the
                // current design and page index.
                pageMenu = new ApparelPageChooserSheet(this, design, currentPage);
                pageMenu.show(getSupportFragmentManager(), "BottomPageTag");
                break;

            case R.id.btnPhotoEdit:
                // countPhotos counts image frames (kind 1) on the current page. With zero frames a
                // toast is shown. With two or more frames and nothing selected, another toast is
                // shown. With exactly one frame, index 0 is selected automatically.
                if (countPhotos() == 0) {
                    Toast.makeText(this, "편집할 사진이 없습니다.", Toast.LENGTH_LONG).show();
                } else if (countPhotos() != 1 && page.selectedIndex == -1) {
                    Toast.makeText(this, "사진을 선택해주세요", Toast.LENGTH_LONG).show();
                } else {
                    if (countPhotos() == 1) {
                        page.selectedIndex = 0;
                    }
                    // items is indexed by photo position, not by frames position. A null entry is
                    // an empty slot, such as the placeholder added by the add-photo branch, so the
                    // editor is only opened for a slot that already holds a picture.
                    if (page.items.get(page.selectedIndex) == null) {
                        Toast.makeText(this, "사진을 넣어주세요", Toast.LENGTH_LONG).show();
                    } else {
                        ApparelTemplate.ApparelArea info = getPageSize(currentPage);
                        // millimetres to inches
                        float offMill = info.offsetX * 0.03937008F;
                        float onMill = info.offsetY * 0.03937008F;
                        // %f prints six decimals, so an area of 100 by 50 gives
                        // "3.937008x1.968504". The same string is passed twice to the scaling
                        // helpers.
                        String sizeStr = String.format("%fx%f", offMill, onMill);

                        // Maps the photo index to the matching image frame. For example, index 1
                        // picks the second kind-1 frame, wherever it sits in the frames list.
                        PageLayout.Frame frame = findPhotoFrame(page.selectedIndex);
                        // The minimum pixel size is derived from 150, the page dimensions, the
                        // area size string and the frame size. It is handed to the photo editor as
                        // MIN_WIDTH and MIN_HEIGHT.
                        int minWidth = PageRenderer.computeScaledWidth(150, page.getWidth(), page.getHeight(), sizeStr, frame.width, sizeStr);
                        int minHeight = PageRenderer.computeScaledHeight(150, page.getWidth(), page.getHeight(), sizeStr, frame.height, sizeStr);

                        Intent intent2 = new Intent(ApparelEditActivity.this, ApparelPhotoEditActivity.class);
                        intent2.putExtra("STICKER_FILE", page.items.get(page.selectedIndex));
                        intent2.putExtra("FRAME_LEFT", frame.left);
                        intent2.putExtra("FRAME_TOP", frame.top);
                        intent2.putExtra("FRAME_WIDTH", frame.width);
                        intent2.putExtra("FRAME_HEIGHT", frame.height);
                        intent2.putExtra("MIN_WIDTH", minWidth);
                        intent2.putExtra("MIN_HEIGHT", minHeight);
                        intent2.putExtra("IMAGE_MODE", 1);
                        // Request code 17; the edited PageImage comes back in the STICKER_FILE
                        // extra and replaces the selected slot.
                        ApparelEditActivity.this.startActivityForResult(intent2, 17);
                    }
                }
                break;
            case R.id.btnNext:
                // Saving runs off the main thread; SaveDesignTask first checks that every photo
                // slot on every page is filled.
                new SaveDesignTask().execute();
                break;
            case R.id.btnTextEdit: {
                ApparelPagerAdapter adapter = (ApparelPagerAdapter) viewPager.getAdapter();
                // Used to reach the fragment for the visible page, so its selection, page data and
                // touch view can be changed directly.
                ApparelPageFragment fragment = (ApparelPageFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                int currentIndex = fragment.selectedIndex;
                if (currentIndex != -1) {
                    fragment.openTextEditor(currentIndex);
                }
                break;
            }
            case R.id.btnTextFront: {
                ApparelPagerAdapter adapter = (ApparelPagerAdapter) viewPager.getAdapter();
                ApparelPageFragment fragment = (ApparelPageFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                int currentIndex = fragment.selectedIndex;
                if (currentIndex != -1) {
                    // Bring to front: the selected frame is moved to the end of frames, and the
                    // matching entity to the end of the entity list, so both lists keep the same
                    // order.
                    if (currentIndex < fragment.pageData.frames.size()) {
                        PageLayout.Frame layoutText = fragment.pageData.frames.get(currentIndex);
                        fragment.pageData.frames.remove(currentIndex);
                        fragment.pageData.frames.add(layoutText);

                        EditableEntity sticker = fragment.multiTouchView.entities.get(currentIndex);
                        fragment.multiTouchView.entities.remove(currentIndex);
                        fragment.multiTouchView.entities.add(sticker);
                        // Renumbers every sticker after the move so that each index equals its
                        // list position. With three entities and index 0 moved, the old 1 and 2
                        // become 0 and 1, and the moved one becomes 2.
                        for (int i = 0; i < fragment.multiTouchView.entities.size(); i++) {
                            ((ControlSticker) fragment.multiTouchView.entities.get(i)).index = i;
                        }
                        fragment.multiTouchView.selectedEntity = (ControlSticker) sticker;
                        fragment.multiTouchView.selectedEntity.index = fragment.multiTouchView.entities.size() - 1;
                        fragment.selectElement(fragment.multiTouchView.selectedEntity.index);
                    }
                    // The page is refreshed even when the selected index is past the end of frames
                    // and nothing was moved.
                    fragment.refreshPage();
                }
                break;
            }
            case R.id.btnTextBack: {
                ApparelPagerAdapter adapter = (ApparelPagerAdapter) viewPager.getAdapter();
                ApparelPageFragment fragment = (ApparelPageFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                int currentIndex = fragment.selectedIndex;
                if (currentIndex != -1) {
                    if (currentIndex < fragment.pageData.frames.size()) {
                        // Send to back: the frame is reinserted at position 0. Only the frames
                        // list is reordered here, and selection moves to index 0, where the frame
                        // now sits.
                        PageLayout.Frame layoutText = fragment.pageData.frames.get(currentIndex);
                        fragment.pageData.frames.remove(currentIndex);
                        fragment.pageData.frames.add(0, layoutText);
                        fragment.selectElement(0);
                    }
                    fragment.refreshPage();
                }
                break;
            }
            case R.id.layoutPhotoMenu:
                // Adds a new photo frame by cloning the page's image-frame template, scaling it to
                // a percentage of the page and centering it.
                PageLayout layout = pages.get(currentPage);
                ApparelTemplate.ApparelArea info = getPageSize(currentPage);
                PageLayout.Frame frameImg = layout.imageFrame.clone();
                float imgwidth;
                float sizeage = 0.5f;
                try {
                    // design.info.size is read as a percent: "60" gives 0.6. If it cannot be
                    // parsed, the default of 0.5 stays. On an 800 by 1000 page at 0.6, the frame
                    // is 480 by 600 with left 160 and top 200.
                    sizeage = Float.parseFloat(design.info.size) / 100;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                float imgheight = layout.getHeight() * sizeage;
                imgwidth = layout.getWidth() * sizeage;

                frameImg.height = imgheight;
                frameImg.width = imgwidth;
                // Centers the frame: left is half the page width minus half the frame width.
                frameImg.left = layout.getWidth() / 2 - frameImg.width / 2;
                frameImg.top = layout.getHeight() / 2 - frameImg.height / 2;
                layout.frames.add(frameImg);

                // A null item is appended so that items stays aligned with the image frames; the
                // slot counts as empty until a photo is chosen.
                PageImage img = null;
                layout.items.add(img);
                // Pads shapeLists with empty lists until it has an entry for currentPage. With
                // size 1 and currentPage 2, two lists are added, and the null placeholder is then
                // mirrored there.
                while (design.shapeLists.size() <= currentPage) {
                    ArrayList<PageImage> image = new ArrayList<>();
                    design.shapeLists.add(image);
                }
                design.shapeLists.get(currentPage).add(img);
                // Selects the newly added frame, which is always the last photo index after the
                // append.
                page.selectedIndex = countPhotos() - 1;

                if (countPhotos() == 1) {
                    page.selectedIndex = 0;
                }
                // The area is fetched again to build the inch size string used for the minimum
                // photo size.
                info = getPageSize(currentPage);
                // millimetres to inches
                float offMill = info.offsetX * 0.03937008F;
                float onMill = info.offsetY * 0.03937008F;
                String sizeStr = String.format("%fx%f", offMill, onMill);

                int minWidth = PageRenderer.computeScaledWidth(150, page.getWidth(), page.getHeight(), sizeStr, findPhotoFrame(page.selectedIndex).width, sizeStr);
                int minHeight = PageRenderer.computeScaledHeight(150, page.getWidth(), page.getHeight(), sizeStr, findPhotoFrame(page.selectedIndex).height, sizeStr);
                // The bookmarks list is emptied before the photo picker opens.
                BookmarkStore.bookmarks.clear();
                Intent intent2 = new Intent(this, PortOnePhotoSelectActivity.class);
                intent2.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
                intent2.putExtra("MIN_WIDTH", minWidth);
                intent2.putExtra("MIN_HEIGHT", minHeight);
                // Request code 16; the chosen photo fills the selected slot, or is ignored when
                // selectedIndex is -1.
                startActivityForResult(intent2, 16);
                break;
            // Adds a text frame copied from the page's text template and opens the text input
            // screen for it; size is the index the new frame will have.
            case R.id.layoutText:
                viewPager.getCurrentItem();
                layout = pages.get(currentPage);
                int size = layout.frames.size();
                PageLayout.Frame frame = layout.textFrame.copy();
                layout.frames.add(frame);

                // Reads back the frame just appended; it is the same object as the copy.
                frame = layout.frames.get(size);
                // Left is 5% of page width (half the width times 0.1) and top is 9% of the height;
                // on a 1000-unit-wide page, left is 50.
                frame.left = ((layout.getWidth() / 2) * (0.1f));
                frame.top = (layout.getHeight()) * (0.09f);
                ((PageLayout.TextFrame) frame).width = ((layout.getWidth() / 2) - 102);
                frame.width = frame.width * 0.5f;
                ((PageLayout.TextFrame) frame).height = 0;
                ((PageLayout.TextFrame) frame).width = 1;
                intent = new Intent(this, InputTextPortraitActivity.class);
                intent.putExtra("isWidth", true);
                intent.putExtra("width", ((PageLayout.TextFrame) frame).width);
                intent.putExtra("enter", true);
                // Tells the result handler which frames entry to update.
                intent.putExtra("idx", size);
                intent.putExtra("strText", ((PageLayout.TextFrame) frame).text);
                intent.putExtra("strFont", ((PageLayout.TextFrame) frame).fontName);
                intent.putExtra("fontSize", ((PageLayout.TextFrame) frame).fontSize);
                // Alignment is encoded as CENTER 0, LEFT 1 and anything else 2. The result handler
                // and the STICKER_TEXT textAlign column use the same encoding.
                int alignNum = 2;
                if (((PageLayout.TextFrame) frame).align == Paint.Align.CENTER) {
                    alignNum = 0;
                } else if (((PageLayout.TextFrame) frame).align == Paint.Align.LEFT) {
                    alignNum = 1;
                }
                intent.putExtra("textAlign", alignNum);
                // The three color channels are packed into one int here and split back apart with
                // Color.red, green and blue when the result arrives.
                intent.putExtra("fontColor", Color.rgb(((PageLayout.TextFrame) frame).colorRed,
                        ((PageLayout.TextFrame) frame).colorGreen, ((PageLayout.TextFrame) frame).colorBlue));
                // Request code 21; handled in onActivityResult.
                startActivityForResult(intent, 21);
                break;
            case R.id.btnIconRotate180: {
                ApparelPagerAdapter adapter = (ApparelPagerAdapter) viewPager.getAdapter();
                ApparelPageFragment fragment = (ApparelPageFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                int currentIndex = fragment.selectedIndex;
                if (currentIndex != -1) {
                    // The selected frame is cast to IconFrame, so this branch expects the selected
                    // element to be an icon.
                    PageLayout.IconFrame icon = (PageLayout.IconFrame) fragment.pageData.frames.get(currentIndex + 0);
                    // caption holds the transform flags as text. Rotating "flipx" gives
                    // "rotate180flipx", rotating "rotate180flipx" strips the rotation to leave
                    // "flipx", and rotating an empty caption gives "rotate180".
                    if (icon.caption.contains("rotate180")) {
                        icon.caption = icon.caption.replaceAll("rotate180", "");
                    } else if (icon.caption.contains("flipx")) {
                        icon.caption = "rotate180flipx";
                    } else {
                        icon.caption = "rotate180";
                    }
                    // Removing and reinserting at the same index keeps the order unchanged; the
                    // caption was already changed on the same object.
                    fragment.pageData.frames.remove(currentIndex + 0);
                    fragment.pageData.frames.add(currentIndex + 0, icon);
                    fragment.refreshPage();
                    fragment.selectElement(currentIndex);
                }
                break;
            }
            case R.id.btnIconFlipx: {
                ApparelPagerAdapter adapter = (ApparelPagerAdapter) viewPager.getAdapter();
                ApparelPageFragment fragment = (ApparelPageFragment) adapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                int currentIndex = fragment.selectedIndex;
                if (currentIndex != -1) {
                    PageLayout.IconFrame icon = (PageLayout.IconFrame) fragment.pageData.frames.get(currentIndex + 0);
                    // Mirror of the rotate toggle: "rotate180" becomes "rotate180flipx",
                    // "rotate180flipx" loses its flip to become "rotate180", and an empty caption
                    // becomes "flipx".
                    if (icon.caption.contains("flipx")) {
                        icon.caption = icon.caption.replaceAll("flipx", "");
                    } else if (icon.caption.contains("rotate180")) {
                        icon.caption = "rotate180flipx";
                    } else {
                        icon.caption = "flipx";
                    }
                    fragment.pageData.frames.remove(currentIndex + 0);
                    fragment.pageData.frames.add(currentIndex + 0, icon);
                    fragment.refreshPage();
                    fragment.selectElement(currentIndex);
                }
                break;
            }
            case R.id.btnGoNextPage:
                // Debounce: a press clears navigationEnabled, and navigationHandler restores it
                // 100 ms later, so taps inside that window are ignored.
                if (!navigationEnabled) {
                    return;
                }
                navigationEnabled = false;
                // On the last page only a message is shown, but the re-enable message is still
                // posted so the flag does not stay false.
                if (currentPage == pages.size() - 1) {
                    showMessage("마지막 페이지 입니다");
                    navigationHandler.sendEmptyMessageDelayed(0, 100);
                } else {
                    if (currentPage < pages.size() - 1) {
                        // setCurrentItem makes the ViewPager call onPageSelected, and that is what
                        // advances currentPage.
                        viewPager.setCurrentItem(currentPage + 1);
                    }
                    navigationHandler.sendEmptyMessageDelayed(0, 100);
                }
                break;
            case R.id.btnGoPrevPage:
                if (!navigationEnabled) {
                    return;
                }
                navigationEnabled = false;
                // On the first page a message is shown; the flag is re-enabled either way.
                if (currentPage == 0) {
                    showMessage("첫 페이지 입니다");
                    navigationHandler.sendEmptyMessageDelayed(0, 100);
                } else {
                    if (currentPage > 0) {
                        viewPager.setCurrentItem(currentPage - 1);
                    }
                    navigationHandler.sendEmptyMessageDelayed(0, 100);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cleared by the page arrows and reset by navigationHandler.
     */
    public boolean navigationEnabled = true;

    // re-enables the page navigation buttons shortly after a page change
    public Handler navigationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            navigationEnabled = true;
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false, leaving every event unconsumed.
        return false;
    }

    /**
     * Updates page titles and the arrow buttons on the main thread; onPageSelected posts to it
     * after every page change.
     */
    public Handler titleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            TextView tvLeft = findViewById(R.id.txtLeftPageTitle);
            TextView tvRight = findViewById(R.id.txtRightPageTitle);
            TextView tvBottom = findViewById(R.id.txtBottomTitle);
            // Skipped entirely when the layout lacks the left or right title view.
            if (tvLeft != null && tvRight != null) {
                tvLeft.setVisibility(View.GONE);
                tvRight.setVisibility(View.VISIBLE);
                // description holds one subject per page separated by '|'. "Front|Back" on page 1
                // shows "Back". A page past the last segment throws an index exception, which is
                // caught, and the old text stays.
                String[] separated = design.info.description.split("\\|");
                try {
                    String subject = separated[currentPage];
                    tvRight.setText(subject);
                    tvBottom.setText(subject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With a single page, the titles and both arrows are hidden.
                if (pages.size() == 1) {
                    tvLeft.setVisibility(View.GONE);
                    tvRight.setVisibility(View.GONE);
                    findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
                    findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
                }
                // The first page hides the previous arrow and the last page hides the next arrow.
                // On a two-page design, page 0 hides only the previous arrow.
                if (currentPage == 0) {
                    findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
                } else if (currentPage == pages.size() - 1) {
                    findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
                }
                // enabled is false only while notifyDataSetChanged runs and is set back to true
                // immediately afterwards.
                pagerAdapter.enabled = false;
                pagerAdapter.notifyDataSetChanged();
                pagerAdapter.enabled = true;

            }
        }
    };
    /**
     * Set each time the page menu button opens a sheet.
     */
    public ApparelPageChooserSheet pageMenu;
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Records the new position first, because the title handler reads currentPage when its message
     * is processed on a later loop pass.
     */
    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        titleHandler.sendEmptyMessage(0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Adds the chosen icon to the current page. onPreExecute shows a non-cancelable loading
     * dialog, doInBackground downloads the file if needed and builds a sized, centered icon frame,
     * and onPostExecute dismisses the dialog and rebuilds the pager.
     */
    public class AddIconTask extends AsyncTask<Void, Integer, Void> {
        public LoadingDialog loadingDialog = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // loadingDialog starts null for each new task instance, so this only applies if
            // onPreExecute runs again on the same instance.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = new LoadingDialog(ApparelEditActivity.this);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        /**
         * Reads currentPage and appends to the page's frames on the worker thread while the
         * loading dialog is up.
         */
        @Override
        public Void doInBackground(Void... arg0) {
            String iconFolder = StoragePaths.apparelIconPath;
            PageRenderer.ensureDirectory(iconFolder);

            PageLayout layout = pages.get(currentPage);
            ApparelTemplate.ApparelArea info = getPageSize(currentPage);
            PageLayout.IconFrame frameIcon = layout.iconFrame.clone();
            // This id is saved as the id column of STICKER_ICON.
            frameIcon.elementId = "deco_high";
            frameIcon.filename = iconFileName;
            File iconFile = new File(StoragePaths.apparelIconPath + iconFileName);
            // The icon is fetched only when no file with that name exists in the icon folder.
            if (!iconFile.exists()) {
                String iconUrl = "https://res.example/poz30/resource/placard/icon_s2/" + iconFileName;
                PathUtil.downloadTo(new StringBuilder(StoragePaths.apparelIconPath), iconFileName, iconUrl);
            }
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile reads only the image header: outWidth and
            // outHeight are filled and no pixels are allocated. Both are -1 when the file cannot
            // be decoded.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(StoragePaths.apparelIconPath + iconFileName, opt);
            int imgWidth = opt.outWidth;
            int imgHeight = opt.outHeight;
            float sizeage = 0.5f;
            try {
                sizeage = Float.parseFloat(design.info.size) / 100;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The icon's aspect ratio is compared with the print area's. For a 200 by 100 icon
            // (ratio 2) on an area 100 by 50 (ratio 2), height is the page height times sizeage
            // and width is twice that. For a 300 by 100 icon (ratio 3), width is the page width
            // times sizeage and height is a third of that.
            float ratio = (float) imgWidth / imgHeight;
            float sizeRatio = info.offsetX / info.offsetY;
            if (ratio <= sizeRatio) {
                (frameIcon).height = layout.getHeight() * sizeage;
                (frameIcon).width = ((frameIcon).height * ratio);
            } else {
                (frameIcon).width = layout.getWidth() * sizeage;
                (frameIcon).height = ((frameIcon).width / ratio);
            }

            // Centers the icon the same way the photo frame is centered.
            frameIcon.left = layout.getWidth() / 2 - frameIcon.width / 2;
            frameIcon.top = layout.getHeight() / 2 - frameIcon.height / 2;
            layout.frames.add(frameIcon);

            // All icon frames on the page (kind 2) are then checked, not just the new one, and any
            // whose file is missing is downloaded.
            for (int i = 0; i < layout.frames.size(); i++) {
                if (layout.frames.get(i).kind == 2) {
                    PageLayout.IconFrame icon = (PageLayout.IconFrame) layout.frames.get(i);
                    iconFile = new File(StoragePaths.apparelIconPath + icon.filename);
                    if (!iconFile.exists()) {
                        String iconUrl = "https://res.example/poz30/resource/placard/icon_s2/" + icon.filename;
                        DownloadAndMeasure.download(StoragePaths.apparelIconPath, icon.filename, iconUrl);
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissal is guarded, and an IllegalArgumentException from dismiss is swallowed, so
            // a detached dialog does not crash the task.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                } catch (IllegalArgumentException e) {
                }
            }
            // Rebuilds the pager so the new frame is shown, then refreshes the titles for the current page.
            rebuildPager();
            onPageSelected(currentPage);
        }
    }

    /**
     * Checks that every photo slot is filled, renders page 0 into two PNG files, then rewrites the
     * design into the cart tables keyed by design.createdAt. onPostExecute reports empty slots or
     * confirms that the design was saved to the cart.
     */
    public class SaveDesignTask extends AsyncTask<Void, Integer, Void> {
    	public final ApparelEditActivity activity = ApparelEditActivity.this;
        /**
         * Stays true when every slot is filled. A null item sets it to false and ends
         * doInBackground early, so nothing is rendered or written.
         */
        public boolean isEmpty = true;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // photoLoader is not declared in this class; it is shown only when it is non-null.
            Dialog dialog = photoLoader;
            if (dialog != null) {
                dialog.show();
            }
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                // Any null entry in any page's items list counts as an unfilled photo slot.
                for (int i = 0; i < pages.size(); i++) {
                    for (int j = 0; j < pages.get(i).items.size(); j++) {
                        if (pages.get(i).items.get(j) == null) {
                            isEmpty = false;
                            return null;
                        }
                    }
                }

                // Both PNGs come from page 0 rendered at scale 5; the other pages are not rendered
                // here.
                int scale = 5;
                PageLayout page = pages.get(0);
                Bitmap b = PageRenderer.renderBitmap(ApparelEditActivity.this, page, scale, design.title);
                File newStickerFile = new File(String.format("%s%s.png", StoragePaths.newStickerPath, design.createdAt));
                FileOutputStream out = new FileOutputStream(newStickerFile);
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
                // Each bitmap is recycled right after compressing, before the stream is flushed
                // and closed.
                b.recycle();
                out.flush();
                out.close();

                // Page 0 is rendered a second time for the file in stickerPath, named by the same
                // createdAt value.
                b = PageRenderer.renderBitmap(ApparelEditActivity.this, pages.get(0), scale, design.title);
                newStickerFile = new File(String.format("%s%s.png", StoragePaths.stickerPath, "" + design.createdAt));
                out = new FileOutputStream(newStickerFile);
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
                b.recycle();
                out.flush();
                out.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            CartStore.DbHelper db = new CartStore.DbHelper(ApparelEditActivity.this);
            SQLiteDatabase wdb = db.getWritableDatabase();
            // Write-ahead logging is turned on for this connection before the writes.
            wdb.enableWriteAheadLogging();
            // createdAt is the design's key in every table written below.
            long photoBookIdx = design.createdAt;
            // The product type is fixed to 14 before it is stored in prdtype.
            design.productType = 14;

            wdb.execSQL("update STICKER set status = 0 where idx = " + photoBookIdx);
            // Looks for a cart row of type 21 for this design. If none exists, one is inserted
            // with count 1 and an add-to-cart analytics event is logged. Otherwise, rows with
            // upload_status above 1 get their upload fields cleared and their status reset to 0.
            Cursor c = wdb.query("CART_INFO", new String[]{"idx"},
                    "type = 21 and photobookidx = " + photoBookIdx,
                    null, null, null, null);

            if (c == null || c.getCount() < 1) {
                ContentValues values = new ContentValues();
                values.put("printsize", 0);
                values.put("count", 1);
                values.put("type", 21);
                values.put("photobookidx", photoBookIdx);
                wdb.insert("CART_INFO", null, values);

                Bundle params2 = new Bundle();
                params2.putString("content_type", "product");
                params2.putString("content_id", "P0");
                params2.putString("currency", "KRW");
                AnalyticsTracker.getInstance(ApparelEditActivity.this).logger.logEvent("Addtocart", 0, params2);
            } else {
                ContentValues values = new ContentValues();
                values.put("upload_status", 0);
                values.put("basket_no", "");
                values.put("server_no", "");
                values.put("url_path", "");
                wdb.update("CART_INFO", values,
                        "upload_status > 1 and photobookidx=" + photoBookIdx, null);
            }

            // The STICKER row holds the product type, photo count, page count and a design_name of
            // the form brand^productCode.
            ContentValues values = new ContentValues();
            values.put("idx", design.createdAt);
            values.put("prdtype", design.productType);
            values.put("photocnt", design.shapeCount);
            values.put("pagecnt", design.pages.size());
            values.put("saleprice", 0);
            values.put("design_name", String.format("%s^%s", design.info.brand, design.info.productCode));
            values.put("design_bookcontent", design.info.type);
            String whereClause = "idx = " + design.createdAt;
            // Inserts the STICKER row on the first save. On later saves it updates the row and
            // deletes the old page rows and their file rows, so the inserts below do not duplicate
            // pages.
            c = wdb.query("STICKER", new String[]{"idx"},
                    whereClause, null, null, null, null);
            if (c == null || c.getCount() < 1) {
                wdb.insert("STICKER", null, values);
            } else {
                c.close();
                wdb.update("STICKER", values, whereClause, null);

                c = wdb.query("STICKER_PAGE", new String[]{"idx"},
                        "photobookidx = " + design.createdAt,
                        null, null, null, " idx desc");
                if (c != null) {
                    // Walks the cursor from the first row for getCount steps, deleting the
                    // STICKER_FILE rows of each old page id.
                    c.moveToFirst();
                    for (int i = 0; i < c.getCount(); i++) {
                        long pageIdx = c.getLong(c.getColumnIndex("idx"));

                        wdb.delete("STICKER_FILE",
                                "photobookpageidx =" + pageIdx, null);

                        c.moveToNext();
                    }
                    c.close();
                }
                wdb.delete("STICKER_PAGE",
                        "photobookidx =" + design.createdAt, null);
            }

            // For each page, a STICKER_PAGE row is inserted; its new row id becomes
            // photobookpageidx for the file, frame and element rows. insert returns -1 when the
            // row fails to insert.
            for (int i = 0; i < pages.size(); i++) {
                PageLayout page = pages.get(i);
                values = new ContentValues();
                values.put("photobookidx", design.createdAt);
                values.put("pagenumber", page.count);
                values.put("previewfilename", page.imageName);
                values.put("xml", page.title);

                Long idx = wdb.insert("STICKER_PAGE", null, values);
                // Pages with no entry in shapeLists get no file rows. A null image is still saved,
                // with thumbnailId -1, so an empty slot keeps its position.
                if (design.shapeLists.size() > 0 && design.shapeLists.size() > i) {
                    for (int j = 0; j < design.shapeLists.get(i).size(); j++) {
                        PageImage img = design.shapeLists.get(i).get(j);
                        values = new ContentValues();
                        values.put("photobookpageidx", idx);
                        if (img == null) {
                            values.put("thumbnailId", -1);
                        } else {
                            values.put("thumbnailId", img.thumbnailId);
                            values.put("filepath", img.name);
                            values.put("rotation", img.rotation);
                            values.put("bordercolor", img.borderColor);
                            values.put("imageleft", img.imageLeft);
                            values.put("imageright", img.imageRight);
                            values.put("imagetop", img.imageTop);
                            values.put("imagebottom", img.imageBottom);
                            values.put("cropleft", img.cropLeft);
                            values.put("cropright", img.cropRight);
                            values.put("croptop", img.cropTop);
                            values.put("cropbottom", img.cropBottom);
                            values.put("frameleft", img.frameLeft);
                            values.put("frameright", img.frameRight);
                            values.put("frametop", img.frameTop);
                            values.put("framebottom", img.frameBottom);
                            // All nine matrix values are stored, one column each.
                            values.put("matrixvalue0", img.matrixValues[0]);
                            values.put("matrixvalue1", img.matrixValues[1]);
                            values.put("matrixvalue2", img.matrixValues[2]);
                            values.put("matrixvalue3", img.matrixValues[3]);
                            values.put("matrixvalue4", img.matrixValues[4]);
                            values.put("matrixvalue5", img.matrixValues[5]);
                            values.put("matrixvalue6", img.matrixValues[6]);
                            values.put("matrixvalue7", img.matrixValues[7]);
                            values.put("matrixvalue8", img.matrixValues[8]);
                            values.put("isedit", img.edited);
                            values.put("frametype", img.frameType);
                        }

                        wdb.insert("STICKER_FILE", null, values);
                    }
                }

                // Each frame gets a STICKER_PAGEFRAME row with its kind and position, then a
                // kind-specific row: 3 goes to STICKER_TEXT, 2 to STICKER_ICON and 1 to
                // STICKER_IMAGEFRAME. Any other kind keeps only the frame row.
                for (int j = 0; j < page.frames.size(); j++) {
                    PageLayout.Frame frame;
                    frame = page.frames.get(j);
                    values = new ContentValues();
                    values.put("photobookpageidx", idx);
                    values.put("pagetype", frame.kind);
                    // frameid is the list position, so the order set by the front and back buttons
                    // is what gets saved.
                    values.put("frameid", j);
                    wdb.insert("STICKER_PAGEFRAME", null, values);

                    String tableName;
                    if (frame.kind == 3) {
                        PageLayout.TextFrame textFrame = (PageLayout.TextFrame) frame;
                        tableName = "STICKER_TEXT";
                        values = new ContentValues();
                        values.put("photobookpageidx", idx);
                        values.put("txt", textFrame.text);
                        values.put("colorR", textFrame.colorRed);
                        values.put("colorG", textFrame.colorGreen);
                        values.put("colorB", textFrame.colorBlue);
                        values.put("x", textFrame.left);
                        values.put("y", textFrame.top);
                        values.put("width", textFrame.width);
                        values.put("height", textFrame.height);
                        values.put("angle", textFrame.angle);
                        // textWidth stores the same width value as the width column.
                        values.put("textWidth", textFrame.width);
                        values.put("pagetype", frame.kind);
                        values.put("frameid", j);
                        // Uses the same 0, 1, 2 alignment encoding that the text screen's intent
                        // and result use.
                        if(textFrame.align == Paint.Align.CENTER) {
                            values.put("textAlign", 0);
                        }else{
                            values.put("textAlign", textFrame.align == Paint.Align.LEFT ? 1 : 2);
                        }
                        values.put("fontName", textFrame.fontName);
                        values.put("fontSize", textFrame.fontSize);
                        values.put("groupName", textFrame.id);
                        values.put("textKind", textFrame.kind2);
                        values.put("textType", textFrame.kind);
                    } else if (frame.kind == 2) {
                        PageLayout.IconFrame iconFrame = (PageLayout.IconFrame) frame;
                        tableName = "STICKER_ICON";
                        values = new ContentValues();
                        values.put("photobookpageidx", idx);
                        values.put("id", iconFrame.elementId);
                        values.put("x", iconFrame.left);
                        values.put("y", iconFrame.top);
                        values.put("width", iconFrame.width);
                        values.put("height", iconFrame.height);
                        values.put("angle", iconFrame.angle);
                        // The rotate and flip caption is stored in the flip column.
                        values.put("flip", iconFrame.caption);
                        values.put("fileName", iconFrame.filename);
                        values.put("src", "");
                        values.put("type", "");
                        values.put("pagetype", iconFrame.kind);
                        values.put("frameid", j);
                    } else if (frame.kind == 1) {
                        PageLayout.Frame imgFrame = (PageLayout.ImageFrame) frame;
                        values = new ContentValues();
                        values.put("photobookpageidx", idx);
                        values.put("frameid", j);
                        values.put("x", imgFrame.left);
                        values.put("y", imgFrame.top);
                        values.put("width", imgFrame.width);
                        values.put("height", imgFrame.height);
                        values.put("pagetype", imgFrame.kind);

                        tableName = "STICKER_IMAGEFRAME";
                    } else {
                        continue;
                    }
                    wdb.insert(tableName, null, values);
                }
            }
            db.close();
            // Runs after the database is closed, with the design's product code and brand and a
            // true flag.
            ApparelConfigLoader.loadConfig(ApparelEditActivity.this, design.info.productCode, design.info.brand, true);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed whether or not saving ran to completion.
            Dialog waiting = photoLoader;
            if (waiting != null) {
                waiting.dismiss();
            }
            if (!isCancelled()) {
                // An empty slot gets an OK dialog. A full save gets a confirm dialog whose dismiss
                // listener receives this task.
                if (!isEmpty) {
                    OkMessageDialog dialog = new OkMessageDialog(ApparelEditActivity.this,
                            "빈사진틀이 있습니다.\n사진을 모두 채워주세요.");
                    dialog.show();
                } else {
                    Dialog dialog = new CartMoveConfirmDialog(ApparelEditActivity.this, "장바구니에 저장이 완료되었습니다");
                    dialog.show();
                    dialog.setOnDismissListener(new EmptyPageDialogListener(this));
                }
            }
        }
    }

    /**
     * Set from the settings result before LoadDesignTask starts; the task reads them on its worker
     * thread.
     */
    public String productCode = "";
    public String designCode = "";
    public String themeCode = "";

    /**
     * Replaces design with a newly loaded product, downloads its layout files, side images and
     * page backgrounds if missing, rebuilds pages, and then refreshes the pager unless cancelled.
     */
    public class LoadDesignTask extends AsyncTask<Void, Integer, Void> {
        @Override
        public Void doInBackground(Void... param) {
            String downloadPath = StoragePaths.apparelXmlPath;
            ApparelConfigLoader loader = new ApparelConfigLoader(ApparelEditActivity.this, productCode, designCode, themeCode);
            // design is replaced as soon as the work starts, while pages keeps the old layout
            // until buildPages runs further down.
            design = new BookData();
            design.info = loader.productInfo;

            for (int i = 0; i < design.info.imageInfos.size(); i++) {
                String name = design.info.imageInfos.get(i).name;
                File file = new File(downloadPath + name);
                if (!file.exists()) {
                    String url;
                    PageRenderer.ensureDirectory(StoragePaths.apparelXmlPath);
                    AppUtils.getServerUrl(ApparelEditActivity.this);
                    // Only spaces are escaped: "a b.png" becomes "a%20b.png".
                    url = "https://app.example//download/apparel_s1/layout/" + name;
                    if (url.contains(" ")) {
                        url = url.replaceAll(" ", "%20");
                    }
                    UrlAndDownload.download(new StringBuilder(), StoragePaths.apparelXmlPath, name, url);
                }
            }
            for (int i = 0; i < design.info.sides.size(); i++) {
                for (int k = 0; k < design.info.sides.get(i).backImages.size(); k++) {
                    String name = design.info.sides.get(i).backImages.get(k);
                    File file = new File(StoragePaths.apparelBackgroundPath + name);
                    PageRenderer.ensureDirectory(StoragePaths.apparelBackgroundPath);
                    if (!file.exists()) {
                        // Back images use design.info.material as their URL prefix and front
                        // images use frontPrefix; both are saved in the background folder.
                        String url = design.info.material + name;
                        if (url.contains(" ")) {
                            url = url.replaceAll(" ", "%20");
                        }
                        UrlAndDownload.download(new StringBuilder(), StoragePaths.apparelBackgroundPath, name, url);
                    }
                }
                for (int k = 0; k < design.info.sides.get(i).frontImages.size(); k++) {
                    String name = design.info.sides.get(i).frontImages.get(k);
                    File file = new File(StoragePaths.apparelBackgroundPath + name);
                    PageRenderer.ensureDirectory(StoragePaths.apparelBackgroundPath);
                    if (!file.exists()) {
                        String url = design.info.frontPrefix + name;
                        if (url.contains(" ")) {
                            url = url.replaceAll(" ", "%20");
                        }
                        UrlAndDownload.download(new StringBuilder(), StoragePaths.apparelBackgroundPath, name, url);
                    }
                }
            }

            // Builds the new page list from the loaded design, replacing the static pages.
            pages = design.buildPages(ApparelEditActivity.this);
            AppUtils.getServerUrl(ApparelEditActivity.this);
            AppUtils.getServerUrl(ApparelEditActivity.this);
            String backgroundPath = StoragePaths.apparelBackgroundPath;
            String iconPath = StoragePaths.apparelIconPath;
            PageRenderer.ensureDirectory(backgroundPath);
            PageRenderer.ensureDirectory(iconPath);
            for (int i = 0; i < pages.size(); i++) {
                PageLayout page = pages.get(i);
                String imgName = page.getBackgroundFilename();
                // Pages without a background file name are skipped.
                if (imgName != null) {
                    File file = new File(backgroundPath + imgName);
                    if (!file.exists()) {
                        String url = "https://app.example//download/apparel_s1/background/" + imgName;
                        if (url.contains(" ")) {
                            url = url.replaceAll(" ", "%20");
                        }
                        DownloadAndMeasure.download(backgroundPath, imgName, url);
                    }
                }
                // Cancellation is checked once per page, after that page's download; the earlier
                // download loops never check it.
                if (isCancelled()) {
                    break;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isCancelled()) {
                // The adapter is refreshed with the new design and page count rather than rebuilt,
                // and currentPage is kept.
                refreshPager();
            }
        }
    }

    /**
     * Scans the sides for the one whose sideName equals design.info.brand and returns its area at
     * the given page index. It returns null when no side matches and throws when the index is past
     * the side's areas.
     */
    public ApparelTemplate.ApparelArea getPageSize(int index) {
        for (ApparelTemplate.ApparelSide side : design.info.sides) {
            if (side.sideName.equals(design.info.brand)) {
                return side.areas.get(index);
            }
        }
        return null;
    }

    /**
     * Counts kind-1 (image) frames on the current page: frames [image, text, image] give 2. This
     * count is the number of photo slots.
     */
    public int countPhotos() {
        int r = 0;
        PageLayout layout = pages.get(currentPage);
        for (PageLayout.Frame frame : layout.frames) {
            if (frame.kind == 1) {
                r++;
            }
        }
        return r;
    }

    /**
     * Returns the index-th image frame on the current page, counting only kind-1 frames: for
     * frames [text, image, icon, image], index 1 returns frames[3]. It returns null when there are
     * fewer image frames.
     */
    public PageLayout.ImageFrame findPhotoFrame(int index) {
        int r = -1;
        PageLayout layout = pages.get(currentPage);
        for (PageLayout.Frame frame : layout.frames) {
            if (frame.kind == 1) {
                r++;
                if (r == index) {
                    return (PageLayout.ImageFrame) frame;
                }
            }
        }
        return null;
    }

    /**
     * Asks for confirmation before leaving. On a yes, it opens the cart when started from there or
     * just finishes, and in both cases clears the static design, the pages and the bookmarks.
     */
    @Override
    public void onBackPressed() {
        String message = "편집을 취소하고\n" + (fromCart ? "장바구니" : "메인페이지") + "로 이동하시겠습니까?";
        Dialog dialog = new LabeledConfirmDialog(ApparelEditActivity.this, message, "예", "아니오");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LabeledConfirmDialog request = (LabeledConfirmDialog) dialog;
                if (request.confirmed) {
                    if (fromCart) {
                        Intent intent = new Intent(ApparelEditActivity.this, CartActivity.class);
                        ApparelEditActivity.this.startActivity(intent);
                        ApparelEditActivity.this.finish();
                        // Passing 0 and 0 turns off the transition animation.
                        overridePendingTransition(0, 0);
                        design = null;
                    } else {
                        finish();
                        overridePendingTransition(0, 0);
                    }
                    // Because design and pages are static, clearing them means the next editor
                    // launch fails the check in onCreate unless something fills them again first.
                    design = null;
                    pages.clear();
                    BookmarkStore.bookmarks.clear();
                }
            }
        });
    }


    /** Leaves the editor when it was opened without a design or pages to edit. */
    public void errorClose() {
        Toast.makeText(this, "잘못된 정보입니다.", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Sets up the screen and keeps it on. If the static pages or design are missing it closes;
     * otherwise it registers the buttons, builds the pager and updates the titles for page 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apparel_edit);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fromCart = getIntent().getBooleanExtra("fromcart", false);
        ArrayList alldesignInfo = (ArrayList) getIntent().getSerializableExtra("alldesignInfo");
        ArrayList categorylist = (ArrayList) getIntent().getSerializableExtra("categorylist");
        viewPager = findViewById(R.id.viewpager);

        // An empty page list or a missing design sends the user out through errorClose.
        if (pages == null || pages.size() < 1 || design == null) {
            errorClose();
        } else {
            findViewById(R.id.btnBack).setOnClickListener(this);
            findViewById(R.id.btnNext).setOnClickListener(this);
            findViewById(R.id.btnPageMenu).setOnClickListener(this);
            findViewById(R.id.btnReset).setOnClickListener(this);
            findViewById(R.id.btnGoNextPage).setOnClickListener(this);
            findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
            findViewById(R.id.layoutPhotoMenu).setOnClickListener(this);
            findViewById(R.id.layoutText).setOnClickListener(this);
            findViewById(R.id.btnIconEdit).setOnClickListener(this);
            findViewById(R.id.btnSetting).setOnClickListener(this);
            findViewById(R.id.btnGoNextPage).setPadding(0, 20, 5, 20);
            findViewById(R.id.btnGoPrevPage).setPadding(5, 20, 0, 20);

            rebuildPager();
            // Called directly so titles and arrows are set for the first page without waiting for
            // a page change.
            onPageSelected(0);
        }
    }

    /**
     * Discards the old adapter and builds a new one sized to the current page list, so every
     * fragment is recreated from pages and design. It then restores the listener and the current
     * position.
     */
    public final void rebuildPager() {
        // Clearing the adapter first removes the old adapter's pages before the new one is
        // attached.
        viewPager.setAdapter(null);
        pagerAdapter = new ApparelPagerAdapter(getSupportFragmentManager(), pages.size(), this, design, viewPager);
        viewPager.setAdapter(pagerAdapter);
        // This setter replaces any listener set before, so repeated rebuilds leave a single
        // listener.
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(currentPage);
        viewPager.invalidate();
    }

    /**
     * Only RESULT_OK is handled; inside it the request code picks the action. Photo results fill a
     * slot, 21 updates a text frame, and 22 may load a different product.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                // Codes 15 and 16 are handled the same way: the chosen photo becomes a PageImage
                // and goes into the selected slot.
                if (requestCode == 15) {
                    PhotoInfo photoInfo;
                    photoInfo = (PhotoInfo) data.getSerializableExtra("SelFile");
                    if (photoInfo == null) {
                        break;
                    }
                    PageLayout layout = pages.get(currentPage);
                    PageImage img = new PageImage();
                    // The photo's timestamp becomes the thumbnail id, and the rotation is read
                    // from the file's EXIF data.
                    img.thumbnailId = photoInfo.timestamp;
                    img.name = photoInfo.path;
                    img.rotation = AppUtils.getExifRotation(img.name);
                    img.imageWidth = photoInfo.width;
                    img.imageHeight = photoInfo.height;
                    // Without a selected slot, the photo is dropped.
                    if (layout.selectedIndex == -1) {
                        break;
                    }

                    // items and the shapeLists entry for the page are set at the same index; both
                    // must stay aligned, because saving reads shapeLists while the empty-slot
                    // check reads items.
                    layout.items.set(layout.selectedIndex, img);
                    design.shapeLists.get(currentPage).set(layout.selectedIndex, img);

                    // Clearing the selection and rebuilding redraws the page with the new photo.
                    layout.selectedIndex = -1;
                    rebuildPager();
                } else if (requestCode == 16) {
                    PhotoInfo photoInfo;
                    photoInfo = (PhotoInfo) data.getSerializableExtra("SelFile");
                    if (photoInfo == null) {
                        break;
                    }
                    PageLayout layout = pages.get(currentPage);
                    PageImage img = new PageImage();
                    img.thumbnailId = photoInfo.timestamp;
                    img.name = photoInfo.path;
                    img.rotation = AppUtils.getExifRotation(img.name);
                    img.imageWidth = photoInfo.width;
                    img.imageHeight = photoInfo.height;
                    if (layout.selectedIndex == -1) {
                        break;
                    }

                    layout.items.set(layout.selectedIndex, img);
                    design.shapeLists.get(currentPage).set(layout.selectedIndex, img);

                    layout.selectedIndex = -1;
                    rebuildPager();
                } else if (requestCode == 17) {

                    // The edited image replaces the selected slot, and only the adapter is
                    // refreshed, not rebuilt.
                    PageImage img = (PageImage) data.getSerializableExtra("STICKER_FILE");

                    if (img != null) {
                        PageLayout pageLayout = pages.get(currentPage);
                        pageLayout.items.set(pageLayout.selectedIndex, img);
                        design.shapeLists.get(currentPage).set(pageLayout.selectedIndex, img);
                        pageLayout.selectedIndex = -1;
                        refreshPager();
                    }
                } else if (requestCode == 21) {
                    if (resultCode == RESULT_OK) {
                        PageLayout pageLayout = pages.get(currentPage);
                        // idx is the frames index sent when the text screen was opened; it
                        // defaults to 0.
                        int idx = data.getIntExtra("idx", 0);
                        String st;
                        st = data.getStringExtra("title");
                        ((PageLayout.TextFrame) pageLayout.frames.get(idx)).text = st;
                        ((PageLayout.TextFrame) pageLayout.frames.get(idx)).fontName = data.getStringExtra("font");
                        ((PageLayout.TextFrame) pageLayout.frames.get(idx)).fontSize = data.getIntExtra("size", 11);

                        // Decodes alignment: 0 is CENTER, 1 is LEFT and anything else is RIGHT.
                        if (data.getIntExtra("align", 0) == 0) {
                            ((PageLayout.TextFrame) pageLayout.frames.get(idx)).align = Paint.Align.CENTER;
                        } else if (data.getIntExtra("align", 0) == 1) {
                            ((PageLayout.TextFrame) pageLayout.frames.get(idx)).align = Paint.Align.LEFT;
                        } else {
                            ((PageLayout.TextFrame) pageLayout.frames.get(idx)).align = Paint.Align.RIGHT;
                        }

                        ((PageLayout.TextFrame) pageLayout.frames.get(idx)).colorRed = Color.red(data.getIntExtra("color", Color.BLACK));
                        ((PageLayout.TextFrame) pageLayout.frames.get(idx)).colorGreen = Color.green(data.getIntExtra("color", Color.BLACK));
                        ((PageLayout.TextFrame) pageLayout.frames.get(idx)).colorBlue = Color.blue(data.getIntExtra("color", Color.BLACK));
                        ((PageLayout.TextFrame) pageLayout.frames.get(idx)).width = data.getIntExtra("width", 0);

                        // Widths 1, 2 and 3 are preset codes for 90, 70 and 50 percent of the page
                        // width: on an 800-wide page, code 2 gives 560. Any other value is kept as
                        // it came back.
                        if (((PageLayout.TextFrame) pageLayout.frames.get(idx)).width == 1) {
                            ((PageLayout.TextFrame) pageLayout.frames.get(idx)).width = pageLayout.getWidth() * 0.9f;
                        } else if (((PageLayout.TextFrame) pageLayout.frames.get(idx)).width == 2) {
                            ((PageLayout.TextFrame) pageLayout.frames.get(idx)).width = pageLayout.getWidth() * 0.7f;
                        } else if (((PageLayout.TextFrame) pageLayout.frames.get(idx)).width == 3) {
                            ((PageLayout.TextFrame) pageLayout.frames.get(idx)).width = pageLayout.getWidth() * 0.5f;
                        }
                        rebuildPager();
                    }
                    viewPager.getCurrentItem();

                } else if (requestCode == 22) {
                    if (resultCode == RESULT_OK) {

                        // PRODUCT_CODE is a caret-separated string, used only when it contains
                        // "apparel_change". Each "^" becomes "^+" so that empty trailing fields
                        // survive split, and the "+" is stripped afterwards.
                        // "apparel_change_P1^D2^^T3…" gives productCode P1, designCode D2 and
                        // themeCode T3.
                        String productCode2 = data.getStringExtra("PRODUCT_CODE");
                        if (productCode2 != null && productCode2.contains("apparel_change")) {
                            try {
                                productCode2 = productCode2.replace("^", "^+");
                                String[] splits = productCode2.split("\\^");
                                productCode = productCode2.split("\\^")[0].replace("apparel_change_", "");
                                designCode = productCode2.split("\\^")[1].replace("+", "");
                                themeCode = productCode2.split("\\^")[3].replace("+", "");
                                // Fields 6 and 7 must exist; fewer than eight fields throws, the
                                // exception is caught, and no reload starts.
                                String category = productCode2.split("\\^")[6].replace("+", "");
                                String tricot = productCode2.split("\\^")[7].replace("+", "");
                                // The task reads the three code fields set just above on its
                                // worker thread.
                                new LoadDesignTask().execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
        }
    }
}
