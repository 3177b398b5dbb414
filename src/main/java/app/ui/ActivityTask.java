package app.ui;

public class ActivityTask {
}
