/*
 * Once the print-option dialog closes with its changes applied, this copies the dialog's frame
 * type, copy count and page count onto the edit screen's velroVia. It then starts a new download
 * of the owner task's type. If the changes were not applied, nothing happens.
 */
package fenralix.app.velrovia;

import android.content.DialogInterface;

import app.upload.PrintOptionDialog;

public class VelroViaEditDismissListener implements DialogInterface.OnDismissListener{

    public final VelroViaEditActivity.DesignLoadTask owner;

    public VelroViaEditDismissListener(VelroViaEditActivity.DesignLoadTask owner){
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        PrintOptionDialog dlg = (PrintOptionDialog)dialog;
        if(dlg.applied){
            owner.activity.velroVia.frameType = dlg.option.frameType;
            owner.activity.velroVia.copyCount = dlg.option.copyCount;
            owner.activity.velroVia.pageCount = dlg.option.pageCount;

            owner.activity.new DownloadTask(owner.type).execute(new Void[0]);
        }
    }
}
