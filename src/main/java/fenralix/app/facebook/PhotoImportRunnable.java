/*
 * Copies the photos collected by PhotoFetchTask into the session at index 3 of
 * BookmarkStore.sessions, replacing its entries, then saves a preference flag, returns RESULT_OK
 * and closes the login activity. It reads the task's five lists by shared index, so they must be
 * equal in length.
 */
package fenralix.app.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Vector;

import app.model.BookmarkStore;
import app.model.EntryList;

public class PhotoImportRunnable implements Runnable {
  public final FacebookLoginActivity.PhotoFetchTask fetchTask;

  public PhotoImportRunnable(FacebookLoginActivity.PhotoFetchTask fetchTask) {
    this.fetchTask = fetchTask;
  }

  @Override
  public void run() {
       new Vector();
       // Entries are cleared first and count is set to the number of photos, so a repeated import
       // replaces rather than appends.
       BookmarkStore.sessions.elementAt(3).entries.clear();
       BookmarkStore.sessions.elementAt(3).count = this.fetchTask.photoSources.size();
       for (int i = 0; i < this.fetchTask.photoSources.size(); i++) {
           Log.e("log", this.fetchTask.photoSources.get(i));
           EntryList.ListEntry e = new EntryList.ListEntry();
           e.entryId = i;
           // description holds the full source URL, extra and tag the thumbnail, and url the
           // dotted date string.
           e.description=this.fetchTask.photoSources.get(i);
           e.extra=this.fetchTask.photoPictures.get(i);
           e.tag=this.fetchTask.photoPictures.get(i);
           e.url=this.fetchTask.photoDates.get(i);
           // Drops the query and the first seven characters, then turns slashes into underscores,
           // so an https source yields a name starting with an underscore.
           e.label=  e.description.split("\\?")[0].substring(7).replace("/", "_");
           // Takes the text after the last dot of the path, such as jpg; with no dot, lastIndexOf
           // gives -1 and the whole path is kept.
           e.imageUrl= e.description.split("\\?")[0].substring(e.description.split("\\?")[0].lastIndexOf(".") + 1);
           e.width=this.fetchTask.photoWidths.get(i);
           e.height=this.fetchTask.photoHeights.get(i);

           BookmarkStore.sessions.elementAt(3).entries.add(e);
       }

       // commit writes synchronously, so the flag is saved before the activity finishes.
       SharedPreferences.Editor preference = fetchTask.loginActivity.getSharedPreferences("fenralix_photo",  FacebookLoginActivity.MODE_PRIVATE).edit();
       preference.putBoolean("selphotofromfacebook",true);
       preference.commit();

       Intent data = new Intent();
       this.fetchTask.loginActivity.setResult(Activity.RESULT_OK, data);
       this.fetchTask.loginActivity.finish();
       this.fetchTask.loginActivity.overridePendingTransition(0, 0);

       // The dialog is dismissed after finish; an IllegalArgumentException from that call is
       // ignored.
       if (this.fetchTask.progressDialog != null && this.fetchTask.progressDialog.isShowing()) {
           try {
              this.fetchTask. progressDialog.dismiss();
               this.fetchTask.progressDialog = null;
           } catch (IllegalArgumentException e) {
           }
       }
  }
}
