// Stand-in for the Play Core in-app review library (short names as the app calls them; not served by the registries the build uses): no store review is available, so a review request completes with nothing to show.
package com.google.android.play.core.common;

import android.app.Activity;
import android.os.Bundle;

/** Would host the store's review screen; with no store it closes at once. */
public class PlayCoreDialogWrapperActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
