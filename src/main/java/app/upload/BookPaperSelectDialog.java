/*
 * The caller builds the dialog with either a BookSpec or a list of paper names, plus the index to
 * show as checked. It may set withBleed, and then shows it. onCreate fills the radio group with
 * one tagged row per paper. A tap on a row or on its radio button passes the row's tag to
 * selectPaper, which recolours the rows, records the choice and closes the dialog. The caller then
 * reads paperChosen, selectedIndex and, in the BookSpec case, selectedPaper.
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
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.util.PlainTextFormatter;
import fenralix.app.R;
import fenralix.app.newphotobook.BookSpec;
import fenralix.app.newphotobook.BookSpec.PaperSpec;

/**
 * Modal list of paper choices. Callers read paperChosen, selectedIndex and, for rows built from
 * paperBook, selectedPaper after it closes.
 */
public class BookPaperSelectDialog extends Dialog {
    public Context context;
    public ArrayList<String> paperNames;
    public boolean paperChosen = false;
    public PaperSpec selectedPaper;
    public int selectedIndex = 0;
    public BookSpec paperBook;
    public boolean withBleed = false;

    /**
     * Holds the built rows in order, so that selectPaper can find them by tag.
     */
    public ArrayList<View> itemViews = new ArrayList<>();


    public BookPaperSelectDialog() {
        super(null);
    }

    /**
     * index is the row shown as checked when the dialog opens; it is matched against row
     * positions, so a value outside the list leaves nothing checked.
     */
    public BookPaperSelectDialog(Context context, ArrayList<String> paperNames, int index, BookSpec paperBook) {
        super(context);
        this.context = context;
        this.paperNames = paperNames;
        this.selectedIndex = index;
        this.paperBook = paperBook;
    }

