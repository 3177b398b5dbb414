/*
 * Edits a multi-page long sticker project whose pages live in the static `stickers` list. A
 * ViewPager shows one page at a time, and a horizontal thumbnail strip mirrors the same list; both
 * are rebuilt or notified after every change. onCreate reads the ProjectState extra and defers
 * sizing to layoutHandler until the pager has been measured, which then calls
 * initPagerAndBottomList. Page edits (photo results, design changes, added pages) run in
 * AsyncTasks that re-render the affected page's preview PNG and then refresh the adapters.
 * SaveTask checks that every frame is filled, writes a render of the first page and stores the
 * project through CartStore. The sum of page quantities, totalPageCount, is compared with
 * StoragePaths.retryCount to gate adding pages and saving.
 */
package fenralix.app.longsticker;

import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.media.TextAndTotals;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndDownload;
import androidx.recyclerview.widget.CountLabels;
import androidx.viewpager.widget.ViewPager;

import fenralix.app.FenralixBaseActivity;
import app.network.MiscUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import app.model.OrderItem;
import app.model.BookmarkStore;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.R;
import fenralix.app.general.PortOnePhotoSelectActivity;
import fenralix.app.utils.HorizontalListView;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.sticker.ui.TransPhotoCardDialog;
import app.sticker.ui.ScrollIdleListener;
import app.sticker.ui.StickerPagerAdapter;
import app.sticker.ui.ProjectState;
import app.sticker.ui.StickerInfo;

import app.print.PhotoInfo;
import app.galrilio.ui.PageImage;
import app.cart.CartStore;

import app.upload.LabeledConfirmDialog;
import app.upload.ConfirmTwoLabelDialog;
import app.upload.OkMessageDialog;

import broadcast.LocalBroadcastHelper;

import app.text.TextFormatter;

/**
 * The activity is its own click, touch and page-change listener, so every toolbar button and every
 * pager swipe is routed through the methods below.
 */
