/*
 * Presents a list of calendar cover or page themes and downloads a chosen theme's page files
 * before handing the choice back to the caller. The handler fills the themes list once the display
 * reports a width. ThemeListAdapter renders each theme with a button whose label and action follow
 * the theme's sortOrder state, and a click either starts a ThemeDownloadTask or returns the theme
 * as the activity result. Each task raises activeDownloads when it starts and lowers it when it
 * ends, and confirmExit and the row button check that count to ask before leaving while downloads
 * are running. A theme chosen here, or on the detail screen opened with request code 10, becomes a
 * result carrying its package name and theme name, and the activity then finishes.
 */
package fenralix.app.calendar;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cart.CalendarThemeDb;
import app.catalog3.CalendarConfig;
import app.model.CalendarTheme;
import app.model.PageLoader;
import app.network.MiscUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

public class CalendarThemeMainActivity extends FenralixBaseActivity
  implements View.OnClickListener
{
  public ListView themeList;
  public ThemeListAdapter themeAdapter;
  /**
   * Package name of the theme the caller already uses; rows whose packageName equals it show the
   * selection marker.
   */
  public String themeName;
  /**
   * Starts empty and is then assigned one of the CalendarConfig lists by reference, so sortOrder
   * changes made here land on those shared theme objects.
   */
  public ArrayList<CalendarTheme> themes = new ArrayList<>();
  /**
   * Every task started from a row click, kept so cancelAllDownloads can reach them; a task removes
   * itself in onPostExecute.
   */
  public ArrayList<ThemeDownloadTask> downloadTasks = new ArrayList<ThemeDownloadTask>();
  /**
   * Incremented in onPreExecute and decremented in onPostExecute; while above zero, leaving or
   * picking a theme first asks for confirmation.
   */
  public int activeDownloads = 0;
  /**
   * 11 selects the cover themes; any other value passed as the CoverType extra selects the page
   * themes.
   */
  public int coverType = 11;
  // waits until the display reports a width before showing the themes
  public Handler messageHandler = new Handler(){
    public void handleMessage(Message paramMessage){
      // The row images are scaled to the display width, so a width of 0 means the window is not
      // ready yet and the check is retried every 100 ms.
      if(getWindowManager().getDefaultDisplay().getWidth() > 0){
        messageHandler.removeMessages(0);
        themes = coverType == 11 ? CalendarConfig.coverThemes : CalendarConfig.pageThemes;
        themeAdapter.notifyDataSetChanged();
      }else{
        messageHandler.sendEmptyMessageDelayed(0, 100L);
      }
    }
  };
  // scales theme images to the screen width minus 20dp, keeping the aspect ratio
  public ImageTransformation bitmapTransform = new ImageTransformation(){

    @Override
    public Bitmap transform(Bitmap paramBitmap) {
      // The target width is the display width less 20dp in pixels. For example, a 1080 px display
      // where dpToPx gives 60 yields 1020, and a 500x750 source becomes 1020x1530, since 1020 /
      // 500 * 750 = 1530.
      int i = getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(CalendarThemeMainActivity.this, 20.0F);
      Bitmap localBitmap = Bitmap.createScaledBitmap(paramBitmap, i, (int)((float)i / paramBitmap.getWidth() * paramBitmap.getHeight()), false);
      // createScaledBitmap can return the same instance when the size already matches, so the
      // source is recycled only when a new bitmap was made.
      if(localBitmap != paramBitmap) paramBitmap.recycle();
      return localBitmap;
    }
    
    @Override
    public String key() {
      return "transformation desiredWidth";
    }
  };
  
  /**
   * Asks each task that is not yet cancelled to stop, allowing its thread to be interrupted; the
   * list itself is left as it is, and both callers finish the activity straight afterward.
   */
  public static void cancelAllDownloads(CalendarThemeMainActivity paramMain) {
    Iterator<ThemeDownloadTask> localTaskIteration = paramMain.downloadTasks.iterator();
    while(localTaskIteration.hasNext()){
      ThemeDownloadTask localTask = localTaskIteration.next();
      if(!localTask.isCancelled()) localTask.cancel(true);
    }
  }
  
  /**
   * Request code 10 is the detail screen opened from a row's detail button. On RESULT_OK, the
   * returned theme's package and display names become this activity's result, just like a direct
   * pick in the list, and the activity closes.
   */
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent){
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
    CalendarTheme localTheme;
    Intent localIntent;
    if(paramInt1 == 10){
      paramIntent.getIntExtra("POS", 0);
      localTheme = (CalendarTheme)paramIntent.getSerializableExtra("theme");
      paramIntent.getBooleanExtra("changed", false);
      if(paramInt2 == RESULT_OK){
        localIntent = new Intent();
        localIntent.putExtra("themename", localTheme.packageName);
        localIntent.putExtra("strthemename", localTheme.themeName);
        setResult(RESULT_OK, localIntent);
        finish();
      }
    }
  }
  
  public void onBackPressed() {
    confirmExit();
  }
  
  public void onClick(View paramView){
    int i = paramView.getId();
    if(i == R.id.btnBack){
      confirmExit();
    }
  }
  
  public void onCreate(Bundle paramBundle){
    super.onCreate(paramBundle);
    setContentView(R.layout.photobook_theme_main);
    // Defaults to 11, the cover theme list, when the caller passes no CoverType.
    this.coverType = getIntent().getIntExtra("CoverType", 11);
    this.themeName = getIntent().getStringExtra("themeName");
    findViewById(R.id.btn_setting).setOnClickListener(this);
    findViewById(R.id.btn_setting).setVisibility(View.GONE);
    findViewById(R.id.btnBack).setOnClickListener(this);
    findViewById(R.id.categoryLayout).setVisibility(View.GONE);
    this.themeList = ((ListView)findViewById(R.id.layoutList));
    this.themeAdapter = new ThemeListAdapter();
    // The adapter starts with zero rows; onResume then triggers the handler that fills themes.
    this.themeList.setAdapter(this.themeAdapter);
  }
  
  public void onResume(){
    super.onResume();
    // Only a resume with an empty list loads themes; later resumes keep the current list and its
    // download states.
    if(this.themes.size() == 0) this.messageHandler.sendEmptyMessage(0);
  }
  
  public void onStart(){
    super.onStart();
  }
  
  public final void confirmExit(){
    // While downloads are running, leaving waits for the dialog. Confirming cancels every task and
    // finishes, and any other dismissal keeps the screen open.
    if(this.activeDownloads > 0) {
      ConfirmDialog localDialog = new ConfirmDialog(this, "다운로드중인 디자인이 있습니다.\n다운로드를 취소하시겠습니까?");
      localDialog.show();
      localDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener(){
        public void onDismiss(DialogInterface paramDialogInterface){
          if(((ConfirmDialog)paramDialogInterface).confirmed){
            CalendarThemeMainActivity.cancelAllDownloads(CalendarThemeMainActivity.this);
            finish();
          }
        }
      });
    }else{
      finish();
    }
  }

  /**
   * Builds rows directly from the outer themes list, so assigning a new list and then calling
   * notifyDataSetChanged is what refreshes it.
   */
  public class ThemeListAdapter extends BaseAdapter {
    public LayoutInflater inflater = (LayoutInflater)getSystemService("layout_inflater");
    
    public int getCount(){
      return themes.size();
    }
    
    public Object getItem(int paramInt){
      return null;
    }
    
    public long getItemId(int paramInt){
      return paramInt;
    }
    
    public View getView(int paramInt, View view, ViewGroup paramViewGroup){
      // Recycled rows are reused as they are, so each visibility, label and tag below is set again
      // on every call to clear state left over from another position.
      if(view == null) view = inflater.inflate(R.layout.photobook_theme_main_item, null);
      CalendarTheme localTheme = themes.get(paramInt);
      if(localTheme.packageName.equals(themeName)){
        view.findViewById(R.id.theme_select).setVisibility(View.VISIBLE);
      }else{
        view.findViewById(R.id.theme_select).setVisibility(View.GONE);
      }
      ((TextView)view.findViewById(R.id.txtTitle)).setText(localTheme.themeName);
      ((TextView)view.findViewById(R.id.txtImgCnt)).setVisibility(View.GONE);
      view.findViewById(R.id.theme_delete).setVisibility(View.GONE);
      Button localButton = view.findViewById(R.id.btnTheme);
      // sortOrder drives the row. 0 lets the button return the theme, 1 and 3 let it start a
      // download under different labels, and 5 marks a download in progress, which hides the
      // button and shows the progress area. Any other value leaves the recycled button as it was.
      switch(localTheme.sortOrder){
        case 0:
          localButton.setText("사용하기");
          localButton.setVisibility(View.VISIBLE);
          localButton.setTextColor(Color.WHITE);
          view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
          break;
        case 1:
          localButton.setText("업데이트");
          localButton.setVisibility(View.VISIBLE);
          localButton.setTextColor(Color.WHITE);
          view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
          break;
        case 3:
          localButton.setText("다운로드");
          localButton.setTextColor(Color.WHITE);
          localButton.setVisibility(View.VISIBLE);
          view.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
          break;
        case 5:
          localButton.setVisibility(View.GONE);
          view.findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
      }
      // The position, progress bar and row are stored on the button so the shared click handler
      // can recover them from the clicked view alone.
      localButton.setTag(Integer.valueOf(paramInt));
      localButton.setTag(R.string.KEY_PARAM_1, (ProgressBar)view.findViewById(R.id.progressBar));
      localButton.setTag(R.string.KEY_PARAM_2, view);
      localButton.setOnClickListener(new View.OnClickListener(){
        public void onClick(View paramView){
          int i =  (Integer)paramView.getTag();
          ProgressBar localProgressBar=(ProgressBar)paramView.getTag(R.string.KEY_PARAM_1);
          View localView=(View)paramView.getTag(R.string.KEY_PARAM_2);
          CalendarTheme localTheme=themes.get(i);
          // Values 1 through 4 start a download. The state moves to 5 at once, so a second tap
          // does nothing, and the task receives the index and this row's bar before onPreExecute
          // reads them.
          if((localTheme.sortOrder > 0) && (localTheme.sortOrder < 5)){
            localTheme.sortOrder=5;
            localView.findViewById(R.id.btnTheme).setVisibility(View.GONE);
            localView.findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
            CalendarThemeMainActivity.ThemeDownloadTask localTask=new ThemeDownloadTask();
            localTask.themeIndex=i;
            localTask.progressBar=localProgressBar;
            localTask.execute(new Void[0]);
            downloadTasks.add(localTask);
          }
          // This check comes after the download branch, which has already moved any started theme
          // to 5, so only a theme that was already at 0 is returned here.
          if(localTheme.sortOrder == 0){
            // Running downloads are cancelled only if the dialog is confirmed; otherwise the pick
            // is dropped and the downloads continue.
            if(activeDownloads > 0){
              ConfirmDialog localDialog=new ConfirmDialog(CalendarThemeMainActivity.this, "다운로드중인 디자인이 있습니다.\n다운로드를 취소하시겠습니까?");
              localDialog.show();
              localDialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener(){
                public void onDismiss(DialogInterface paramDialogInterface){
                  if(((ConfirmDialog)paramDialogInterface).confirmed){
                    CalendarThemeMainActivity.cancelAllDownloads(CalendarThemeMainActivity.this);
                    Intent localIntent=new Intent();
                    localIntent.putExtra("themename", localTheme.packageName);
                    localIntent.putExtra("strthemename", localTheme.themeName);
                    setResult(RESULT_OK, localIntent);
                    finish();
                  }
                }
              });
            }else{
              Intent localIntent=new Intent();
              localIntent.putExtra("themename", localTheme.packageName);
              localIntent.putExtra("strthemename", localTheme.themeName);
              setResult(RESULT_OK, localIntent);
              finish();
            }
          }
        }
      });
      // The theme's description is used as the image source, and bitmapTransform scales the image
      // before it is shown.
      ImageRequest localRequest = ImageLoader.getInstance().load(localTheme.description);
      localRequest.transform(bitmapTransform);
      localRequest.into(view.findViewById(R.id.imgTheme), null);
      // The handler reads the position back from the returned view's tag to open the detail screen
      // with request code 10.
      MiscUtils.tagAndFindView(paramInt, view.findViewById(R.id.btnThemeDetail), view, R.id.btnThemeDetail).setOnClickListener(new View.OnClickListener(){
        public void onClick(View paramView){
          int i = (Integer)paramView.getTag();
          CalendarTheme localTheme = themes.get(i);
          Intent localIntent = new Intent(CalendarThemeMainActivity.this, CalendarThemeDetailActivity.class);
          localIntent.putExtra("theme", localTheme);
          localIntent.putExtra("POS", i);
          startActivityForResult(localIntent, 10);
          overridePendingTransition(0, 0);
        }
      });
      return view;
    }
  }
  
  /**
   * Downloads all of one theme's XML page files in the background and advances the row's bar as it
   * goes. It must be started from a row click that sets themeIndex and progressBar first, since
   * onPreExecute reads both.
   */
  public class ThemeDownloadTask extends AsyncTask<Void, Integer, Void>{
    public final CalendarThemeMainActivity activity = CalendarThemeMainActivity.this;
    public CalendarTheme theme;
    public ProgressBar progressBar;
    public int themeIndex = 0;
    public int progressCount = 0;
    /**
     * Set only when the final slot page is reached, so a cancelled run never marks the theme as
     * ready.
     */
    public boolean finished = false;
    
    public ThemeDownloadTask(){}
    
    @Override
    public Void doInBackground(Void... paramVarArgs) {
      CalendarTheme localTheme = theme;
      File dir = new File(localTheme.getXmlPath());
      if(!dir.isDirectory()){
        dir.mkdirs();
      }
      // Interior pages come first, then covers. Each file is fetched from thumbPath into
      // getXmlPath under the same name and then processed by PageLoader.copyToLocal, with a
      // cancellation check before the fetch and again before processing.
      for(Integer page : CalendarConfig.interiorPages){
        int n = page;
        if(isCancelled()) return null;
        String str1 = localTheme.getXmlPath() + "epliog_" + n + ".xml";
        AppUtils.downloadFile(localTheme.thumbPath + "epliog_" + n + ".xml", str1);
        if(isCancelled()) return null;
        new PageLoader(CalendarThemeMainActivity.this, localTheme, str1).copyToLocal();
        this.progressCount = (1 + this.progressCount);
        publishProgress(new Integer[] { Integer.valueOf(this.progressCount) });
      }
      for(Integer page : CalendarConfig.coverPages){
        int n = page;
        if(isCancelled()) return null;
        String str1 = localTheme.getXmlPath() + "cover_" + n + ".xml";
        AppUtils.downloadFile(localTheme.thumbPath + "cover_" + n + ".xml", str1);
        if(isCancelled()) return null;
        new PageLoader(CalendarThemeMainActivity.this, localTheme, str1).copyToLocal();
        this.progressCount = (1 + this.progressCount);
        publishProgress(new Integer[] { Integer.valueOf(this.progressCount) });
      }
      // The slot loop walks from startPage/startSlot to the end position k/m. For example,
      // endSlotOffset 0 gives m = 14, and one pass of the loop below lowers it to 2 and raises k
      // to endPage + 1; endSlotOffset -2 gives m = 12 and leaves k at endPage.
      int i = CalendarConfig.startPage;
      int j = CalendarConfig.startSlot;
      int k = CalendarConfig.endPage;
      int m;
      // every 12 slots of the end offset roll over into the next page
      for(m = 14 + CalendarConfig.endSlotOffset; m > 13; m -= 12) k++;
      while(!isCancelled()){
        // The file name joins the page number with the slot padded to two digits, so page 3 slot 7
        // gives page_307A.xml, followed by a B file for the same slot.
        String strA = localTheme.getXmlPath() + "page_" + i + String.format("%02d", Integer.valueOf(j)) + "A.xml";
        AppUtils.downloadFile(localTheme.thumbPath + "page_" + i + String.format("%02d", Integer.valueOf(j)) + "A.xml", strA);
        if(isCancelled()) return null;
        new PageLoader(CalendarThemeMainActivity.this, localTheme, strA).copyToLocal();
        this.progressCount = (1 + this.progressCount);
        publishProgress(new Integer[] { Integer.valueOf(this.progressCount) });
        if(isCancelled()) return null;
        String strB = localTheme.getXmlPath() + "page_" + i + String.format("%02d", Integer.valueOf(j)) + "B.xml";
        AppUtils.downloadFile(localTheme.thumbPath + "page_" + i + String.format("%02d", Integer.valueOf(j)) + "B.xml", strB);
        if(isCancelled()) return null;
        new PageLoader(CalendarThemeMainActivity.this, localTheme, strB).copyToLocal();
        this.progressCount = (1 + this.progressCount);
        publishProgress(new Integer[] { Integer.valueOf(this.progressCount) });
        // Bundled themes also fetch a page_off A file, taken from getXmlUrl rather than thumbPath.
        if(localTheme.isBundledTheme()){
          if(isCancelled()) return null;
          String strOff = localTheme.getXmlPath() + "page_off_" + i + String.format("%02d", Integer.valueOf(j)) + "A.xml";
          AppUtils.downloadFile(localTheme.getXmlUrl(CalendarThemeMainActivity.this) + "page_off_" + i + String.format("%02d", Integer.valueOf(j)) + "A.xml", strOff);
          if(isCancelled()) return null;
          new PageLoader(CalendarThemeMainActivity.this, localTheme, strOff).copyToLocal();
        }
        // This step is counted for every slot, whether or not an off page was fetched, so each
        // slot always adds three progress steps.
        this.progressCount = (1 + this.progressCount);
        publishProgress(new Integer[] { Integer.valueOf(this.progressCount) });
        // Reaching the end page and slot together is the only path that sets finished.
        if(i == k && j == m){
          finished = true;
          return null;
        }
        // next slot, wrapping to the next page after slot 12
        if(++j == 13){
          i++;
          j = 1;
        }
      }
      return null;
    }
    
    @Override
    public void onPostExecute(Void result) {
      // Runs on the UI thread. Only a completed download marks the theme as usable (sortOrder 0)
      // and records it in the database.
      if(finished){
        theme.sortOrder = 0;
        String str0 = theme.themeName;
        String str1 = theme.packageName;
        String str2 = theme.category;
        int versionId = theme.mode;
        CalendarThemeDb.CalendarThemeDbHelper cacheDb = new CalendarThemeDb.CalendarThemeDbHelper(CalendarThemeMainActivity.this);
        SQLiteDatabase db = cacheDb.getWritableDatabase();
        // The package name and category are quoted by sqlEscapeString before entering the where
        // clause. The ContentValues returned by clearRows then receives name, path, version (from
        // mode) and type, and is inserted into CAL_THEME_INFO.
        ContentValues values = androidx.fragment.app.RowsAndBitmaps.clearRows(db, "CAL_THEME_INFO", "path=" + DatabaseUtils.sqlEscapeString(str1) + " and type=" + DatabaseUtils.sqlEscapeString(str2), null);
        values.put("name", str0);
        values.put("path", str1);
        values.put("version", versionId);
        values.put("type", str2);
        db.insert("CAL_THEME_INFO", null, values);
        cacheDb.close();
        CalendarThemeMainActivity.this.runOnUiThread(new CalendarThemeRefreshRunnable(this));
        if(isCancelled()) return;
      }
      // Tasks that did not finish also reach this point, so the running count drops and the task
      // leaves the list whether or not the download completed.
      CalendarThemeMainActivity $this = CalendarThemeMainActivity.this;
      --$this.activeDownloads;
      downloadTasks.remove(this);
    }
    
    @Override
    public void onProgressUpdate(Integer... args) {
      // The values are the running step count from doInBackground, measured against the maximum
      // set in onPreExecute.
      progressBar.setProgress(args[0]);
    }
    
    @Override
    public void onPreExecute() {
      // Runs on the UI thread before doInBackground, so theme is resolved here from the row index
      // and is ready for the background work.
      theme = themes.get(this.themeIndex);
      ++activeDownloads;
      this.progressBar.setProgress(0);
      File dir = new File(StoragePaths.calendarPath);
      if(! dir.isDirectory()){
        dir.mkdir();
      }
      int i=CalendarConfig.startPage;
      int j=CalendarConfig.startSlot;
      int k=CalendarConfig.endPage;
      int m;
      for(m=CalendarConfig.endSlotOffset+14; m>13; m-=12) k++;
      // count the page slots between start and end
      int l=0;
      // Counts the slot steps from the start position to the end. For example, start page 1 slot
      // 11 and end page 2 slot 2 step through 1/12, 2/1 and 2/2, so l = 3.
      while(i!=k||j!=m){
        if(++j==13){
          j=1;
          i++;
        }
        l++;
      }
      int embedPageCount = CalendarConfig.interiorPages.size();
      int coverPageCount = CalendarConfig.coverPages.size();
      // The maximum is one step per interior and cover file plus three for each counted slot.
      progressBar.setMax(coverPageCount
              + embedPageCount
              + 3 * l);
    }
  }
}
