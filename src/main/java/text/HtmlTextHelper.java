package text;

import android.widget.TextView;

import java.util.List;

import app.text.TextFormatter;

/** The selection count labels, as TextFormatter makes them. */
public class HtmlTextHelper {
    public static void appendAndShow(StringBuilder sb, int value, String suffix, TextView view) { TextFormatter.setText(sb, value, suffix, view); }
    public static void appendCount(List<?> list, StringBuilder sb, String suffix) { TextFormatter.appendSize(list, sb, suffix); }
    public static void appendSize(List<?> list, StringBuilder sb, String suffix) { TextFormatter.appendSize(list, sb, suffix); }
}