public class LongStickerEditActivity extends FenralixBaseActivity implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener {
    /**
     * Shared static page list read by the adapters and tasks. onCreate calls stickers.size()
     * without a null check, so the list must be filled before this activity starts.
     */
    public static Vector<StickerPage> stickers;
    public StickerPagerAdapter pagerAdapter;
    public ThumbnailAdapter thumbnailAdapter;
    /**
     * Index into stickers and into the pager. The arrow buttons, the thumbnail taps and
     * onPageSelected all keep it in step with the pager.
     */
    public int currentPage = 0;
    /**
     * Sum of every page's quantity, recomputed in initPagerAndBottomList and refreshPage; pages
     * with quantities 2, 1 and 3 give 6.
     */
    public int totalPageCount = 0;
    public ProjectState sticker;
    public ViewPager viewPager;
    public HorizontalListView bottomList;
    public LinearLayout newCardLayout;
    public TextView selectedNoView;
    /**
     * Chooses between updating an existing cart row and adding a new one in SaveTask, and picks
     * the screen that back navigation returns to.
     */
    public boolean fromCart;
    /**
     * Frame index set by pickPhotoForSlot and read again in onActivityResult to place the returned
     * image.
     */
    public int selectedSlot;
    /**
     * Polls every 100 ms until the pager has a non-zero measured size, because sizing needs real
     * view dimensions.
     */
    public Handler layoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (viewPager.getWidth() > 0 && viewPager.getHeight() > 0) {
                    int height = findViewById(R.id.layoutContainer).getHeight();
                    // Pager height is the container height minus 90 dp, leaving room for the
                    // controls around it.
                    int _height = (int) (float) (height - AppUtils.dipToPx(LongStickerEditActivity.this, 90.0F));
                    int _width = (int) (float) viewPager.getWidth();
                    // The measured pager width is replaced by one that keeps the first page's
                    // aspect ratio. For example, a height of 730 px on a 50 x 200 page gives 730 /
                    // 200 * 50 = 182.5, truncated to 182.
                    _width = (int) (_height / LongStickerEditActivity.stickers.get(0).getHeight() * LongStickerEditActivity.stickers.get(0).getWidth());
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
                    p.width = _width;
                    p.height = _height;
                    viewPager.setLayoutParams(p);

                    // Adapters are only created once the pager has been sized; no further retry is
                    // scheduled after this.
                    LongStickerEditActivity.initPagerAndBottomList(LongStickerEditActivity.this);
                } else {
                    // The view is not laid out yet, so the same message is queued again.
                    layoutHandler.sendEmptyMessageDelayed(0, 100);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the pager adapter with one item per page and the thumbnail strip adapter, then
     * recomputes the quantity total. The "new card" button is hidden once the total equals
     * StoragePaths.retryCount.
     */
    public static void initPagerAndBottomList(LongStickerEditActivity activity) {
        activity.pagerAdapter = new StickerPagerAdapter(activity.getSupportFragmentManager(), stickers.size(), activity, activity.viewPager);
        activity.viewPager.setAdapter(activity.pagerAdapter);
        activity.viewPager.setOnPageChangeListener(activity);
        activity.viewPager.setCurrentItem(activity.currentPage);
        activity.thumbnailAdapter = activity.new ThumbnailAdapter(activity);
        activity.bottomList.setAdapter(activity.thumbnailAdapter);
        activity.bottomList.setOnScrollStateChangedListener(new ScrollIdleListener(activity));
        activity.totalPageCount = 0;
        for (int i = 0; i < stickers.size(); i++)
            activity.totalPageCount += stickers.get(i).quantity;
        activity.selectedNoView.setText(String.valueOf(activity.totalPageCount));
        // With a limit of 6 and quantities 4 and 2, the add button is hidden; with a total of 5 it
        // stays visible.
        activity.newCardLayout.setVisibility(activity.totalPageCount == StoragePaths.retryCount ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Sent before any button action so that an open popup closes first.
        LocalBroadcastHelper.getInstance(this).sendBroadcast(new Intent(StoragePaths.longStickerPopupDismissKey));
        switch (v.getId()) {
            case R.id.imagePrevPage: {
                // The arrows stop at the ends of the list instead of wrapping.
                if (currentPage == 0) break;
                --currentPage;
                refreshPage(false);
                break;
            }
            case R.id.imageNextPage: {
                if (currentPage == stickers.size() - 1) break;
                ++currentPage;
                refreshPage(false);
                break;
            }
            case R.id.imagePrev: {
                onBackPressed();
                break;
            }
            case R.id.imageNext: {
                // Saving is allowed only when the total reaches StoragePaths.retryCount; otherwise
                // a dialog shows that required count.
                if (totalPageCount < StoragePaths.retryCount) {
                    new OkMessageDialog(this, CountLabels.appendCount(TextAndTotals.newBuilder("페이지가 부족합니다.\n"), StoragePaths.retryCount, "페이지를 모두 채워주세요.")).show();
                } else {
                    new SaveTask().execute();
                }
                break;
            }
            case R.id.layoutNewCard: {
                // The limit is checked again inside the task, so this click alone does not
                // guarantee a new page.
                new AddPageTask().execute();
                break;
            }
            case R.id.imageDesignChange: {
                TransPhotoCardDialog dlg = new TransPhotoCardDialog(this);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        TransPhotoCardDialog dlg = (TransPhotoCardDialog) dialog;
                        // Only a confirmed selection starts the download; the XML name and content
                        // code travel to the task through its public fields.
                        if (dlg.confirmed) {
                            DesignDownloadTask t = new DesignDownloadTask();
                            t.designFile = dlg.selectedXml;
                            t.designCode = dlg.selectedContent;
                            t.execute();
                        }
                    }
                });
                dlg.show();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_longsticker_edit);
        sticker = (ProjectState) getIntent().getSerializableExtra("LongSticker");
        fromCart = getIntent().getBooleanExtra("fromcart", false);
        // Pages coming from the cart are flagged selected so that the next render of each page
        // renews its file name; each task clears the flag after renewing.
        if (fromCart && stickers != null) {
            for (int i = 0; i < stickers.size(); i++) {
                stickers.get(i).selected = true;
            }
        }
        // An empty selectedContent falls back to the first product's fontColorName.
        if (sticker.selectedContent.equals(""))
            sticker.selectedContent = sticker.products.get(0).fontColorName;

        selectedNoView = findViewById(R.id.txtSelectedNo);
        newCardLayout = findViewById(R.id.layoutNewCard);
        bottomList = findViewById(R.id.listBottom);
        viewPager = findViewById(R.id.viewPager);

        findViewById(R.id.imagePrev).setOnClickListener(this);
        findViewById(R.id.imageNext).setOnClickListener(this);
        findViewById(R.id.imagePrevPage).setOnClickListener(this);
        findViewById(R.id.imageNextPage).setOnClickListener(this);
        findViewById(R.id.layoutNewCard).setOnClickListener(this);
        findViewById(R.id.imageDesignChange).setOnClickListener(this);
        findViewById(R.id.imagePaperChange).setOnClickListener(this);

        // Arrow icons are white at the list boundaries and gray otherwise; refreshPage repeats the
        // same rule.
        if (currentPage == 0)
            ((ImageView) findViewById(R.id.imagePrevPage)).setImageResource(R.drawable.icon_prev_page_white);
        else
            ((ImageView) findViewById(R.id.imagePrevPage)).setImageResource(R.drawable.icon_prev_page_gray);

        if (currentPage == stickers.size() - 1)
            ((ImageView) findViewById(R.id.imageNextPage)).setImageResource(R.drawable.icon_next_page_white);
        else
            ((ImageView) findViewById(R.id.imageNextPage)).setImageResource(R.drawable.icon_next_page_gray);

        // Sizing and adapter setup wait for layoutHandler; until it runs, refreshPage would find
        // thumbnailAdapter still null.
        layoutHandler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * fromPager is true when the pager already shows currentPage. In that case the pager is not
     * moved and the strip is not scrolled; only the icons, the totals and the thumbnails are
     * refreshed.
     */
    public final void refreshPage(boolean fromPager) {
        if (!fromPager) {
            viewPager.setCurrentItem(currentPage, true);
        }

        if (currentPage == 0)
            ((ImageView) findViewById(R.id.imagePrevPage)).setImageResource(R.drawable.icon_prev_page_white);
        else
            ((ImageView) findViewById(R.id.imagePrevPage)).setImageResource(R.drawable.icon_prev_page_gray);

        if (currentPage == stickers.size() - 1)
            ((ImageView) findViewById(R.id.imageNextPage)).setImageResource(R.drawable.icon_next_page_white);
        else
            ((ImageView) findViewById(R.id.imageNextPage)).setImageResource(R.drawable.icon_next_page_gray);

        totalPageCount = 0;
        for (int i = 0; i < stickers.size(); i++)
            totalPageCount += stickers.get(i).quantity;
        selectedNoView.setText(String.valueOf(totalPageCount));
        if (totalPageCount == StoragePaths.retryCount)
            newCardLayout.setVisibility(View.GONE);
        else
            newCardLayout.setVisibility(View.VISIBLE);

        // Redraws the thumbnails so the selected highlight and the quantities follow the current
        // state.
        thumbnailAdapter.notifyDataSetChanged();
        if (!fromPager)
            bottomList.scrollTo(AppUtils.dipToPx(this, 120.0F) * currentPage);
        LocalBroadcastHelper.getInstance(this).sendBroadcast(new Intent(StoragePaths.longStickerPopupDismissKey));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the view's normal handling still runs.
        return false;
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // A swipe updates the index first; refreshPage(true) then skips moving the pager back.
        currentPage = arg0;
        refreshPage(true);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results change nothing.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            // Request 15 comes from pickPhotoForSlot. The chosen photo becomes a PageImage
            // carrying its path, timestamp, EXIF rotation and pixel size.
            case 15: {
                PhotoInfo file = (PhotoInfo) data.getSerializableExtra("SelFile");
                if (file == null) break;
                StickerPage p = stickers.get(currentPage);
                PageImage item = new PageImage();
                item.timestamp = file.timestamp;
                item.name = file.path;

                item.type2 = AppUtils.getExifRotation(file.path);
                item.imageWidth = file.width;
                item.imageHeight = file.height;

                // An existing slot is replaced. Otherwise the list is padded with nulls up to
                // selectedSlot and the item is appended: with size 1 and slot 3, nulls go to
                // indices 1 and 2 and the item lands at 3.
                if (p.items.size() > selectedSlot) {
                    p.items.set(selectedSlot, item);
                } else {
                    for (int i = 0; i < selectedSlot; i++) {
                        if (i >= p.items.size())
                            p.items.add(null);
                    }
                    p.items.add(item);
                }
                // Re-renders the current page's preview in the background, then notifies both
                // adapters.
                RefreshTask s = new RefreshTask();
                s.execute();
                break;
            }
            case 17: {
                PageImage file = (PageImage) data.getSerializableExtra("STICKER_FILE");
                if (file == null) break;
                StickerPage p = stickers.get(currentPage);
                // set only replaces an existing entry, so for request 17 selectedSlot must already
                // be inside items.
                p.items.set(selectedSlot, file);
                RefreshTask s = new RefreshTask();
                s.execute();
                break;
            }
        }
    }

