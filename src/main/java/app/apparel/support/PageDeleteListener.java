/*
 * When a confirmed LabeledConfirmDialog is dismissed, removes the frame at index from the page's
 * data and refreshes the page; an out-of-range index, such as 2 with two frames, changes nothing.
 */
package app.apparel.support;

import android.content.DialogInterface;

import fenralix.app.apparel.ApparelEditActivity;
import fenralix.app.apparel.ApparelPageFragment;

import app.upload.LabeledConfirmDialog;

public class PageDeleteListener implements DialogInterface.OnDismissListener
{
    public final ApparelPageFragment page;
    public final int index;

    public PageDeleteListener(ApparelPageFragment fragment, int itemIndex)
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

                // This cast requires the page's context to be an ApparelEditActivity.
                ApparelEditActivity activity = (ApparelEditActivity) page.context;
            }
        }
    }
}
