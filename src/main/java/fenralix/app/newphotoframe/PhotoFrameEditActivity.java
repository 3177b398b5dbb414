/*
 * Lets the user fill the slots of a photo frame design with photos, preview the result and save it
 * to the cart database. onCreate reads a PhotoFrameOrder from the intent, sizes the preview area
 * to the page, adds a tap target per slot and loads the photos, then PreviewRenderTask draws the
 * page into photoView. The edit, replace and refill actions start other screens with request codes
 * 10, 11 and 12; onActivityResult updates photoItems and renders again. proceedNext saves through
 * SaveFrameTask once there is one photo per slot. Slot i of the static frameDesign always pairs
 * with photoItems index i, and BookmarkStore.bookmarks carries picker selections between screens.
 */
package fenralix.app.newphotoframe;

import util.GridLayoutUtils;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.RowsAndBitmaps;
import androidx.fragment.app.WeekdaysAndRows;

import app.printpreview.ViewUtils;

import util.ContentValuesHelper;

import book.ParcelAndListHelper;

import app.model.BookmarkStore;
import app.model.EntryList;
import app.model.OrderItem;

import app.cart.CartStore;

import app.photoframe.CartRedirectListener;
import app.photoframe.PhotoFrameOrder;

import app.print.PhotoInfo;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.CartSavedDialog;
import app.upload.ChangeImageCountDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.FrameGuideDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.PhotoEditActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

