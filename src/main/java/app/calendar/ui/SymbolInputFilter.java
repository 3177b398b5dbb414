/*
 * Input filter that accepts typed or pasted text only if every character is allowed. Allowed
 * characters are letters, digits, space, period, comma, newline, characters above 0x14 and below
 * 0x7F, and the code points in acceptableSymbols. One disallowed character rejects the whole
 * insertion.
 */
package app.calendar.ui;

import android.text.InputFilter;
import android.text.Spanned;

import app.network.AuthStateUtils;

import fenralix.app.newcalendar.InputTextActivity2;

public class SymbolInputFilter implements InputFilter {

    /**
     * The activity argument is ignored.
     */
    public SymbolInputFilter(InputTextActivity2 inputTextActivity2) {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {

        int[] acceptableSymbols = new int[]{8361, 165, 163, 215, 247, 176, 8226, 9675, 9679, 9633,
                9632, 9828, 9825, 9826, 9831, 9734, 9642, 164, 12298, 12299, 161, 191};

        // The label lets a match in the symbol table skip straight to the next source character.
        outer: for (int i = start; i < end; i++) {
            char character = source.charAt(i);

            if (!Character.isLetterOrDigit(source.charAt(i))
                    && !AuthStateUtils.charAtEquals(source, i, " ")
                    && !AuthStateUtils.charAtEquals(source, i, ".")
                    && !AuthStateUtils.charAtEquals(source, i, ",")
                    && !AuthStateUtils.charAtEquals(source, i, "\n")) {
                // Any character in this range is accepted; the characters after it are still checked.
                if (0x0014 < character && character < 0x007F) {
                    continue;
                }

                for (int symbol: acceptableSymbols) {
                    if (symbol == character) {
                        // Acceptable
                        continue outer;
                    }
                }

                // Not allowed
                return "";
            }
        }

        // null tells the framework to keep the input unchanged.
        return null;
    }
}
