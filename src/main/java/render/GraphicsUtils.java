package render;

public class GraphicsUtils {
}
