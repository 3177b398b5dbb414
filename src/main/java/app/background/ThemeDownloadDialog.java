/*
 * Downloads every file of one photobook theme behind a progress dialog and records the theme in
 * the local database once every step has finished. onCreate starts a ThemeDownloadTask. Its
 * onPreExecute creates the theme's local folders and sizes the progress bar. doInBackground then
 * fetches cover, preview, prolog, epilog and page XML files plus shadow images for the theme's
 * format, calling a PageLoader after each XML, and onPostExecute saves the theme and dismisses.
 * The close button cancels the task, which checks isCancelled between steps, and the two flags
 * tell a completed download from a closed dialog.
 */
package app.background;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndDownload;

import app.cart.ThemeDbAdapter;
import app.model.BookSettings;
import app.model.PageLoader;
import app.printpreview.CouponHelper;
import app.render.StoragePaths;

import util.PathUtil;

import java.io.File;

import fenralix.app.R;

public class ThemeDownloadDialog extends Dialog {
    public Context context;

    /**
     * Set only as the last statement of doInBackground, so it stays false when the task returns
     * early after a cancellation.
     */
    public boolean downloadSucceeded;

    //다운로드가 완료되었는가

    public boolean downloadFinished = false;

    /**
     * Supplies the suffix used in every file name and folder, and maxLength, which chooses the
     * file set. Its offsetY, columns and rows are overwritten before it is saved.
     */
    public BookSettings theme = null;

    /**
     * Created in onCreate. The close button cancels it, so that button relies on onCreate having
     * already run.
     */
    public ThemeDownloadTask downloadTask;

    public String themeName = "";

