package app.upload;

public class ShowDialogTask {
}
