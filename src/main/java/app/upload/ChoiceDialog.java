/*
 * Lists the file names found in the background folder as tappable rows. A tap records the name,
 * sets the two flags and closes the dialog, while cancel only closes it, so the caller checks
 * selected or confirmed before using selectedType.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Arrays;

import app.render.StoragePaths;
import fenralix.app.R;

/**
 * Lets the user pick one of the downloaded backgrounds (the files in the background folder):
 * selected and confirmed become true and selectedType holds the chosen file name.
 */
public class ChoiceDialog extends Dialog {
    public boolean selected = false;
    public boolean confirmed = false;
    public String selectedType = "";

    public ChoiceDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_choice);
        ((TextView) findViewById(R.id.txtTitle)).setText("배경 선택");
        LinearLayout list = findViewById(R.id.layoutList);
        // File.list returns null when the folder is missing or is not a directory; the check below
        // then leaves the list empty.
        String[] names = new File(StoragePaths.vallaLixBackgroundPath).list();
        if (names != null) {
            // Sorted in natural String order, which is case-sensitive, so upper-case names come
            // before lower-case ones.
            Arrays.sort(names);
            // The name is final so that each row's click handler records its own file name.
            for (final String name : names) {
                TextView row = new TextView(getContext());
                row.setText(name);
                row.setPadding(8, 16, 8, 16);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedType = name;
                        selected = true;
                        confirmed = true;
                        dismiss();
                    }
                });
                list.addView(row);
            }
        }
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves selected and confirmed false and selectedType empty.
                dismiss();
            }
        });
    }
}
