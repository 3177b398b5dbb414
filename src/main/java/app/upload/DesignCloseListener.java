package app.upload;

public class DesignCloseListener {
}
