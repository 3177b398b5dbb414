package catalog;

public class IconCatalog {
}
