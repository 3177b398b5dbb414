package app.upload;

public class CompleteDialog {
}
