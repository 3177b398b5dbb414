package help;

import android.graphics.Color;

import colorpicker.ColorPickerDialog;
import fenralix.app.R;
import fenralix.app.newphotobook.InputTextActivity1;

public class TextColorListener implements ColorPickerDialog.ColorPickerListener {

    public final InputTextActivity1 activity;

    public TextColorListener(InputTextActivity1 activity1) {
        this.activity = activity1;
    }

    @Override
    public void onCancel(ColorPickerDialog dialog) {
    }

    @Override
    public void onColorSelected(ColorPickerDialog dialog, int color) {
        // The chosen color is stored on the activity as well as applied, so later reads of
        // color match the preview.
        activity.color = color;
        activity.editText.setTextColor(color);
        activity.colorPreview.setBackgroundColor(activity.color);
        // white text gets a gray background so it stays readable
        if (activity.color == Color.WHITE) {
            activity.editText.setBackgroundColor(Color.GRAY);
        } else {
            activity.editText.setBackgroundResource(R.drawable.textfield);
        }
    }
}
