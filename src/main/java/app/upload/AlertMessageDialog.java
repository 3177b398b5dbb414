package app.upload;

public class AlertMessageDialog {
}
