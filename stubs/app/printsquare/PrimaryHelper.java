// Stand-in for library internals named under renamed packages by PolaroidUtils.kt: only the members it calls.
package app.printsquare;

/** A helper object PolaroidUtils keeps; it has no members of its own. */
public class PrimaryHelper {
}
