package app.upload;

import android.view.View;

/**
 * Closes a PhotocardPaperDialog without a choice.
 */
public class DismissClickListener implements View.OnClickListener {
    public final PhotocardPaperDialog dialog;

    /**
     * @param d - The dialog we should dismiss when we are clicked
     */
    public DismissClickListener(PhotocardPaperDialog d)
    {
        dialog = d;
    }

    /**
     * Clears the selection and dismisses the dialog.
     */
    @Override
    public void onClick(View v)
    {
        PhotocardPaperDialog dialog = this.dialog;
        // Cleared before dismiss so dismiss listeners see no selection.
        dialog.selected = false;
        dialog.dismiss();
    }
}
