/*
 * Adapter base for multi-type lists in which items of view type 1 fill a whole row in grid and
 * staggered grid layouts. Subclasses declare their item layouts in setup(), which the constructor
 * calls. Span handling is installed when the adapter attaches to a RecyclerView, and it is applied
 * again each time a holder's view attaches to the window.
 */
package fenralix.app.gallery;

import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import grid.HeaderSpanSizeLookup;

import java.util.List;

public abstract class BaseHeaderAdapter<T extends MultiItemEntity> extends BaseMultiItemQuickAdapter<T, BaseViewHolder> {

  public BaseHeaderAdapter(List<T> data) {
    super(data);

    // setup() runs inside the superclass constructor chain, before a subclass's own field
    // initializers and constructor body have run, so it must not rely on subclass fields.
    setup();
  }

  public abstract void setup();

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    // Only a GridLayoutManager already set when the adapter attaches gets the header lookup; one
    // set later is not wrapped.
    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
    if (layoutManager instanceof GridLayoutManager) {
      final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
      // Wraps the lookup that was set before
      gridLayoutManager.setSpanSizeLookup(new HeaderSpanSizeLookup(BaseHeaderAdapter.this, 1, gridLayoutManager, gridLayoutManager.getSpanSizeLookup()));
    }
  }

  @Override
  public void onViewAttachedToWindow(BaseViewHolder holder) {
    super.onViewAttachedToWindow(holder);
    ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
    if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
      StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
      int position = holder.getLayoutPosition();
      // Set again on every attach because a recycled holder can move between view types; type 1
      // spans every column and any other type spans one.
      p.setFullSpan(getItemViewType(position) == 1);
    }
  }
}
