/*
 * Orders AiroMakePhotobookActivity.PhotoEntry objects by groupKey through its compareTo; passing
 * any other type throws ClassCastException.
 */
package fenralix.app.airophotobook;

import java.util.Comparator;

public class PhotoEntryComparator implements Comparator {
	
	 @Override
	 public int compare(Object first, Object second)
	 {
		 AiroMakePhotobookActivity.PhotoEntry one = (AiroMakePhotobookActivity.PhotoEntry) first;
		 AiroMakePhotobookActivity.PhotoEntry two = (AiroMakePhotobookActivity.PhotoEntry) second;
		 return one.groupKey.compareTo(two.groupKey);
	 }

	 public PhotoEntryComparator(AiroMakePhotobookActivity.LayoutArrangeTask sorter) {}
	}
