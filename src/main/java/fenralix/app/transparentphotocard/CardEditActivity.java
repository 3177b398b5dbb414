/*
 * Runs the editing screen for a transparent photo card project. The static cardPages vector holds
 * one PhotoCardLoader per card design, and each has a quantity; the quantities must add up to
 * requiredCount before the project can be saved. onCreate reads the intent extras and sets
 * requiredCount. layoutHandler then waits until the ViewPager has a size, fits it to a 167:252
 * aspect and binds the pager and the thumbnail list. Button clicks, thumbnail buttons and picker
 * results change cardPages and then call refreshPage, which brings the arrows, the count text and
 * the thumbnails back in step. AsyncTasks render preview PNGs, copy a page, swap a design or save
 * the project into the cart database, and this class clears the static cardPages and cardInfo only
 * after a confirmed back press or the dialog shown after a save.
 */
package fenralix.app.transparentphotocard;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import fenralix.app.FenralixBaseActivity;
import app.network.MiscUtils;

import app.photocard.model.PhotoCardPagerAdapter;
import app.photocard.model.PhotoCardProject;

import app.print.PhotoInfo;

import app.galrilio.ui.PageImage;

import app.cart.CartStore;

import app.model.BookmarkStore;
import app.model.OrderItem;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoCardSelectDialog;
import app.upload.TransparentPaperDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.general.PortOnePhotoSelectActivity;
import fenralix.app.utils.HorizontalListView;

public class CardEditActivity extends FenralixBaseActivity implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener {
    /**
     * Shows selectedCount, the sum of quantity over every entry in cardPages.
     */
    public TextView selectedCountView;
    public LinearLayout newCardLayout;
    public HorizontalListView bottomList;
    /**
     * Holds 17 until onCreate replaces it, either from cardInfo.sequence or from
     * designInfo.defaultWidth.
     */
    public int requiredCount = 17;
    /**
     * Index into cardPages of the card on screen. The pager, the arrow icons, the thumbnail
     * highlight and every task that edits "the current card" all use this value.
     */
    public int currentPage = 0;
    /**
     * Recomputed from the quantities in layoutHandler and refreshPage, then compared with
     * requiredCount to gate saving, the plus buttons and the new-card button.
     */
    public int selectedCount = 0;
    public ViewPager viewPager;
    /**
     * The list is static, so it outlives this activity instance. onCreate creates it only when it
     * is null, which means pages left from an earlier instance are reused.
     */
    public static Vector<PhotoCardLoader> cardPages;
    /**
     * Like cardPages, this is static. It is read from the intent extra "card" only when it is
     * still null.
     */
    public static PhotoCardProject cardInfo;
    public BookData designInfo;
    public boolean fromCart;

    public PhotoCardPagerAdapter pagerAdapter;
    public ThumbnailAdapter thumbnailAdapter;

    /**
     * Does the first layout and binding pass. It has to wait for the ViewPager to be measured,
     * because the pager's final size comes from its measured size.
     */
    public Handler layoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The view reports 0 before its first layout pass, so the handler checks again every
            // 100 ms until both sides are positive.
            if (viewPager.getWidth() <= 0 || viewPager.getHeight() <= 0) {
                layoutHandler.sendEmptyMessageDelayed(0, 100);
                return;
            }

            float width = viewPager.getWidth();
            float height = viewPager.getHeight();
            float ratio = width / height;

            int newContainerWidth;
            int newContainerHeight;
            // Fits the pager inside the space at 167:252. For 1080x1500 the ratio is 0.72, which
            // is wider than 0.663, so the height stays 1500 and the width becomes 1500*167/252 =
            // 994. For 900x1600 the ratio is 0.5625, so the width stays 900 and the height becomes
            // 900*252/167 = 1358.
            if (ratio > (167f / 252.0f)) {
                newContainerHeight = (int) height;
                newContainerWidth = newContainerHeight * 167 / 252;
            } else {
                newContainerWidth = (int) width;
                newContainerHeight = newContainerWidth * 252 / 167;
            }
            // The cast requires the ViewPager's parent to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
            params.width = newContainerWidth;
            params.height = newContainerHeight;
            viewPager.setLayoutParams(params);

