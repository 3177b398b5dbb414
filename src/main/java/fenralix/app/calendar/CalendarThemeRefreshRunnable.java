/*
 * Refreshes the theme list by calling notifyDataSetChanged on the adapter of the activity reached
 * through the given ThemeDownloadTask.
 */
package fenralix.app.calendar;

public class CalendarThemeRefreshRunnable implements Runnable {
	
	  public final CalendarThemeMainActivity.ThemeDownloadTask holder;
	  
      public CalendarThemeRefreshRunnable(CalendarThemeMainActivity.ThemeDownloadTask holderIn) {
    	  holder=holderIn;
      }

      public void run() {
        holder.activity.themeAdapter.notifyDataSetChanged();
      }
    }
