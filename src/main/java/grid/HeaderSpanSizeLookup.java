/*
 * Meant to be set on the layout manager in place of its old lookup. That old lookup is kept in
 * previous and is asked about every non-header position.
 */
package grid;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives items of the header view type the grid's full width and leaves every other item to the
 * lookup that was set before.
 */
public class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    public final RecyclerView.Adapter<?> adapter;
    public final int headerType;
    public final GridLayoutManager layoutManager;
    public final GridLayoutManager.SpanSizeLookup previous;

    public HeaderSpanSizeLookup(RecyclerView.Adapter<?> adapter, int headerType,
                                GridLayoutManager layoutManager, GridLayoutManager.SpanSizeLookup previous) {
        this.adapter = adapter;
        this.headerType = headerType;
        this.layoutManager = layoutManager;
        this.previous = previous;
    }

    @Override
    public int getSpanSize(int position) {
        // Example: with a span count of 3, a header position gets 3 and fills its row alone.
        if (adapter.getItemViewType(position) == headerType) {
            return layoutManager.getSpanCount();
        }
        // Without a previous lookup, each other item takes one span, which is one column per item.
        return previous != null ? previous.getSpanSize(position) : 1;
    }
}
