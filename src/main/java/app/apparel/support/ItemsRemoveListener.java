/*
 * Carries out a confirmed removal when its LabeledConfirmDialog is dismissed. It removes the frame
 * at itemIndex and refreshes the page. Then it removes the entry at subIndex from the page items
 * and from the editor's shape list for that page.
 */
package app.apparel.support;

import android.content.DialogInterface;

import fenralix.app.apparel.ApparelPageFragment;

import app.upload.LabeledConfirmDialog;

public class ItemsRemoveListener implements DialogInterface.OnDismissListener
{
    public final ApparelPageFragment host;
    public final int itemIndex;
    public final int subIndex;

    public ItemsRemoveListener(ApparelPageFragment fragment, int item, int sub)
    {
        host = fragment;
        itemIndex = item;
        subIndex = sub;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        LabeledConfirmDialog confirm = (LabeledConfirmDialog)dialog;

        if (confirm.confirmed)
        {
            // Each removal is bounds-checked, and items and shapes are only touched after a frame
            // was removed; e.g. with 3 frames, itemIndex 3 removes nothing at all.
            if (host.pageData.frames.size() > itemIndex && itemIndex >= 0)
            {
                host.pageData.frames.remove(itemIndex);

                // The refresh runs before the item and shape entries are removed.
                host.refreshPage();

                if (host.pageData.items.size() > subIndex && subIndex >= 0)
                {
                    host.pageData.items.remove(subIndex);

                    if (host.editorState.shapeLists.get(host.pageIndex).size() > subIndex && subIndex >= 0)
                    {
                        host.editorState.shapeLists.get(host.pageIndex).remove(subIndex);
                    }
                }
            }
        }
    }
}
