package app.background;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import app.network.AuthStateUtils;

import fenralix.app.photobook.InputTextActivity1;

/**
 * 문구 입력 화면의 입력 필터.
 * 글자, 숫자, 공백, '.', ',', 줄바꿈이 아닌 문자를 만나면 그 문자가 ASCII 기호이거나
 * ₩ ¥ £ × ÷ ° • ○ ● □ ■ ♤ ♡ ♢ ♧ ☆ ▪ ¤ 《 》 ¡ ¿ 중 하나일 때만 입력을 받아들이고,
 * 그 밖의 기호가 들어오면 입력을 막는다.
 */
public class SymbolInputFilter implements InputFilter {

	public SymbolInputFilter(InputTextActivity1 it) {
	}

	/** The same filter for the other text editors (InputTextLandActivity, InputTextPortraitActivity). */
	public SymbolInputFilter(Context owner) {
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		int[] filterAr = new int[] {8361, 165, 163, 215, 247, 176, 8226, 9675, 9679, 9633, 9632,
				9828, 9825, 9826, 9831, 9734, 9642, 164, 12298, 12299, 161, 191};
		outer: for (int i = start; i < end; i++) {
			char ch = source.charAt(i);
			// Letters, digits, space, '.', ',' and line breaks are always accepted.
			if (Character.isLetterOrDigit(source.charAt(i)) || AuthStateUtils.charAtEquals(source, i, " ")
					|| AuthStateUtils.charAtEquals(source, i, ".") || AuthStateUtils.charAtEquals(source, i, ",")
					|| AuthStateUtils.charAtEquals(source, i, "\n")) {

			} else {
				// Printable ASCII symbols are accepted; the remaining characters are still checked.
				if (0x14 < ch && ch < 0x7f) {
					continue;
				} else {
					// 22 is the length of filterAr and must be updated if the array changes.
					for (int j = 0; j < 22; j++) {
						if (filterAr[j] == ch) {
							continue outer;
						}
					}
					// One symbol outside the list rejects the entire inserted text, including any
					// allowed characters.
					return "";
				}
			}
		}
		return null;
	}
}
