package app.ui;

public class ActivityMessageTask {
}
