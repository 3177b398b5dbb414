/*
 * Asks the user to confirm downloading an updated design and shows a message together with the
 * design name and size. confirmed becomes true only when the confirm button is tapped; the close
 * button leaves it false. The two constructors fill the name and size from either a ThemeInfo or a
 * BookSettings, and onCreate then binds them to the layout.
 */
package app.background;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.model.BookSettings;
import book.ThemeInfo;

import fenralix.app.R;

public class FontDownloadConfirmDialog extends Dialog {
    public boolean confirmed = false;
    public String fontName = "";
    public String fontSize = "";
    /**
     * The BookSettings constructor keeps this message, while the ThemeInfo constructor replaces
     * it.
     */
    public String message = "편집 중인 포토북 디자인을\n최신 버전으로\n업데이트 합니다.";
    
    public FontDownloadConfirmDialog(Context context, ThemeInfo font) {
        super(context);
        fontName = font.name;
        // The size is shown as the raw value followed by MB, so a size of 12 reads 12MB.
        fontSize = font.size + "MB";
        message = "편집 중인 인스타그램포토북 디자인을\n최신 버전으로\n업데이트 합니다.";
    }

    public FontDownloadConfirmDialog(Context context,BookSettings theme) { //테마에 대한 다운로딩창 출력
        super(context);
        fontName = theme.prefix;

        StringBuilder builder = new StringBuilder();
        // Passes letterSpacing, the %.1f pattern and an MB suffix to the helper, and the text it
        // returns becomes the displayed size.
        fontSize = androidx.fragment.app.RowsAndBitmaps.appendFormatted("%.1f", new Object[]{theme.letterSpacing}, builder, "MB");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_font_download_confirm);

        View v = findViewById(R.id.btnConfirm);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });

        v = findViewById(R.id.btnClose);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The view named for the font name receives the message. The name and the size both go
        // into the second text view.
        TextView txtFontName = findViewById(R.id.txtFontName);
        txtFontName.setText(message);

        TextView txtFontSize = findViewById(R.id.txtFontSize);
        // Joins the two values on separate lines, with the design name first and the size second.
        txtFontSize.setText("디자인 - " + fontName + "\n" +
                "사이즈 - " + fontSize);
    }
}
