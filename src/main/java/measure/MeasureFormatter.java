/*
 * Static helpers that append a quotient to a caller's StringBuilder. A two-part label comes from
 * appendWithSeparator for the first value and build for the second. formatDimension, toSizeString,
 * appendAndBuild and appendScaled all delegate to build.
 */
package measure;

/**
 * Builds size labels such as "11.69x16.54": each value is divided by the given factor (sizes in
 * millimetres with 25.4 give inches, the unit PageRenderer.computeScaledWidth/Height compare) and
 * appended to the builder.
 */
public class MeasureFormatter {

	/** Appends value / factor and then the separator. */
	public static void appendWithSeparator(double value, double factor, StringBuilder builder, String separator) {
		// The quotient is appended in Double's default text form, not rounded, so 297 / 25.4
		// prints all of its digits (11.6929...). A factor of 0 yields Infinity or NaN instead of
		// an exception.
		builder.append(value / factor);
		builder.append(separator);
	}

	/** Appends value / factor and returns the whole label. */
	public static String build(double value, double factor, StringBuilder builder) {
		builder.append(value / factor);
		return builder.toString();
	}

	public static String formatDimension(double value, double factor, StringBuilder builder) {
		return build(value, factor, builder);
	}

	public static String toSizeString(double value, double factor, StringBuilder builder) {
		return build(value, factor, builder);
	}

	public static String appendAndBuild(double value, double factor, StringBuilder builder) {
		return build(value, factor, builder);
	}

	public static String appendScaled(double value, double factor, StringBuilder builder) {
		return build(value, factor, builder);
	}
}
