/*
 * Static helpers for cart row values, Korean weekday names, and image views.
 */
package androidx.fragment.app;

import android.content.ContentValues;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Calendar;

/** Short shared helpers for cart rows, day names and image views. */
public class WeekdaysAndRows {

    /** Puts value under key and hands back the list's element at index (the next photo to store). */
    public static Object putAndGet(float value, ContentValues values, String key, ArrayList<?> list, int index) {
        // Stored as a float value before the list lookup; an out-of-range index throws after the
        // put.
        values.put(key, value);
        return list.get(index);
    }

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers Sunday as 1.
     */
    private static final String[] DAYS = {"일", "월", "화", "수", "목", "금", "토"};

    /** The weekday of year-month(1..12)-day, then the suffix ("요일"), after what the builder holds. */
    public static String appendWeekday(int year, int month, int day, StringBuilder sb, String suffix) {
        Calendar c = Calendar.getInstance();
        // Clearing drops the current time, so only the given date counts.
        c.clear();
        // Calendar months are zero-based, so month 3 is set as 2. The default lenient Calendar
        // rolls an out-of-range day into the next month.
        c.set(year, month - 1, day);
        return sb.append(DAYS[c.get(Calendar.DAY_OF_WEEK) - 1]).append(suffix).toString();
    }

    /** Sets the view's scale type and starts a builder for the path of its image. */
    public static StringBuilder setScaleTypeAndNewBuilder(ImageView view, ImageView.ScaleType type) {
        view.setScaleType(type);
        return new StringBuilder();
    }
}
