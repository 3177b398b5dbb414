/*
 * Applies a color chosen in a ColorPickerDialog to InputTextActivity2. It stores the color in
 * fontColor, paints the text and the ivCurrentColor swatch, and picks a readable background for
 * the text field. Cancelling leaves everything as it was.
 */
package app.calendar.ui;

import android.widget.EditText;

import fenralix.app.R;
import fenralix.app.newcalendar.InputTextActivity2;

import colorpicker.ColorPickerDialog;

public class TextColorPickListener implements ColorPickerDialog.ColorPickerListener {

    public final InputTextActivity2 activity;

    public TextColorPickListener(InputTextActivity2 inputTextActivity2) {
        activity = inputTextActivity2;
    }

    @Override
    public void onColorSelected(ColorPickerDialog dialog, int color) {
        activity.fontColor = color;
        activity.editText.setTextColor(color);
        activity.ivCurrentColor.setBackgroundColor(activity.fontColor);
        int selectedColor = activity.fontColor;
        EditText editText = activity.editText;
        // White text gets a gray field so it stays readable
        if (selectedColor == 0xffffffff) {
            editText.setBackgroundColor(0xff888888);
        } else {
            editText.setBackgroundResource(R.drawable.textfield);
        }
    }

    @Override
    public void onCancel(ColorPickerDialog dialog) {
        // Do nothing
    }
}
