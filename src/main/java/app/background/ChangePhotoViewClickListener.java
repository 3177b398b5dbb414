/*
 * Launches the same photo-replacement picker as the cell tap, but acts on the fragment's selected
 * cell instead of the clicked view. This lets a separate control trigger it.
 */
package app.background;

import android.content.Intent;
import android.view.View;

import java.util.Vector;

import app.model.BookPage;
import app.model.BookmarkStore;

import fenralix.app.photobook.PhotoBookCurlActivity;
import fenralix.app.photobook.PhotoSelectMainActivity;

public class ChangePhotoViewClickListener implements View.OnClickListener {

	public final PhotoBookPageFragment host;

	public ChangePhotoViewClickListener(PhotoBookPageFragment host) {
		this.host = host;
	}

	@Override
	public void onClick(View v) {
		// With no selected cell there is no slot to replace, so the click is ignored.
		if (host.selectedCell == null)
			return;

		// page kind: 1 cover, 2 prologue, 3 epilogue, otherwise inner page
		String title;
		if (host.page.pageType == 1) {
			title = "커버 사진 선택";
		} else if (host.page.pageType == 2) {
			title = "프롤로그 사진 선택";
		} else if (host.page.pageType == 3) {
			title = "에필로그 사진 선택";
		} else {
			title = "내지 사진 선택";
		}
		// The selected cell's tag supplies the slot index, so that tag must be a non-null Integer.
		host.page.savedIndex = (Integer) host.selectedCell.getTag();
		BookmarkStore.bookmarks.clear();
		Intent i = new Intent(host.context, PhotoSelectMainActivity.class);
		i.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
		i.putExtra("PHOTO_BOOK", host.bookTheme);
		i.putExtra("TITLE", title);
		Vector<BookPage> pages = PhotoBookCurlActivity.pages;
		// The result is delivered to the host activity with request code 15.
		host.getActivity().startActivityForResult(i, 15);
	}
}
