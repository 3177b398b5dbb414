package common;

public class LayoutInfo {
}
