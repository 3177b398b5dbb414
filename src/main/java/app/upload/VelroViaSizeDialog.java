/*
 * Shows the given sizes as radio rows, each labelled with the matching sizeItems name and its size
 * in parentheses. onCreate inflates one row per entry of sizes, tags both the row and its radio
 * button with the row index, and keeps the rows in itemViews. A click on either goes through
 * select, which recolours every row, stores selectedIndex, sets selected and dismisses. Once
 * select has run, selected and selectedIndex hold the outcome.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.velrovia.support.FilePair;
import fenralix.app.R;
import app.util.PlainTextFormatter;

/**
 * Size picker. Choosing a row selects it and dismisses the dialog at once, with no confirm step.
 */
public class VelroViaSizeDialog extends Dialog
{
    /**
     * Source of each row's leading name, read at the same index as sizes.
     */
    public ArrayList<FilePair> sizeItems;
    public Context context;
    /**
     * Set to true only by select and never set back to false.
     */
    public boolean selected = false;
    /**
     * One row per entry; the count also picks the layout in onCreate.
     */
    public String[] sizes;
    /**
     * Holds the row to preselect while building, then the index last passed to select.
     */
    public int selectedIndex = 0;
    /**
     * Filled in index order, so position i holds the row tagged i; select walks all of them.
     */
    public ArrayList<View> itemViews = new ArrayList<View>();

    /**
     * This constructor leaves context and sizes null, so onCreate would fail on such an instance.
     */
    public VelroViaSizeDialog()
    {
        super((Context)null);
    }

    /**
     * selIndex is not range-checked; a value outside 0 to sizes.length - 1 preselects no row, so
     * onCreate never calls select.
     */
    public VelroViaSizeDialog(Context context, String[] sizes, int selIndex)
    {
        super(context);
        this.context = context;
        this.sizes = sizes;
        this.selectedIndex = selIndex;
    }

    /**
     * Marks the row whose tag equals index, shows it in the highlight colour, records the choice
     * and dismisses.
     */
    public void select(int index)
    {
        // Every row is visited, so exactly one row ends checked when index matches a tag, and none
        // when it matches no tag, though the index is still stored and the dialog still dismissed.
        for(View v: itemViews)
        {
            // The Integer tag set in onCreate; unboxing needs every row in itemViews to carry one.
            int tag = (Integer)v.getTag();
            RadioButton rb = v.findViewById(R.id.radioFont);
            if(tag == index)
            {
                rb.setChecked(true);
                TextView tv = v.findViewById(R.id.tvSize);
                tv.setTextColor(Color.parseColor("#FFf04124"));
            }
            else
            {
                rb.setChecked(false);
                TextView tv = v.findViewById(R.id.tvSize);
                tv.setTextColor(Color.parseColor("#FF9d9d9d"));
            }
        }

        selectedIndex = index;

        selected = true;
        dismiss();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, as the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Lists of up to 10 sizes use one layout, and longer lists use the other.
        int resId = (sizes.length <= 10) ?R.layout.dlg_sel_start_month :R.layout.dlg_sel_page_count;
        setContentView(resId);

        TextView txtTitle = this.findViewById(R.id.txtTitle);
        txtTitle.setText("사이즈 선택");

        ((RelativeLayout)findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RadioGroup radioGroup = findViewById(R.id.radioGroup);

        for(int i = 0; i < sizes.length; i++)
        {
            final int fi = i;
            // Inflated with no parent; the row joins radioGroup only at the end of this iteration.
            View item = inflater.inflate(R.layout.dlg_sel_font_size_item, null);
            final RadioButton radioBtn = item.findViewById(R.id.radioFont);
            final TextView size = item.findViewById(R.id.tvSize);

            StringBuilder sb = new StringBuilder();
            // sizeItems must be set by the caller before show and hold at least sizes.length
            // entries, because no constructor assigns it.
            sb.append(sizeItems.get(fi).name).append(" (");
            // Finishes the label and writes it to the row, e.g. name Large and size 10x15 give
            // Large (10x15).
            PlainTextFormatter.appendTo(sb, sizes[fi], ")", size);
            size.setTypeface(Typeface.DEFAULT);
            // Both the radio button and the whole row carry the index, so a click on either
            // reaches select with the same value.
            radioBtn.setTag(fi);
            radioBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer)v.getTag();
                    select(index);
                }
            });

            item.setTag(fi);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (Integer)v.getTag();
                    select(index);
                }
            });

            // Rows are added in index order, so the insert position always equals the current list
            // size.
            itemViews.add(fi, item);

            // The preselected row also calls select, which sets selected and dismisses the dialog
            // while it is still being built. Rows after it are still created.
            if(i == selectedIndex) {
                // select sees only rows already in itemViews, so rows after this one get their
                // colours from the else branch.
                radioBtn.setChecked(true);
                size.setTextColor(Color.parseColor("#FFf04124"));
                select(fi);
            } else{
                radioBtn.setChecked(false);
                size.setTextColor(Color.parseColor("#FF9d9d9d"));
            }

            // Rows join the group in index order, matching itemViews.
            radioGroup.addView(item);
        }
    }
}
