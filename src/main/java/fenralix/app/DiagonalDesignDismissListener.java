/*
 * Handles the closing of the diagonal frame download dialog. Only when the dialog reports the
 * download finished does it save the downloaded version under diagonal_local_version, open the
 * diagonal frame design selection screen and empty the shared bookmark list.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;

import app.download2.DownloadDialog;
import app.model.BookmarkStore;
import app.render.AppUtils;

import fenralix.app.diagonal.DiagonalFrameDesignSelectActivity;

public class DiagonalDesignDismissListener implements DialogInterface.OnDismissListener {
    public final MainHomeActivity.ProductLauncher.DiagonalVersionCheckTask owner;
    public DiagonalDesignDismissListener(MainHomeActivity.ProductLauncher.DiagonalVersionCheckTask owner) {
        this.owner = owner;
    }

    public void onDismiss(DialogInterface dialog) {
        DownloadDialog d = (DownloadDialog) dialog;
        // If the download did not finish, the dismissal saves no version and opens no screen.
        if(d.finished) {
            //	프레임 다운로드 완료
            AppUtils.setPrefInt(owner.parent.activity, "diagonal_local_version", owner.version);
            Intent nextIntent = new Intent(owner.parent.activity, DiagonalFrameDesignSelectActivity.class);
            owner.parent.activity.startActivity(nextIntent);
            BookmarkStore.bookmarks.clear();
        }
    }
}