    public ThemeDownloadDialog(Context c, BookSettings theme, String themeName) {
        super(c);
        context = c;
        downloadSucceeded=false;
        this.theme = theme;
        this.themeName = themeName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the dialog do not close it, which leaves the close button, and its task
        // cancel, as the way out.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_theme_download);

        View v = findViewById(R.id.btnClose);
        v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel(true) also interrupts the worker thread. The task stops at its next
                    // isCancelled check, and AsyncTask then skips onPostExecute, so the theme is
                    // not saved.
                    downloadTask.cancel(true);
                    dismiss();
                }
            }
		);

        TextView txtDesc = findViewById(R.id.txtDesc);
        txtDesc.setText(themeName);
        downloadTask = new ThemeDownloadTask();
        // Attached before execute because onPreExecute runs immediately on this thread and resets
        // this bar.
        downloadTask.progressBar = findViewById(R.id.progressBar);
        downloadTask.execute();
    }

    /**
     * Its published Integer is the running count of finished steps, so the bar position equals the
     * number of completed downloads and page loads.
     */
    public class ThemeDownloadTask extends AsyncTask<Void,Integer,Void>
    {
        public ProgressBar progressBar;

        /**
         * Reset to 0 in onPreExecute and incremented once for each finished download or page load.
         */
        public int progressCount = 0;

        @Override
        public void onPreExecute() {
            // mkdir creates only the last folder, so themePath itself must already exist. For the
            // same reason the theme folder is made before its xml child.
            String tobedownload = StoragePaths.themePath+"/"+theme.suffix;

            File file = new File(tobedownload);
            if(!file.isDirectory()) {
                file.mkdir();
            }

			file = new File(StoragePaths.themePath+"/"+theme.suffix+"/xml");
            if(!file.isDirectory()) {
                file.mkdir();
            }

            progressBar.setProgress(0);
            // The bar maximum is 45 for maxLength 68 and 62 for any other value.
            progressBar.setMax(theme.maxLength==68 ? 45 : 62);
            progressCount = 0;
        }

        @Override
        public Void doInBackground(Void... arg0) {
            // Builds the full remote folder of the theme's XML files from the server base, the
            // download path, the theme suffix and an xml segment.
            StringBuilder urlBuilder = new StringBuilder();
            UrlAndDownload.appendTwo(context, urlBuilder, "https://app100.photobook.example/", "/download/photobook0617/");
            String themeXmlUrl = CartAndText.append(urlBuilder, theme.suffix, "/xml/");

            // Builds the local folder the XML files are saved into from themePath, the suffix and
            // an xml segment; this is the folder onPreExecute created.
            String themeXmlPath = CartAndText.append(new StringBuilder().append(StoragePaths.themePath)
					,theme.suffix
					,"/xml/"
            );

            // Shadow images come from a shared shadow folder on the server and are saved into a
            // shared local shadow folder rather than the theme folder.
            String shadowUrl = CouponHelper.buildText(context, new StringBuilder(), "https://app100.photobook.example/", "/download/photobook0617/shadow/");

            String shadowPath = CartAndText.append(new StringBuilder(),StoragePaths.themePath
					,"/shadow/");

            // Builds a relative theme path for PageLoader. themeXmlUrl, by contrast, is the full
            // URL used for the raw XML download.
            String PhotoPageXmlUrl = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("/theme/"), theme.suffix,"/xml/");


            // maxLength picks the file set. 68 fetches 6x8, 5x7 and 8x11 files, and 88 fetches
            // 8x8, 6x6 and 10x10 files. Any other value skips both branches and still reaches the
            // success flag.
            if(theme.maxLength== 68)
            {
				String coverfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("6x8_app_"), theme.suffix,"_cover001.xml");
				
                // Takes the local target folder, the file name and the remote URL, which is formed
                // by joining the XML folder URL with that same name.
                DownloadAndMeasure.download(themeXmlPath, coverfilename
											, PathUtil.combine(themeXmlUrl, coverfilename));

                // Each XML file counts as two progress steps: one after the file is saved and one
                // after its PageLoader call. For example, the bar reads 1 here and 2 after the
                // first page load.
                publishProgress(++progressCount);
				
				
                // PageLoader gets the relative path of the same file name, not the full download
                // URL.
                PageLoader loader = new PageLoader(context, theme.suffix
												   , PathUtil.combine(PhotoPageXmlUrl, coverfilename));
				
                loader.downloadBackground();

                publishProgress(++progressCount);

                // Cancellation is checked only between files, so a cancel takes effect once the
                // current download and page load have returned.
                if(isCancelled()) return null;

                coverfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("5x7_app_"), theme.suffix,"_cover001.xml");
				
                DownloadAndMeasure.download(themeXmlPath, coverfilename
											, PathUtil.combine(themeXmlUrl, coverfilename));

                publishProgress(++progressCount);

                loader = new PageLoader(context, theme.suffix, PathUtil.combine(PhotoPageXmlUrl, coverfilename));
			
                loader.downloadBackground();
				
                publishProgress(++progressCount);
					
				if(isCancelled()) return null;

				coverfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("6x8_app_"), theme.suffix,"_preview001.xml");
	
				DownloadAndMeasure.download(themeXmlPath, coverfilename
											, PathUtil.combine(themeXmlUrl, coverfilename));
	
                publishProgress(++progressCount);
	
				
				loader = new PageLoader(context, theme.suffix
												   , PathUtil.combine(PhotoPageXmlUrl, coverfilename));
					
                loader.downloadBackground();
	
                publishProgress(++progressCount);
	
                if(isCancelled()) return null;

				coverfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("6x8_app_"), theme.suffix,"_preview_s001.xml");
	
				DownloadAndMeasure.download(themeXmlPath, coverfilename
										, PathUtil.combine(themeXmlUrl, coverfilename));
	
				publishProgress(++progressCount);
	
				
				loader = new PageLoader(context, theme.suffix
									, PathUtil.combine(PhotoPageXmlUrl, coverfilename));
			
				loader.downloadBackground();
	
				publishProgress(++progressCount);
				
				if(isCancelled()) return null;

				coverfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("5x7_app_"), theme.suffix,"_cover_s001.xml");
	
				DownloadAndMeasure.download(themeXmlPath, coverfilename
										, PathUtil.combine(themeXmlUrl, coverfilename));
	
				publishProgress(++progressCount);
	
				
				loader = new PageLoader(context, theme.suffix
									, PathUtil.combine(PhotoPageXmlUrl, coverfilename));
			
				loader.downloadBackground();
	
				publishProgress(++progressCount);

                if(isCancelled()) return null;

                // In this format the prolog, epilog and epilog_off files use the 8x11 prefix.
                coverfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("8x11_app_"), theme.suffix,"_prolog001.xml");
	
				DownloadAndMeasure.download(themeXmlPath, coverfilename
										, PathUtil.combine(themeXmlUrl, coverfilename));
	
				publishProgress(++progressCount);
	
				
				loader = new PageLoader(context, theme.suffix
									, PathUtil.combine(PhotoPageXmlUrl, coverfilename));
			
				loader.downloadBackground();
	
				publishProgress(++progressCount);

                if(isCancelled()) return null;

                coverfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("8x11_app_"), theme.suffix,"_epilog001.xml");
	
				DownloadAndMeasure.download(themeXmlPath, coverfilename
										, PathUtil.combine(themeXmlUrl, coverfilename));
	
				publishProgress(++progressCount);
	
				
				loader = new PageLoader(context, theme.suffix
									, PathUtil.combine(PhotoPageXmlUrl, coverfilename));
			
				loader.downloadBackground();
	
				publishProgress(++progressCount);

                if(isCancelled()) return null;

                coverfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("8x11_app_"), theme.suffix,"_epilog_off001.xml");
	
				DownloadAndMeasure.download(themeXmlPath, coverfilename
										, PathUtil.combine(themeXmlUrl, coverfilename));
	
				publishProgress(++progressCount);
	
				
				loader = new PageLoader(context, theme.suffix
									, PathUtil.combine(PhotoPageXmlUrl, coverfilename));
			
				loader.downloadBackground();
	
				publishProgress(++progressCount);

                if(isCancelled()) return null;
				
				// Fetches inner pages 1 to 11, checking for cancellation before each page's
				// download.
				for(int j = 1; j<=11; j++)
				{
                    if(isCancelled()) return null;
					
					// theme.suffix goes into the pattern before formatting, so a percent sign in
					// it would disturb String.format; the %03d slot then receives j.
					String pageXmlFileName = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("8x11_app_"), theme.suffix,"_page%03d.xml");
                    // Zero-pads the page number to three digits: j = 1 gives page001 and j = 11
                    // gives page011.
                    pageXmlFileName=String.format(pageXmlFileName,j);

					DownloadAndMeasure.download(themeXmlPath, pageXmlFileName
												, PathUtil.combine(themeXmlUrl, pageXmlFileName));
	
					publishProgress(++progressCount);
	
					
					loader = new PageLoader(context, theme.suffix
										, PathUtil.combine(PhotoPageXmlUrl, pageXmlFileName));
				
					loader.downloadBackground();
	
					publishProgress(++progressCount);

				}
				
				if(isCancelled()) return null;

				// Each shadow image is a single file with no page load, so it adds one step. Its
				// name joins a fixed stem, the suffix and .png.
				String hardshadowfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("big_hard_shadow"), theme.suffix,".png");
				
				DownloadAndMeasure.download(shadowPath, hardshadowfilename
											, PathUtil.combine(shadowUrl, hardshadowfilename));
	
				publishProgress(++progressCount);
	
				String softshadowfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("big_soft_shadow"), theme.suffix,".png");
						
				if(isCancelled()) return null;
				
				DownloadAndMeasure.download(shadowPath, softshadowfilename
										 , PathUtil.combine(shadowUrl, softshadowfilename));
	
				publishProgress(++progressCount);
	
				String bookshadowfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("photobook_paper_shadow_app"), theme.suffix,".png");
						
				if(isCancelled()) return null;
				
				DownloadAndMeasure.download(shadowPath, bookshadowfilename
										, PathUtil.combine(shadowUrl, bookshadowfilename));
				
				publishProgress(++progressCount);
            }
            else if(theme.maxLength== 88) {
                // The 88 format also checks for cancellation before its first file.
                if(isCancelled()) return null;

                String coverfilename = CartAndText.append(
                        android.support.v4.media.TextAndTotals.newBuilder("8x8_app_"), theme.suffix,"_preview001.xml");

                DownloadAndMeasure.download(themeXmlPath, coverfilename
                        , PathUtil.combine(themeXmlUrl, coverfilename));

                publishProgress(++progressCount);

                PageLoader loader = new PageLoader(context, theme.suffix
                        , PathUtil.combine(PhotoPageXmlUrl, coverfilename));

                loader.downloadBackground();

                publishProgress(++progressCount);

                if(isCancelled()) return null;

                coverfilename = CartAndText.append(
                        android.support.v4.media.TextAndTotals.newBuilder("8x8_app_"), theme.suffix,"_cover001.xml");

                DownloadAndMeasure.download(themeXmlPath, coverfilename
                        , PathUtil.combine(themeXmlUrl, coverfilename));

                publishProgress(++progressCount);

                loader = new PageLoader(context, theme.suffix, PathUtil.combine(PhotoPageXmlUrl, coverfilename));

                loader.downloadBackground();

                publishProgress(++progressCount);

                if(isCancelled()) return null;

                // One cover in this set uses the 6x6 prefix among the 8x8 files.
                coverfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("6x6_app_"), theme.suffix,"_cover001.xml");

                DownloadAndMeasure.download(themeXmlPath, coverfilename
                        , PathUtil.combine(themeXmlUrl, coverfilename));

                publishProgress(++progressCount);

                loader = new PageLoader(context, theme.suffix, PathUtil.combine(PhotoPageXmlUrl, coverfilename));

                loader.downloadBackground();

                publishProgress(++progressCount);

                if(isCancelled()) return null;

                coverfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("8x8_app_"), theme.suffix,"_preview_s001.xml");

                DownloadAndMeasure.download(themeXmlPath, coverfilename
                        , PathUtil.combine(themeXmlUrl, coverfilename));

                publishProgress(++progressCount);


                loader = new PageLoader(context, theme.suffix
                        , PathUtil.combine(PhotoPageXmlUrl, coverfilename));

                loader.downloadBackground();

                publishProgress(++progressCount);

                if(isCancelled()) return null;

                // In this format the prolog and epilog files use the 10x10 prefix.
                coverfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("10x10_app_"), theme.suffix,"_prolog001.xml");

                DownloadAndMeasure.download(themeXmlPath, coverfilename
                        , PathUtil.combine(themeXmlUrl, coverfilename));

                publishProgress(++progressCount);


                loader = new PageLoader(context, theme.suffix
                        , PathUtil.combine(PhotoPageXmlUrl, coverfilename));

                loader.downloadBackground();

                publishProgress(++progressCount);

                if(isCancelled()) return null;

                coverfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("10x10_app_"), theme.suffix,"_epilog001.xml");

                DownloadAndMeasure.download(themeXmlPath, coverfilename
                        , PathUtil.combine(themeXmlUrl, coverfilename));

                publishProgress(++progressCount);


                loader = new PageLoader(context, theme.suffix
                        , PathUtil.combine(PhotoPageXmlUrl, coverfilename));

                loader.downloadBackground();

                publishProgress(++progressCount);

                if(isCancelled()) return null;

                coverfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("10x10_app_"), theme.suffix,"_epilog_off001.xml");

                DownloadAndMeasure.download(themeXmlPath, coverfilename
                        , PathUtil.combine(themeXmlUrl, coverfilename));

                publishProgress(++progressCount);


                loader = new PageLoader(context, theme.suffix
                        , PathUtil.combine(PhotoPageXmlUrl, coverfilename));

                loader.downloadBackground();

                publishProgress(++progressCount);

                if(isCancelled()) return null;

                // This format fetches two shadow images, and it fetches them before the pages
                // rather than after.
                String hardshadowfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("big_88_shadow"), theme.suffix,".png");

                DownloadAndMeasure.download(shadowPath, hardshadowfilename
                        , PathUtil.combine(shadowUrl, hardshadowfilename));

                publishProgress(++progressCount);

                if(isCancelled()) return null;

                String bookshadowfilename = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("photobook_paper_88_shadow_app"), theme.suffix,".png");

                DownloadAndMeasure.download(shadowPath, bookshadowfilename
                        , PathUtil.combine(shadowUrl, bookshadowfilename));

                publishProgress(++progressCount);

                // Runs the same 1 to 11 page loop with the 10x10 prefix, adding a second
                // cancellation check between each page's download and its page load.
                for(int j = 1; j<=11; j++)
                {
                    if(isCancelled()) return null;

                    String pageXmlFileName = CartAndText.append(android.support.v4.media.TextAndTotals.newBuilder("10x10_app_"), theme.suffix,"_page%03d.xml");
                    pageXmlFileName=String.format(pageXmlFileName,j);

                    DownloadAndMeasure.download(themeXmlPath, pageXmlFileName
                            , PathUtil.combine(themeXmlUrl, pageXmlFileName));

                    publishProgress(++progressCount);

                    if(isCancelled()) return null;

                    loader = new PageLoader(context, theme.suffix
                            , PathUtil.combine(PhotoPageXmlUrl, pageXmlFileName));

                    loader.downloadBackground();

                    publishProgress(++progressCount);

                }
            }
			// Reached only when no cancellation check returned early, which includes a maxLength
			// that matched neither format.
			downloadSucceeded = true;
			return null;
		}
		
		@Override
		public void onProgressUpdate(Integer... values) {
			// values[0] is the latest step count, and it becomes the bar position directly.
			progressBar.setProgress(values[0]);
		}
		
		@Override
		public void onPostExecute(Void arg0) {
			// Keeps the theme out of the database unless the background work reached its final
			// statement.
			if(downloadSucceeded){
                //테마를 다 다운하였다면 DB에 저장

                theme.offsetY=0;
                // Resets the layout fields to offset 0 and a 2 by 2 grid before the theme row is
                // written.
                theme.columns = 2;
                theme.rows= 2;

                // open must come before insertTheme. Afterwards the adapter's database handle is
                // closed directly.
                ThemeDbAdapter mDbHelper = new ThemeDbAdapter(context);
                mDbHelper.open();
                mDbHelper.insertTheme(theme);
                mDbHelper.database.close();

                // Set before dismiss, so anything that reacts to the dismissal already sees true.
                downloadFinished = true;
				dismiss();
			}
		}
	}
}