            // The adapter is built only now, after the size is fixed. Its page count comes from
            // cardPages.size() at this moment.
            pagerAdapter = new PhotoCardPagerAdapter(getSupportFragmentManager(), cardPages.size(), CardEditActivity.this, viewPager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(CardEditActivity.this);
            viewPager.setCurrentItem(currentPage);

            thumbnailAdapter = new ThumbnailAdapter(CardEditActivity.this);
            bottomList.setAdapter(thumbnailAdapter);

            // Same total as in refreshPage, so the count label is correct on first display.
            selectedCount = 0;
            for (int i = 0; i < cardPages.size(); i++) {
                selectedCount += cardPages.get(i).quantity;
            }
            selectedCountView.setText(String.valueOf(selectedCount));

            // Once the quantities reach requiredCount, the add-card button is hidden, because no
            // more copies fit.
            newCardLayout.setVisibility(selectedCount == requiredCount ? View.GONE : View.VISIBLE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_edit);

        // Existing pages are kept, so returning to this screen shows the earlier edits.
        if (cardPages == null)
        {
            cardPages = new Vector<>();
        }
        if (cardInfo == null)
        {
            cardInfo = (PhotoCardProject) getIntent().getSerializableExtra("card");
        }

        // "fromcart" means the project was opened from the cart. It decides where back and save
        // lead, and which database path SaveCardTask takes.
        fromCart = getIntent().getBooleanExtra("fromcart", false);
        // On API 33 and later, the typed getSerializableExtra overload is used. Older versions
        // fall back to the untyped call and a cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            designInfo = getIntent().getSerializableExtra("designInfo", BookData.class);
        }
        else
        {
            designInfo = (BookData)getIntent().getSerializableExtra("designInfo");
        }

        // From the cart with no design, the count is taken from cardInfo.sequence, which
        // SaveCardTask stored. A zero sequence falls back to 17. In every other case the count
        // comes from designInfo.defaultWidth.
        if (fromCart && designInfo == null)
        {
            requiredCount = cardInfo.sequence != 0 ? cardInfo.sequence : 17;
        }
        else
        {
            requiredCount = designInfo.defaultWidth;
        }

        selectedCountView = findViewById(R.id.txtSelectedNo);
        TextView txtTotalNo = findViewById(R.id.txtTotalNo);
        // Shows the total as "/N)" next to the selected count.
        txtTotalNo.setText("/" + requiredCount + ")");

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

        (currentPage == 0 ? (ImageView) findViewById(R.id.imagePrevPage) : (ImageView) findViewById(R.id.imagePrevPage)).setImageResource(currentPage == 0 ? R.drawable.icon_prev_page_white : R.drawable.icon_prev_page_gray);
        (currentPage == cardPages.size() - 1 ? (ImageView) findViewById(R.id.imageNextPage) : (ImageView) findViewById(R.id.imageNextPage)).setImageResource(currentPage == cardPages.size() - 1 ? R.drawable.icon_next_page_white : R.drawable.icon_next_page_gray);

