/*
 * Click handler for a photo cell on a photo book edit page. Only cells in plainMode react. The
 * handler picks a selection title from the page's widthPx code, stores the cell's tag as
 * selectedIndex2, clears the shared bookmark list and prepares a PhotoSelectMainActivity intent
 * carrying the book config.
 */
package book;

import android.content.Intent;
import android.view.View;

import app.model.BookmarkStore;
import fenralix.app.drag.InstagramBookImageCell;
import fenralix.app.instagrambook.PhotoBookEditFragment;
import fenralix.app.photobook.PhotoSelectMainActivity;

public class PhotoPickClickListener implements View.OnClickListener {
    public final PhotoBookEditFragment page;

    public PhotoPickClickListener(PhotoBookEditFragment photoBookEditFragment) {
        this.page = photoBookEditFragment;
    }

    @Override
    public void onClick(View view) {
        InstagramBookImageCell cell = (InstagramBookImageCell) view;
        // Cells not in plainMode are ignored entirely.
        if (cell.plainMode) {
            String title;
    		// Codes 1, 2 and 3 pick the cover, prologue and epilogue selection titles; any other
    		// value picks the inner-page title. Example: widthPx 2 gives the prologue title.
    		int pageType = this.page.pageData.widthPx;
    		if (pageType == 1) title = "커버 사진 선택";
    		else if (pageType == 2) title = "프롤로그 사진 선택";
    		else if (pageType == 3) title = "에필로그 사진 선택";
    		else title = "내지 사진 선택";
    		
            // The view's tag must be a non-null Integer. A null tag fails on unboxing, and any
            // other type fails the cast.
            this.page.pageData.selectedIndex2 = (Integer) view.getTag();
            // The static bookmark list is emptied before the photo picker intent is built.
            BookmarkStore.bookmarks.clear();
            Intent intent = new Intent(this.page.context, PhotoSelectMainActivity.class);
            intent.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
            intent.putExtra("PHOTO_BOOK", this.page.bookConfig);
            intent.putExtra("TITLE", title);
        }
    }
}
