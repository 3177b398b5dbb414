/*
 * Unlike append, new StringBuilder(a) throws when a is null.
 */
package text;

/** A builder that starts with both strings. */
public class TextBuilders {
    public static StringBuilder startWith(String a, String b) {
        return new StringBuilder(a).append(b);
    }
}
