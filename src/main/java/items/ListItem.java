/*
 * Row model for a multi-type adapter list: getItemType returns type, which the adapter library
 * uses to choose the row layout. The constructors copy the same value, type, title and header
 * position into several alias fields. These are independent public fields, so a later write to one
 * alias does not reach the others.
 */
package items;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;

/**
 * A row of a sectioned photo list: a header (type 1, with its title and the indices of its
 * photos) or a photo (type 2, value = the photo's index, headerIndex = its header's position;
 * 0, the list's first row, for a photo row built without a header, as in the SNS lists).
 */
public class ListItem<T> implements MultiItemEntity {
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_ITEM = 2;

    public T value;
    public T data;
    public int type;
    public String title = "";
    public int headerIndex;
    // the same positions and type under the names the screens use
    public int header, headerPosition, groupIndex, groupPosition, parentIndex, sectionIndex, sectionPosition;
    public int itemType, viewType;
    public String text = "";
    public boolean checked;
    public boolean expanded;
    public ArrayList<Integer> childIndices = new ArrayList<Integer>();
    public ArrayList<Integer> children = new ArrayList<Integer>();

    public ListItem(T value, int type, String title) {
        this.value = value;
        // data, text, itemType and viewType mirror value, title and type only at construction.
        this.data = value;
        this.type = type;
        this.title = title;
        this.text = title;
        this.itemType = type;
        this.viewType = type;
    }

    public ListItem(T value, int type, String title, int headerIndex) {
        this(value, type, title);
        this.headerIndex = headerIndex;
        // For example, a photo built with headerIndex 5 gets 5 in header, groupIndex and every
        // other alias; the three-argument constructor leaves all of them at 0.
        header = headerPosition = groupIndex = groupPosition = parentIndex = sectionIndex = sectionPosition = headerIndex;
    }

    @Override
    public int getItemType() {
        return type;
    }
}
