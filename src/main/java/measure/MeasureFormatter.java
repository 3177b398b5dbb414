package measure;

/**
 * Builds size labels such as "203.2x254.0": each value is multiplied by the given factor
 * (25.4 turns inches into millimetres) and appended to the builder.
 */
public class MeasureFormatter {

	/** Appends value * factor and then the separator. */
	public static void appendWithSeparator(double value, double factor, StringBuilder builder, String separator) {
		builder.append(value * factor);
		builder.append(separator);
	}

	/** Appends value * factor and returns the whole label. */
	public static String build(double value, double factor, StringBuilder builder) {
		builder.append(value * factor);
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
