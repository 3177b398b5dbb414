package util;

public class ContentValuesHelper {
}
