package app.upload;

public class CloseDialogListener {
}
