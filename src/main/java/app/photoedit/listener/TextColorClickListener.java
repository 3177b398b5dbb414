package app.photoedit.listener;

import android.view.View;

import fenralix.app.photoedit.SelectTextFontColorActivity;

/** Applies the color stored in the clicked view's tag to the activity's text. */
public class TextColorClickListener implements View.OnClickListener {

    public final SelectTextFontColorActivity activity;

    public TextColorClickListener(SelectTextFontColorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The tag must hold an Integer; a missing tag fails when the null is unboxed, and a tag of
        // another type throws ClassCastException.
        activity.textColor = (Integer) view.getTag();
        // The color is stored on the activity before it is applied.
        activity.fontInput.setTextColor(activity.textColor);
    }
}
