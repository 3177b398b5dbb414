package text;

public class HtmlTextHelper {
}
