/*
 * Static helpers for print preview views: they map error-correction level codes, set a text color
 * before looking up a view, and build strings by appending parts to a caller's StringBuilder.
 * parseErrorCorrectionLevel turns a letter into a code, and convertLevel then remaps that code.
 */
package app.printpreview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;

import app.render.AppUtils;

public final class ViewUtils{
    /**
     * Remaps codes from parseErrorCorrectionLevel: 1 stays 1, 2 becomes 0, 3 stays 3 and 4 becomes
     * 2. So "M" parses to 2 and converts to 0.
     */
    public static int convertLevel(int errorCorrectionLevel) {
        switch (errorCorrectionLevel){
            case 1:
                return 1;
            case 2:
                return 0;
            case 3:
                return 3;
            case 4:
                return 2;
            default:
                throw null;
        }
    }

    public static View setColorAndFindView(String str, TextView textView, View view1, int idPerekluchitel) {
        // Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException
        // on text it cannot read, in which case no view is looked up.
        textView.setTextColor(Color.parseColor(str));
       return view1.findViewById(idPerekluchitel);
    }

    /** Tags the view with the position, then finds the view with the id in parent. */
    public static View tagAndFindView(int position, View view, View parent, int id) {
        view.setTag(position);
        return parent.findViewById(id);
    }

    public static String joinStringAndLong(String prefix, long value) {
        // For example, prefix "id" and value 42 give "id42".
        return prefix + value;
    }

    public static String buildString(StringBuilder stringBuilder, String textBegin, String ip, int port, String pingRequest) {

        // Parts are appended with no separator, after whatever the builder already holds: "a",
        // "b", port 80 and "c" on an empty builder give "ab80c".
        stringBuilder.append(textBegin);
        stringBuilder.append(ip);
        stringBuilder.append(port);
        stringBuilder.append(pingRequest);
        String result = stringBuilder.toString();
        return result;
    }

    public static String appendPositionDescription(XmlPullParser xmlPullParser, StringBuilder stringBuilder, String str) {
        stringBuilder.append(xmlPullParser.getPositionDescription());
        stringBuilder.append(str);
        return stringBuilder.toString();
    }

    public static StringBuilder initBuilder(Context context) {
        AppUtils.getServerUrl(context);
        StringBuilder stringBuilder = new StringBuilder();
        return stringBuilder;
    }
    public static int parseErrorCorrectionLevel(String name) {
        Objects.requireNonNull(name, "Name is null");
        // Matching is exact and case-sensitive, so "m" or " M" falls through to the
        // IllegalArgumentException.
        if (name.equals("L")){return 1;}
        if (name.equals("M")){return 2;}
        if (name.equals("Q")){return 3;}
        if (name.equals("H")){return 4;}
        throw new IllegalArgumentException("No enum constant com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.".concat(name));
    }

}
