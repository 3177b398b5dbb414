/*
 * Offers four sort choices in a title-less dialog and stores the picked value in a public field
 * that the caller reads after the dialog closes.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import fenralix.app.R;

public class SortTypeDialog extends Dialog {
    /**
     * Stays -1 when the dialog closes without a choice, for example by the back key; the four
     * options map to two values, the first and third giving 0 and the second and fourth giving 1.
     */
    public int sortType = -1;

    public SortTypeDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background lets the layout's own drawable show instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dlg_sort_type);

        findViewById(R.id.txtSortType1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = 0;
                dismiss();
            }
        });

        findViewById(R.id.txtSortType2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = 1;
                dismiss();
            }
        });

        findViewById(R.id.txtSortType3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = 0;
                dismiss();
            }
        });

        findViewById(R.id.txtSortType4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortType = 1;
                dismiss();
            }
        });

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
