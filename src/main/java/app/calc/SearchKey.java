package app.calc;

import java.util.Locale;

/**
 * Pairs an integer with two strings and a normalised form of the first string.
 *
 * <p>The constructor normalises {@code label} by lowercasing, removing spaces
 * and replacing certain special characters (e.g. {@code á→a}, {@code ß→s}).</p>
 */
public final class SearchKey {

	/** Integer associated with this key. */
	public final int index;

	/** Display label; its normalised form is {@link #normalizedKey}. */
	public final String label;

	public final String alias;

	/** Lowercased, space-free, character-replaced version of {@link #label}. */
	public final String normalizedKey;

	/**
	 * Creates a search key and pre-computes its normalised form.
	 *
	 * @param index  the integer to associate with this search key
	 * @param label  the label to normalise
	 * @param alias  a second string kept alongside the label
	 */
	public SearchKey(int index, String label, String alias) {
		// label must be non-null, because normalize() calls methods on it.
		this.label = label;
		this.alias = alias;
		this.index = index;
		this.normalizedKey = normalize(label);
	}

	/**
	 * Normalises {@code s} by lowercasing, removing spaces and replacing
	 * certain special characters.
	 */
	public static final String normalize(String s) {
		// Lowercasing uses the device's default locale, so one label can normalise differently on
		// different devices. The replacements run after lowercasing, so only lowercase forms need
		// listing. 'ß' becomes a single "s", so "Straße" becomes "strase".
		return s
				.toLowerCase(Locale.getDefault())
				.replace('ł', '3')
				.replace('˛', '2')
				.replace(" ", "")
				.replace("á", "a")
				.replace("é", "e")
				.replace("ß", "s")
				.replace("ó", "o")
				.replace("í", "i")
				.replace("ä", "a")
				.replace("ö", "o")
				.replace("ñ", "n");
	}
}
