/*
 * Opens the photo picker to replace one photo on a book page when a pass-through image cell is
 * tapped. It stores the tapped cell's tag index on the host's page so the returned photo can be
 * matched to that slot. It also clears the shared bookmark list and launches the picker for a
 * result, passing the book theme and a title chosen by page kind.
 */
package app.background;

import android.content.Intent;
import android.view.View;

import java.util.Vector;

import app.model.BookPage;
import app.model.BookmarkStore;

import fenralix.app.drag.PhotoBookImageCell;
import fenralix.app.photobook.PhotoBookCurlActivity;
import fenralix.app.photobook.PhotoSelectMainActivity;

public class ChangePhotoClickListener implements View.OnClickListener {

	public final PhotoBookPageFragment host;

	public ChangePhotoClickListener(PhotoBookPageFragment host) {
		this.host = host;
	}

	@Override
	public void onClick(View v) {
		// The cast assumes this listener is attached only to PhotoBookImageCell views; any other
		// view throws ClassCastException.
		PhotoBookImageCell cell = (PhotoBookImageCell) v;
		if (cell.passThrough) {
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
			// The tag must be an Integer; a null tag fails on unboxing.
			host.page.savedIndex = (Integer) v.getTag();
			BookmarkStore.bookmarks.clear();
			Intent i = new Intent(host.context, PhotoSelectMainActivity.class);
			i.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
			i.putExtra("PHOTO_BOOK", host.bookTheme);
			i.putExtra("TITLE", title);
			Vector<BookPage> pages = PhotoBookCurlActivity.pages;
			// The result returns to the host's activity under request code 15, not to the fragment
			// itself.
			host.getActivity().startActivityForResult(i, 15);
		}
	}
}
