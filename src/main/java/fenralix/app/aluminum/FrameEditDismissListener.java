/*
 * When the frame option dialog closes with applied set, it copies orientation, size, colour
 * option, product mode, discount price and option code into the edit activity's frame. These go
 * into the same CartItem fields the option screen uses for them. It then starts a LayoutLoadTask
 * with the owning task's optionType to reload the layout.
 */
package fenralix.app.aluminum;

import android.content.DialogInterface;

import app.upload.AluminumOptionDialog;

public class FrameEditDismissListener implements DialogInterface.OnDismissListener {

    public final AluminumEditActivity.LayoutOptionTask owner;

    public FrameEditDismissListener(AluminumEditActivity.LayoutOptionTask layoutOptionTask) {
        this.owner = layoutOptionTask;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AluminumOptionDialog frameOption = (AluminumOptionDialog) dialog;
        if (frameOption.applied) {
            owner.activity.frame.uuid = frameOption.dimension;
            owner.activity.frame.frameFile = frameOption.size;     // 액자 사이즈.
            owner.activity.frame.layoutFile = frameOption.selectedOption;
            owner.activity.frame.backgroundFile = frameOption.optionMode;
            owner.activity.frame.copies = frameOption.discountPrice;
            owner.activity.frame.bookTitle = frameOption.optionCode;
            owner.activity.new LayoutLoadTask(owner.optionType).execute();
        }
    }
}
