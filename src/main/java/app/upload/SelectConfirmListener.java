/*
 * Click handler that marks its PhotocardPaperDialog as selected with paperType 3 and then
 * dismisses it, so the owner's caller sees both values after it closes.
 */
package app.upload;

import android.view.View;

public class SelectConfirmListener implements android.view.View.OnClickListener
{
    public final PhotocardPaperDialog owner;

    public SelectConfirmListener(PhotocardPaperDialog owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {

        owner.selected = true;
        owner.paperType = 3;
        owner.dismiss();
    }
}
