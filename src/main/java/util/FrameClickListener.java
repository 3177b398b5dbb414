/*
 * Starts the category screen for whichever view was tapped, so one listener serves every category
 * image.
 */
package util;

import android.content.Intent;
import android.view.View;

import fenralix.app.R;
import fenralix.app.photoframe.PhotoFrameLibraryCategoryActivity;
import fenralix.app.photoframe.PhotoFrameMainActivity;

/**
 * A library category image on the photo frame main screen: opens that category's frames. The
 * category name is the view's KEY_PARAM_1 tag.
 */
public class FrameClickListener implements View.OnClickListener {

    public final PhotoFrameMainActivity activity;

    public FrameClickListener(PhotoFrameMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, PhotoFrameLibraryCategoryActivity.class);
        // The tag must be a String or null; a null tag sends a null category name.
        intent.putExtra("catname", (String) view.getTag(R.string.KEY_PARAM_1));
        // changePhoto is read at click time, so later changes on the main screen carry through.
        intent.putExtra("ChangePhoto", activity.changePhoto);
        activity.startActivity(intent);
    }
}