    /**
     * Records the slot, then asks PageRenderer for the slot's minimum pixel size from the page and
     * frame sizes in millimetres at 150. The results go to the picker as MIN_WIDTH and MIN_HEIGHT.
     */
    public void pickPhotoForSlot(int idx) {
        selectedSlot = idx;
        StickerPage page = stickers.get(currentPage);
        float mmWidth = page.getWidth();
        float mmHeight = page.getHeight();
        float slot_w = page.imageFrames.get(idx).width;
        int wPx = PageRenderer.computeScaledWidth(150, mmWidth, mmHeight, StoragePaths.sizeCode2x6, slot_w, StoragePaths.sizeCode2x6);
        int hPx = PageRenderer.computeScaledHeight(150, page.getWidth(), page.getHeight(), StoragePaths.sizeCode2x6, page.imageFrames.get(idx).height, StoragePaths.sizeCode2x6);
        // Bookmarks are cleared before the picker opens.
        BookmarkStore.bookmarks.clear();
        Intent intent = new Intent(this, PortOnePhotoSelectActivity.class);
        intent.putExtra("ALLOW", true);
        intent.putExtra("MIN_WIDTH", wPx);
        intent.putExtra("MIN_HEIGHT", hPx);
        // Request code 15 routes the result to the photo case in onActivityResult.
        startActivityForResult(intent, 15);
    }

