package androidx.emoji2.text;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The program's settings over the default SharedPreferences. List preferences are stored as
 * strings.
 */
public final class p_2 {
	public final SharedPreferences b;

	public p_2(Context context, int apiLevel) {
		b = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Reads a number stored as a string (list preference). */
	private int number(String key, int defaultValue) {
		return Integer.parseInt(b.getString(key, Integer.toString(defaultValue)));
	}

	private void put(String key, String value) {
		b.edit().putString(key, value).commit();
	}

	private void put(String key, boolean value) {
		b.edit().putBoolean(key, value).commit();
	}

	/** Night mode from "backgroundColor". */
	public int x() {
		return number("backgroundColor", 2);
	}

	/** Result format type 0..3. */
	public int A() {
		return number("formatType", 0);
	}

	/** Result format precision (digits). */
	public int z() {
		return number("formatPrecision", 6);
	}

	public void K(int precision) {
		put("formatPrecision", Integer.toString(precision));
	}

	/** Currency source: 0 Bank of Canada, 1 ECB, other the JSON feed. */
	public int y() {
		return number("currencySource", 0);
	}

	/** Launch count. */
	public int B() {
		return b.getInt("runNo", 0);
	}

	/** Name of the current category. */
	public String C() {
		return b.getString("currentCategory", "");
	}

	public void M(String categoryName) {
		put("currentCategory", categoryName);
	}

	/** Show the items marked hidden. */
	public boolean D() {
		return b.getBoolean("showHidden", false);
	}

	public void N(boolean showHidden) {
		put("showHidden", showHidden);
	}

	/** "screenLayout": 1 converter row, 2 result list, 3 both. E(): the converter row is shown. */
	public boolean E() {
		int layout = number("screenLayout", 3);
		return layout == 1 || layout == 3;
	}

	public void O(boolean converterShown) {
		put("screenLayout", Integer.toString((converterShown ? 1 : 0) + (F() ? 2 : 0)));
	}

	/** The result list is shown. */
	public boolean F() {
		int layout = number("screenLayout", 3);
		return layout == 2 || layout == 3;
	}

	/** "sortUnits": 1 logical, 2 alphabetical. */
	public int G() {
		return number("sortUnits", 1);
	}

	public void P(int sortUnits) {
		put("sortUnits", Integer.toString(sortUnits));
	}

	public void L(boolean hiddenOverride) {
		put("hiddenOverride", hiddenOverride);
	}
}
