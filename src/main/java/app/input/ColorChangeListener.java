/*
 * Applies the colour chosen in the picker to the text editor activity's state and views;
 * cancelling changes nothing.
 */
package app.input;

import android.graphics.Color;

import colorpicker.ColorPickerDialog;
import fenralix.app.R;
import fenralix.app.general.InputTextLandActivity;

/**
 * Colour picker callback of the landscape text editor: the picked colour becomes the font
 * colour, is applied to the text and shown in the current-colour swatch; white text gets a gray
 * field background so it stays readable.
 */
public class ColorChangeListener implements ColorPickerDialog.ColorPickerListener {

    public final InputTextLandActivity activity;

    public ColorChangeListener(InputTextLandActivity activity) {
        this.activity = activity;
    }

    public void onCancel(ColorPickerDialog dialog) {
    }

    public void onColorSelected(ColorPickerDialog dialog, int color) {
        // The colour is stored on the activity before the views change, so the stored value
        // matches what the views show.
        activity.fontColor = color;
        activity.editText.setTextColor(color);
        activity.currentColorView.setBackgroundColor(color);
        // Only exact opaque white matches; a near-white such as 0xFFFEFEFE still gets the
        // textfield drawable.
        if (color == Color.WHITE) {
            activity.editText.setBackgroundColor(Color.GRAY);
        } else {
            // Restoring the drawable undoes the gray background after switching from white to any
            // other colour.
            activity.editText.setBackgroundResource(R.drawable.textfield);
        }
    }
}
