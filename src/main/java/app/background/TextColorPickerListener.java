package app.background;

import android.graphics.Color;
import android.widget.EditText;

import fenralix.app.R;
import fenralix.app.photobook.InputTextActivity1;

import colorpicker.ColorPickerDialog;

/**
 * ColorPickerDialog 색 선택 콜백.
 * 선택된 색을 {@link InputTextActivity1}의 {@code textColor} 에 반영하고
 * 미리보기 View 배경색을 갱신한다. 글자색이 흰색이면 배경회색으로 변경한다.
 */
public class TextColorPickerListener implements ColorPickerDialog.ColorPickerListener {

	public final InputTextActivity1 activity;

	public TextColorPickerListener(InputTextActivity1 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(ColorPickerDialog dialog) {
	}

	@Override
	public void onColorSelected(ColorPickerDialog dialog, int color) {
		activity.textColor = color;
		activity.editText.setTextColor(color);
		activity.colorPreview.setBackgroundColor(activity.textColor);
		EditText text = activity.editText;
		// White text gets a grey background, so it stays visible.
		if (activity.textColor == Color.WHITE) {
			// 채색이 흰색일때 배경을 회색으로 변경한다.
			text.setBackgroundColor(Color.GRAY);
		} else {
			// 일반적인 경계선으로 변경한다.
			text.setBackgroundResource(R.drawable.textfield);
		}
	}
}
