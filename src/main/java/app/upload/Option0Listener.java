/*
 * Click handler that marks the given PhotocardPaperDialog as selected with paper type 0 and
 * dismisses it, so its owner can read both fields.
 */
package app.upload;

import android.view.View;

public class Option0Listener implements View.OnClickListener
{
    public final PhotocardPaperDialog dialog;
    public Option0Listener(PhotocardPaperDialog _dialog)
    {
        dialog = _dialog;
    }

    @Override
    public void onClick(View v)
    {
        dialog.selected = true;
        dialog.paperType = 0;            
        dialog.dismiss();
    }
}
