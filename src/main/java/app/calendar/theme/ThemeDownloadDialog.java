/*
 * Shows a confirmation dialog for fetching one calendar theme's page XML files and, once
 * confirmed, runs a background task that downloads them. The confirm button swaps the button area
 * for a progress area, hands the progress bar to a new DownloadTask and starts it. The task sizes
 * the bar, downloads the prolog, cover and per-month page files into the theme's XML directory and
 * passes each one to PageLoader.copyToLocal. On success it records the theme in the CAL_THEME_INFO
 * table and closes the dialog. The dialog and task share the theme, the context and the success
 * and downloaded flags.
 */
package app.calendar.theme;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.model.CalendarTheme;
import app.model.PageLoader;

import fenralix.app.R;

import app.render.AppUtils;
import app.render.StoragePaths;
import app.catalog3.CalendarConfig;
import app.cart.CalendarThemeDb;

public class ThemeDownloadDialog extends Dialog {

	/**
	 * Set to true only after a successful download has been recorded in the database, just before
	 * the dialog closes.
	 */
	public boolean downloaded = false;
	public String statusMessage = "달력 서비스를\n업데이트 합니다.";
	public CalendarTheme theme;
	public Context context;
	public DownloadTask downloadTask;
	/**
	 * Written on the background thread at the very end of doInBackground and read in
	 * onPostExecute, so it stays false if doInBackground does not reach its end.
	 */
	public boolean success = false;
	public ThemeDownloadDialog(Context context, CalendarTheme theme, String statusMessage) {
		super(context);
		this.context = context;
		this.theme = theme;
		this.statusMessage = statusMessage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dlg_photoframe_download);

		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.layoutButtons).setVisibility(View.GONE);
				findViewById(R.id.layoutDownload).setVisibility(View.VISIBLE);
				downloadTask = new DownloadTask();
				// The progress bar must be assigned before execute, because onPreExecute uses it
				// straight away on the UI thread.
				downloadTask.progressBar = findViewById(R.id.progressBar);
				downloadTask.execute();
				
			}
		});
		
		((TextView) findViewById(R.id.txtPercentValue)).setVisibility(View.GONE);
		
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		TextView titleView = findViewById(R.id.txtFontName);
		titleView.setText(statusMessage);
		titleView = findViewById(R.id.txtFontSize);

        // theme.label is shown as the download size in megabytes.
        titleView.setText("다운로드 사이즈 - " + theme.label + "MB");
		// The progress area starts hidden, and only the confirm button reveals it.
		findViewById(R.id.layoutDownload).setVisibility(View.GONE);
	}
	
	public class DownloadTask extends AsyncTask<Void, Integer, Void> {

		public int progressCount = 0;
		public ProgressBar progressBar;
		
		@Override
		public void onPreExecute() {
			
			progressBar.setProgress(0);
			
			File dir = new File(StoragePaths.calendarPath);
			if(!dir.isDirectory())
				dir.mkdir();
			
			// The stop month is endMonth + 14, reduced by 12 for each extra year: endMonth 5 gives
			// 19, which is reduced once to 7, with last_year one past endYear.
			int year = CalendarConfig.startYear, month = CalendarConfig.startMonth, real_end = CalendarConfig.endMonth+14;
			int last_year = CalendarConfig.endYear;
			while(real_end > 13) {
				real_end -= 12;
				last_year++;
			}
			
			// count is the number of month steps from the start month to the stop month, one fewer
			// than the number of months the download loop visits.
			int count = 0;	
			while(true) {
				if(year == last_year && month == real_end)
					break;
				month++;
				if(month == 13) {
					month = 1;
					year++;
				}
				count++;
			}
			
			// Three progress units are budgeted per month step, matching the three publishProgress
			// calls made for each month in doInBackground.
			int total_count = CalendarConfig.prologIndexes.size()+CalendarConfig.coverIndexes.size() +count*3;

			progressBar.setMax(total_count);
		}	
		
		@Override
		public Void doInBackground(Void... arg0) {

			// mkdirs creates any missing parent directories, unlike the single mkdir used for the
			// calendar root.
			File dir = new File(theme.getXmlPath());
			if(!dir.isDirectory())
				dir.mkdirs();
			String path;
			
			// Each remote file sits under theme.thumbPath with the same name it is saved under
			// locally.
			for(int index : CalendarConfig.prologIndexes) {

				path = theme.getXmlPath()+"epliog_"+index+".xml";
				AppUtils.downloadFile(theme.thumbPath+ "epliog_" + index + ".xml", path);
				
				new PageLoader(context, theme, path).copyToLocal();

                publishProgress(++progressCount);
			}
			
			for(int i : CalendarConfig.coverIndexes) {
				
				path =  theme.getXmlPath()+"cover_"+i+".xml";
				AppUtils.downloadFile(theme.thumbPath+ "cover_" + i + ".xml", path);

				new PageLoader(context, theme, path).copyToLocal();

                publishProgress(++progressCount);
			}
			
			int year = CalendarConfig.startYear, month = CalendarConfig.startMonth, real_end = CalendarConfig.endMonth+14;
			int last_year = CalendarConfig.endYear;

			while(real_end > 13) {
				real_end -= 12;
				last_year++;
			}
			
			loop:
				while(true) {

					path = theme.getXmlPath() + "page_" + year + String.format("%02d", month) + "A.xml";
					AppUtils.downloadFile(theme.thumbPath + "page_" + year + String.format("%02d", month) + "A.xml", path);

					new PageLoader(context, theme, path).copyToLocal();
					publishProgress(++progressCount);

					path = theme.getXmlPath() + "page_" + year + String.format("%02d", month) + "B.xml";
					AppUtils.downloadFile(theme.thumbPath + "page_" + year + String.format("%02d", month) + "B.xml", path);

					new PageLoader(context, theme, path).copyToLocal();

					publishProgress(++progressCount);

					// Only bundled themes get the extra page_off A file, and it comes from
					// getXmlUrl rather than thumbPath.
					if(theme.isBundledTheme()) {
						path = theme.getXmlPath()+"page_off_"+year+String.format("%02d", month)+"A.xml";

						AppUtils.downloadFile(theme.getXmlUrl(context) + "page_off_" + year + String.format("%02d", month) + "A.xml", path);

						new PageLoader(context, theme, path).copyToLocal();
					}
					
					// This update runs whether or not the page_off file was fetched, so every
					// month advances the bar by three.
					publishProgress(++progressCount);
					
					// The stop test comes after the downloads, so the stop month itself is fetched
					// before the loop ends.
					if(year == last_year && month == real_end)
						break loop;
					
					month++;
					if(month == 13) {
						month = 1;
						year++;
					}			
				}
			success = true;
		
			return null;
		}

		@Override
		public void onProgressUpdate(Integer... progress) {
			progressBar.setProgress(progress[0]);
		}
		
		@Override
		public void onPostExecute(Void result) {
			
			// A failed run leaves the dialog open with its progress area showing.
			if(success) {
				SharedPreferences preferences = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.commit();
				
				ArrayList<CalendarTheme> themes = CalendarConfig.deskThemes;
				CalendarTheme newVersionTheme = theme;
				String name = newVersionTheme.themeName, path = newVersionTheme.packageName;
				String type = newVersionTheme.category;
				int version = newVersionTheme.mode;
				
				// The row is keyed by packageName, stored as path, and category, stored as type;
				// mode is saved as version.
				SQLiteOpenHelper helper = new CalendarThemeDb.CalendarThemeDbHelper(context);
				SQLiteDatabase db = helper.getWritableDatabase();
				String where = "path=? and type=?";
				// replace any existing row for this theme
				db.delete("CAL_THEME_INFO", where, new String[] { path, type });
				ContentValues cv = new ContentValues();
				cv.put("name", name);
				cv.put("path", path);
				cv.put("version", version);
				cv.put("type", type);
				db.insert("CAL_THEME_INFO", null, cv);
				helper.close();
				
				theme.sortOrder = 0;
				downloaded = true; 
				
				dismiss();
			}
			
		}
	}
	
}
