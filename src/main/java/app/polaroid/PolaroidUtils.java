package app.polaroid;

public class PolaroidUtils {
}
