/*
 * Lets the user pick one paper size from a list of BackgroundItem entries and keeps both the
 * chosen entry and its row position. Each row shows the item name plus a dimension string and an
 * icon. Both are found by matching the item's size code against StoragePaths.paperSizeCodesAlt,
 * whose positions index paperSizeDimensions and skinIconResIds in parallel. The row whose name
 * equals selectedPaper's name starts checked, and a tap sets selectedPaper before selectItem
 * repaints, records the position, sets selected and dismisses.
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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.render.StoragePaths;
import fenralix.app.R;

public class PaperSizeDialog extends Dialog {
    public Context                     context;

    /**
     * Rows in display order; a row's position in this list is its tag and the value selectItem
     * stores.
     */
    public ArrayList<BackgroundItem>   paperSizes;
    /**
     * Must be non-null whenever paperSizes has entries, because each row reads its name; after a
     * tap it holds the tapped entry.
     */
    public BackgroundItem              selectedPaper;

    public boolean selected = false;
    /**
     * Position of the chosen row in paperSizes. selectItem sets it, including for the row matched
     * by name while the rows are built.
     */
    public int selectedIndex = 0;
    public ArrayList<View> itemViews = new ArrayList();

    public PaperSizeDialog() {
        super(null);
    }

    public PaperSizeDialog(Context context, ArrayList<BackgroundItem> paperSizes, BackgroundItem selectedPaper) {
        super(context);

        this.context        = context;
        this.paperSizes     = paperSizes;
        this.selectedPaper  = selectedPaper;
    }

    /**
     * Checks the row whose tag equals index and greys the others, then records index, sets
     * selected and closes. It does not touch selectedPaper, so both click listeners set that
     * first.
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

        // This layout's close control is an ImageView, and each of its rows carries a paper-type
        // icon.
        setContentView(R.layout.dlg_new_sel_paper);

        ImageView ivClose = findViewById(R.id.btnClose);

        TextView title = findViewById(R.id.txtTitle);
        title.setText("사이즈 선택");

        ivClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        radioGroup.removeAllViews();

        if(paperSizes != null)
        {
            for(int index = 0; index < paperSizes.size(); ++index)
            {
                View itemView = inflater.inflate(R.layout.dlg_new_sel_paper_item, null);

                RadioButton radioButton = itemView.findViewById(R.id.radioPaper);
                TextView tvInfo = itemView.findViewById(R.id.tvInfo);
                TextView tvSize = itemView.findViewById(R.id.tvSize);

                BackgroundItem bItem = paperSizes.get(index);

                tvSize.setText(bItem.name);

                int paperTypeIndex = 0;

                // Linear search for the size code; paperTypeIndex ends at the matching position,
                // or at the array length when no code matches.
                for (paperTypeIndex = 0; paperTypeIndex < StoragePaths.paperSizeCodesAlt.length; ++paperTypeIndex) {
                    if (StoragePaths.paperSizeCodesAlt[paperTypeIndex].equals(bItem.size)) {
                        break;
                    }
                }

                // Unknown paper code falls back to the first entry
                if (paperTypeIndex >= StoragePaths.paperSizeCodesAlt.length) {
                    paperTypeIndex = 0;
                }

                // Reads the same position in the parallel arrays. Example: a code found at
                // position 2 takes dimension entry 2 and icon entry 2.
                String paperTypeStr = StoragePaths.paperSizeDimensions[paperTypeIndex];

                ImageView imgPaperType = itemView.findViewById(R.id.imgPaperType);

                int paperSizeResID = StoragePaths.skinIconResIds[paperTypeIndex];

                imgPaperType.setImageResource(paperSizeResID);

                tvInfo.setText(paperTypeStr);

                radioButton.setTag(Integer.valueOf(index));
                // Clicking the radio button itself updates both selectedPaper and
                // selectedIndex.
                radioButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int index = ((Integer)v.getTag()).intValue();
                        selectedPaper = paperSizes.get(index);
                        selectItem(index);
                    }
                });

                itemView.setTag(Integer.valueOf(index));
                // A tap on the row body does the same as a tap on its radio button.
                itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int index = ((Integer)v.getTag()).intValue();

                        selectedPaper = paperSizes.get(index);

                        selectItem(index);
                    }
                });

                itemViews.add(index, itemView);

                // Matching is by name, not by identity, so an entry with an equal name from
                // another list still preselects this row.
                if (bItem.name.equals(selectedPaper.name)) {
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
