package app.upload;

public class UploadModel {
}
