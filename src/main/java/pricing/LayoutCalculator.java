package pricing;

public class LayoutCalculator {
}
