/*
 * Deletes the element at index from the edited magnet page on a confirmed dismissal, then reloads
 * the page and shows the landscape bar. editor.context must be a MagnetEditActivity or the cast
 * throws.
 */
package app.sticker2;

import android.content.DialogInterface;

import app.upload.LabeledConfirmDialog;
import fenralix.app.magnet.MagnetEditActivity;
import fenralix.app.sticker.StickerEditPageFragment;

public class MagnetDismissListener implements DialogInterface.OnDismissListener {
    public final StickerEditPageFragment editor;
    public final int index;

    public MagnetDismissListener(StickerEditPageFragment editor, int index) {
        this.editor = editor;
        this.index = index;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        LabeledConfirmDialog conf = (LabeledConfirmDialog) dialog;
        if (conf.confirmed) {
            // An index outside the element list makes the dismissal do nothing, not even a reload.
            if (editor.stickerPage.elements.size() <= index || index < 0) return;
            editor.stickerPage.elements.remove(index);
            editor.reloadPage();
            ((MagnetEditActivity) editor.context).showLandscapeBar();
        }
    }
}