    @Override
    public void onBackPressed() {
        // The confirmation text names the cart or the main page, depending on fromCart.
        LabeledConfirmDialog dlg;
        if (fromCart)
            dlg = new LabeledConfirmDialog(this, "편집을 취소하고\n장바구니로 이동하시겠습니까?", "예", "아니오");
        else
            dlg = new LabeledConfirmDialog(this, "편집을 취소하고\n메인페이지로 이동하시겠습니까?", "예", "아니오");
        dlg.show();
        // The listener is attached after show(), which still works because the dismissal happens
        // later on user input.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LabeledConfirmDialog dlg = (LabeledConfirmDialog) dialog;
                // "No" keeps the user in the editor.
                if (!dlg.confirmed) return;
                if (fromCart) {
                    Intent intent = new Intent(LongStickerEditActivity.this, CartActivity.class);
                    startActivity(intent);
                    finish();
                    // finish() followed by overridePendingTransition(0, 0) leaves without a
                    // transition animation.
                    overridePendingTransition(0, 0);
                } else {
                    Intent intent = new Intent(LongStickerEditActivity.this, LongStickerDesignSelectActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    // Bookmarks are cleared only when leaving for design selection, not for the
                    // cart.
                    BookmarkStore.bookmarks.clear();
                }
            }
        });
    }

    /**
     * One row per page. getItem and getItemId return placeholders, and each row is inflated fresh
     * without reusing convertView, so the handlers read the row's position from the view tag.
     */
    public class ThumbnailAdapter extends BaseAdapter {
        public Context context;

        public ThumbnailAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            return stickers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_longsticker_data, null);
            StickerPage p = stickers.get(position);
            ((ImageView) convertView.findViewById(R.id.imageThumbBack)).setImageBitmap(AppUtils.loadBitmap(StoragePaths.longStickerPreviewPath + p.fileName, 256));
            if (position == currentPage)
                convertView.findViewById(R.id.imageSelectedBack).setVisibility(View.VISIBLE);
            else
                convertView.findViewById(R.id.imageSelectedBack).setVisibility(View.GONE);

            MiscUtils.tagAndFindView(position, convertView.findViewById(R.id.imageThumbBack), convertView, R.id.imageThumbBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the row position; tapping the already current page does
                    // nothing.
                    int pos = (int) v.getTag();
                    if (pos == currentPage) return;
                    currentPage = pos;
                    refreshPage(false);
                }
            });
            TextView quantityText = convertView.findViewById(R.id.txtCount);
            quantityText.setText(String.valueOf(p.quantity));

            MiscUtils.tagAndFindView(position, convertView.findViewById(R.id.imageRemove), convertView, R.id.imageRemove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    // With only one page left, removal is refused and a toast is shown.
                    if (pos < 2 && stickers.size() == 1) {
                        Toast.makeText(LongStickerEditActivity.this, "기본 페이지로 삭제하실수 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Ignores a tag that points past the end of a list that has since shrunk.
                    if (pos > stickers.size() - 1) return;
                    stickers.remove(pos);
                    pagerAdapter.pageCount--;
                    // Removing the shown page jumps to the first page; otherwise currentPage keeps
                    // its number.
                    if (currentPage == pos) {
                        currentPage = 0;
                    }
                    // The pager adapter is recreated because its page count is fixed at
                    // construction.
                    pagerAdapter = new StickerPagerAdapter(getSupportFragmentManager(), stickers.size(), LongStickerEditActivity.this, viewPager);
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setOnPageChangeListener(LongStickerEditActivity.this);
                    viewPager.setCurrentItem(currentPage);
                    refreshPage(true);
                }
            });

            MiscUtils.tagAndFindView(position, convertView.findViewById(R.id.imageMinus), convertView, R.id.imageMinus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    StickerPage page = stickers.get(pos);
                    // Quantity never drops below 1 through this button.
                    if (page.quantity == 1) return;
                    page.quantity--;
                    refreshPage(true);
                }
            });
            MiscUtils.tagAndFindView(position, convertView.findViewById(R.id.imagePlus), convertView, R.id.imagePlus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    // Increments stop once the total equals StoragePaths.retryCount.
                    if (totalPageCount == StoragePaths.retryCount) {
                        Toast.makeText(LongStickerEditActivity.this, "더 이상 페이지를 추가할수 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    StickerPage page = stickers.get(pos);
                    page.quantity++;
                    refreshPage(true);
                }
            });
            return convertView;
        }
    }

    /**
     * Appends a copy of the current page with the same design but empty frames, renders its
     * preview, and makes it the current page.
     */
    public class AddPageTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            int totalPage = 0;
            for (int i = 0; i < stickers.size(); i++)
                totalPage += stickers.get(i).quantity;
            // At the limit nothing is added and currentPage is left unchanged.
            if (totalPage == StoragePaths.retryCount)
                return null;
            int pos = currentPage;

            try {
                // The copy keeps the current page's layout. One null per frame marks every slot
                // empty, so SaveTask reports this page until all its frames are filled.
                StickerPage page = stickers.get(pos).copy();
                page.items.clear();
                for (int i = 0; i < page.imageFrames.size(); i++)
                    page.items.add(null);
                page.parse2();
                stickers.add(page);

                Bitmap preview = PageRenderer.renderLongSticker(LongStickerEditActivity.this, page, 2.0f, false);
                // A selected page gets a new file name before its preview is written, and the flag
                // is cleared so later renders reuse that name.
                if (page.selected) {
                    page.renewFileName();
                    page.selected = false;
                }

                // The preview is written under the page's fileName, which the thumbnail adapter
                // loads.
                File file = new File(String.format("%s%s", StoragePaths.longStickerPreviewPath, page.fileName));
                FileOutputStream stream = new FileOutputStream(file);
                preview.compress(Bitmap.CompressFormat.PNG, 100, stream);
                preview.recycle();
                stream.flush();
                stream.close();
                preview.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Points at the last index, which is the new page when one was appended.
            currentPage = stickers.size() - 1;
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (photoLoader != null && photoLoader.isShowing()) {
                photoLoader.dismiss();
            }
            // A new adapter is needed because the page count changed.
            pagerAdapter = new StickerPagerAdapter(getSupportFragmentManager(), stickers.size(), LongStickerEditActivity.this, viewPager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(LongStickerEditActivity.this);
            viewPager.setCurrentItem(currentPage);
            refreshPage(false);
        }

        @Override
        public void onPreExecute() {
            if (photoLoader != null && !photoLoader.isShowing()) {
                photoLoader.show();
            }
        }
    }

    /**
     * Re-renders only the current page's preview after one of its frames changes, then notifies
     * both adapters so pager and strip show the new image.
     */
    public class RefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            // The page is taken at the start, so a later change of currentPage does not affect
            // this run.
            int pos = currentPage;
            StickerPage page = stickers.get(pos);
            try {
                Bitmap preview = PageRenderer.renderLongSticker(LongStickerEditActivity.this, page, 2.0f, false);
                if (page.selected) {
                    page.renewFileName();
                    page.selected = false;
                }

                File file = new File(String.format("%s%s", StoragePaths.longStickerPreviewPath, page.fileName));
                FileOutputStream stream = new FileOutputStream(file);

                preview.compress(Bitmap.CompressFormat.PNG, 100, stream);

                preview.recycle();
                stream.flush();
                stream.close();
                preview.recycle();
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (photoLoader != null && photoLoader.isShowing()) {
                photoLoader.dismiss();
            }

            pagerAdapter.notifyDataSetChanged();
            thumbnailAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPreExecute() {
            if (photoLoader != null && !photoLoader.isShowing())
                photoLoader.show();
        }
    }

    public class SaveTask extends AsyncTask<Void, Void, Void> {
        /**
         * complete and missingPageIndex are read after the run; the task itself is passed to the
         * dialog listeners created in onPostExecute.
         */
        public final LongStickerEditActivity activity = LongStickerEditActivity.this;
        public boolean complete = true;
        public int missingPageIndex = 0;

        @Override
        public Void doInBackground(Void... params) {
            try {

                // Scans pages in order: a page is incomplete when its item count differs from its
                // frame count or any item is null. The first such index is recorded, and returning
                // here also skips the render and every database write.
                for (int i = 0; i < stickers.size(); i++) {
                    if (stickers.get(i).imageFrames.size() != stickers.get(i).items.size()) {
                        complete = false;
                        missingPageIndex = i;
                        return null;
                    }
                    for (int j = 0; j < stickers.get(i).items.size(); j++) {
                        if (stickers.get(i).items.get(j) == null) {
                            complete = false;
                            missingPageIndex = i;
                            return null;
                        }
                    }
                    // Flags each checked page so that its next preview render renews its file
                    // name.
                    stickers.get(i).selected = true;
                }
                // Only the first page is rendered here, with the last argument true, and saved as
                // createdAt.png under longStickerPath.
                Bitmap preview = PageRenderer.renderLongSticker(LongStickerEditActivity.this, stickers.get(0), 2.0f, true);

                File file = new File(String.format("%s%s.png", StoragePaths.longStickerPath, String.valueOf(sticker.createdAt)));
                FileOutputStream stream2 = new FileOutputStream(file);
                preview.compress(Bitmap.CompressFormat.PNG, 100, stream2);
                preview.recycle();
                stream2.flush();
                stream2.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The record gets the pages and sheets shown: its pages are built from it again when the cart reopens or uploads it.
            sticker.stickerInfos.clear();
            for (StickerPage page : stickers) {
                StickerInfo info = new StickerInfo();
                info.type = page.type;
                info.title = page.title;
                info.subtitle = page.subtitle;
                // The StickerInfo shares the page's items list instead of a copy, so later slot
                // edits show up in it.
                info.items = page.items;
                info.fileName = page.fileName;
                info.quantity = page.quantity;
                sticker.stickerInfos.add(info);
            }
            // The store stays open for the whole branch below and is closed through dbHelper at
            // the end.
            CartStore store = new CartStore(LongStickerEditActivity.this);
            store.open();
            if (fromCart) {
                // 기존의 항목 업데이트.
                OrderItem product = LongStickerMakeProductActivity.sharedSticker;
                ProjectState ls = sticker;
                // Resets the status of this project's LONGSTICKER row, keyed by its createdAt
                // value.
                store.db.execSQL(TextAndTotals.newBuilder("update LONGSTICKER set status = 0 where idx = ").append(ls.createdAt).toString());
                // Looks for this project's cart row, matched by type 30 and photobookidx; none
                // found means a new row is inserted.
                Cursor cs = store.db.query("CART_INFO", new String[]{"idx"}, TextAndTotals.newBuilder("type = 30 and photobookidx = ").append(ls.createdAt).toString(), null, null, null, null);
                if (cs == null || cs.getCount() < 1) { // don't exist in the shopping basket.
                    ContentValues v = new ContentValues();
                    // printsize, count and type of the new cart row
                    TextFormatter.putInts(0, v, "printsize", 1, "count", 30, "type");
                    v.put("photobookidx", ls.createdAt);
                    store.db.insert("CART_INFO", null, v);
                    // Logs the addition with the project's stickerCount.
                    store.logAddToCart(ls.stickerCount);
                } else {
                    ContentValues v = new ContentValues();
                    // An existing row has its upload columns refreshed from the sanitized shared
                    // OrderItem, only where upload_status is above 1.
                    product = PageRenderer.sanitizeSettings(LongStickerEditActivity.this, product);
                    v.put("upload_status", product.extraFlagK0);
                    v.put("basket_no", product.nameText);
                    v.put("server_no", product.phoneText);
                    v.put("url_path", product.addressText);
                    store.db.update("CART_INFO", v, TextAndTotals.newBuilder("upload_status > 1 and photobookidx=").append(ls.createdAt).toString(), null);
                }
                // The cart path saves the project itself after the cart row is handled.
                store.saveLongSticker(ls);
            } else {
                // A new project is added to the cart in a single call.
                store.addLongStickerToCart(sticker);
            }
            store.dbHelper.close();
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (photoLoader != null && photoLoader.isShowing()) {
                photoLoader.dismiss();
            }
            // A cancelled task shows no dialog, although the loader is still dismissed above.
            if (isCancelled()) return;
            // Incomplete pages lead to a prompt to jump to the empty frame; success offers to open
            // the cart or keep editing.
            if (!complete) {
                LabeledConfirmDialog dlg = new LabeledConfirmDialog(LongStickerEditActivity.this, "빈 사진틀이 있습니다.\n해당 페이지로 이동할까요?", "예", "아니오");
                dlg.show();
                dlg.setOnDismissListener(new BlankPhotoDismissListener(this));
            } else {
                ConfirmTwoLabelDialog dlg = new ConfirmTwoLabelDialog(LongStickerEditActivity.this, "저장되었습니다.\n장바구니로 이동할까요?", "이동합니다", "계속 편집합니다");
                dlg.show();
                dlg.setOnDismissListener(new CartOpenDismissListener(this));
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (photoLoader != null && !photoLoader.isShowing()) {
                photoLoader.show();
            }
        }
    }

    /**
     * Applies a chosen design to the current page. It fetches the page XML, background and icons
     * when they are not stored locally, re-parses the page, fits the items to the new frames and
     * re-renders the preview.
     */
    public class DesignDownloadTask extends AsyncTask<Void, Void, Void> {
        public String designFile;
        public String designCode;

        @Override
        public Void doInBackground(Void... params) {
            int p = currentPage;
            StickerPage page = stickers.get(p);
            // Only a design change on the first page updates the project's selectedContent.
            if (currentPage == 0)
                sticker.selectedContent = designCode;
            // The XML file name becomes the page title, which parse2 and the file check below use.
            page.title = designFile;
            if (!new File(CartAndText.append(new StringBuilder(), StoragePaths.longStickerXmlPath, page.title)).exists()) {
                AppUtils.getServerUrl(LongStickerEditActivity.this);
                String file_url = "https://files.example//download/longsticker_s1/xml/" + page.title;
                UrlAndDownload.download(new StringBuilder(), StoragePaths.longStickerXmlPath, page.title, file_url);
            }
            page.parse2();

            // Items are fitted to the frame count: 4 frames and 2 items gain 2 nulls, while 3
            // frames and 5 items lose the last 2 items.
            if (page.imageFrames.size() > page.items.size()) {
                int diff = page.imageFrames.size() - page.items.size();
                for (int i = 0; i < diff; i++) page.items.add(null);
            } else if (page.items.size() > page.imageFrames.size()) {
                int diff = page.items.size() - page.imageFrames.size();
                for (int i = 0; i < diff; i++) page.items.remove(page.items.size() - 1);
            }

            for (int i = 0; i < page.items.size(); i++) {
                PageImage item = page.items.get(i);
                // Kept photos are reset to unflipped for the new layout.
                if (item != null)
                    item.flipped = false;
            }

            // The page subtitle serves as the background image file name.
            String filename = page.subtitle;
            if (!new File(CartAndText.append(new StringBuilder(), StoragePaths.longStickerBackgroundPath, filename)).exists()) {
                AppUtils.getServerUrl(LongStickerEditActivity.this);
                String file_url = "https://files.example//download/longsticker_s1/background/" + filename;
                UrlAndDownload.download(new StringBuilder(), StoragePaths.longStickerBackgroundPath, filename, file_url);
            }
            // Each icon the parsed design references is downloaded only if its file is missing.
            for (int i = 0; i < page.iconImages.size(); i++) {
                filename = page.iconImages.get(i).fileName;
                if (!new File(CartAndText.append(new StringBuilder(), StoragePaths.longStickerIconPath, filename)).exists()) {
                    AppUtils.getServerUrl(LongStickerEditActivity.this);
                    String file_url = "https://files.example//download/longsticker_s1/icon/" + filename;
                    UrlAndDownload.download(new StringBuilder(), StoragePaths.longStickerIconPath, filename, file_url);
                }
            }

            try {
                Bitmap preview = PageRenderer.renderLongSticker(LongStickerEditActivity.this, page, 2.0f, false);
                if (page.selected) {
                    page.renewFileName();
                    page.selected = false;
                }
                File file = new File(String.format("%s%s", StoragePaths.longStickerPreviewPath, page.fileName));
                FileOutputStream stream2 = new FileOutputStream(file);
                preview.compress(Bitmap.CompressFormat.PNG, 100, stream2);
                preview.recycle();
                stream2.flush();
                stream2.close();
                preview.recycle();
            } catch (Exception e4) {
                e4.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (photoLoader != null && photoLoader.isShowing()) {
                photoLoader.dismiss();
            }

            pagerAdapter.notifyDataSetChanged();
            thumbnailAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPreExecute() {
            if (photoLoader != null && !photoLoader.isShowing())
                photoLoader.show();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        if(level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            if (Boolean.valueOf(pref.getBoolean("edit_auto_save_check", true)) == false) {
                return;
            }
            if (totalPageCount < StoragePaths.retryCount) {
                Toast.makeText(this, TextAndTotals.newBuilder("페이지가 부족합니다.\n").append(StoragePaths.retryCount).append("페이지를 모두 채워주세요.").toString(), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            return;
        }
        new SaveTask().execute();
    }
}
