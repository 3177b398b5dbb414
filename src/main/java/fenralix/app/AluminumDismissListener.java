/*
 * Handles the closing of the aluminum frame download dialog. Only when the dialog reports the
 * download finished does it save the downloaded version to preferences, open the aluminum frame
 * design selection screen from the launcher's activity and empty the shared bookmark list.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.quasaria.ProductDownloadDialog;
import app.model.BookmarkStore;
import app.render.AppUtils;

import fenralix.app.aluminum.AluminumFrameDesignSelectActivity;

public class AluminumDismissListener implements DialogInterface.OnDismissListener {
    public final MainHomeActivity.ProductLauncher.AluminumVersionCheckTask owner;
    public AluminumDismissListener(MainHomeActivity.ProductLauncher.AluminumVersionCheckTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ProductDownloadDialog d = (ProductDownloadDialog) dialog;
        // If the dialog closes without a finished download, nothing happens: no version is saved
        // and no screen opens.
        if(d.finished) {
            //	프레임 다운로드 완료
            AppUtils.setPrefInt(owner.parent.activity, "aluminum_local_version", owner.version);
            Intent nextIntent = new Intent(owner.parent.activity, AluminumFrameDesignSelectActivity.class);
            owner.parent.activity.startActivity(nextIntent);
            // The bookmark list is cleared only on this finished path, after the next screen has
            // been requested.
            BookmarkStore.bookmarks.clear();
        }
    }
}
