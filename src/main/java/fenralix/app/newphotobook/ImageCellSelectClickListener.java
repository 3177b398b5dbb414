/*
 * Handles a tap on an image cell by recording the cell's tag as the page's current frame index.
 * Only for cells that use default drawing does it compute a minimum width and height for that
 * frame and open LandOnePhotoSelectActivity for a result with those limits.
 */
package fenralix.app.newphotobook;

import android.content.Intent;
import android.view.View;

import app.model.BookmarkStore;

import app.render.PageRenderer;

import fenralix.app.drag.NewPhotoBookImageCell;
import fenralix.app.general.LandOnePhotoSelectActivity;

public class ImageCellSelectClickListener implements View.OnClickListener {
    public final PhotoBookPageFragment fragment;

    public ImageCellSelectClickListener(PhotoBookPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View cell) {
        // The index is stored before the default-draw check, so cells that return early still
        // update pageNumber.
        fragment.page.pageNumber = (Integer) cell.getTag();
        NewPhotoBookImageCell imageCell = (NewPhotoBookImageCell) cell;
        if (!imageCell.useDefaultDraw) {
            return;
        }

        fragment.page.pageNumber = (Integer) cell.getTag();

        String book = "10x10";

        // 페이지 종류가 1이면 책 규격에 맞는 크기 라벨 사용
        if (fragment.page.layoutType == 1) {
            book = PageRenderer.getSizeLabel4(fragment.book.pagesPerSpread);
        }

        // 사진틀 크기에 맞는 최소 이미지 크기 계산
        int pageSize = PageRenderer.computeScaledWidth(
                150,
                fragment.page.getLayoutWidth() / 2.0F,
                fragment.page.getLayoutHeight(),
                book,
                fragment.page.imageFrames.get(fragment.page.pageNumber).width,
                PageRenderer.getSizeLabel4(fragment.book.pagesPerSpread));

        // Takes the same inputs as the width call except the frame height; both pass half the
        // layout width and the size label from pagesPerSpread as the last argument.
        int pageHeight = PageRenderer.computeScaledHeight(
                150,
                fragment.page.getLayoutWidth() / 2.0F,
                fragment.page.getLayoutHeight(),
                book,
                fragment.page.imageFrames.get(fragment.page.pageNumber).height,
                PageRenderer.getSizeLabel4(fragment.book.pagesPerSpread));

        BookmarkStore.bookmarks.clear();

        Intent intent = new Intent(fragment.context, LandOnePhotoSelectActivity.class);
        intent.putExtra("MIN_WIDTH", pageSize);
        intent.putExtra("MIN_HEIGHT", pageHeight);
        // Launched from the host activity, so the result for request code 15 arrives in the
        // activity's onActivityResult, not the fragment's.
        fragment.getActivity().startActivityForResult(intent, 15);
    }
}
