package app.search;

import java.util.ArrayList;
import java.util.List;

import com.syrevan.ucp_universal.SearchActivity;

import app.calc.SearchKey;
import app.calc.UnitListAdapter;

/**
 * The entries of the search screen and the part of them that matches the current query.
 */
public final class SearchState {
	public Object activity;
	public Object database;
	/** Shown as the second line of category entries, which tells them apart from units. */
	public String categoryLabel;
	public ArrayList<SearchKey> entries;
	public List<SearchKey> filtered;

	/**
	 * Keeps the entries whose normalised name begins with the normalised query, or, with checked,
	 * holds it anywhere, and returns an adapter over them. A blank query keeps every entry.
	 */
	public UnitListAdapter createAdapter(String query, boolean checked) {
		ArrayList<SearchKey> matches = new ArrayList<>();
		for (SearchKey key : entries) {
			if (query.trim().length() == 0
					|| (checked ? key.normalizedKey.contains(query) : key.normalizedKey.startsWith(query)))
				matches.add(key);
		}
		filtered = matches;
		return new UnitListAdapter((SearchActivity) activity, matches);
	}
}
