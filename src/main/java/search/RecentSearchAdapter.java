/*
 * Shows items as rows and sends both kinds of tap through one callback, whose boolean tells a
 * search from a delete. items is public and filled by the owner, which must notify the adapter
 * after changing it directly. Only the delete tap updates items and notifies by itself.
 */
package search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model.SearchHistory;
import fenralix.app.R;
import functions.BiResultConsumer;

/**
 * The recent searches under the home search box: tapping a keyword hands it to the callback with
 * true (search again), its delete button with false (remove it from the history, and the list).
 */
public class RecentSearchAdapter extends RecyclerView.Adapter<RecentSearchAdapter.Holder> {

    public final ArrayList<SearchHistory> items = new ArrayList<>();
    public final BiResultConsumer callback;

    public RecentSearchAdapter(BiResultConsumer callback) {
        this.callback = callback;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView keyword;
        public final View delete;

        public Holder(View view) {
            super(view);
            keyword = view.findViewById(R.id.txtKeyword);
            delete = view.findViewById(R.id.btnDelete);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_search, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        // The row's history is captured here, so a later tap acts on that entry even if removals
        // have shifted its position.
        final SearchHistory history = items.get(position);
        holder.keyword.setText(history.keyWord);
        holder.keyword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.invoke(history, Boolean.TRUE);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback hears of the deletion before the row leaves items.
                callback.invoke(history, Boolean.FALSE);
                // The index is looked up at tap time because earlier deletions may have moved the
                // entry; a second tap after removal finds -1 and changes nothing.
                int index = items.indexOf(history);
                if (index >= 0) {
                    items.remove(index);
                    notifyItemRemoved(index);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
