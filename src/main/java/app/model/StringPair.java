/*
 * Mutable pair of strings, both starting empty rather than null.
 */
package app.model;

public class StringPair {
	public String first;
	public String second;
	public StringPair() {
		first = "";
		second = "";
	}
}
