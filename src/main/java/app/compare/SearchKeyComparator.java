package app.compare;

import java.util.Comparator;

import app.calc.SearchKey;

/**
 * Orders search entries by their normalised names, so categories and units sort together.
 */
public final class SearchKeyComparator implements Comparator<SearchKey> {
	public final int mode;

	public SearchKeyComparator(int mode) {
		this.mode = mode;
	}

	@Override
	public int compare(SearchKey a, SearchKey b) {
		return a.normalizedKey.compareTo(b.normalizedKey);
	}
}
