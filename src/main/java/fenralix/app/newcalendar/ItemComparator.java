/*
 * Orders objects by ascending `version`, treating both arguments as `Settings`, so passing any
 * other type fails with a `ClassCastException`; the constructor ignores its loader argument.
 */
package fenralix.app.newcalendar;

import java.util.Comparator;

import app.model.Settings;

public class ItemComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        Settings s1 = (Settings) o1;
        Settings s2 = (Settings) o2;
        return Integer.compare(s1.version, s2.version);
    }

    public ItemComparator(InputTextActivity2.FontLoadTask loader) {}
}
