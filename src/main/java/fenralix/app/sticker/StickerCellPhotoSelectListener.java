/*
 * Opens a photo picker when a locked sticker cell is tapped. It records the tapped cell's index on
 * the host fragment's sticker page, then derives a size code from the sticker mode. From that code
 * it computes the minimum pixel width and height a chosen photo must have for the cell's frame. It
 * then launches the portrait or landscape single-photo picker with those limits. The picker's
 * result comes back to the host activity under request code 15.
 */
package fenralix.app.sticker;

import android.content.Intent;
import android.view.View;

import app.model.BookmarkStore;
import app.render.PageRenderer;

import fenralix.app.drag.StickerImageCell;
import fenralix.app.general.LandOnePhotoSelectActivity;
import fenralix.app.general.PortOnePhotoSelectActivity;
import fenralix.app.magnet.MagnetEditActivity;

/**
 * 셀 클릭 → 사진 선택 화면 열기
 */
public class StickerCellPhotoSelectListener implements View.OnClickListener {

    public final StickerEditPageFragment host;

    public StickerCellPhotoSelectListener(StickerEditPageFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View v) {
        // The tag is unboxed to int, so every view using this listener must carry an Integer tag;
        // a null tag would throw NullPointerException here.
        this.host.stickerPage.index = (int) v.getTag();
        // Only locked cells open the picker; unlocked cells just update the index. The cast
        // requires the clicked view to be a StickerImageCell.
        if (((StickerImageCell) v).locked) {
            this.host.stickerPage.index = (int) v.getTag();

            // Mode 13 reads the size code from the first photo's fontColorName, so photos must be
            // non-empty in that mode; other modes map the mode number through codeToStickerSize.
            String sizeCode = this.host.stickerConfig.mode == 13
                    ? this.host.stickerConfig.photos.get(0).fontColorName
                    : PageRenderer.codeToStickerSize(this.host.stickerConfig.mode);

            float pageW = this.host.stickerPage.getPageWidth();
            float pageH = this.host.stickerPage.getPageHeight();

            StickerPage stickerPage2 = this.host.stickerPage;
            float frameW = stickerPage2.imageFrames.get(stickerPage2.index).frameWidth;
            StickerPage stickerPage3 = this.host.stickerPage;
            float frameH = stickerPage3.imageFrames.get(stickerPage3.index).frameHeight;
            // The size code is passed both before and after the frame width, and 150 is the base
            // value handed to the renderer.
            int minWidth = PageRenderer.computeScaledWidth(150, pageW, pageH, sizeCode, frameW, sizeCode);

            float pageW2 = this.host.stickerPage.getPageWidth();
            float pageH2 = this.host.stickerPage.getPageHeight();

            StickerPage stickerPage4 = this.host.stickerPage;
            float frameW2 = stickerPage4.imageFrames.get(stickerPage4.index).frameWidth;
            StickerPage stickerPage5 = this.host.stickerPage;
            int minHeight = PageRenderer.computeScaledHeight(150, pageW2, pageH2, sizeCode,
                    stickerPage5.imageFrames.get(stickerPage5.index).frameHeight, sizeCode);

            // The shared bookmark list is emptied so the picker starts without earlier selections.
            BookmarkStore.bookmarks.clear();
            // The portrait picker is the default; mode 13 swaps in the landscape picker before any
            // extras are added.
            Intent selectIntent = new Intent(this.host.context, PortOnePhotoSelectActivity.class);
            if (this.host.stickerConfig.mode == 13) {
                selectIntent = new Intent(this.host.context, LandOnePhotoSelectActivity.class);
            }
            selectIntent.putExtra("ALLOW", true);
            selectIntent.putExtra("MIN_WIDTH", minWidth);
            selectIntent.putExtra("MIN_HEIGHT", minHeight);
            if (this.host.stickerConfig.mode == 13) {
                StickerProject project = MagnetEditActivity.photobook;
            } else {
                StickerProject project = StickerEditActivity.sticker;
            }
            // The result goes to the hosting activity's onActivityResult, not the fragment's,
            // under request code 15.
            this.host.getActivity().startActivityForResult(selectIntent, 15);
        }
    }
}
