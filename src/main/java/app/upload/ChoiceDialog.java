package app.upload;

public class ChoiceDialog {
}
