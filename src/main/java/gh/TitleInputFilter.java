/*
 * Android calls filter with the inserted range source[start, end). Returning null keeps the typed
 * text, and returning an empty string drops the whole insertion, so one refused character in a
 * paste rejects all of it.
 */
package gh;

import android.text.InputFilter;
import android.text.Spanned;

import app.network.AuthStateUtils;
import fenralix.app.airophotobook.AiroMakePhotobookActivity;

/**
 * Input filter of the book title: letters, digits, space, '.', ',' and line breaks, printable
 * ASCII symbols and a fixed list of other symbols are accepted. Text holding any other symbol is
 * rejected as a whole.
 */
public class TitleInputFilter implements InputFilter {

    /**
     * Extra accepted characters, compared as numbers against each char of the input.
     */
    public static final int[] ACCEPTED_SYMBOLS = {8361, 165, 163, 215, 247, 176, 8226, 9675, 9679, 9633, 9632,
            9828, 9825, 9826, 9831, 9734, 9642, 164, 12298, 12299, 161, 191};

    public TitleInputFilter(AiroMakePhotobookActivity activity) {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        outer:
        for (int i = start; i < end; i++) {
            char ch = source.charAt(i);
            if (Character.isLetterOrDigit(ch) || AuthStateUtils.charAtEquals(source, i, " ")
                    || AuthStateUtils.charAtEquals(source, i, ".") || AuthStateUtils.charAtEquals(source, i, ",")
                    || AuthStateUtils.charAtEquals(source, i, "\n")) {
                continue;
            }
            // Any char with a code above 0x14 and below 0x7f passes here, ASCII punctuation
            // included.
            if (0x14 < ch && ch < 0x7f) {
                continue;
            }
            for (int symbol : ACCEPTED_SYMBOLS) {
                if (symbol == ch) {
                    continue outer;
                }
            }
            // Reached only when a character matched none of the three tests.
            return "";
        }
        return null;
    }
}
