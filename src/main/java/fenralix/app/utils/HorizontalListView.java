package fenralix.app.utils;

public class HorizontalListView {
}
