package androidx.fragment.app;

/**
 * String building helpers: each appends its pieces to the builder and returns the whole text.
 */
public final class StringConcat {
	/** builder + text + tail */
	public static String append(StringBuilder builder, String text, String tail) {
		return builder.append(text).append(tail).toString();
	}

	/** builder + text + tail */
	public static String append(String text, StringBuilder builder, String tail) {
		return builder.append(text).append(tail).toString();
	}
}
