/*
 * Static lookups that turn small one-based codes into color space labels, key names, key material
 * names, fixed constants or zero-based indexes, plus small arithmetic and insert helpers. Each
 * lookup accepts only the codes listed in its switch, and anything else ends in an exception
 * rather than a default value.
 */
package app.network;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;

import app.bitmap.BitmapLoader;

public final class ColorProfileUtil {

    /**
     * Codes 1 to 5 give readable labels, and code 0 throws a NullPointerException.
     */
    public static String colorSpaceName(int type) {
        switch (type) {
            case 0:
                throw null;
            case 1:
                return "Calibrated RGB";
            case 2:
                return "sRGB Color Space";
            case 3:
                return "System Default Color Space, sRGB";
            case 4:
                return "Linked Profile";
            case 5:
                return "Embedded Profile";
            default:
                throw new IllegalStateException("Unimplemented color space type " + colorSpaceKeyName(type));
        }
    }

    /**
     * Six is the number of codes that keyMaterialName and toZeroBasedIndex accept; five is the
     * number the color space and signature lookups accept.
     */
    public static int[] codeArrayOfSix() {
        return BitmapLoader.range(6);
    }

    public static int[] codeArrayOfFive() {
        return BitmapLoader.range(5);
    }

    /**
     * Index 1 gives 0, and indexes 2 to 5 give fixed constants that fit in 32 bits. Any other
     * index throws a NullPointerException.
     */
    public static long tagSignature(int index) {
        switch (index) {
            case 1:
                return 0L;
            case 2:
                return 1934772034L;
            case 3:
                return 1466527264L;
            case 4:
                return 1279872587L;
            case 5:
                return 1296188740L;
            default:
                throw null;
        }
    }

    /**
     * Shifts codes 1 to 5 down by one (3 gives 2) and maps 6 to -1; any other code throws a
     * NullPointerException.
     */
    public static int toZeroBasedIndex(int base) {
        switch (base) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return -1;
            default:
                throw null;
        }
    }

    /**
     * Rounds the quotient before adding the offset: 7 / 2 = 3.5 rounds to 4, plus 1 gives 5. A
     * zero divisor makes infinity or NaN, which Math.round turns into an int extreme or 0.
     */
    public static int roundDivideOffset(float dividend, float divisor, int offset) {
        return Math.round(dividend / divisor) + offset;
    }

    /**
     * Integer division truncates before the offset is added: a height of 101 over 2 gives 50, plus
     * 3 gives 53. A zero divisor throws ArithmeticException.
     */
    public static int heightDivideOffset(android.graphics.Bitmap bitmap, int divisor, int offset) {
        return bitmap.getHeight() / divisor + offset;
    }

    /**
     * Example: 4 items, multiplier 10 and offset 5 give 45.
     */
    public static int sizeTimesOffset(ArrayList<?> list, int multiplier, int offset) {
        return offset + multiplier * list.size();
    }

    /**
     * The returned value is the wall-clock time in milliseconds, taken after the insert, not a row
     * id.
     */
    public static long insertAndGetTime(android.database.sqlite.SQLiteDatabase db, String table, String nullColumnHack, android.content.ContentValues values) {
        db.insert(table, nullColumnHack, values);
        return new Date().getTime();
    }

    /**
     * Codes 1 to 6 give key material type names; any other code throws a NullPointerException.
     */
    public static String keyMaterialName(int code) {
        switch (code) {
            case 1:
                return "UNKNOWN_KEYMATERIAL";
            case 2:
                return "SYMMETRIC";
            case 3:
                return "ASYMMETRIC_PRIVATE";
            case 4:
                return "ASYMMETRIC_PUBLIC";
            case 5:
                return "REMOTE";
            case 6:
                return "UNRECOGNIZED";
            default:
                throw null;
        }
    }

    /**
     * Codes 1 to 5 give key names that pair one to one with colorSpaceName's labels for the same
     * codes; other codes throw a NullPointerException.
     */
    public static String colorSpaceKeyName(int code) {
        switch (code) {
            case 1:
                return "LCS_CALIBRATED_RGB";
            case 2:
                return "LCS_sRGB";
            case 3:
                return "LCS_WINDOWS_COLOR_SPACE";
            case 4:
                return "PROFILE_LINKED";
            case 5:
                return "PROFILE_EMBEDDED";
            default:
                throw null;
        }
    }

}
