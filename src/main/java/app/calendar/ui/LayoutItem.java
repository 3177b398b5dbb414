package app.calendar.ui;

public class LayoutItem {
}
