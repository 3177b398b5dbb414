/*
 * Two mutable public strings; the constructor replaces the empty defaults, including with null.
 */
package app.apparel.support;

public class StringPair {

    public String first = "";
    public String second = "";

    public StringPair(String f, String s)
    {
        first = f;
        second = s;
    }

}
