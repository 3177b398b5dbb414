/*
 * Runs the editing screen for a photo pack: it loads the pack layout and one photo per card, draws
 * every page into a one-fling gallery, lets the user edit or swap the photo of the shown page, and
 * saves the result as a cart entry. onCreate reads the intent extras and starts LoadTask. LoadTask
 * fills config, theme, leftPages, rightPages, pageCount and selectedPhotos, then attaches
 * PageAdapter and starts PriceInfoTask. showPage maps a gallery position to selectedIndex and
 * selectedPhoto, and onActivityResult writes the returned photo back at that index. saveCart runs
 * SaveCartTask, which writes the CART_INFO, CYDAVO_INFO and CYDAVO_FILE rows plus a PNG thumbnail.
 */
package fenralix.app.cydavo;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.RowsAndBitmaps;
import androidx.fragment.app.WeekdaysAndRows;
import androidx.lifecycle.NodeAndFile;

import app.cydavo.DownloadListLoader;
import app.cydavo.CydaVoCatalog;
import app.cydavo.PackInfo;
import app.cydavo.SkinItem;
import app.cydavo.PhotoSettingItemListener;
import graphapi.TaskArgs;
import app.cydavo.ThemeReturnDismissListener;

import app.network.DbUploadUtils;
import app.network.AuthStateUtils;

import book.ParcelAndListHelper;

import app.printpreview.ViewUtils;

import carthelpers.CartValuesHelper;

import app.cydavan.download.AntiAliasPaint;

import app.model.CydaVoLayout;
import app.model.BookmarkStore;
import app.model.ContentGroup;
import app.model.EntryList;
import app.model.OrderItem;
import app.model.ReaderSettings;

import app.cart.CartStore;
import app.cart.CydaVoThemeDbAdapter;

