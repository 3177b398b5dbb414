/*
 * Click listener that forwards every click to the stored activity's onBackPressed, so any view can
 * act as the back button.
 */
package app.sticker.ui;

import android.view.View;

import fenralix.app.longsticker.LongStickerMakeProductActivity;

public final class BackButtonListener implements View.OnClickListener {
    public final LongStickerMakeProductActivity activity;
    public BackButtonListener(LongStickerMakeProductActivity activity) { this.activity = activity; }
    @Override
    public final void onClick(View v) { this.activity.onBackPressed(); }
}
