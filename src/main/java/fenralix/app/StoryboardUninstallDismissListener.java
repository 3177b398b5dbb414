package fenralix.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * When the dialog is dismissed, opens the system uninstall screen for fenralix.storyboard and
 * finishes the logo screen.
 */
public class StoryboardUninstallDismissListener implements DialogInterface.OnDismissListener {
    public final LogoActivity.ResourceLoadTask owner;
    public StoryboardUninstallDismissListener(LogoActivity.ResourceLoadTask owner) {
        this.owner = owner;
    }

    public void onDismiss(DialogInterface dialog) {
        Uri packageUri = Uri.parse("package:fenralix.storyboard");
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        owner.activity.startActivity(uninstallIntent);
        owner.activity.finish();
    }
}