import app.print.PhotoInfo;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.CartMoveConfirmDialog;
import app.upload.ConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.ItemList;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.PhotoEditActivity;
import fenralix.app.photoprint.id.SelectMainActivity;
import fenralix.app.utils.OneFlingGallery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class CydaVoPhotoSettingActivity extends FenralixBaseActivity
  implements View.OnClickListener
{
  /**
   * Set once in LoadTask.onPostExecute after a successful load and reused after that. showPage and
   * onActivityResult call notifyDataSetChanged on it, so they rely on the load having finished.
   */
  public CydaVoPhotoSettingActivity.PageAdapter adapter;
  /**
   * Comes from the SEL_COVER extra, or from the stored group's name when loading from the cart. It
   * is passed to CydaVoCatalog and saved in the covertype column.
   */
  public String coverType;
  /**
   * Cart row id from the key_param1 extra. A value above 0 makes LoadTask read the pack from the
   * cart. A value below 1 makes SaveCartTask insert a new CART_INFO row and then store the new id
   * here, so later saves update that row instead of adding another.
   */
  public long cartIdx = 0L;
  /**
   * The empty default is replaced in onCreate by the SEL_CONFIG extra, or by loadSkinSet in the
   * cart path. Whether its cover and thumbnail tags are empty, and cover.enabled, decide the page
   * count and every page-to-photo mapping below.
   */
  public PackInfo config = new PackInfo();
  public RelativeLayout imageFrame;
  /**
   * Passed to PageRenderer.loadPackResources. Entry 0 is drawn as gallery page 0 when the cover
   * tag is non-empty. Entry 1 is drawn as page 1 when the thumbnail tag is non-empty.
   */
  public ArrayList<CydaVoLayout> leftPages = new ArrayList<CydaVoLayout>();
  public OneFlingGallery photoGallery;
  /**
   * Photo of the page now shown, or null on a page without an editable photo. The edit and picker
   * buttons only launch while it is non-null.
   */
  public PhotoInfo selectedPhoto = new PhotoInfo();
  /**
   * One PhotoInfo per card, in page order. It is filled in LoadTask and overwritten one slot at a
   * time by onActivityResult; SaveCartTask writes it out row by row.
   */
  public ArrayList<PhotoInfo> selectedPhotos = new ArrayList<PhotoInfo>();
  /**
   * Index into selectedPhotos for the shown page; showPage sets it to -1 when the page has no
   * photo.
   */
  public int selectedIndex = -1;
  public String sizeType;
  public TextView productNameView;
  public TextView rightPageTitleView;
  /**
   * theme.zoomLevel plus one or two extra pages, worked out in LoadTask. PageAdapter.getCount
   * returns this value rather than the size of either list.
   */
  public int pageCount = 0;
  /**
   * Kept between 0 and pageCount - 1 by the previous and next buttons.
   */
  public int pageIndex = 0;
  public ReaderSettings theme;
  public boolean fromCart = false;
  /**
   * Returned by loadPackResources. Cards read only its even entries, so card k sits at index 2k,
   * shifted by the cover and thumbnail pages as shown in getItem.
   */
  public ArrayList<CydaVoLayout> rightPages = new ArrayList<CydaVoLayout>();
  public boolean selectionChanged = false;

  /**
   * Static, so it outlives the activity. SaveCartTask reads it only when fromCart is set and
   * passes it through PageRenderer.sanitizeSettings.
   */
  public static OrderItem sCurrentItem;

  /**
   * Loads all data the screen needs off the main thread, downloads frame resources into the cydavo
   * directory, and on the main thread rebuilds selectedPhotos when needed and attaches the gallery
   * adapter.
   */
  public class LoadTask extends AsyncTask<Void, Void, Void>
  {
  	public final CydaVoPhotoSettingActivity activity = CydaVoPhotoSettingActivity.this;
    /**
     * Only the labeled blocks and the download catch set it to false; an OutOfMemoryError during
     * the downloads leaves it true, so the screen still opens.
     */
    public boolean isSucess = false;

    @Override
    public Void doInBackground(Void[] paramVarArgs)
    {
      CydaVoPhotoSettingActivity activity = CydaVoPhotoSettingActivity.this;
      long l1 = activity.cartIdx;
      int i = 0;
      boolean bool = true;
      // The two labels act as a two-way exit. "break failed" falls through to bool = false, while
      // "break loaded" skips that line and keeps bool true.
      loaded:
      {
        failed:
        {
          // Cart path: the cover, size, theme index and photos come from the stored group, and
          // config is rebuilt from the catalog. Otherwise the config and theme given by the intent
          // are used, and a missing one fails the load.
          if (l1 > 0L)
          {
            CartStore localCartStore = new CartStore(activity);
            localCartStore.open();
            new ArrayList<BookmarkStore.Bookmark>();
            ContentGroup localContentGroup = localCartStore.loadCydaVo(activity.cartIdx);
            activity.coverType = localContentGroup.name;
            activity.sizeType = localContentGroup.label;
            // The group's order value is the key used to fetch the theme row.
            int themeIdx = localContentGroup.order;
            activity.selectedPhotos.clear();
            // The stored list replaces the field outright; the clear above only empties the old
            // list object.
            activity.selectedPhotos = localContentGroup.items;
            localCartStore.dbHelper.close();

            CydaVoThemeDbAdapter localCydaVoThemeDbAdapter = new CydaVoThemeDbAdapter(activity);
            localCydaVoThemeDbAdapter.open();
            activity.theme = localCydaVoThemeDbAdapter.getTheme(themeIdx);
            localCydaVoThemeDbAdapter.helper.close();

            // Joins theme encoding, lastBookPath and fontName with "^" into the key passed to
            // loadSkinSet together with theme.volume.
            String str = activity.theme.encoding + "^" + activity.theme.lastBookPath + "^" + activity.theme.fontName;
            activity.config = new CydaVoCatalog(activity, activity.coverType).loadSkinSet(activity.theme.volume, str, activity);
            // The shared bookmark list is reset to one entry per stored photo, with page 0 and the
            // photo timestamp as bookId. onPostExecute reads these entries back through PhotoCache
            // when fromCart is false.
            BookmarkStore.bookmarks.clear();
            for (PhotoInfo foto : activity.selectedPhotos)
            {
              // a stored photo that can no longer be used makes the whole load fail
              if (!foto.isTempFile())
                break failed;
              BookmarkStore.Bookmark localBookmark = new BookmarkStore.Bookmark();
              localBookmark.bookId = foto.timestamp;
              localBookmark.page = 0;
              BookmarkStore.bookmarks.add(localBookmark);
            }
          }
          else if (activity.config == null || activity.theme == null)
          {
            break failed;
          }
          // The thumbnail tag is checked first and adds two pages; the cover tag alone adds one.
          // Example: zoomLevel 10 gives 12 with a thumbnail tag (whatever the cover tag is), 11
          // with only a cover tag, and 10 with neither.
          activity.pageCount = !activity.config.thumbnail.tag.equals("") ? activity.theme.zoomLevel + 2
              : !activity.config.cover.tag.equals("") ? activity.theme.zoomLevel + 1 : activity.theme.zoomLevel;
          break loaded;
        }
        bool = false;
      }
      isSucess = bool;
      if (bool)
      {
        try
        {
          CydaVoPhotoSettingActivity activity1 = CydaVoPhotoSettingActivity.this;
          // Builds the right-hand layouts from the pack config and theme. leftPages is passed in
          // as well, and the adapter later reads both lists.
          activity1.rightPages = PageRenderer.loadPackResources(activity1.config, activity1.theme, activity1.leftPages, activity1);

          // Each download item's label is a file name; it becomes both the local path under
          // cydavoPath and the tail of the download URL.
          ItemList localItemList = new DownloadListLoader(CydaVoPhotoSettingActivity.this).downloadList;
          AppUtils.getServerUrl(CydaVoPhotoSettingActivity.this);
          String str1 = "https://photoapp.example/" + StoragePaths.cydavoDownloadPath + "download/";
          String str2 = StoragePaths.cydavoPath;
          // Makes sure the target directory exists before any file is written into it.
          PageRenderer.ensureDirectory(str2);
          for (; i < localItemList.items.size(); i++)
          {
            String str3 = localItemList.items.get(i).label;
            // Names that resolve outside the cydavo directory are skipped, so a name like
            // "../x" is never written. The file name is also reused in the download URL below.
            if (!isInsideFolder(str2, str2 + str3))
              continue;
            String str4 = str1 + str3;
            // Only spaces are encoded; the local path keeps the original name. Example: "my
            // frame.png" is fetched as ".../download/my%20frame.png" and saved as "my frame.png".
            if (str4.contains(" "))
              str4 = str4.replaceAll(" ", "%20");
            AppUtils.downloadFile(str4, str2 + str3);
          }
        }
        catch (Exception localException)
        {
          localException.printStackTrace();
          isSucess = false;
        }
        catch (OutOfMemoryError localOutOfMemoryError)
        {
          localOutOfMemoryError.printStackTrace();
        }
      }
      return null;
    }

    @Override
    public void onPostExecute(Void paramVoid)
    {
      super.onPostExecute(paramVoid);
      Dialog localLoader = CydaVoPhotoSettingActivity.this.photoLoader;
      if (localLoader != null)
        localLoader.dismiss();

      if (isSucess)
      {
        CydaVoPhotoSettingActivity activity = CydaVoPhotoSettingActivity.this;
        // When the screen did not come from the cart, selectedPhotos is rebuilt from the shared
        // bookmark list and each photo's crop is fitted to the first frame of its page.
        if (!activity.fromCart)
        {
          activity.selectedPhotos.clear();

          Vector<PhotoCache.PhotoItem> localItems = PhotoCache.items;
          // Fills the photo cache first, so findItem below can resolve gallery ids.
          if ((localItems == null) || (localItems.size() < 1))
            PhotoCache.loadAlbums(activity);

          for (int j = 0; j < BookmarkStore.bookmarks.size(); j++)
          {
            BookmarkStore.Bookmark localBookmark = BookmarkStore.bookmarks.get(j);
            PhotoInfo localPhotoInfo2 = new PhotoInfo();
            int page = localBookmark.page;
            long l;
            // A page-0 bookmark holds a PhotoCache id. Any other page value picks an entry list in
            // BookmarkStore.sessions and the folder from StoragePaths.snsSharePaths, and bookId is
            // the entry index within that list.
            if (page == 0)
            {
              PhotoCache.PhotoItem localPhotoItem = PhotoCache.findItem(localBookmark.bookId);
              String path = localPhotoItem.path;
              if (path != null)
                localPhotoInfo2.path = path;
              l = localPhotoItem.id;
            }
            else
            {
              EntryList.ListEntry localListEntry = BookmarkStore.sessions.elementAt(page).entries.elementAt(localBookmark.bookId.intValue());
              String str = StoragePaths.snsSharePaths[localBookmark.page] + localListEntry.label;
              if (str != null)
                localPhotoInfo2.path = str;
              l = localListEntry.entryId;
            }
            localPhotoInfo2.timestamp = l;
            // Rotation and size must be known before computeCropRect, which fits the crop to the
            // slot's width and height.
            localPhotoInfo2.updateRotationAndSize();
            float f1;
            CydaVoLayout localPage;
            // Same photo-to-layout mapping as onActivityResult. With cover.enabled, photo 0 uses
            // leftPages[0] and photo j uses rightPages[2(j-1)]; otherwise photo j uses
            // rightPages[2j]. Example: j = 3 reads rightPages[4] with the cover enabled and
            // rightPages[6] without it.
            if (activity.config.cover.enabled)
            {
              if (j == 0)
              {
                f1 = activity.leftPages.get(0).frames.get(0).width;
                localPage = activity.leftPages.get(0);
              }
              else
              {
                int k = (j - 1) * 2;
                f1 = activity.rightPages.get(k).frames.get(0).width;
                localPage = activity.rightPages.get(k);
              }
            }
            else
            {
              int k = j * 2;
              f1 = activity.rightPages.get(k).frames.get(0).width;
              localPage = activity.rightPages.get(k);
            }
            localPhotoInfo2.computeCropRect(f1, localPage.frames.get(0).height);
            activity.selectedPhotos.add(localPhotoInfo2);
          }
        }

        CydaVoPhotoSettingActivity activity1 = CydaVoPhotoSettingActivity.this;
        BaseAdapter localAdapter = activity1.adapter;
        // The first successful load creates the adapter over the activity's lists and attaches it
        // to the gallery; a later load only refreshes it.
        if (localAdapter == null)
        {
          activity1.adapter = activity1.new PageAdapter(activity1, activity1.config, activity1.leftPages, activity1.rightPages, activity1.theme);
          activity1.photoGallery.setAdapter(activity1.adapter);
        }
        else
        {
          localAdapter.notifyDataSetChanged();
        }
      }
      else
      {
        // On failure an OK-only message is shown, and closing it runs CartRedirectListener, which
        // receives this task.
        Dialog msg = new OkMessageDialog(CydaVoPhotoSettingActivity.this, "편집에 사용할 이미지가 삭제되었거나 이동되었습니다.\n장바구니에 있는 포토팩을 삭제하시고 새롭게 편집해 주십시오.");
        msg.setOnDismissListener(new CartRedirectListener(this));
        msg.show();
      }
      new PriceInfoTask(null).execute(new Void[0]);
    }

    @Override
    public void onPreExecute()
    {
      super.onPreExecute();
      // photoLoader is read from the activity; when it is null, no progress is shown during
      // loading.
      Dialog localLoader = CydaVoPhotoSettingActivity.this.photoLoader;
      if (localLoader != null)
        localLoader.show();
    }
  }


  /**
   * Draws each gallery page as a new ImageView holding one bitmap. The bitmap is built in layers:
   * background images, photo slots (cropped, fitted, optionally bordered and masked), icons, and
   * finally a full-page frame overlay.
   */
  public class PageAdapter extends BaseAdapter
  {
    public PackInfo config;
    public Context context;
    public ArrayList<CydaVoLayout> leftList = new ArrayList<CydaVoLayout>();
    public int padding = 0;
    public ReaderSettings theme;
    public ArrayList<CydaVoLayout> rightList = new ArrayList<CydaVoLayout>();

    /**
     * Keeps references to the lists it is given. The padding is 35 dp converted to pixels and is
     * applied left and right on every page view.
     */
    public PageAdapter(Context arg1, PackInfo arg2, ArrayList<CydaVoLayout> arg3, ArrayList<CydaVoLayout> arg4, ReaderSettings arg5)
    {
      this.context = arg1;
      this.config = arg2;
      this.leftList = arg3;
      this.rightList = arg4;
      this.theme = arg5;
      this.padding = AppUtils.dipToPx(arg1, 35.0F);
    }

    @Override
    public int getCount() {
      return pageCount;
    }

    @Override
    public Object getItem(int arg1) {
      if (arg1 == 0)
      {
        if (!config.cover.tag.equals(""))
          return leftList.get(0);
        return rightList.get(0);
      }
      if (arg1 == 1)
      {
        if (!config.thumbnail.tag.equals(""))
          return leftPages.get(1);
        if (!config.cover.tag.equals(""))
          return rightList.get(0);
        return rightList.get(2);
      }
      if (!config.thumbnail.tag.equals(""))
        return rightList.get((arg1 - 2) * 2);
      if (!config.cover.tag.equals(""))
        return rightList.get((arg1 - 1) * 2);
      return rightList.get(arg1 * 2);
    }

    @Override
    public long getItemId(int arg1) {
      return arg1;
    }

    @Override
    public View getView(int pos, View paramView, ViewGroup arg3)
    {
      ImageView localImageView = new ImageView(this.context);
      CydaVoLayout cydaVoLayout = (CydaVoLayout)getItem(pos);
      PhotoInfo localObject;

      // Picks the photo for this page, or null for a placeholder. Page 0 has no photo only when
      // the cover tag is set but the cover is not enabled. Page 1 has none when a thumbnail tag
      // exists. Later pages offset pos by 0, 1 or 2 in the same way showPage does.
      if (pos == 0)
      {
        SkinItem localCover = config.cover;
        if (localCover.enabled)
          localObject = selectedPhotos.get(0);
        else if (localCover.tag.equals(""))
          localObject = selectedPhotos.get(0);
        else
          localObject = null;
      }
      else if (pos != 1)
      {
        if (config.thumbnail.tag.equals(""))
        {
          SkinItem localCover = config.cover;
          if (localCover.enabled)
            localObject = selectedPhotos.get(pos);
          else if (!localCover.tag.equals(""))
            localObject = selectedPhotos.get(pos - 1);
          else
            localObject = selectedPhotos.get(pos);
        }
        else if (!config.cover.enabled)
        {
          localObject = selectedPhotos.get(pos - 2);
        }
        else
        {
          localObject = selectedPhotos.get(pos - 1);
        }
      }
      else if (config.thumbnail.tag.equals(""))
      {
        SkinItem localCover = config.cover;
        if (localCover.enabled)
          localObject = selectedPhotos.get(1);
        else if (!localCover.tag.equals(""))
          localObject = selectedPhotos.get(0);
        else
          localObject = selectedPhotos.get(1);
      }
      else
      {
        localObject = null;
      }

      Context localContext = this.context;
      String sizeName = this.theme.encoding;
      int defaultSize = PageRenderer.DEFAULT_SIZE;
      AntiAliasPaint localPaint = new AntiAliasPaint();
      Bitmap localBitmap;
      try
      {
        // pages are rendered at 2.5x their layout size
        float pageWidth = cydaVoLayout.pageWidth * 2.5F;
        float pageHeight = cydaVoLayout.pageHeight;
        int width = (int)pageWidth;
        // Both sides are scaled by 2.5 before truncating to int. Example: a 120 x 180 layout gives
        // a 300 x 450 bitmap.
        int height = (int)(pageHeight * 2.5F);
        localBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas localCanvas = new Canvas(localBitmap);

        // Backgrounds are drawn first, each stretched into its own rectangle scaled by 2.5. An
        // image that fails to load is skipped.
        for (int j = 0; j < cydaVoLayout.backgrounds.size(); j++)
        {
          CydaVoLayout.ParsedBackground localItem = cydaVoLayout.backgrounds.get(j);
          float itemX = localItem.positionX * 2.5F;
          float itemY = localItem.positionY * 2.5F;
          float itemWidth = localItem.width * 2.5F;
          float itemHeight = localItem.height * 2.5F;
          Bitmap localImage = AppUtils.loadBitmap(localItem.getPath(), 1024);
          if (localImage != null)
          {
            localCanvas.drawBitmap(localImage, new Rect(0, 0, localImage.getWidth(), localImage.getHeight()),
                new Rect((int)itemX, (int)itemY, (int)(itemX + itemWidth), (int)(itemY + itemHeight)), localPaint);
            localImage.recycle();
          }
        }

        // Every frame on a page draws the same page photo, each cropped and fitted to that frame.
        for (int j = 0; j < cydaVoLayout.frames.size(); j++)
        {
          CydaVoLayout.ParsedFrame localSlot = cydaVoLayout.frames.get(j);
          float slotLeft = localSlot.positionX;
          Bitmap localImage;
          int cropWidth;
          int cropHeight;
          int cropX;
          int cropY;
          // Without a photo, the whole bg_no_image drawable is used as the crop.
          if (localObject == null)
          {
            localImage = BitmapFactory.decodeResource(localContext.getResources(), R.drawable.bg_no_image);
            cropWidth = localImage.getWidth();
            cropHeight = localImage.getHeight();
            cropX = 0;
            cropY = 0;
          }
          else
          {
            // The crop rectangle is stored in the photo's own pixel units, so it is scaled to the
            // decoded bitmap. Example: width 4000 decoded to 1000 gives scale 0.25, and cropLeft
            // 800 becomes cropX 200.
            localImage = AppUtils.loadBitmapRotated(localObject.path, 1024, localObject.rotation);
            float scale = (float)localImage.getWidth() / localObject.getWidth();
            float cropLeft = localObject.cropLeft;
            cropX = (int)(cropLeft * scale);
            float cropTop = localObject.cropTop;
            cropY = (int)(cropTop * scale);
            cropWidth = (int)((localObject.cropRight - cropLeft) * scale);
            cropHeight = (int)((localObject.cropBottom - cropTop) * scale);
          }
          // Clamps the crop into the decoded bitmap. A crop that ends up empty makes createBitmap
          // throw, which the catch below turns into a blank page.
          if (cropX < 0)
            cropX = 0;
          if (cropY < 0)
            cropY = 0;
          if (cropX + cropWidth > localImage.getWidth())
            cropWidth = localImage.getWidth() - cropX;
          if (cropY + cropHeight > localImage.getHeight())
            cropHeight = localImage.getHeight() - cropY;
          Bitmap localCropped = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
          new Canvas(localCropped)
              .drawBitmap(localImage, new Rect(cropX, cropY, cropX + cropWidth, cropY + cropHeight),
              new Rect(0, 0, cropWidth, cropHeight), localPaint);
          localImage.recycle();

          // Slot edges in canvas pixels. Only left and top are clamped at zero.
          float left1 = localSlot.positionX;
          int left = (int)(left1 * 2.5F);
          float top1 = localSlot.positionY;
          int top = (int)(top1 * 2.5F);
          int right = (int)((left1 + localSlot.width) * 2.5F);
          int bottom = (int)((top1 + localSlot.height) * 2.5F);
          if (left < 0)
            left = 0;
          if (top < 0)
            top = 0;

          if (cydaVoLayout.hasStroke && localObject != null && localCropped != null)
          {
            // center-crop the photo to the slot's aspect ratio
            int croppedHeight = localCropped.getHeight();
            float slotHeight = bottom - top;
            // Ratio of cropped pixels to slot pixels on each axis. The larger ratio marks the axis
            // that overflows, and that axis is cut around its center. Example: a 1000 x 500 crop
            // in a 250 x 250 slot gives widthRatio 4 and heightRatio 2, so the width is cut to 500
            // starting at x = 250.
            float heightRatio = croppedHeight / slotHeight;
            int croppedWidth = localCropped.getWidth();
            float slotWidth = right - left;
            float widthRatio = croppedWidth / slotWidth;
            if (widthRatio > heightRatio)
            {
              int fullWidth = localCropped.getWidth();
              float targetWidth = slotWidth * heightRatio;
              localCropped = Bitmap.createBitmap(localCropped, (int)((fullWidth - targetWidth) / 2.0F), 0, (int)targetWidth,
                  localCropped.getHeight());
            }
            else
            {
              int fullHeight = localCropped.getHeight();
              float targetHeight = slotHeight * widthRatio;
              localCropped = Bitmap.createBitmap(localCropped, 0, (int)((fullHeight - targetHeight) / 2.0F), localCropped.getWidth(),
                  (int)targetHeight);
            }
            // The slot is first filled with strokeColor, as an oval for shapeType 1 or a rectangle
            // otherwise. The photo rectangle is then shrunk by strokeWidth on each side, so the
            // fill shows as a border. Example: strokeWidth 6 turns a 300-wide slot into 288.
            if (cydaVoLayout.strokeWidth > 0.0F)
            {
              Paint borderPaint = new Paint();
              Rect borderRect = new Rect(left, top, right, bottom);
              borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
              borderPaint.setStrokeWidth(2.0F);
              borderPaint.setColor(cydaVoLayout.strokeColor);
              if (cydaVoLayout.shapeType == 1)
                localCanvas.drawOval(new RectF(borderRect), borderPaint);
              else
                localCanvas.drawRect(borderRect, borderPaint);
              int inset = (int)cydaVoLayout.strokeWidth;
              left += inset;
              top += inset;
              right -= inset;
              bottom -= inset;
            }
          }

          // The mask drawable is stretched to the cropped size, and drawing it with DST_IN keeps
          // the photo's pixels only where the mask is opaque. The ellipse mask is used only for
          // shapeType 1 with a real photo; the placeholder always gets the rectangle mask.
          if (localCropped != null)
          {
            int maskRes = R.drawable.mask_rect;
            if (localObject != null && cydaVoLayout.shapeType == 1)
              maskRes = R.drawable.mask_ellips;
            Bitmap maskSource = ((BitmapDrawable)localContext.getResources().getDrawable(maskRes)).getBitmap();
            Bitmap mask = Bitmap.createBitmap(localCropped.getWidth(), localCropped.getHeight(),
                Bitmap.Config.ARGB_8888);
            new Canvas(mask)
                .drawBitmap(maskSource, new Rect(0, 0, maskSource.getWidth(), maskSource.getHeight()),
                new Rect(0, 0, localCropped.getWidth(), localCropped.getHeight()), null);
            Bitmap masked = Bitmap.createBitmap(localCropped.getWidth(), localCropped.getHeight(),
                Bitmap.Config.ARGB_8888);
            Canvas maskedCanvas = new Canvas(masked);
            Matrix matrix = new Matrix();
            Paint maskPaint = new Paint();
            maskPaint.setAntiAlias(true);
            maskPaint.setFilterBitmap(true);
            maskPaint.setDither(true);
            maskPaint.setSubpixelText(true);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            maskedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            maskedCanvas.drawBitmap(localCropped, matrix, null);
            maskedCanvas.drawBitmap(mask, 0.0F, 0.0F, maskPaint);
            Drawable drawable = new BitmapDrawable(masked);
            // The masked photo is scaled into the slot rectangle, which may differ from its pixel
            // size.
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(localCanvas);
            masked.recycle();
            masked.recycle();
            mask.recycle();
            mask.recycle();
          }
        }

        // Icons are drawn after the photos, so they appear on top of them.
        for (int j = 0; j < cydaVoLayout.icons.size(); j++)
        {
          CydaVoLayout.ParsedIcon localItem = cydaVoLayout.icons.get(j);
          float itemX = localItem.positionX * 2.5F;
          float itemY = localItem.positionY * 2.5F;
          float itemWidth = localItem.width * 2.5F;
          float itemHeight = localItem.height * 2.5F;
          Bitmap localImage = AppUtils.loadBitmap(localItem.getPath(), 512);
          if (localImage != null)
          {
            localCanvas.drawBitmap(localImage, new Rect(0, 0, localImage.getWidth(), localImage.getHeight()),
                new Rect((int)itemX, (int)itemY, (int)(itemX + itemWidth), (int)(itemY + itemHeight)), localPaint);
            localImage.recycle();
          }
        }

        // The theme encoding is read as "WxH". Equal sides choose square.png and unequal sides
        // choose polaroid.png, read from the cydavo directory that LoadTask fills. Example:
        // "10x10" gives square and "8x10" gives polaroid; a value without "x" gets no overlay.
        String[] arrayOfString = sizeName.split("x");
        if (arrayOfString.length > 1)
        {
          String frameName = !arrayOfString[0].equals(arrayOfString[1]) ? "polaroid.png" : "square.png";
          FileInputStream localStream = new FileInputStream(StoragePaths.cydavoPath + frameName);
          BitmapDrawable localFrame = new BitmapDrawable(localStream);
          localFrame.setBounds(0, 0, width, height);
          localFrame.draw(localCanvas);
          if (localFrame.getBitmap() != null)
            localFrame.getBitmap().recycle();
        }
      }
      catch (OutOfMemoryError localOutOfMemoryError)
      {
        localOutOfMemoryError.printStackTrace();
        localBitmap = null;
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
        localBitmap = null;
      }

      if (localBitmap != null && !localBitmap.isRecycled())
        localImageView.setImageBitmap(localBitmap);
      localImageView.setAdjustViewBounds(true);
      // Fills the gallery cell; adjustViewBounds keeps the page's aspect ratio inside it.
      localImageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
      int tempint = this.padding;
      localImageView.setPadding(tempint, 0, tempint, 0);
      return localImageView;
    }
  }

  /**
   * Writes the current edit to the cart database on a background thread, then offers to move to
   * the cart.
   */
  public class SaveCartTask extends AsyncTask<Void, Void, Void>
  {
  	public final CydaVoPhotoSettingActivity activity = CydaVoPhotoSettingActivity.this;
    public LoadingDialog progressDialog = null;

    /**
     * The argument is not stored or used.
     */
    public SaveCartTask(NodeAndFile paramMarker)
    {
    }

    @Override
    public Void doInBackground(Void[] params)
    {
      CydaVoThemeDbAdapter localCydaVoThemeDbAdapter = new CydaVoThemeDbAdapter(CydaVoPhotoSettingActivity.this);
      localCydaVoThemeDbAdapter.open();
      // The theme is saved only when the row fetched with theme.layoutMode reports layoutMode 0.
      if (localCydaVoThemeDbAdapter.getTheme(CydaVoPhotoSettingActivity.this.theme.layoutMode).layoutMode == 0)
        localCydaVoThemeDbAdapter.saveTheme(CydaVoPhotoSettingActivity.this.theme);
      localCydaVoThemeDbAdapter.helper.close();

      CydaVoPhotoSettingActivity activity = CydaVoPhotoSettingActivity.this;
      SQLiteOpenHelper dbHelper = new CartStore.DbHelper(activity);
      SQLiteDatabase localSQLiteDatabase = dbHelper.getWritableDatabase();
      // Write-ahead logging is turned on for this connection before any of the inserts and updates
      // below.
      localSQLiteDatabase.enableWriteAheadLogging();

      CydaVoPhotoSettingActivity activity1 = CydaVoPhotoSettingActivity.this;
      // The two branches write the same rows. They differ only when an existing CART_INFO row is
      // updated: the cart branch copies the upload status, basket, server number and path from the
      // sanitized sCurrentItem, while the other branch clears them.
      if (activity1.fromCart)
      {
        OrderItem currentItem = CydaVoPhotoSettingActivity.sCurrentItem;
        long l1 = activity1.cartIdx;
        String str1 = activity1.coverType;
        String str2 = activity1.sizeType;
        ReaderSettings readerSettings = activity1.theme;
        ArrayList<PhotoInfo> localArrayList = activity1.selectedPhotos;
        // A new row has count 1 and type 7 when theme.volume is 0, 17 otherwise. insert returns
        // the new row id, which becomes the cart id for the rows below.
        if (l1 < 1L)
        {
          ContentValues localContentValues6 = new ContentValues();
          localContentValues6.put("count", Integer.valueOf(1));
          if (readerSettings.volume == 0)
            localContentValues6.put("type", Integer.valueOf(7));
          else
            localContentValues6.put("type", Integer.valueOf(17));
          l1 = localSQLiteDatabase.insert("CART_INFO", null, localContentValues6);
        }
        else
        {
          ContentValues localContentValues2 = new ContentValues();
          if (readerSettings.volume == 0)
            localContentValues2.put("type", Integer.valueOf(7));
          else
            localContentValues2.put("type", Integer.valueOf(17));
          OrderItem itemSetting = PageRenderer.sanitizeSettings(activity1, currentItem);
          localContentValues2.put("upload_status", Integer.valueOf(itemSetting.uploadStatus));
          localContentValues2.put("basket_no", itemSetting.nameText);
          localContentValues2.put("server_no", itemSetting.phoneText);
          // The update filter is built from the helper's returned builder with the cart id
          // appended, and url_path is passed to that same helper.
          localSQLiteDatabase.update("CART_INFO", localContentValues2,
              AuthStateUtils.putStringAndBuild(localContentValues2, "url_path", itemSetting.addressText, "idx=").append(l1).toString(), null);
        }
        // The helper receives the CYDAVO_INFO table and a "cartidx =" filter for this cart; the
        // ContentValues it returns is filled with the pack's cover, size and theme index.
        ContentValues values1 = RowsAndBitmaps.clearRows(localSQLiteDatabase, "CYDAVO_INFO", ViewUtils.joinStringAndLong("cartidx =", l1), null);
        values1.put("cartidx", Long.valueOf(l1));
        values1.put("covertype", str1);
        values1.put("sizetype", str2);
        values1.put("themeidx", Integer.valueOf(readerSettings.layoutMode));
        String tempStr = DbUploadUtils.insertAndAppend(localSQLiteDatabase, "CYDAVO_INFO", null, values1, "cartidx =")
            .append(l1).toString();
        // Old CYDAVO_FILE rows for this cart are deleted before the loop, so a repeated save
        // replaces the photo rows instead of adding to them.
        localSQLiteDatabase.delete("CYDAVO_FILE", tempStr, null);

        // One CYDAVO_FILE row per photo, in list order. Each helper call takes a value, the
        // ContentValues, a column name, the list and i, and its result is cast to PhotoInfo so the
        // next field can be read.
        for (int i = 0; i < localArrayList.size(); i++)
        {
          ContentValues localContentValues7 = new ContentValues();
          localContentValues7.put("filepath", ((PhotoInfo) ParcelAndListHelper.putLongAndGet(((PhotoInfo) ParcelAndListHelper.putLongAndGet(l1, localContentValues7,
              "cartidx", localArrayList, i)).timestamp, localContentValues7, "thumbnailId", localArrayList, i)).path);
          // Column names do not match field names: scaleX is stored as imageleft, scaleY as
          // imageright, offsetX as imagetop, offsetY as imagebottom, and flipped as isedit. The
          // nine matrix values go to matrixvalue0 through matrixvalue8. Any reader of these rows
          // must use the same mapping.
          localContentValues7.put("isedit", Boolean.valueOf(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(
              ((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(
              ((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(
              ((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) CartAndText.putAndGet(
              localArrayList.get(i).rotation, localContentValues7, "rotation", localArrayList, i))
              .scaleX, localContentValues7, "imageleft", localArrayList, i))
              .scaleY, localContentValues7, "imageright", localArrayList, i))
              .offsetX, localContentValues7, "imagetop", localArrayList, i))
              .offsetY, localContentValues7, "imagebottom", localArrayList, i))
              .cropLeft, localContentValues7, "cropleft", localArrayList, i))
              .cropRight, localContentValues7, "cropright", localArrayList, i))
              .cropTop, localContentValues7, "croptop", localArrayList, i))
              .cropBottom, localContentValues7, "cropbottom", localArrayList, i))
              .matrix[0], localContentValues7, "matrixvalue0", localArrayList, i))
              .matrix[1], localContentValues7, "matrixvalue1", localArrayList, i))
              .matrix[2], localContentValues7, "matrixvalue2", localArrayList, i))
              .matrix[3], localContentValues7, "matrixvalue3", localArrayList, i))
              .matrix[4], localContentValues7, "matrixvalue4", localArrayList, i))
              .matrix[5], localContentValues7, "matrixvalue5", localArrayList, i))
              .matrix[6], localContentValues7, "matrixvalue6", localArrayList, i))
              .matrix[7], localContentValues7, "matrixvalue7", localArrayList, i))
              .matrix[8], localContentValues7, "matrixvalue8", localArrayList, i))
              .flipped));
          localSQLiteDatabase.insert("CYDAVO_FILE", null, localContentValues7);
        }
        // Stored before the thumbnail is written, because the thumbnail file path is derived from
        // cartIdx.
        activity1.cartIdx = l1;
      }
      else
      {
        long l1 = activity1.cartIdx;
        String str1 = activity1.coverType;
        String str2 = activity1.sizeType;
        ReaderSettings readerSettings = activity1.theme;
        ArrayList<PhotoInfo> localArrayList = activity1.selectedPhotos;
        if (l1 < 1L)
        {
          ContentValues localContentValues6 = new ContentValues();
          localContentValues6.put("count", Integer.valueOf(1));
          if (readerSettings.volume == 0)
            localContentValues6.put("type", Integer.valueOf(7));
          else
            localContentValues6.put("type", Integer.valueOf(17));
          l1 = localSQLiteDatabase.insert("CART_INFO", null, localContentValues6);
        }
        else
        {
          ContentValues localContentValues2 = new ContentValues();
          if (readerSettings.volume == 0)
            localContentValues2.put("type", Integer.valueOf(7));
          else
            localContentValues2.put("type", Integer.valueOf(17));
          // The helper receives 0 and an empty string for the upload_status and basket_no columns,
          // and server_no and url_path are cleared right after.
          CartValuesHelper.putStatusAndBasket(0, localContentValues2, "upload_status", "basket_no", "");
          localContentValues2.put("server_no", "");
          localContentValues2.put("url_path", "");
          localSQLiteDatabase.update("CART_INFO", localContentValues2, "idx=" + l1, null);
        }
        ContentValues values = RowsAndBitmaps.clearRows(localSQLiteDatabase, "CYDAVO_INFO", ViewUtils.joinStringAndLong("cartidx =", l1), null);
        values.put("cartidx", Long.valueOf(l1));
        values.put("covertype", str1);
        values.put("sizetype", str2);
        values.put("themeidx", Integer.valueOf(readerSettings.layoutMode));

        String tempStr = DbUploadUtils.insertAndAppend(localSQLiteDatabase, "CYDAVO_INFO", null, values,
            "cartidx =").append(l1).toString();
        localSQLiteDatabase.delete("CYDAVO_FILE", tempStr, null);

        for (int i = 0; i < localArrayList.size(); i++)
        {
          ContentValues localContentValues8 = new ContentValues();
          localContentValues8.put("filepath", ((PhotoInfo) ParcelAndListHelper.putLongAndGet(((PhotoInfo) ParcelAndListHelper.putLongAndGet(l1, localContentValues8,
              "cartidx", localArrayList, i)).timestamp, localContentValues8, "thumbnailId", localArrayList, i)).path);
          localContentValues8.put("isedit", Boolean.valueOf(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(
              ((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(
              ((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(
              ((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) WeekdaysAndRows.putAndGet(((PhotoInfo) CartAndText.putAndGet(
              localArrayList.get(i).rotation, localContentValues8, "rotation", localArrayList, i))
              .scaleX, localContentValues8, "imageleft", localArrayList, i))
              .scaleY, localContentValues8, "imageright", localArrayList, i))
              .offsetX, localContentValues8, "imagetop", localArrayList, i))
              .offsetY, localContentValues8, "imagebottom", localArrayList, i))
              .cropLeft, localContentValues8, "cropleft", localArrayList, i))
              .cropRight, localContentValues8, "cropright", localArrayList, i))
              .cropTop, localContentValues8, "croptop", localArrayList, i))
              .cropBottom, localContentValues8, "cropbottom", localArrayList, i))
              .matrix[0], localContentValues8, "matrixvalue0", localArrayList, i))
              .matrix[1], localContentValues8, "matrixvalue1", localArrayList, i))
              .matrix[2], localContentValues8, "matrixvalue2", localArrayList, i))
              .matrix[3], localContentValues8, "matrixvalue3", localArrayList, i))
              .matrix[4], localContentValues8, "matrixvalue4", localArrayList, i))
              .matrix[5], localContentValues8, "matrixvalue5", localArrayList, i))
              .matrix[6], localContentValues8, "matrixvalue6", localArrayList, i))
              .matrix[7], localContentValues8, "matrixvalue7", localArrayList, i))
              .matrix[8], localContentValues8, "matrixvalue8", localArrayList, i))
              .flipped));
          localSQLiteDatabase.insert("CYDAVO_FILE", null, localContentValues8);
        }
        activity1.cartIdx = l1;
      }

      dbHelper.close();

      // store a thumbnail of the first page for the cart list
      try
      {
        Bitmap localObject;
        // With a cover tag the thumbnail shows leftPages[0], otherwise rightPages[0], both with
        // the first photo. If either list is empty, nothing is rendered.
        if (!CydaVoPhotoSettingActivity.this.config.cover.tag.equals(""))
        {
          if ((CydaVoPhotoSettingActivity.this.leftPages.size() <= 0) || (CydaVoPhotoSettingActivity.this.selectedPhotos.size() <= 0))
            localObject = null;
          else
            localObject = PageRenderer.renderLayout(CydaVoPhotoSettingActivity.this, CydaVoPhotoSettingActivity.this.leftPages.get(0),
                CydaVoPhotoSettingActivity.this.selectedPhotos.get(0), CydaVoPhotoSettingActivity.this.sizeType);
        }
        else if ((CydaVoPhotoSettingActivity.this.rightPages.size() <= 0) || (CydaVoPhotoSettingActivity.this.selectedPhotos.size() <= 0))
        {
          localObject = null;
        }
        else
        {
          localObject = PageRenderer.renderLayout(CydaVoPhotoSettingActivity.this, CydaVoPhotoSettingActivity.this.rightPages.get(0),
              CydaVoPhotoSettingActivity.this.selectedPhotos.get(0), CydaVoPhotoSettingActivity.this.sizeType);
        }
        // Scales the image down when its longer side is over 800 pixels; smaller renders are saved
        // as they are.
        Bitmap localThumbnail = localObject != null && Math.max(localObject.getWidth(), localObject.getHeight()) > 800
            ? AppUtils.resizeBitmap(localObject, 800) : localObject;
        File localFile = new File(PageRenderer.getCydavoPath(CydaVoPhotoSettingActivity.this.cartIdx));
        FileOutputStream localStream = new FileOutputStream(localFile);
        localThumbnail.compress(Bitmap.CompressFormat.PNG, 100, localStream);
        localStream.flush();
        localStream.close();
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
      // Closes the progress dialog. Unless the task was cancelled, it shows the saved message, and
      // closing that runs CheckedCartRedirectListener.
      progressDialog.dismiss();
      progressDialog = null;

      if (!isCancelled())
      {
        Dialog localCartConfirmDialog = new CartMoveConfirmDialog(CydaVoPhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
        localCartConfirmDialog.show();
        localCartConfirmDialog.setOnDismissListener(new CheckedCartRedirectListener(this));
      }
    }

    @Override
    public void onPreExecute()
    {
      // A dialog left over from an earlier run is closed before a new non-cancelable one is shown.
      super.onPreExecute();
      if (progressDialog != null)
        progressDialog.dismiss();
      progressDialog = new LoadingDialog(CydaVoPhotoSettingActivity.this);
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
  }


  @Override
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
    // Cancelled or failed results leave the selection unchanged.
    if (paramInt2 != RESULT_OK)
      return;

    PhotoInfo localObject2;
    if (paramInt1 == 10)
    {
      localObject2 = (PhotoInfo)paramIntent.getSerializableExtra("key_param1");
      if (localObject2 == null)
        return;
    }
    else
    {
      if (paramInt1 != 11)
        return;
      localObject2 = (PhotoInfo)paramIntent.getSerializableExtra("SelFile");
      // Set before the null check, so a result without a photo leaves selectedPhoto null and
      // disables edit and change until showPage runs again.
      selectedPhoto = localObject2;
      if (localObject2 == null)
        return;
      try
      {
        float f1;
        float f2;
        // Slot size mapping as in LoadTask: index 0 uses leftPages[0] when the cover is enabled;
        // index i uses rightPages[2(i-1)] with the cover enabled and rightPages[2i] without it.
        // Example: i = 2 reads rightPages[2] or rightPages[4].
        if (config.cover.enabled)
        {
          if (selectedIndex == 0)
          {
            f2 = leftPages.get(0).frames.get(0).width;
            f1 = leftPages.get(0).frames.get(0).height;
          }
          else
          {
            f2 = rightPages.get(2 * (selectedIndex - 1)).frames.get(0).width;
            f1 = rightPages.get(2 * (selectedIndex - 1)).frames.get(0).height;
          }
        }
        else
        {
          if (selectedIndex == 0)
          {
            f2 = rightPages.get(0).frames.get(0).width;
            f1 = rightPages.get(0).frames.get(0).height;
          }
          else
          {
            f2 = rightPages.get(2 * selectedIndex).frames.get(0).width;
            f1 = rightPages.get(2 * selectedIndex).frames.get(0).height;
          }
        }
        localObject2.computeCropRect(f2, f1);
      }
      catch (Exception localException)
      {
        // An index error is only logged; the photo is still stored, with its crop not refitted.
        localException.printStackTrace();
      }
    }

    this.selectedPhotos.set(selectedIndex, localObject2);
    this.adapter.notifyDataSetChanged();
  }

  @Override
  public void onBackPressed()
  {
    if (this.fromCart)
    {
      Intent localIntent = new Intent(this, CartActivity.class);
      startActivity(localIntent);
      finish();
      overridePendingTransition(0, 0);
      return;
    }
    Dialog localConfirmDialog = new ConfirmDialog(this, "편집을 취소하고 이전 페이지로\n이동하시겠습니까?");
    localConfirmDialog.show();
    localConfirmDialog.setOnDismissListener(new ThemeReturnDismissListener(this));
  }

  @Override
  public void onClick(View paramView)
  {
    // The edit and preview cases end in break only when selectedPhoto is null, and that leads to
    // the toast after the switch. Every other case returns.
    switch (paramView.getId())
    {
    case R.id.btnBack:
      onBackPressed();
      return;
    case R.id.btnBottomEdit:
      if (this.selectedPhoto != null)
      {
        Intent localIntent1 = new Intent(this, PhotoEditActivity.class);
        localIntent1.putExtra("key_param1", this.selectedPhoto);
        startActivityForResult(localIntent1, 10);
        return;
      }
      break;
    case R.id.btnBottomNext:
    case R.id.btnNext:
      saveCart();
      return;
    case R.id.btnBottomPreview:
      if (this.selectedPhoto != null)
      {
        // Clears the shared bookmark list before opening the picker for one image. The minimum
        // width and height come from AppUtils applied to sizeType with 100, and the result comes
        // back as request 11.
        BookmarkStore.bookmarks.clear();
        Intent localIntent2 = new Intent(this, SelectMainActivity.class);
        localIntent2.putExtra("IMG_COUNT", 1);
        int i = AppUtils.scaleWidth(this.sizeType, 100);
        localIntent2.putExtra("MIN_WIDTH", i);
        int j = AppUtils.scaleHeight(this.sizeType, 100);
        localIntent2.putExtra("MIN_HEIGHT", j);
        localIntent2.putExtra("CHANGE_PHOTO", true);
        startActivityForResult(localIntent2, 11);
        return;
      }
      break;
    case R.id.btnGoNextPage:
      // Both page buttons move by one and do nothing at the ends, so pageIndex stays within 0 to
      // pageCount - 1.
      if (this.pageIndex < -1 + this.pageCount)
      {
        this.pageIndex = (1 + this.pageIndex);
        showPage(this.pageIndex);
      }
      return;
    case R.id.btnGoPrevPage:
      if (this.pageIndex > 0)
      {
        this.pageIndex = (-1 + this.pageIndex);
        showPage(this.pageIndex);
      }
      return;
    default:
      return;
    }
    // Shown when the current page has no photo to edit or change.
    Toast.makeText(this, "케이스에 편집할 사진이 없는 상품입니다", Toast.LENGTH_LONG).show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cydavo_photo_settng);
    this.fromCart = getIntent().getBooleanExtra("From_Cart", false);
    this.cartIdx = getIntent().getLongExtra("key_param1", 0L);
    this.coverType = getIntent().getStringExtra("SEL_COVER");
    this.sizeType = getIntent().getStringExtra("SEL_SIZE");
    this.config = ((PackInfo)getIntent().getSerializableExtra("SEL_CONFIG"));
    this.theme = ((ReaderSettings)getIntent().getSerializableExtra("SEL_THEME"));
    ((TextView)findViewById(R.id.txtDetailTitle)).setText("포토팩 편집");
    findViewById(R.id.btnBack).setOnClickListener(this);
    findViewById(R.id.btnNext).setOnClickListener(this);
    ImageView localImageView = findViewById(R.id.ivPhoto);
    this.imageFrame = ((RelativeLayout)findViewById(R.id.reImageFrame));
    this.productNameView = ((TextView)findViewById(R.id.tvProductName));
    this.rightPageTitleView = ((TextView)findViewById(R.id.txtRightPageTitle));

    findViewById(R.id.btnBottomPreview).setOnClickListener(this);
    findViewById(R.id.btnBottomEdit).setOnClickListener(this);
    findViewById(R.id.btnBottomNext).setOnClickListener(this);
    findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
    findViewById(R.id.btnGoNextPage).setOnClickListener(this);
    photoGallery = ((OneFlingGallery)findViewById(R.id.gallery));
    photoGallery.setAlwaysDrawnWithCacheEnabled(true);
    // Gallery selection changes go through PhotoSettingItemListener, which receives this activity.
    photoGallery.setOnItemSelectedListener(new PhotoSettingItemListener(this));

    new LoadTask().execute(new Void[0]);
  }

  @Override
  public void onTrimMemory(int level)
  {
    // The cart is auto-saved when the UI is hidden, unless the
    // edit_auto_save_check preference is turned off. It defaults to on.
    if ((level == TRIM_MEMORY_UI_HIDDEN) && (Boolean.valueOf(getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true)).booleanValue()))
      saveCart();
  }

  public final void saveCart()
  {
    new SaveCartTask(null).execute(new Void[0]);
  }

  private static boolean isInsideFolder(String base, String target) throws IOException
  {
    String basePath = new File(base).getCanonicalPath();
    String targetPath = new File(target).getCanonicalPath();
    return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
  }

  public final void showPage(int paramInt)
  {
    Gallery localGallery = this.photoGallery;
    if (localGallery != null)
    {
      this.pageIndex = paramInt;
      localGallery.setSelection(paramInt);
      // On page 0, a set cover tag with the cover not enabled means the page shows the case front
      // without a photo. In every other case page 0 edits photo 0.
      if (paramInt == 0)
      {
        SkinItem localCover = this.config.cover;
        if (localCover.enabled)
        {
          this.rightPageTitleView.setText("케이스 앞면");
          this.selectedPhoto = this.selectedPhotos.get(0);
          this.selectedIndex = 0;
        }
        else if (localCover.tag.equals(""))
        {
          this.rightPageTitleView.setText("카드-1");
          this.selectedPhoto = this.selectedPhotos.get(0);
          this.selectedIndex = 0;
        }
        else
        {
          this.rightPageTitleView.setText("케이스 앞면");
          this.selectedPhoto = null;
          this.selectedIndex = -1;
        }
      }
      else if (paramInt != 1)
      {
        TextView localTextView;
        StringBuilder localBuilder;
        ArrayList<PhotoInfo> localList;
        // From page 2 on, the photo index is the page minus the number of photo-less pages before
        // it. Example: thumbnail tag set and cover not enabled, page 4 is titled card 3 and edits
        // photo 2.
        if (!this.config.thumbnail.tag.equals(""))
        {
          if (!this.config.cover.enabled)
          {
            this.rightPageTitleView.setText(android.support.v4.media.TextAndTotals.newBuilder("카드-").append(paramInt - 1).toString());
            localList = this.selectedPhotos;
            // paramInt is lowered only after the title is built, then used below as the list
            // index.
            paramInt -= 2;
          }
          else
          {
            localTextView = this.rightPageTitleView;
            localBuilder = android.support.v4.media.TextAndTotals.newBuilder("카드-");
            // Lowered before the title is built, so the title number and the photo index are both
            // page minus one.
            paramInt--;
            localBuilder.append(paramInt);
            localTextView.setText(localBuilder.toString());
            localList = this.selectedPhotos;
          }
        }
        else
        {
          SkinItem localCover = this.config.cover;
          if (!localCover.enabled)
          {
            if (!localCover.tag.equals(""))
            {
              this.rightPageTitleView.setText("카드-" + paramInt);
              localList = this.selectedPhotos;
              paramInt--;
            }
            else
            {
              localTextView = this.rightPageTitleView;
              localBuilder = android.support.v4.media.TextAndTotals.newBuilder("카드-");
              // With no cover and no thumbnail tag, every page has a photo, so page p edits photo
              // p and shows card p + 1.
              localBuilder.append(paramInt + 1);
              localTextView.setText(localBuilder.toString());
              localList = this.selectedPhotos;
            }
          }
          else
          {
            localTextView = this.rightPageTitleView;
            localBuilder = android.support.v4.media.TextAndTotals.newBuilder("카드-");
            localBuilder.append(paramInt);
            localTextView.setText(localBuilder.toString());
            localList = this.selectedPhotos;
          }
        }
        // Shared by all branches above; paramInt holds the photo index by now.
        this.selectedPhoto = localList.get(paramInt);
        this.selectedIndex = paramInt;
      }
      else if (this.config.thumbnail.tag.equals(""))
      {
        SkinItem localCover = this.config.cover;
        if (localCover.enabled)
        {
          this.rightPageTitleView.setText("카드-1");
          this.selectedPhoto = this.selectedPhotos.get(1);
          this.selectedIndex = 1;
        }
        else if (!localCover.tag.equals(""))
        {
          this.rightPageTitleView.setText("카드-1");
          this.selectedPhoto = this.selectedPhotos.get(0);
          this.selectedIndex = 0;
        }
        else
        {
          this.rightPageTitleView.setText("카드-2");
          this.selectedPhoto = this.selectedPhotos.get(1);
          this.selectedIndex = 1;
        }
      }
      else
      {
        this.rightPageTitleView.setText("케이스 뒤면");
        this.selectedPhoto = null;
        this.selectedIndex = -1;
      }
      // Redraws the pages so the gallery shows the current photo list.
      this.adapter.notifyDataSetChanged();
    }
  }

  public class PriceInfoTask extends AsyncTask<Void, Void, Void>
  {
    public LoadingDialog progressDialog;
    /**
     * Stays empty when the request throws, which onPostExecute treats as nothing to show.
     */
    public String response = "";

    public PriceInfoTask(TaskArgs paramMarker)
    {
    }

    @Override
    public Void doInBackground(Void[] paramVarArgs)
    {
      AppUtils.getServerUrl(CydaVoPhotoSettingActivity.this);
      String str5 = "https://photoapp.example//api/preview.class.asp?mode=cydavo_information&book_type=UT&book_size="
          + CydaVoPhotoSettingActivity.this.theme.encoding + "&book_cover=" + CydaVoPhotoSettingActivity.this.theme.lastBookPath
          + "&book_content=" + CydaVoPhotoSettingActivity.this.theme.language;
      // The query uses book_type UZ when theme.volume is 1 and UT otherwise. The size, cover and
      // content parameters come from theme encoding, lastBookPath and language.
      if (CydaVoPhotoSettingActivity.this.theme.volume == 1)
      {
        AppUtils.getServerUrl(CydaVoPhotoSettingActivity.this);
        str5 = "https://photoapp.example//api/preview.class.asp?mode=cydavo_information&book_type=UZ&book_size="
            + CydaVoPhotoSettingActivity.this.theme.encoding + "&book_cover="
            + CydaVoPhotoSettingActivity.this.theme.lastBookPath + "&book_content="
            + CydaVoPhotoSettingActivity.this.theme.language;
      }
      try
      {
        response = AppUtils.getEucKrPage(CydaVoPhotoSettingActivity.this, str5);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
      return null;
    }

    @Override
    public void onPostExecute(Void paramVoid)
    {
      String str4 = "";
      // Only a non-empty response is parsed; a JSON error is logged, and the dialog is closed at
      // the end as well.
      if (!response.equals(""))
      {
        try
        {
          JSONObject localJSONObject = new JSONObject(response);
          if (localJSONObject.getString("result").equals("success"))
          {
            // Removes "cm" and splits book_size on "x". Example: "10x10cm" gives two equal parts
            // and the square label, "10x15cm" gives the polaroid label, and a value without "x"
            // gives no label. The discounted price follows in red through Html.fromHtml.
            String[] arrayOfString = localJSONObject.getString("book_size").replaceAll("cm", "").split("x");
            String str5 = (arrayOfString.length > 1
                ? arrayOfString[0].equals(arrayOfString[1]) ? "스퀘어 / " : "폴라로이드 / "
                : str4) + "<font color='#ff0000'>" + localJSONObject.getString("product_discount_price") + "</font>";
            productNameView.setText(Html.fromHtml(str5));
            progressDialog.dismiss();
            return;
          }
          // Any result other than success shows a toast and closes the screen.
          Toast.makeText(CydaVoPhotoSettingActivity.this, "포토팩 상품정보가 등록되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
          progressDialog.dismiss();
          CydaVoPhotoSettingActivity.this.finish();
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
      // a failed request leaves the response empty: the dialog closes then too
      progressDialog.dismiss();
    }

    @Override
    public void onPreExecute()
    {
      // Created here, so both exits of onPostExecute can close it.
      this.progressDialog = new LoadingDialog(CydaVoPhotoSettingActivity.this);
      this.progressDialog.show();
    }
  }

}
