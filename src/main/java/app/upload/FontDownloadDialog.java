/*
 * Asks the user to confirm a font download. The dialog shows the font's path next to a Korean
 * download prompt, and its size, taken from brightness, in megabytes. Only the confirm button sets
 * confirmed, which the caller reads after the dialog closes.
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

import app.model.Settings;
import app.util.PlainTextFormatter;
import fenralix.app.R;

public class FontDownloadDialog extends Dialog {

    public boolean confirmed = false;
    public Settings font = null;
    public FontDownloadDialog(Context context, Settings font) {
        super(context);
        // font must be non-null before the dialog is shown, because onCreate reads its path and
        // brightness.
        this.font = font;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dlg_font_download_confirm);


        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView txt = findViewById(R.id.txtFontName);
        PlainTextFormatter.appendTo(new StringBuilder(), font.path, "를 다운로드 합니다.", txt);

        txt = findViewById(R.id.txtFontSize);
        // The size is formatted with one decimal in the default locale, so 12.34 is shown as 12.3
        // followed by MB.
        txt.setText(android.support.v4.media.TextAndTotals.newBuilder("다운로드 사이즈 ")
                .append(String.format("%.1f", Float.valueOf(font.brightness))).append("MB").toString());
    }
}
