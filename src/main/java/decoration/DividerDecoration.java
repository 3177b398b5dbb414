package decoration;

public class DividerDecoration {
}
