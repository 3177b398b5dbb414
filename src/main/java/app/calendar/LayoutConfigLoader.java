/*
 * The conversion runs synchronously inside the constructor. LayoutLoader runs first; then its
 * groups are copied into new category items, and its version and size are carried over. The public
 * layoutConfig holds the result, and nothing else is kept.
 */
package app.calendar;

import android.content.Context;

import app.calendar.ui.LayoutLoader;
import common.LayoutInfo;

/**
 * Layout categories for the calendar layout dialogs, built from the groups of the calendar
 * layout.xml that LayoutLoader reads: a group becomes a category (name, its caltype letter as
 * type, display as enabled, its comma-separated size list as filter keys) and the group's items
 * its layouts (layout xml file and thumbnail).
 */
public class LayoutConfigLoader {
    public LayoutInfo layoutConfig = new LayoutInfo();

    public LayoutConfigLoader(Context context) {
        LayoutInfo source = new LayoutLoader(context).layout;
        layoutConfig.version = source.version;
        layoutConfig.size = source.size;
        for (LayoutInfo.LayoutGroup group : source.groups) {
            LayoutInfo.LayoutItem category = new LayoutInfo.LayoutItem();
            category.name = group.name;
            category.type = group.calType;
            category.enabled = group.display;
            // A size of "" adds no keys; blank entries between commas are dropped, so "A4,,A5"
            // gives A4 and A5.
            for (String key : group.size.split(",")) {
                if (key.trim().length() > 0) category.filterKeys.add(key.trim());
            }
            for (LayoutInfo.LayoutItem item : group.items) {
                LayoutInfo.LayoutItem layout = new LayoutInfo.LayoutItem();
                // xml becomes fileName and thumb becomes thumbnail, the names the layout dialogs
                // read when listing and picking layouts.
                layout.fileName = item.xml;
                layout.thumbnail = item.thumb;
                category.layouts.add(layout);
            }
            layoutConfig.categories.add(category);
        }
    }
}
