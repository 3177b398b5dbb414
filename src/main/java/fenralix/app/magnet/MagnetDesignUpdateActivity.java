/*
 * Shows a transparent progress screen that brings a magnet product's design files up to date
 * before editing goes on. onCreate reads the StickerProject and the size and DPI extras, starts a
 * DesignUpdateTask and starts pollRunnable. The task downloads a layout index and the layout,
 * cover, icon and product files that it and the project list, and reports progress that
 * onProgressUpdate writes into phase and step. pollRunnable compares those two fields with its own
 * snapshot every pollDelay milliseconds; when they have not moved, it offers to restart the task
 * or leave. When the task succeeds it hands the static sticker to the next screen, while a back
 * press or a declined retry returns to design selection and clears BookmarkStore.bookmarks.
 */
package fenralix.app.magnet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.FileDownloader;
import androidx.lifecycle.FileHelper;

import app.design.BackPressListener;
import gif.GifLoader;
import common.LayoutInfo;
import util.PathUtil;
import app.model.BookmarkStore;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.sticker2.DownloadListLoader;
import app.upload.LabeledConfirmDialog;
import calc.MathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.droidsonroids.gif.GifImageView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.ItemList;
import fenralix.app.sticker.StickerDesignSelectActivity;
import fenralix.app.sticker.StickerProject;
import fenralix.app.sticker.StickerSelectImageActivity;
import fenralix.app.widgets.LoadingView;

public class MagnetDesignUpdateActivity extends FenralixBaseActivity {
   /**
    * Current background update; a new instance replaces it when the user accepts a retry, so
    * handlers must reread the field rather than keep an old reference.
    */
   public MagnetDesignUpdateActivity.DesignUpdateTask updateTask;
   public TextView updateLabel;
   public LoadingView loadingView;
   public SharedPreferences prefs;
   /**
    * Static so that the dismiss listeners and the task can reach it; the same object is later
    * given to the next activity, so changes made here, such as clearing editStates, are seen
    * there.
    */
   public static StickerProject sticker;
   /**
    * Written only by onProgressUpdate on the UI thread and read by pollRunnable; lastPhase and
    * lastStep hold the values seen at the previous poll, and -1 means no poll has run yet.
    */
   public int phase;
   public String bookSize = "";
   public int lastPhase;
   public int step;
   public int lastStep;
   /**
    * Read from the DPI extra with a default of 0, and passed on unchanged to
    * StickerSelectImageActivity.
    */
   public int dpi = 0;
   public Handler handler;
   /**
    * Stall window in milliseconds: 50000 means 50 seconds with no new progress step brings up the
    * retry prompt.
    */
   public int pollDelay = 50000;
   /**
    * Controls rescheduling in pollRunnable's finally block; setting it false ends the poll chain
    * after the current pass.
    */
   public Boolean running = Boolean.valueOf(false);

