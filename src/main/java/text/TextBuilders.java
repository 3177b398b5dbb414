package text;

public class TextBuilders {
}
