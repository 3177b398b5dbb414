/*
 * Shows a notice of the maximum page count for the given PaperSpec, with a close button that only
 * dismisses. The count is computed once in onCreate from photoBook.maxPages, so photoBook must be
 * non-null when the dialog is first shown.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fenralix.app.R;
import fenralix.app.newphotobook.BookSpec;

public class PageCountDialog extends Dialog {

    public BookSpec.PaperSpec photoBook;

    public PageCountDialog(Context context, BookSpec.PaperSpec photoBook) {
        super(context);
        new ArrayList<>();
        this.photoBook = photoBook;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, since window features are fixed once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Drawable width = new ColorDrawable(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(width);

        setContentView(R.layout.dlg_photobook_pagecount);

        TextView tvInfo = findViewById(R.id.tvInfo);
        // The displayed limit is maxPages plus 2, so for maxPages 48 the text reads 50.
        Integer maxPage = Integer.valueOf(photoBook.maxPages) + 2;

        tvInfo.setText(String.format("레이플랫은 최대 %d페이지까지 \n제작이 가능합니다.", maxPage));

        RelativeLayout btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
