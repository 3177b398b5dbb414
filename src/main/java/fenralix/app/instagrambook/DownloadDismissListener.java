/*
 * Reacts to the close of the theme download confirmation dialog for the owning theme-check task's
 * cover activity. On confirmation it opens a ThemeDownloadDialog for the selected theme at the
 * book's page size. When that second dialog closes, it returns to CartActivity, but only if the
 * activity was opened from the cart. On decline it makes the same cart return at once, so both
 * answers end in the same place for a book opened from the cart.
 */
package fenralix.app.instagrambook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.AppConfig;

import app.background.FontDownloadConfirmDialog;
import book.ThemeDownloadDialog;
import fenralix.app.CartActivity;

public class DownloadDismissListener implements DialogInterface.OnDismissListener {
   public final InstagramBookCoverActivity.ThemeCheckTask owner;

   public DownloadDismissListener(InstagramBookCoverActivity.ThemeCheckTask owner) {
      this.owner = owner;
   }

   @Override
   public void onDismiss(DialogInterface dialogInterface) {
      // The cast limits this listener to FontDownloadConfirmDialog instances; any other dialog
      // throws ClassCastException.
      if (((FontDownloadConfirmDialog)dialogInterface).confirmed) {
         // The download message is the selected theme's name with a fixed suffix appended through
         // AppConfig.buildMessage.
         String message = AppConfig.buildMessage(new StringBuilder(), this.owner.activity.selectedTheme.name, " 테마를 다운로드 합니다.");
         InstagramBookCoverActivity activity = this.owner.activity;
         Dialog dialog = new ThemeDownloadDialog(activity, activity.book.pageSize, activity.selectedTheme, message);
         dialog.show();
         // The cart return waits for the download dialog to close rather than happening here, so
         // the activity stays alive while the download dialog is on screen.
         dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dismissed) {
               if (DownloadDismissListener.this.owner.activity.fromCart) {
                  Intent intent = new Intent(DownloadDismissListener.this.owner.activity, CartActivity.class);
                  DownloadDismissListener.this.owner.activity.startActivity(intent);
                  DownloadDismissListener.this.owner.activity.finish();
                  DownloadDismissListener.this.owner.activity.overridePendingTransition(0, 0);
               }

            }
         });
      } else if (this.owner.activity.fromCart) {
         Intent intent = new Intent(this.owner.activity, CartActivity.class);
         this.owner.activity.startActivity(intent);
         this.owner.activity.finish();
         this.owner.activity.overridePendingTransition(0, 0);
      }

   }
}
