package fenralix.app.newphotobook;

import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;

import app.text.TextFormatter;

import app.upload.PhotoBookFontSizeDialog;

// PhotoBookFontSizeDialog 닫힐 때: 선택된 폰트 크기(dialog.selectedSize) 읽어서
// activity.fontSize 업데이트 + 미리보기 TextView 텍스트 크기 변경
public class FontSizeClickListener implements View.OnClickListener {
    public final InputTextActivity1 activity;

    public FontSizeClickListener(InputTextActivity1 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // 폰트 크기 선택 다이얼로그 열기
        PhotoBookFontSizeDialog dialog = new PhotoBookFontSizeDialog(activity.context, 9, 30, activity.fontSize);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dlg) {
                PhotoBookFontSizeDialog dialog = (PhotoBookFontSizeDialog) dlg;
                // Dismissing without confirming leaves the size and both views unchanged.
                if (dialog.confirmed) {
                    // 선택된 크기를 activity.fontSize에 저장
                    activity.fontSize = dialog.selectedSize;

                    // 텍스트뷰에 현재 크기 표시
                    TextFormatter.setText(new StringBuilder(), activity.fontSize, "", activity.fontSizeView);
                    // 입력 텍스트 크기 변경
                    activity.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, activity.fontSize);
                }
            }
        });
    }
}
