/*
 * Opens the photo picker when a plain-mode image cell is clicked. Every click stores the cell's
 * tag as pageData.anchorIndex. In plain mode, the frame at that index and the page size name give
 * a minimum width and height through PageRenderer.computeScaledWidth and computeScaledHeight.
 * These are passed to LandOnePhotoSelectActivity, which is started with request code 15 after
 * BookmarkStore.bookmarks is cleared.
 */
package app.galrilio.layoutchange;

import android.content.Intent;
import android.view.View;

import app.model.BookmarkStore;
import app.render.PageRenderer;
import fenralix.app.drag.GalriLioImageCell;
import fenralix.app.galrilio.GalriLioPageFragment;
import fenralix.app.general.LandOnePhotoSelectActivity;

/**
 * Click on an image cell in plain mode - opens photo picker
 */
public class PhotoCellClickListener implements View.OnClickListener {
    public final GalriLioPageFragment fragment;

    public PhotoCellClickListener(GalriLioPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Get & save selected image cell
        fragment.pageData.anchorIndex = (Integer) view.getTag();

        // Launch photo selector
        GalriLioImageCell imageCell = (GalriLioImageCell) view;
        // The view must be a GalriLioImageCell with an Integer tag, or the casts throw. Non-plain
        // cells only get anchorIndex set.
        if (imageCell.plainMode) {
            fragment.pageData.anchorIndex = (Integer) view.getTag();

            String defaultSizeName = "10x10";
            int pageType = fragment.pageData.pageType;
            String effectiveSizeName;
            // pageType 1 uses the book's paper size name; any other type uses "10x10".
            if (pageType == 1) {
                effectiveSizeName = PageRenderer.getPaperSizeName2(fragment.bookInfo.version);
            } else {
                effectiveSizeName = defaultSizeName;
            }

            // Half the frame width is used: a frame 2000 wide and 1000 high passes 1000 and 1000.
            float dpRenderWidth = fragment.pageData.getFrameWidth() / 2.0f;
            float dpRenderHeight = fragment.pageData.getFrameHeight();
            float targetWidth = fragment.pageData.imageFrames.get(fragment.pageData.anchorIndex).width;
            float targetHeight = fragment.pageData.imageFrames.get(fragment.pageData.anchorIndex).height;
            String bookSizeName = PageRenderer.getPaperSizeName2(fragment.bookInfo.version);

            int scaledWidth = PageRenderer.computeScaledWidth(
                    150, dpRenderWidth, dpRenderHeight, effectiveSizeName, targetWidth, bookSizeName);

            // The second group recomputes the same inputs. The height call then takes the frame's
            // height where the width call took its width.
            float dpRenderWidth2 = fragment.pageData.getFrameWidth() / 2.0f;
            float dpRenderHeight2 = fragment.pageData.getFrameHeight();
            float targetWidth2 = fragment.pageData.imageFrames.get(fragment.pageData.anchorIndex).width;
            float targetHeight2 = fragment.pageData.imageFrames.get(fragment.pageData.anchorIndex).height;
            String bookSizeName2 = PageRenderer.getPaperSizeName2(fragment.bookInfo.version);

            int scaledHeight = PageRenderer.computeScaledHeight(
                    150, dpRenderWidth2, dpRenderHeight2, effectiveSizeName, targetHeight2, bookSizeName2);

            BookmarkStore.bookmarks.clear();
            Intent intent = new Intent(fragment.context, LandOnePhotoSelectActivity.class);
            intent.putExtra("MIN_WIDTH", scaledWidth);
            intent.putExtra("MIN_HEIGHT", scaledHeight);
            // Started from the fragment's activity, so the result with code 15 goes to that
            // activity's onActivityResult.
            fragment.getActivity().startActivityForResult(intent, 15);
        }
    }
}
