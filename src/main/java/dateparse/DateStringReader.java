/*
 * A cursor over a date string. position is public and is moved by skip and readNumber. current
 * returns 0 past the end, so callers can test characters without checking bounds.
 */
package dateparse;

import datetime.DateParseException;

/** Walks a date string one character at a time. */
public class DateStringReader {
    public final String text;
    public int position;

    public DateStringReader(String text) {
        this.text = text;
    }

    public char charAt(int index) {
        return text.charAt(index);
    }

    /** The character at the current position, or 0 past the end. */
    public char current() {
        // 0 is the character with code zero, used here as an end marker.
        return position < text.length() ? text.charAt(position) : 0;
    }

    public boolean hasNext() {
        return position < text.length();
    }

    public void skip() {
        position++;
    }

    /** Reads the digits at the current position as a number no larger than max. */
    public int readNumber(String message, int max) throws DateParseException {
        int start = position;
        long value = 0;
        while (position < text.length() && Character.isDigit(text.charAt(position))) {
            // The value is built in a long, so the check below runs before it could wrap; "12"
            // gives 1 and then 12.
            value = value * 10 + (text.charAt(position) - '0');
            position++;
            // Checked after each digit: once the value passes Integer.MAX_VALUE, reading stops
            // with an error, so a long run of digits cannot overflow.
            if (value > Integer.MAX_VALUE) {
                throw new DateParseException(message, 5);
            }
        }
        // No digit at the start position, or a value above max, fails. For example, "13" with max
        // 12 throws, and position is left after the digits.
        if (position == start || value > max) {
            throw new DateParseException(message, 5);
        }
        return (int) value;
    }
}
