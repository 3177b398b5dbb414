package util;

public class GridLayoutUtils {
}