    /**
     * Matches each row by the Integer tag set when it was built, so itemViews must hold only
     * tagged rows. This also closes the dialog.
     */
    public void selectPaper(int index)
    {
        for (View view : itemViews)
        {
            if ((int)view.getTag() == index)
            {
                // The chosen row's label turns dark and every other row's label turns grey,
                // matching the colours used when the rows are first built.
                RadioButton radioButton = view.findViewById(R.id.radioPaper);
                radioButton.setChecked(true);
                TextView sizeView = view.findViewById(R.id.tvSize);
                sizeView.setTextColor(Color.parseColor("#FF222450"));

            }
            else
            {
                RadioButton radioButton = view.findViewById(R.id.radioPaper);
                radioButton.setChecked(false);
                TextView sizeView = view.findViewById(R.id.tvSize);
                sizeView.setTextColor(Color.parseColor("#FF9d9d9d"));
            }
        }

        // Set after the rows are updated so a caller notified on dismiss sees the new index.
        selectedIndex = index;
        paperChosen = true;

        // Each pick closes the dialog at once, so a choice cannot be changed inside the same
        // showing.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dlg_new_sel_paper);

        ImageView btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here leaves paperChosen false and selectedIndex at its starting value,
                // which is how the caller tells a cancel from a pick.
                dismiss();
            }
        });


        // The group is emptied first so rows are not duplicated if onCreate runs again.
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RadioGroup rg = findViewById(R.id.radioGroup);
        rg.removeAllViews();

        // With a paperBook, rows come from its paper specs; otherwise they come from the plain
        // name list, and selectedPaper is never set.
        if (paperBook != null)
        {
            for (int i = 0; i < paperBook.papers.size(); i++) {

                // Inflated without a parent, so the layout_ attributes on the item's root are not
                // applied before the row is added to the group.
                View view = mInflater.inflate(R.layout.dlg_new_sel_paper_item, null);
                RadioButton radio = view.findViewById(R.id.radioPaper);
                final TextView tv = view.findViewById(R.id.tvInfo);
                final TextView sizeView = view.findViewById(R.id.tvSize);

                PaperSpec ps = paperBook.papers.get(i);
                String tvStr = "";
                // Codes other than these four leave the labels at their layout defaults and tvStr
                // empty.
                switch (ps.code)
                {
                    case "GP":
                        tvStr = "PUR 제본";
                        sizeView.setText("유광 용지");
                        ((ImageView) view.findViewById(R.id.imgPaperType)).setImageResource(R.drawable.img_paper_glossy);

                        break;
                    case "MP":
                        tvStr = "PUR 제본";
                        sizeView.setText("무광 용지");
                        ((ImageView) view.findViewById(R.id.imgPaperType)).setImageResource(R.drawable.img_paper_no_glossy);
                        break;
                    case "PP":
                        tvStr = "PUR 제본";
                        sizeView.setText("프리미엄 용지");
                        ((ImageView) view.findViewById(R.id.imgPaperType)).setImageResource(R.drawable.img_paper_premium);
                        break;
                    case "LF":
                        tvStr = "레이플랫 제본";
                        sizeView.setText("레이플랫 용지");
                        ((ImageView) view.findViewById(R.id.imgPaperType)).setImageResource(R.drawable.img_paper_rayflate);
                        break;
                }
                // withBleed adds 2 to the lower page bound shown; it is only read here, so it must
                // be set before the dialog is created.
                int bleedMM = withBleed ? 2 : 0;

                // offsetY and maxPages are strings; a non-numeric value throws here. Example:
                // offsetY "20", maxPages "48", no bleed gives "20~50p".
                String rangeStr = String.format("%d~%dp", bleedMM + Integer.valueOf(ps.offsetY), 2 + Integer.valueOf(ps.maxPages));
                // A code outside the four cases shows only " / " followed by the range.
                tv.setText(tvStr + " / " + rangeStr);

                final int idx = i;
                // The radio button and the row both carry the index as their tag, and selectPaper
                // compares it with the tags of the rows in itemViews.
                radio.setTag(idx);
                radio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (int)v.getTag();
                        // Set before selectPaper, because selectPaper dismisses the dialog and the
                        // caller reads selectedPaper afterwards.
                        selectedPaper = paperBook.papers.get(index);
                        selectPaper(index);
                    }
                });

                view.setTag(idx);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (int)v.getTag();
                        // A tap on the row or on its radio button sets selectedPaper.
                        selectedPaper = paperBook.papers.get(index);
                        selectPaper(index);
                    }
                });


                // Rows are added in order, so position i matches the tag i.
                itemViews.add(i, view);

                // The starting row is only shown as checked; paperChosen stays false until the
                // user picks a row.
                if (i == selectedIndex) {
                    radio.setChecked(true);
                    sizeView.setTextColor(Color.parseColor("#FF222450"));
                }
                else {
                    radio.setChecked(false);
                    sizeView.setTextColor(Color.parseColor("#FF9d9d9d"));
                }


                rg.addView(view);
            }
        }
        else
        {
            // paperNames must not be null when paperBook is null.
            for (int i = 0; i < paperNames.size(); i++) {

                View view = mInflater.inflate(R.layout.dlg_new_sel_paper_item, null);
                RadioButton radio = view.findViewById(R.id.radioPaper);
                final TextView tv = view.findViewById(R.id.tvInfo);
                final TextView sizeView = view.findViewById(R.id.tvSize);


                // A name outside these four keeps the image from the item layout.
                if (paperNames.get(i).equals("유광")) {
                    ((ImageView) view.findViewById(R.id.imgPaperType)).setImageResource(R.drawable.img_paper_glossy);
                } else if (paperNames.get(i).equals("무광")) {
                    ((ImageView) view.findViewById(R.id.imgPaperType)).setImageResource(R.drawable.img_paper_no_glossy);
                } else if (paperNames.get(i).equals("프리미엄")) {
                    ((ImageView) view.findViewById(R.id.imgPaperType)).setImageResource(R.drawable.img_paper_premium);
                } else if (paperNames.get(i).equals("레이플랫")) {
                    ((ImageView) view.findViewById(R.id.imgPaperType)).setImageResource(R.drawable.img_paper_rayflate);
                }
                // The visible label is the name followed by " 용지".
                PlainTextFormatter.appendTo(new StringBuilder(), paperNames.get(i), " 용지", sizeView);
                // Resets the label to the default typeface, whatever the item layout sets.
                sizeView.setTypeface(Typeface.DEFAULT);

                final int idx = i;
                radio.setTag(idx);
                radio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (int)v.getTag();
                        // This branch has no paper specs, so only the index is recorded and
                        // selectedPaper keeps its earlier value.
                        selectPaper(index);
                    }
                });

                view.setTag(idx);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (int)v.getTag();
                        selectPaper(index);
                    }
                });


                itemViews.add(i, view);

                // As in the paper-spec branch, this only marks the starting row, and paperChosen
                // stays false.
                if (i == selectedIndex) {
                    radio.setChecked(true);
                    sizeView.setTextColor(Color.parseColor("#FF222450"));
                }
                else {
                    radio.setChecked(false);
                    sizeView.setTextColor(Color.parseColor("#FF9d9d9d"));
                }


                rg.addView(view);
            }
        }


    }
}
