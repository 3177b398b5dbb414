/*
 * Lists photos that cannot be used, each with a readable reason, and records which button closed
 * the list. The caller fills paths and reasons in matching order and sets the size and option
 * fields before showing. onCreate builds one text row per path and picks the title and the check
 * box visibility from the photo count. Both buttons copy the check box into applyToAll before
 * closing, so a dismiss listener sees the box state whichever button was used.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fenralix.app.R;

/**
 * Tells which chosen photos cannot be printed and why: paths (also photoPaths, fileNames) hold
 * the photos and reasons (also types, photoTypes) the reason of each: "PNG" (not a JPG/PNG
 * file), "LOW" (smaller than minWidth x minHeight), "SIZE" (file over 30 MB), "HIGH" (side over
 * 13000 px). OK sets confirmed and its other names (the screen goes on without those photos);
 * the close button sets closed and cancelled. The check box (hidden by hideCheckBox or
 * singleSelect) sets applyToAll: do not ask again for the next photos.
 */
public class PhotoWarningDialog extends Dialog {
    public final ArrayList<String> paths = new ArrayList<String>();
    public final ArrayList<String> photoPaths = paths;
    public final ArrayList<String> fileNames = paths;
    /**
     * Read by index alongside paths. A path without a matching entry gets an empty reason, which
     * reasonText returns unchanged.
     */
    public final ArrayList<String> reasons = new ArrayList<String>();
    public final ArrayList<String> types = reasons;
    public final ArrayList<String> photoTypes = reasons;
    public final ArrayList<String> warningTypes = reasons;

    /**
     * minWidth and minHeight fill in the LOW message. For example, 800 and 600 give a text that
     * ends in 800x600).
     */
    public int minWidth, minHeight, photoWidth, photoHeight;
    public boolean fromSns, isSns, isSnsSource, local, remote;
    public boolean hideCheckBox, singleItem, singleSelect;

    public boolean confirmed, accepted, autoContinue, continueSelection, keepSelecting, keepSelection;
    public boolean closed, cancelled, skipped;
    public boolean applyToAll;

    public PhotoWarningDialog(Context context) {
        super(context);
    }

    /**
     * Maps a known code to its message and returns any other value as it is, so free text placed
     * in reasons is shown verbatim.
     */
    private String reasonText(String reason) {
        if ("PNG".equals(reason)) return "JPG, PNG 파일만 사용할 수 있습니다.";
        if ("LOW".equals(reason)) return "사진 크기가 작습니다. (최소 " + minWidth + "x" + minHeight + ")";
        if ("SIZE".equals(reason)) return "30MB가 넘는 사진은 사용할 수 없습니다.";
        if ("HIGH".equals(reason)) return "가로 또는 세로가 13000 픽셀을 넘는 사진은 사용할 수 없습니다.";
        return reason;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_photo_warning);

        // One path, or either single flag, chooses the one-photo title and hides the check box.
        // Example: 3 paths with both flags false show the count title that starts with 3.
        boolean single = singleSelect || singleItem || paths.size() == 1;
        ((TextView) findViewById(R.id.txtTitle)).setText(single ? "이 사진은 사용할 수 없습니다." : paths.size() + "장의 사진은 사용할 수 없습니다.");
        LinearLayout list = findViewById(R.id.layoutList);
        for (int i = 0; i < paths.size(); i++) {
            TextView row = new TextView(getContext());
            String name = paths.get(i);
            // Shows only the part after the last slash, so /a/b/c.jpg shows as c.jpg. A name
            // without a slash is shown whole.
            int slash = name.lastIndexOf('/');
            row.setText((slash >= 0 ? name.substring(slash + 1) : name) + "\n" + reasonText(i < reasons.size() ? reasons.get(i) : ""));
            // These padding values are pixels, not dp.
            row.setPadding(0, 8, 0, 8);
            list.addView(row);
        }
        final CheckBox check = findViewById(R.id.chkApplyAll);
        check.setVisibility(hideCheckBox || single ? View.GONE : View.VISIBLE);

        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = accepted = autoContinue = continueSelection = keepSelecting = keepSelection = true;
                applyToAll = check.isChecked();
                dismiss();
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closed = cancelled = skipped = true;
                // The box state is read on close as well, so applyToAll can be true even when the
                // OK flags stay false.
                applyToAll = check.isChecked();
                dismiss();
            }
        });
    }
}
