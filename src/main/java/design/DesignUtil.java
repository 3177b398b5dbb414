package design;

public class DesignUtil {
}
