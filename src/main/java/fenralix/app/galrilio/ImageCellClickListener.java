/*
 * Handles a tap on a photo cell in a page fragment. It records the cell's index as the page's
 * anchor. For cells in plain mode it computes a minimum width and height from the anchored frame,
 * the page frame and the paper size names. It then launches the single-photo picker through the
 * fragment's activity with request code 15, so the result arrives in that activity's
 * onActivityResult.
 */
package fenralix.app.galrilio;

import fenralix.app.olddicabook.GalriLioEditActivity;

import android.content.Intent;
import android.view.View;

import app.model.BookmarkStore;
import app.model.OrderItem;
import app.render.PageRenderer;

import fenralix.app.drag.GalriLioImageCell;
import fenralix.app.general.LandOnePhotoSelectActivity;

public class ImageCellClickListener implements View.OnClickListener {
    public final GalriLioPageFragment fragment;

    public ImageCellClickListener(GalriLioPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Set before the mode check, so anchorIndex changes on every tap even when no picker
        // opens.
        fragment.pageData.anchorIndex = (Integer) view.getTag();
        GalriLioImageCell imageCell = (GalriLioImageCell) view;
        if (imageCell.plainMode) {
            fragment.pageData.anchorIndex = (Integer) view.getTag();
            // Defaults to the "10x10" name; only pageType 1 uses the book's own size name from
            // bookInfo.version.
            String paperTypeName = "10x10";
            if (fragment.pageData.pageType == 1) {
                paperTypeName = PageRenderer.getPaperSizeName2(fragment.bookInfo.version);
            }
            PageLayout pageLayout = fragment.pageData;
            // Both minimums use the same call shape with 150, half the page frame width and the
            // full frame height; only the anchored frame's width versus height differs between
            // them.
            int minWidth = PageRenderer.computeScaledWidth(
                    150,
                    pageLayout.getFrameWidth() / 2.0f,
                    pageLayout.getFrameHeight(),
                    paperTypeName,
                    pageLayout.imageFrames.get(pageLayout.anchorIndex).width,
                    PageRenderer.getPaperSizeName2(fragment.bookInfo.version)
            );
            PageLayout pageLayout2 = fragment.pageData;
            int minHeight = PageRenderer.computeScaledHeight(
                    150,
                    pageLayout2.getFrameWidth() / 2.0f,
                    pageLayout2.getFrameHeight(),
                    paperTypeName,
                    pageLayout2.imageFrames.get(pageLayout2.anchorIndex).height,
                    PageRenderer.getPaperSizeName2(fragment.bookInfo.version)
            );
            // The shared static bookmark list is emptied before every launch of the picker.
            BookmarkStore.bookmarks.clear();
            Intent intent = new Intent(fragment.context, LandOnePhotoSelectActivity.class);
            intent.putExtra("MIN_WIDTH", minWidth);
            intent.putExtra("MIN_HEIGHT", minHeight);
            OrderItem book = GalriLioEditActivity.orderItem;
            fragment.getActivity().startActivityForResult(intent, 15);
        }
    }
}
