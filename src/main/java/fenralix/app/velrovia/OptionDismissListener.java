package fenralix.app.velrovia;

import android.content.DialogInterface;

import app.velrovia.support.VelroViaConfigLoader;

import app.upload.PrintDesignDialog;

/**
 * Applies the choice from the design dialog to velroVia according to the owner task's type:
 * "design", "background" or "layout". Other types change no field but still trigger a reload when
 * confirmed.
 */
public class OptionDismissListener implements DialogInterface.OnDismissListener{

    public final VelroViaEditActivity.DesignLoadTask owner;

    public OptionDismissListener(VelroViaEditActivity.DesignLoadTask owner){
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        PrintDesignDialog dlg = (PrintDesignDialog)dialog;
        if(dlg.confirmed){
            if(owner.type.equals("design")){
                owner.activity.velroVia.memo = dlg.selectedUrl;
                // take the first option of the matching product as the new defaults
                for(int i = 0; i < VelroViaConfigLoader.products.size(); i++){
                    if(owner.activity.velroVia.memo.equals(VelroViaConfigLoader.products.get(i).fontStyle)){
                        owner.activity.velroVia.product = VelroViaConfigLoader.products.get(i);
                        owner.activity.velroVia.bookType = VelroViaConfigLoader.products.get(i).coverItems.get(0).attrKey;
                        owner.activity.velroVia.bookGroup = VelroViaConfigLoader.products.get(i).coverItems.get(0).attrName;
                        owner.activity.velroVia.bookSize = VelroViaConfigLoader.products.get(i).coverItems.get(0).attrLabel;
                        break;
                    }
                }
            }else if(owner.type.equals("background")){
                owner.activity.velroVia.bookGroup = dlg.selectedLabel;
            }else if(owner.type.equals("layout")){
                owner.activity.velroVia.bookType = dlg.selectedKey;
            }

            // The reload runs for every confirmed choice, after the fields above are set.
            owner.activity.new DownloadTask(owner.type).execute(new Void[0]);
        }
    }

}