        // The arrow images set just above use the white icon at the first and last page and the
        // gray icon elsewhere. Both branches of each ternary pick the same view. The first pager
        // and thumbnail setup is deferred to layoutHandler.
        layoutHandler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Returning false leaves every touch unconsumed, so it still reaches the view's own handlers.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;

    }

    @Override
    public void onClick(View v) {
        // 모든 팝업창 없어지게 한다
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("transphotocard_popup_dismiss"));

        // Every branch runs after the popup-dismiss broadcast above, so open popups close before
        // any action starts.
        switch (v.getId()) {
            case R.id.imagePrev:
                onBackPressed();
                break;
            case R.id.imageNext:
                // Saving is refused until the quantities add up to requiredCount. A message asks
                // for all of them to be filled.
                if (selectedCount < requiredCount) {
                    OkMessageDialog dlg =  new OkMessageDialog(CardEditActivity.this, "페이지가 부족합니다.\n" + requiredCount + "장을 모두 채워주세요.");
                    dlg.show();
                    break;
                }

                SaveCardTask saveTask = new SaveCardTask();
                saveTask.execute();
                break;
            case R.id.imagePrevPage:
                // The page arrows stop at both ends. refreshPage(false) moves the pager to the new
                // currentPage.
                if (currentPage == 0) {
                    break;
                }
                currentPage--;
                refreshPage(false);
                break;
            case R.id.imageNextPage:
                if (currentPage == cardPages.size() - 1 ) {
                    break;
                }
                currentPage++;
                refreshPage(false);
                break;
            case R.id.layoutNewCard:
                // Adds a copy of the current card through AddCardTask.
                AddCardTask addTask = new AddCardTask();
                addTask.execute();
                break;
            case R.id.imageDesignChange:
                // After the design dialog closes, the current card is rebuilt with the chosen
                // title as its caption.
                PhotoCardSelectDialog designDlg = new PhotoCardSelectDialog(CardEditActivity.this);
                designDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        PhotoCardSelectDialog dlg = (PhotoCardSelectDialog) dialogInterface;
                        // A dialog that was not initialized, for example one closed without a
                        // choice, leaves the card unchanged.
                        if (dlg.initialized == false) {
                            return;
                        }
                        RefreshCardTask refreshTask = new RefreshCardTask();
                        refreshTask.backgroundName = dlg.title;
                        refreshTask.execute();
                    }
                });
                designDlg.show();
                break;
            case R.id.imagePaperChange:
                // The paper dialog opens with the current pageLimit. A confirmed choice stores
                // borderIndex back into cardInfo.pageLimit, and no re-render follows.
                TransparentPaperDialog cardDlg = new TransparentPaperDialog(CardEditActivity.this, cardInfo.pageLimit);
                cardDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        TransparentPaperDialog dlg = (TransparentPaperDialog) dialogInterface;
                        if (dlg.selected)
                        {
                            cardInfo.pageLimit = dlg.borderIndex;
                        }
                    }
                });
                cardDlg.show();
                break;
        }
    }

    /**
     * Replaces the default back behaviour with a confirmation. Declining leaves the screen as it
     * is, and super is never called.
     */
    @Override
    public void onBackPressed() {
        String message = fromCart ? "편집을 취소하고\n장바구니로 이동하시겠습니까?" : "편집을 취소하고\n메인페이지로 이동하시겠습니까?";

        Dialog dlg = new LabeledConfirmDialog(CardEditActivity.this, message, "예", "아니오");
        dlg.show();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                LabeledConfirmDialog confirmDlg = (LabeledConfirmDialog) dialogInterface;
                // On confirm, the cart opens only when the project came from the cart. The
                // activity then finishes, and the bookmarks and static project state are cleared
                // so the next editor starts empty.
                if (confirmDlg.confirmed)
                {
                    if (fromCart)
                    {
                        Intent cartIntent = new Intent(CardEditActivity.this, CartActivity.class);
                        startActivity(cartIntent);
                    }
                    finish();
                    overridePendingTransition(0, 0);
                    BookmarkStore.bookmarks.clear();
                    cardInfo = null;
                    cardPages.clear();
                }
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    /**
     * Called when the user swipes. refreshPage(true) skips moving the pager, which is already on
     * page i.
     */
    @Override
    public void onPageSelected(int i) {
        currentPage = i;
        refreshPage(true);
    }

    /**
     * bindAdapter false means the caller changed currentPage itself, so the pager must be moved to
     * it. True means the pager already shows it.
     */
    public final void refreshPage(boolean bindAdapter) {
        if (!bindAdapter) {
            // When the item changes, ViewPager reports it through onPageSelected, which runs
            // refreshPage(true) a second time for the same page.
            viewPager.setCurrentItem(currentPage, true);
        }

        (currentPage == 0 ? (ImageView) findViewById(R.id.imagePrevPage) : (ImageView) findViewById(R.id.imagePrevPage)).setImageResource(currentPage == 0 ? R.drawable.icon_prev_page_white : R.drawable.icon_prev_page_gray);
        (currentPage == cardPages.size() - 1 ? (ImageView) findViewById(R.id.imageNextPage) : (ImageView) findViewById(R.id.imageNextPage)).setImageResource(currentPage == cardPages.size() - 1 ? R.drawable.icon_next_page_white : R.drawable.icon_next_page_gray);

        // The total is recomputed here because the plus, minus, remove and add actions all end by
        // calling this method.
        selectedCount = 0;
        for (int i = 0; i < cardPages.size(); i++) {
            selectedCount += cardPages.get(i).quantity;
        }
        selectedCountView.setText(String.valueOf(selectedCount));

        newCardLayout.setVisibility(selectedCount == requiredCount ? View.GONE : View.VISIBLE);
        thumbnailAdapter.notifyDataSetChanged();
        // Each thumbnail is treated as 100 dp wide. At page 3 on a density of 2.0, that is 200 px
        // each, so the list scrolls to 600 px.
        int pageWidth = AppUtils.dipToPx(CardEditActivity.this, 100.0f);
        bottomList.scrollTo(currentPage * pageWidth);

        // 모든 팝업창 없어지게 한다
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("transphotocard_popup_dismiss"));
    }

    /**
     * Index of the frame being filled on the current card. startPhotoSelect sets it, and
     * onActivityResult uses it for both request codes 15 and 17.
     */
    public int editPosition;

    /**
     * Works out the smallest photo size the frame at position needs, then opens the photo picker
     * with request code 15. The result is handled in onActivityResult.
     */
    public void startPhotoSelect(int position)
    {
        editPosition = position;

        PhotoCardLoader parser = cardPages.get(currentPage);
        float width = parser.getPageWidth();
        float height = parser.getPageHeight();

        float frameWidth = parser.frames.get(position).width;
        float frameHeight = parser.frames.get(position).height;
        final int MARGIN = 150;

        int ourW, ourH;
        // The minimum photo size passed to the picker is 150 dpi of the frame's width and height
        // within the card.
        ourW = PageRenderer.computeScaledWidth(MARGIN, width, height, "3x5", frameWidth, "3x5");
        // The height is computed like the width, from the same page size and using the frame
        // height.
        ourH = PageRenderer.computeScaledHeight(MARGIN, parser.getPageWidth(), parser.getPageHeight(), "3x5", frameHeight, "3x5");

        // Bookmarks are cleared before the picker opens, so it starts with no earlier selection
        // kept.
        BookmarkStore.bookmarks.clear();

        Intent photoSelectIntent = new Intent(CardEditActivity.this, PortOnePhotoSelectActivity.class);
        photoSelectIntent.putExtra("ALLOW", true);
        photoSelectIntent.putExtra("MIN_WIDTH", ourW);
        photoSelectIntent.putExtra("MIN_HEIGHT", ourH);
        startActivityForResult(photoSelectIntent, 15);
    }

    /**
     * Ignores anything but RESULT_OK. Code 15 builds a PageImage from the picked PhotoInfo, and
     * code 17 receives a finished PageImage. Both replace photos[editPosition] on the card at
     * currentPage and re-render its preview.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 15){
            PhotoInfo fileInfo = (PhotoInfo) data.getSerializableExtra("SelFile");
            if (fileInfo != null) {
                PhotoCardLoader current = cardPages.get(currentPage);
                PageImage image = new PageImage();
                image.timestamp = fileInfo.timestamp;
                image.name = fileInfo.path;
                // The EXIF rotation of the file is stored in type2 for later rendering.
                image.type2 = AppUtils.getExifRotation(image.name);
                image.imageHeight = fileInfo.height;
                image.imageWidth = fileInfo.width;
                current.photos.set(editPosition, image);

                RenderCardTask task = new RenderCardTask();
                task.execute();
            }
        } else if (requestCode == 17) {
            PageImage imageData = (PageImage) data.getSerializableExtra("STICKER_FILE");
            if (imageData != null)
            {
                PhotoCardLoader current = cardPages.get(currentPage);
                current.photos.set(editPosition, imageData);

                RenderCardTask task = new RenderCardTask();
                task.execute();
            }
        }
    }

    /**
     * Auto-saves when the UI goes to the background. This happens only for TRIM_MEMORY_UI_HIDDEN
     * and when the "edit_auto_save_check" preference is on, which is the default.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level != TRIM_MEMORY_UI_HIDDEN ||!getSharedPreferences("fenralix_photo", MODE_PRIVATE)
                .getBoolean("edit_auto_save_check", true)) {
            return;
        }

        // Saving is skipped, with a toast, when the quantities are short of requiredCount. This is
        // the same rule the next button uses.
        if (selectedCount < requiredCount) {
            Toast.makeText(CardEditActivity.this, "페이지가 부족합니다.\n" + requiredCount + "장을 모두 채워주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        SaveCardTask saveTask = new SaveCardTask();
        saveTask.execute();
    }

    /**
     * Feeds the bottom thumbnail strip with one row per cardPages entry. Each row has a preview, a
     * selected marker, the quantity, and remove, minus and plus buttons.
     */
    public class ThumbnailAdapter extends BaseAdapter {
        public Context context;

        public ThumbnailAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return cardPages.size();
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
        public View getView(int position, View view, ViewGroup parent) {
            // A new row is inflated on every call and the recycled view is ignored, so each row
            // gets fresh listeners bound to its own position.
            View convertView = LayoutInflater.from(context).inflate(R.layout.item_card_data, null);

            // The thumbnail is the preview PNG that the render tasks wrote under transPreviewPath
            // with the page's imageFileName.
            PhotoCardLoader page = cardPages.get(position);
            ((ImageView) convertView.findViewById(R.id.imageThumb)).setImageBitmap(
                    AppUtils.loadBitmap(StoragePaths.transPreviewPath + page.imageFileName, 256));


            (position == currentPage ? convertView.findViewById(R.id.imageSelected) : convertView.findViewById(R.id.imageSelected)).setVisibility(position == currentPage ? View.VISIBLE : View.GONE);
           // The click handlers read the position back from the view's tag, so they rely on
           // tagAndFindView storing position there.
           MiscUtils.tagAndFindView(position, convertView.findViewById(R.id.imageThumb), convertView, R.id.imageThumb)
                   .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int)v.getTag();
                            // Clicking the thumbnail already shown does nothing. Any other
                            // thumbnail moves the pager to that page.
                            if (position == currentPage) {
                                return;
                            }
                            currentPage = position;
                            refreshPage(false);
                        }
                   });

            ((TextView) convertView.findViewById(R.id.txtCount)).setText(String.valueOf(page.quantity));
            MiscUtils.tagAndFindView(position, convertView.findViewById(R.id.imageRemove), convertView, R.id.imageRemove)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int index = (int)v.getTag();
                            // The only remaining page cannot be removed, because the project needs
                            // at least one card.
                            if(index == 0 && cardPages.size() == 1)
                            {
                                Toast.makeText(CardEditActivity.this, "기본 페이지로 삭제하실수 없습니다.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Guards against a tag from a stale row that points past the end of
                            // the list.
                            if(index > cardPages.size() - 1)
                            {
                                return;
                            }

                            cardPages.remove(index);
                            pagerAdapter.count--;
                            // Removing the page being viewed falls back to page 0. Otherwise a
                            // currentPage after the removed page moves down by one with it.
                            if(currentPage == index)
                            {
                                currentPage = 0;
                            }
                            else if(currentPage > index)
                            {
                                currentPage--;
                            }

                            // The adapter is rebuilt because its count is fixed when it is made.
                            // For example, with 4 pages and currentPage 3, removing page 1 leaves
                            // 3 pages and currentPage 2.
                            pagerAdapter = new PhotoCardPagerAdapter(getSupportFragmentManager(), cardPages.size(), CardEditActivity.this, viewPager);
                            viewPager.setAdapter(pagerAdapter);
                            viewPager.setOnPageChangeListener(CardEditActivity.this);
                            viewPager.setCurrentItem(currentPage);

                            refreshPage(false);
                        }
                    });
            MiscUtils.tagAndFindView(position, convertView.findViewById(R.id.imageMinus), convertView, R.id.imageMinus)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int)v.getTag();
                            // Quantity never drops below 1. Removing a card has its own button.
                            if (cardPages.get(position).quantity <= 1) {
                                return;
                            }
                            cardPages.get(position).quantity--;
                            refreshPage(true);
                        }
                    });
            MiscUtils.tagAndFindView(position, convertView.findViewById(R.id.imagePlus), convertView, R.id.imagePlus)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int)v.getTag();
                            // Adding a copy is refused once the total already reaches
                            // requiredCount, so the plus button alone cannot push the total past
                            // it.
                            if (selectedCount >= requiredCount) {
                                Toast.makeText(CardEditActivity.this, "더 이상 페이지를 추가할수 없습니다.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            cardPages.get(position).quantity++;
                            refreshPage(true);
                        }
                    });

            return convertView;
        }
    }

    /**
     * Saves the project. It checks that every frame has a photo, writes a preview of the first
     * card, and then records the project in the cart database. onPostExecute shows the result.
     */
    public class SaveCardTask extends AsyncTask<Void, Void, Void> {
        public final CardEditActivity activity = CardEditActivity.this;
        public boolean allFilled = true;
        public boolean saveFailed = false;

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // A single empty frame on any card stops the save before anything is written.
                // allFilled is set false for onPostExecute.
                for (int i = 0; i < cardPages.size(); i++) {
                    for (int j = 0; j < cardPages.get(i).photos.size(); j++) {
                        if (cardPages.get(i).photos.get(j) == null) {
                            allFilled = false;
                            return null;
                        }
                    }
                }

                // The count is stored into the project, so a later open from the cart restores
                // requiredCount.
                cardInfo.sequence = requiredCount;
                // Only the first card is rendered, at scale 4. The file is named after
                // cardInfo.createdAt under transPhotocardPath.
                Bitmap framePreview = PageRenderer.renderCard(CardEditActivity.this, cardPages.get(0), 4.0f);
                File previewFile = new File(String.format("%s%s.png", StoragePaths.transPhotocardPath, String.valueOf(cardInfo.createdAt)));
                FileOutputStream out = new FileOutputStream(previewFile);
                framePreview.compress(Bitmap.CompressFormat.PNG, 100, out);
                framePreview.recycle();
                out.flush();
                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                saveFailed = true;
                return null;
            }

            CartStore sqlhelper = new CartStore(CardEditActivity.this);
            sqlhelper.open();
            // From the cart, the project's status is reset to 0. An existing cart row (type 25 for
            // this createdAt) has its upload fields updated; when no row exists, a new one is
            // inserted and logged. Other projects go through syncCartInfo.
            if (fromCart) {
                // The order details come from the static sharedInfo of CardMakeProductActivity.
                OrderItem orderInfo = CardMakeProductActivity.sharedInfo;

                String sql;

                // execSQL runs the update directly, since it returns no rows.
                sql = "update TRANSPHOTOCARD set status = 0 where idx = " + cardInfo.createdAt;
                sqlhelper.db.execSQL(sql);
                Cursor cursor;

                sql = "type = 25 and photobookidx = " + cardInfo.createdAt;
                cursor = sqlhelper.db.query("CART_INFO", new String[]{"idx"}, sql, null, null, null, null);

                if (cursor != null && cursor.getCount() >= 1) {
                    ContentValues values = new ContentValues();

                    orderInfo = PageRenderer.sanitizeSettings(CardEditActivity.this, orderInfo);

                    values.put("upload_status", orderInfo.uploadStatus);
                    values.put("basket_no", orderInfo.nameText);
                    values.put("server_no", orderInfo.phoneText);
                    values.put("url_path", orderInfo.addressText);
                    // Only rows with upload_status above 1 take the new values. Rows at 0 or 1
                    // keep what they had.
                    sql = "upload_status > 1 and photobookidx=" + cardInfo.createdAt;
                    sqlhelper.db.update("CART_INFO", values, sql, null);
                } else {
                    // The new cart row has count 1, printsize 0 and type 25, and photobookidx
                    // links it to the project.
                    ContentValues values = new ContentValues();
                    values.put("printsize", 0);
                    values.put("count", 1);
                    values.put("type", 25);
                    values.put("photobookidx", cardInfo.createdAt);
                    sqlhelper.db.insert("CART_INFO", null, values);
                    sqlhelper.logAddToCart(cardInfo.cardCount);
                }
                sqlhelper.savePhotoBook(cardInfo);
            } else {
                sqlhelper.syncCartInfo(cardInfo);
            }

            sqlhelper.dbHelper.close();

            return null;
        }

        /**
         * The shared loading dialog stays up for the whole save and is dismissed in onPostExecute.
         */
        public void onPreExecute() {
            super.onPreExecute();
            if (photoLoader != null && !photoLoader.isShowing()) {
                photoLoader.show();
            }
        }

        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (photoLoader != null && photoLoader.isShowing()) {
                photoLoader.dismiss();
            }
            if (this.isCancelled()) {
                return;
            }

            // The checks run in order: empty frames first, then a failed write, then success.
            if (!allFilled) {
                OkMessageDialog dlg = new OkMessageDialog(CardEditActivity.this, "빈사진틀이 있습니다.\n사진을 모두 채워주세요.");
                dlg.show();
                return;
            }
            if (saveFailed) {
                OkMessageDialog dlg = new OkMessageDialog(CardEditActivity.this, "저장에 실패했습니다.");
                dlg.show();
                return;
            }

            // On success, a dialog offers to open the cart.
            Dialog dlg = new CartMoveConfirmDialog(CardEditActivity.this, "장바구니에 저장이 완료되었습니다");
            dlg.show();
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    CartMoveConfirmDialog dlg = (CartMoveConfirmDialog) dialogInterface;
                    // Cancel closes the editor. Confirm opens the cart. Both paths clear
                    // the shared static state.
                    if (!dlg.confirmed) {
                        finish();
                        overridePendingTransition(0, 0);
                        cardPages.clear();
                        cardInfo = null;
                        BookmarkStore.bookmarks.clear();
                        return;
                    }

                    Intent intent = new Intent(CardEditActivity.this, CartActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                    cardPages.clear();
                    cardInfo = null;
                    BookmarkStore.bookmarks.clear();
                }
            });
        }
    }

    /**
     * Adds a copy of the current card. The copy shares its layout data but gets a new photos list,
     * and is appended to cardPages and made current. A preview is then rendered for it.
     */
    public class AddCardTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            if (photoLoader != null && !photoLoader.isShowing()) {
                photoLoader.show();
            }
            // The add button stays disabled until onPostExecute, so repeated taps cannot start
            // overlapping copies.
            newCardLayout.setEnabled(false);
        }

        @Override
        public Void doInBackground(Void... voids) {
            PhotoCardLoader page = cardPages.get(currentPage);
            PhotoCardLoader newPage = new PhotoCardLoader();
            newPage.document = page.document;
            newPage.pageNode = page.pageNode;
            newPage.backgroundNode = page.backgroundNode;
            newPage.frames = page.frames;
            newPage.icons = page.icons;
            newPage.caption = page.caption;
            newPage.index = page.index;
            newPage.frameName = page.frameName;
            // A new list is built, so later photo changes on the copy do not alter the source
            // card's list.
            newPage.photos = new ArrayList<>();
            for (int i = 0; i < page.photos.size(); i++) {
                // Empty frames stay empty in the copy. Every other photo is cloned.
                newPage.photos.add(page.photos.get(i) == null ? null : page.photos.get(i).clone());
            }
            // parseBook runs after the fields are copied, so the copy is built from the same
            // design data as the source.
            newPage.parseBook();
            cardPages.add(newPage);
            // currentPage is set on the worker thread. onPostExecute then moves the pager to it.
            currentPage = cardPages.size() - 1;

            try {
                // A render failure is only logged. The page is still added, just without a fresh
                // preview file.
                Bitmap bitmap = PageRenderer.renderCard(CardEditActivity.this, newPage, 4.0f);
                File imageFile = new File(String.format("%s%s", StoragePaths.transPreviewPath, newPage.imageFileName));
                FileOutputStream outputStream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                bitmap.recycle();
                outputStream.flush();
                outputStream.close();
                bitmap.recycle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        public void onPostExecute(Void result) {
            if (photoLoader != null && photoLoader.isShowing()) {
                photoLoader.dismiss();
            }
            // The adapter is rebuilt because the page count grew by one.
            pagerAdapter = new PhotoCardPagerAdapter(getSupportFragmentManager(), cardPages.size(), CardEditActivity.this, viewPager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(CardEditActivity.this);
            viewPager.setCurrentItem(currentPage);
            refreshPage(false);

            newCardLayout.setEnabled(true);
        }
    }

    /**
     * Re-renders the preview of the card at currentPage after a photo changes, then refreshes both
     * the pager and the thumbnails.
     */
    public class RenderCardTask extends AsyncTask<Void, Void, Void>{
        @Override
        public void onPreExecute() {
            if (photoLoader != null && !photoLoader.isShowing()) {
                photoLoader.show();
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            PhotoCardLoader card = cardPages.get(currentPage);

            try {
                Bitmap bitmap = PageRenderer.renderCard(CardEditActivity.this, card, 4.0f);
                File imageFile = new File(String.format("%s%s", StoragePaths.transPreviewPath, card.imageFileName));
                FileOutputStream outputStream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                bitmap.recycle();
                outputStream.flush();
                outputStream.close();
                bitmap.recycle();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (photoLoader != null && photoLoader.isShowing()) {
                photoLoader.dismiss();
            }
            pagerAdapter.notifyDataSetChanged();
            thumbnailAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches the current card to a new design. The caller sets backgroundName before execute.
     * The task resizes the photo list to the new frame count, fetches missing files and renders a
     * new preview.
     */
    public class RefreshCardTask extends AsyncTask<Void, Void, Void>{

        public String backgroundName;

        @Override
        public void onPreExecute() {
            if (photoLoader != null && !photoLoader.isShowing()) {
                photoLoader.show();
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            PhotoCardLoader card = cardPages.get(currentPage);

            // The chosen title becomes the caption, and parseBook rebuilds the frames, icons and
            // frameName from it.
            card.caption = backgroundName;
            card.parseBook();


            // 리프레쉬를 해야하므로 빈공간에 null을 넣어줌
            if (card.frames.size() > card.photos.size()) {
                int adjustCount = card.frames.size() - card.photos.size();
                for (int i = 0; i < adjustCount; i++)
                {
                    card.photos.add(null);
                }
            }
            else if(card.photos.size() > card.frames.size())
            {
                int adjustcount = card.photos.size() - card.frames.size();
                for (int i = 0; i < adjustcount; i++)
                {
                    if (card.photos.size() > 0)
                    {
                        card.photos.remove(card.photos.size() - 1);
                    }
                }
            }

            // The flipped state is reset on every kept photo for the new design.
            for (int i = 0; i < card.photos.size(); i++) {
                PageImage image = card.photos.get(i);
                if (image == null) {
                    continue;
                }
                image.flipped = false;
            }

            // 다운로드 받을게 있으면 받고
            String backgroundFileName = card.frameName;
            // The background file is cached by name and downloaded only when it is not already on
            // disk.
            File frameFile = new File(StoragePaths.transBackgroundPath + backgroundFileName);
            if (frameFile.exists() == false) {
                AppUtils.getServerUrl(CardEditActivity.this);
                String dlPath = "https://app100.cardprint.example//download/transparency_card_s1/background/" + backgroundFileName;
                AppUtils.downloadFile(dlPath, StoragePaths.transBackgroundPath, backgroundFileName);
            }

            // The same caching is applied to each icon of the new design.
            for (int i = 0; i < card.icons.size(); i++) {
                String iconFileName = card.icons.get(i).iconFileName;
                File iconFile = new File(StoragePaths.transIconPath + iconFileName);
                if (iconFile.exists() == false) {
                    AppUtils.getServerUrl(CardEditActivity.this);
                    String dlPath = "https://app100.cardprint.example//download/transparency_card_s1/icon/" + iconFileName;
                    AppUtils.downloadFile(dlPath, StoragePaths.transIconPath, iconFileName);
                }
            }

            // 썸네일 만들고
            try {
                // The preview is written to the same imageFileName, so the thumbnail strip picks
                // up the new design.
                Bitmap bitmap = PageRenderer.renderCard(CardEditActivity.this, card, 4.0f);
                File imageFile = new File(String.format("%s%s", StoragePaths.transPreviewPath, card.imageFileName));
                FileOutputStream outputStream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                bitmap.recycle();
                outputStream.flush();
                outputStream.close();
                bitmap.recycle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (photoLoader != null && photoLoader.isShowing()) {
                photoLoader.dismiss();
            }

            // Both adapters are refreshed so the pager page and the thumbnail show the new
            // preview.
            pagerAdapter.notifyDataSetChanged();
            thumbnailAdapter.notifyDataSetChanged();
        }
    }
}
