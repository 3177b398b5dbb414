package book;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import app.model.BookmarkStore;

import fenralix.app.instagrambook.PhotoBookEditFragment;
import fenralix.app.photoprint.id.SelectMainActivity;

/**
 * Records the selected cell's tag in pageData.selectedIndex2, clears the shared bookmarks list,
 * and starts SelectMainActivity for a result with request code 15, asking for images of at least
 * 320 by 320.
 */
public class PickImageListener implements View.OnClickListener {

    public final PhotoBookEditFragment fragment;

    public PickImageListener(PhotoBookEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ImageView selectedCell = fragment.selectedCell;
        if (selectedCell == null) return;
        if (fragment.pageData.variant == 1) {
        }
        // The tag must be an Integer; any other type throws ClassCastException, and a null tag
        // throws NullPointerException on unboxing.
        fragment.pageData.selectedIndex2 = (Integer) selectedCell.getTag();
        BookmarkStore.bookmarks.clear();
        Intent pickIntent = new Intent(fragment.context, SelectMainActivity.class);
        pickIntent.putExtra("IMG_COUNT", true);
        pickIntent.putExtra("MIN_WIDTH", 320);
        pickIntent.putExtra("MIN_HEIGHT", 320);
        // The request is started from the host activity rather than the fragment, so the result
        // arrives in the activity's onActivityResult under code 15.
        fragment.getActivity().startActivityForResult(pickIntent, 15);
    }
}
