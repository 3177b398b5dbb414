/*
 * Shows a two-row radio picker in a dialog and reports the choice through public fields. The
 * constructor turns the caller's form state into the preselected row, and onCreate builds both
 * rows and paints that row checked. A tap on either a row or its radio button goes through
 * selectItem, which repaints, records the index, sets selected and dismisses. Callers read
 * selected and selectedIndex after dismissal; selected stays false when the dialog is closed with
 * the close button.
 */
package app.calendar;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import fenralix.app.R;

public class CalendarFormDialog extends Dialog {
    /**
     * Used in onCreate to get the layout inflater, so it must be the context passed to the
     * two-argument constructor.
     */
    public Context context;
    /**
     * Becomes true only in selectItem, which lets the caller tell a real pick from a close.
     */
    public boolean selected = false;
    public int selectedIndex = 0;
    public ArrayList<View> itemViews = new ArrayList();

    public CalendarFormDialog() {
        super(null);
    }

    /**
     * formState 1 preselects row 0; any other value, including 0, preselects row 1.
     */
    public CalendarFormDialog(Context context, int formState) {
        super(context);

        this.context = context;

        if (formState == 1) {
            selectedIndex = 0;
        } else {
            selectedIndex = 1;
        }
    }

    /**
     * Repaints every row by comparing its Integer tag with index, then stores the choice and
     * closes. Example: index 1 checks the second row and gives its label the dark color, while the
     * first row is unchecked and greyed.
     */
    public void selectItem(int index) {
        for (View view : itemViews) {
            if (((Integer)view.getTag()).intValue() == index) {
                ((RadioButton)view.findViewById(R.id.radioPaper)).setChecked(true);
                ((TextView)view.findViewById(R.id.tvSize)).setTextColor(Color.parseColor("#FF222450"));
            } else {
                ((RadioButton)view.findViewById(R.id.radioPaper)).setChecked(false);
                ((TextView)view.findViewById(R.id.tvSize)).setTextColor(Color.parseColor("#FF9d9d9d"));
            }
        }

        selectedIndex   = index;
        selected        = true;

        dismiss();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dlg_new_sel_page);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView title = findViewById(R.id.txtTitle);
        title.setText("달력폼");

        // Rows are inflated without a parent and are added to the group afterwards.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        // Clearing both the group and itemViews keeps rows from doubling if the content is built
        // again, since selectItem walks itemViews.
        radioGroup.removeAllViews();
        itemViews.clear();

        for (int index = 0; index <= 1; ++index) {
            View itemView = inflater.inflate(R.layout.dlg_new_sel_papercount_item, null);

            RadioButton radioButton = itemView.findViewById(R.id.radioPaper);
            TextView tvInfo = itemView.findViewById(R.id.tvInfo);
            TextView tvSize = itemView.findViewById(R.id.tvSize);

            tvSize.setText((index == 0) ? "사용" : "사용 안함");
            tvInfo.setVisibility(View.GONE);

            // The button and its row carry the same Integer tag, so both listeners resolve to the
            // same index.
            radioButton.setTag(Integer.valueOf(index));
            radioButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int index = ((Integer)v.getTag()).intValue();
                    selectItem(index);
                }
            });

            itemView.setTag(Integer.valueOf(index));
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int index = ((Integer)v.getTag()).intValue();
                    selectItem(index);
                }
            });

            itemViews.add(itemView);

            // The preselected row is only painted checked; selected stays false until a tap.
            if (index == selectedIndex) {
                radioButton.setChecked(true);
                tvSize.setTextColor(Color.parseColor("#FF222450"));
            } else {
                radioButton.setChecked(false);
                tvSize.setTextColor(Color.parseColor("#FF9d9d9d"));
            }

            radioGroup.addView(itemView);
        }
    }
}