   /**
    * Resolves both paths canonically and accepts the name only if it lands in the folder or below
    * it. Example: folder /d/x with name a.xml gives /d/x/a.xml and true, while ../y gives /d/y and
    * false.
    */
   private static boolean isInsideFolder(String folder, String name) {
      try {
         // A null or empty folder is resolved against the working directory, and a null name is
         // treated as empty.
         File base = new File(folder == null || folder.isEmpty() ? "." : folder);
         String basePath = base.getCanonicalPath();
         String targetPath = new File(base, name == null ? "" : name).getCanonicalPath();
         // The separator is added before the prefix test so that a sibling such as /d/xy does not
         // pass for folder /d/x; an empty name resolves to the folder itself and is accepted.
         return targetPath.equals(basePath) || targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
      } catch (IOException e) {
         // Paths that cannot be made canonical are treated as outside the folder.
         return false;
      }
   }

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      this.setContentView(R.layout.new_design_make_newcalendar);
      // This is the same preferences file the task later uses to store version numbers for each
      // design and each file.
      this.prefs = this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
      // The Sticker extra must be present and its photos list non-empty, because the back and
      // retry handlers read photos.get(0).
      sticker = (StickerProject)this.getIntent().getSerializableExtra("Sticker");
      this.bookSize = this.getIntent().getStringExtra("BOOKSIZE");
      this.dpi = this.getIntent().getIntExtra("DPI", 0);
      this.getIntent().getBooleanExtra("fromcart", false);
      this.updateLabel = this.findViewById(R.id.txtUpdateName);
      this.loadingView = this.findViewById(R.id.loadingView);
      GifLoader.load(this.findViewById(R.id.gifDownloadImage), this, "gif/upload_icon.gif");
      this.findViewById(R.id.imClose).setOnClickListener(new BackPressListener(this));
      // The constructor argument is not read. The first run uses execute(), while retries use the
      // thread pool executor.
      this.updateTask = new MagnetDesignUpdateActivity.DesignUpdateTask(null);
      this.updateTask.execute(new Void[0]);
      // Seeding -1 means the first poll can never match phase and step, which both start at 0, so
      // that pass only records a baseline.
      this.lastPhase = -1;
      this.lastStep = -1;
      this.running = Boolean.valueOf(true);
      this.handler = new Handler();
      this.running = Boolean.valueOf(true);
      // Called directly rather than posted: the first pass takes the baseline and, because running
      // is true, schedules the next check pollDelay later.
      this.pollRunnable.run();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Removing the pending callback and clearing running stop the poll chain, so no retry prompt
      // is shown after the activity is destroyed.
      this.handler.removeCallbacks(this.pollRunnable);
      this.running = Boolean.valueOf(false);
   }

   @Override
   public void onBackPressed() {
      // Asks for confirmation before leaving; the update task keeps running while the dialog is
      // open.
      LabeledConfirmDialog dialog = new LabeledConfirmDialog(this, "업데이트를 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
      dialog.show();
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dismissedDialog) {
            // Only a confirmed dismissal leaves the screen; otherwise the update simply goes on.
            if(((LabeledConfirmDialog)dismissedDialog).confirmed) {
               Intent intent = new Intent(MagnetDesignUpdateActivity.this, MagnetDesignSelectActivity.class);
               intent.putExtra("Product", MagnetDesignUpdateActivity.sticker.mode);
               intent.putExtra("selcategorycode", MagnetDesignUpdateActivity.sticker.photos.get(0).fontColorName);
               MagnetDesignUpdateActivity.this.startActivity(intent);
               MagnetDesignUpdateActivity.this.finish();
               MagnetDesignUpdateActivity.this.overridePendingTransition(0, 0);
               // The task is cancelled after the next screen is started, and a cancelled task's
               // completion handler does nothing, so it cannot start a second screen.
               MagnetDesignUpdateActivity.this.updateTask.cancel(true);
               // Bookmarks are cleared on every exit back to design selection, as on the
               // declined-retry and failure paths.
               BookmarkStore.bookmarks.clear();
            }

         }
      });
   }

   // Every pollDelay ms, checks whether the progress has stalled since the last run and offers a retry.
   public Runnable pollRunnable = new Runnable() {
      // Each pass compares the current phase and step with the snapshot from the previous pass.
      // Example: if the last progress was (0, 4) and it is still (0, 4) fifty seconds later, the
      // prompt appears; if step has moved to 5, the snapshot is just updated.
      @Override
      public void run() {
         try {
            if(MagnetDesignUpdateActivity.this.lastPhase == MagnetDesignUpdateActivity.this.phase && MagnetDesignUpdateActivity.this.step == MagnetDesignUpdateActivity.this.lastStep) {
               final LabeledConfirmDialog dialog = new LabeledConfirmDialog(MagnetDesignUpdateActivity.this, "네트워크 연결 상태가 원활하지 않습니다.\n재시도 하시겠습니까?", "예", "아니오");
               dialog.show();
               // Polling stops while the dialog is open so a second prompt cannot stack on top of
               // it; the finally block then sees running as false and does not repost.
               MagnetDesignUpdateActivity.this.handler.removeCallbacks(MagnetDesignUpdateActivity.this.pollRunnable);
               MagnetDesignUpdateActivity.this.running = Boolean.valueOf(false);
               dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                  @Override
                  public void onDismiss(DialogInterface dismissedDialog) {
                     // The confirmed flag is read from the captured dialog, not from the argument
                     // passed to the listener.
                     if(dialog.confirmed) {
                        MagnetDesignUpdateActivity.this.runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                              // A task that has not finished is cancelled before a fresh one
                              // starts; a finished one is left as it is.
                              if(MagnetDesignUpdateActivity.this.updateTask != null && MagnetDesignUpdateActivity.this.updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                                 MagnetDesignUpdateActivity.this.updateTask.cancel(true);
                              }

                              MagnetDesignUpdateActivity.this.updateTask = MagnetDesignUpdateActivity.this.new DesignUpdateTask((MathUtils)null);
                              // The thread pool executor lets the new task start even if the
                              // cancelled one is still blocked in a download, rather than queueing
                              // behind it.
                              MagnetDesignUpdateActivity.this.updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                              // Resetting the snapshot and calling run() directly restarts the
                              // poll chain the same way onCreate does.
                              MagnetDesignUpdateActivity.this.lastPhase = -1;
                              MagnetDesignUpdateActivity.this.lastStep = -1;
                              MagnetDesignUpdateActivity.this.running = Boolean.valueOf(true);
                              MagnetDesignUpdateActivity.this.pollRunnable.run();
                           }
                        });
                     } else {
                        // Declining the retry leaves in the same way as a confirmed back press.
                        Intent intent = new Intent(MagnetDesignUpdateActivity.this, MagnetDesignSelectActivity.class);
                        intent.putExtra("Product", MagnetDesignUpdateActivity.sticker.mode);
                        intent.putExtra("selcategorycode", MagnetDesignUpdateActivity.sticker.photos.get(0).fontColorName);
                        MagnetDesignUpdateActivity.this.startActivity(intent);
                        MagnetDesignUpdateActivity.this.finish();
                        MagnetDesignUpdateActivity.this.overridePendingTransition(0, 0);
                        MagnetDesignUpdateActivity.this.updateTask.cancel(true);
                        BookmarkStore.bookmarks.clear();
                     }

                  }
               });
            }

            // The snapshot is taken even on the pass that showed the dialog; the retry path
            // overwrites it with -1 before polling again.
            MagnetDesignUpdateActivity.this.lastPhase = MagnetDesignUpdateActivity.this.phase;
            MagnetDesignUpdateActivity.this.lastStep = MagnetDesignUpdateActivity.this.step;
         } finally {
            // Rescheduling is in finally so that the next pass is still posted while running is
            // true, even if the comparison above throws.
            if(MagnetDesignUpdateActivity.this.running.booleanValue()) {
               MagnetDesignUpdateActivity.this.handler.postDelayed(MagnetDesignUpdateActivity.this.pollRunnable, (long)MagnetDesignUpdateActivity.this.pollDelay);
            }

         }

      }
   };

   /**
    * Runs the whole update on a background thread and publishes (phase, done, total) triples. It
    * sets succeeded only when doInBackground reaches its end without returning early for
    * cancellation.
    */
   public class DesignUpdateTask extends AsyncTask<Void, Integer, Void> {
      public boolean succeeded = false;

      /**
       * The argument is not read; both callers pass null.
       */
      public DesignUpdateTask(MathUtils unused) {
      }

      @Override
      public void onPreExecute() {
         // Resets the bar to 0 of 100 at the start of every run, retries included.
         MagnetDesignUpdateActivity.this.loadingView.setMaxAndProgress(100, 0);
      }

      @Override
      public Void doInBackground(Void... params) {
         // One editor collects the version writes for designs and files; each write is committed
         // right after its download, so progress already made survives a cancel.
         SharedPreferences.Editor editor = MagnetDesignUpdateActivity.this.prefs.edit();
         AppUtils.getServerUrl(MagnetDesignUpdateActivity.this);
         String layoutPath = StoragePaths.magnetPath + "layout.asp";
         ArrayList<LayoutInfo.LayoutGroup> groups = new ArrayList<>();
         InputStream stream = null;
         int layoutVersion = 0;

         try {
            new File(layoutPath);
            // The index is downloaded to local storage first and then parsed from that copy.
            AppUtils.downloadFile("https://files.example//download/magnet_s1/layout.asp", layoutPath);
            stream = new FileInputStream(layoutPath);
            // The expected document has a root whose direct children are a version integer, a size
            // value and group elements, each group holding item children; all other child nodes
            // are skipped.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
            ArrayList<LayoutInfo.LayoutGroup> parsedGroups = new ArrayList<>();
            NodeList nodes = root.getChildNodes();

            for(int i = 0; i < nodes.getLength(); ++i) {
               if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE && nodes.item(i).getNodeName().equals("version")) {
                  layoutVersion = Integer.parseInt(nodes.item(i).getTextContent());
               } else if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE && nodes.item(i).getNodeName().equals("size")) {
                  Float.parseFloat(nodes.item(i).getTextContent());
               } else if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE && nodes.item(i).getNodeName().equals("group")) {
                  LayoutInfo.LayoutGroup group = new LayoutInfo.LayoutGroup();
                  Element groupElement = (Element)nodes.item(i);
                  group.name = groupElement.getAttribute("name");
                  // Visibility is true only for the exact value on; a missing attribute reads as
                  // an empty string and gives false.
                  if(groupElement.getAttribute("display").equals("on")) {
                     group.visible = true;
                  } else {
                     group.visible = false;
                  }

                  group.type = groupElement.getAttribute("type");
                  group.size = groupElement.getAttribute("size");
                  NodeList itemNodes = nodes.item(i).getChildNodes();
                  ArrayList<LayoutInfo.LayoutItem> items = new ArrayList<>();

                  for(int j = 0; j < itemNodes.getLength(); ++j) {
                     if(itemNodes.item(j).getNodeType() == Node.ELEMENT_NODE && itemNodes.item(j).getNodeName().equals("item")) {
                        Element itemElement = (Element)itemNodes.item(j);
                        LayoutInfo.LayoutItem item = new LayoutInfo.LayoutItem();
                        itemElement.getAttribute("type");
                        item.xml = itemElement.getAttribute("xml");
                        item.thumb = itemElement.getAttribute("thumb");
                        // An item is kept only if both its xml and its thumb names resolve inside
                        // their target folders, so a name such as ../x never reaches the download
                        // step below.
                        if(isInsideFolder(StoragePaths.magnetXmlPath, item.xml) && isInsideFolder(StoragePaths.magnetDownloadPath, item.thumb)) {
                           items.add(item);
                        }
                     }
                  }

                  group.items = items;
                  parsedGroups.add(group);
               }
            }

            // Groups are replaced only after the whole document has been walked. The caught
            // exceptions can only come from the download or the parse, before the loop, so in
            // those cases groups stays empty and layoutVersion stays 0.
            groups = parsedGroups;
         } catch (IOException e) {
            e.printStackTrace();
         } catch (ParserConfigurationException e) {
            e.printStackTrace();
         } catch (SAXException e) {
            e.printStackTrace();
         }

         // Closes the stream on both the success path and the caught-failure path; it is still
         // null if opening the file failed.
         if(stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         String savedVersion = AppUtils.getPrefString(MagnetDesignUpdateActivity.this, "MagnetLayoutVersion");
         // A missing saved version counts as 0. Example: saved "3" and a downloaded version of 4
         // start a full layout download, while a version of 0 from a failed fetch never does.
         if(layoutVersion > Integer.parseInt(savedVersion.equals("")?"0":savedVersion)) {
            for(LayoutInfo.LayoutGroup group : groups) {
               for(LayoutInfo.LayoutItem item : group.items) {
                  AppUtils.getServerUrl(MagnetDesignUpdateActivity.this);
                  AppUtils.downloadFile("https://files.example//download/magnet_s1/layout/" + item.xml, StoragePaths.magnetXmlPath + item.xml);
                  AppUtils.getServerUrl(MagnetDesignUpdateActivity.this);
                  String thumbUrl = "https://files.example//download/magnet_s1/layout/" + item.thumb;
                  PathUtil.downloadTo(new StringBuilder().append(StoragePaths.magnetDownloadPath), item.thumb, thumbUrl);
               }

               // Cancellation is checked once per group, after all of that group's items.
               if(this.isCancelled()) {
                  return null;
               }
            }

            // The new layout version is stored only once every layout file is on disk.
            Boolean complete = Boolean.TRUE;
            for(LayoutInfo.LayoutGroup group : groups) {
               for(LayoutInfo.LayoutItem item : group.items) {
                  if(!FileHelper.fileExists(StoragePaths.magnetXmlPath + item.xml)) {
                     complete = Boolean.FALSE;
                  }

                  if(!FileHelper.fileExists(StoragePaths.magnetDownloadPath + item.thumb)) {
                     complete = Boolean.FALSE;
                  }
               }

               if(this.isCancelled()) {
                  return null;
               }
            }

            if(complete.booleanValue()) {
               // Stored as a decimal string, which is the form the comparison above parses.
               AppUtils.setPrefString(MagnetDesignUpdateActivity.this, "MagnetLayoutVersion", String.format("%d", new Object[]{Integer.valueOf(layoutVersion)}));
            }
         }

         AppUtils.getServerUrl(MagnetDesignUpdateActivity.this);
         AppUtils.getServerUrl(MagnetDesignUpdateActivity.this);
         String xmlPath = StoragePaths.magnetXmlPath;
         PageRenderer.ensureDirectory(xmlPath);
         int designCount = MagnetDesignUpdateActivity.sticker.photos.size();
         int designsDone = 0;

         for(int index = 0; index < MagnetDesignUpdateActivity.sticker.photos.size(); ++index) {
            BookData book = MagnetDesignUpdateActivity.sticker.photos.get(index);
            // Each design's stored number is kept under MAGNETVersion_ followed by its fontStyle
            // and compared with the design's pageCount.
            String versionKey = (new StringBuilder()).append("MAGNETVersion_").append(book.fontStyle).toString();
            int savedDesignVersion = MagnetDesignUpdateActivity.this.prefs.getInt(versionKey, 0);
            String coverName = book.coverItems.get(0).attrName;
            File coverFile = new File(PathUtil.resolvePath(xmlPath, coverName));
            // Downloads when pageCount is higher than the stored number or the cover file is
            // missing; for example, stored 2 with pageCount 3 downloads again even if the file
            // exists. Names that resolve outside the xml folder are skipped but still counted in
            // progress.
            if((book.pageCount > savedDesignVersion || !coverFile.exists()) && isInsideFolder(xmlPath, coverName)) {
               String coverUrl = PathUtil.resolvePath("https://files.example//download/magnet_s1/xml/", coverName);
               // Only spaces are escaped: a b.xml becomes a%20b.xml.
               if(coverUrl.contains(" ")) {
                  coverUrl = coverUrl.replaceAll(" ", "%20");
               }

               FileDownloader.download(xmlPath, coverName, coverUrl);
               // The stored number is raised once the download call returns, so later runs skip
               // this cover unless the file is gone.
               editor.putInt(versionKey, book.pageCount);
               editor.commit();
            }

            ++designsDone;
            // Reports phase 0 with designsDone out of designCount; these numbers feed the stall
            // check.
            this.publishProgress(new Integer[]{Integer.valueOf(0), Integer.valueOf(designsDone), Integer.valueOf(designCount)});
            if(this.isCancelled()) {
               return null;
            }
         }

         // Edit states are cleared and the pages rebuilt only after the covers are on disk; the
         // result goes into StickerSelectImageActivity's static stickerPages field.
         MagnetDesignUpdateActivity.sticker.editStates.clear();
         StickerSelectImageActivity.stickerPages = MagnetDesignUpdateActivity.sticker.buildPagesWithLayers(MagnetDesignUpdateActivity.this);

         String iconPath = StoragePaths.magnetIconPath;
         PageRenderer.ensureDirectory(iconPath);
         // Only the first icon frame of the first page is fetched, and only when it is missing;
         // this needs buildPagesWithLayers to return at least one page.
         if(StickerSelectImageActivity.stickerPages.get(0).iconFrames.size() > 0) {
            String iconName = StickerSelectImageActivity.stickerPages.get(0).iconFrames.get(0).filename;
            if(isInsideFolder(iconPath, iconName) && !(new File(PathUtil.resolvePath(iconPath, iconName))).exists()) {
               AppUtils.getServerUrl(MagnetDesignUpdateActivity.this);
               String iconUrl = "https://files.example//download/magnet_s1/icon/" + iconName;
               if(iconUrl.contains(" ")) {
                  iconUrl = iconUrl.replaceAll(" ", "%20");
               }

               FileDownloader.download(iconPath, iconName, iconUrl);
            }
         }

         ItemList fileList = (new DownloadListLoader(MagnetDesignUpdateActivity.sticker.mode, MagnetDesignUpdateActivity.this)).fileList;
         String downloadPath = StoragePaths.magnetDownloadPath;
         PageRenderer.ensureDirectory(downloadPath);
         SharedPreferences filePrefs = MagnetDesignUpdateActivity.this.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
         // The counters start again at 0 here, so step falls back when this loop begins.
         int fileCount = fileList.items.size();
         int filesDone = 0;

         for(int index = 0; index < fileList.items.size(); ++index) {
            String fileName = fileList.items.get(index).label;
            String fileUrl;
            // In mode 5, names containing index are written to the custom sticker index path;
            // other mode 5 names reach the generic branch below.
            if(MagnetDesignUpdateActivity.sticker.mode == 5 && fileName.contains("index")) {
               fileUrl = PathUtil.resolvePath("https://files.example//download/magnet_s1/download/", fileName);
               if(fileUrl.contains(" ")) {
                  fileUrl = fileUrl.replaceAll(" ", "%20");
               }

               AppUtils.downloadFile(fileUrl, StoragePaths.customStickerIndexPath);
            } else {
               int mode = MagnetDesignUpdateActivity.sticker.mode;
               // Modes 9, 10 and 11 share one rule: names containing index go to the tincase index
               // file, and other names go into tincaseStickerPath only if they stay inside it.
               if(mode == 11 || mode == 10 || mode == 9) {
                  fileUrl = PathUtil.resolvePath("https://files.example//download/magnet_s1/download/", fileName);
                  if(fileUrl.contains(" ")) {
                     fileUrl = fileUrl.replaceAll(" ", "%20");
                  }

                  if(fileName.contains("index") || isInsideFolder(StoragePaths.tincaseStickerPath, fileName)) {
                     AppUtils.downloadFile(fileUrl, fileName.contains("index") ? StoragePaths.tincaseStickerIndexPath : StoragePaths.tincaseStickerPath + fileName);
                  }
               } else if(mode == 8 && fileName.contains("index")) {
                  fileUrl = PathUtil.resolvePath("https://files.example//download/magnet_s1/download/", fileName);
                  if(fileUrl.contains(" ")) {
                     fileUrl = fileUrl.replaceAll(" ", "%20");
                  }

                  AppUtils.downloadFile(fileUrl, StoragePaths.cardStickerIndexPath);
               } else if(MagnetDesignUpdateActivity.sticker.mode == 7 && fileName.contains("index")) {
                  fileUrl = PathUtil.resolvePath("https://files.example//download/magnet_s1/download/", fileName);
                  if(fileUrl.contains(" ")) {
                     fileUrl = fileUrl.replaceAll(" ", "%20");
                  }

                  AppUtils.downloadFile(fileUrl, StoragePaths.tattooStickerIndexPath);
               } else if(MagnetDesignUpdateActivity.sticker.mode != 12) {
                  // Generic branch: the stored number for each file, keyed by its name, is
                  // compared with the list entry's order value. For example, stored 1 with order
                  // 2, or a missing file, causes a download.
                  File localFile = new File(PathUtil.resolvePath(downloadPath, fileName));
                  if(isInsideFolder(downloadPath, fileName) && (filePrefs.getInt(fileName, 0) < fileList.items.get(index).order || !localFile.exists())) {
                     fileUrl = PathUtil.resolvePath("https://files.example//download/magnet_s1/download/", fileName);
                     if(fileUrl.contains(" ")) {
                        fileUrl = fileUrl.replaceAll(" ", "%20");
                     }

                     FileDownloader.download(downloadPath, fileName, fileUrl);
                     editor.putInt(fileName, fileList.items.get(index).order);
                     editor.commit();
                  }
               } else if(!(new File(PathUtil.resolvePath(downloadPath, "smarttok_preview.png"))).exists()) {
                  fileUrl = PathUtil.resolvePath("https://files.example//download/magnet_s1/download/", fileName);
                  AppUtils.downloadFile(fileUrl, PathUtil.resolvePath(downloadPath, "smarttok_preview.png"));
               }
            }

            ++filesDone;
            // File progress also reports phase 0, so the label keeps its first text while the
            // count runs from 1 up to fileCount.
            this.publishProgress(new Integer[]{Integer.valueOf(0), Integer.valueOf(filesDone), Integer.valueOf(fileCount)});
            if(this.isCancelled()) {
               return null;
            }
         }

         // Reached only when no cancellation check returned early.
         this.succeeded = true;
         return null;
      }

      @Override
      public void onProgressUpdate(Integer... values) {
         // Maps phases 0 to 3 to a status label, and any other phase to an empty one; the task in
         // this class publishes only phase 0.
         int phaseValue = values[0].intValue();
         String label = "";
         if(phaseValue != 0) {
            if(phaseValue != 1) {
               if(phaseValue != 2) {
                  if(phaseValue == 3) {
                     label = "업데이트 완료";
                  }
               } else {
                  label = "그리드 업데이트중";
               }
            } else {
               label = "레이아웃 업데이트중";
            }
         } else {
            label = "디자인템플릿 업데이트중";
         }

         // Integer percentage, rounded down: 3 of 8 gives 300 / 8 = 37.
         int percent = values[1].intValue() * 100 / values[2].intValue();
         MagnetDesignUpdateActivity.this.loadingView.setProgress(percent);
         TextView labelView = MagnetDesignUpdateActivity.this.updateLabel;
         StringBuilder text = (new StringBuilder()).append(label);
         text.append(" ").append(values[1]).append("/");
         text.append(values[2]);
         labelView.setText(text.toString());
         // pollRunnable watches these two fields; if they hold the same values at two polls, the
         // progress counts as stalled.
         MagnetDesignUpdateActivity.this.phase = values[0].intValue();
         MagnetDesignUpdateActivity.this.step = values[1].intValue();
      }

      @Override
      public void onPostExecute(Void result) {
         // A cancelled task ends without acting, because the code that cancelled it has already
         // left the screen or started a replacement task.
         if(!this.isCancelled()) {
            if(this.succeeded) {
               MagnetDesignUpdateActivity.this.updateLabel.setText("업데이트 완료");
               LoadingView view = MagnetDesignUpdateActivity.this.loadingView;
               view.setProgress(view.max);
               Intent intent;
               // A non-zero stickerCount goes to image selection, with the project in a static
               // field and the size and DPI extras. Zero goes to product making, with the project
               // set statically and also serialized, and with empty URL and path lists.
               if(MagnetDesignUpdateActivity.sticker.stickerCount != 0) {
                  intent = new Intent(MagnetDesignUpdateActivity.this, StickerSelectImageActivity.class);
                  StickerSelectImageActivity.stickerProduct = MagnetDesignUpdateActivity.sticker;
                  intent.putExtra("BOOKSIZE", MagnetDesignUpdateActivity.this.bookSize);
                  intent.putExtra("DPI", MagnetDesignUpdateActivity.this.dpi);
               } else {
                  intent = new Intent(MagnetDesignUpdateActivity.this, MagnetMakeProductActivity.class);
                  MagnetMakeProductActivity.sticker = MagnetDesignUpdateActivity.sticker;
                  intent.putExtra("Sticker", MagnetDesignUpdateActivity.sticker);
                  MagnetMakeProductActivity.sticker = MagnetDesignUpdateActivity.sticker;
                  intent.putExtra("Url_List", new ArrayList());
                  intent.putExtra("File_Path", new ArrayList());
               }

               MagnetDesignUpdateActivity.this.startActivity(intent);
               MagnetDesignUpdateActivity.this.finish();
               MagnetDesignUpdateActivity.this.overridePendingTransition(0, 0);
            } else {
               // On failure, shows a message, returns to sticker design selection for the same
               // mode and clears the bookmarks.
               Toast.makeText(MagnetDesignUpdateActivity.this, "디자인 업데이트에 실패하였습니다.\n인테넷연결상태와 폰의 여유용량을 확인해주세요.", Toast.LENGTH_LONG).show();
               Intent intent = new Intent(MagnetDesignUpdateActivity.this, StickerDesignSelectActivity.class);
               intent.putExtra("Product", MagnetDesignUpdateActivity.sticker.mode);
               MagnetDesignUpdateActivity.this.startActivity(intent);
               MagnetDesignUpdateActivity.this.finish();
               MagnetDesignUpdateActivity.this.overridePendingTransition(0, 0);
               BookmarkStore.bookmarks.clear();
            }
         }

      }
   }
}
