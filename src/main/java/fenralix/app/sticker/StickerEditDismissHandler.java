/*
 * Handles the closing of the tin-case option dialog. Nothing happens unless the user confirmed. On
 * confirmation the order from the dialog becomes the shared sticker project and its pages are
 * rebuilt. The loading task's sticker list and row groups are attached to the rebuilt pages and
 * the project. Every page's background file and every icon file missing from local storage is
 * downloaded. Finally the activity's pager is set up, the first page is selected and the product
 * info is refreshed.
 */
package fenralix.app.sticker;

import android.content.DialogInterface;

import androidx.appcompat.widget.DownloadAndMeasure;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.sticker2.Project;
import app.upload.TinCaseOptionDialog;

import util.PathUtil;

import java.io.File;

/**
 * 옵션 선택이 확인되면 페이지를 다시 구성하고 없는 배경/아이콘 리소스를 내려받음
 */
public class StickerEditDismissHandler implements DialogInterface.OnDismissListener {
    public final StickerEditActivity.LoadPreviewTask host;

    public StickerEditDismissHandler(StickerEditActivity.LoadPreviewTask task) {
        super();
        this.host = task;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        TinCaseOptionDialog optionDialog = (TinCaseOptionDialog) dialog;
        // A cancelled dialog leaves the current project and pages untouched.
        if (optionDialog.confirmed) {
            StickerEditActivity.sticker = optionDialog.order;
            // buildPages needs the new project already stored, since later steps read the static
            // pages list.
            StickerEditActivity.pages = StickerEditActivity.sticker.buildPages(this.host.activity);
            Project firstPage = StickerEditActivity.pages.get(0);
            // The first page's images are replaced by the task's list, so pages must hold at least
            // one page or get(0) throws.
            firstPage.images = this.host.stickerList;
            StickerProject sticker = StickerEditActivity.sticker;
            sticker.stickerGroups = this.host.stickerRows;

            StickerEditActivity hostActivity = this.host.activity;
            long orderId = hostActivity.orderId;
            // An order id of 0 means no existing order, so the project keeps the timestamp it was
            // created with.
            if (orderId != 0L) {
                sticker.timestamp = orderId;
            }

            AppUtils.getServerUrl(hostActivity);
            AppUtils.getServerUrl(this.host.activity);

            String backgroundPath = StoragePaths.stickerPBackgroundPath;
            String iconPath       = StoragePaths.stickerPIconPath;

            // Both target directories are created before any file check or download writes into
            // them.
            PageRenderer.ensureDirectory(backgroundPath);

            PageRenderer.ensureDirectory(iconPath);
            int i = 0;
            while (i < StickerEditActivity.pages.size()) {
                StickerPage page = StickerEditActivity.pages.get(i);
                i++;
            }

            i = 0;
            while (i < StickerEditActivity.pages.size()) {
                StickerPage page = StickerEditActivity.pages.get(i);
                String bgName = page.getBackgroundFileName();
                File f = new File(PathUtil.join(backgroundPath, bgName));
                // Only files that are absent locally are fetched, so a second confirmation
                // downloads nothing already stored.
                if (!f.exists()) {
                    String bgUrl = PathUtil.join("https://files.example//download/tincase_s1/background/", bgName);
                    // Spaces in file names are encoded as %20 so the URL stays valid; other
                    // characters pass through unchanged.
                    if (bgUrl.contains(" ")) bgUrl = bgUrl.replaceAll(" ", "%20");
                    DownloadAndMeasure.download(backgroundPath, bgName, bgUrl);
                }

                int j = 0;
                // Each icon on the page is checked the same way, against the icon directory and
                // icon URL.
                while (j < page.iconFrames.size()) {
                    StickerPage.IconFrame iconFrame = page.iconFrames.get(j);
                    String iconName = iconFrame.filename;
                    f = new File(PathUtil.join(iconPath, iconName));
                    if (!f.exists()) {
                        String iconUrl = PathUtil.join("https://files.example//download/tincase_s1/icon/", iconName);
                        if (iconUrl.contains(" ")) iconUrl = iconUrl.replaceAll(" ", "%20");
                        DownloadAndMeasure.download(iconPath, iconName, iconUrl);
                    }
                    j++;
                }
                // These two lines only advance i by one to the next page.
                j = i + 1;
                i = j;
            }
            // The pager is rebuilt only after the download loop, so pages are displayed once their
            // resources have been requested.
            this.host.activity.setupPager();
            this.host.activity.onPageSelected(0);
            this.host.activity.updateProductInfo();
        }
    }
}
