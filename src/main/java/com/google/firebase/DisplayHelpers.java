/*
 * Stateless static helpers for sizing and text.
 */
package com.google.firebase;

import android.content.Context;

import java.text.DecimalFormat;

import app.render.AppUtils;

/** Short shared helpers: grid cell sizes, formatted prices. */
public class DisplayHelpers {

    /** The width of one of n cells in what the screen leaves beside dp of margin. */
    public static int cellWidth(Context context, float dp, int screenWidth, int n) {
        // Integer division drops the remainder: if the margin converts to 60 px, a 1080 px screen
        // with n of 4 gives 255.
        return (screenWidth - AppUtils.dipToPx(context, dp)) / n;
    }

    /**
     * Appends to sb and returns its whole content, so the builder keeps the text for further use.
     */
    public static String appendFormatted(DecimalFormat format, double value, StringBuilder sb, String suffix) {
        return sb.append(format.format(value)).append(suffix).toString();
    }
}
