/*
 * Keyed by ReportField as an EnumMap, so iteration follows the enum's declaration order.
 */
package com.kakao.ad.report;

import java.util.EnumMap;

/** One crash report: a value per field. */
public final class CrashReport extends EnumMap<ReportField, String> {
    public CrashReport() {
        super(ReportField.class);
    }

    public String getString(ReportField field) {
        // Returns null when the field was never set.
        return get(field);
    }
}
