package help;

import android.text.InputFilter;
import android.text.Spanned;

import app.network.AuthStateUtils;
import fenralix.app.newphotobook.InputTextActivity1;

/**
 * Drops a whole typed or pasted chunk when it holds a character outside the accepted set.
 */
public class TextInputFilter implements InputFilter {

    public TextInputFilter(InputTextActivity1 activity) {
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning null keeps the input as typed; returning "" discards the whole source range,
        // not just the offending character.
        outer:
        for (int i = start; i < end; i++) {
            boolean allowed = Character.isLetterOrDigit(source.charAt(i))
                    || AuthStateUtils.charAtEquals(source, i, " ")
                    || AuthStateUtils.charAtEquals(source, i, ".")
                    || AuthStateUtils.charAtEquals(source, i, ",")
                    || AuthStateUtils.charAtEquals(source, i, "\n")
                    || AuthStateUtils.charAtEquals(source, i, "\r");
            if (!allowed) {
                char c = source.charAt(i);
                // Any printable ASCII character from 21 to 126 is accepted even when it is not a
                // letter, digit or listed punctuation; the characters after it are still checked.
                if (20 < c && c < 127) {
                    continue;
                } else {
                    // symbols accepted besides the ASCII range
                    int[] special = { 8361, 165, 163, 215, 247, 176, 8226, 9675,
                            9679, 9633, 9632, 9828, 9825, 9826, 9831, 9734,
                            9642, 164, 12298, 12299, 161, 191 };
                    for (int specChar : special) {
                        if (specChar == c) continue outer;
                    }
                    // One character outside both sets rejects the whole chunk.
                    return "";
                }
            }
        }
        return null;
    }
}
