package app.catalog3;

public class ThemeLoader {
}
