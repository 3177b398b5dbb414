package app.upload;

public class UploadDialog {
}
