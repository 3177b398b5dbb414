package app.catalog3;

public class SystemFontLoader {
}
