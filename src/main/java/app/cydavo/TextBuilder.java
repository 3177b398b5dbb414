/*
 * concatToBuilder joins five strings in order into a new StringBuilder. appendAll appends four
 * more strings to a given builder and returns its text. A null argument is appended as "null".
 */
package app.cydavo;

public final class TextBuilder {

    public static StringBuilder concatToBuilder(String prefix, String middle,
                                          String separator, String tail,
                                          String covertype) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append(middle)
          .append(separator).append(tail).append(covertype);
        return sb;
    }

    public static String appendAll(StringBuilder sb, String a, String b,
                             String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
        return sb.toString();
    }
}
