package colorpicker;

public class ColorPickerDialog {
}
