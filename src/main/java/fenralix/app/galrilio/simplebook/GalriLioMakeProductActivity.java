/*
 * Prepares a photo book product for editing. A background task downloads the files the book needs,
 * builds its page layouts and runs face detection on the photos placed in them. It then opens the
 * edit screen, or the design update screen when a cart-started book is missing files. Progress
 * flows from doInBackground through publishProgress into onProgressUpdate, which sets a target
 * percentage that a 10 ms tick animates towards and copies into the activity's progress field. A
 * self-reposting check, networkCheck, compares that field and progressType with the values it
 * saved one delay earlier; if neither moved, it stops itself and asks whether to retry.
 */
package fenralix.app.galrilio.simplebook;

import gif.GifLoader;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;

import bundle.BundleUtils;
import common.LayoutInfo;
import util.PathUtil;

import app.network.StringUtils;

import java.io.File;
import java.util.ArrayList;

import app.model.BookmarkStore;
import app.model.Bounds;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookElement;
import fenralix.app.galrilio.DesignCatalog;
import fenralix.app.olddicabook.GalriLioEditActivity;
import fenralix.app.galrilio.ItemList;
import fenralix.app.galrilio.PageLayout;
import fenralix.app.widgets.LoadingView;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LabeledConfirmDialog;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookInfo;
import app.galrilio.ui.PageImage;
import app.galrilio.ui.PageSpread;

import app.catalog2.CatalogConfig;
import ui.CloseClickListener;
import fenralix.app.galrilio.GalriLioXmlLoader;

import vision.Face;
import vision.FaceDetector;

import vision.Frame;

/**
 * The load task, the network check, the back-press handler and the dialog handlers all share
 * loadTask, keepRunning and handler. Every place that starts a task also resets lastProgress and
 * lastProgressType to -1 and runs networkCheck at once.
 */
