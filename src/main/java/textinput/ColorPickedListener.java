/*
 * Connects the colour picker to the portrait text screen by writing straight into its public
 * fields and views; cancelling changes nothing.
 */
package textinput;

import android.graphics.Color;

import colorpicker.ColorPickerDialog;
import fenralix.app.R;
import fenralix.app.general.InputTextPortraitActivity;

/**
 * Colour picker callback of the portrait text editor: the picked colour becomes the text colour,
 * is applied to the text and shown in the current-colour swatch; white text gets a gray field
 * background so it stays readable.
 */
public class ColorPickedListener implements ColorPickerDialog.ColorPickerListener {

    public final InputTextPortraitActivity activity;

    public ColorPickedListener(InputTextPortraitActivity activity) {
        this.activity = activity;
    }

    public void onCancel(ColorPickerDialog dialog) {
    }

    public void onColorSelected(ColorPickerDialog dialog, int color) {
        activity.textColor = color;
        activity.editText.setTextColor(color);
        activity.currentColorView.setBackgroundColor(color);
        // The check is exact, so only opaque pure white gets the gray field; every other colour,
        // near-white included, keeps the normal one.
        if (color == Color.WHITE) {
            activity.editText.setBackgroundColor(Color.GRAY);
        } else {
            // Setting the drawable again removes an earlier gray field when the user moves away
            // from white.
            activity.editText.setBackgroundResource(R.drawable.textfield);
        }
    }
}
