/*
 * Static helpers for print screens: a coupon calculation from a category's per-print price, a
 * string builder that appends two strings, and a parser from a mapping-method name to an int code.
 */
package app.printpreview;

import android.content.Context;

import java.util.Objects;

import fenralix.app.CouponApplyActivity;

import app.render.AppUtils;
import app.render.PageRenderer;

public final class CouponHelper {

    private static final int MAPPING_METHOD_MANUAL = 1;
    private static final int MAPPING_METHOD_INFERENCE = 2;

    /**
     * Uses integer division: price 1000, per-print price 300 and couponAmount 5 give 5 - 3 = 2; a
     * per-print price of 0 throws ArithmeticException.
     */
    public static int computeCouponValue(CouponApplyActivity activity, int cateId, int price, int couponAmount) {
        int pricePerPrint = PageRenderer.getPrintPrice(activity, cateId);
        return couponAmount - price / pricePerPrint;
    }

    /**
     * The result also holds whatever sb already contained, and sb itself is changed.
     */
    public static String buildText(Context context, StringBuilder sb, String str1, String str2) {
        AppUtils.getServerUrl(context);
        sb.append(str1);
        sb.append(str2);

        return sb.toString();
    }

    /**
     * Matching is exact and case-sensitive, so "manual" throws.
     */
    public static int parseMappingMethod(String name) {
        Objects.requireNonNull(name, "Name is null");
        if (name.equals("MANUAL")) {
            return MAPPING_METHOD_MANUAL;
        }
        if (name.equals("INFERENCE")) {
            return MAPPING_METHOD_INFERENCE;
        }
        throw new IllegalArgumentException(
                "No enum constant com.facebook.appevents.codeless.internal.EventBinding.MappingMethod." + name);
    }
}
