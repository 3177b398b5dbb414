/*
 * Reacts to the magnet option dialog closing. When the dialog was saved, each photo on the current
 * page is measured against the size its frame needs at 150 dpi on the first page of the newly
 * chosen product. If any photo falls short, a warning dialog lists them and the product is applied
 * only after the user confirms; otherwise it is applied at once. Applying means storing the
 * product in the shared static photobook, picking the category whose id matches the first photo's
 * fontColorName, and refreshing the pages.
 */
package fenralix.app.magnet;

import android.content.DialogInterface;

import app.galrilio.ui.BookInfo;
import app.design.MagnetOptionDialog;
import app.render.PageRenderer;
import app.sticker2.Project;
import app.upload.LandscapePhotoCheckDialog;

import fenralix.app.sticker.StickerPage;

public class MagnetEditOverlapListener implements DialogInterface.OnDismissListener {
    public final MagnetEditActivity.DesignSelectTask task;

    public MagnetEditOverlapListener(MagnetEditActivity.DesignSelectTask designSelectTask) {
        this.task = designSelectTask;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        final MagnetOptionDialog magnetOptionDialog = (MagnetOptionDialog) dialog;

        if (magnetOptionDialog.saved) {
            LandscapePhotoCheckDialog checkDialog = new LandscapePhotoCheckDialog(task.activity);
            checkDialog.showOkOnly = true;

            Project page = MagnetEditActivity.pages.get(task.activity.currentPage);

            int dpi = 150;

            String layoutId = magnetOptionDialog.product.photos.get(0).fontColorName;

            StickerPage stickerPage = magnetOptionDialog.product.buildPagesWithLayers(task.activity).get(0);

            // 권장 해상도보다 작은 사진을 모은다.
            for (int i = 0; i < page.images.size() && i < stickerPage.imageFrames.size(); i++) {
                // The loop stops at the shorter of the page's images and the new layout's frames,
                // so photos without a matching frame are not checked. Empty slots are skipped.
                if (page.images.get(i) == null) continue;

                int photoWidth = page.images.get(i).imageWidth;
                int photoHeight = page.images.get(i).imageHeight;
                // Both recommended sizes use the same 150 dpi, page size and layout id; only the
                // frame dimension passed in differs.
                int recommendWidth = PageRenderer.computeScaledWidth(dpi, stickerPage.getPageWidth(), stickerPage.getPageHeight(), layoutId, stickerPage.imageFrames.get(i).frameWidth, layoutId);
                int recommendHeight = PageRenderer.computeScaledHeight(dpi, stickerPage.getPageWidth(), stickerPage.getPageHeight(), layoutId, stickerPage.imageFrames.get(i).frameHeight, layoutId);

                // A photo is flagged when either side is too small. For example, 800x1200 against
                // a recommendation of 1000x900 is flagged for its width. The five lists grow
                // together, so one index describes one flagged photo.
                if (photoWidth < recommendWidth || photoHeight < recommendHeight) {
                    checkDialog.photoPaths.add(page.images.get(i).name);
                    checkDialog.photoWidths.add(photoWidth);
                    checkDialog.photoHeights.add(photoHeight);
                    checkDialog.recommendWidths.add(recommendWidth);
                    checkDialog.recommendHeights.add(recommendHeight);
                }
            }

            if (checkDialog.photoPaths.size() > 0) {
                checkDialog.show();
                // The listener is attached right after show, which still precedes any dismissal by
                // the user. Leaving without confirming keeps the old product and category.
                checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LandscapePhotoCheckDialog checkDialog = (LandscapePhotoCheckDialog) dialog;
                        checkDialog.showOkOnly = true;

                        if (checkDialog.confirmed) {
                            MagnetEditActivity.photobook = magnetOptionDialog.product;
                            // Category is cleared first so that, when no category id matches, it
                            // stays null rather than keeping the previous product's category.
                            task.activity.category = null;
                            for (BookInfo categoryInfo : task.activity.categories) {
                                if (MagnetEditActivity.photobook.photos.get(0).fontColorName.equals(categoryInfo.id)) {
                                    task.activity.category = categoryInfo;
                                    break;
                                }
                            }

                            task.activity.refreshPages();
                        }
                    }
                });
            } else {
                MagnetEditActivity.photobook = magnetOptionDialog.product;
                task.activity.category = null;

                for (BookInfo categoryInfo : task.activity.categories) {
                    if (MagnetEditActivity.photobook.photos.get(0).fontColorName.equals(categoryInfo.id)) {
                        task.activity.category = categoryInfo;
                        break;
                    }
                }
                task.activity.refreshPages();
            }
        } else return;
    }
}
