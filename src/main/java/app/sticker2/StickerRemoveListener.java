/*
 * Deletes the editor's selected text frame from its page when a confirmation dialog is dismissed
 * with confirmation, then reloads the page.
 */
package app.sticker2;

import android.content.DialogInterface;

import app.upload.LabeledConfirmDialog;
import fenralix.app.sticker.StickerEditPageFragment;

public class StickerRemoveListener implements DialogInterface.OnDismissListener {
    public final StickerEditPageFragment editor;

    public StickerRemoveListener(StickerEditPageFragment editor) {
        this.editor = editor;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        LabeledConfirmDialog conf = (LabeledConfirmDialog) dialog;
        if (conf.confirmed) {
            // No selection (-1) or a stale index leaves everything unchanged.
            if (editor.stickerPage.textFrames.size() <= editor.selectedItemIndex || editor.selectedItemIndex < 0) return;
            editor.stickerPage.textFrames.remove(editor.selectedItemIndex);
            // Both selection markers are cleared, so that neither one still points at the removed
            // frame.
            editor.selectedItemIndex = -1;
            editor.multiTouchView.selectedEntity = null;
            editor.reloadPage();

        }
    }
}
