/*
 * Orders Settings objects by their version field, lowest first. Integer.compare gives the sign
 * without the overflow that subtracting the two ints could cause.
 */
package fenralix.app.general;

import java.util.Comparator;

import app.model.Settings;

public class EntryOrderComparator implements Comparator<Object>
{
    public int compare(Object obj, Object obj2)
    {
    	Settings os1 = (Settings)obj;
    	Settings os2 = (Settings)obj2;
        
        return Integer.compare(os1.version, os2.version);
    }

    public EntryOrderComparator(InputTextPortraitActivity.LoadFontsTask loadfontstask)
    {
        super();
    }
}
