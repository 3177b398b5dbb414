// Stand-in for the ScrollChoice wheel picker library (its members here keep the shrunk names the app's code calls): no registry serves a matching build.
package com.webianks.library.scroll_choice;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A single-choice list of text items: v0.a holds the items, w0 the default position, and
 * setSelectedItemPosition marks one item. Tapping an item marks it and tells the listener.
 */
public class ScrollChoice extends ListView {

    /** Told the position and text of the item the user picks. */
    public interface a_2 {
        default void onItemSelected(ScrollChoice scrollChoice, int position, String name) {
        }
    }

    /** The items shown; refreshed whenever a position is set. */
    public class ChoiceAdapter extends BaseAdapter {
        public final ArrayList<String> a = new ArrayList<String>();

        @Override
        public int getCount() {
            return a.size();
        }

        @Override
        public Object getItem(int position) {
            return a.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
            view.setPadding(24, 16, 24, 16);
            view.setText(a.get(position));
            view.setTextColor(position == selected ? Color.parseColor("#f04124") : Color.parseColor("#222222"));
            return view;
        }
    }

    public final ChoiceAdapter v0 = new ChoiceAdapter();
    public int w0 = 0;
    public int selected = -1;
    public a_2 listener;

    /**
     * Shows the items as a tappable list with the picked one in red, unlike the ScrollChoice
     * library, which draws a scrolling wheel; here a pick comes only from a tap.
     */
    public ScrollChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
        setAdapter(v0);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedItemPosition(position);
                if (listener != null) listener.onItemSelected(ScrollChoice.this, position, v0.a.get(position));
            }
        });
    }

    public void setSelectedItemPosition(int position) {
        selected = position;
        v0.notifyDataSetChanged();
        if (position >= 0 && position < v0.a.size()) {
            setItemChecked(position, true);
            setSelection(position);
        }
    }

    public int getCurrentItemPosition() {
        return selected;
    }

    public void setOnItemSelectedListener(a_2 listener) {
        this.listener = listener;
    }
}