public class GalriLioMakeProductActivity extends FenralixBaseActivity {
   public static final int defaultValue = 0;
   public LayoutInfo layout;
   public Book galriLio;
   public TextView updateNameText;
   public LoadingView loadingView;
   public GifImageView downloadGifImage;
   public ImageView closeImage;
   /**
    * True when the screen was opened from the cart. This skips the SNS download phase and enables
    * the missing-file check that can route to the design update screen.
    */
   public boolean fromCart = false;
   public GalriLioMakeProductActivity.ProductLoadTask loadTask;
   public ArrayList<BookElement> coverRanges;
   public ArrayList<BookInfo> categories = new ArrayList<>();
   public ArrayList<ArrayList<BookData>> designByCategory = new ArrayList<>();
   /**
    * Download sources and their target paths, paired by index. Both lists stay empty when the
    * screen comes from the cart, because onCreate only reads them from the intent otherwise.
    */
   public ArrayList<String> urlList = new ArrayList<>();
   public ArrayList<String> filePathList = new ArrayList<>();
   public FaceDetector faceDetector;
   /**
    * Set by doInBackground when a cart-started book lacks a background, layout or shadow file.
    * onPostExecute then opens the update screen instead of the editor.
    */
   public boolean needUpdate = false;
   public Handler handler;
   /**
    * Displayed percentage, copied from the task by its progressHandler. Because it only moves as
    * the 10 ms tick animates, a stalled download leaves it unchanged between checks.
    */
   public int progress;
   /**
    * Snapshots taken by networkCheck at its previous run. The value -1 never matches a real
    * progress or type, so the first check after a restart cannot raise the dialog.
    */
   public int lastProgress;
   /**
    * Phase code from the first publishProgress value: 0 for SNS downloads, 1 for backgrounds, 2
    * for deco files, 3 for overlay icons and 4 for face detection.
    */
   public int progressType;
   public int lastProgressType;
   /**
    * Controls whether networkCheck reposts itself from its finally block. Clearing it, together
    * with removeCallbacks, stops the check loop.
    */
   public Boolean keepRunning = false;
   /**
    * Delay in milliseconds between checks, so the retry dialog can appear at the earliest 50
    * seconds after progress stops moving.
    */
   public int retryDelay = 50000;
   // Offers a retry when neither the progress type nor the progress changed since the previous check.
   public Runnable networkCheck = new Runnable() {
      @Override
      public void run() {
         try {
            // Both the phase and the displayed percentage must be unchanged since the last run to
            // count as stalled. For example, a download stuck at 37 during phase 2 matches on
            // both.
            if (lastProgressType == progressType && progress == lastProgress) {
               LabeledConfirmDialog dialog = new LabeledConfirmDialog(GalriLioMakeProductActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
               dialog.show();
               // Clearing keepRunning here keeps the finally block below from rescheduling while
               // the dialog is open. The check only resumes if the user confirms.
               handler.removeCallbacks(networkCheck);
               keepRunning = false;
               dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dialogInterface) {
                     if (dialog.confirmed) {
                        runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                              // A running task is cancelled before a fresh one starts, so two
                              // tasks do not write to the same lists and progress fields.
                              if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                                 loadTask.cancel(true);
                              }

                              loadTask = new GalriLioMakeProductActivity.ProductLoadTask(null);
                              // The retry runs on the thread pool executor rather than the serial
                              // executor used in onCreate, so it is not queued behind the
                              // cancelled task.
                              loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                              lastProgressType = -1;
                              lastProgress = -1;
                              keepRunning = true;
                              // This immediate run sees lastProgressType as -1, so it only records
                              // the current values and schedules the next check one delay later.
                              networkCheck.run();
                           }
                        });
                     } else if (fromCart) {
                        Intent intent = new Intent(GalriLioMakeProductActivity.this, CartActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                     } else {
                        Intent intent = new Intent(GalriLioMakeProductActivity.this, GalriLioDesignSelectActivity.class);
                        intent.putExtra("Product", galriLio.version);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(0, 0);
                        loadTask.cancel(true);
                        BookmarkStore.bookmarks.clear();
                     }

                  }
               });
            }

            // The snapshot is saved on every run, whether or not the dialog appeared, and becomes
            // the baseline for the next comparison.
            lastProgressType = progressType;
            lastProgress = progress;
         } finally {
            // The finally block reschedules even if the comparison or dialog setup throws, as long
            // as keepRunning is still true.
            if (keepRunning) {
               handler.postDelayed(networkCheck, (long)retryDelay);
            }

         }

      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      this.setContentView(R.layout.new_design_make_newcalendar);
      // The book is expected in the "GalriLio" extra. Its version, bookData and pageSpreads are
      // read later by the task, so a missing extra fails there.
      this.galriLio = (Book)this.getIntent().getSerializableExtra("GalriLio");
      this.fromCart = this.getIntent().getBooleanExtra("fromcart", false);
      // Layout and the URL and file path lists are only taken from the intent for a non-cart
      // start. A cart start keeps the empty lists created with the fields.
      if (!this.fromCart) {
         this.layout = (LayoutInfo)this.getIntent().getSerializableExtra("Layout");
         this.urlList = (ArrayList)this.getIntent().getSerializableExtra("Url_List");
         this.filePathList = (ArrayList)this.getIntent().getSerializableExtra("File_Path");
      }

      this.updateNameText = this.findViewById(R.id.txtUpdateName);
      this.loadingView = this.findViewById(R.id.loadingView);
      this.downloadGifImage = this.findViewById(R.id.gifDownloadImage);
      this.closeImage = this.findViewById(R.id.imClose);
      GifLoader.load(this.downloadGifImage, this, "gif/upload_icon.gif");
      this.closeImage.setOnClickListener(new CloseClickListener(this));
      // The detector is built once here and reused by doInBackground for every page image. It must
      // exist before the task reaches the image phase.
      FaceDetector.Builder builder = new FaceDetector.Builder(this);
      builder.trackingEnabled = false;
      builder.setLandmarkMode(1);
      builder.setClassificationMode(1);
      this.faceDetector = builder.build();
      // Created on the UI thread so that the task's two Handlers bind to the main looper and touch
      // views safely.
      this.loadTask = new GalriLioMakeProductActivity.ProductLoadTask(null);
      this.loadTask.execute(new Void[0]);
      this.lastProgressType = -1;
      this.lastProgress = -1;
      this.keepRunning = true;
      // The handler must be assigned before networkCheck.run, because that run's finally block
      // posts to it.
      this.handler = new Handler();
      this.keepRunning = true;
      this.networkCheck.run();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Removing pending callbacks and clearing keepRunning together stops the check loop.
      // Cancelling the task ends the tick loop through its isCancelled test.
      this.handler.removeCallbacks(this.networkCheck);
      this.keepRunning = false;
      this.loadTask.cancel(true);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Request code 0 is the design update screen started from onPostExecute; RESULT_OK
      // reloads with needUpdate cleared, and any other result closes this screen.
      if (requestCode == 0) {
         if (resultCode == RESULT_OK) {
            this.needUpdate = false;
            this.loadTask = new GalriLioMakeProductActivity.ProductLoadTask(null);
            this.loadTask.execute(new Void[0]);
            this.lastProgressType = -1;
            this.lastProgress = -1;
            this.keepRunning = true;
            this.networkCheck.run();
         } else {
            this.finish();
            this.overridePendingTransition(0, 0);
         }
      }

   }

   @Override
   public void onBackPressed() {
      // The dialog offers to cancel product making and return to design selection. Nothing happens
      // if it is dismissed without confirming.
      LabeledConfirmDialog dialog = new LabeledConfirmDialog(this, "상품만들기를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
      dialog.show();
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dialogInterface) {
            if (((LabeledConfirmDialog)dialogInterface).confirmed) {
               Intent intent = new Intent(GalriLioMakeProductActivity.this, GalriLioDesignSelectActivity.class);
               intent.putExtra("Product", galriLio.version);
               startActivity(intent);
               finish();
               overridePendingTransition(0, 0);
               loadTask.cancel(true);
               // The shared bookmark store is cleared only on this path and on a declined retry,
               // not when the task finishes normally.
               BookmarkStore.bookmarks.clear();
            }

         }
      });
   }

   /**
    * Runs the loading phases off the UI thread. It publishes progress as a triple of phase code,
    * items processed and phase total, which onProgressUpdate turns into a percentage.
    */
   public class ProductLoadTask extends AsyncTask<Void, Integer, Void> {
      public int total = 0;
      public int processed = 0;
      public int progress = 0;
      public int targetProgress = 0;
      /**
       * progressHandler pushes the task's displayed progress to the view and to the activity
       * field. tickHandler drives the stepwise animation towards targetProgress.
       */
      public final Handler progressHandler;
      public final Handler tickHandler;

      public ProductLoadTask(BundleUtils unused) {
         this.progressHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
               // Message 0 is the only one handled. It is sent by each tick step and each progress
               // update.
               if (msg.what == 0) {
                  loadingView.setProgress(progress);
                  GalriLioMakeProductActivity.this.progress = progress;
               }

               return true;
            }
         });
         // Moves the displayed progress one step at a time towards the target progress.
         this.tickHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
               // Displayed progress rises by one per 10 ms tick until it reaches targetProgress,
               // for example 0 to 50 in about 0.5 s. The tick message reposts itself until the task
               // is cancelled or finished.
               if (progress < targetProgress) {
                  ++progress;
                  progressHandler.sendEmptyMessage(0);
               }

               if (!isCancelled() && getStatus() != AsyncTask.Status.FINISHED) {
                  tickHandler.sendEmptyMessageDelayed(0, 10L);
               }
               return true;
            }
         });
      }

      @Override
      public void onPreExecute() {
         // Setting the maximum to 100 makes the loading view work directly in percent, matching
         // the values computed in onProgressUpdate.
         loadingView.setMaxAndProgress(100, 0);
      }

      @Override
      public Void doInBackground(Void... params) {
         // Starts the self-reposting tick loop. Posting from this worker thread is allowed because
         // the handler already belongs to the main looper.
         this.tickHandler.sendEmptyMessageDelayed(0, 3L);
         int i;
         int j;
         if (!fromCart) {
            if (GalriLioMakeProductActivity.this.urlList.size() > 0) {
               // The loop count comes from filePathList while the URLs come from urlList by the
               // same index. Each step publishes before downloading, so 1/3 shows while the first
               // file is fetched.
               this.total = GalriLioMakeProductActivity.this.filePathList.size();
               this.progress = 0;
               this.processed = 0;

               for(i = 0; i < this.total; ++i) {
                  Integer[] values = new Integer[]{0, ++this.processed, this.total};
                  this.publishProgress(values);
                  if (this.isCancelled()) {
                     return null;
                  }

                  AppUtils.downloadToFile(GalriLioMakeProductActivity.this.urlList.get(i), GalriLioMakeProductActivity.this.filePathList.get(i));
               }
            }
         }

         // Design lists are built from the catalog for the book's version in every case, including
         // a cart start.
         CatalogConfig config = new CatalogConfig(GalriLioMakeProductActivity.this, GalriLioMakeProductActivity.this.galriLio.version);
         GalriLioMakeProductActivity.this.coverRanges = config.coverRanges;
         GalriLioMakeProductActivity.this.categories = config.categories;
         GalriLioMakeProductActivity.this.designByCategory.clear();
         i = 0;

         // Builds one list per category, in category order, so designByCategory.get(i) always
         // belongs to categories.get(i).
         for(int m = GalriLioMakeProductActivity.this.categories.size(); i < m; ++i) {
            ArrayList<BookData> books = new ArrayList<>();

            for (BookData data : config.matchingBooks) {
               // A design joins a category when its fontColorName equals the category id and its
               // front image name contains the paper size name for the version.
               if (GalriLioMakeProductActivity.this.categories.get(i).id.equals(data.fontColorName)) {
                  j = GalriLioMakeProductActivity.this.galriLio.version;
                  // Versions 2, 4, 8, 10, 12, 22 and 23 match on getPaperSizeName2. All other
                  // versions match on paperSizeCode.
                  if (j == 2 || j == 4 || j == 8 || j == 10 || j == 12 || j == 23 || j == 22) {
                     if (data.frontImage.contains(PageRenderer.getPaperSizeName2(j))) {
                        books.add(data);
                     }
                  } else if (data.frontImage.contains(PageRenderer.paperSizeCode(j))) {
                     books.add(data);
                  }
               }
            }

            GalriLioMakeProductActivity.this.designByCategory.add(books);
         }

         if (GalriLioMakeProductActivity.this.fromCart) {
            // Picks the first design whose fontStyle equals the saved style name. It also takes
            // the catalog from leatherCover and the thumbnail of the group whose name matches.
            for (BookData data : config.matchingBooks) {
               if (GalriLioMakeProductActivity.this.galriLio.styleName.equals(data.fontStyle)) {
                  GalriLioMakeProductActivity.this.galriLio.bookData = data;
                  GalriLioMakeProductActivity.this.galriLio.catalog = config.leatherCover;

                  for (DesignCatalog.DesignGroup group : GalriLioMakeProductActivity.this.galriLio.catalog.groups) {
                     if (GalriLioMakeProductActivity.this.galriLio.groupName.equals(group.groupName)) {
                        GalriLioMakeProductActivity.this.galriLio.thumbnailName = group.thumbnailName;
                        break;
                     }
                  }
                  break;
               }
            }

            // With a template name set, the cover is the first design whose fontStyle matches it.
            // Without one, the first pass defaults the cover to bookData and adopts its fontStyle
            // as the template name, and later passes match by that name.
            for (BookData data : config.matchingBooks) {
               if (GalriLioMakeProductActivity.this.galriLio.templateName != null && !GalriLioMakeProductActivity.this.galriLio.templateName.equals("")) {
                  if (GalriLioMakeProductActivity.this.galriLio.templateName.equals(data.fontStyle)) {
                     GalriLioMakeProductActivity.this.galriLio.coverData = data;
                     break;
                  }
               } else {
                  GalriLioMakeProductActivity.this.galriLio.coverData = GalriLioMakeProductActivity.this.galriLio.bookData;
                  GalriLioMakeProductActivity.this.galriLio.templateName = GalriLioMakeProductActivity.this.galriLio.bookData.fontStyle;
                  if (GalriLioMakeProductActivity.this.galriLio.templateName.equals(data.fontStyle)) {
                     GalriLioMakeProductActivity.this.galriLio.coverData = data;
                     break;
                  }
               }
            }

            String backgroundPath = StoragePaths.galrilioV2Background;
            String layoutPath = StoragePaths.galrilioV2Layout;
            String shadowPath = StoragePaths.galrilioV2Shadow;
            String previewPath = StoragePaths.galrilioV2Preview;

            // Stops at the first spread whose background or layout file is missing locally. One
            // missing file is enough to require an update.
            for (PageSpread pageSpread : GalriLioMakeProductActivity.this.galriLio.pageSpreads) {
               File backgroundFile = new File(PathUtil.concat(backgroundPath, pageSpread.backgroundFile));
               File layoutFile = new File(PathUtil.concat(layoutPath, pageSpread.layoutName));
               if (!backgroundFile.exists() || !layoutFile.exists()) {
                  GalriLioMakeProductActivity.this.needUpdate = true;
                  break;
               }
            }

            // Shadow file names come from the download list the XML loader returns for this
            // version. Each one must exist under the shadow path.
            ItemList shadowList = new GalriLioXmlLoader(GalriLioMakeProductActivity.this, GalriLioMakeProductActivity.this.galriLio.version, "11").downloadInfo;
            int size = shadowList.items.size();

            for(i = 0; i < size; ++i) {
               String shadowName = shadowList.items.get(i).label;
               if (!(new File(PathUtil.concat(shadowPath, shadowName))).exists()) {
                  GalriLioMakeProductActivity.this.needUpdate = true;
                  break;
               }
            }

            // Returning early skips all downloads. onPostExecute then sees needUpdate and opens
            // the update screen instead of the editor.
            if (GalriLioMakeProductActivity.this.needUpdate) {
               return null;
            }
         }

         AppUtils.getServerUrl(GalriLioMakeProductActivity.this);
         String decoPath = StoragePaths.galrilioV2Deco;
         PageRenderer.ensureDirectory(decoPath);
         // The extra one counts the text XML step published after the loop. For example, 4 cover
         // items give total 5: the loop ends at 4/5, or 80 percent, and the XML step reaches 5/5.
         this.total = GalriLioMakeProductActivity.this.galriLio.bookData.coverItems.size() + 1;
         this.progress = 0;
         this.processed = 0;

         String name;
         File file;
         for(i = 0; i < GalriLioMakeProductActivity.this.galriLio.bookData.coverItems.size(); ++i) {
            name = GalriLioMakeProductActivity.this.galriLio.bookData.coverItems.get(i).attrKey;
            file = new File(PathUtil.concat(decoPath, name));
            // Empty names and files already on disk are skipped, but they still advance the
            // counter, so the total stays exact.
            if (!name.equals("") && !file.exists()) {
               DownloadAndMeasure.download(decoPath, name, PathUtil.concat("https://assets.example/download/simplebook_v2/deco/", name));
            }

            Integer[] values = new Integer[]{2, ++this.processed, this.total};
            this.publishProgress(values);
            if (this.isCancelled()) {
               return null;
            }
         }

         PageRenderer.ensureDirectory(StoragePaths.text);
         if (!(new File(StoragePaths.textXml)).exists()) {
            AppUtils.getServerUrl(GalriLioMakeProductActivity.this);
            AppUtils.downloadFile("https://assets.example//download/textbox/horizontal_11pt.xml", StoragePaths.textXml);
         }

         // This publish is the extra step reserved in total. It is sent whether or not the XML
         // needed downloading.
         this.publishProgress(new Integer[]{2, ++this.processed, this.total});
         // Page layouts are stored in the editor's static pages list, which the edit screen reads
         // after this task opens it.
         GalriLioEditActivity.pages = GalriLioMakeProductActivity.this.galriLio.createPageViews(GalriLioMakeProductActivity.this, !GalriLioMakeProductActivity.this.fromCart);
         CatalogConfig config2 = new CatalogConfig(GalriLioMakeProductActivity.this, GalriLioMakeProductActivity.this.galriLio.version);
         GalriLioMakeProductActivity.this.galriLio.pageItems = config2.coverCrops;
         AppUtils.getServerUrl(GalriLioMakeProductActivity.this);
         String backgroundPath = StoragePaths.galrilioV2Background;
         String layoutPath = StoragePaths.galrilioV2Layout;
         PageRenderer.ensureDirectory(backgroundPath);
         PageRenderer.ensureDirectory(layoutPath);
         this.progress = 0;
         this.processed = 0;
         // Total counts one background per page plus every icon frame, frame icon, overlay icon
         // and image. For example, two pages each with one icon frame, one overlay and two images
         // give 2 + 2 + 2 + 4 = 10.
         this.total = GalriLioEditActivity.pages.size();

         for(i = 0; i < GalriLioEditActivity.pages.size(); ++i) {
            PageLayout pageLayout = GalriLioEditActivity.pages.get(i);
            this.total += pageLayout.iconFrames.size();
            this.total += pageLayout.frameIcons.size();
            this.total += pageLayout.overlayIcons.size();
            this.total += pageLayout.images.size();
         }

         for(i = 0; i < GalriLioEditActivity.pages.size(); ++i) {
            PageLayout pageLayout = GalriLioEditActivity.pages.get(i);
            name = pageLayout.getBackgroundFile();
            file = new File(PathUtil.concat(backgroundPath, name));
            if (!file.exists()) {
               DownloadAndMeasure.download(backgroundPath, name, PathUtil.concat("https://assets.example/download/simplebook_v2/background/", name));
            }

            // Cancellation during the background step breaks out of the page loop, while the inner
            // loops return. Both paths end the task with a null result.
            this.publishProgress(new Integer[]{1, ++this.processed, this.total});
            if (this.isCancelled()) {
               break;
            }

            for(j = 0; j < pageLayout.iconFrames.size(); ++j) {
               String icon = pageLayout.iconFrames.get(j).iconFile;
               if (!(new File(PathUtil.concat(decoPath, icon))).exists()) {
                  DownloadAndMeasure.download(decoPath, icon, PathUtil.concat("https://assets.example/download/simplebook_v2/deco/", icon));
               }

               this.publishProgress(new Integer[]{2, ++this.processed, this.total});
               if (this.isCancelled()) {
                  return null;
               }
            }

            for(j = 0; j < pageLayout.frameIcons.size(); ++j) {
               String icon = pageLayout.frameIcons.get(j).iconFile;
               if (!(new File(PathUtil.concat(decoPath, icon))).exists()) {
                  DownloadAndMeasure.download(decoPath, icon, PathUtil.concat("https://assets.example/download/simplebook_v2/deco/", icon));
               }

               this.publishProgress(new Integer[]{2, ++this.processed, this.total});
               if (this.isCancelled()) {
                  return null;
               }
            }

            for(j = 0; j < pageLayout.overlayIcons.size(); ++j) {
               String icon = pageLayout.overlayIcons.get(j).iconFile;
               if (!(new File(PathUtil.concat(decoPath, icon))).exists()) {
                  DownloadAndMeasure.download(decoPath, icon, PathUtil.concat("https://assets.example/download/simplebook_v2/deco/", icon));
               }

               this.publishProgress(new Integer[]{3, ++this.processed, this.total});
               if (this.isCancelled()) {
                  return null;
               }
            }

            // Every image slot advances the counter exactly once, including null slots and slots
            // without a name, to match the count added to total.
            for(j = 0; j < pageLayout.images.size(); ++j) {
               PageImage pageImage = pageLayout.images.get(j);
               if (pageImage == null) {
                  this.publishProgress(new Integer[]{4, ++this.processed, this.total});
               } else if (pageImage.name == null) {
                  this.publishProgress(new Integer[]{4, ++this.processed, this.total});
               } else if (pageImage.name.isEmpty()) {
                  this.publishProgress(new Integer[]{4, ++this.processed, this.total});
               } else {
                  // The image is decoded with 256 and its type2 value, and detection runs on that
                  // small bitmap instead of the full photo.
                  Bitmap bitmap = AppUtils.loadBitmapRotated(pageImage.name, 256, pageImage.type2);
                  Frame frame = new Frame(null);
                  int width = bitmap.getWidth();
                  int height = bitmap.getHeight();
                  frame.bitmap = bitmap;
                  Frame.Metadata dimensions = frame.metadata;
                  dimensions.width = width;
                  dimensions.height = height;
                  SparseArray<Face> faces = GalriLioMakeProductActivity.this.faceDetector.detect(frame);
                  int frameWidth;
                  int frameHeight;
                  // type2 is treated as a rotation in degrees. At 0 or 180 the stored size is used
                  // as is; otherwise width and height swap. For example, at 90 with 3000x4000
                  // stored, the frame becomes 4000 wide and 3000 high.
                  if (pageImage.type2 % 180 == 0) {
                     frameWidth = pageImage.imageWidth;
                     frameHeight = pageImage.imageHeight;
                  } else {
                     frameWidth = pageImage.imageHeight;
                     frameHeight = pageImage.imageWidth;
                  }

                  // Scales detected positions from the decoded bitmap to the frame size.
                  float ratio = (float)frameWidth / (float)bitmap.getWidth();
                  // The filter is only touched when at least one face is found. Its left and top
                  // start at the full frame size, and the face bounds are appended to its items.
                  if (faces.size() > 0) {
                     pageImage.filter.left = frameWidth;
                     pageImage.filter.top = frameHeight;

                     for(int k = 0; k < faces.size(); ++k) {
                        Face face = faces.valueAt(k);
                        // For example, with frameWidth 4000 and a bitmap 200 wide, the ratio is
                        // 20. A face at (10, -2) sized 30x40 becomes (200, 0) sized 600x800.
                        float x = face.getPosition().x * ratio;
                        float y = face.getPosition().y * ratio;
                        // Only the position is clamped at zero. The width and height are scaled
                        // but not trimmed to the frame.
                        if (x < 0.0F) {
                           x = 0.0F;
                        }

                        if (y < 0.0F) {
                           y = 0.0F;
                        }

                        pageImage.filter.items.add(new Bounds(x, y, face.width * ratio, face.height * ratio));
                     }

                     // The same modified object is written back into the list at the same index.
                     pageLayout.images.set(j, pageImage);
                  }

                  this.publishProgress(new Integer[]{4, ++this.processed, this.total});
               }
            }
         }

         return null;
      }

      @Override
      public void onProgressUpdate(Integer... values) {
         // Phase 0 shows the SNS download caption. Every other phase shows the product-making
         // caption with the processed and total counts.
         String name = values[0] != 0 ? "회원님만의 상품을 만들고 있습니다." : "SNS이미지를 다운받고 있습니다.";
         // Integer percentage of the phase. For example, 3 of 8 gives 300 / 8 = 37. The tick loop
         // then animates the bar up to it.
         this.targetProgress = values[1] * 100 / values[2];
         com.google.firebase.ProgressCaption.showWithTotal(StringUtils.newBuilder(name, " ").append(values[1]).append("/"), values[2], GalriLioMakeProductActivity.this.updateNameText);
         this.progressHandler.sendEmptyMessage(0);
         // Recording the phase lets networkCheck treat a change of phase as progress even when the
         // percentage is the same.
         progressType = values[0];
      }

      @Override
      public void onPostExecute(Void result) {
         // A cancelled task opens nothing. This covers back-press, retry and onDestroy, which all
         // cancel before or while another screen takes over.
         if (!this.isCancelled()) {
            // The check loop is stopped before the update screen opens. onActivityResult restarts
            // it along with a new task when the update returns RESULT_OK.
            if (GalriLioMakeProductActivity.this.needUpdate) {
               GalriLioMakeProductActivity.this.handler.removeCallbacks(GalriLioMakeProductActivity.this.networkCheck);
               GalriLioMakeProductActivity.this.keepRunning = false;
               Intent intent = new Intent(GalriLioMakeProductActivity.this, GalriLioDesignUpdateActivity.class);
               intent.putExtra("fromcart", true);
               intent.putExtra("GalriLio", GalriLioMakeProductActivity.this.galriLio);
               GalriLioMakeProductActivity.this.startActivityForResult(intent, 0);
            } else {
               // The bar is forced to 100 because the tick animation may still be below the last
               // target when the task ends.
               loadingView.setProgress(100);
               Intent intent = new Intent(GalriLioMakeProductActivity.this, GalriLioEditActivity.class);
               intent.putExtra("GalriLio", GalriLioMakeProductActivity.this.galriLio);
               intent.putExtra("fromcart", GalriLioMakeProductActivity.this.fromCart);
               intent.putExtra("CoverRange", GalriLioMakeProductActivity.this.coverRanges);
               intent.putExtra("Category", GalriLioMakeProductActivity.this.categories);
               intent.putExtra("DesignByCategory", GalriLioMakeProductActivity.this.designByCategory);
               // The layout extra is only passed for a non-cart start, the only case in which
               // onCreate read it from the intent.
               if (!GalriLioMakeProductActivity.this.fromCart) {
                  intent.putExtra("Layout", GalriLioMakeProductActivity.this.layout);
               }

               GalriLioMakeProductActivity.this.startActivity(intent);
               GalriLioMakeProductActivity.this.finish();
               GalriLioMakeProductActivity.this.overridePendingTransition(0, 0);
            }
         }

      }
   }
}
