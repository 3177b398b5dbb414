/*
 * Subclass of the photo check dialog that installs its own OK and Cancel handling and records the
 * answer in public flags the caller reads once the dialog is gone.
 */
package dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import app.upload.NewPhotoCheckDialog;
import fenralix.app.R;

/**
 * The photo check shown while photos are selected automatically: it lists the photos just
 * rejected (paths) with their reasons ("PNG", "LOW", "HIGH", "SIZE"). OK goes on with the
 * automatic selection, and with "apply to all" checked the later rejections are skipped without
 * asking (applyToRest); Cancel stops it (cancelled).
 */
public class AutoSelectLoadingHolder extends NewPhotoCheckDialog {

    public boolean fromSns = false;
    /**
     * Field initializers run after the parent constructor, so paths and reasons refer to the same
     * list objects that photoPaths and photoTypes held at that point.
     */
    public ArrayList<String> paths = photoPaths;
    public ArrayList<String> reasons = photoTypes;
    public boolean cancelled = false;
    public boolean applyToRest = false;

    public AutoSelectLoadingHolder(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the parent's setup sees it; fromSns has to be assigned
        // before the dialog is shown.
        isRemote = fromSns;
        super.onCreate(savedInstanceState);
        findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
        // Replaces any OK handler the parent set: confirmed is set, applyToRest copies the
        // apply-to-all box, then the dialog closes.
        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                applyToRest = isAllChecked;
                dismiss();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A dismissal by any other route leaves cancelled false.
                cancelled = true;
                dismiss();
            }
        });
    }
}
