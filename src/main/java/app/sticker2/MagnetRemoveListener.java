/*
 * On a confirmed dismissal, removes the element at index from the editor's page, reloads the page
 * and shows the landscape bar. The editor's context must be a MagnetEditActivity for the final
 * cast.
 */
package app.sticker2;

import android.content.DialogInterface;

import app.upload.LabeledConfirmDialog;
import fenralix.app.magnet.MagnetEditActivity;
import fenralix.app.sticker.StickerEditPageFragment;

public class MagnetRemoveListener implements DialogInterface.OnDismissListener {
    public final StickerEditPageFragment editor;
    public final int index;

    public MagnetRemoveListener(StickerEditPageFragment editor, int index) {
        this.editor = editor;
        this.index = index;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        LabeledConfirmDialog conf = (LabeledConfirmDialog) dialog;
        if (conf.confirmed) {
            // An out-of-range index returns early, so no reload or bar change happens.
            if (editor.stickerPage.elements.size() <= index || index < 0) return;
            editor.stickerPage.elements.remove(index);
            editor.reloadPage();
            ((MagnetEditActivity) editor.context).showLandscapeBar();
        }
    }
}
