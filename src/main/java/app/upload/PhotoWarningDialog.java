package app.upload;

public class PhotoWarningDialog {
}
