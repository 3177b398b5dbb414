/*
 * Offers a range of month counts as radio rows, each showing the extra charge over the smallest
 * count. BackgroundItem supplies min, max, step and price as strings, which are parsed when the
 * dialog is created. Each row is tagged with its month value, not its position. Tapping a row goes
 * through selectItem, which repaints, records that value in selectedIndex, sets selected and
 * dismisses.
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

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.printsquare.PriceFormatter;
import fenralix.app.R;

public class PageRangeDialog extends Dialog {
    public Context             context;
    /**
     * Source of min, max, inc and pagePrice; when it is null, onCreate adds no rows.
     */
    public BackgroundItem      range;

    public boolean selected = false;
    /**
     * Holds a month value from the range, such as 6, not a row position.
     */
    public int selectedIndex = 0;
    public ArrayList<View> itemViews = new ArrayList();

    public PageRangeDialog() {
        super(null);
    }

    /**
     * For a row to start checked, index must be one of the generated values min, min+step, and so
     * on up to max.
     */
    public PageRangeDialog(Context context, int index, BackgroundItem range)
    {
        super(context);

        this.context = context;
        this.selectedIndex  = index;

        this.range          = range;
    }

    public void selectItem(int index)
    {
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

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        radioGroup.removeAllViews();

        if(range != null)
        {
            // Integer.parseInt throws NumberFormatException on text that is not a plain integer,
            // which aborts onCreate.
            int min = Integer.parseInt(range.min);
            int max = Integer.parseInt(range.max);
            int price = Integer.parseInt(range.pagePrice);
            int step = Integer.parseInt(range.inc);

            // A zero step would keep index fixed and loop without end, and would divide by zero in
            // the price below, so 1 is used instead.
            if(step == 0)
                step = 1;

            itemViews.clear();

            for(int index = min; index <= max; index += step)
            {
                // Months above the minimum; the first row gets 0.
                int count = index - min;
                View itemView = inflater.inflate(R.layout.dlg_new_sel_papercount_item, null);

                RadioButton radioButton = itemView.findViewById(R.id.radioPaper);
                TextView tvInfo = itemView.findViewById(R.id.tvInfo);
                TextView tvSize = itemView.findViewById(R.id.tvSize);

                tvSize.setText(String.format("%d개월", index));

                DecimalFormat decimalFormat = new DecimalFormat("#,##0");

                // The extra cost is count * price / step in integer arithmetic. Example: min 12,
                // step 6, price 5000 and row 24 give count 12 and 12 * 5000 / 6 = 10000, which
                // goes to PriceFormatter with "(+" before it and "원)" after it. The first row,
                // with count 0, shows an empty string.
                tvInfo.setText(((count > 0) ? PriceFormatter.format(decimalFormat, count * price / step, new StringBuilder("(+"), "원)") : ""));

                // Tags hold the month value, which is what selectItem compares against.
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

                if (index == selectedIndex) {
                    radioButton.setChecked(true);
                    tvSize.setTextColor(Color.parseColor("#FF222450"));

                    selectItem(index);
                } else {
                    radioButton.setChecked(false);
                    tvSize.setTextColor(Color.parseColor("#FF9d9d9d"));
                }

                radioGroup.addView(itemView);
            }
        }
    }
}
