package calc;

public class MathUtils {
}
