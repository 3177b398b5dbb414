/*
 * Removes the frame at index from the fragment's page data once the LabeledConfirmDialog closes
 * confirmed, then refreshes the page; an unconfirmed dialog, or an index outside 0 to size minus
 * one, leaves everything as it is.
 */
package app.apparel.support;

import android.content.DialogInterface;

import fenralix.app.apparel.ApparelEditActivity;
import fenralix.app.apparel.ApparelPageFragment;

import app.upload.LabeledConfirmDialog;

public class PageRemoveListener implements DialogInterface.OnDismissListener
{
    public final ApparelPageFragment page;
    public final int index;

    public PageRemoveListener(ApparelPageFragment fragment, int itemIndex)
    {
        page = fragment;
        index = itemIndex;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        LabeledConfirmDialog confirm = (LabeledConfirmDialog)dialog;

        if (confirm.confirmed) {
            if (page.pageData.frames.size() > index && index >= 0) {
                page.pageData.frames.remove(index);

                page.refreshPage();

                // Throws ClassCastException unless the page's context is an ApparelEditActivity.
                ApparelEditActivity activity = (ApparelEditActivity) page.context;
            }
        }
    }
}
