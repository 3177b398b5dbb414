/*
 * Holds dispatcher markers as constants; IO is the string "IO", typed as Object.
 */
package cf;

/** Where launched jobs run: IO is the background (I/O) pool. */
public class Dispatchers {
    public static final Object IO = "IO";
}