public class PhotoFrameEditActivity extends FenralixBaseActivity
  implements View.OnClickListener
{
  /**
   * Static and not assigned anywhere in this class, yet onCreate reads its page size and slots
   * without a null check, so it must be set before this activity starts.
   */
  public static PhotoFrame frameDesign;
  public ImageView photoView;
  /**
   * Photos in slot order; index i is drawn into frameDesign.frames.get(i) and saved in that order.
   */
  public ArrayList<PhotoInfo> photoItems = new ArrayList();
  public PhotoFrameOrder frameInfo;
  /**
   * Zero means the order has no cart row yet; it takes the order's createdTime when opened from
   * the cart, and the id returned by the save afterwards.
   */
  public long cartIdx = 0L;
  public boolean fromCart;
  /**
   * Screen pixels per page unit, set in onCreate and used to place the slot tap targets.
   */
  public float scaleX = 1.0F;
  public float scaleY = 1.0F;
  public RelativeLayout frameLayout;
  /**
   * Index of the highlighted slot, or -1 when none is selected; the edit and replace buttons read
   * it.
   */
  public int selectedIndex = -1;
  public boolean itemSelected = false;
  public View.OnClickListener frameClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View paramView)
    {
      // The tag is cast to String and parsed, so each slot view must carry its index as a String;
      // onCreate sets it through GridLayoutUtils.setLayoutAndTag.
      int i = Integer.parseInt((String)paramView.getTag());

      // Moving to a different slot resets itemSelected, so the loop below highlights the new slot
      // instead of toggling it off. For example, with slot 2 selected, a tap on slot 0 highlights
      // slot 0 and clears slot 2, while a second tap on slot 0 sets selectedIndex back to -1.
      if (i != selectedIndex) {
        itemSelected = false;
        selectedIndex = i;
      }

      // Highlight the tapped slot; tapping it again clears the selection.
      for (i = 0; i < frameLayout.getChildCount(); i++) {
        if (i == selectedIndex) {
          if (!itemSelected) {
            frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
            itemSelected = true;
          } else {
            frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
            itemSelected = false;
            selectedIndex = -1;
          }
        } else {
          frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
        }
      }
    }
  };
  /**
   * True pairs with frameInfo.position 0 and false with position 1; the paper-type toggle in
   * onClick keeps the two in step.
   */
  public boolean glossyPaper = true;

  /**
   * Rebuilds photoItems from frameInfo.frameItems, adding the same PhotoInfo objects rather than
   * copies. Each one gets its rotation and size refreshed and a crop rectangle fitted to the slot
   * with the same index, so frameItems must not hold more entries than the design has slots, or
   * frames.get(i) throws.
   */
  public final void loadPhotoItems()
  {
    this.photoItems.clear();
    // The photo cache is filled on first use so that lookups by later code find the device's
    // albums.
    if ((PhotoCache.items == null) || (PhotoCache.items.size() < 1))
      PhotoCache.loadAlbums(this);
    for (int i = 0; i < this.frameInfo.frameItems.size(); i++)
    {
      PhotoInfo localPhotoInfo = frameInfo.frameItems.get(i);
      localPhotoInfo.updateRotationAndSize();
      localPhotoInfo.computeCropRect(frameDesign.frames.get(i).width, frameDesign.frames.get(i).height);
      this.photoItems.add(localPhotoInfo);
    }
  }

  @Override
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
    if (paramInt2 != RESULT_OK)
      return;
    // Code 10 is a result from PhotoEditActivity. The edited PhotoInfo replaces the selected slot
    // as returned, with no crop recomputed, because the editor already worked within that slot.
    if (paramInt1 == 10)
    {
      PhotoInfo localPhotoInfo = (PhotoInfo)paramIntent.getSerializableExtra("key_param1");
      if (localPhotoInfo != null)
      {
        this.photoItems.set(this.selectedIndex, localPhotoInfo);
        new PreviewRenderTask().execute(new Void[0]);
      }
    }
    else if (paramInt1 == 11)
    {
      PhotoInfo localPhotoInfo = (PhotoInfo)paramIntent.getSerializableExtra("SelFile");
      if (localPhotoInfo != null)
      {
        localPhotoInfo.updateRotationAndSize();
        localPhotoInfo.computeCropRect(frameDesign.frames.get(this.selectedIndex).width, frameDesign.frames.get(this.selectedIndex).height);
        this.photoItems.set(this.selectedIndex, localPhotoInfo);
        new PreviewRenderTask().execute(new Void[0]);
      }
    }
    else if (paramInt1 == 12)
    {
      ArrayList<BookmarkStore.Bookmark> localBookmarks = BookmarkStore.bookmarks;
      if ((localBookmarks != null) && (localBookmarks.size() >= frameDesign.frames.size()))
      {
        this.frameInfo.frameItems.clear();
        for (int b = 0; b < frameDesign.frames.size(); b++)
        {
          PhotoInfo localPhotoInfo = new PhotoInfo();
          BookmarkStore.Bookmark localBookmark = BookmarkStore.bookmarks.get(b);
          int page = localBookmark.page;
          int height;
          // Page 0 bookmarks name a photo in the device cache by id. Other pages index into
          // BookmarkStore.sessions, where bookId is used as the entry position and the file path
          // is built from that page's share directory plus the entry label.
          if (page == 0)
          {
            PhotoCache.PhotoItem localItem = PhotoCache.findItem(localBookmark.bookId);
            localPhotoInfo.timestamp = localItem.id;
            localPhotoInfo.path = localItem.path;
            localPhotoInfo.rotation = AppUtils.getExifRotation(localPhotoInfo.path);
            localPhotoInfo.width = localItem.width;
            height = localItem.height;
          }
          else
          {
            EntryList.ListEntry localEntry = BookmarkStore.sessions.elementAt(page).entries.get(localBookmark.bookId.intValue());
            localPhotoInfo.timestamp = localEntry.entryId;
            localPhotoInfo.path = StoragePaths.snsSharePaths[localBookmark.page] + localEntry.label;
            localPhotoInfo.rotation = AppUtils.getExifRotation(localEntry.description);
            localPhotoInfo.width = localEntry.width;
            height = localEntry.height;
          }
          localPhotoInfo.height = height;
          this.frameInfo.frameItems.add(localPhotoInfo);
        }
        // The rebuilt frameItems are copied into photoItems with crops fitted to each slot before
        // the new render starts.
        loadPhotoItems();
        new PreviewRenderTask().execute(new Void[0]);
      }
    }
  }

  @Override
  public void onBackPressed()
  {
    // The prompt and the confirm target both depend on fromCart: cart edits go back to
    // CartActivity, and new orders go back to design selection with the product quantity passed
    // along.
    String str = "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?";
    if (this.fromCart)
      str = "편집을 취소하고\n장바구니로 이동하시겠습니까?";
    Dialog localDialog = new LabeledConfirmDialog(this, str, "예", "아니오");
    localDialog.show();
    localDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface paramDialogInterface)
      {
        if (((LabeledConfirmDialog)paramDialogInterface).confirmed)
        {
          if (fromCart)
          {
            Intent localIntent2 = new Intent(PhotoFrameEditActivity.this, CartActivity.class);
            startActivity(localIntent2);
            finish();
            overridePendingTransition(0, 0);
          }
          else
          {
            Intent localIntent1 = new Intent(PhotoFrameEditActivity.this, PhotoFrameDesignSelectActivity.class);
            localIntent1.putExtra("Product", frameInfo.quantity);
            startActivity(localIntent1);
            finish();
            overridePendingTransition(0, 0);
            // Bookmarks are cleared only on the design-selection path, so the next picker there
            // starts empty.
            BookmarkStore.bookmarks.clear();
          }
        }
      }
    });
  }

  @Override
  public void onClick(View paramView)
  {
    int id = paramView.getId();
    // The variables f and i are shared by both photo cases below; each case starts its slot scan
    // with i at 0.
    float f = 0.0F;
    int i = 0;
    Intent localIntent;
    int requestCode;
    switch (id) {
    case R.id.btnBack:
      onBackPressed();
      return;
    case R.id.btnBottomEdit:
    {
      if (frameDesign.frames == null)
        return;
      // With a single-slot design, slot 0 is selected automatically; with several slots, the user
      // must have tapped one first, or a toast is shown and nothing starts.
      if (frameDesign.frames.size() != 1)
      {
        if ((this.selectedIndex < 0) || (this.selectedIndex > frameDesign.frames.size()))
        {
          Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
          return;
        }
      }
      else
        this.selectedIndex = 0;
      // The minimum size sent to the editor comes from the largest slot width and height over all
      // slots, not only the selected one. For example, with slots of 500x200 and 300x400, f is 500
      // and g is 400, so AppUtils.roundToTen receives 1050 and 840.
      float g = 0.0F;
      for (; i < frameDesign.frames.size(); i++)
      {
        if (frameDesign.frames.get(i).width > f)
          f = frameDesign.frames.get(i).width;
        if (frameDesign.frames.get(i).height > g)
          g = frameDesign.frames.get(i).height;
      }
      localIntent = new Intent(this, PhotoEditActivity.class);
      localIntent.putExtra("key_param1", this.photoItems.get(this.selectedIndex));
      localIntent.putExtra("MIN_WIDTH", AppUtils.roundToTen((int)(f * 2.1)));
      localIntent.putExtra("MIN_HEIGHT", AppUtils.roundToTen((int)(g * 2.1)));
      requestCode = 10;
      break;
    }
    case R.id.btnBottomNext:
    case R.id.btnNext:
      proceedNext();
      return;
    case R.id.btnBottomPreview:
    {
      if (frameDesign.frames == null)
        return;
      if (frameDesign.frames.size() != 1)
      {
        if ((this.selectedIndex < 0) || (this.selectedIndex > frameDesign.frames.size()))
        {
          Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
          return;
        }
      }
      else
        this.selectedIndex = 0;
      float g = 0.0F;
      for (; i < frameDesign.frames.size(); i++)
      {
        if (frameDesign.frames.get(i).width > f)
          f = frameDesign.frames.get(i).width;
        if (frameDesign.frames.get(i).height > g)
          g = frameDesign.frames.get(i).height;
      }
      // Clearing bookmarks first keeps earlier picks out of this one-photo replacement, which
      // comes back as request code 11.
      BookmarkStore.bookmarks.clear();
      localIntent = new Intent(this, SelectMainActivity.class);
      localIntent.putExtra("IMG_COUNT", 1);
      localIntent.putExtra("CHANGE_PHOTO", true);
      localIntent.putExtra("MIN_WIDTH", AppUtils.roundToTen((int)(f * 2.1)));
      localIntent.putExtra("MIN_HEIGHT", AppUtils.roundToTen((int)(g * 2.1)));
      // Only orders whose quantity is 31 pass ALLOW_LOW to the picker.
      if (this.frameInfo.quantity == 31)
        localIntent.putExtra("ALLOW_LOW", true);
      requestCode = 11;
      break;
    }
    // This view gets this listener only in onCreate, when the product's fontFace contains both
    // checked labels, so other products never reach this case.
    case R.id.imgChangePaperType:
      this.glossyPaper = !this.glossyPaper;
      if (this.glossyPaper)
      {
        ((TextView)findViewById(R.id.txtPaperType)).setText(" / 유광");
        this.frameInfo.position = 0;
        return;
      }
      ((TextView)findViewById(R.id.txtPaperType)).setText(" / 무광");
      this.frameInfo.position = 1;
      return;
    default:
      return;
    }
    startActivityForResult(localIntent, requestCode);
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.print_wallet_photo_settng);
    this.frameInfo = ((PhotoFrameOrder)getIntent().getSerializableExtra("PhotoFrame"));
    this.fromCart = getIntent().getBooleanExtra("fromcart", false);
    // A cart order reuses its createdTime as the cart row id, which makes cartIdx positive and
    // makes the photo list come from the saved order further down.
    if (this.fromCart)
      this.cartIdx = this.frameInfo.createdTime;
    // The frame guide dialog appears only for products whose fontFace contains either checked
    // label, and only until the user confirms it once; confirming stores HELP_FRMAE_GUIDE as
    // false.
    if ((this.frameInfo.book.fontFace.contains("심플")) || (this.frameInfo.book.fontFace.contains("점보")))
    {
      SharedPreferences localSharedPreferences = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
      if (localSharedPreferences.getBoolean("HELP_FRMAE_GUIDE", true))
      {
        FrameGuideDialog localFrameGuideDialog = new FrameGuideDialog(this);
        localFrameGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
          @Override
          public void onDismiss(DialogInterface paramDialogInterface)
          {
            if (((FrameGuideDialog)paramDialogInterface).confirmed)
            {
              SharedPreferences.Editor localEditor = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
              localEditor.putBoolean("HELP_FRMAE_GUIDE", false);
              localEditor.commit();
            }
          }
        });
        localFrameGuideDialog.show();
      }
    }
    ((TextView)findViewById(R.id.txtDetailTitle)).setText("액자사진편집");
    ((TextView)findViewById(R.id.txtPaperType)).setVisibility(View.VISIBLE);
    ((TextView)findViewById(R.id.txtPaperType)).setText("/유광");
    if ((this.frameInfo.book.fontFace.contains("블랙")) && (this.frameInfo.book.fontFace.contains("디아섹")))
    {
      ((ImageView)findViewById(R.id.imgChangePaperType)).setVisibility(View.VISIBLE);
      ((ImageView)findViewById(R.id.imgChangePaperType)).setOnClickListener(this);
      this.frameInfo.position = 0;
    }
    findViewById(R.id.btnBack).setOnClickListener(this);
    findViewById(R.id.btnNext).setOnClickListener(this);
    this.photoView = ((ImageView)findViewById(R.id.ivPhoto));
    this.frameLayout = ((RelativeLayout)findViewById(R.id.reImageFrame));
    findViewById(R.id.btnBottomPreview).setOnClickListener(this);
    findViewById(R.id.btnBottomEdit).setOnClickListener(this);
    findViewById(R.id.btnBottomNext).setOnClickListener(this);
    ((TextView)findViewById(R.id.tvProductName)).setText(this.frameInfo.description + " " + this.frameInfo.book.fontFace);
    findViewById(R.id.tvPrice).setVisibility(View.GONE);
    findViewById(R.id.layoutPhotoFramePrice).setVisibility(View.VISIBLE);
    TextView localTextView = findViewById(R.id.txtOriginalPrice);
    // The struck-through original price comes from book.coverKind, and the selling price from
    // book.sizeType.
    localTextView.setText(String.format("%,d", new Object[] { Integer.valueOf(this.frameInfo.book.coverKind) }) + "원");
    localTextView.setPaintFlags(localTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    ((TextView)findViewById(R.id.txtSellingPrice)).setText("→" + String.format("%,d", new Object[] { Integer.valueOf(this.frameInfo.book.sizeType) }) + "원");

    // Fit the frame page into the free screen area while keeping its aspect ratio.
    float f1 = (float)AppUtils.getScreenWidth(this) - AppUtils.dipToPx(this, 38.0F);
    // Free height is the screen height minus the status bar, 175dp of controls and a 38dp margin;
    // free width is the screen width minus 38dp.
    float f2 = (float)(AppUtils.getScreenHeight(this) - AppUtils.getStatusBarHeight(this) - AppUtils.dipToPx(this, 175.0F)) - AppUtils.dipToPx(this, 38.0F);
    float f3 = frameDesign.getPageWidth();
    float f4 = frameDesign.getPageHeight();
    float f5 = f4 / f3;
    // When the free area is taller in proportion than the page, the height shrinks to match the
    // width, or else the width shrinks. For a 300x200 page in a 1000x1500 area, 1.5 exceeds 0.667,
    // so f2 becomes about 666.7 and the preview is 1000 by 666.7.
    if (f2 / f1 > f5)
      f2 = f1 * f5;
    else
      f1 = f2 / f5;
    float f6 = f1 / f3;
    float f7 = f2 / f4;
    // With these zero factors, f8, f10, f12 and f13 all come out zero, so the frame layout is f1
    // by f2 with zero margins.
    float f8 = f6 * 0.0F;
    float f9 = f3 * f6 - f8;
    float f10 = f7 * 0.0F;
    float f11 = f4 * f7 - f10;
    float f12 = 0.24F * f8;
    float f13 = f11 / f9 * f12;
    RelativeLayout.LayoutParams localLayoutParams1 = (RelativeLayout.LayoutParams)this.frameLayout.getLayoutParams();
    float frameWidth = f12 * 2.0F + f9;
    localLayoutParams1.width = ((int)frameWidth);
    float frameHeight = 2.0F * f13 + f11;
    localLayoutParams1.height = ((int)frameHeight);
    localLayoutParams1.leftMargin = ((int)(f8 - f12));
    localLayoutParams1.topMargin = ((int)(f10 - f13));
    this.frameLayout.setLayoutParams(localLayoutParams1);
    // The scale is taken from the final layout size. For the 300x200 page above it is about 3.33
    // pixels per unit, so a slot at left 30 starts 100 pixels in.
    this.scaleX = (frameWidth / frameDesign.getPageWidth());
    this.scaleY = (frameHeight / frameDesign.getPageHeight());
    RelativeLayout localRelativeLayout2 = findViewById(R.id.reFrame);
    RelativeLayout.LayoutParams localLayoutParams2 = (RelativeLayout.LayoutParams)localRelativeLayout2.getLayoutParams();
    localLayoutParams2.width = ((int)f1);
    localLayoutParams2.height = ((int)f2);
    localRelativeLayout2.setLayoutParams(localLayoutParams2);
    // Selectable slots are only needed when the design holds more than one photo.
    if (frameDesign.frames.size() != 1)
    {
      for (int i = 0; i < frameDesign.frames.size(); i++)
      {
        float f14 = frameDesign.frames.get(i).width * this.scaleX;
        float f15 = frameDesign.frames.get(i).height * this.scaleY;
        float f16 = frameDesign.frames.get(i).left * this.scaleX;
        float f17 = frameDesign.frames.get(i).top * this.scaleY;
        ImageView localImageView = new ImageView(this);
        // The view is added before its layout params are read, because the RelativeLayout supplies
        // the RelativeLayout.LayoutParams that are cast and edited here.
        this.frameLayout.addView(localImageView);
        RelativeLayout.LayoutParams localLayoutParams3 = (RelativeLayout.LayoutParams)localImageView.getLayoutParams();
        localLayoutParams3.width = ((int)f14);
        localLayoutParams3.height = ((int)f15);
        localLayoutParams3.leftMargin = ((int)f16);
        localLayoutParams3.topMargin = ((int)f17);
        GridLayoutUtils.setLayoutAndTag(localImageView, localLayoutParams3, i);
        localImageView.setOnClickListener(this.frameClickListener);
      }
    }
    if (this.cartIdx > 0L)
    {
      this.photoItems.clear();
      // photoItems becomes the order's own frameItems list, so later changes to photoItems also
      // change frameInfo. The old list is cleared before it is replaced.
      this.photoItems = this.frameInfo.frameItems;
      // The first item whose isTempFile() returns false shows one message dialog, which
      // CartRedirectListener handles on dismiss, and the scan stops there.
      Iterator<PhotoInfo> localIteratorphotoItems = this.photoItems.iterator();
      while (localIteratorphotoItems.hasNext())
        if (!localIteratorphotoItems.next().isTempFile())
        {
          OkMessageDialog messageDialog = new OkMessageDialog(this, "액자에 사용할 이미지가 삭제되었거나 이동되어 액자사진을 사용하실수 없습니다.\n장바구니에 있는 액자를 삭제하시고 새롭게 편집해 주십시오.");
          messageDialog.setOnDismissListener(new CartRedirectListener(this));
          messageDialog.show();
          break;
        }
    }
    else
    {
      loadPhotoItems();
    }
    // Rendering runs on every open, including when the cart-image message is showing.
    new PreviewRenderTask().execute(new Void[0]);
  }

  @Override
  public void onTrimMemory(int paramInt)
  {
    // When auto-save is on, leaving the app saves the frame as
    // if Next had been pressed.
    if ((paramInt == TRIM_MEMORY_UI_HIDDEN) && (getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true)))
      proceedNext();
  }

  public final void proceedNext()
  {
    // Saving needs exactly one photo per slot. Otherwise the user is offered a picker for a full
    // set of photos, one per slot.
    if (this.photoItems.size() == frameDesign.frames.size())
    {
      new SaveFrameTask().execute(new Void[0]);
      return;
    }
    Dialog localDialog = new ChangeImageCountDialog(this);
    localDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface paramDialogInterface)
      {
        if (!((ChangeImageCountDialog)paramDialogInterface).cancelled)
        {
          BookmarkStore.bookmarks.clear();
          Intent localIntent = new Intent(PhotoFrameEditActivity.this, SelectMainActivity.class);
          localIntent.putExtra("IMG_COUNT", frameDesign.frames.size());
          localIntent.putExtra("CHANGE_PHOTO", false);
          if (frameInfo.quantity == 31)
            localIntent.putExtra("ALLOW_LOW", true);
          startActivityForResult(localIntent, 12);
        }
      }
    });
    localDialog.show();
  }

  public class PreviewRenderTask extends AsyncTask<Void, Integer, Void>
  {
    /**
     * This stays null if rendering throws or runs out of memory, and then the previous image is
     * left on screen.
     */
    public Bitmap previewBitmap = null;

    public PreviewRenderTask() {}

    @Override
    public Void doInBackground(Void[] paramArrayOfVoid)
    {
      try
      {
        // This reads the activity's photoItems and the static frameDesign on a background thread.
        this.previewBitmap = PageRenderer.renderPhotoBitmap(frameDesign, photoItems, false);
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      catch (OutOfMemoryError localOutOfMemoryError)
      {
        localOutOfMemoryError.printStackTrace();
      }
      return null;
    }

    @Override
    public void onPostExecute(Void paramVoid)
    {
      super.onPostExecute(paramVoid);
      // The photoLoader dialog, when present, is shown in onPreExecute and dismissed here, before
      // the bitmap is applied.
      if (photoLoader != null)
        photoLoader.dismiss();
      if ((this.previewBitmap != null) && (!this.previewBitmap.isRecycled()))
      {
        photoView.setImageBitmap(this.previewBitmap);
      }
    }

    @Override
    public void onPreExecute()
    {
      super.onPreExecute();
      if (photoLoader != null)
        photoLoader.show();
    }
  }

  public class SaveFrameTask extends AsyncTask<Void, Integer, Void>
  {
  	public final PhotoFrameEditActivity activity = PhotoFrameEditActivity.this;
    public LoadingDialog progressDialog = null;

    public SaveFrameTask() {}

    @Override
    public Void doInBackground(Void[] paramArrayOfVoid)
    {
      CartStore localCartStore = new CartStore(PhotoFrameEditActivity.this);
      localCartStore.open();
      // Map each photo's crop rectangle onto its slot of the frame page.
      for (int i = 0; i < photoItems.size(); i++)
      {
        PhotoInfo localPhotoInfo = photoItems.get(i);
        float f1 = frameDesign.frames.get(i).width / (localPhotoInfo.cropRight - localPhotoInfo.cropLeft);
        float f2 = frameDesign.frames.get(i).height / (localPhotoInfo.cropBottom - localPhotoInfo.cropTop);
        localPhotoInfo.scaleX = (frameDesign.frames.get(i).left - localPhotoInfo.cropLeft * f1);
        localPhotoInfo.scaleY = (localPhotoInfo.width * f1 + localPhotoInfo.scaleX);
        localPhotoInfo.offsetX = (frameDesign.frames.get(i).top - localPhotoInfo.cropTop * f2);
        localPhotoInfo.offsetY = (localPhotoInfo.height * f2 + localPhotoInfo.offsetX);
      }
      long l;
      if (fromCart)
      {
        OrderItem orderItem = PhotoFrameMakeProductActivity.currentItem;
        l = cartIdx;
        PhotoFrameOrder photoFrameOrder = frameInfo;
        ArrayList<PhotoInfo> arrayList = photoItems;

        // A cart edit without a row id inserts a new CART_INFO row and logs the add. One with an
        // id updates the existing row's upload fields from the sanitized
        // PhotoFrameMakeProductActivity.currentItem.
        if (l < 1L)
        {
          ContentValues localContentValues = new ContentValues();
          ContentValuesHelper.putCountAndType(1, localContentValues, "count", 13, "type");
          l = localCartStore.db.insert("CART_INFO", null, localContentValues);
          localCartStore.logAddToCart(photoFrameOrder.category);
        }
        else
        {
          ContentValues localContentValues = new ContentValues();
          OrderItem orderItemY = PageRenderer.sanitizeSettings(PhotoFrameEditActivity.this, orderItem);
          localContentValues.put("upload_status", Integer.valueOf(orderItemY.uploadStatus));
          localContentValues.put("basket_no", orderItemY.nameText);
          localContentValues.put("server_no", orderItemY.phoneText);
          localContentValues.put("url_path", orderItemY.addressText);
          localCartStore.db.update("CART_INFO", localContentValues, ViewUtils.joinStringAndLong("idx=", l), null);
        }
        // The frame details row is written again for this cart id from the ContentValues that
        // clearRows returns, and the old file rows are deleted, so each save leaves one
        // PHOTOFRAME_INFO row and one PHOTOFRAME_FILE row per photo.
        ContentValues localObject = RowsAndBitmaps.clearRows(localCartStore.db, "PHOTOFRAME_INFO", ViewUtils.joinStringAndLong("cartidx =", l), null);
        localObject.put("cartidx", Long.valueOf(l));
        localObject.put("producttype", Integer.valueOf(photoFrameOrder.quantity));
        localObject.put("size", photoFrameOrder.title);
        localObject.put("book_size", photoFrameOrder.description);
        localObject.put("saleprice", Integer.valueOf(photoFrameOrder.category));
        localObject.put("paper_type", Integer.valueOf(photoFrameOrder.position));
        localObject.put("xml", photoFrameOrder.frameName);
        localObject.put("photocnt", Integer.valueOf(photoFrameOrder.itemCount));
        localObject.put("book_content", photoFrameOrder.frameUrl);
        localCartStore.db.insert("PHOTOFRAME_INFO", null, localObject);
        localCartStore.db.delete("PHOTOFRAME_FILE", ViewUtils.joinStringAndLong("cartidx =", l), null);

        // Each helper stores one value and hands back the list's photo again.
        for (int j = 0; j < arrayList.size(); j++)
        {
          ContentValues fileValues = new ContentValues();
          PhotoInfo photoInfo = (PhotoInfo)ParcelAndListHelper.putLongAndGet(l, fileValues, "cartidx", arrayList, j);
          photoInfo = (PhotoInfo)ParcelAndListHelper.putLongAndGet(photoInfo.timestamp, fileValues, "thumbnailId", arrayList, j);
          fileValues.put("filepath", photoInfo.path);
          photoInfo = (PhotoInfo)CartAndText.putAndGet(arrayList.get(j).rotation, fileValues, "rotation", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.scaleX, fileValues, "imageleft", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.scaleY, fileValues, "imageright", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.offsetX, fileValues, "imagetop", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.offsetY, fileValues, "imagebottom", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.cropLeft, fileValues, "cropleft", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.cropRight, fileValues, "cropright", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.cropTop, fileValues, "croptop", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.cropBottom, fileValues, "cropbottom", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.matrix[0], fileValues, "matrixvalue0", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.matrix[1], fileValues, "matrixvalue1", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.matrix[2], fileValues, "matrixvalue2", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.matrix[3], fileValues, "matrixvalue3", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.matrix[4], fileValues, "matrixvalue4", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.matrix[5], fileValues, "matrixvalue5", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.matrix[6], fileValues, "matrixvalue6", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.matrix[7], fileValues, "matrixvalue7", arrayList, j);
          photoInfo = (PhotoInfo)WeekdaysAndRows.putAndGet(photoInfo.matrix[8], fileValues, "matrixvalue8", arrayList, j);
          // The isedit column stores the photo's flipped flag.
          fileValues.put("isedit", Boolean.valueOf(photoInfo.flipped));
          localCartStore.db.insert("PHOTOFRAME_FILE", null, fileValues);
        }
      }
      else
      {
        // New orders are saved through CartStore.savePhotoFrame, which is given the current
        // cartIdx (zero for a new order) and returns the row id used from here on.
        l = localCartStore.savePhotoFrame(cartIdx, frameInfo, photoItems);
      }
      // cartIdx must be updated before the thumbnail is written, because the file name is built
      // from it.
      cartIdx = l;
      localCartStore.dbHelper.close();
      try {
        Bitmap localBitmap = PageRenderer.renderPhotoBitmap(frameDesign, photoItems, false);
        // Only a bitmap whose longer side exceeds 800 pixels goes through AppUtils.resizeBitmap
        // with 800; smaller ones are written as rendered. Any failure here is only logged and does
        // not undo the database save.
        Bitmap thumbnail = Math.max(localBitmap.getWidth(), localBitmap.getHeight()) > 800 ? AppUtils.resizeBitmap(localBitmap, 800) : localBitmap;
        File localFile = new File(PageRenderer.photoFrameFileName(cartIdx));
        FileOutputStream localFileOutputStream = new FileOutputStream(localFile);
        thumbnail.compress(Bitmap.CompressFormat.PNG, 100, localFileOutputStream);
        localFileOutputStream.flush();
        localFileOutputStream.close();
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }

      return null;
    }

    @Override
    public void onPostExecute(Void paramVoid)
    {
      super.onPostExecute(paramVoid);
      // The loading dialog is dismissed before the isCancelled check, so it closes even when the
      // saved-to-cart dialog is skipped.
      progressDialog.dismiss();
      progressDialog = null;
      if (isCancelled())
        return;
      Dialog localDialog = new CartSavedDialog(PhotoFrameEditActivity.this, "장바구니에 저장이 완료되었습니다");
      localDialog.show();
      // The listener gets this task as its argument.
      localDialog.setOnDismissListener(new EditDismissListener(this));
    }

    @Override
    public void onPreExecute()
    {
      super.onPreExecute();
      // A dialog left from an earlier run is dismissed before a new non-cancelable one is shown,
      // which keeps the user from editing during the save.
      if (progressDialog != null)
        progressDialog.dismiss();
      progressDialog = new LoadingDialog(PhotoFrameEditActivity.this);
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
  }
}
