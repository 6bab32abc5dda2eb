package util;

/**
 * Continues building an SQL statement from the text built so far.
 */
public final class QueryHelper {
	public static StringBuilder newBuilder(String text) {
		return new StringBuilder(text);
	}
}
